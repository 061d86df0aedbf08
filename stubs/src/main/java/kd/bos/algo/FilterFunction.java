// Stand-in for the host platform's row filter of data sets: keeps the rows it tests true.
package kd.bos.algo;

import java.io.Serializable;

public abstract class FilterFunction implements Serializable {

    private static final long serialVersionUID = 1L;

    public abstract boolean test(Row row);
}
