/*
 * Groups one Storage with its token slots. Equality is by Storage alone, so a new
 * StorageDetail(storage) works as a lookup key in a list.
 */
package kz.pelratec.sign.common;

import java.util.ArrayList;
import java.util.List;

import kz.gov.pki.kalkan.Storage;

public class StorageDetail {

    private Storage storage;
    /**
     * getTokenDetails returns this list itself, so callers can change it directly without going
     * through the duplicate check in addTokenDetail.
     */
    private List<TokenDetail> tokenDetails;

    public StorageDetail(Storage storage) {
        this.storage = storage;
        this.tokenDetails = new ArrayList<>();
    }

    public String getName() {
        return this.storage.getName();
    }

    public Storage getStorage() {
        return storage;
    }

    /**
     * Skips a token that is already present according to TokenDetail.equals.
     */
    public void addTokenDetail(TokenDetail tokenDetail) {
        if (!this.tokenDetails.contains(tokenDetail)) {
            this.tokenDetails.add(tokenDetail);
        }
    }

    public List<TokenDetail> getTokenDetails() {
        return tokenDetails;
    }

    /**
     * Also returns true for a bare Storage equal to this one, but that works in this direction
     * only, since Storage.equals is not changed by this class.
     */
    @Override
    public boolean equals(Object obj) {
         if (obj == null) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        if (obj instanceof StorageDetail) {
            StorageDetail s = (StorageDetail) obj;
            return s.getStorage().equals(this.getStorage());
        }
        if (obj instanceof Storage) {
            Storage s = (Storage) obj;
            return s.equals(this.getStorage());
        }
        return false;
    }
    
}
