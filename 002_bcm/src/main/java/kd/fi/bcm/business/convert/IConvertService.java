package kd.fi.bcm.business.convert;

import java.util.Set;

/**
 * Runs a currency conversion.
 */
public interface IConvertService {

    /**
     * @return the messages of what could not be converted
     */
    Set<String> convert();
}
