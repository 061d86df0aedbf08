package kd.fi.bcm.business.extdata.sql;

import java.math.BigDecimal;
import java.util.Date;

/**
 * An extension data query result read row by row through a cursor.
 */
public interface IEDResultSet extends AutoCloseable {

    boolean next();

    void beforeFirst();

    int getFetchSize();

    String getString(String colName);

    Date getDate(String colName);

    BigDecimal getBigDecimal(String colName);

    Object getOriginalValue(String colName);

    EDRow getRow();

    /**
     * The override leaves out the checked exception of AutoCloseable.close, so try-with-resources
     * needs no catch for closing.
     */
    @Override
    void close();

    EDResultSetMetaData getMetaData();

    boolean isEmpty();

    /**
     * Fills the result by the query.
     */
    void populate(EdQueryComInfo edQueryComInfo);
}
