package kd.fi.bcm.business.convert.convertor;

import java.util.Set;

/**
 * One step of a conversion chain: prepared, run, then finished after all steps' values were saved.
 */
public interface IConvertor {

    void beforeConvert();

    /**
     * @return the messages of what could not be converted
     */
    Set<String> doConvert();

    /**
     * Like doConvert, this returns the messages of what could not be finished.
     */
    Set<String> afterConvert();
}
