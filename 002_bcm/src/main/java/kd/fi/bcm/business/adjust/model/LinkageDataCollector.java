/*
 * Gathers the results of a linkage run and writes them in one new transaction: source adjustment
 * rows, linkage entries to keep or create, the source-to-linkage adjustment id map, and a success
 * flag for each adjustment. Callers fill the collector through the setters and putAdjustId. They
 * must set sourceId2LinkageIdMap and sourceDatas before calling saveLinkageData, which uses both
 * without a null check. saveLinkageData first deletes stale linkage entries. It then updates the
 * source heads and creates, refreshes or deletes linkage heads. Last, it stores the kept and new
 * entries.
 */
package kd.fi.bcm.business.adjust.model;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.link.LinkageMappingServiceHelper;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * 通过LinkageDataCollector的方法收集各种联动数据，
 * 最后调用saveLinkageData()保存。
 */
public class LinkageDataCollector {

    /**
     * Model id passed on when the common member entries of all heads are rebuilt.
     */
    private Long modelId;

    /**
     * 要更新的联动调整分录
     */
    private DynamicObject[] retainHistoryLinkDatas;

    /**
     * 要创建的联动数据
     */
    private List<DynamicObject> createLinkageDatas = new ArrayList<>(12);

    /**
     * 调整单id - 联动是否创建成功
     */
    private final Map<Long, Boolean> adjustIds = new HashMap<>(16);

    /**
     * 来源调整单id - 联动调整单id
     */
    private Map<Long, Long> sourceId2LinkageIdMap;

    //错误信息
    private OperationResult operationResult = new OperationResult();

    /**
     * Entry rows of the source adjustments; they are joined with createLinkageDatas when the
     * common member entries are rebuilt.
     */
    private DynamicObjectCollection sourceDatas;

    public LinkageDataCollector(Long modelId) {
        this.modelId = modelId;
    }

    public Map<Long, Long> getSourceId2LinkageIdMap() {
        return sourceId2LinkageIdMap;
    }

    public void setSourceId2LinkageIdMap(Map<Long, Long> sourceId2LinkageIdMap) {
        this.sourceId2LinkageIdMap = sourceId2LinkageIdMap;
    }

    public DynamicObject[] getRetainHistoryLinkDatas() {
        return retainHistoryLinkDatas;
    }

    public void setRetainHistoryLinkDatas(DynamicObject[] retainHistoryLinkDatas) {
        this.retainHistoryLinkDatas = retainHistoryLinkDatas;
    }

    public List<DynamicObject> getCreateLinkageDatas() {
        return createLinkageDatas;
    }

    public void setCreateLinkageDatas(List<DynamicObject> createLinkageDatas) {
        this.createLinkageDatas = createLinkageDatas;
    }

    public void setSourceDatas(DynamicObjectCollection sourceDatas) {
        this.sourceDatas = sourceDatas;
    }

    public Map<Long, Boolean> getAdjustIds() {
        return adjustIds;
    }

    /**
     * A failure sticks: true is stored only if no false is already recorded for the id, while
     * false always overwrites. For example, put(7, true) stores true and put(7, false) stores
     * false. A later put(7, true) then reads false through getOrDefault and keeps it. A null flag
     * fails on unboxing.
     */
    public void putAdjustId(Long adjustId, Boolean createLinkageIsOk) {
        createLinkageIsOk = createLinkageIsOk ? adjustIds.getOrDefault(adjustId, Boolean.TRUE) : createLinkageIsOk;
        this.adjustIds.put(adjustId, createLinkageIsOk);
    }

    /**
     * Ids that were never recorded count as successful.
     */
    public boolean createLinkageIsOk(Long adjustId) {
        return adjustIds.getOrDefault(adjustId, Boolean.TRUE);
    }

    /**
     * 是否需要存储联动结果数据
     */
    public boolean hasLinkageData() {
        return !createLinkageDatas.isEmpty() || (retainHistoryLinkDatas != null && retainHistoryLinkDatas.length > 0);
    }

    /**
     * 保存联动单
     */
    public void saveLinkageData() {
        // The three steps run in this order inside one new transaction. Deletion comes first so
        // that the entries saved afterwards are not removed, and the retained entries are shielded
        // from it by id.
        PlatUtil.executeWithTXNew(e -> {
            //1. 根据调整id清除联动分录
            clearLinkageAdjustData();
            //2. 维护调整与联动调整关系
            updateAdjustSourceAndLinkageHead();
            //3.维护现有和新增的联动数据
            updateLinkageData();
        });
    }

