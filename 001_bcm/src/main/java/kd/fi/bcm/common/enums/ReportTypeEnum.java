package kd.fi.bcm.common.enums;

/**
 * Which ownership relations a query reads: all, yearly or monthly ones.
 */
public enum ReportTypeEnum {
    ALL,
    YEAR,
    MONTH;

}
