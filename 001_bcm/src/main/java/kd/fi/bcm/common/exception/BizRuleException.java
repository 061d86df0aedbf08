package kd.fi.bcm.common.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

/**
 * A business-rule script failed: a wrong call or argument in the script, shown to the user.
 */
public class BizRuleException extends KDBizException {

    private static final long serialVersionUID = 1L;

    public BizRuleException(String message) {
        super(message);
    }

    public BizRuleException(ErrorCode code, Object... args) {
        super(code, args);
    }

    /** The failure of a call the script made, with its message. */
    public BizRuleException(Throwable cause) {
        // The cause's message becomes the error-code message; a null cause throws
        // NullPointerException while the arguments are built.
        super(cause, new ErrorCode("BizRuleException", cause.getMessage()));
    }
}