    /**
     * 根据联动单删除联动调整分录数据
     */
    private void clearLinkageAdjustData() {
        // Deletion scope is every source id plus each non-zero linkage id; for example, the map
        // {10=20, 11=0} gives adjust ids 20, 10 and 11. Only entries whose entrysource is 2, 4 or
        // 6 are removed, and retained linkage entries are excluded by id. An empty map deletes
        // nothing.
        if (!sourceId2LinkageIdMap.isEmpty()) {
            List<Long> adjusts = sourceId2LinkageIdMap.values().stream().filter(linkageId -> linkageId != 0).collect(Collectors.toList());
            adjusts.addAll(sourceId2LinkageIdMap.keySet());
            QFBuilder qfBuilder = new QFBuilder("adjust", "in", adjusts);
            qfBuilder.add("entrysource", "in", new String[]{"2", "4", "6"});
            if (retainHistoryLinkDatas != null && retainHistoryLinkDatas.length > 0) {
                qfBuilder.add("id", "not in", Arrays.stream(retainHistoryLinkDatas).map(e -> e.getLong("id")).collect(Collectors.toList()));
            }
            DeleteServiceHelper.delete("bcm_rptadjustdata", qfBuilder.toArray());
        }
    }

    /**
     * 复制调整单，构建一个联动调整单
     *
     * @param linkageId    联动单id
     * @param sourceHeader 来源调整单头
     */
    private DynamicObject createLinkageHead(Long linkageId, DynamicObject sourceHeader) {
        // The copy keeps the source's status, takes the id chosen for the linkage adjustment and
        // points linkagelinksource back at the source id.
        DynamicObject newLinkAdjust = LinkageMappingServiceHelper.createNewLinkAdjust(sourceHeader);
        newLinkAdjust.set("status", sourceHeader.getString("status"));
        newLinkAdjust.set("id", linkageId);
        newLinkAdjust.set("linkagelinksource", sourceHeader.getLong("id"));
        return newLinkAdjust;
    }

