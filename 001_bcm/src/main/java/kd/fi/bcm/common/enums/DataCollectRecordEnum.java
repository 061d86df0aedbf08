package kd.fi.bcm.common.enums;

/**
 * Status of a data-collection record (collectstatus).
 */
public enum DataCollectRecordEnum {
    /**
     * Codes are single chars; a stored text matches by its first char.
     */
    READY('0'),
    EXCUTING('1'),
    EXECUTED('2');

    public final char index;

    DataCollectRecordEnum(char index) {
        this.index = index;
    }
}
