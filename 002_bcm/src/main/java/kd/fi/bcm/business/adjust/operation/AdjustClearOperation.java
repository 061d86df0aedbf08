/*
 * Clears adjustment entries (bcm_rptadjust) of one model, scenario, year and period, using the
 * base operation's flow: validators, then dealAdjustDatas for each entry, then afterExcute. In
 * dealAdjustDatas every entry is marked successful, and the share and linkage entries it points to
 * are collected into two maps. afterExcute then deletes those dependent entries in batches and
 * moves their failures back onto the owning entries. It narrows the success set, deletes data
 * rows, headers and linkage mappings of what is left, and publishes the trace and operation log.
 * Permission, attachment and share-organisation cleanup runs on a background thread. The
 * auto-elimination flag is read by the query and validator hooks, so setAutoElim takes effect only
 * if called before those run.
 */
package kd.fi.bcm.business.adjust.operation;

import com.google.common.collect.HashMultimap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.attachment.AdjustAttachmentHelper;
import kd.fi.bcm.business.adjust.check.AdjustCheckServiceHelper;
import kd.fi.bcm.business.adjust.check.AdjustClearServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustOperQueryParam;
import kd.fi.bcm.business.adjust.trace.impl.AdjustDimOperationTraceLogImpl;
import kd.fi.bcm.business.adjust.validator.AdjustValidatorExecute;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AbstractValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckArchiveStatusValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckPermValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustSceneVersionValidator;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.common.enums.ElimHeaderSourceEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;

public class AdjustClearOperation extends AbstractAdjustOperation implements IAdjustOperationLogService {

    /**
     * Scenario, year and period are passed to every batch delete, the system-to-MDD sync, the
     * trace log and the record parameters.
     */
    private final Long scene;

    private final Long year;

    private final Long period;

    //是否为系统抵消清除操作
    private boolean isAutoElim = false;

    /**
     * Maps each cleared entry id to its linkagelinksource id; filled only for SOURCE and SHARE
     * entries, and a value of 0 is treated as having no link source when errors are merged.
     */
    private final Map<Long, Long> linksourceMap = new HashMap<>();
    /**
     * One cleared entry id to the ids of all share entries referenced by its shareentry rows;
     * filled only for SOURCE and SOURCE_LINKAGE entries, and only deleted in auto-elimination
     * mode.
     */
    private final HashMultimap<Long, Long> share2Map = HashMultimap.create();

    /**
     * Created lazily by getTraceLog, so that dealAdjustDatas and afterExcute share one instance.
     */
    private AdjustDimOperationTraceLogImpl traceLog;

    /**
     * Looks up the ids of every bcm_rptadjust row matching the filter, converts them to Long and
     * delegates to the id-list constructor.
     */
    public AdjustClearOperation(Long modelId, Long scene, Long year, Long period, QFBuilder filter) {
        this(modelId, scene, year, period,
                QueryServiceHelper
                        .queryPrimaryKeys(
                                "bcm_rptadjust", filter.toArray(),
                                null, -1
                        )
                        .stream().map(LongUtil::toLong).collect(Collectors.toList())
        );
    }

    public AdjustClearOperation(Long modelId, Long scene, Long year, Long period, List<Long> pkids) {
        super(modelId, pkids);
        this.scene = scene;
        this.year = year;
        this.period = period;
        // Turns on the base class's mutex handling for this operation.
        setOpenMutex(true);
    }

    @Override
    protected void beforeExcute() {
    }

    /**
     * In auto-elimination mode, loads the fields that dealAdjustDatas and packKey read: link
     * source, share entries, status, source, currency flag, amount, org and each dimension's
     * mapped number.
     */
    @Override
    protected void onPrepareQueryParam(AdjustOperQueryParam queryParam) {
        super.onPrepareQueryParam(queryParam);
        if (isAutoElim) {
            queryParam.setLoadType(1);
            queryParam.addAdjustField("linkagelinksource");
            queryParam.addAdjustField("shareentry.shareadjust");
            queryParam.addAdjustField("status");
            queryParam.addAdjustField("entrysource");
            queryParam.addEntryField("isdefaultcurrency");
            queryParam.addEntryField("summoney");
            queryParam.addEntryField("olaporg");
            actx.getSctx().getDimensions().forEach(dim -> queryParam.addEntryField(dim.getFieldmapped() + ".number"));
        }
    }

