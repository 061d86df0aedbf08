package kd.fi.bcm.common.enums.invest;

/**
 * Ratios an ownership formula fetches.
 */
public enum InvFetchType {
    /**
     * Each Confirm constant follows the plain ones in the same order.
     */
    BeginScale,
    ChangeScale,
    EndScale,
    ConfirmBeginScale,
    ConfirmChangeScale,
    ConfirmEndScale;

}
