/*
 * Runs a batch collection for a model and reports records that are already busy. doCollect
 * resolves the scenario, year, period, currency and organization members, then loads enabled
 * scheme assignments. From these it builds a scheme-by-organization table of the pairs each
 * assignment's member range covers. The table is narrowed by scenario and date, by the requested
 * ids, by each record's collect status, and by the schemes' Period, Year and Currency mappings.
 * The remaining pairs are submitted together as one integrate task. Two small public helpers
 * serialize an object to JSON and check whether the current user may perform an operation on a
 * model.
 */
package kd.fi.bcm.business.integration.di.servicehelper;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.bcm.business.integration.di.service.DIIntegrateDispatcher2;
import kd.fi.bcm.business.integration.di.util.DIIntegrationUtil;
import kd.fi.bcm.business.integrationnew.service.IntegrateEntity;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.integration.CollectStatusEnum;
import kd.fi.bcm.common.enums.integration.di.DIOperationEnum;
import kd.fi.bcm.common.util.QFBuilder;

public class DIIntegrateServiceHelper {

    /**
     * Key in the Entity mapping result under which a scheme applies to every organization.
     */
    private static final String ALL = "*";

    /**
     * tarCollectStatus is changed in place; once a blank entry is removed, an empty set means no
     * status filtering. The returned map holds "unableRecord", a list of "schemeId_orgId:status"
     * strings for records in RUNNING or LINEUP status.
     */
    public static Map<String, Object> doCollect(Long mark, Long modelId, List<Long> orgIds, Long scenarioId, Long yearId, Long periodId, Long currencyId, List<Long> schemeIds, Set<String> tarCollectStatus) {
        Map<String, Object> resMap;
        tarCollectStatus.remove(" ");
        String modelNum = MemberReader.findModelNumberById(modelId);
        IDNumberTreeNode scenario = MemberReader.findScenaMemberById(modelNum, scenarioId);  //场景
        IDNumberTreeNode year = MemberReader.findFyMemberById(modelNum, yearId);  //财年
        IDNumberTreeNode period = MemberReader.findPeriodMemberById(modelNum, periodId);  //会计期间
        IDNumberTreeNode currency = MemberReader.findCurrencyMemberById(modelNum, currencyId);  //币种
        DynamicObject[] schemeAssigns = getSchemeAssignRecords(modelId, schemeIds);
        Map<String,Long> orgMap = new HashMap<>();
        // Maps organization number to id, because member range matching and the Entity mapping
        // both work with numbers.
        orgIds.forEach(e->{
            IDNumberTreeNode org = MemberReader.findEntityMemberById(modelNum, e); //组织
            orgMap.put(org.getNumber(),e);
        });
        Table<Long, Long, DynamicObject> schemeOrgIdTable =  getSchemeOrgIdTable(modelId, orgMap, schemeAssigns);
        // Copy of the table's scheme ids; the date, dimension and status lookups below use this
        // list rather than the table.
        List<Long> schemes=new ArrayList<>(schemeOrgIdTable.rowKeySet());
        DIIntegrationUtil.filterSchemeByScenarioAndDate(modelId,scenario.getNumber(),period.getNumber(),year.getNumber(),schemes,true);
        // For each dimension, a scheme keeps a pair only if it is in p1 and not in p2 for the
        // requested member.
        Pair<Set<Long>,Set<Long>>periodMemberPair=filterDim(modelId,schemes, period.getNumber(),"Period");
        Pair<Set<Long>,Set<Long>>fyMemberPair=filterDim(modelId,schemes,year.getNumber(),"Year");
        Pair<Set<Long>,Set<Long>>curMemberPair=filterDim(modelId,schemes,currency.getNumber(),"Currency");
        // Statuses are keyed "schemeId_orgId", the same format built for each cell below.
        Map<String, String> recordStatusMap = collectRecordStatus(modelId,orgIds,scenarioId,yearId,periodId,currencyId,schemes);
        List<String>needRemove = Lists.newArrayList();
        for (Table.Cell<Long, Long, DynamicObject> cell : schemeOrgIdTable.cellSet()) {
            // This key is also split on "_" later to find the cell to remove, so both parts must
            // be plain numeric ids.
            String key = cell.getRowKey() + "_" + cell.getColumnKey();
            // Drops pairs outside the requested schemes or organizations.
            if (!schemeIds.contains(cell.getRowKey())||!orgIds.contains( cell.getColumnKey())){
                needRemove.add(key);
                continue;
            }
            // A pair with no record counts as READY. For example, with the filter {READY value}, a
            // pair that was never collected is kept and one recorded as RUNNING is dropped.
            if(tarCollectStatus.size()>0&&tarCollectStatus.stream().noneMatch(status->status.equals(recordStatusMap.getOrDefault(key,Integer.toString(CollectStatusEnum.READY.getValue()))))){
                needRemove.add(key);
                continue;
            }
            if(!periodMemberPair.p1.contains(cell.getRowKey())||periodMemberPair.p2.contains(cell.getRowKey())){
                needRemove.add(key);
                continue;
            }
            if(!fyMemberPair.p1.contains(cell.getRowKey())||fyMemberPair.p2.contains(cell.getRowKey())){
                needRemove.add(key);
                continue;
            }
            if(!curMemberPair.p1.contains(cell.getRowKey())||curMemberPair.p2.contains(cell.getRowKey())){
                needRemove.add(key);
            }
        }
        // Removal waits until the loop has finished, so the table is not changed while its cell
        // set is being iterated.
        for (String s : needRemove) {
            String[] idArray = s.split("_");
            schemeOrgIdTable.remove(Long.parseLong(idArray[0]), Long.parseLong(idArray[1]));
        }
        // Every submitted pair shares this one model, scenario, year, period and currency.
        IntegrateEntity intEntity = new IntegrateEntity();
        intEntity.setModel(modelId, modelNum);   //模型
        intEntity.setScene(scenario.getId(), scenario.getNumber());
        intEntity.setYear(year.getId(), year.getNumber());  //年
        intEntity.setPeriod(period.getId(), period.getNumber());  //期间
        intEntity.setCurrency(currency.getId(), currency.getNumber());  //币种
        // The caller's mark travels with the task as the schedule log id.
        intEntity.putCustomParam("scheduleLogId", mark);
        intEntity.putCustomParam("operation", DIOperationEnum.OpExecuteAll);
        for (Table.Cell<Long, Long, DynamicObject> cell : schemeOrgIdTable.cellSet()) {
            Long orgId = cell.getColumnKey();
            Long schemeId = cell.getRowKey();
            String orgNum = MemberReader.findEntityMemberById(modelNum, orgId).getNumber();
            // The scheme number is read from the cache for each pair, so a scheme shared by
            // several organizations is looked up once per pair.
            String schemeNum = BusinessDataServiceHelper.loadSingleFromCache(schemeId, "bcm_isscheme").getString("number");
            intEntity.addOrgSchemePair(orgId, orgNum, schemeId, schemeNum);
        }
        //提交集成任务
        DIIntegrateDispatcher2.submitTaskDistribute(intEntity, false);

        // Built from every status record found for the requested organizations and listed schemes,
        // not only from the submitted pairs.
        resMap = new HashMap<>(16);
        List<String> resList = new ArrayList<>(16);
        for (Map.Entry<String, String> map : recordStatusMap.entrySet()) {
            // Statuses are stored as strings, so the enum values are turned into strings before
            // comparing.
            if ((CollectStatusEnum.RUNNING.getValue() + "").equals(map.getValue()) || (CollectStatusEnum.LINEUP.getValue() + "").equals(map.getValue())) {
                resList.add(map.getKey() + ":" + map.getValue());
            }
        }
        resMap.put("unableRecord", resList);
        return resMap;
    }

