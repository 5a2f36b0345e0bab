// Stand-in for the crypto provider library's key store access. PKCS#12 files are opened with the
// given provider. Token devices are a stand-in too: a token of storage X is plugged in by the system
// property stub.token.X, naming a PKCS#12 file that holds its keys and whose password is its PIN;
// the slot's name is that file's path.
package kz.gov.pki.provider.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.smartcardio.CardException;

import kz.gov.pki.kalkan.Storage;
import kz.gov.pki.kalkan.exception.KalkanException;
import kz.gov.pki.provider.exception.ProviderUtilException;
import kz.gov.pki.provider.exception.ProviderUtilExceptionCode;
import kz.gov.pki.reference.KeyStoreEntry;

public class KeyStoreUtil {

    public static final String TOKEN_PROPERTY_PREFIX = "stub.token.";

    public static List<String> loadSlotList(Storage storage) throws ProviderUtilException, CardException, KalkanException {
        String path = System.getProperty(TOKEN_PROPERTY_PREFIX + storage.getName());
        if (path == null || !Files.isRegularFile(Paths.get(path))) {
            return Collections.emptyList();
        }
        return Collections.singletonList(path);
    }

    /** The third argument is not used by this stand-in. */
    public static Map<String, KeyStoreEntry> getKeyStoreEntries(Storage storage, String path, Object options, char[] password, Provider provider)
            throws ProviderUtilException, KeyStoreException, IOException, CertificateException, NoSuchAlgorithmException {
        KeyStore keyStore = loadKeyStore(storage, path, password, provider);
        Map<String, KeyStoreEntry> entries = new LinkedHashMap<>();
        for (String alias : Collections.list(keyStore.aliases())) {
            if (keyStore.isKeyEntry(alias)) {
                entries.put(alias, new KeyStoreEntry((X509Certificate) keyStore.getCertificate(alias)));
            }
        }
        return entries;
    }

    public static KeyStore loadKeyStore(Storage storage, String path, char[] password, Provider provider)
            throws ProviderUtilException, KeyStoreException, IOException, CertificateException, NoSuchAlgorithmException {
        KeyStore keyStore = KeyStore.getInstance("PKCS12", provider);
        try (InputStream in = Files.newInputStream(Paths.get(path))) {
            keyStore.load(in, password);
        } catch (IOException e) {
            if (e.getCause() instanceof UnrecoverableKeyException || String.valueOf(e.getMessage()).contains("wrong password")) {
                throw new ProviderUtilException("Неверный пароль к хранилищу ключей", ProviderUtilExceptionCode.WRONG_KEYSTORE_PASSWORD);
            }
            throw e;
        }
        return keyStore;
    }
}
