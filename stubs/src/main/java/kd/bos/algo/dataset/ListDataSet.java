// Stand-in for the platform's data sets (part of the data set stand-in): a data set over rows held in memory. Filters are conditions on the
// fields ("a = 1 and b <> 'x'") evaluated with the FEL engine.
package kd.bos.algo.dataset;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.query.EntityStore;
import kd.fi.bcm.fel.FelEngineImpl;
import kd.fi.bcm.fel.context.MapContext;

public class ListDataSet implements DataSet {

    private final RowMeta meta;
    private final List<Object[]> rows;
    private int cursor;

    public ListDataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    public static ListDataSet of(EntityStore.Result result) {
        String[] names = result.type.getProperties().stream().map(IDataEntityProperty::getName).toArray(String[]::new);
        return new ListDataSet(new RowMeta(names), result.rows);
    }

    private List<Object[]> rest() {
        return new ArrayList<>(rows.subList(cursor, rows.size()));
    }

    @Override
    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new ListRow(meta, rows.get(cursor++));
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean isEmpty() {
        return !hasNext();
    }

    @Override
    public DataSet copy() {
        return new ListDataSet(meta, rest());
    }

    @Override
    public DataSet filter(String expression) {
        String fel = expression.replaceAll("(?i)\\s+and\\s+", " && ").replaceAll("(?i)\\s+or\\s+", " || ")
                .replace("<>", "!=").replaceAll("(?<![<>!=])=(?!=)", "==");
        FelEngineImpl engine = new FelEngineImpl();
        List<Object[]> kept = new ArrayList<>();
        for (Object[] row : rest()) {
            MapContext ctx = new MapContext();
            String[] names = meta.getFieldNames();
            for (int i = 0; i < names.length; i++) {
                ctx.set(names[i], row[i]);
            }
            if (Boolean.TRUE.equals(engine.eval(fel, ctx))) {
                kept.add(row);
            }
        }
        cursor = rows.size();
        return new ListDataSet(meta, kept);
    }

    @Override
    public DataSet filter(kd.bos.algo.FilterFunction filter) {
        List<Object[]> kept = new ArrayList<>();
        for (Object[] row : rest()) {
            if (filter.test(new ListRow(meta, row))) {
                kept.add(row);
            }
        }
        cursor = rows.size();
        return new ListDataSet(meta, kept);
    }

    @Override
    public DataSet select(String fields) {
        return select(fields.split(","));
    }

    @Override
    public DataSet select(String... fields) {
        int[] index = new int[fields.length];
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            String[] words = fields[i].trim().split("\\s+");
            index[i] = meta.getFieldIndex(words[0]);
            names[i] = words[words.length - 1];
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : rest()) {
            Object[] r = new Object[index.length];
            for (int i = 0; i < index.length; i++) {
                r[i] = row[index[i]];
            }
            out.add(r);
        }
        cursor = rows.size();
        return new ListDataSet(new RowMeta(names), out);
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public DataSet orderBy(String[] fields) {
        List<Object[]> out = rest();
        Comparator<Object[]> order = null;
        for (String f : fields) {
            String[] words = f.trim().split("\\s+");
            int i = meta.getFieldIndex(words[0]);
            Comparator<Object[]> c = Comparator.comparing(r -> (Comparable) r[i], Comparator.nullsFirst(Comparator.naturalOrder()));
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                c = c.reversed();
            }
            order = order == null ? c : order.thenComparing(c);
        }
        if (order != null) {
            out.sort(order);
        }
        cursor = rows.size();
        return new ListDataSet(meta, out);
    }

    @Override
    public DataSet union(DataSet other) {
        List<Object[]> out = rest();
        cursor = rows.size();
        for (Row r : other) {
            Object[] values = new Object[meta.getFieldCount()];
            for (int i = 0; i < values.length; i++) {
                values[i] = r.get(i);
            }
            out.add(values);
        }
        return new ListDataSet(meta, out);
    }

    @Override
    public DataSet top(int count) {
        List<Object[]> out = rest();
        cursor = rows.size();
        return new ListDataSet(meta, new ArrayList<>(out.subList(0, Math.min(count, out.size()))));
    }

    @Override
    public GroupbyDataSet groupBy(String[] fields) {
        String[] keys = fields == null ? new String[0] : fields;
        List<Object[]> source = rest();
        cursor = rows.size();
        return new Grouping(keys, source);
    }

    @Override
    public void close() {
        cursor = rows.size();
    }

    /** The groups of a data set and the aggregates asked for. */
    private final class Grouping implements GroupbyDataSet {
        private final String[] keys;
        private final List<Object[]> source;
        private final List<String[]> aggregates = new ArrayList<>();

        Grouping(String[] keys, List<Object[]> source) {
            this.keys = keys;
            this.source = source;
        }

        @Override
        public GroupbyDataSet sum(String field) {
            return sum(field, field);
        }

        @Override
        public GroupbyDataSet sum(String field, String alias) {
            aggregates.add(new String[]{"sum", field, alias});
            return this;
        }

        @Override
        public GroupbyDataSet count() {
            return count("count");
        }

        @Override
        public GroupbyDataSet count(String alias) {
            aggregates.add(new String[]{"count", null, alias});
            return this;
        }

        @Override
        public GroupbyDataSet max(String field) {
            aggregates.add(new String[]{"max", field, field});
            return this;
        }

        @Override
        public GroupbyDataSet min(String field) {
            aggregates.add(new String[]{"min", field, field});
            return this;
        }

        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public DataSet finish() {
            Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
            for (Object[] row : source) {
                List<Object> key = new ArrayList<>();
                for (String k : keys) {
                    key.add(row[meta.getFieldIndex(k)]);
                }
                Object[] out = groups.computeIfAbsent(key, k -> {
                    Object[] r = Arrays.copyOf(k.toArray(), keys.length + aggregates.size());
                    for (int i = 0; i < aggregates.size(); i++) {
                        r[keys.length + i] = "count".equals(aggregates.get(i)[0]) ? 0L : null;
                    }
                    return r;
                });
                for (int i = 0; i < aggregates.size(); i++) {
                    String[] a = aggregates.get(i);
                    int at = keys.length + i;
                    if ("count".equals(a[0])) {
                        out[at] = (Long) out[at] + 1;
                        continue;
                    }
                    Object v = row[meta.getFieldIndex(a[1])];
                    if (v == null) {
                        continue;
                    }
                    if ("sum".equals(a[0])) {
                        BigDecimal d = EntityStore.toDecimal(v);
                        out[at] = out[at] == null ? d : ((BigDecimal) out[at]).add(d);
                    } else if (out[at] == null || ((Comparable) v).compareTo(out[at]) * ("max".equals(a[0]) ? 1 : -1) > 0) {
                        out[at] = v;
                    }
                }
            }
            String[] names = Arrays.copyOf(keys, keys.length + aggregates.size());
            for (int i = 0; i < aggregates.size(); i++) {
                names[keys.length + i] = aggregates.get(i)[2];
            }
            return new ListDataSet(new RowMeta(names), new ArrayList<>(groups.values()));
        }
    }
}
