package kd.fi.bcm.common.enums;

/**
 * Data type of a measure or field.
 */
public enum MetricDatatypeEnum {
    NUMBER("1"),
    TEXT("2");

    /**
     * A public final text code. This enum has no getter and no lookup.
     */
    public final String index;

    MetricDatatypeEnum(String index) {
        this.index = index;
    }
}
