/*
 * Static helpers used by the adjustment and elimination voucher operations in consolidation. They
 * reset copied voucher headers and entries, renumber entry display order, and copy permission
 * classes from source to target vouchers. Other helpers re-derive an entry's effective and
 * reporting organisations, round carried-forward amounts, and check per-group debit/credit
 * balance. The save path runs a fixed list of validators, expands multi-currency entries and
 * converts them, then writes headers and entries in one transaction. Dimension and member lookups
 * go through thread-scoped caches, and the balance-dimension list is cached per thread under a
 * model-specific key.
 */
package kd.fi.bcm.business.adjust.util;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.cache.ThreadCache;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.AbstractContext;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.check.AdjustCheckServiceHelper;
import kd.fi.bcm.business.adjust.convert.AdjustConvertService;
import kd.fi.bcm.business.adjust.convert.AdjustRateDiffCreateService;
import kd.fi.bcm.business.adjust.inputReader.CurrencyMoneyNode;
import kd.fi.bcm.business.adjust.link.LinkageMappingService;
import kd.fi.bcm.business.adjust.model.AdjustDataCheckBM;
import kd.fi.bcm.business.adjust.model.IAdjustDataModel;
import kd.fi.bcm.business.adjust.model.LinkageDataCollector;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.adjust.servicehelper.AdjustQueryServiceHelper;
import kd.fi.bcm.business.adjust.validator.AdjustValidatorExecute;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustBaseInfoCheckValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckArchiveStatusValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckDataNotNullValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckDataSysToMDDValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckDimMemValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustSceneVersionValidator;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.invest.helper.InvDynamicStockRatioHelper;
import kd.fi.bcm.business.invest.invstructuretable.model.OrgPathNode;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.olap.scale.CurrencyScaleHandler;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.LossCarryScheme;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.business.util.WatchLoggerUtil;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.adjust.AdjustOperationUtils;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.dynamicObjectModel.DataSetDynamicModel;
import kd.fi.bcm.common.dynamicObjectModel.IDynamicObjectModel;
import kd.fi.bcm.common.dynamicObjectModel.LoadDynamicModel;
import kd.fi.bcm.common.dynamicObjectModel.NewDynamicModel;
import kd.fi.bcm.common.enums.ElimHeaderSourceEnum;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.RptAdjustCheckStatusEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustDataSortRuleEnum;
import kd.fi.bcm.common.enums.adjust.AdjustLinkCreateEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.CodeRuleUtil;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.DynUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Holds no instance state; every member is static, so callers share only the logger and the thread
 * caches used inside the methods.
 */
public class AdjustOperationHelper {

    /**
     * Used only for debug-time tracing when a reporting organisation cannot be derived for an
     * entry.
     */
    private static final WatchLogger LOG = BcmLogFactory.getWatchLogInstance(AdjustOperationHelper.class);

    /**
     * @description 调整单分录排序
     */
    public static void setAdjustDataShowSeq(Collection<IDynamicObjectModel> adjustdatas, AdjustDataSortRuleEnum sortRuleEnum) {
        // Entries whose source is a link type are never numbered here; they keep whatever show
        // sequence they already have.
        List<Integer> linkList = EntrySourceEnum.getLinkList();
        // Returns early when there are no entries or when every non-link entry already has a
        // nonzero show sequence, so fully numbered vouchers are left untouched.
        if (CollectionUtils.isEmpty(adjustdatas) || adjustdatas.stream().noneMatch(e -> e.getInt("showseq") == 0 && !linkList.contains(e.getInt("entrysource")))) {
            return;
        }
        // Next number to hand out; it only advances when a new (groupnum, dseq) pair is met, so
        // entries sharing a pair share one number.
        int showseq = 1;
        //<groupnum,dseq,showseq>
        Table<String, String, Integer> table = HashBasedTable.create();
        // Numbers follow the order produced by the chosen sort rule, and all non-link rows are
        // renumbered, not only the ones still at zero. Example: rows (G1,1),(G1,1),(G1,2),(G2,1)
        // in sorted order get 1,1,2,3.
        for (IDynamicObjectModel adjustdata : sortRuleEnum.reSortModel(adjustdatas)) {
            if (linkList.contains(adjustdata.getInt("entrysource"))) {
                continue;
            }
            String currDseq = adjustdata.getString("dseq");
            String groupnum = adjustdata.getString("groupnum");
            if (table.contains(groupnum, currDseq)) {
                adjustdata.set("showseq", table.get(groupnum, currDseq));
            } else {
                adjustdata.set("showseq", showseq);
                table.put(groupnum, currDseq, showseq++);
            }
        }
    }

    /**
     * 将源单据的权限分类复制到新单据
     *
     * @param src2tarAdjustMap 源单据id到新单据id的映射
     */
    public static void clonePermClassFromSrcAdjust(long modelId, Map<Long, Long> src2tarAdjustMap) {
        // Maps source voucher id to its permission class id, filled from a single query over all
        // source ids in the mapping.
        Map<Long, Long> permClassMap = new HashMap<>(16);
        QFBuilder range = new QFBuilder("model", "=", modelId)
                .and("entityname", "=", "bcm_rptadjust")
                .add("entityid", "in", src2tarAdjustMap.keySet());
        try (DataSet ds = QueryServiceHelper.queryDataSet("", "bcm_permclass_entity", "entityid,permclass.id", range.toArray(), null)) {
            // If a source id had more than one permission class row, the last row read wins in the
            // map.
            ds.forEachRemaining(permclass -> {
                Long l = permClassMap.put(permclass.getLong("entityid"), permclass.getLong("permclass.id"));
            });
        }
        List<DynamicObject> list = new ArrayList<>(src2tarAdjustMap.size());
        src2tarAdjustMap.forEach((src, tar) -> {
            long permClassId;
            // A target gets a permission class only when its source id is nonzero and the source
            // actually had one; other targets are skipped without error.
            if (src != 0L && (permClassId = permClassMap.getOrDefault(src, 0L)) != 0L) {
                DynamicObject permClassDy = BusinessDataServiceHelper.newDynamicObject("bcm_permclass_entity");
                permClassDy.set("entityname", "bcm_rptadjust");
                permClassDy.set("entityid", tar);
                permClassDy.set("model", modelId);
                permClassDy.set("permclass", permClassId);
                list.add(permClassDy);
            }
        });
        // Saves all new permission-class records in one call; the list may be empty when no source
        // had a class.
        SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
    }

