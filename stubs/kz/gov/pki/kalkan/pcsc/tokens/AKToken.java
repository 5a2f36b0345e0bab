// Stand-in for the crypto provider library's token: a device stand-in, see TokenDispatcher.
package kz.gov.pki.kalkan.pcsc.tokens;

public class AKToken {
    private final String tokenId;

    public AKToken(String storageName, String slotName) {
        this.tokenId = storageName + "-" + Integer.toHexString(slotName.hashCode());
    }

    public String getTokenId() {
        return tokenId;
    }
}
