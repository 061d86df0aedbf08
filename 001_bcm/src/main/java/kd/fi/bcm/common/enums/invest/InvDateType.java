package kd.fi.bcm.common.enums.invest;

/**
 * Dates of an ownership formula's period argument.
 */
public enum InvDateType {
    /**
     * There is no stored code; name and ordinal identify a constant, with None declared first.
     */
    None,
    PeriodBegin,
    PeriodEnd,
    BeginYear;

}
