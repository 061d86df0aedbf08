package kd.fi.bcm.business.extdata.sql.exception;

import kd.bos.exception.KDBizException;

/**
 * A query of extension data failed or was read wrongly.
 */
public class EDQueryException extends KDBizException {

    private static final long serialVersionUID = 1L;

    /**
     * This is unchecked, so EdComInfo throws it from its getters without declaring it.
     */
    public EDQueryException(String message) {
        super(message);
    }
}
