/*
 * Records the columns of an extension data result in the order they are added, with a
 * name-to-position map so values can be found by column name.
 */
package kd.fi.bcm.business.extdata.sql;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The columns of an extension data result: dimensions first, then extension fields.
 */
public class EDResultSetMetaData implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<EDColumn> colMetaDatas = new ArrayList<>();
    private final Map<String, Integer> snapshot = new HashMap<>();

    public boolean addColumnMeta(String colName) {
        // The position is taken before the add, so the first column gets 0. A repeated name
        // appends a new column, and the map then points to the later one.
        snapshot.put(colName, colMetaDatas.size());
        return colMetaDatas.add(new EDColumn(colName, colMetaDatas.size()));
    }

    /**
     * -1 for a column the result does not have.
     */
    public int getColIndex(String colName) {
        Integer index = snapshot.get(colName);
        // An unknown name gives -1.
        return index == null ? -1 : index;
    }

    public List<EDColumn> getColMetaDatas() {
        return colMetaDatas;
    }

    public int getColumCount() {
        return colMetaDatas.size();
    }

    @Override
    public String toString() {
        return colMetaDatas.toString();
    }
}
