package kd.fi.bcm.spread.common.util.exception;

import kd.bos.exception.KDBizException;

/**
 * A cube query result was read wrongly (e.g. outside its rows).
 */
public class MDQueryException extends KDBizException {

    private static final long serialVersionUID = 1L;

    /**
     * Keeps only the message, with no cause.
     */
    public MDQueryException(String message) {
        super(message);
    }
}
