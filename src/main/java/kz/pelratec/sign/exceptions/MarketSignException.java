/*
 * A checked exception that carries an ExceptionTypes value saying what kind of failure happened.
 * One constructor also keeps an underlying exception as the cause. Callers read the kind with
 * getExceptionTypes.
 */
package kz.pelratec.sign.exceptions;

public class MarketSignException extends Exception {

    private ExceptionTypes exceptionTypes;

    public MarketSignException(ExceptionTypes exceptionTypes, Exception e){
        super(e);
        this.exceptionTypes = exceptionTypes;
    }

    public MarketSignException(ExceptionTypes exceptionTypes){
        this.exceptionTypes = exceptionTypes;
    }

    public ExceptionTypes getExceptionTypes() {
        return exceptionTypes;
    }

    /**
     * Each constant's number is set by its constructor argument, not by its ordinal. Here the
     * number is one more than the ordinal, so OTHER is 7.
     */
    public enum ExceptionTypes {
        CANCEL(1),
        SIGN_XML_FILED(2),
        SIGN_PLAIN_DATA_FAILED(3),
        TOKEN_NOT_FOUND(4),
        WRONG_PASSWORD(5),
        DOWNLOAD_FILE_EXCEPTION(6),
        OTHER(7),
        MAX_FILE_SIZE_EXCEEDED(8);

        private int code;

        ExceptionTypes(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
}
