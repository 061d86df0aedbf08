// Stand-in for the host platform's query service: plain rows of the selected fields, read from the
// one store through the ORM stand-in.
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.dataset.ListDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.EntityStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    private QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return EntityStore.query(entity, fields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
        return EntityStore.query(entity, fields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        return EntityStore.query(entity, fields, filters, orderBy, top);
    }

    /**
     * The algoKey is ignored in this stub, here and in queryDataSet.
     */
    public static DynamicObjectCollection query(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
        return EntityStore.query(entity, fields, filters, orderBy, -1);
    }

    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = EntityStore.query(entity, fields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !EntityStore.ids(entity, filters, null, 1).isEmpty();
    }

    public static boolean exists(String entity, Object pk) {
        return exists(entity, new QFilter("id", "=", pk).toArray());
    }

    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
        return queryDataSet(algoKey, entity, fields, filters, orderBy, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy, int top) {
        return ListDataSet.of(EntityStore.select(entity, fields, filters, orderBy, top));
    }

    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        return EntityStore.ids(entity, filters, orderBy, top);
    }

    public static DynamicObject loadSingle(Object pk, String entity, String fields) {
        return queryOne(entity, fields, new QFilter("id", "=", pk).toArray());
    }
}
