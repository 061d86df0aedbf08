package kd.fi.bcm.common.enums.integration.di;

/**
 * Operations of a data integration run.
 */
public enum DIOperationEnum {
    /**
     * There is no code; the constant name identifies the operation.
     */
    OpExecute,
    OpExecuteAll;

}