    /**
     * @description 判断调整单是不是多币别抵消单
     */
    public static boolean isMultipleCurrencyElim(IDynamicObjectModel elim) {
        // A voucher counts as multi-currency either by its explicit flag or when its
        // pre-conversion currency field holds a referenced object.
        return elim.getBoolean("multiplecurrency") || elim.get("cvtbeforecurrency") instanceof DynamicObject;
    }

    /**
     * 重置抵消单
     *
     * @param newElim 抵消单新增头
     * @param isNoKeepSpreadJson 是否清空抵消单分录json和数据
     */
    public static void resetElim(IDynamicObjectModel newElim, boolean isNoKeepSpreadJson) {
        // Share entries and all workflow stamps are cleared so the copy starts as an unsubmitted,
        // unaudited temporary draft with no link source.
        newElim.getDynamicObjectCollection("shareentry").clear();
        newElim.set("allshareorg", null);
        newElim.set("entrysource", ElimHeaderSourceEnum.SOURCE.getValue());
        newElim.set("extend", null);
        newElim.set("extendfrom", null);
        newElim.set("submitter", null);
        newElim.set("submittime", null);
        newElim.set("cancelsubmitter", null);
        newElim.set("cancelsubmittime", null);
        newElim.set("ratifier", null);
        newElim.set("ratifytime", null);
        newElim.set("cancelratifier", null);
        newElim.set("cancelratifytime", null);

        newElim.set("reviewer", null);
        newElim.set("reviewtime", null);
        newElim.set("callbacker", null);
        newElim.set("callbacktime", null);

        newElim.set("modifier", null);
        newElim.set("modifytime", null);
        newElim.set("creator", null);
        newElim.set("createtime", null);
        newElim.set("checkstatus", RptAdjustCheckStatusEnum.NOTCHECKED.getStatus());
        newElim.set("iscontinuous", 1);
        newElim.set("linkagelinksource", 0L);
        newElim.set("status", RptAdjustStatusEnum.TEMPSAVE.status());
        newElim.set("checkrecord", null);
        // Spread layout JSON and data are dropped only on request; otherwise the copy keeps the
        // original grid content.
        if (isNoKeepSpreadJson) {
            newElim.set("spreadjson", null);
            newElim.set("data", null);
        }
    }

    /**
     * Prepares a copied voucher's common-member and spread-member rows to be saved as new rows,
     * and re-points time and scenario members to the header's values.
     */
    public static void resetElimCommonEntries(IDynamicObjectModel newElim) {
        if (newElim == null) {
            return;
        }
        for (DynamicObject commembentry : newElim.getDynamicObjectCollection("commembentry")) {
            String dimNum = commembentry.getString("comdimension.number");
            // Clearing the row id makes the row persist as a new record instead of overwriting the
            // source voucher's row.
            commembentry.set("id", null);
            // Only Scenario, Year, Period and AuditTrail follow the header; every other common
            // dimension keeps the member copied from the source.
            switch (dimNum) {
                case "Scenario":
                    commembentry.set("commembid", newElim.getBaseDataId("scenario"));
                    break;
                case "Year":
                    commembentry.set("commembid", newElim.getBaseDataId("year"));
                    break;
                case "Period":
                    commembentry.set("commembid", newElim.getBaseDataId("period"));
                    break;
                case "AuditTrail":
                    commembentry.set("commembid", newElim.getBaseDataId("audittrail"));
                    break;
                default:
                    break;
            }
        }
        newElim.getDynamicObjectCollection("spreadmembentry").forEach(spreadmemb -> spreadmemb.set("id", null));
    }

    /**
     * 通过当前调整单分录新增一个分录
     *
     * @param tempEntry 当前调整单分录
     * @return 新增分录
     */
    public static IDynamicObjectModel cloneNewEntry(IDynamicObjectModel tempEntry) {
        IDynamicObjectModel newEntry;
        // A loaded model is copied through its own copy method; a dataset-backed row is copied
        // field by field into a new adjustment-entry model.
        if (tempEntry instanceof LoadDynamicModel) {
            newEntry = tempEntry.copy(true);
        } else if (tempEntry instanceof DataSetDynamicModel) {
            newEntry = new NewDynamicModel("cloneNewEntry", "bcm_rptadjustdata");
            for (String field : ((DataSetDynamicModel) tempEntry).getRowMeta().getFieldNames()) {
                newEntry.set(field, tempEntry.get(field));
            }
        } else {
            // Any other model type yields null, so callers must handle a null result.
            return null;
        }
        // The id is cleared in both branches so the clone saves as a new entry.
        newEntry.set("id", null);
        return newEntry;
    }

