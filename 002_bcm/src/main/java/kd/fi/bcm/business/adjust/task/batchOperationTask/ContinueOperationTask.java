/*
 * Builds continuation copies of audited adjustment entries in the target scenario, year and period
 * held by the operation context. onPrepareQueryParam chooses how entry rows are loaded.
 * onAddValidators and beforeValidatorData shape validation, the latter attaching audited linked
 * rows to their referring headers. dispose clones each header and its rows with new ids, converts
 * currency through one shared NewAdjustConvertService that is prepared for the whole batch first,
 * then numbers and links the copies. It saves them in one new transaction and copies attachments
 * on another thread.
 */
package kd.fi.bcm.business.adjust.task.batchOperationTask;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.attachment.AdjustAttachmentHelper;
import kd.fi.bcm.business.adjust.convert.NewAdjustConvertService;
import kd.fi.bcm.business.adjust.model.AdjustEntryConfig;
import kd.fi.bcm.business.adjust.model.AdjustOperQueryParam;
import kd.fi.bcm.business.adjust.servicehelper.AdjustQueryServiceHelper;
import kd.fi.bcm.business.adjust.util.AdjustConvertUtil;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.adjust.validator.AdjustValidatorExecute;
import kd.fi.bcm.business.adjust.validator.DynamicObjectModelValidator.AbstractDynamicModelValidator;
import kd.fi.bcm.business.adjust.validator.DynamicObjectModelValidator.AdjustCheckDimMemDynaModelValidator;
import kd.fi.bcm.business.adjust.validator.DynamicObjectModelValidator.AdjustCheckPermDynaModelValidator;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.scheme.LossCarryScheme;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.dynamicObjectModel.AdjustLoadTypeEnum;
import kd.fi.bcm.common.dynamicObjectModel.IDynamicObjectModel;
import kd.fi.bcm.common.enums.ElimHeaderSourceEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.JournalTypeEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustDataSortRuleEnum;
import kd.fi.bcm.common.enums.adjust.AdjustLinkCreateEnum;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * 延续处理类
 */
public class ContinueOperationTask extends AbstractBatchNewOperationTask {

    /**
     * Open loss carry schemes, loaded on first use by getLossCarrySchemes and reused for every
     * entry of the batch.
     */
    private List<LossCarryScheme> lossCarrySchemes;
    /**
     * Conversion service shared by prepareBatchConvert, prepareConvertData and every singleConvert
     * call, so rates and schemes prepared once serve all headers.
     */
    private NewAdjustConvertService adjConvertSer;

    @Override
    void onPrepareQueryParam(AdjustOperQueryParam queryParam) {
        super.onPrepareQueryParam(queryParam);

        queryParam.setEntryLoadType(AdjustLoadTypeEnum.LoadNoFields);
        queryParam.setEntryLoadType(AdjustLoadTypeEnum.DataSetRow);
    }

    @Override
    void onAddValidators(AdjustValidatorExecute e) {
        // 0.补充权限校验
        e.addValidator(new AdjustCheckPermDynaModelValidator());
        // 1.补充维度成员校验
        e.addOnlyWarningValidator(new AdjustCheckDimMemDynaModelValidator());

        // Checks each header and stops at the first failure: it must be a YEAR or PERIOD journal
        // type, then audited, then not of link source type; e.g. an audited PERIOD header of link
        // source type fails only on the third check.
        e.addValidator(new AbstractDynamicModelValidator() {

            @Override
            protected void validateSingle(IDynamicObjectModel adjust, List<IDynamicObjectModel> adjustDataList) {
                if (!JournalTypeEnum.YEAR.getKey().equals(adjust.getString("journaltype"))
                        && !JournalTypeEnum.PERIOD.getKey().equals(adjust.getString("journaltype"))) {
                    addErrorMessage(adjust, ResManager.loadKDString("该分录不是延续类分录，无法进行操作。",
                            "AdjustContinueOperation_0", "fi-bcm-business", new Object[0]));
                    return;
                }
                if (!RptAdjustStatusEnum.AUDIT.status().equals(adjust.getString("status"))) {
                    addErrorMessage(adjust, ResManager.loadKDString("只允许对已审核的调整抵销分录进行延续操作。",
                            "AdjustContinueCheckValidator_1", "fi-bcm-business", new Object[0]));
                    return;
                }
                if (ElimRptAdjSourceTypeEnum.LINK.getValue() == adjust.getInt("sourcetype")) {
                    addErrorMessage(adjust, ResManager.loadKDString("分录为联动分录，操作失败。",
                            "AdjustCreateLinkageOperation_2", "fi-bcm-business", new Object[0]));
                    return;
                }
            }
        });
    }

