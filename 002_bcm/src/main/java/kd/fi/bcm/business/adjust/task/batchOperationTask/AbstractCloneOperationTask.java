/*
 * Builds copies of adjustment headers and their entry rows, moved to the target scenario, year and
 * period that subclasses supply through the abstract getters. cloneNewElim copies a header, gives
 * it a fresh id, keeps the source id in extend, and resets workflow fields and status. It then
 * points the header's scenario, year, period and dimension entries at the targets. cloneNewEntries
 * copies each entry row onto that new header with the same retargeting. When the source is
 * AutoJournal or linked, the audit trail is switched to the model's ManualJournal member.
 * doSaveCopyAdjustPermClass copies the source headers' permission classes to the new headers,
 * reading them once per task and matching them through extend.
 */
package kd.fi.bcm.business.adjust.task.batchOperationTask;

import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.convert.AdjustConvertService;
import kd.fi.bcm.business.adjust.servicehelper.AdjustQueryServiceHelper;
import kd.fi.bcm.business.adjust.util.AdjustConvertUtil;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.olap.scale.CurrencyScaleHandler;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.enums.ElimHeaderSourceEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.RptAdjustCheckStatusEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustDataSortRuleEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.spread.common.util.StringUtil;

abstract class AbstractCloneOperationTask extends AbstractBatchOperationTask {

    /**
     * Created lazily by getAdjConvertService from the context ids.
     */
    private AdjustConvertService adjConvertSer;

    /**
     * Maps source header id to permission class id; getPermClassMap fills it lazily.
     */
    private Map<Long, Long> permClassMap;

    protected DynamicObject cloneNewElim(DynamicObject oldElim) {
        DynamicObject newElim = AdjustOperationHelper.copyDynamicObject(oldElim, true);

        // initElimData also clears extend and entrysource, so the id, extend and entrysource
        // values below must be set after it or they would be wiped.
        initElimData(newElim);

        newElim.set("id", getIdDistributor().getLongId());
        // Records the source id; doSaveCopyAdjustPermClass looks up the permission class by this
        // value.
        newElim.set("extend", oldElim.getLong("id"));
        newElim.set("entrysource", ElimHeaderSourceEnum.SOURCE.getValue());

        String srcATNumber = newElim.getString("audittrail.number");

        IDNumberTreeNode manualNode = null;

        // Automatic or linked headers become manual in the copy. If no ManualJournal member is
        // found, the copied audit trail stays.
        if (StringUtil.equals("AutoJournal", srcATNumber)
                || ElimRptAdjSourceTypeEnum.LINK.getValue() == newElim.getInt("sourcetype")) {

            manualNode = BcmThreadCache.findMemberByNum(_ctx().getModelNum(),
                    "AuditTrail", "ManualJournal");

            if (manualNode != IDNumberTreeNode.NotFoundTreeNode) {
                newElim.set("audittrail", AdjustQueryServiceHelper
                        .loadSingle(_ctx().getModelNum(), "bcm_audittrialmembertree", manualNode.getId()));
            }
        }

        // The target members and audit trail are settled before the dimension entries are rebuilt,
        // because initElimDimensionEntry copies the header's audittrail id into the AuditTrail
        // entry.
        newElim.set("scenario", AdjustQueryServiceHelper
                .loadSingle(_ctx().getModelNum(), "bcm_scenemembertree", getTarScene()));
        newElim.set("year", AdjustQueryServiceHelper
                .loadSingle(_ctx().getModelNum(), "bcm_fymembertree", getTarYear()));
        newElim.set("period", AdjustQueryServiceHelper
                .loadSingle(_ctx().getModelNum(), "bcm_periodmembertree", getTarPeriod()));

        // 重新设置主维度分录
        initElimDimensionEntry(newElim);

        // Replaces the creator and create time that initElimData cleared with the current user and
        // the present time.
        newElim.set("creator", AdjustQueryServiceHelper
                .loadSingle(_ctx().getModelNum(), "bos_user", RequestContext.get().getCurrUserId()));
        newElim.set("createtime", TimeServiceHelper.now());

        return newElim;
    }

    /**
     * Points the Scenario, Year, Period and AuditTrail entries at the new members and leaves the
     * other dimensions as copied. It clears the ids of both entry collections so they no longer
     * carry the source rows' ids.
     */
    private void initElimDimensionEntry(DynamicObject newElim) {

        for (DynamicObject commembentry : newElim.getDynamicObjectCollection("commembentry")) {
            String dimNum = commembentry.getString("comdimension.number");
            commembentry.set("id", null);
            switch (dimNum) {
                case "Scenario":
                    commembentry.set("commembid", getTarScene());
                    break;
                case "Year":
                    commembentry.set("commembid", getTarYear());
                    break;
                case "Period":
                    commembentry.set("commembid", getTarPeriod());
                    break;
                case "AuditTrail":
                    if (newElim != null)
                        commembentry.set("commembid", newElim.getLong("audittrail.id"));
                    break;
            }
        }

        // 清空扩展维度分录的主键
        newElim.getDynamicObjectCollection("spreadmembentry")
                .forEach(spreadmemb -> spreadmemb.set("id", null));
    }

