// Stand-in for the host platform's query filter: a field path (dotted through references and
// entries), an operator of QCP and a value, joined with others by and/or. The ORM stand-in turns it
// into SQL with the values as parameters.
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final Pattern TERM = Pattern.compile("\\s*([\\w.]+)\\s*(!=|<>|>=|<=|=|>|<|not in|in|not like|like|is not null|is null)\\s*(\\?)?\\s*",
            Pattern.CASE_INSENSITIVE);

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? QCP.equals : cp.trim().toLowerCase(Locale.ROOT);
        this.value = value;
    }

    public QFilter(String property, String cp) {
        this(property, cp, null);
    }

    /** A filter written as text, "a = ? and b in (?)", with its values in order. */
    public static QFilter of(String expression, Object... params) {
        String[] parts = expression.split("(?i)\\s+and\\s+");
        QFilter result = null;
        int index = 0;
        for (String part : parts) {
            Matcher m = TERM.matcher(part.replace("(", " ").replace(")", " "));
            if (!m.matches()) {
                throw new IllegalArgumentException("Unsupported filter: " + expression);
            }
            Object v = m.group(3) != null && params != null && index < params.length ? params[index++] : null;
            QFilter f = new QFilter(m.group(1), m.group(2), v);
            result = result == null ? f : result.and(f);
        }
        return result;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public List<QFilterNest> getNests(boolean withSelf) {
        List<QFilterNest> list = new ArrayList<>();
        for (Object[] n : nests) {
            list.add(new QFilterNest((String) n[0], (QFilter) n[1]));
        }
        return list;
    }

    /**
     * Drops the and/or filters joined to this one, keeping only its own condition.
     */
    public void clearNests() {
        nests.clear();
    }

    public QFilter and(QFilter other) {
        if (other != null) {
            nests.add(new Object[]{"and", other});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        if (other != null) {
            nests.add(new Object[]{"or", other});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public QFilter copy() {
        QFilter c = new QFilter(property, cp, value);
        for (Object[] n : nests) {
            c.nests.add(new Object[]{n[0], ((QFilter) n[1]).copy()});
        }
        return c;
    }

    /** The SQL of the filter: columns by the resolver, values added to params. */
    public String toSql(Function<String, String> columns, List<Object> params) {
        StringBuilder sb = new StringBuilder("(").append(term(columns, params));
        for (Object[] n : nests) {
            sb.append(' ').append(n[0]).append(' ').append(((QFilter) n[1]).toSql(columns, params));
        }
        return sb.append(')').toString();
    }

    private String term(Function<String, String> columns, List<Object> params) {
        if (property.matches("\\d+")) {
            params.add(sqlValue(value));
            return property + " " + ("!=".equals(cp) ? "<>" : cp) + " ?";
        }
        String col = columns.apply(property);
        switch (cp) {
            case QCP.is_null:
                return col + " is null";
            case QCP.is_notnull:
                return col + " is not null";
            case QCP.in:
            case QCP.not_in: {
                Collection<?> values = values(value);
                if (values.isEmpty()) {
                    return QCP.in.equals(cp) ? "1=0" : "1=1";
                }
                StringBuilder sb = new StringBuilder(col).append(' ').append(cp).append(" (");
                int i = 0;
                for (Object v : values) {
                    sb.append(i++ == 0 ? "?" : ",?");
                    params.add(sqlValue(v));
                }
                return sb.append(')').toString();
            }
            default:
                if (value == null && (QCP.equals.equals(cp) || QCP.not_equals.equals(cp) || QCP.not_equals2.equals(cp))) {
                    return col + (QCP.equals.equals(cp) ? " is null" : " is not null");
                }
                // The platform stores an empty text as a single blank, so a comparison with " "
                // means "empty": here it also matches the empty string and null.
                if (" ".equals(value) && QCP.equals.equals(cp)) {
                    return "(" + col + " is null or trim(" + col + ") = '')";
                }
                if (" ".equals(value) && (QCP.not_equals.equals(cp) || QCP.not_equals2.equals(cp))) {
                    return "(" + col + " is not null and trim(" + col + ") <> '')";
                }
                params.add(sqlValue(value));
                return col + " " + ("!=".equals(cp) ? "<>" : cp) + " ?";
        }
    }

    static Collection<?> values(Object value) {
        if (value == null) {
            return Collections.emptyList();
        }
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
            return list;
        }
        return Collections.singletonList(value);
    }

    static Object sqlValue(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Enum) {
            return v.toString();
        }
        return v;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property + " " + cp + " " + value);
        for (Object[] n : nests) {
            sb.append(' ').append(n[0]).append(" (").append(n[1]).append(')');
        }
        return sb.toString();
    }

    /** One and/or link of a filter. */
    public static class QFilterNest implements Serializable {

        private static final long serialVersionUID = 1L;
        private final String op;
        private final QFilter filter;

        public QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}
