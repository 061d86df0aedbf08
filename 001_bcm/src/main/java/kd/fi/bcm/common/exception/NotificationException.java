package kd.fi.bcm.common.exception;

import kd.bos.exception.KDBizException;

/**
 * A failure that is only worth a notice: a formula that raises it is logged as a tip, not as an
 * error.
 */
public class NotificationException extends KDBizException {

    private static final long serialVersionUID = 1L;

    /**
     * Takes only a message; there is no constructor for a cause or an error code.
     */
    public NotificationException(String message) {
        super(message);
    }
}