    /**
     * @return java.lang.String
     * @description 处理分录的生效实体
     */
    public static String dealEntryEffectEntity(IDynamicObjectModel entryClone) {
        long modelId = entryClone.getBaseDataId("model");
        String modelNum = MemberReader.findModelNumberById(modelId);
        IDNumberTreeNode processNode = MemberReader.findProcessMemberById(modelNum, entryClone.getBaseDataId("process"));
        // 合并过程，需要转换生效主体
        String msg = null;
        // Only merge-related processes need the entity re-mapped; for other processes nothing
        // changes and null is returned.
        if (OrgRelaProcessMembPool.isRelaProcess(processNode.getNumber())) {
            IDNumberTreeNode oldOrgNode = BcmThreadCache.findNodeById(modelNum, "Entity", entryClone.getBaseDataId("entity"));
            // 查询当前实体，生效的组织
            List<Long> effOrgList = InvestServiceHelper.queryEffectiveOrgList(modelId,
                    entryClone.getBaseDataId("scenario"), entryClone.getBaseDataId("year"),
                    entryClone.getBaseDataId("period"), entryClone.getBaseDataId("merge"), oldOrgNode.getNumber());

            // With no effective organisation under the current structure the entity is cleared and
            // a message is built, yet processing still continues to the reporting-org fill below.
            if (CollectionUtil.isEmpty(effOrgList)) {
                // 当前组织架构下没有生效主体，清空实体
                entryClone.set("entity", null);
                msg = String.format(ResManager.loadKDString("分组号%1$s序号%2$s的明细分录的组织%3$s|%4$s在当前组织架构找不到链路生效且参与合并的组织;", "AdjustCopyOperation_5", "fi-bcm-business", new Object[0]),
                        entryClone.getString("groupnum"), entryClone.getString("dseq"), oldOrgNode.getNumber(), oldOrgNode.getName());
            } else if (!effOrgList.contains(oldOrgNode.getId())) {
                DynamicObject orgDy = AdjustQueryServiceHelper.loadSingle(modelNum, "bcm_entitymembertree", effOrgList.get(0));
                entryClone.set("entity", orgDy);
                msg = String.format(ResManager.loadKDString("分组号%1$s序号%2$s的明细分录的组织%3$s|%4$s进行了替换,（%5$s->%6$s）;", "AdjustCopyOperation_6", "fi-bcm-business", new Object[0]),
                        entryClone.getString("groupnum"), entryClone.getString("dseq"), oldOrgNode.getNumber(), oldOrgNode.getName(), oldOrgNode.getLongNumber(), orgDy.getString("longnumber"));
            }
            // Recomputes the reporting organisation with merge semantics, because the entity may
            // have just changed.
            fillAdjustDataOfOlapOrg(modelNum, entryClone, true);
        }
        // Null means the entity was left as is; otherwise the text explains the clearing or
        // replacement for that group and sequence.
        return msg;
    }

    /**
     * 结转时按结转方案处理分录
     *
     * @param modelId       模型id
     * @param sceneId       场景id
     * @param entryClone    结转后分录
     * @param lossCarrySchemes 结转方案
     */
    public static void changeCarryYearAdjustElim(long modelId, long sceneId,
            IDynamicObjectModel entryClone, List<LossCarryScheme> lossCarrySchemes) {
        // Builds a map from each carry-forward dimension's mapped field to the member number of
        // this entry, which the carry scheme uses to match rules.
        String modelNum = MemberReader.findModelNumberById(modelId);
        Map<String, String> dimComb = new HashMap<>(16);
        // With no carry schemes the entry is left unchanged.
        if (!CollectionUtil.isEmpty(lossCarrySchemes)) {
            long memId = 0L;
            for (Dimension dim : LossCarryScheme.getLossCarryDimCtx(modelId).getDimensions()) {
                if ("Entity".equals(dim.getNumber())) {
                    String processNum = MemberReader.findProcessMemberById(modelNum, entryClone.getBaseDataId("process")).getNumber();
                    // In merge-related processes the Entity dimension is matched on the merge
                    // organisation, not the detail entity.
                    if (OrgRelaProcessMembPool.isRelaProcess(processNum)) {
                        memId = entryClone.getBaseDataId("merge");
                    } else {
                        memId = entryClone.getBaseDataId("entity");
                    }
                } else if ("Scenario".equals(dim.getNumber())) {
                    // Scenario is matched on the scenario passed in, not the one stored on the
                    // entry.
                    memId = sceneId;
                } else {
                    memId = entryClone.getBaseDataId(dim.getFieldmapped());
                }
                dimComb.put(dim.getFieldmapped(), BcmThreadCache.findNodeById(modelNum, dim.getNumber(), memId).getNumber());
            }
            AdjustmentServiceHelper.changeCarryYearAdjustElim(dimComb,lossCarrySchemes,(DynamicObject) entryClone.getData());
        }
    }

    /**
     * 处理结转后的精度问题
     *
     * @param modelId  模型id
     * @param sceneNum 场景number
     * @param entryClone  结转后分录
     */
    public static void dealEntryPrecision(long modelId, String sceneNum, IDynamicObjectModel entryClone) {
        // The scale depends on both currency and account, so it is looked up per entry.
        String currencyNum = BcmThreadCache.findNodeById(MemberReader.findModelNumberById(modelId), "Currency", entryClone.getBaseDataId("currency")).getNumber();
        String accountNum = BcmThreadCache.findNodeById(MemberReader.findModelNumberById(modelId), "Account", entryClone.getBaseDataId("account")).getNumber();
        // 读取金额精度
        int precision = CurrencyScaleHandler.getNewCurrencyScale(modelId, sceneNum, currencyNum, accountNum);
        // All six amounts are rounded HALF_UP to the same scale; for example, with scale 2, 10.005
        // becomes 10.01 and 10.004 becomes 10.00.
        entryClone.set("debit", entryClone.getBigDecimal("debit").setScale(precision, RoundingMode.HALF_UP));
        entryClone.set("credit", entryClone.getBigDecimal("credit").setScale(precision, RoundingMode.HALF_UP));
        entryClone.set("summoney", entryClone.getBigDecimal("summoney").setScale(precision, RoundingMode.HALF_UP));
        entryClone.set("cvtbeforecredit", entryClone.getBigDecimal("cvtbeforecredit").setScale(precision, RoundingMode.HALF_UP));
        entryClone.set("cvtbeforedebit", entryClone.getBigDecimal("cvtbeforedebit").setScale(precision, RoundingMode.HALF_UP));
        entryClone.set("cvtbeforesummoney", entryClone.getBigDecimal("cvtbeforesummoney").setScale(precision, RoundingMode.HALF_UP));
    }

