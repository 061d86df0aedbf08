// Stand-in for the host platform's SQL builder: SQL text with its parameters, appended piece by
// piece; appendIn writes "field in (?, ?, ...)" with the values as parameters.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class SqlBuilder {

    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String text, Object... values) {
        sql.append(text);
        if (values != null) {
            params.addAll(Arrays.asList(values));
        }
        return this;
    }

    public SqlBuilder appendIn(String field, Object[] values) {
        return appendIn(field, values == null ? Collections.emptyList() : Arrays.asList(values));
    }

    public SqlBuilder appendIn(String field, Collection<?> values) {
        if (values == null || values.isEmpty()) {
            // "in ()" holds no value: nothing matches
            sql.append(" 1 = 0 ");
            return this;
        }
        sql.append(' ').append(field).append(" in (").append(String.join(",", Collections.nCopies(values.size(), "?"))).append(") ");
        params.addAll(values);
        return this;
    }

    public String getSql() {
        return sql.toString();
    }

    public Object[] getParams() {
        return params.toArray();
    }

    @Override
    public String toString() {
        return sql + " " + params;
    }
}
