/*
 * Static helpers for the dynamic stock ratio records in t_bcm_dynamicstockratio. They build query
 * filters limited to group-change-type level records, load and save those records, and write
 * status and field changes straight to the database with SQL on BCMConstant.DBROUTE.
 * updateDynStockRadioInfo rewrites the main rows in one batch and then replaces each record's
 * effect-template entries by deleting them and inserting them again. Other helpers supply
 * select-field sets, a SQL CASE expression that maps change types to BD004 or BD005, composite
 * keys, and a walk over the direct children of a DynamicStockNode.
 */
package kd.fi.bcm.business.invest.helper;

import com.google.common.collect.Lists;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.invest.invstructuretable.model.DynamicStockNode;
import kd.fi.bcm.business.invest.model.ChangeTypeModel;
import kd.fi.bcm.business.invest.sheet.GlobalIdDistributer;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.constant.invest.sharerela.InvDynamicStockRatioConstant;
import kd.fi.bcm.common.util.DynUtils;
import kd.fi.bcm.common.util.QFBuilder;

public class InvDynamicStockRatioHelper {

    /**
     * 判断日期是否落在周期范围内
     * @param periodScope 选择的周期。
     * @param occurrDate 当前日期
     * @return 在周期起止日期之间(含)时返回true
     */
    public static boolean isCurPeriod(Date[] periodScope, Date occurrDate) {
        //周期为长度为2的数据
        if (periodScope == null || periodScope.length != 2 || occurrDate == null) {
            // A null scope, a scope array whose length is not two, or a null date gives false
            // rather than an exception.
            return false;
        }
        // Both ends are inclusive and compared to the millisecond. With scope [Jan 1 00:00, Jan 31
        // 00:00], Jan 31 00:00 returns true, but Jan 31 12:00 is after periodScope[1] and returns
        // false.
        return occurrDate.compareTo(periodScope[0]) >= 0 && occurrDate.compareTo(periodScope[1]) <= 0;
    }

    /**
     * Each ChangeTypeModel of the model whose getRealChangeType is in defaultChangeTypeSet adds
     * its number(). Duplicates collapse in the set, and an empty input set gives an empty result.
     */
    public static Set<String> resolveBizTypeScope(Long modelId, Set<String> defaultChangeTypeSet) {
       return InvestServiceHelper.getInvChangetypeModel(modelId).values().stream().filter(p -> defaultChangeTypeSet.contains(p.getRealChangeType())).map(ChangeTypeModel::number).collect(Collectors.toSet());
    }

    /**
     * 生效的历史动态股权比例单据能够让其无效,并记录对应的修改者和修改时间.
     * @param ids 需要修改的id
     * @param status 需要更改的状态
     */
    public static void updateDynStockRadioStatus(final Set<Long> ids, String status) {
        // An empty id set returns before any SQL is built, so the IN list below is never empty.
        if (ids.isEmpty()) {
            return;
        }
        // A fresh formatter is made on each call and given this pattern, so the literal inside the
        // {ts'...'} escape below reads like 2000-01-31 08:05:09.
        SimpleDateFormat df = (SimpleDateFormat) DateFormat.getDateInstance();
        df.applyPattern("yyyy-MM-dd HH:mm:ss");
        // The SET clause writes the given status, the current user as modifier, and
        // TimeServiceHelper's current time as modify time, the same for every listed id.
        List<String> updateParams = new ArrayList<>(5);
        updateParams.add("fstatus = " + status);
        updateParams.add("fmodifierid = " + RequestContext.get().getUserId());
        updateParams.add(String.format("fmodifytime = {ts'%s'}", df.format(TimeServiceHelper.now())));
        // Ids become strings and are joined with commas into the IN list. For example, ids {5, 9}
        // give "where fid in (5,9)", in set order.
        String[] succids = ids.stream().map(p -> p.toString()).collect(Collectors.toSet()).toArray(new String[0]);
        String sql = "update t_bcm_dynamicstockratio set " + String.join(",", updateParams) + " where fid in (%s)";
        DB.execute(BCMConstant.DBROUTE,String.format(sql, String.join(",", succids)));
        // The update bypasses the ORM, so cached bcm_dynamicstockratio entities are cleared and
        // later loads read the new status.
        SaveServiceHelper.clearDataEntityCache("bcm_dynamicstockratio");
    }