    /**
     * 初始化报表单据
     *
     * @param newElim
     */
    private void initElimData(DynamicObject newElim) {
        // 被分摊组织
        newElim.getDynamicObjectCollection("shareentry").clear();
        // 被分摊组织编码
        newElim.set("allshareorg", null);
        newElim.set("entrysource", ElimHeaderSourceEnum.SOURCE.getValue());
        newElim.set("extend", null);
        newElim.set("extendfrom", null);
        // 提交人
        newElim.set("submitter", null);
        // 提交时间
        newElim.set("submittime", null);
        // 撤销提交人
        newElim.set("cancelsubmitter", null);
        // 撤销提交时间
        newElim.set("cancelsubmittime", null);
        // 审核人
        newElim.set("ratifier", null);
        // 审核时间
        newElim.set("ratifytime", null);
        // 撤销审核人
        newElim.set("cancelratifier", null);
        // 撤销审核时间
        newElim.set("cancelratifytime", null);
        // 审阅人
        newElim.set("reviewer", null);
        // 审阅时间
        newElim.set("reviewtime", null);
        // 打回人
        newElim.set("callbacker", null);
        // 打回时间
        newElim.set("callbacktime", null);
        // 修改人
        newElim.set("modifier", null);
        // 修改时间
        newElim.set("modifytime", null);
        // 创建人
        newElim.set("creator", null);
        // 创建时间
        newElim.set("createtime", null);
        // 数据校验状态
        newElim.set("checkstatus", RptAdjustCheckStatusEnum.NOTCHECKED.getStatus());
        // These start values apply whatever the source held: iscontinuous 1, linkagelinksource 0,
        // status TEMPSAVE and no check record.
        newElim.set("iscontinuous", 1);
        newElim.set("linkagelinksource", Long.valueOf(0L));

        newElim.set("status", RptAdjustStatusEnum.TEMPSAVE.status());
        newElim.set("checkrecord", null);
    }

    /**
     * Copies each entry with a fresh id, attaches it to newElim and retargets its scenario, year
     * and period. The new rows are returned in a new list, reordered by group sequence; empty
     * input gives an empty list.
     */
    protected List<DynamicObject> cloneNewEntries(DynamicObject newElim, List<DynamicObject> entries) {
        List<DynamicObject> newEntries = new ArrayList<>(entries.size());

        DynamicObject entryClone = null;

        for (DynamicObject entry : entries) {
            entryClone = AdjustOperationHelper.copyDynamicObject(entry, true);

            entryClone.set("id", getIdDistributor().getLongId());

            entryClone.set("adjust", newElim);
            entryClone.set("scenario", AdjustQueryServiceHelper
                    .loadSingle(_ctx().getModelNum(), "bcm_scenemembertree", getTarScene()));
            entryClone.set("year", AdjustQueryServiceHelper
                    .loadSingle(_ctx().getModelNum(), "bcm_fymembertree", getTarYear()));
            entryClone.set("period", AdjustQueryServiceHelper
                    .loadSingle(_ctx().getModelNum(), "bcm_periodmembertree", getTarPeriod()));

            // If the header has no audit trail, the first AutoJournal or linked row sets it to
            // ManualJournal while keeping its own value. Rows after it then take the header's
            // audit trail through the else branch.
            if (newElim.get("audittrail") == null) {
                if (StringUtil.equals("AutoJournal", entryClone.getString("audittrail.number"))
                        || ElimRptAdjSourceTypeEnum.LINK.getValue() == newElim.getInt("sourcetype")) {

                    IDNumberTreeNode manualNode = BcmThreadCache.findMemberByNum(_ctx().getModelNum(),
                            "AuditTrail", "ManualJournal");

                    if (manualNode != IDNumberTreeNode.NotFoundTreeNode) {
                        newElim.set("audittrail", AdjustQueryServiceHelper
                                .loadSingle(_ctx().getModelNum(), "bcm_audittrialmembertree", manualNode.getId()));
                    }
                }
            } else {
                entryClone.set("audittrail", newElim.get("audittrail"));
            }
            // Copied rows start with no check record entry and an ischanged value of '0'.
            entryClone.set("checkrecordentry", 0);
            entryClone.set("ischanged", '0');

            // Rows whose source is in the link list become 4 and all others become 3, so the copy
            // keeps only whether the row came from linkage.
            if (EntrySourceEnum.getLinkList().contains(entryClone.getInt("entrysource"))) {
                // 设置为联动
                entryClone.set("entrysource", 4);
            } else {
                // 设置为来源
                entryClone.set("entrysource", 3);
            }

            // Per-row subclass hook that runs after the common fields are set and before the
            // reordering.
            dealEntryOtherProperities(newElim, entryClone);
            newEntries.add(entryClone);
        }

        // 重新设置顺序
        AdjustConvertUtil.setAdjustDataShowSeq(newEntries, AdjustDataSortRuleEnum.GROUPSEQ_SORT);

        return newEntries;
    }