    /**
     * Auto-elimination clears skip every validator, including the base ones. Manual clears allow
     * only SAVE, TEMPSAVE and BACK status, and also check scene version, permission and archive
     * status.
     */
    @Override
    protected void onAddValidators(AdjustValidatorExecute e) {
        if (isAutoElim) {
            return;
        }
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            @Override
            protected void validateSingle(DynamicObject adjust, List<DynamicObject> adjustDataList) {
                String status = adjust.getString("status");
                if (!RptAdjustStatusEnum.SAVE.status().equals(status)
                        && !RptAdjustStatusEnum.TEMPSAVE.status().equals(status)
                        && !RptAdjustStatusEnum.BACK.status().equals(status)
                ) {
                    addErrorMessage(adjust, String.format(ResManager.loadKDString("%1$s状态的分录不支持%2$s操作。", "AdjustFlowOperation_1", "fi-bcm-business", new Object[0]), RptAdjustStatusEnum.getStatusEnumBy(status).text(), AdjustOperTypeEnum.DELETEOPERATION.getName()));
                }
            }

            @Override
            protected String getValidatorKey() {
                return "AdjustClearOperation";
            }
        });
        e.addValidator(new AdjustSceneVersionValidator());
        e.addValidator(new AdjustCheckPermValidator());

        e.addValidator(new AdjustCheckArchiveStatusValidator());
    }


    @Override
    protected void dealAdjustDatas(DynamicObject adjust, List<DynamicObject> adjustDatas) {
        // Example: entry 100 with source SOURCE, shareentry rows pointing at 201 and 202, and link
        // source 300 gives share2Map 100→{201,202} and linksourceMap 100→300. A SHARE entry fills
        // only linksourceMap, and a SOURCE_LINKAGE entry fills only share2Map.
        long adjId = adjust.getLong("id");
        String entrysource = adjust.getString("entrysource");

        if (ElimHeaderSourceEnum.SOURCE.getValue().equals(entrysource)
                || ElimHeaderSourceEnum.SOURCE_LINKAGE.getValue().equals(entrysource)) {
            for (DynamicObject shareentry : adjust.getDynamicObjectCollection("shareentry")) {
                DynamicObject shareAdjust = shareentry.getDynamicObject("shareadjust");
                if (shareAdjust != null) {
                    share2Map.put(adjId, shareAdjust.getLong("id"));
                }
            }
        }


        if (ElimHeaderSourceEnum.SOURCE.getValue().equals(entrysource)
                || ElimHeaderSourceEnum.SHARE.getValue().equals(entrysource)) {
            linksourceMap.put(adjId, adjust.getLong("linkagelinksource"));
        }
        // Only default-currency rows are traced; each tag is labelled with the entry number and
        // its dimension key, and its amount is supplied lazily from summoney.
        adjustDatas.stream()
                .filter(p -> p.getBoolean("isdefaultcurrency"))
                .forEach(p -> getTraceLog().addTag(
                        String.format(ResManager.loadKDString("分录编码%1$s ：%2$s",
                                "AdjustClearOperation_5",
                                "fi-bcm-business", new Object[0]), adjust.getString("number"), packKey(p)
                        ), () -> p.getBigDecimal("summoney")));

        // Marked successful here; if a dependent delete fails, afterExcute records an error on
        // this id and drops it from the success set.
        addSuccessOper(adjust.getLong("id"));
    }

    /**
     * Builds the key in the order of the trace log's dimension keys, joined by "|"; Entity reads
     * olaporg, and any other dimension reads its mapped field's number. For keys [Entity, Account]
     * the key is "orgValue|accountNumber".
     */
    private String packKey(DynamicObject entry) {
        return getTraceLog().getDimKeys().stream().map(p -> {
            if ("Entity".equalsIgnoreCase(p)) {
                return entry.getString("olaporg");
            } else {
                return entry.getString(actx.getSctx().getDimensionByNumber(p).getFieldmapped() + ".number");
            }
        }).collect(Collectors.joining("|"));
    }

    @Override
    protected void afterExcute() {
        OperationResult shareResult = null, linlResult = null;
        // A mutable copy of the base result's successful ids; it is narrowed after each dependent
        // delete so that only entries whose dependents were removed get deleted.
        Set<Long> successIds = getOperationResult().getSuccessPkIds().stream().map(LongUtil::toLong).collect(Collectors.toSet());
        if (isAutoElim) {
            if (!CollectionUtil.isEmpty(share2Map.keySet())) {
                // All collected share ids go in one batch; retainAll then keeps only the ids still
                // successful after the merged errors.
                shareResult = AdjustClearServiceHelper.batchDeleteAutoAdjust(getOriginalSign() + "_shareResult",
                        getModelId(), scene, year, period, new ArrayList<>(share2Map.values()));
                mergeShareRelativeResult(shareResult);
                successIds.retainAll(getOperationResult().getSuccessPkIds());
            }
            // Runs on the success set as it stands after share deletion, before any linkage-source
            // deletion.
            AdjustCheckServiceHelper.doSysToMdd(getModelId(), scene, year, period, successIds, false, getRecordLog());
        } else {
            //非系统抵消清除时，更新已清除分录对应的核对模板状态
            AdjustmentServiceHelper.updateCheckTmplState(getModelId(), new ArrayList<>(successIds), false);
        }

        // Unlike share deletion, link sources are deleted in both manual and auto-elimination
        // mode.
        if (!CollectionUtil.isEmpty(linksourceMap.keySet())) {
            linlResult = AdjustClearServiceHelper.batchDeleteAutoAdjust(getOriginalSign() + "_linlResult",
                    getModelId(), scene, year, period, new ArrayList<>(linksourceMap.values())
            );
            mergeLinkSourceResult(linlResult);
            successIds.retainAll(getOperationResult().getSuccessPkIds());
        }
        // Data rows, headers and linkage mappings are removed only for the surviving ids, so an
        // entry whose dependents failed stays intact.
        if (successIds.size() > 0) {
            // 分录数据
            DeleteServiceHelper.delete("bcm_rptadjustdata", new QFilter[]{new QFilter("adjust", "in", successIds)});
            // 分录头
            DeleteServiceHelper.delete("bcm_rptadjust", new QFilter[]{new QFilter("id", "in", successIds)});
            // 联动分录映射
            DeleteServiceHelper.delete("bcm_linkadjust_mapping", new QFilter[]{new QFilter("elim", "in", successIds)});
        }
        getTraceLog().publish();
        // The log is written with all requested ids and the full result, which includes successes
        // and errors.
        writeOperationLog(getOperationResult(), getModelId(), getPkids(), AdjustOperTypeEnum.DELETEOPERATION.getName());
        // Runs off the caller's thread, so any failure is only logged under the source label and
        // never changes the returned result.
        ThreadPoolService.runInThread(() -> {
                    String orginSignStr = String.format(ResManager.loadKDString("来源为：%s的分录清除操作", "AdjustClearOperation_2",
                            "fi-bcm-business", new Object[0]), getOriginalSign() == null ? "" : getOriginalSign());
                    try {
                        PermClassEntityHelper.deleteEntities(new ArrayList<>(successIds), getModelId());
                        AdjustAttachmentHelper.clearAttachment(successIds);
                        updateAllShareOrg(successIds);
                    } catch (Throwable t) {
                        AdjustClearServiceHelper.LOG.error(orginSignStr + "---", t);
                    }

                }
        );
    }

    /**
     * Reloads the SOURCE and SOURCE_LINKAGE entries that reference any cleared id. For each one it
     * rebuilds allshareorg as the comma-joined distinct names of share orgs, taken from rows whose
     * shareadjust and shareorg both hold objects, and then saves them. The order of names follows
     * a HashSet and is not fixed.
     */
    private void updateAllShareOrg(Set<Long> successIds) {
        // 更新引用了已清除共享分录的来源分录的共享组织
        QFBuilder qfBuilder = new QFBuilder("entrysource", "in", new String[]{ElimHeaderSourceEnum.SOURCE.getValue(), ElimHeaderSourceEnum.SOURCE_LINKAGE.getValue()});
        qfBuilder.add("shareentry.shareadjust", "in", successIds);
        DynamicObject[] relateElimRPT = BusinessDataServiceHelper.load("bcm_rptadjust", "id,allshareorg,shareentry.shareadjust,shareentry.shareorg", qfBuilder.toArray());
        SaveServiceHelper.save(Arrays.stream(relateElimRPT).peek(elim -> {
            Set<String> allshareorg = new HashSet<>();
            for (DynamicObject shareentry : elim.getDynamicObjectCollection("shareentry")) {
                if (shareentry.get("shareadjust") instanceof DynamicObject && shareentry.get("shareorg") instanceof DynamicObject) {
                    allshareorg.add(shareentry.getDynamicObject("shareorg").getString("name"));
                }
            }
            elim.set("allshareorg", String.join(",", allshareorg.toArray(new String[0])));
        }).toArray(DynamicObject[]::new));
    }

    /**
     * Groups the batch errors by primary key. For each owning entry it collects the messages of
     * every share id that did not succeed, falling back to the result's general message when that
     * id has no error rows. Any text is reported as one error on the owning entry. Example:
     * 100→{201,202}, with 202 failing with "X", gives an error on 100 reading the prefix followed
     * by "X".
     */
    private void mergeShareRelativeResult(OperationResult shareResult) {
        if (share2Map.isEmpty()) {
            return;
        }
        Map<Long, List<OperateErrorInfo>> errorInfoList = shareResult.getAllErrorInfo().stream()
                .collect(
                        Collectors.groupingBy(p -> LongUtil.toLong(p.getPkValue()))
                );
        StringBuilder errorHandler = new StringBuilder();
        share2Map.asMap().forEach(
                (mainId, shareSet) -> {
                    shareSet.stream().filter(shareId -> !shareResult.getSuccessPkIds().contains(shareId)).forEach(shareId -> {
                        List<OperateErrorInfo> errorInfos = errorInfoList.get(shareId);
                        if (CollectionUtil.isEmpty(errorInfos)) {
                            errorHandler.append(shareResult.getMessage());
                        } else {
                            errorInfos.forEach(errorInfo -> {
                                errorHandler.append(errorInfo.getMessage());
                            });
                        }
                    });
                    if (errorHandler.length() > 0) {
                        addErrorOper("", mainId, ResManager.loadKDString("共享分录校验异常:", "AdjustClearOperation_3", "fi-bcm-business", new Object[0]).concat(errorHandler.toString()));
                    }
                    // Cleared for each owning entry so that messages do not carry over to the next
                    // one.
                    errorHandler.setLength(0);
                }
        );
        // Errors whose key converts to 0 belong to no single share entry and are reported against
        // id 0.
        errorInfoList.getOrDefault(0L, Collections.EMPTY_LIST).forEach(
                errorInfo -> addErrorOper("", 0L, ResManager.loadKDString("共享分录校验异常:", "AdjustClearOperation_3", "fi-bcm-business", new Object[0]).concat(errorInfo.toString()))
        );
    }

    /**
     * Works like mergeShareRelativeResult with one link source per entry; link id 0 is skipped, so
     * entries without a link source get no error.
     */
    private void mergeLinkSourceResult(OperationResult linkResult) {
        if (linksourceMap.isEmpty()) {
            return;
        }
        Map<Long, List<OperateErrorInfo>> errorInfoList = linkResult.getAllErrorInfo().stream()
                .collect(
                        Collectors.groupingBy(p -> LongUtil.toLong(p.getPkValue()))
                );
        StringBuilder errorHandler = new StringBuilder();
        linksourceMap.forEach(
                (mainId, linkId) -> {
                    if (linkId != 0 && !linkResult.getSuccessPkIds().contains(linkId)) {
                        List<OperateErrorInfo> errorInfos = errorInfoList.get(linkId);
                        if (CollectionUtil.isEmpty(errorInfos)) {
                            errorHandler.append(linkResult.getMessage());
                        } else {
                            errorInfos.forEach(errorInfo -> {
                                errorHandler.append(errorInfo.getMessage());
                            });
                        }
                    }
                    if (errorHandler.length() > 0) {
                        addErrorOper("", mainId, ResManager.loadKDString("联动分录校验异常:", "AdjustClearOperation_4", "fi-bcm-business", new Object[0]).concat(errorHandler.toString()));
                    }
                    errorHandler.setLength(0);
                }
        );
        errorInfoList.getOrDefault(0L, Collections.EMPTY_LIST).forEach(
                errorInfo -> addErrorOper("", 0L, ResManager.loadKDString("联动分录校验异常:", "AdjustClearOperation_4", "fi-bcm-business", new Object[0]).concat(errorInfo.toString()))
        );
    }

    @Override
    protected Map<String, Object> createRecordParam() {
        Map<String, Object> param = new HashMap<>();
        param.put("model", getModelId());
        param.put("scenario", scene);
        param.put("year", year);
        param.put("period", period);

        return param;
    }

    public AdjustDimOperationTraceLogImpl getTraceLog() {
        if (traceLog == null) {
            traceLog = new AdjustDimOperationTraceLogImpl();
            traceLog.setOperTypeEnum(AdjustOperTypeEnum.DELETEOPERATION);
            traceLog.setModelId(getModelId());
            traceLog.setSceneId(scene);
            traceLog.setYearId(year);
            traceLog.setPeriodId(period);
            traceLog.setSpecialSourceKey(getOriginalSign());
            // Dimension keys come from the context's number map, and packKey follows their order.
            traceLog.setDimKeys(new ArrayList<>(actx.getSctx().getNumberMap().keySet()));
        }
        return traceLog;
    }

    @Override
    protected AdjustOperTypeEnum getOperationType() {
        return AdjustOperTypeEnum.DELETEOPERATION;
    }

    public void setAutoElim(boolean autoElim) {
        isAutoElim = autoElim;
    }

    @Override
    public long getYear() {
        return year;
    }

    @Override
    public long getPeriod() {
        return period;
    }
}
