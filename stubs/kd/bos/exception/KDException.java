package kd.bos.exception;

/** Stand-in for the host platform: the platform's exception. */
public class KDException extends RuntimeException {

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(errorCode.getMessage(), cause);
    }
}
