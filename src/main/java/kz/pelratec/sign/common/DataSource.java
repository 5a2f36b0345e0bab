/*
 * Keeps a shared static list of storages that currently expose token slots, each holding its slot
 * names and the ids read from the tokens. initActiveStorages builds the list from scratch and
 * always appends a PKCS12 entry. reInitActiveStorages then updates that same list in place: it
 * adds and drops hardware storages and slots, and prunes PKCS12 entries whose file paths no longer
 * exist. initActiveStorages must run first, because the refresh reads the list and looks up the
 * PKCS12 entry. getEntries loads the key entries of one container for display.
 */
package kz.pelratec.sign.common;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.smartcardio.CardException;

import kz.pelratec.sign.osgi.BundleLog;
import kz.pelratec.sign.osgi.BundleProvider;
import kz.pelratec.sign.util.SignUtil;
import kz.gov.pki.kalkan.Storage;
import kz.gov.pki.kalkan.exception.KalkanException;
import kz.gov.pki.kalkan.pcsc.TokenDispatcher;
import kz.gov.pki.kalkan.pcsc.tokens.AKToken;
import kz.gov.pki.provider.exception.ProviderUtilException;
import kz.gov.pki.provider.utils.KeyStoreUtil;
import kz.gov.pki.reference.KeyStoreEntry;

public class DataSource {
    /**
     * Null until initActiveStorages runs. getStorageDetails hands out this live list, so callers
     * see later refreshes.
     */
    private static List<StorageDetail> storageDetails;
    /**
     * The hardware storages that are probed for slots; PKCS12 is not among them.
     */
    private static Storage[] storages = new Storage[]{
            Storage.AKEY
            , Storage.ETOKEN_72K
            , Storage.ETOKEN_5110
            , Storage.JACARTA
            , Storage.KAZTOKEN
            , Storage.KZIDCARD
    };

    /**
     * When one storage fails to list its slots, the error is logged and that storage is left out;
     * the loop goes on with the rest.
     */
    public static void initActiveStorages() {
        storageDetails = new ArrayList<>();
        for (Storage storage : storages) {
            try {
                List<String> tokens = KeyStoreUtil.loadSlotList(storage);
                // Storages that report no slots are not added.
                if (!tokens.isEmpty()) {
                    StorageDetail storageDetail = new StorageDetail(storage);
                    for (String token : tokens) {
                        storageDetail.getTokenDetails().add(new TokenDetail(token, getTokenId(storage, token)));
                    }
                    storageDetails.add(storageDetail);
                }
            } catch (ProviderUtilException | CardException | KalkanException e) {
                BundleLog.LOG.error("ON LOAD ACTIVE STORAGE SLOT LIST ERROR", e);
            }
        }
        // Added whatever the probing found, starting with an empty token list.
        storageDetails.add(new StorageDetail(Storage.PKCS12));
        // indexOf finds the entry through StorageDetail.equals, which compares only the Storage.
        System.out.println(storageDetails.get(storageDetails.indexOf(new StorageDetail(Storage.PKCS12))).getName());
    }

    /**
     * Keeps the existing StorageDetail objects, so references held by callers stay valid. If a
     * storage throws while listing slots, its current entry is kept unchanged.
     */
    public static void reInitActiveStorages() {
        for (Storage storage : storages) {
            try {
                List<String> tokens = KeyStoreUtil.loadSlotList(storage);
                if (!tokens.isEmpty()) {
                    StorageDetail storageDetail;
                    // contains and indexOf match on Storage alone, so a new StorageDetail works as
                    // a lookup key.
                    if (!storageDetails.contains(new StorageDetail(storage))) {
                        storageDetail = new StorageDetail(storage);
                        storageDetails.add(storageDetail);
                    } else {
                        storageDetail = storageDetails.get(storageDetails.indexOf(new StorageDetail(storage)));
                    }
                    // Drops slots whose names are no longer listed for this storage.
                    storageDetail.getTokenDetails().removeIf(tokenDetail -> !tokens.contains(tokenDetail.getName()));
                    for (String token : tokens) {
                        TokenDetail tokenDetail = new TokenDetail(token, getTokenId(storage, token));
                        if (!storageDetail.getTokenDetails().contains(tokenDetail)) {
                            storageDetail.getTokenDetails().add(tokenDetail);
                        }
                    }
                } else {
                    // A storage that now reports no slots is removed entirely.
                    storageDetails.remove(new StorageDetail(storage));
                }
            } catch (ProviderUtilException | CardException | KalkanException e) {
                BundleLog.LOG.error("ON LOAD ACTIVE STORAGE SLOT LIST ERROR", e);
            }
        }
        // PKCS12 is never in the storages array, so the refresh loop never removes it. The lookup
        // depends on initActiveStorages having added it.
        StorageDetail p12Storage = storageDetails.get(storageDetails.indexOf(new StorageDetail(Storage.PKCS12)));
        List<TokenDetail> files = p12Storage.getTokenDetails();
        // PKCS12 token names are treated as file paths. For example, an entry named "keys/a.p12"
        // is dropped once that file is deleted.
        files.removeIf(tokenDetail -> !Files.exists(Paths.get(tokenDetail.getName())));
    }

    public static List<StorageDetail> getStorageDetails() {
        return storageDetails;
    }

    /**
     * Opens the token only to read its id, and the finally block releases it even if reading
     * fails. A KalkanException yields a null id instead of failing the listing.
     */
    private static String getTokenId(Storage storage, String tName) {
        String id;
        try {
            AKToken at = TokenDispatcher.INSTANCE.instantiateToken(storage.getName(), tName, null);
            try {
                id = at.getTokenId();
            } finally {
                TokenDispatcher.INSTANCE.removeToken(at);
            }
        } catch (KalkanException e) {
            id = null;
        }
        return id;
    }

    /**
     * Opens the container with the given password and wraps each entry through
     * SignUtil.createKeyEntryDetail. The list order follows the map's key iteration, and all
     * listed exceptions pass to the caller.
     */
    public static List<KeyEntryDetail> getEntries(Storage storage, String path, char[] password) throws CertificateException, UnrecoverableKeyException, NoSuchAlgorithmException, IOException, ProviderUtilException, KeyStoreException, NoSuchProviderException {
        Map<String, KeyStoreEntry> entryMap = KeyStoreUtil.getKeyStoreEntries(storage, path, null, password, BundleProvider.KALKAN.getProvider());
        Set<String> keys = entryMap.keySet();
        List<KeyEntryDetail> keyEntryDetails = new ArrayList<>();
        for (String alias : keys) {
            KeyStoreEntry entry = entryMap.get(alias);
            keyEntryDetails.add(SignUtil.createKeyEntryDetail(entry, alias, storage, path));
        }
        return keyEntryDetails;
    }

}