    @Override
    void beforeValidatorData(List<IDynamicObjectModel> adjustDys, Map<Long, List<IDynamicObjectModel>> adjustDatas) {
        super.beforeValidatorData(adjustDys, adjustDatas);

        // Maps each linkage source id to the id of the non-link header that points at it; a source
        // id of 0 is skipped, and if two headers share a source the later one wins.
        Map<Long, Long> link2SrcMap = new HashMap<>(adjustDys.size());
        adjustDys.stream().filter(model -> model.getInt("sourcetype") != ElimRptAdjSourceTypeEnum.LINK.getValue()).forEach(model -> {
            long linkSourceId = model.getLong("linkagelinksource");
            if (linkSourceId != 0) {
                link2SrcMap.put(linkSourceId, model.getLong("id"));
            }
        });

        if (!link2SrcMap.isEmpty()) {
            QFilter qf = new QFilter("adjust", "in", link2SrcMap.keySet())
                    .and("adjust.status", "=", RptAdjustStatusEnum.AUDIT.status());
            // Uses the query parameter's load type and field list so linked rows have the same
            // shape as the headers' own rows.
            List<IDynamicObjectModel> linkEntries = AdjustQueryServiceHelper.loadDataFromDB(this.getQueryParam().getEntryLoadType(), "bcm_rptadjustdata", getQueryParam().getEntryFieldStr(), qf.toArray());
            // 关联联动分录，方便后面报错
            Map<Long, List<IDynamicObjectModel>> src2LinkEntries = linkEntries.stream().collect(Collectors.groupingBy(model -> link2SrcMap.getOrDefault(model.getBaseDataId("adjust"), 0L)));
            // Appends to the header's existing row list, creating one if absent, so validators see
            // linked rows beside the header's own rows.
            src2LinkEntries.forEach((srcId, entries) -> adjustDatas.computeIfAbsent(srcId, key -> Lists.newArrayList()).addAll(entries));
        }
    }

