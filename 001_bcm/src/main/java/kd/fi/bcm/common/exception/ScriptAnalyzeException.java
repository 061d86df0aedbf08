package kd.fi.bcm.common.exception;

import kd.bos.exception.KDBizException;

/**
 * A rule script could not be analysed: a dimension, member or field it names does not exist.
 */
public class ScriptAnalyzeException extends KDBizException {

    private static final long serialVersionUID = 1L;

    /**
     * Takes a message only; there is no constructor with a cause.
     */
    public ScriptAnalyzeException(String message) {
        super(message);
    }
}
