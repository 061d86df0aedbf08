// Stand-in for the host platform's SQL access: the program's SQL runs on the one store, with its
// values as parameters.
package kd.bos.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.ListDataSet;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.EntityStore;

/**
 * Every method here takes a DBRoute and ignores it, so all SQL runs on the single in-memory store,
 * while the platform picks the database the route names.
 */
public class DB {

    private DB() {
    }

    private static List<Object> list(Object[] params) {
        List<Object> values = new ArrayList<>();
        if (params != null) {
            for (Object p : params) {
                values.add(p instanceof kd.bos.dataentity.SqlParameter ? ((kd.bos.dataentity.SqlParameter) p).getValue() : p);
            }
        }
        return values;
    }

    public static boolean execute(DBRoute route, String sql) {
        EntityStore.update(sql, null);
        return true;
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        EntityStore.update(sql, list(params));
        return true;
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        return EntityStore.update(sql, list(params));
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        sql = EntityStore.escapes(sql);
        Connection c = DataStore.connection();
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (Object[] p : params) {
                EntityStore.bind(ps, list(p));
                ps.addBatch();
            }
            return params.isEmpty() ? new int[0] : ps.executeBatch();
        } catch (SQLException e) {
            throw new KDBizException(e.getMessage() + " [" + sql + "]");
        }
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        List<T> out = new ArrayList<>(1);
        EntityStore.run(sql, list(params), rs -> {
            try {
                out.add(handler.handle(rs));
            } catch (SQLException e) {
                throw e;
            } catch (Exception e) {
                throw new KDBizException(e.getMessage());
            }
        });
        return out.get(0);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        List<Object[]> rows = new ArrayList<>();
        String[][] names = new String[1][];
        EntityStore.run(sql, list(params), rs -> {
            ResultSetMetaData md = rs.getMetaData();
            names[0] = new String[md.getColumnCount()];
            for (int i = 0; i < names[0].length; i++) {
                names[0][i] = md.getColumnLabel(i + 1).toLowerCase();
            }
            while (rs.next()) {
                Object[] row = new Object[names[0].length];
                for (int i = 0; i < row.length; i++) {
                    row[i] = value(rs, i + 1);
                }
                rows.add(row);
            }
        });
        return new ListDataSet(new RowMeta(names[0]), rows);
    }

    private static Object value(ResultSet rs, int i) throws SQLException {
        Object v = rs.getObject(i);
        if (v instanceof java.sql.Clob) {
            return rs.getString(i);
        }
        return v;
    }

    public static boolean execute(DBRoute route, SqlBuilder sql) {
        EntityStore.update(sql.getSql(), list(sql.getParams()));
        return true;
    }

    /** The columns of the table, in their order. */
    public static List<FieldInfo> getFieldInfo(DBRoute route, String table) {
        List<FieldInfo> fields = new ArrayList<>();
        EntityStore.run("select column_name, data_type from information_schema.columns where lower(table_name) = ? order by ordinal_position",
                Arrays.asList(table.toLowerCase()), rs -> {
                    while (rs.next()) {
                        fields.add(new FieldInfo(rs.getString(1).toLowerCase(), rs.getString(2).toLowerCase()));
                    }
                });
        return fields;
    }

    public static boolean exitsTable(DBRoute route, String table) {
        boolean[] found = new boolean[1];
        EntityStore.run("select 1 from information_schema.tables where lower(table_name) = ?", Arrays.asList(table.toLowerCase()),
                rs -> found[0] = rs.next());
        return found[0];
    }
}
