/*
 * Expands dimension member numbers into the IDs of those members and every member below them. The
 * public method resolves the numbers within one model and then hands them to a private recursion
 * that collects children one level at a time.
 */
package kd.fi.bcm.business.chkcheck.util;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.annotation.SDKMark;

public class DimMemberQueryUtil {

    /**
    * 根据查询条件过滤所有维度成员孙子节点
    * @param entityName 维度entityname
    * @param dimMemberNumbers 维度成员编码
    * @return Set<Object> 维度数字类型id集合
    */
    @SDKMark
    public static Set<Object> findDimAllSonMembs(Long modelId, String entityName, List<String> dimMemberNumbers) {
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys(entityName, new QFilter[]{new QFilter("model", "=", modelId),
                new QFilter("number", "in", dimMemberNumbers)}, null, -1);
        // The same starting IDs seed both the current level and the result set, so the start
        // members are part of the result.
        return findDimAllSonMembs(entityName, new HashSet(ids), new HashSet(ids));
    }
    
    
    /**
     * Each call queries the children of the current level, adds them to the shared dimIds set as
     * Long, and recurses on them; it stops when a level has no children.
     */
    private static Set<Object> findDimAllSonMembs(String entityName, HashSet<Object> parentIds, HashSet<Object> dimIds) {
        List<Object> keys = QueryServiceHelper.queryPrimaryKeys(entityName, new QFilter[]{new QFilter("parent.id", "in", parentIds)}, null, -1);
        if (!keys.isEmpty()) {
            keys.forEach(k -> {
                dimIds.add(Long.parseLong(k.toString()));
            });
            findDimAllSonMembs(entityName, new HashSet(keys), dimIds);
        }
        return dimIds;
    }

}
