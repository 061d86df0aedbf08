package kd.fi.bcm.business.sql;

import java.io.Serializable;

/**
 * A member test applied to result rows after the cube query, for a dimension whose members are
 * checked in memory instead of being pushed down as a filter.
 */
@FunctionalInterface
public interface ISqlLazyFilter extends Serializable {

    /**
     * @param member the row's member number of the filtered dimension
     * @return true when the row is kept
     */
    boolean filter(String member);
}
