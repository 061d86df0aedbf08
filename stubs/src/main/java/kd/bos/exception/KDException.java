// Stand-in for the host platform's base exception: an error code and the message made from its
// pattern and arguments.
package kd.bos.exception;

public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;
    private final ErrorCode errorCode;

    public KDException(ErrorCode code, Object... args) {
        super(format(code, args));
        this.errorCode = code;
    }

    public KDException(Throwable cause, ErrorCode code, Object... args) {
        super(format(code, args), cause);
        this.errorCode = code;
    }

    public KDException(String message) {
        super(message);
        this.errorCode = new ErrorCode("", message);
    }

    static String format(ErrorCode code, Object... args) {
        String pattern = code == null ? null : code.getMessage();
        if (pattern == null) {
            return null;
        }
        if (args == null || args.length == 0) {
            return pattern;
        }
        try {
            return String.format(pattern, args);
        } catch (RuntimeException e) {
            return pattern;
        }
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
