package kd.fi.bcm.business.convert;

/**
 * Generates data derived from other data of the cube (e.g. current-period amounts from year-to-date
 * ones).
 */
public interface IGenerator {

    /**
     * @return whether anything was generated
     */
    boolean generate();
}
