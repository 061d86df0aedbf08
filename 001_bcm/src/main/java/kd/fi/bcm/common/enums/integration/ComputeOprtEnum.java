/*
 * Pairs each operator used between traced data sources with its symbol text; only plus and minus
 * exist.
 */
package kd.fi.bcm.common.enums.integration;

/**
 * Operators joining traced data sources.
 */
public enum ComputeOprtEnum {
    PLUS("+"),
    SUBTRACT("-");

    private final String symbol;

    ComputeOprtEnum(String symbol) {
        this.symbol = symbol;
    }

    public String getSymbol() {
        return symbol;
    }
}
