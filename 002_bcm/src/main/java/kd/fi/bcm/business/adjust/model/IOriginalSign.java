package kd.fi.bcm.business.adjust.model;

/**
 * Carries the sign of where an operation was started from, written to its logs.
 */
public interface IOriginalSign {

    String getOriginalSign();

    /**
     * For example, the batch generation passes its class name when it clears old adjustments.
     */
    void setOriginalSign(String originalSign);
}
