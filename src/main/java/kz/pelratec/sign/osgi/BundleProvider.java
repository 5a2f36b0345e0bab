/*
 * Holds one Kalkan security provider instance, created with the enum constant and shared by the
 * signing code.
 */
package kz.pelratec.sign.osgi;

import java.security.Provider;

import kz.gov.pki.kalkan.KalkanProvider;

public enum BundleProvider {
    KALKAN(new KalkanProvider());

    private final Provider provider;

    BundleProvider(Provider provider) {
        this.provider = provider;
    }

    public Provider getProvider() {
        return provider;
    }
}
