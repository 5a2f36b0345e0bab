// Stand-in for the crypto provider library's storage kinds.
package kz.gov.pki.kalkan;

public enum Storage {
    PKCS12, AKEY, ETOKEN_72K, ETOKEN_5110, JACARTA, KAZTOKEN, KZIDCARD;

    public String getName() {
        return name();
    }

    public boolean isToken() {
        return this != PKCS12;
    }
}
