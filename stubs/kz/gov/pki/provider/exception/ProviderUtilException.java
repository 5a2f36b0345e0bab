// Stand-in for the crypto provider library's exception with an error code.
package kz.gov.pki.provider.exception;

public class ProviderUtilException extends Exception {
    private final ProviderUtilExceptionCode code;

    public ProviderUtilException(String message, ProviderUtilExceptionCode code) {
        super(message);
        this.code = code;
    }

    public ProviderUtilExceptionCode getCode() {
        return code;
    }
}