    void dealEntryOtherProperities(DynamicObject elimClone, DynamicObject entryClone) {

    }

    /**
     * Rounds six amounts half-up to the scale returned for the row's scenario, currency and
     * account; at scale 2, 10.005 becomes 10.01. The scenario is read here, so call this after
     * retargeting.
     */
    protected void dealEntryPrecision(DynamicObject entryClone) {
        // 获取新精度
        int precision = CurrencyScaleHandler.getNewCurrencyScale(_ctx().getModelId(), entryClone.getString("scenario.number"),
                entryClone.getString("currency.number"), entryClone.getString("account.number"));

        entryClone.set("debit", entryClone.getBigDecimal("debit").setScale(precision, RoundingMode.HALF_UP));
        entryClone.set("credit", entryClone.getBigDecimal("credit").setScale(precision, RoundingMode.HALF_UP));
        entryClone.set("summoney", entryClone.getBigDecimal("summoney").setScale(precision, RoundingMode.HALF_UP));

        entryClone.set("cvtbeforecredit", entryClone.getBigDecimal("cvtbeforecredit").setScale(precision, RoundingMode.HALF_UP));
        entryClone.set("cvtbeforedebit", entryClone.getBigDecimal("cvtbeforedebit").setScale(precision, RoundingMode.HALF_UP));
        entryClone.set("cvtbeforesummoney", entryClone.getBigDecimal("cvtbeforesummoney").setScale(precision, RoundingMode.HALF_UP));
    }

    /**
     * Builds one bcm_permclass_entity row per new header whose source has a permission class and
     * saves them all in one call. extend must hold the source id and id the new id.
     */
    void doSaveCopyAdjustPermClass(List<DynamicObject> elimList) {
        List<DynamicObject> list = new ArrayList<>(elimList.size());

        for (DynamicObject elim : elimList) {
            Long permClassId = getPermClassMap().get(elim.getLong("extend"));
            // A class id of 0 counts as none, just like a missing entry.
            if (permClassId == null || permClassId == 0L) {
                // 源单没有写数据权限标识，则不复制权限类别
                continue;
            }
            DynamicObject permClassDy = BusinessDataServiceHelper.newDynamicObject("bcm_permclass_entity");
            permClassDy.set("entityname", "bcm_rptadjust");
            permClassDy.set("entityid", elim.getLong("id"));
            permClassDy.set("model", _ctx().getModelId());
            permClassDy.set("permclass", permClassId);

            list.add(permClassDy);
        }

        SaveServiceHelper.save(list.toArray(new DynamicObject[]{}));

    }

    public Map<Long, Long> getPermClassMap() {
        // Queried once per task for all pkIds, keyed by source header id; later calls reuse the
        // map even if pkIds changes, and for duplicate ids the last row read wins.
        if (permClassMap == null) {
            permClassMap = new HashMap<>(16);

            QFBuilder range = new QFBuilder("model", "=", _ctx().getModelId())
                    .and("entityname", "=", "bcm_rptadjust")
                    .add("entityid", "in", this.getPkIds());

            try (DataSet ds = QueryServiceHelper.queryDataSet("", "bcm_permclass_entity",
                    "entityid,permclass.id", range.toArray(), null)) {
                ds.forEachRemaining(permclass -> {
                    permClassMap.put(permclass.getLong("entityid"), permclass.getLong("permclass.id"));
                });
            }
        }
        return permClassMap;
    }

    public AdjustConvertService getAdjConvertService() {
        // Built once from the context's model, scenario, year and period ids; later context
        // changes do not reach it.
        if (adjConvertSer == null) {
            adjConvertSer = new AdjustConvertService(_ctx().getModelId(), _ctx().getScenarioId(),
                    _ctx().getFyId(), _ctx().getPeriodId());
        }
        return adjConvertSer;
    }

    /**
     * Subclasses supply the source and target member ids; cloneNewElim and cloneNewEntries load
     * the target ids from the member trees and write them into the copies.
     */
    abstract long getSrcScene();

    abstract long getSrcYear();

    abstract long getSrcPeriod();

    abstract long getTarScene();

    abstract long getTarYear();

    abstract long getTarPeriod();
}
