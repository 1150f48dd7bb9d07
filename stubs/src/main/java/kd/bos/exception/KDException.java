// Stands in for the host platform: the platform's unchecked exception.
package kd.bos.exception;

public class KDException extends RuntimeException {

    public KDException(String message) {
        super(message);
    }

    public KDException(Throwable cause, ErrorCode code, Object... args) {
        super(args.length == 0 ? code.getMessage() : String.format(code.getMessage(), args), cause);
    }
}