    /**
     * 批量设置编码
     */
    public static void batchSetNumbers(String entityId, List<DynamicObject> entityDataList) {
        // Numbers are assigned by list position, so the objects receive numbers in the order the
        // code-rule service returned them.
        List<String> batchNumberResult = batchGetNumbers(entityId, entityDataList);
        for (int i = 0; i < entityDataList.size(); i++) {
            entityDataList.get(i).set("number", batchNumberResult.get(i));
        }
    }

    /**
     * 批量获取编码
     */
    public static List<String> batchGetNumbers(String entityId, List<DynamicObject> entityDataList) {
        // An empty input returns an empty list without touching the code-rule service.
        if (CollectionUtil.isEmpty(entityDataList)) {
            return Collections.emptyList();
        }
        ICodeRuleService codeRuleService = CodeRuleUtil.getCodeRuleService();
        // Whether a rule exists is tested against the first object only; the whole batch is
        // assumed to share that rule.
        if (codeRuleService.isExist(entityId, entityDataList.get(0), null)) {
            List<String> batchNumberResult = CodeRuleUtil.getCodeRuleService().getNumbers(entityId, entityDataList);
            // Getting fewer numbers than objects is treated as exhausted rule capacity and aborts
            // with an error, so no object is left unnumbered.
            if (batchNumberResult.size() < entityDataList.size()) {
                throw new KDBizException(ResManager.loadKDString("当前编码规则没有足够的编码可以获取，请检查编码规则配置。", "AdjustOperationHelper_1", "fi-bcm-business", new Object[0]));
            }
            return batchNumberResult;
        }
        // Reached only when no code rule applies to the entity.
        throw new KDBizException(ResManager.loadKDString("当前编码规则不可用，请检查编码规则配置。", "AdjustOperationHelper_2", "fi-bcm-business", new Object[0]));
    }

    /**
     * Finds the organisation node that is an ancestor common to the effective nodes of all
     * entries' entities under the given merge node.
     */
    public static IDNumberTreeNode resolveCommonParentNode(AbstractContext ctx, List<DynamicObject> entrys, IDNumberTreeNode mergeOrgNode) {
        Set<String> detailOrgSet = new HashSet<>(entrys.size());
        Set<IDNumberTreeNode> temp = new HashSet();
        for (DynamicObject entry : entrys) {
            detailOrgSet.add(entry.getString("entity.number"));
            // Each detail entity must resolve to an effective node under the merge node, otherwise
            // the whole call fails with a message naming both.
            IDNumberTreeNode orgNode = InvestServiceHelper.queryEffectiveOrgNode(ctx, mergeOrgNode.getId(), entry.getString("entity.number"));
            if (orgNode == IDNumberTreeNode.NotFoundTreeNode) {
                throw new KDBizException(String.format(ResManager.loadKDString("合并节点%1$s下找不到有效的组织节点%2$s。", "AdjustOperationHelper_3", "fi-bcm-business", new Object[0]), mergeOrgNode.getLongNumber(), entry.getString("entity.number")));
            }
            // The first entry seeds the set with its ancestor chain; each later entry narrows it
            // to the ancestors shared so far.
            if (temp.isEmpty()) {
                OrgPathNode.initParentOrgsStatic(orgNode, temp);
            } else {
                temp.retainAll(OrgPathNode.initParentOrgsStatic(orgNode, Sets.newHashSet()));
            }
        }
        // Takes the first node that findHighLevel returns from the common ancestor set.
        IDNumberTreeNode highLevelNode = InvDynamicStockRatioHelper.findHighLevel(new ArrayList<>(temp)).iterator().next();
        // If the chosen node is itself one of the detail entities, its parent is returned instead,
        // so the result sits above every detail organisation.
        if (detailOrgSet.contains(highLevelNode.getNumber())) {
            highLevelNode = highLevelNode.getParent();
        }
        return highLevelNode;
    }

    /**
     * 校验版本
     *
     * @param ctx            上下文
     * @param adjust         调整单
     * @param adjustDataList 调整单明细
     */
    public static Pair<Boolean, String> validateSceneVersion(AdjustOperationContext ctx, IDynamicObjectModel adjust, List<IDynamicObjectModel> adjustDataList) {
        // 获取场景、年、期间
        long sceneId = adjust.getBaseDataId("scenario");
        long yearId = adjust.getBaseDataId("year");
        long periodId = adjust.getBaseDataId("period");
        //校验是否引用场景
        if (MergeControlHelper.isQuoteScene(ctx.getModelId(), sceneId)) {
            // 校验有效性
            if (OrgRelaProcessMembPool.isRelaProcess(adjust.getString("process"))) {
                // For merge-related processes the header entity is the merge organisation and is
                // the only organisation checked.
                Long mergeId = adjust.getBaseDataId("entity");
                if (!MergeControlHelper.isVersionedOrg(ctx.getModelId(), sceneId, yearId, periodId, mergeId)) {
                    return Pair.onePair(Boolean.FALSE, AdjustSceneVersionValidator.packErrorMsg(
                            MemberReader.findEntityMemberById(ctx.getModelId(), mergeId).getNumber(),
                            MemberReader.findFyMemberById(ctx.getModelId(), yearId).getNumber(),
                            MemberReader.findPeriodMemberById(ctx.getModelId(), periodId).getNumber()));
                }
            } else {
                // For other processes every detail entity is checked, and the numbers of all
                // entities without a version for this year and period are gathered into one
                // message.
                Set<String> closedVersionedOrgSet = adjustDataList.stream()
                        .map(adjustData -> adjustData.getBaseDataId("entity"))
                        .filter(entityId -> !MergeControlHelper.isVersionedOrg(ctx.getModelId(), sceneId, yearId, periodId, entityId))
                        .map(entityId -> MemberReader.findEntityMemberById(ctx.getModelId(), entityId).getNumber())
                        .collect(Collectors.toSet());
                if (CollectionUtils.isNotEmpty(closedVersionedOrgSet)) {
                    return Pair.onePair(Boolean.FALSE, AdjustSceneVersionValidator.packErrorMsg(closedVersionedOrgSet,
                            MemberReader.findFyMemberById(ctx.getModelId(), yearId).getNumber(),
                            MemberReader.findPeriodMemberById(ctx.getModelId(), periodId).getNumber()));
                }
            }
        }
        // Success carries a null message.
        return Pair.onePair(Boolean.TRUE, null);
    }

