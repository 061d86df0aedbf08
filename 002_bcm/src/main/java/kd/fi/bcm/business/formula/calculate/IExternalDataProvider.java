package kd.fi.bcm.business.formula.calculate;

/**
 * Gives the values of references that are not formulas of the calculation (cells of a sheet,
 * rates, conversion factors), by code or by reference text.
 */
public interface IExternalDataProvider {

    /**
     * Lets a key held with a null value be told apart from an absent key.
     */
    boolean containsKey(String key);

    Object get(String key);
}
