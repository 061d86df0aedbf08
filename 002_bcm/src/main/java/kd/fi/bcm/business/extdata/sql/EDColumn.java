package kd.fi.bcm.business.extdata.sql;

import java.io.Serializable;

/**
 * A column of an extension data result: its name (a dimension or field number) and position.
 */
public class EDColumn implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    /**
     * Equals the column's position in its metadata list.
     */
    private final int colIndex;
    /**
     * Null until setId is called.
     */
    private Long id;

    public EDColumn(String name, int colIndex) {
        this.name = name;
        this.colIndex = colIndex;
    }

    public String getMdName() {
        return name;
    }

    public int getColIndex() {
        return colIndex;
    }

    /**
     * The id of the field the column shows, when known.
     */
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return String.format("idx:%d name:%s", colIndex, name);
    }
}