    /**
     * Returns the scheme sets for one member of the named dimension. If the member key is missing,
     * empty sets are returned, so an empty p1 makes doCollect drop every pair.
     */
    private static Pair<Set<Long>,Set<Long>> filterDim(Long modelId,List<Long>schemes,String dimNumberNum,String dimNum){
        Long dimId = MemberReader.getDimensionIdByNum(modelId, dimNum);
        // A one-element list holding the requested member number, built as an anonymous ArrayList
        // subclass.
        Pair<Map<String,Set<Long>>,Map<String,Set<Long>>> periodPair=DIIntegrationUtil.getSimpleMapAndDefaultTar(dimId,schemes,new ArrayList<String>(){
            {
                add(dimNumberNum);
            }

        });
        return Pair.onePair(periodPair.p1.containsKey(dimNumberNum)?periodPair.p1.get(dimNumberNum):new HashSet<>(),periodPair.p2.containsKey(dimNumberNum)?periodPair.p2.get(dimNumberNum):new HashSet<>());
    }

    /**
     * Reads the existing execution records for the exact scenario, year, period and currency.
     * Organizations are matched by number, converted from the given ids. If two rows share a
     * scheme and organization, the later row wins.
     */
    private static Map<String,String> collectRecordStatus(Long modelId,List<Long> orgIds,Long scenarioId,Long yearId,Long periodId,Long currencyId,List<Long> schemeIds){
        QFBuilder qf = new QFBuilder("model", "=", modelId);

        qf.add("scenario", "=", scenarioId);
        qf.add("fy", "=", yearId);
        qf.add("period", "=", periodId);
        qf.add("currency", "=", currencyId);
        qf.add("scheme","in",schemeIds);
        qf.add("org.number","in",MemberReader.change2MemberNumsById(modelId,"bcm_entitymembertree",orgIds));
        Map<String, String> result = new HashMap<>(16);
        // try-with-resources closes the DataSet once every row has been read.
        try (DataSet ds = QueryServiceHelper.queryDataSet("", "bcm_isschemeexecuterec", "scheme,org,collectstatus",
                qf.toArray(), null)) {
            ds.forEachRemaining((row) -> result.put(row.getString("scheme") + "_" + row.getString("org"), row.getString("collectstatus")));
        }
        return result;
    }


