/*
 * Holds a catalog's name and number in final fields, so they never change after creation;
 * instances come only from the static factory, since the constructor is private.
 */
package kd.fi.bcm.business.formula.register;

/**
 * A formula catalog an external service registers.
 */
public class ExternalFormulaCatlog {

    private final String name;
    private final String number;

    private ExternalFormulaCatlog(String name, String number) {
        this.name = name;
        this.number = number;
    }

    /**
     * Accepts any strings, null included, without checks.
     */
    public static ExternalFormulaCatlog of(String name, String number) {
        return new ExternalFormulaCatlog(name, number);
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }
}
