// Stand-in for the platform's base of data set rows.
package kd.bos.algo.dataset;

import kd.bos.algo.Row;

/**
 * A row of a data set. A row read from a data set may be tied to it; persist gives a copy that
 * stays usable after the data set is closed.
 */
public abstract class AbstractRow implements Row {

    public abstract AbstractRow persist();
}