    /**
     * A null schemeIds means all schemes of the model. Only enabled schemes whose istarg number is
     * NG are loaded, ordered by scheme id descending.
     */
    private static DynamicObject[] getSchemeAssignRecords(Long modelId, List<Long> schemeIds) {
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("model", "=", modelId);
        if (schemeIds != null) {
            qfBuilder.add("scheme", "in", schemeIds);
        }
        qfBuilder.add(QFilter.of("scheme.enable = ?", true));  //启用
        qfBuilder.add(QFilter.of("scheme.istarg.number = ?", "NG"));    //过滤部分方案
        String selectProperties = "scheme,entity,property,propertyvalue,range";

        return BusinessDataServiceHelper.load("bcm_isschemeassignentity", selectProperties,
                qfBuilder.toArray(), "scheme desc");
    }

    /**
     * 可执行的方案-组织 二维表
     */
    private static Table<Long, Long, DynamicObject> getSchemeOrgIdTable(Long modelId, Map<String, Long> orgMap, DynamicObject[] assignRecords) {
        Long entityId = MemberReader.getDimensionIdByNum(modelId, "Entity");

        //过滤可以执行的集成方案
        List<Long> schemeIds = new ArrayList<>(10);
        for (DynamicObject schemeAssign : assignRecords) {
            schemeIds.add(schemeAssign.getDynamicObject("scheme").getLong("id"));
        }
        // Entity mapping result for the requested organization numbers; p1 may hold the "*" key
        // for schemes valid for all organizations.
        Pair<Map<String,Set<Long>>,Map<String,Set<Long>>> orgMember2Pair=DIIntegrationUtil.getSimpleMapAndDefaultTar(entityId,schemeIds,new ArrayList<>(orgMap.keySet()));

        Table<Long, Long, DynamicObject> schemeOrgIdMaps = HashBasedTable.create();
        for (DynamicObject schemeAssign : assignRecords) {
            DynamicObject entity = schemeAssign.getDynamicObject("entity");
            boolean isCustom = false;
            long id;
            String number;
            // An assignment with no entity points to a custom property value instead; if that is
            // empty too, the assignment is skipped.
            if (entity == null) {
                isCustom = true;
                DynamicObject propertyValue = schemeAssign.getDynamicObject("propertyvalue");
                if (ObjectUtils.isEmpty(propertyValue)) {
                    continue;
                }
                id = propertyValue.getLong("id");
                number = propertyValue.getString("number");
            }else {
                id = entity.getLong("id");
                number = entity.getString("number");
            }

            // Expands the assigned member by its range code and calls the callback once for each
            // matched member.
            MembRangeItem rangItem = new MembRangeItem("bcm_entitymembertree", id, number, schemeAssign.getInt("range"), isCustom, modelId);
            rangItem.matchItems((c) -> {
                if (orgMap.containsKey(c.number)) {
                    DynamicObject scheme = schemeAssign.getDynamicObject("scheme");
                    if (scheme != null) {
                        Long schemeid = scheme.getLong("id");
                        // A pair is kept when the scheme is listed under the organization's number
                        // or under "*" in p1, and not under that number in p2. For example, a
                        // scheme under "*" but also in p2 for org A is not paired with A.
                        if(((orgMember2Pair.p1.get(c.number) != null && orgMember2Pair.p1.get(c.number).contains(schemeid))
                                ||(orgMember2Pair.p1.get(ALL) != null && orgMember2Pair.p1.get(ALL).contains(schemeid))
                        )
                        &&
                        !(orgMember2Pair.p2.get(c.number) != null && orgMember2Pair.p2.get(c.number).contains(schemeid))
                        ) {
                            // A scheme and organization matched by several assignments end up as a
                            // single cell, because each put replaces the last.
                            schemeOrgIdMaps.put(schemeid, orgMap.get(c.number), scheme);
                        }
                    }
                }
            });
        }
        return schemeOrgIdMaps;
    }

    /**
     * Java对象格式化成json
     */
    public static String getJsonStr(Object obj) {
        return JSONObject.toJSONString(obj);
    }

    /**
     * 权限判断，当前用户对某个实体是否有某操作权限
     */
    public static boolean checkOpPermission(long modelId, String entityNum, String permItemId) {
        Long userId = RequestContext.get().getCurrUserId();
        //对该模型有根权限
        if (MemberPermHelper.ifUserHasRootPermByModel(userId, String.valueOf(modelId))) {
            return true;
        }
        int permission = PermissionServiceHelper.checkPermission(userId, "bcm_model",
                modelId, AppMetadataCache.getAppInfo(ApplicationTypeEnum.DI.getAppnum()).getId(), entityNum, permItemId);
        // The permission check returns 0 when permission is denied; any other value counts as
        // granted.
        if (permission == 0) {
            return false;
        }
        return true;
    }


}