    /**
     * 更新单据信息. 主要更新执行结束之后,关乎与各个层级之间的影响.
     * @param needUpdateData
     */
    public static void updateDynStockRadioInfo(Collection<DynamicObject> needUpdateData){
        // Empty input returns early, so the two delete statements below never get an empty IN
        // list.
        if (needUpdateData.isEmpty()){
            return;
        }
        // There are fourteen SET placeholders followed by fid. Their order must match indexes 0 to
        // 14 of the params array built in the loop.
        String updateSql = "update t_bcm_dynamicstockratio set fshareholderid = ?,finvesteecompanyid =?,finvchangetypeid =?," +
                "fconfirmopenscale=?,fconfirmchangescale=?,fconfirmsharescale=?,fstatus=?,fmodifierid=?,fmodifytime=?,fseq=?," +
                "fopenscale=?, fchangescale=?, fsharescale=?,fsharecaseid=?" +
                " where fid =?";
        List<Object[]> paramsList = new ArrayList<>(16);
        List<Object[]> insertParamsList = new ArrayList<>(16);
        GlobalIdDistributer idDistributor = new GlobalIdDistributer();
        // Each record gives one update row and one insert row for each of its effecttemp entries.
        // Both lists are executed only after the loop ends.
        for (DynamicObject dyn : needUpdateData){
            // 读取到表单的值,均需要覆盖到
            Object[] params = new Object[15];
            params[0]=dyn.getLong("shareholder");
            params[1]=dyn.getLong("investeecompany");
            params[2]=dyn.getLong("invchangetype");
            params[3]=dyn.getBigDecimal("confirmopenscale");
            params[4]= dyn.getBigDecimal("confirmchangescale");
            params[5]= dyn.getBigDecimal("confirmsharescale");
            params[6] = dyn.get("status");
            params[7] = dyn.get("modifierid");
            params[8] = dyn.get("modifytime");
            params[9] = dyn.get("seqnum");
            params[10] = dyn.get("openscale");
            params[11] = dyn.get("changescale");
            params[12] = dyn.get("sharescale");
            // sharecase is written as its base data id, obtained through DynUtils.getBaseId.
            params[13] = DynUtils.getBaseId(dyn,"sharecase");
            // 修改记录的id
            params[14] = dyn.get("id");
            paramsList.add(params);
            // 接下来处理生效模板信息
            DynamicObjectCollection effectTemp = dyn.getDynamicObjectCollection("effecttemp");
            // The counter restarts for every record, so a record with three entries gets fseq 0, 1
            // and 2.
            int i =0 ;
            for (DynamicObject dynamicObject : effectTemp){
                // 分录先删后添.
                Object[] insertParams = new Object[8];
                // The order follows the insetTemplate columns. fid is the parent record id, and
                // fentryid is a new id from the GlobalIdDistributer created once per call.
                insertParams[0]=dyn.getLong("id");
                insertParams[1]=idDistributor.getLongId();
                insertParams[2]=i++;
                // 模板类型
                insertParams[3]=dynamicObject.get("temtype");
                insertParams[4]=dynamicObject.get("temp");
                //是否排除类型
                insertParams[5]=dynamicObject.get("isexcept");
                //维度
                insertParams[6]=dynamicObject.get("group");
                insertParams[7]=dynamicObject.get("number");
                insertParamsList.add(insertParams);
            }
        }
        // All main-row updates run as one batch before any entry rows are touched.
        DB.executeBatch(BCMConstant.DBROUTE,updateSql,paramsList);
        // The comma-joined ids of all records serve both deletes. For example, records 5 and 9
        // give "5,9".
        String rltIds = String.join(",", needUpdateData.stream().map(e -> e.getString("id")).collect(Collectors.toSet()));
        // 会存在同一个审核单据需要新增行的情况下,因此必须全部执行批量的删除,这里是最简单的处理方式.
        String deleteTemplateSql = "delete from t_bcm_dynstockratiotemp where fid in (%s)";
        // 删除老的模板数据
        DB.execute(BCMConstant.DBROUTE,String.format(deleteTemplateSql,rltIds));

        String insetTemplate = "INSERT INTO t_bcm_invrlteffecttemp (fid, fentryid, fseq, ftemtype, ftempid, fisexcept, fgroupid, fnumber) VALUES(?, ?, ?, ?, ?, ?, ?, ?)";
        String deleteNewTemplateSql ="DELETE FROM t_bcm_invrlteffecttemp WHERE fid in (%s)";
        // Every existing t_bcm_invrlteffecttemp row of these records is removed before
        // reinsertion. Entries dropped from effecttemp therefore vanish, and the entries that
        // remain get fresh entry ids and sequence numbers.
        DB.execute(BCMConstant.DBROUTE,String.format(deleteNewTemplateSql,rltIds));

        // 重新插入更新的模板分录信息
        if (!insertParamsList.isEmpty()) {
            // The insert is skipped when no record carried entries. Those records are then left
            // with no template rows.
            DB.executeBatch(BCMConstant.DBROUTE, insetTemplate, insertParamsList);
        }
    }

