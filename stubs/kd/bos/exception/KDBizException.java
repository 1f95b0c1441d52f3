package kd.bos.exception;

/** Stand-in for the host platform: a business rule refused the work. */
public class KDBizException extends KDException {

    public KDBizException(String message) {
        super(null, new ErrorCode("bos.bizerror", message));
    }
}
