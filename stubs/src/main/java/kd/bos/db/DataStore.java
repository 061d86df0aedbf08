// Stand-in for the host platform's databases: one H2 database in memory that every route, the raw
// SQL of DB and the ORM helpers share. Each thread has its own connection, so a transaction (TX)
// is the thread's. The tables of the schema's entities are made on first use.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;

public final class DataStore {

    private static final String URL = "jdbc:h2:mem:bcm;DB_CLOSE_DELAY=-1;MODE=MySQL;LOCK_TIMEOUT=20000;"
            + "NON_KEYWORDS=DAY,HOUR,KEY,MINUTE,MONTH,SECOND,VALUE,YEAR,USER,ROW";
    private static final AtomicLong IDS = new AtomicLong(100000000L);
    private static final ThreadLocal<Deque<Conn>> CONNECTIONS = ThreadLocal.withInitial(ArrayDeque::new);
    private static volatile boolean created;

    /** A thread's connection and how deep its transaction is. */
    static final class Conn {
        final Connection connection;
        int depth;
        boolean rollback;

        Conn(Connection connection) {
            this.connection = connection;
        }
    }

    private DataStore() {
    }

    public static long nextId() {
        return IDS.incrementAndGet();
    }

    /** Keeps new ids above the ones a data file brought. */
    public static void seenId(long id) {
        IDS.accumulateAndGet(id, Math::max);
    }

    public static Connection connection() {
        ensureTables();
        return current().connection;
    }

    static Conn current() {
        Deque<Conn> stack = CONNECTIONS.get();
        if (stack.isEmpty()) {
            stack.push(new Conn(open()));
        }
        return stack.peek();
    }

    static Deque<Conn> stack() {
        return CONNECTIONS.get();
    }

    static Connection open() {
        try {
            return DriverManager.getConnection(URL, "sa", "");
        } catch (SQLException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    private static void ensureTables() {
        if (created) {
            return;
        }
        synchronized (DataStore.class) {
            if (created) {
                return;
            }
            try (Connection c = open(); Statement st = c.createStatement()) {
                for (MainEntityType t : EntityMetadataCache.getAll()) {
                    st.execute(ddl(t, null));
                    for (IDataEntityProperty p : t.getProperties()) {
                        DynamicProperty dp = (DynamicProperty) p;
                        if (dp.getKind() == DynamicProperty.Kind.ENTRY) {
                            entryTables(st, dp.getEntryType());
                        } else if (dp.getKind() == DynamicProperty.Kind.MTEXT) {
                            st.execute("create table if not exists " + t.getAlias() + "_l (fpkid varchar primary key, fid bigint, flocaleid varchar, "
                                    + dp.getColumn() + " varchar)");
                            st.execute("alter table " + t.getAlias() + "_l add column if not exists " + dp.getColumn() + " varchar");
                        }
                    }
                }
            } catch (SQLException e) {
                throw new KDBizException(e.getMessage());
            }
            created = true;
        }
    }

    /** The table of an entry and those of its own entries (sub-entries, multi-reference fields). */
    private static void entryTables(Statement st, DynamicObjectType et) throws SQLException {
        st.execute(ddl(et, et.getParent()));
        for (IDataEntityProperty p : et.getProperties()) {
            if (((DynamicProperty) p).getKind() == DynamicProperty.Kind.ENTRY) {
                entryTables(st, ((DynamicProperty) p).getEntryType());
            }
        }
    }

    private static String ddl(DynamicObjectType t, DynamicObjectType parent) {
        StringJoiner cols = new StringJoiner(", ", "create table if not exists " + t.getAlias() + " (", ")");
        if (parent != null) {
            cols.add(parent.getPrimaryKey().getColumn() + " bigint");
        }
        for (IDataEntityProperty p : t.getProperties()) {
            DynamicProperty dp = (DynamicProperty) p;
            if (dp.getKind() == DynamicProperty.Kind.ENTRY) {
                continue;
            }
            cols.add(dp.getColumn() + " " + sqlType(dp) + ("id".equals(dp.getName()) ? " primary key" : ""));
        }
        return cols.toString();
    }

    private static String sqlType(DynamicProperty p) {
        switch (p.getKind()) {
            case LONG:
            case REF:
                return "bigint";
            case INT:
                return "int";
            case DECIMAL:
                return "decimal(38,10)";
            case DATE:
                return "timestamp";
            case BOOL:
                return "char(1)";
            default:
                return "varchar";
        }
    }

    /** Opens a transaction scope on the thread: a new connection when asked, else the current one. */
    public static kd.bos.db.tx.TXHandle begin(boolean requiresNew) {
        connection();
        Deque<Conn> stack = stack();
        if (requiresNew) {
            stack.push(new Conn(open()));
        }
        Conn c = stack.peek();
        try {
            if (c.depth++ == 0) {
                c.connection.setAutoCommit(false);
                c.rollback = false;
            }
        } catch (SQLException e) {
            throw new KDBizException(e.getMessage());
        }
        return new kd.bos.db.tx.TXHandle(() -> c.rollback = true, () -> {
            try {
                if (--c.depth == 0) {
                    if (c.rollback) {
                        c.connection.rollback();
                    } else {
                        c.connection.commit();
                    }
                    c.connection.setAutoCommit(true);
                    if (requiresNew) {
                        stack.remove(c);
                        c.connection.close();
                    }
                }
            } catch (SQLException e) {
                throw new KDBizException(e.getMessage());
            }
        });
    }

    /** Empties the store: every table is dropped and made again on next use. */
    public static synchronized void reset() {
        try (Connection c = open(); Statement st = c.createStatement()) {
            st.execute("drop all objects");
        } catch (SQLException e) {
            throw new KDBizException(e.getMessage());
        }
        CONNECTIONS.remove();
        created = false;
    }

    /** Creates a table the program writes with raw SQL only, with its columns as given. */
    public static void createTable(String table, Map<String, Object> sample) {
        StringJoiner cols = new StringJoiner(", ", "create table if not exists " + table + " (", ")");
        sample.forEach((k, v) -> cols.add(k + " " + (v instanceof Number ? (v.toString().contains(".") ? "decimal(38,10)" : "bigint") : "varchar")));
        try (Statement st = connection().createStatement()) {
            st.execute(cols.toString());
        } catch (SQLException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /** Every row of every table, by table and then by the row's text; for showing what a run changed. */
    public static Map<String, Map<String, Map<String, Object>>> snapshot() {
        Map<String, Map<String, Map<String, Object>>> all = new LinkedHashMap<>();
        try (Statement st = connection().createStatement();
             ResultSet tables = st.executeQuery("select table_name from information_schema.tables where table_schema = 'PUBLIC' order by table_name")) {
            List<String> names = new ArrayList<>();
            while (tables.next()) {
                names.add(tables.getString(1));
            }
            for (String name : names) {
                Map<String, Map<String, Object>> rows = new LinkedHashMap<>();
                try (Statement s2 = connection().createStatement(); ResultSet rs = s2.executeQuery("select * from " + name)) {
                    ResultSetMetaData md = rs.getMetaData();
                    while (rs.next()) {
                        Map<String, Object> row = new LinkedHashMap<>();
                        for (int i = 1; i <= md.getColumnCount(); i++) {
                            row.put(md.getColumnLabel(i).toLowerCase(), rs.getObject(i));
                        }
                        rows.put(row.toString(), row);
                    }
                }
                all.put(name.toLowerCase(), rows);
            }
        } catch (SQLException e) {
            throw new KDBizException(e.getMessage());
        }
        return all;
    }
}
