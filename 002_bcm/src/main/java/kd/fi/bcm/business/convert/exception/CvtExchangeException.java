package kd.fi.bcm.business.convert.exception;

import kd.bos.exception.KDBizException;

/**
 * A conversion cannot go on: a rate, a factor or a conversion method is missing or wrong.
 */
public class CvtExchangeException extends KDBizException {

    /**
     * Must change when the serialized form of the exception changes.
     */
    private static final long serialVersionUID = 1L;

    public CvtExchangeException(String message) {
        super(message);
    }
}