    /**
     * Rewrites a money node from one side's amount: a nonzero debit clears credit, and a nonzero
     * credit clears debit.
     */
    public static void resetMoneyNode(long modelId, String accNum, CurrencyMoneyNode moneyNode, BigDecimal credit,
            BigDecimal debit, BigDecimal summoney) {
        moneyNode.setAccNum(accNum);
        if (isZero(debit)) {
            moneyNode.setDebit(null);
        } else {
            moneyNode.setDebit(debit);
            moneyNode.setCredit(null);
        }
        // The credit check runs after the debit check, so when both are nonzero credit wins and
        // debit ends up null.
        if (isZero(credit)) {
            moneyNode.setCredit(null);
        } else {
            moneyNode.setDebit(null);
            moneyNode.setCredit(credit);
        }
        // A zero or null sum is recomputed from whichever side survived; a nonzero sum passed in
        // is kept as is.
        if (isZero(summoney)) {
            moneyNode.setSummoney(AdjustOperationUtils.handleSummoney(moneyNode.getDebit(), moneyNode.getCredit()));
        } else {
            moneyNode.setSummoney(summoney);
        }
    }

	/**
	 * Null counts as zero, and compareTo ignores scale, so 0.00 is also zero.
	 */
	public static boolean isZero(BigDecimal value) {
		return value == null || BigDecimal.ZERO.compareTo(value) == 0;
	}
	
	public static DynamicObject copyDynamicObject(DynamicObject entry, boolean isOrmCopy) {
	    return AdjustOperationUtils.copyDynamicObject(entry, isOrmCopy);
	}

    /**
     * Balance type "2" skips checking and always passes, as does a null table; other types group
     * the default-currency rows and test each group.
     */
    @Deprecated
    public static boolean checkAdjustDataBalance(long model, String balanceType ,
                                                  Table<String, String, List<IAdjustDataModel>> adjustDatas, long cvtbeforecurrency,
                                                  boolean isMultipleCurrency){
        if(adjustDatas == null || "2".equals(balanceType)) {return true;}
        //根据参数配置分组
        Map<String, List<IAdjustDataModel>> balanceGroup = balanceGroupBy(balanceType, adjustDatas);
        return checkAllGroupBalance(model, balanceGroup, cvtbeforecurrency, isMultipleCurrency);
    }

    private static Map<String, List<IAdjustDataModel>> balanceGroupBy(String balanceType ,
                                                                       Table<String, String, List<IAdjustDataModel>> adjustDatas){
        Map<String, List<IAdjustDataModel>> group = new HashMap<>(16);
        for(Table.Cell<String, String, List<IAdjustDataModel>> cell : adjustDatas.cellSet()){
            // Only the first default-currency row of each cell takes part; a cell without such a
            // row makes get() throw.
            AdjustDataCheckBM defaultDataCheckBM = (AdjustDataCheckBM) cell.getValue().stream().filter(p->p.isdefaultcurrency()).findFirst().get();
            String key ;
            // Type "1" groups by group number, with blank numbers pooled under one key; any other
            // type groups by the spread member entity id, with missing or zero ids pooled
            // together.
            if("1".equals(balanceType)){
                key = defaultDataCheckBM.getGroumnum();
                if(StringUtils.isEmpty(key) ){
                    key = "noGroupNum";
                }
            }else{
                if(defaultDataCheckBM.getSpreadMembEntry().get("entity") == null
                        || ((Long) defaultDataCheckBM.getSpreadMembEntry().get("entity")).longValue() == 0){
                    key = "noOrgNum";
                }else{
                    key = Long.toString(((Long) defaultDataCheckBM.getSpreadMembEntry().get("entity")).longValue());
                }
            }
            setGroupMap(key, defaultDataCheckBM, group);
        }
        return group;
    }


    private static void setGroupMap(String groumnum, AdjustDataCheckBM defaultDataCheckBM, Map<String, List<IAdjustDataModel>> group) {
        group.computeIfAbsent(groumnum, a -> new ArrayList<>(10)).add(defaultDataCheckBM);
    }

