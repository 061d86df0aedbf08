// Stand-in for the host platform's ORM: reads and writes entity rows in the one store (DataStore)
// by the schema's tables and columns, so that rows written by SQL are read here and the reverse.
// Field paths go through references ("model.number", a join on the referenced table) and entries
// ("entryentity.amount", a join on the entry table; "entryentity.subentry.amount" on the sub-entry's
// too); a path's last reference gives its id. An entry's rows carry their holder's id column; a
// multi-reference's "id" in a path is that holder's id ("sceneperiod.id", the scenario's).
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty.Kind;
import kd.bos.db.DataStore;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;

public final class EntityStore {

    private EntityStore() {
    }

    // ---- values

    public static long toLong(Object v) {
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }

    public static BigDecimal toDecimal(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    public static boolean toBool(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v == null) {
            return false;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    /** The value as the property holds it. */
    public static Object coerce(DynamicProperty p, Object v) {
        switch (p.getKind()) {
            case LONG:
                return v == null ? 0L : toLong(v);
            case INT:
                return v == null ? 0 : (int) toLong(v);
            case DECIMAL:
                return v == null ? BigDecimal.ZERO : toDecimal(v);
            case BOOL:
                return toBool(v);
            case TEXT:
                return v == null ? null : v instanceof ILocaleString ? ((ILocaleString) v).getLocaleValue() : v.toString();
            case MTEXT:
                return v == null || v instanceof LocaleString ? v : new LocaleString(v.toString());
            case DATE:
                // a time given in milliseconds (as the program keeps start and end times) is that date
                return v instanceof Timestamp ? new Date(((Timestamp) v).getTime()) : v instanceof Long ? new Date((Long) v) : v;
            case REF:
                if (v == null || v instanceof DynamicObject) {
                    return v;
                }
                long pk = toLong(v);
                return pk == 0L ? null : DynamicObject.lazy(refType(p), pk);
            default:
                return v;
        }
    }

    private static DynamicObjectType refType(DynamicProperty p) {
        if (EntityMetadataCache.exists(p.getRefEntity())) {
            return EntityMetadataCache.getDataEntityType(p.getRefEntity());
        }
        DynamicObjectType t = DynamicObjectType.open(p.getRefEntity());
        t.addProperty(new DynamicProperty("id", Kind.LONG, "fid", null));
        return t;
    }

    /** The value as its column stores it. */
    private static Object toColumn(DynamicProperty p, Object v) {
        switch (p.getKind()) {
            case BOOL:
                return toBool(v) ? "1" : "0";
            case REF:
                return v == null ? 0L : toLong(v);
            case MTEXT:
                return v instanceof ILocaleString ? ((ILocaleString) v).getLocaleValue() : v == null ? null : v.toString();
            case DATE:
                return v instanceof Date ? new Timestamp(((Date) v).getTime()) : v;
            default:
                return v;
        }
    }

    private static Object fromColumn(DynamicProperty p, Object v, boolean query) {
        if (p.getKind() == Kind.REF) {
            return query ? toLong(v) : coerce(p, v);
        }
        if (p.getKind() == Kind.MTEXT && query) {
            return v == null ? "" : v.toString();
        }
        if (p.getKind() == Kind.TEXT && v == null) {
            return "";
        }
        if (v instanceof java.sql.Clob) {
            try {
                java.sql.Clob c = (java.sql.Clob) v;
                v = c.getSubString(1, (int) c.length());
            } catch (SQLException e) {
                throw new KDBizException(e.getMessage());
            }
        }
        return coerce(p, v);
    }

    // ---- SQL over the schema

    /** A query over one entity: the joins its paths need. */
    static final class Sql {
        final MainEntityType root;
        final Map<String, String> aliases = new HashMap<>();
        final Map<String, DynamicObjectType> types = new HashMap<>();
        final StringBuilder joins = new StringBuilder();

        Sql(MainEntityType root) {
            this.root = root;
            aliases.put("", "t0");
            types.put("", root);
        }

        /** The column of a path, joining what it goes through; the property is put in out[0]. */
        String column(String path, DynamicProperty[] out) {
            String[] parts = path.trim().split("\\.");
            String prefix = "";
            DynamicObjectType type = root;
            for (int i = 0; i < parts.length; i++) {
                String part = parts[i];
                DynamicProperty p = type.findProperty(part);
                if (p == null && part.endsWith("_id")) {
                    p = type.findProperty(part.substring(0, part.length() - 3));
                    if (p != null && p.getKind() == Kind.REF) {
                        out[0] = p;
                        return aliases.get(prefix) + "." + p.getColumn();
                    }
                    p = null;
                }
                if (p == null && i == 0) {
                    for (IDataEntityProperty e : root.getProperties()) {
                        DynamicProperty ep = (DynamicProperty) e;
                        if (ep.getKind() == Kind.ENTRY && ep.getEntryType().findProperty(part) != null) {
                            prefix = join(prefix, ep);
                            type = ep.getEntryType();
                            p = type.findProperty(part);
                            break;
                        }
                    }
                }
                if (p == null) {
                    throw new KDBizException("The entity " + type.getName() + " has no field " + part + " (" + path + ")");
                }
                boolean last = i == parts.length - 1;
                if (p.getKind() == Kind.ENTRY) {
                    if (last) {
                        throw new KDBizException("An entry is not a field: " + path);
                    }
                    prefix = join(prefix, p);
                    type = p.getEntryType();
                } else if (p.getKind() == Kind.REF && !last) {
                    if (i + 1 == parts.length - 1 && "id".equalsIgnoreCase(parts[i + 1])) {
                        out[0] = new DynamicProperty(path, Kind.LONG, p.getColumn(), null);
                        return aliases.get(prefix) + "." + p.getColumn();
                    }
                    prefix = join(prefix, p);
                    type = types.get(prefix);
                } else {
                    out[0] = p;
                    // a multi-reference's id is the id of the object holding it
                    boolean owner = p == type.getPrimaryKey() && type.getParent() != null && type.findProperty("fbasedataid") != null;
                    return aliases.get(prefix) + "." + (owner ? holderColumn(type) : p.getColumn());
                }
            }
            throw new KDBizException("Bad field path " + path);
        }

        private String join(String prefix, DynamicProperty p) {
            String key = prefix.isEmpty() ? p.getName() : prefix + "." + p.getName();
            if (!aliases.containsKey(key)) {
                String alias = "t" + aliases.size();
                String from = aliases.get(prefix);
                if (p.getKind() == Kind.ENTRY) {
                    String link = holderColumn(p.getEntryType());
                    joins.append(" left join ").append(p.getEntryType().getAlias()).append(' ').append(alias)
                            .append(" on ").append(alias).append('.').append(link).append(" = ").append(from).append('.').append(link);
                    types.put(key, p.getEntryType());
                } else {
                    MainEntityType ref = EntityMetadataCache.getDataEntityType(p.getRefEntity());
                    joins.append(" left join ").append(ref.getAlias()).append(' ').append(alias)
                            .append(" on ").append(alias).append(".fid = ").append(from).append('.').append(p.getColumn());
                    types.put(key, ref);
                }
                aliases.put(key, alias);
            }
            return key;
        }

        String where(QFilter[] filters, List<Object> params) {
            if (filters == null) {
                return "";
            }
            StringJoiner w = new StringJoiner(" and ", " where ", "").setEmptyValue("");
            DynamicProperty[] out = new DynamicProperty[1];
            for (QFilter f : filters) {
                if (f != null) {
                    w.add(f.toSql(path -> column(path, out), params));
                }
            }
            return w.toString();
        }

        String orderBy(String orderBy) {
            if (orderBy == null || orderBy.isBlank()) {
                return "";
            }
            StringJoiner o = new StringJoiner(", ", " order by ", "");
            DynamicProperty[] out = new DynamicProperty[1];
            for (String item : orderBy.split(",")) {
                String[] words = item.trim().split("\\s+");
                o.add(column(words[0], out) + (words.length > 1 ? " " + words[1] : ""));
            }
            return o.toString();
        }
    }

    /** The selected items of a field list: path and the name the result gives it. */
    static List<String[]> selectItems(MainEntityType type, String fields) {
        List<String[]> items = new ArrayList<>();
        if (fields == null || fields.isBlank() || "*".equals(fields.trim())) {
            for (IDataEntityProperty p : type.getProperties()) {
                if (((DynamicProperty) p).getKind() != Kind.ENTRY) {
                    items.add(new String[]{p.getName(), p.getName()});
                }
            }
            return items;
        }
        for (String item : splitTopLevel(fields)) {
            String trimmed = item.trim();
            java.util.regex.Matcher expr = EXPRESSION_ITEM.matcher(trimmed);
            if (!trimmed.isEmpty() && !PLAIN_ITEM.matcher(trimmed).matches() && expr.matches()) {
                // an expression (case when ..., a - b, convert(...)) named by its alias
                items.add(new String[]{expr.group(1).trim(), expr.group(2)});
                continue;
            }
            String[] words = trimmed.split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            String name = words.length == 3 && "as".equalsIgnoreCase(words[1]) ? words[2] : words.length == 2 ? words[1] : words[0];
            items.add(new String[]{words[0], name});
        }
        return items;
    }

    /** A plain selected item: a field path, optionally followed by its name (with or without "as"). */
    private static final java.util.regex.Pattern PLAIN_ITEM =
            java.util.regex.Pattern.compile("[\\w.]+(\\s+(as\\s+)?\\w+)?", java.util.regex.Pattern.CASE_INSENSITIVE);
    /** An expression item: anything followed by "as" and its name. */
    private static final java.util.regex.Pattern EXPRESSION_ITEM =
            java.util.regex.Pattern.compile("(?is)(.+)\\s+as\\s+(\\w+)");
    private static final java.util.Set<String> SQL_WORDS = new java.util.HashSet<>(java.util.Arrays.asList(
            "case", "when", "then", "else", "end", "and", "or", "not", "in", "is", "null", "like", "as", "cast", "between", "exists",
            "distinct", "true", "false", "varchar", "nvarchar", "char", "decimal", "numeric", "int", "integer", "bigint", "timestamp", "date"));

    /** The parts of a field list separated by commas outside parentheses and quotes. */
    static List<String> splitTopLevel(String fields) {
        List<String> parts = new ArrayList<>();
        int depth = 0;
        boolean quoted = false;
        StringBuilder cur = new StringBuilder();
        for (char ch : fields.toCharArray()) {
            if (ch == '\'') {
                quoted = !quoted;
            } else if (!quoted && ch == '(') {
                depth++;
            } else if (!quoted && ch == ')') {
                depth--;
            } else if (!quoted && depth == 0 && ch == ',') {
                parts.add(cur.toString());
                cur.setLength(0);
                continue;
            }
            cur.append(ch);
        }
        parts.add(cur.toString());
        return parts;
    }

    /**
     * The SQL of a selected expression: its field paths as the columns they are stored in (joined as
     * needed), CONVERT(type, value) as CAST(value AS type); texts, numbers, functions and SQL words
     * as written.
     */
    static String expressionSql(Sql sql, String expression) {
        String e = expression.replaceAll("(?i)convert\\s*\\(\\s*(\\w+\\s*(?:\\(\\s*\\d+\\s*\\))?)\\s*,\\s*('(?:[^']|'')*'|[\\w.]+)\\s*\\)",
                "CAST($2 AS $1)");
        StringBuilder out = new StringBuilder();
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("'(?:[^']|'')*'|[A-Za-z_][\\w]*(?:\\.[A-Za-z_][\\w]*)*").matcher(e);
        int last = 0;
        while (m.find()) {
            out.append(e, last, m.start());
            String token = m.group();
            String rest = e.substring(m.end()).trim();
            String column = null;
            if (!token.startsWith("'") && !rest.startsWith("(") && !SQL_WORDS.contains(token.toLowerCase())) {
                try {
                    column = sql.column(token, new DynamicProperty[1]);
                } catch (RuntimeException notAField) {
                    column = null;
                }
            }
            out.append(column == null ? token : column);
            last = m.end();
        }
        out.append(e.substring(last));
        return out.toString();
    }

    /** A query's result: its row type and rows. */
    public static final class Result {
        public final DynamicObjectType type;
        public final List<Object[]> rows;

        Result(DynamicObjectType type, List<Object[]> rows) {
            this.type = type;
            this.rows = rows;
        }
    }

    public static Result select(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        MainEntityType root = EntityMetadataCache.getDataEntityType(entity);
        Sql sql = new Sql(root);
        List<String[]> items = selectItems(root, fields);
        DynamicObjectType rowType = new DynamicObjectType(root.getName());
        StringJoiner cols = new StringJoiner(", ");
        List<DynamicProperty> props = new ArrayList<>();
        for (String[] item : items) {
            DynamicProperty[] out = new DynamicProperty[1];
            if (!item[0].matches("[\\w.]+")) {
                cols.add(expressionSql(sql, item[0]));
                DynamicProperty ep = new DynamicProperty(item[1], Kind.OBJECT, null, null);
                props.add(ep);
                if (rowType.findProperty(item[1]) == null) {
                    rowType.addProperty(ep);
                }
                continue;
            }
            cols.add(sql.column(item[0], out));
            Kind kind = out[0].getKind() == Kind.REF ? Kind.LONG : out[0].getKind() == Kind.MTEXT ? Kind.TEXT : out[0].getKind();
            DynamicProperty rp = new DynamicProperty(item[1], kind, null, null);
            props.add(out[0]);
            if (rowType.findProperty(item[1]) == null) {
                rowType.addProperty(rp);
            }
        }
        List<Object> params = new ArrayList<>();
        String where = sql.where(filters, params);
        String text = "select " + cols + " from " + root.getAlias() + " t0" + sql.joins + where + sql.orderBy(orderBy)
                + (top > 0 ? " limit " + top : "");
        List<Object[]> rows = new ArrayList<>();
        run(text, params, rs -> {
            while (rs.next()) {
                Object[] row = new Object[props.size()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = fromColumn(props.get(i), rs.getObject(i + 1), true);
                }
                rows.add(row);
            }
        });
        return new Result(rowType, rows);
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        Result r = select(entity, fields, filters, orderBy, top);
        DynamicObjectCollection list = new DynamicObjectCollection(r.type, null);
        for (Object[] row : r.rows) {
            DynamicObject d = new DynamicObject(r.type);
            for (int i = 0; i < row.length && i < r.type.getProperties().size(); i++) {
                d.values().put(r.type.getProperties().get(i).getName().toLowerCase(), row[i]);
            }
            list.add(d);
        }
        return list;
    }

    /** The ids of the rows the filters select, in order and once each. */
    public static List<Object> ids(String entity, QFilter[] filters, String orderBy, int top) {
        MainEntityType root = EntityMetadataCache.getDataEntityType(entity);
        Sql sql = new Sql(root);
        List<Object> params = new ArrayList<>();
        String where = sql.where(filters, params);
        String order = sql.orderBy(orderBy);
        Set<Object> ids = new LinkedHashSet<>();
        run("select t0.fid from " + root.getAlias() + " t0" + sql.joins + where + order, params, rs -> {
            while (rs.next() && (top <= 0 || ids.size() < top)) {
                ids.add(rs.getLong(1));
            }
        });
        return new ArrayList<>(ids);
    }

    public static DynamicObject[] load(String entity, QFilter[] filters, String orderBy, int top) {
        return loadByIds(EntityMetadataCache.getDataEntityType(entity), ids(entity, filters, orderBy, top));
    }

    public static DynamicObject[] loadByIds(MainEntityType type, Collection<?> pks) {
        if (pks.isEmpty()) {
            return new DynamicObject[0];
        }
        Map<Long, DynamicObject> byId = new LinkedHashMap<>();
        for (Object pk : pks) {
            byId.put(toLong(pk), null);
        }
        String in = String.join(",", java.util.Collections.nCopies(byId.size(), "?"));
        List<Object> params = new ArrayList<>(byId.keySet());
        run("select * from " + type.getAlias() + " where fid in (" + in + ")", params, rs -> {
            while (rs.next()) {
                DynamicObject d = new DynamicObject(type);
                read(type, d, rs);
                byId.put(toLong(d.getPkValue()), d);
            }
        });
        loadEntries(type, byId);
        return byId.values().stream().filter(d -> d != null).toArray(DynamicObject[]::new);
    }

    /** Reads the entry rows of the objects (by id) into them, and the rows' own entries. */
    private static void loadEntries(DynamicObjectType type, Map<Long, DynamicObject> byId) {
        String in = String.join(",", java.util.Collections.nCopies(byId.size(), "?"));
        List<Object> params = new ArrayList<>(byId.keySet());
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicProperty dp = (DynamicProperty) p;
            if (dp.getKind() != Kind.ENTRY) {
                continue;
            }
            DynamicObjectType et = dp.getEntryType();
            String link = holderColumn(et);
            String order = et.findProperty("seq") != null ? " order by fseq" : "";
            Map<Long, DynamicObject> rows = new LinkedHashMap<>();
            run("select * from " + et.getAlias() + " where " + link + " in (" + in + ")" + order, params, rs -> {
                while (rs.next()) {
                    DynamicObject parent = byId.get(rs.getLong(link));
                    if (parent != null) {
                        DynamicObject row = new DynamicObject(et);
                        read(et, row, rs);
                        row.setParent(parent);
                        parent.getDynamicObjectCollection(dp.getName()).add(row);
                        rows.put(toLong(row.getPkValue()), row);
                    }
                }
            });
            if (!rows.isEmpty()) {
                loadEntries(et, rows);
            }
        }
    }

    /** The column of an entry's rows that holds the id of the object or entry row holding them. */
    static String holderColumn(DynamicObjectType entry) {
        return entry.getParent().getPrimaryKey().getColumn();
    }

    private static void read(DynamicObjectType type, DynamicObject d, ResultSet rs) throws SQLException {
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicProperty dp = (DynamicProperty) p;
            if (dp.getKind() != Kind.ENTRY) {
                d.values().put(dp.getName().toLowerCase(), fromColumn(dp, rs.getObject(dp.getColumn()), false));
            }
        }
    }

