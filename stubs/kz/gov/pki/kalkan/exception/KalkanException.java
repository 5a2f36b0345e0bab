// Stand-in for the crypto provider library's exception.
package kz.gov.pki.kalkan.exception;

public class KalkanException extends Exception {
    public KalkanException(String message) {
        super(message);
    }
}