    /**
     * 保存动态股权属性信息
     * @param dynamicObjects 需要保存的动态股权数据
     */
    public static void newAddSave(Collection<DynamicObject> dynamicObjects){
        // Empty input returns without calling the save service.
        if (dynamicObjects.isEmpty()){
            return;
        }
        // The blank object is used only for its entity type. The given objects are what get saved.
        DynamicObject stockRatio = BusinessDataServiceHelper.newDynamicObject("bcm_dynamicstockratio");
        SaveServiceHelper.save(stockRatio.getDynamicObjectType(), dynamicObjects.toArray(new Object[0]));
    }


    public static DynamicObjectCollection loadGroupChangeTypeRelation(long scenarioId,
                                                                      long yearId,
                                                                      long periodId,
                                                                      Collection<String> status
            , Long selectedOrgId
            , String selectFields) {
        // Wraps the single org id in a one-element list and delegates to the collection overload.
        return loadGroupChangeTypeRelation(scenarioId,yearId,periodId,status, Lists.newArrayList(selectedOrgId),selectFields);
    }

    public static DynamicObjectCollection loadGroupChangeTypeRelation(long scenarioId,
                                                                      long yearId,
                                                                      long periodId,
                                                                      Collection<String> status
            , Collection<Long> selectedOrgId
            , String selectFields) {
        // Returns an empty collection, not null, when load yields nothing.
        DynamicObjectCollection result = new DynamicObjectCollection();
        // 查询出合并层面的股权关系数据来
        QFBuilder qfBuilder = getQfBuilder(scenarioId, yearId, periodId, status, selectedOrgId);
        DynamicObject[] load = BusinessDataServiceHelper.load("bcm_dynamicstockratio",selectFields
                , qfBuilder.toArray());
        if (load != null && load.length > 0) {
            result.addAll(Arrays.asList(load));
        }
        return result;
    }

    /**
     * 查询生效的数据的过滤器
     * @param scenarioId
     * @param yearId
     * @param periodId
     * @param selectOrgRanges
     * @return
     */
    public static QFBuilder qfBuilderQueryEffectiveList(long scenarioId,
                                                        long yearId,
                                                        long periodId,
                                                        Collection<Long> selectOrgRanges) {
        // Uses the shared filter with the status fixed to ENABLE.
        return getQfBuilder(scenarioId, yearId, periodId, Lists.newArrayList(InvDynamicStockRatioConstant.StatusEnum.ENABLE.getCode()), selectOrgRanges);
    }


    /**
     * 遍历子节点生成的动态股权数据
     * @param stockNode
     * @param action
     */
    public static void iteratorDynamicStockNode(DynamicStockNode stockNode, BiConsumer<String, DynamicObject> action) {
        // A null node, or a node without children, calls action zero times.
        if (stockNode == null || stockNode.getChildStockNodeMap().isEmpty()) {
            return;
        }
        Map<String, DynamicStockNode> childStockNodeMap = stockNode.getChildStockNodeMap();
        for (Map.Entry<String, DynamicStockNode> childStockNodeEntry : childStockNodeMap.entrySet()) {
            // Only direct children are visited. Every object that a child's genDynamicObject
            // produces is passed to action together with that child's map key.
            childStockNodeEntry.getValue().genDynamicObject().forEach(p -> action.accept(childStockNodeEntry.getKey(), p));
        }
    }