    /** Reads the rest of a reference that holds only its id. */
    public static void fill(DynamicObject lazy) {
        DynamicObjectType t = lazy.getDataEntityType();
        if (!(t instanceof MainEntityType)) {
            return;
        }
        DynamicObject[] found = loadByIds((MainEntityType) t, Arrays.asList(lazy.getPkValue()));
        if (found.length > 0) {
            lazy.values().putAll(found[0].values());
        }
    }

    // ---- writes

    public static Object[] save(Object[] objects) {
        for (Object o : objects) {
            saveOne((DynamicObject) o);
        }
        return objects;
    }

    private static void saveOne(DynamicObject d) {
        DynamicObjectType type = d.getDataEntityType();
        if (type.getParent() != null) {
            if (toLong(d.getPkValue()) == 0L) {
                d.values().put("id", DataStore.nextId());
            }
            long entryId = toLong(d.getPkValue());
            Object parent = d.getParent();
            Long parentId = parent instanceof DynamicObject ? toLong(((DynamicObject) parent).getPkValue()) : toLong(d.values().get(holderColumn(type)));
            writeRow(type, d, entryId, parentId, exists(type.getAlias(), type.getPrimaryKey().getColumn(), entryId));
            saveEntries(type, d, entryId);
            return;
        }
        if (!(type instanceof MainEntityType)) {
            throw new KDBizException("Only an entity's objects can be saved: " + type.getName());
        }
        long id = toLong(d.getPkValue());
        if (id == 0L) {
            id = DataStore.nextId();
            d.values().put("id", id);
        }
        boolean exists = exists(type.getAlias(), "fid", id);
        writeRow(type, d, id, null, exists);
        saveEntries(type, d, id);
    }

