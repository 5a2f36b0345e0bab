// Stand-in for the crypto provider library's JCE provider: it hands on to Bouncy Castle's provider,
// whose algorithms it registers under its own name.
package kz.gov.pki.kalkan;

import java.security.Provider;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class KalkanProvider extends Provider {

    public KalkanProvider() {
        super("KALKAN", "1.0", "Stand-in provider on Bouncy Castle");
        putAll(new BouncyCastleProvider());
    }
}
