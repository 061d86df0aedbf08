package kd.fi.bcm.business.allinone.exception;

import kd.bos.exception.KDBizException;

/**
 * Raised when the consolidation of one organization ends with errors; the dispatchers count it
 * as a failed node.
 */
public class BcmCslException extends KDBizException {

    private static final long serialVersionUID = 1L;

    /**
     * Carries only the message, with no cause attached.
     */
    public BcmCslException(String message) {
        super(message);
    }
}