    /** Replaces the stored rows of the object's (or entry row's) entries it holds by those rows. */
    private static void saveEntries(DynamicObjectType type, DynamicObject d, long id) {
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicProperty dp = (DynamicProperty) p;
            if (dp.getKind() != Kind.ENTRY || !d.values().containsKey(dp.getName().toLowerCase())) {
                continue;
            }
            DynamicObjectType et = dp.getEntryType();
            deleteRows(et, holderColumn(et) + " = ?", Arrays.asList(id));
            int seq = 0;
            for (DynamicObject row : d.getDynamicObjectCollection(dp.getName())) {
                seq++;
                if (toLong(row.getPkValue()) == 0L) {
                    row.values().put("id", DataStore.nextId());
                }
                if (et.findProperty("seq") != null && toLong(row.get("seq")) == 0L) {
                    row.values().put("seq", seq);
                }
                writeRow(et, row, toLong(row.getPkValue()), id, false);
                saveEntries(et, row, toLong(row.getPkValue()));
            }
        }
    }

    private static void writeRow(DynamicObjectType type, DynamicObject d, long id, Long parentId, boolean exists) {
        List<String> cols = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicProperty dp = (DynamicProperty) p;
            if (dp.getKind() == Kind.ENTRY || "id".equals(dp.getName())) {
                continue;
            }
            cols.add(dp.getColumn());
            params.add(toColumn(dp, d.values().get(dp.getName().toLowerCase())));
        }
        String pkCol = type.getPrimaryKey().getColumn();
        if (parentId != null) {
            cols.add(holderColumn(type));
            params.add(parentId);
        }
        if (exists) {
            StringJoiner set = new StringJoiner(", ");
            cols.forEach(c -> set.add(c + " = ?"));
            params.add(id);
            update("update " + type.getAlias() + " set " + set + " where " + pkCol + " = ?", params);
        } else {
            cols.add(pkCol);
            params.add(id);
            update("insert into " + type.getAlias() + " (" + String.join(", ", cols) + ") values ("
                    + String.join(", ", java.util.Collections.nCopies(cols.size(), "?")) + ")", params);
        }
    }

    private static boolean exists(String table, String column, Object value) {
        boolean[] found = new boolean[1];
        run("select 1 from " + table + " where " + column + " = ?", Arrays.asList(value), rs -> found[0] = rs.next());
        return found[0];
    }

    public static int delete(String entity, QFilter[] filters) {
        return deleteByIds(EntityMetadataCache.getDataEntityType(entity), ids(entity, filters, null, 0));
    }

    public static int deleteByIds(MainEntityType type, Collection<?> pks) {
        if (pks.isEmpty()) {
            return 0;
        }
        List<Object> params = new ArrayList<>();
        pks.forEach(pk -> params.add(toLong(pk)));
        String in = " where fid in (" + String.join(",", java.util.Collections.nCopies(params.size(), "?")) + ")";
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicProperty dp = (DynamicProperty) p;
            if (dp.getKind() == Kind.ENTRY) {
                deleteRows(dp.getEntryType(), in.substring(" where ".length()), params);
            } else if (dp.getKind() == Kind.MTEXT) {
                update("delete from " + type.getAlias() + "_l" + in, params);
            }
        }
        return update("delete from " + type.getAlias() + in, params);
    }

    /** Deletes an entry's rows the condition on their holder's id selects, their own entries' rows first. */
    private static void deleteRows(DynamicObjectType et, String condition, List<Object> params) {
        String pk = et.getPrimaryKey().getColumn();
        for (IDataEntityProperty p : et.getProperties()) {
            if (((DynamicProperty) p).getKind() == Kind.ENTRY) {
                deleteRows(((DynamicProperty) p).getEntryType(), pk + " in (select " + pk + " from " + et.getAlias() + " where " + condition + ")", params);
            }
        }
        update("delete from " + et.getAlias() + " where " + condition, params);
    }

    // ---- JDBC

    /** Reads a result set. */
    public interface Reader {
        void read(ResultSet rs) throws SQLException;
    }

    /**
     * The SQL with the JDBC timestamp escapes ({ts'...'}) the program writes as plain timestamp
     * literals, which the store reads anywhere in a statement.
     */
    public static String escapes(String sql) {
        return sql == null || !sql.contains("{ts") ? sql : sql.replaceAll("\\{ts\\s*'([^']*)'\\s*}", "TIMESTAMP '$1'");
    }

    public static void run(String sql, List<Object> params, Reader reader) {
        sql = escapes(sql);
        Connection c = DataStore.connection();
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                reader.read(rs);
            }
        } catch (SQLException e) {
            throw new KDBizException(e.getMessage() + " [" + sql + "]");
        }
    }

    public static int update(String sql, List<Object> params) {
        sql = escapes(sql);
        Connection c = DataStore.connection();
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            bind(ps, params);
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new KDBizException(e.getMessage() + " [" + sql + "]");
        }
    }

    public static void bind(PreparedStatement ps, List<?> params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.size(); i++) {
            Object v = QFilter.sqlValue(params.get(i));
            if (v instanceof Date && !(v instanceof Timestamp)) {
                v = new Timestamp(((Date) v).getTime());
            } else if (v instanceof ILocaleString) {
                v = ((ILocaleString) v).getLocaleValue();
            }
            ps.setObject(i + 1, v);
        }
    }
}