    /**
     * 检测所有组数据平衡
     */
    private static boolean checkAllGroupBalance(long model, Map<String, List<IAdjustDataModel>> balanceGroup,
                                                long cvtbeforecurrency, boolean isMultipleCurrency) {
        // Single-currency vouchers compare converted debit and credit; multi-currency or
        // pre-converted ones compare the pre-conversion amounts.
        boolean isSingleCurrency = !isMultipleCurrency && cvtbeforecurrency == 0;
        // The configured tolerance; a group fails only when the absolute debit-minus-credit
        // difference exceeds it.
        BigDecimal configBalance = ConfigServiceHelper.getAdjustBalance(model);
        for(List<IAdjustDataModel> groupnum : balanceGroup.values()){
            BigDecimal debtor = BigDecimal.ZERO;
            BigDecimal lender = BigDecimal.ZERO;
            for(IAdjustDataModel iAdjustDataModel : groupnum){
                // In multi-currency mode rows with a row type are skipped, so only plain rows are
                // summed.
                if (!isCalcCurrentRow(iAdjustDataModel, isMultipleCurrency)) {
                    continue;
                }
                BigDecimal debit = isSingleCurrency ? iAdjustDataModel.getDebit() : iAdjustDataModel.getCvtbeforedebit();
                BigDecimal credit = isSingleCurrency ? iAdjustDataModel.getCredit() : iAdjustDataModel.getCvtbeforecredit();
                // A row adds to at most one side: debit when it is nonzero, else credit.
                if(!isBigDecimalEmpty(debit)){
                    debtor = debtor.add(debit);
                }else if(!isBigDecimalEmpty(credit)){
                    lender = lender.add(credit);
                }
            }
            // Example: debits 100.00 and credits 99.99 with tolerance 0.01 give a difference of
            // 0.01, which passes; 99.98 would fail. The first failing group ends the check.
            if(debtor.subtract(lender).abs().compareTo(configBalance) > 0){
                return false;
            }
        }
        return true;
    }

    /**
     * Same rule as isZero: null and any zero value, whatever its scale, count as empty.
     */
    public static boolean isBigDecimalEmpty(BigDecimal credit) {
        return credit == null || BigDecimal.ZERO.compareTo(credit) == 0;
    }

    public static boolean isCalcCurrentRow(IAdjustDataModel iAdjustDataModel, boolean isMultipleCurrency) {
        // True for every row when not multi-currency; otherwise only for rows whose row type is
        // blank.
        return !isMultipleCurrency || kd.bos.dataentity.utils.StringUtils.isBlank(iAdjustDataModel.getEntryrowtype());
    }

    /**
     * 调整单分录填充口径组织
     *
     * @param modelnum   模型编码
     * @param process    流程
     * @param adjustData 调整单分录
     */
    public static void fillAdjustDataOfOlapOrg(String modelnum, String process, DynamicObject adjustData) {
        // Decides merge semantics from the process number, then delegates.
        boolean isMerge = OrgRelaProcessMembPool.isRelaProcess(process);
        fillAdjustDataOfOlapOrg(modelnum, adjustData, isMerge);
    }

    /**
     * 调整单分录填充口径组织
     *
     * @param modelnum   模型编码
     * @param adjustData 调整单分录
     * @param isMerge    是否合并
     */
    public static void fillAdjustDataOfOlapOrg(String modelnum, IDynamicObjectModel adjustData, boolean isMerge) {
        Long entityId = adjustData.getBaseDataId("entity");
        String olapOrg = null;
        // An entry with no entity gets no reporting organisation, and any existing value is kept.
        if (entityId != 0L) {
            IDNumberTreeNode orgNode = BcmThreadCache.findNodeById(modelnum, "Entity", entityId);
            IDNumberTreeNode mergeNode = BcmThreadCache.findNodeById(modelnum, "Entity", adjustData.getBaseDataId("merge"));
            // Without merge the reporting org is the entity's own number; with merge it comes from
            // getParentDirectChild applied to the merge node's number and the entity's long
            // number.
            olapOrg = isMerge ? AdjustCheckServiceHelper.getParentDirectChild(mergeNode.getNumber(), orgNode.getLongNumber()) : orgNode.getNumber();
            // When nothing is derived the field is not overwritten; details are logged only in
            // debug mode.
            if (kd.bos.dataentity.utils.StringUtils.isEmpty(olapOrg)) {
                // 未取到口径组织时记录调试日志
                if (WatchLoggerUtil.isDebug()) {
                    LOG.error("fillAdjustDataOfOlapOrg.entityId : " + entityId);
                    LOG.error("fillAdjustDataOfOlapOrg.entityNode : " + orgNode.getProperty("cslscheme.number") + orgNode.getLongNumber());
                    LOG.error("fillAdjustDataOfOlapOrg.mergeNode : " + mergeNode.getProperty("cslscheme.number") + mergeNode.getLongNumber());
                    LOG.error(ThrowableHelper.getThreadTrace());
                }
            } else {
                adjustData.set("olaporg", olapOrg);
            }
        }
    }

    /**
     * 调整单分录填充口径组织
     *
     * @param modelnum   模型编码
     * @param adjustData 调整单分录
     * @param isMerge    是否合并
     */
    public static void fillAdjustDataOfOlapOrg(String modelnum, DynamicObject adjustData, boolean isMerge) {
        Long entityId = DynUtils.getBaseId(adjustData, "entity");
        String olapOrg = null;
        if (entityId != 0L) {
            IDNumberTreeNode orgNode = BcmThreadCache.findNodeById(modelnum, "Entity", entityId);
            IDNumberTreeNode mergeNode = BcmThreadCache.findNodeById(modelnum, "Entity", DynUtils.getBaseId(adjustData, "merge"));
            olapOrg = isMerge ? AdjustCheckServiceHelper.getParentDirectChild(mergeNode.getNumber(), orgNode.getLongNumber()) : orgNode.getNumber();
            if (kd.bos.dataentity.utils.StringUtils.isEmpty(olapOrg)) {
                // 未取到口径组织时记录调试日志
                if (WatchLoggerUtil.isDebug()) {
                    LOG.error("fillAdjustDataOfOlapOrg.entityId : " + entityId);
                    LOG.error("fillAdjustDataOfOlapOrg.entityNode : " + orgNode.getProperty("cslscheme.number") + orgNode.getLongNumber());
                    LOG.error("fillAdjustDataOfOlapOrg.mergeNode : " + mergeNode.getProperty("cslscheme.number") + mergeNode.getLongNumber());
                    LOG.error(ThrowableHelper.getThreadTrace());
                }
            } else {
                adjustData.set("olaporg", olapOrg);
            }
        }
    }


