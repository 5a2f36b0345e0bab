/*
 * Pairs a key store entry with display text and where it was loaded from. Owner, issuer, algorithm
 * and serial number are read from the entry on each call; the organisation name, validity, alias,
 * storage and container are fixed at construction. Equality and hashing use only the serial number
 * and algorithm, so the same certificate loaded under two aliases or containers counts as one.
 */
package kz.pelratec.sign.common;

import java.util.Objects;

import kz.gov.pki.kalkan.Storage;
import kz.gov.pki.reference.KeyStoreEntry;

public class KeyEntryDetail {
    
    private KeyStoreEntry keyStoreEntry;
    private String orgName;
    private String validity;
    private String alias;
    private Storage storage;
    private String container;

    public KeyEntryDetail(KeyStoreEntry keyStoreEntry, String orgName, String validity, String alias, Storage storage, String container) {
        this.keyStoreEntry = keyStoreEntry;
        this.orgName = orgName;
        this.validity = validity;
        this.alias = alias;
        this.storage = storage;
        this.container = container;
    }

    public String getOwner() {
        return this.keyStoreEntry.getSubjectCn();
    }

    public String getOrgName() {
        return this.orgName;
    }

    public String getIssuer() {
        return this.keyStoreEntry.getIssuerCn();
    }

    public String getValidity() {
        return this.validity;
    }

    public String getAlgorithm() {
        return this.keyStoreEntry.getAlgorithm();
    }

    public String getSerialNumber() {
        return this.keyStoreEntry.getSerialNumber();
    }

    /**
     * Label shown for an entry, such as "ALG : OWNER : ORG".
     */
    public String getName() {
        return getAlgorithm() + " : " + getOwner() + " : " + getOrgName();
    }

    public String getAlias() {
        return this.alias;
    }

    public Storage getStorage() {
        return this.storage;
    }

    public KeyStoreEntry getKeyStoreEntry() {
        return keyStoreEntry;
    }
    
    public String getContainer(){
        return this.container;
    }

    @Override
    public String toString() {
        return keyStoreEntry.toString();
    }
    
    /**
     * Only objects of exactly this class can be equal, and then only when both serial number and
     * algorithm match; alias, storage and container are ignored.
     */
    @Override
    public boolean equals(Object obj) {
         if (obj == null) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        if (obj instanceof KeyEntryDetail) {
            KeyEntryDetail k = (KeyEntryDetail) obj;
            if(getSerialNumber().equals(k.getSerialNumber()) && getAlgorithm().equals(k.getAlgorithm()))
                return true;
        }
        return false;
    }

    /**
     * Built from the same two fields as equals, so equal entries hash alike.
     */
    @Override
    public int hashCode() {
        return Objects.hash(getSerialNumber(), getAlgorithm());
    }

}
