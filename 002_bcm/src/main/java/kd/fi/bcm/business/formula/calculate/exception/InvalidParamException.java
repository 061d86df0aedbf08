package kd.fi.bcm.business.formula.calculate.exception;

import kd.bos.exception.KDBizException;

/**
 * A formula's parameters are missing or wrong.
 */
public class InvalidParamException extends KDBizException {

    private static final long serialVersionUID = 1L;

    /**
     * The message is shown as given, so callers pass the already localized text.
     */
    public InvalidParamException(String message) {
        super(message);
    }
}
