package kd.fi.bcm.business.integrationnew.exception;

import kd.bos.exception.KDBizException;

/**
 * An integration run was set up without something it needs (its data provider or its output).
 */
public class InValidateParamIntegrateException extends KDBizException {

    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, as a KDBizException; the message is passed up unchanged.
     */
    public InValidateParamIntegrateException(String message) {
        super(message);
    }
}
