package kd.fi.bcm.common.db;

/**
 * Builds the text of an SQL statement for the relational store piece by piece.
 */
public class SQLBuilder4RDB {

    private final StringBuilder sql = new StringBuilder();

    public SQLBuilder4RDB append(Object part) {
        // A null part appends the text "null"; parts are joined with no separator.
        sql.append(part);
        return this;
    }

    @Override
    public String toString() {
        return sql.toString();
    }
}
