// Stand-in for the crypto provider library's token dispatcher. No token device exists here: a
// token of storage X is plugged in by the system property stub.token.X, naming a PKCS#12 file that
// holds the token's keys and whose password is its PIN (see KeyStoreUtil.loadSlotList).
package kz.gov.pki.kalkan.pcsc;

import java.util.ArrayList;
import java.util.List;

import javax.smartcardio.CardException;

import kz.gov.pki.kalkan.Storage;
import kz.gov.pki.kalkan.exception.KalkanException;
import kz.gov.pki.kalkan.pcsc.tokens.AKToken;
import kz.gov.pki.provider.exception.ProviderUtilException;
import kz.gov.pki.provider.utils.KeyStoreUtil;

public enum TokenDispatcher {
    INSTANCE;

    private final List<AKToken> tokens = new ArrayList<>();

    /** The third argument is not used by this stand-in. */
    public synchronized AKToken instantiateToken(String storageName, String slotName, Object options) throws KalkanException {
        try {
            if (!KeyStoreUtil.loadSlotList(Storage.valueOf(storageName)).contains(slotName)) {
                throw new KalkanException("Токен не подключён: " + storageName + " " + slotName);
            }
        } catch (ProviderUtilException | CardException e) {
            throw new KalkanException(e.getMessage());
        }
        AKToken token = new AKToken(storageName, slotName);
        tokens.add(token);
        return token;
    }

    public synchronized void removeToken(AKToken token) {
        tokens.remove(token);
    }
}