    /**
     * 寻找出树结构最深的节点.
     * @param patchList
     * @return
     */
    public static Set<IDNumberTreeNode> findHighLevel(List<IDNumberTreeNode> patchList) {
        // Returns every node at the largest getLevel value. For levels [2, 3, 3, 1], maxLevel
        // moves from 2 to 3, clearing the level-2 node, and both level-3 nodes remain. An empty
        // list gives an empty set.
        int maxLevel = -1;
        Set<IDNumberTreeNode> result = new HashSet<>(2);
        for (IDNumberTreeNode node : patchList) {
            if (maxLevel < node.getLevel()){
                maxLevel = node.getLevel();
                // A new maximum discards the nodes collected at the shallower level.
                result.clear();
            }
            // A node that just raised the maximum also passes this check, so it is included.
            if (maxLevel == node.getLevel()){
                result.add(node);
            }
        }

        return result;
    }

    /**
     * 查询股权关系的属性字段
     * @return 股权关系的查询字段：投被投单位、变动类型、比例、投资日期和金额
     */
    public static Set<String> getInvShareRelaSelectField() {
        // 组织、百分比、投被投单位
        Set<String> fields = new HashSet<>(7);
        // The set includes both the change type number and id, plus its change flag, so callers
        // get all three in one query.
        fields.add("id");
        fields.add("shareholder.number");
        fields.add("investeecompany.number");
        fields.add("invchangetype.number");
        fields.add("invchangetype.id");
        fields.add("changescale");
        fields.add("sharescale");
        fields.add("investdate");
        fields.add("investamount");
        fields.add("invchangetype.change");
        return fields;
    }


    /**
     * 查询变动类型的业务信息
     * @return
     */
    public static Set<String> getChangeTypeBizSelectField() {
        Set<String> fields = new HashSet<>(7);
        fields.add("id");
        fields.add("number");
        // The aliases flatten the bizchangerds entry fields into plain bizeffdate and changetype
        // columns.
        fields.add("bizchangerds.bizeffdate as bizeffdate");
        fields.add("bizchangerds.changetype as changetype");
        return fields;
    }


    /**
     * 根据变动类型编号转成业务类型
     * @param modelId
     * @return
     */
    public static String getBizTypeScopeFieldStr(Long modelId, String orginalField, String relatedField) {
        // Collects quoted numbers of change types that are BD004 themselves or whose related
        // change type is BD004. The set is fetched through ThreadCache under the key
        // getBizTypeScopeFieldStr.
        Set<String> bizTypeScopeCopy = (Set<String>) ThreadCache.get("getBizTypeScopeFieldStr",() -> InvestServiceHelper.getInvChangetypeModel(modelId)
                .values()
                .stream()
                .filter(p -> "BD004".equals(p.number()) || "BD004".equals(p.relatedChangeType()))
                .map(inv -> String.format("'%s'", inv.number()))
                .collect(Collectors.toSet()));
        // The joiner puts single spaces between the parts. For field t.f, set {'BD004','X1'} and
        // alias biz, the result is "case when  t.f  in ( 'BD004','X1' ) then
        // CONVERT(VARCHAR(50),'BD004') else CONVERT(VARCHAR(50),'BD005') end as biz".
        return new StringJoiner(" ")
                .add("case when ")
                .add(orginalField)
                .add(" in (")
                .add(String.join(",", bizTypeScopeCopy))
                .add(")")
                .add("then CONVERT(VARCHAR(50),'BD004')")
                .add("else CONVERT(VARCHAR(50),'BD005') end as")
                .add(relatedField)
                .toString();
    }

    public static String packKey(String merge, String shareholder, String investeecompany, String invchangetype) {
        // The four parts are joined with underscores. For example, ("M", "A", "B", "C") gives
        // "M_A_B_C".
        return String.format("%s_%s_%s_%s",merge,shareholder,investeecompany,invchangetype);
    }

    private static QFBuilder getQfBuilder(long scenarioId, long yearId, long periodId, Collection<String> status,  Collection<Long> selectOrgRanges) {
        // Scenario, year, period, merge range and the GROUP_CHANGE_TYPE level are always applied.
        QFBuilder qfBuilder = new QFBuilder("scenario", "=", scenarioId)
                .add("year", "=", yearId)
                .add("period", "=", periodId)

                .add("merge", "in", selectOrgRanges)
                .add("level","=",InvDynamicStockRatioConstant.LevelEnum.GROUP_CHANGE_TYPE.getCode());
        // An empty status collection adds no status condition, so records in every status match.
        if (!status.isEmpty()) {
            qfBuilder.add("status", "in", status);
        }
        return qfBuilder;
    }
}
