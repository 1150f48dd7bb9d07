// Stands in for the host platform: the platform's unchecked exception.
package kd.bos.exception;

public class KDException extends RuntimeException {
    private final ErrorCode errorCode;

    public KDException(String message) {
        super(message);
        this.errorCode = null;
    }

    public KDException(Throwable cause, ErrorCode code, Object... args) {
        super(message(code, args), cause);
        this.errorCode = code;
    }

    private static String message(ErrorCode code, Object[] args) {
        String text = code == null ? null : code.getMessage();
        return text == null || args == null || args.length == 0 ? text : String.format(text, args);
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
