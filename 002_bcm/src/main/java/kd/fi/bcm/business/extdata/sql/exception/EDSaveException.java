/*
 * Business exception raised when extension data cannot be saved. It is built either from message
 * text or from a platform ErrorCode passed to KDBizException.
 */
package kd.fi.bcm.business.extdata.sql.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

/**
 * Extension data could not be saved.
 */
public class EDSaveException extends KDBizException {

    private static final long serialVersionUID = 1L;

    public EDSaveException(String message) {
        super(message);
    }

    public EDSaveException(ErrorCode errorCode) {
        super(errorCode);
    }
}