    /**
     * 将最新的联动单ID更新到对应的源调整上
     * 如果存在的联动单头  走update
     * 如果不存在更新为0
     */
    private void updateAdjustSourceAndLinkageHead() {
        // Loads the source heads by the map's keys, so each loaded source has a mapped replacement
        // id.
        DynamicObject[] sourceAdjusts = BusinessDataServiceHelper.load(sourceId2LinkageIdMap.keySet().toArray(), EntityMetadataCache.getDataEntityType("bcm_rptadjust"));
        List<Long> needDeleteLinkageIds = new ArrayList<>(10);
        List<DynamicObject> needCreateLinkages = new ArrayList<>(10);
        String userId = RequestContext.get().getUserId();
        Date now = TimeServiceHelper.now();
        //过滤出重复的id
        Set<Long> temp = new HashSet<>(16);
        //联动单id-来源调整单头
        Map<Long, DynamicObject> checkExitsHead = new HashMap<>(16);
        for (DynamicObject sourceAdjust : sourceAdjusts) {
            Long sourceId = sourceAdjust.getLong("id");
            Long linkageId = sourceAdjust.getLong("linkagelinksource");
            Long replaceLinkageId = sourceId2LinkageIdMap.get(sourceId);
            // A source keeps a linkage only if it was registered through putAdjustId and has a
            // non-zero replacement id. If its stored link already equals the replacement, the head
            // may exist and is checked below. Otherwise a new head is built, at most once per
            // replacement id because temp rejects repeats. In every other case a non-zero old link
            // is queued for deletion and the source's link is reset to 0.
            if (adjustIds.containsKey(sourceId) && replaceLinkageId != 0) {
                if (linkageId.equals(replaceLinkageId)) {
                    checkExitsHead.put(linkageId, sourceAdjust);
                } else {
                    if (temp.add(replaceLinkageId)) {
                        needCreateLinkages.add(createLinkageHead(replaceLinkageId, sourceAdjust));
                    }
                }
            } else {
                if (linkageId != 0) {
                    needDeleteLinkageIds.add(linkageId);
                }
                replaceLinkageId = 0L;
            }
            // Every loaded source gets its new link id plus the current user and time, whichever
            // branch it took.
            sourceAdjust.set("linkagelinksource", replaceLinkageId);
            sourceAdjust.set("modifier", userId);
            sourceAdjust.set("modifytime", now);
        }

        List<DynamicObject> exitsLinkHeadDyns = new ArrayList<>(16);
        if (!checkExitsHead.isEmpty()) {
            // Linkage ids missing from bcm_rptadjust are rebuilt from their source head. Those
            // that exist get their modifier and modify time written straight to t_bcm_rptadjust by
            // SQL.
            List<Object> ids = QueryServiceHelper.queryPrimaryKeys("bcm_rptadjust", new QFilter("id", "in", checkExitsHead.keySet()).toArray(), null, -1);
            for (Map.Entry<Long, DynamicObject> entry : checkExitsHead.entrySet()) {
                Long k = entry.getKey();
                DynamicObject v = entry.getValue();
                if (ids.contains(k)) {
                    v.set("modifier", userId);
                    v.set("modifytime", now);
                } else {
                    needCreateLinkages.add(createLinkageHead(k, v));
                }
            }
            if (!CollectionUtil.isEmpty(ids)) {
                SimpleDateFormat df = (SimpleDateFormat) DateFormat.getDateInstance();
                df.applyPattern("yyyy-MM-dd HH:mm:ss");
                List<String> updateParams = new ArrayList<>(5);
                updateParams.add("fmodifierid = " + RequestContext.get().getUserId());
                updateParams.add("fmodifytime = " + String.format("{ts'%s'}", df.format(TimeServiceHelper.now())));
                String sql = "update t_bcm_rptadjust set " + String.join(",", updateParams) + " where fid in (%s)";
                // Ids are made distinct and joined into the in list; for example, ids 20, 20 and
                // 21 give where fid in (20,21).
                String[] succids = ids.stream().map(Object::toString).distinct().toArray(String[]::new);
                DB.execute(BCMConstant.DBROUTE, String.format(sql, String.join(",", succids)));
                // The entity cache is cleared before the reload below so the heads are read with
                // the values just written by SQL.
                SaveServiceHelper.clearDataEntityCache("bcm_rptadjust");
            }
            exitsLinkHeadDyns.addAll(Arrays.asList(BusinessDataServiceHelper.load(checkExitsHead.keySet().toArray(), EntityMetadataCache.getDataEntityType("bcm_rptadjust"))));
        }

        if (!needDeleteLinkageIds.isEmpty()) {
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("bcm_rptadjust"), needDeleteLinkageIds.toArray());
        }

        // Runs before any save, so the rebuilt common member entries are written together with the
        // heads saved next.
        rebuildAdjustCommembEntry(sourceAdjusts, needCreateLinkages, exitsLinkHeadDyns);

        SaveServiceHelper.save(sourceAdjusts);
        if (!exitsLinkHeadDyns.isEmpty()) {
            SaveServiceHelper.save(exitsLinkHeadDyns.toArray(new DynamicObject[0]));
        }
        if (!needCreateLinkages.isEmpty()) {
            SaveServiceHelper.save(needCreateLinkages.toArray(new DynamicObject[0]));
        }
    }

    private void rebuildAdjustCommembEntry(DynamicObject[] sourceAdjusts, List<DynamicObject> needCreateLinkages, List<DynamicObject> exitsLinkHeads) {
        List<DynamicObject> allHead = new ArrayList<>(16);
        allHead.addAll(Arrays.asList(sourceAdjusts));
        allHead.addAll(needCreateLinkages);
        allHead.addAll(exitsLinkHeads);
        List<DynamicObject> allEntries = new ArrayList<>(16);
        allEntries.addAll(sourceDatas);
        allEntries.addAll(createLinkageDatas);
        // Hands every head (sources, new linkage heads, existing linkage heads) and every entry
        // row (source rows and new linkage rows) to the helper for this model.
        AdjustmentServiceHelper.rebuildAdjustCommembEntry(modelId,  allHead, allEntries);
    }

    /**
     * Retained entries go through update and new ones through save; each step is skipped when its
     * data is empty.
     */
    private void updateLinkageData() {
        if (retainHistoryLinkDatas != null && retainHistoryLinkDatas.length > 0) {
            SaveServiceHelper.update(retainHistoryLinkDatas);
        }
        if (createLinkageDatas != null && !createLinkageDatas.isEmpty()) {
            SaveServiceHelper.save(createLinkageDatas.toArray(new DynamicObject[0]));
        }
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }

    public void setOperationResult(OperationResult op) {
        this.operationResult = op;
    }
}