    @Override
    void dispose(List<IDynamicObjectModel> newElims, Map<Long, List<IDynamicObjectModel>> newEntrys) {
        // CM040 turns on the effect-entity check per row, a source year different from the target
        // year turns on loss carry changes, and the continue type picks the link create type.
        boolean isCM040 = ConfigServiceHelper.getBoolParam(_ctx().getModelId(), "CM040");
        boolean isOverYear = getSrcYear() != getTarYear();
        String continueType = ConfigServiceHelper.getAdjustContinueType(_ctx().getModelId());

        List<DynamicObject> resultNewElimList = new ArrayList<>(newElims.size());
        List<DynamicObject> resultEntryList = new ArrayList<>(newEntrys.size());
        // This list is reused for each entry and cleared after each entry, whether it succeeds or
        // throws.
        List<IDynamicObjectModel> tempEntryList = new ArrayList<>(16);

        // 准备折算数据，暂时不做分页操作
        prepareBatchConvert(newElims, newEntrys);
        // 1.准备汇率和折算方案
        getAdjConvertService().prepareConvertData(newElims);

        // Each header is handled on its own: a failure is logged against it and the loop goes on,
        // and only headers that finish the whole try block reach the result lists.
        for (IDynamicObjectModel oldElim : newElims) {
            try {
                long srcAdjustId = oldElim.getLong("id");
                boolean isLinkPage = ElimRptAdjSourceTypeEnum.LINK.getValue() == oldElim.getInt("sourcetype");

                // 获取分录数据
                List<IDynamicObjectModel> tempEntryModelList = newEntrys.get(srcAdjustId);
                // A header with no rows counts as a success but produces no copy.
                if (CollectionUtil.isEmpty(tempEntryModelList)) {
                    addSuccessCount();
                    continue;
                }

                // 新抵销分录
                IDynamicObjectModel tempNewElim = oldElim.copy(true);
                // The deep copy keeps the source fields; resetElim and the sets below give it a
                // fresh id, target members, current creator and time, and continuation markers
                // pointing back to the source id and number.
                AdjustOperationHelper.resetElim(tempNewElim, true);
                tempNewElim.set("id", getIdDistributor().getLongId());
                tempNewElim.set("entrysource", ElimHeaderSourceEnum.SOURCE.getValue());
                tempNewElim.set("scenario", AdjustQueryServiceHelper.loadSingle(_ctx().getModelNum(), "bcm_scenemembertree", getTarScene()));
                tempNewElim.set("year", AdjustQueryServiceHelper.loadSingle(_ctx().getModelNum(), "bcm_fymembertree", getTarYear()));
                tempNewElim.set("period", AdjustQueryServiceHelper.loadSingle(_ctx().getModelNum(), "bcm_periodmembertree", getTarPeriod()));
                IDNumberTreeNode manualNode = BcmThreadCache.findMemberByNum(_ctx().getModelNum(), "AuditTrail", "ManualJournal");
                IDNumberTreeNode autoNode = BcmThreadCache.findMemberByNum(_ctx().getModelNum(), "AuditTrail", "AutoJournal");
                // Switches AuditTrail to ManualJournal only when both ManualJournal and
                // AutoJournal members exist and the header is a linkage one or carries
                // AutoJournal; a header on any other member keeps it.
                if (manualNode != IDNumberTreeNode.NotFoundTreeNode
                        && autoNode != IDNumberTreeNode.NotFoundTreeNode
                        && (isLinkPage || autoNode.getId().longValue() == tempNewElim.getBaseDataId("audittrail"))) {
                    tempNewElim.set("audittrail", AdjustQueryServiceHelper.loadSingle(_ctx().getModelNum(), "bcm_audittrialmembertree", manualNode.getId()));
                }
                AdjustOperationHelper.resetElimCommonEntries(tempNewElim);
                tempNewElim.set("creator", AdjustQueryServiceHelper.loadSingle(_ctx().getModelNum(), "bos_user", RequestContext.get().getCurrUserId()));
                tempNewElim.set("createtime", TimeServiceHelper.now());
                tempNewElim.set("iscontinuous", 1);
                tempNewElim.set("extend", srcAdjustId);
                tempNewElim.set("extendfrom", oldElim.getString("number"));
                tempNewElim.set("sourcetype", ElimRptAdjSourceTypeEnum.CONTINUE.getValue());
                // Values 0, 1 and 2 map to common, auto-created and manually created link types;
                // any other value sets nothing here.
                switch (continueType) {
                    case "0":
                        tempNewElim.set("linkcreatetype", AdjustLinkCreateEnum.COMMONADJUST.getStatus());
                        break;
                    case "1":
                        tempNewElim.set("linkcreatetype", AdjustLinkCreateEnum.AUTOCREATEADJUST.getStatus());
                        break;
                    case "2":
                        tempNewElim.set("linkcreatetype", AdjustLinkCreateEnum.MANUALCREATEADJUST.getStatus());
                        break;
                }

                // 处理分录字段
                for (IDynamicObjectModel entryModel : tempEntryModelList) {
                    // Each cloned row gets a new id, points at the new header and takes its
                    // scenario, year and period so row and header agree.
                    IDynamicObjectModel entry = AdjustOperationHelper.cloneNewEntry(entryModel);
                    entry.set("id", getIdDistributor().getLongId());
                    entry.set("adjust", tempNewElim.get("id"));
                    entry.set("scenario", tempNewElim.getBaseDataId("scenario"));
                    entry.set("year", tempNewElim.getBaseDataId("year"));
                    entry.set("period", tempNewElim.getBaseDataId("period"));
                    entry.set("checkrecordentry", 0);
                    entry.set("ischanged", '0');
                    // Rows whose source is in the link list become source 4, all others 3.
                    entry.set("entrysource", EntrySourceEnum.getLinkList().contains(entry.getInt("entrysource")) ? 4 : 3);
                    // Same AuditTrail rule as the header, applied to each row's own member and
                    // storing the raw ManualJournal id.
                    if (manualNode != IDNumberTreeNode.NotFoundTreeNode
                            && autoNode != IDNumberTreeNode.NotFoundTreeNode
                            && (isLinkPage || autoNode.getId().longValue() == entry.getBaseDataId("audittrail"))) {
                        entry.set("audittrail", manualNode.getId());
                    }

                    // A non-empty message from the effect-entity check only adds a warning; the
                    // row is still copied.
                    if (isCM040) {
                        String msg = AdjustOperationHelper.dealEntryEffectEntity(entry);
                        if (!StringUtil.isEmptyString(msg)) {
                            addWarnOper(tempNewElim.getLong("id"), msg);
                        }
                    }
                    // Loss carry changes apply only across years and only with the open schemes.
                    if (isOverYear) {
                        AdjustOperationHelper.changeCarryYearAdjustElim(_ctx().getModelId(), _ctx().getScenarioId(), entry, getLossCarrySchemes());
                    }
                    AdjustOperationHelper.dealEntryPrecision(_ctx().getModelId(), _ctx().getScenariodNum(), entry);
                    tempEntryList.add(entry);
                }

                // 执行折算
                getAdjConvertService().singleConvert(tempNewElim, tempEntryList, false);

                // 设置分录显示顺序
                List<DynamicObject> tempEntries = tempEntryList.stream().map(model -> (DynamicObject) model.getData()).collect(Collectors.toList());
                // Orders the rows through the DynamicObjects backing the models, after conversion
                // has filled their amounts.
                AdjustConvertUtil.setAdjustDataShowSeq(tempEntries, AdjustDataSortRuleEnum.GROUPSEQ_SORT);

                resultNewElimList.add((DynamicObject) tempNewElim.getData());
                resultEntryList.addAll(tempEntries);

                // Clearing here and in the catch keeps rows of one header from leaking into the
                // next header's list.
                tempEntryList.clear();
                addSuccessCount();
            } catch (Throwable t) {
                tempEntryList.clear();
                // The error is logged against the source header id, prefixed with its number.
                addErrorOper(oldElim.getLong("id"), oldElim.getString("number") + " : " + AdjustmentServiceHelper.toString_Adj(t));
            }
        }

        // 生成编号
        AdjustOperationHelper.batchSetNumbers("bcm_rptadjust", resultNewElimList);

        // 重整并构建关联关系
        AdjustmentServiceHelper.rebuildAdjustCommembEntry(_ctx().getModelId(), resultNewElimList, resultEntryList);
        // 源分录到新分录的id映射
        Map<Long, Long> src2tarAdjustMap = resultNewElimList.parallelStream().collect(Collectors.toMap(elim -> elim.getLong("extend"), elim -> elim.getLong("id")));

        // 事务内保存并同步权限
        PlatUtil.executeWithTXNew(tx -> {
            // Headers, rows and permission classes are saved in one new transaction; attachments
            // are copied afterwards on another thread, outside it.
            SaveServiceHelper.save(resultNewElimList.toArray(new DynamicObject[0]));
            SaveServiceHelper.save(resultEntryList.toArray(new DynamicObject[0]));
            // 从源分录复制权限分类
            AdjustOperationHelper.clonePermClassFromSrcAdjust(_ctx().getModelId(), src2tarAdjustMap);
        });
        // 批量复制附件
        ThreadPoolService.runInThread(() -> AdjustAttachmentHelper.copyAttachment(src2tarAdjustMap));
    }