    /**
     * Replaces the related-entity system variable on an entry's my-company field with the actual
     * my-company member numbered like the entry's entity.
     */
    public static void transformMyCompanyVars(String modelNum, DynamicObject adjustData) {
        long mycompany = adjustData.getLong("mycompany");
        if (mycompany != 0L) {
            IDNumberTreeNode node = MemberReader.findMemberById(modelNum, "bcm_mycompanymembertree", mycompany);
            // Any other my-company member, or a zero id, leaves the field as it was.
            if (SystemVarsEnum.RELATE_ENTITY.getNumber().equals(node.getNumber())) {
                long entity = adjustData.getLong("entity");
                String number = entity != 0L ? MemberReader.findEntityMemberById(modelNum, entity).getNumber() : null;
                // Without an entity number the placeholder variable stays in place.
                if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(number)) {
                    adjustData.set("mycompany", MemberReader.findMemberByNumber(modelNum, PresetConstant.MYCOMPANY_DIM, number).getId());
                }
            }
        }
    }

    /**
     * Validates, then saves heads and their entries; failures are reported in the returned result
     * and are not thrown.
     */
    public static OperationResult saveDataWithCheck(AdjustOperationContext _ctx, List<DynamicObject> adjustHeads,
            Map<Long, List<DynamicObject>> adjustDatas) {
        OperationResult op = new OperationResult();
        // The bill count is set from the input size before validation, even when nothing ends up
        // saved.
        op.setBillCount(adjustHeads.size());
        if (!CollectionUtils.isEmpty(adjustHeads)) {
            try {
                Pair<List<DynamicObject>, Map<Long, List<DynamicObject>>> pars = Pair.onePair(adjustHeads, adjustDatas);
                // Defaults to false when the context has no such object; when true, one extra
                // validator is added and the save also syncs to the multidimensional store.
                boolean isSysToMDD = (boolean) _ctx.getUserObject("isSysToMDD", () -> Boolean.FALSE);
                AdjustValidatorExecute<Pair<List<DynamicObject>, Map<Long, List<DynamicObject>>>> validatorExecute = new AdjustValidatorExecute(_ctx);
                validatorExecute.setValidateResult(op);
                validatorExecute.addValidator(new AdjustBaseInfoCheckValidator(isSysToMDD));
                validatorExecute.addValidator(new AdjustCheckDataNotNullValidator());
                validatorExecute.addValidator(new AdjustCheckDimMemValidator());
                validatorExecute.addValidator(new AdjustCheckArchiveStatusValidator());
                validatorExecute.addValidator(new AdjustSceneVersionValidator());
                if (isSysToMDD) {
                    validatorExecute.addValidator(new AdjustCheckDataSysToMDDValidator());
                }
                // 校验
                validatorExecute.excute(pars);
                // Saving runs only if the head list held in the pair is still non-empty after the
                // validators have run on it.
                if (!CollectionUtil.isEmpty(pars.p1)) {
                    // 保存
                    saveData(_ctx, pars);
                }
            } catch (Throwable t) {
                // Any error during validation or save clears the success ids so the caller sees no
                // saved vouchers, and puts the error text in the message.
                op.getSuccessPkIds().clear();
                op.setMessage(AdjustmentServiceHelper.toString_Adj(t));
            }
        }
        return op;
    }

    private static void saveData(AdjustOperationContext _ctx,
            Pair<List<DynamicObject>, Map<Long, List<DynamicObject>>> pair) {
        // Multi-currency entries are expanded and converted before the transaction, so the
        // transaction writes the final entry lists.
        dealMutiCurrencyEntries(_ctx, pair);
        PlatUtil.executeWithTX(tx -> {
            if (!pair.p1.isEmpty()) {
                // Heads are saved before entries, and both share one transaction, so a failure
                // rolls back both.
                BusinessDataWriter.save(pair.p1.get(0).getDataEntityType(), pair.p1.toArray());
                List<DynamicObject> dataList = new ArrayList<>(100);
                pair.p2.forEach((k, v) -> dataList.addAll(v));
                // Assumes at least one entry exists across all heads, since the entity type is
                // taken from the first entry.
                BusinessDataWriter.save(dataList.get(0).getDataEntityType(), dataList.toArray());
                // Heads auto-created by linkage are the sources for building linked elimination
                // vouchers below.
                List<Long> sourceIds = pair.p1.stream().filter(e -> AdjustLinkCreateEnum.AUTOCREATEADJUST.getStatus().equals(e.getString("linkcreatetype"))).map(e -> e.getLong("id")).collect(Collectors.toList());
                Set<Long> auditElimIds = pair.p1.stream().filter(e -> RptAdjustStatusEnum.AUDIT.status().equals(e.getString("status"))).map(e -> e.getLong("id")).collect(Collectors.toSet());
                // 处理联动抵消单：根据被联动的单据生成抵消单
                if (!sourceIds.isEmpty()) {
                    LinkageMappingService linkageMappingService = new LinkageMappingService(_ctx.getModelId(),
                            _ctx.getFyId(), _ctx.getScenarioId(), _ctx.getPeriodId(), sourceIds,
                            false);
                    LinkageDataCollector linkageDataCollector = linkageMappingService.buildAutoElimLinkage();
                    Map<Long, Long> sourceId2LinkageIdMap = linkageDataCollector.getSourceId2LinkageIdMap();
                    sourceId2LinkageIdMap.forEach((sourceId, linkageId) -> {
                        // A linked voucher is queued for sync only when one was created and its
                        // source was not itself already audited.
                        if (linkageId != 0L && !auditElimIds.contains(sourceId)) {
                            auditElimIds.add(linkageId);
                        }
                    });
                }
                // Sync to the multidimensional store happens only when the context flag is set and
                // there is at least one audited or linked voucher.
                if (Boolean.TRUE.equals(_ctx.getUserObject("isSysToMDD", () -> Boolean.FALSE))) {
                    if (!auditElimIds.isEmpty()) {
                        AdjustCheckServiceHelper.doSysToMdd(_ctx.getModelId(), _ctx.getScenarioId(), _ctx.getFyId(), _ctx.getPeriodId(), auditElimIds, true);
                    }
                }
            }
        });
    }

    private static void dealMutiCurrencyEntries(AdjustOperationContext _ctx,
            Pair<List<DynamicObject>, Map<Long, List<DynamicObject>>> pair) {
        List<DynamicObject> entries = new ArrayList<>(10);
        // 1 拷贝多份多币别的分录
        for (DynamicObject adjust : pair.p1) {
            // Only multi-currency heads whose entity exists and is not a leaf get expanded; all
            // other heads keep their entries untouched.
            if (adjust.getBoolean("multiplecurrency")) {
                IDNumberTreeNode entity = MemberReader.findEntityMemberById(_ctx.getModelId(), DynUtils.getBaseId(adjust, "entity"));
                if (entity == IDNumberTreeNode.NotFoundTreeNode || entity.isLeaf()) {
                    continue;
                }
                List<DynamicObject> adjustdatas = pair.p2.getOrDefault(adjust.getLong("id"), Collections.emptyList());
                for (DynamicObject dy : adjustdatas) {
                    entries.add(dy);
                    // Each original entry is kept and followed by one copy per extra currency of
                    // the entity and business type, each copy marked as non-default.
                    Set<Long> currencySet = AdjustConvertUtil.getMultipleCurrency(_ctx.getModelId(), entity.getId(), adjust.getString("bussnesstype"));
                    for (Long curId : currencySet) {
                        DynamicObject otherCurrDy = copyDynamicObject(dy, false);
                        otherCurrDy.set("currency", curId);
                        otherCurrDy.set("isdefaultcurrency", 0);
                        entries.add(otherCurrDy);
                    }
                }
            }
        }
        // 2 重新计算多币别的分录
        if (!entries.isEmpty()) {
            AdjustConvertService adjConvertSer = new AdjustConvertService(_ctx.getModelId(), _ctx.getScenarioId(), _ctx.getFyId(), _ctx.getPeriodId());
            // All collected entries, originals and copies alike, are converted in one batch before
            // being grouped back by voucher.
            adjConvertSer.batchConvert(entries);
            Map<Long, List<DynamicObject>> temps = new HashMap<>(16);
            entries.stream().forEach(e -> temps.computeIfAbsent(DynUtils.getBaseId(e, "adjust"), v -> new ArrayList<>(10)).add(e));
            AdjustRateDiffCreateService createRateDiffSer = new AdjustRateDiffCreateService(_ctx.getModelId(), _ctx.getScenarioId(), _ctx.getFyId(), _ctx.getPeriodId());
            // Each expanded voucher's entry list in the pair is replaced by the output of the
            // rate-difference service for that group.
            temps.keySet().iterator().forEachRemaining(e -> pair.p2.put(e, createRateDiffSer.createRateDiffSingleElim(temps.get(e), true)));
        }
    }

    /**
     * 校验平衡时需要参与校验的维度
     */
    public static List<Dimension> getUseBalanceDims(long modelId) {
        // The result is cached per thread under a model-specific key, so config reads and the
        // query run once per model per thread.
        return (List<Dimension>) ThreadCache.get("balanceDims_" + modelId, () -> {
            boolean isCM048 = ConfigServiceHelper.getBoolParam(modelId, "CM048");
            // Balance dimensions apply only when parameter CM048 is on and the balance setting is
            // not closed; otherwise the empty list disables dimension-based redirection.
            if (!ConfigServiceHelper.getBoolParam(modelId, "closeAdjustBalanceSet") && isCM048) {
                // 取非系统维度及变动类型维度
                QFilter qf = new QFilter("model", "=", modelId);
                // Selects non-system dimensions plus the change-type dimension of the model.
                QFilter qFilter = new QFilter("issysdimension", "=", false).or("number", "=", PresetConstant.CHANGETYPE_DIM);
                qf.and(qFilter);
                return QueryServiceHelper.query("bcm_dimension", "shortnumber,id,dseq,membermodel,issysdimension,name,number,fieldmapped", qf.toArray(), null).stream()
                                         .map(dy -> new Dimension(dy))
                                         .collect(Collectors.toList());
            } else {
                return Collections.emptyList();
            }
        });
    }

    /**
     * 参与平衡校验的维度成员中余额方向为反向的个数为奇数时，需要把原借贷方向取反
     *
     * @param modelId     模型id
     * @param dimDataMap  维度设置项
     */
    public static boolean isRedirectNegate(long modelId, Map<String, Long> dimDataMap) {
        int balanceVal = 0;
        String modelNum = MemberReader.findModelNumberById(modelId);
        // With no balance dimensions the loop is skipped and the result is false.
        for (Dimension dim : getUseBalanceDims(modelId)) {
            Long baseId = dimDataMap.get(dim.getNumber());
            IDNumberTreeNode node = MemberReader.findMemberById(modelNum, dim.getEntity(), baseId);
            // Any member that cannot be found ends the check early with false.
            if (node == IDNumberTreeNode.NotFoundTreeNode) {
                return false;
            }
            Boolean baldirection = (Boolean) node.getProperty("baldirection");
            // Each reverse-balance member flips the value between 0 and -1 (XOR with all bits
            // set), tracking the parity of reversed members.
            if (baldirection != null && baldirection) {
                balanceVal ^= 0xffffffff;
            }
        }
        // -1 means an odd number of reversed members, so debit and credit must be swapped.
        // Example: three reversed members give 0→-1→0→-1, which is true; two give 0, which is
        // false.
        return balanceVal == -1 ? true : false;
    }
}
