// Stand-in for the crypto provider library's error codes.
package kz.gov.pki.provider.exception;

public enum ProviderUtilExceptionCode {
    WRONG_KEYSTORE_PASSWORD
}