    /**
     * Collects organisations whose rates are needed: each multi-currency header in a rela process
     * adds its own entity, any other multi-currency header adds the entity of each of its rows,
     * and headers without rows add nothing.
     */
    private void prepareBatchConvert(List<IDynamicObjectModel> elims, Map<Long, List<IDynamicObjectModel>> entrys) {
        Set<Long> toConvertOrgSet = new HashSet<>(16);
        for (IDynamicObjectModel elim : elims) {
            if (AdjustOperationHelper.isMultipleCurrencyElim(elim)) {
                if (OrgRelaProcessMembPool.isRelaProcess(elim.getString("process"))) {
                    toConvertOrgSet.add(elim.getBaseDataId("entity"));
                    continue;
                }

                entrys.getOrDefault(elim.getLong("id"), Collections.emptyList()).forEach(entry -> toConvertOrgSet.add(entry.getBaseDataId("entity")));
            }
        }
        getAdjConvertService().prepareRateData(toConvertOrgSet);
    }

    /**
     * Loads on the first call and removes schemes that are not open; later calls return the same
     * list.
     */
    public List<LossCarryScheme> getLossCarrySchemes() {
        if (lossCarrySchemes == null) {
            lossCarrySchemes = AdjustEntryConfig.get().getLossCarrySchemes(_ctx().getModelId());
            lossCarrySchemes.removeIf(lossCarryScheme -> !lossCarryScheme.isOpen());
        }
        return lossCarrySchemes;
    }

    /**
     * Source values come from user-defined parameters by key; the cast to long needs a Long stored
     * there.
     */
    long getSrcScene() {
        return (long) getUserDefineParam("srcScene");
    }

    long getSrcYear() {
        return (long) getUserDefineParam("srcYear");
    }

    long getSrcPeriod() {
        return (long) getUserDefineParam("srcPeriod");
    }

    /**
     * Target values come from the operation context, not from user-defined parameters.
     */
    long getTarScene() {
        return _ctx().getScenarioId();
    }

    long getTarYear() {
        return _ctx().getFyId();
    }

    long getTarPeriod() {
        return _ctx().getPeriodId();
    }

    /**
     * Created on first use and then reused, so all preparation and conversion calls share its
     * state.
     */
    public NewAdjustConvertService getAdjConvertService() {
        if (adjConvertSer == null) {
            adjConvertSer = new NewAdjustConvertService(_ctx());
        }
        return adjConvertSer;
    }

}
