/*
 * Copies report adjustment entries (bcm_rptadjust headers with their bcm_rptadjustdata rows) into
 * a target scenario, year and period. The constructor loads the target members, pushes their ids
 * into actx, and reads the source members from one selected entry. beforeValidatorData swaps
 * linkage-generated entries for their source entries and adds those sources' rows. beforeExcute
 * prepares loss-carry schemes, the manual-journal audit-trail member, the currency converter and
 * permission classes, all of which dealAdjustDatas relies on. dealAdjustDatas clones each header
 * and its rows, retargets them, converts, validates and caches them in actx; afterExcute numbers
 * and saves the cache, then clears it.
 */
package kd.fi.bcm.business.adjust.operation;

import com.google.common.collect.Lists;

import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.attachment.AdjustAttachmentHelper;
import kd.fi.bcm.business.adjust.convert.AdjustConvertService;
import kd.fi.bcm.business.adjust.model.AdjustOperQueryParam;
import kd.fi.bcm.business.adjust.util.AdjustConvertUtil;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.adjust.validator.AdjustValidatorExecute;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckDataNotNullValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckDimMemValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckPermValidator;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.olap.scale.CurrencyScaleHandler;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.LossCarryScheme;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ElimHeaderSourceEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.RptAdjustCheckStatusEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustDataSortRuleEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.util.DynUtils;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * @description 复制分录
 */
public class AdjustCopyOperation extends AbstractAdjustOperation{
    //是否执行损益结转
    private boolean isExcuteLossScheme = false;
    //转换服务
    private AdjustConvertService adjConvertSer;

    /**
     * Source members come from whichever single entry queryOne returns among the selected ids;
     * isNeedConvert, beforeExcute and the loss-carry step compare against them.
     */
    protected long srcYear;
    protected long srcPeriod;
    protected long srcScene;

    /**
     * Target members are kept as loaded objects so they can be set directly on cloned headers and
     * rows; tarScene stays null when no target scenario id was passed, and cloned headers and rows
     * then keep their own scenario.
     */
    protected DynamicObject tarScene;
    protected DynamicObject tarYear;
    protected DynamicObject tarPeriod;

    /**
     * The model's "ManualJournal" audit-trail member, loaded in beforeExcute; when the model has
     * none this stays null and no audit-trail rewriting happens.
     */
    protected DynamicObject manJourMem;

    /**
     * Source entry id to permission-class id, filled by initPermClass and read back through the
     * new header's "extend" field when saving.
     */
    private final Map<Long, Long> permClassMap;


    /**
     * Source entry id to new entry id, recorded only for copies that passed validation; used to
     * copy attachments and exposed through the getter.
     */
    private Map<Long, Long> src2tarAdjustIdMap = new HashMap<>(16);

    /**
     * Runs initSrc2TarData in the constructor, so the target ids are already in actx before any
     * validator or hook runs.
     */
    public AdjustCopyOperation(Long modelId, Long tarScene, Long tarYear, Long tarPeriod, List<Long> pkids, boolean isExcuteLossScheme){
        super(modelId, pkids);
        this.isExcuteLossScheme = isExcuteLossScheme;
        permClassMap = new HashMap<>(getPkids().size()*2);
        initSrc2TarData(tarScene, tarYear, tarPeriod, pkids);
    }

    @Override
    protected void onPrepareQueryParam(AdjustOperQueryParam queryParam) {
        super.onPrepareQueryParam(queryParam);
        // Called after the base class fills the parameter, so this load type overrides whatever
        // the base set.
        queryParam.setLoadType(0);
    }

    protected void initSrc2TarData(Long tarSceneId, Long tarYearId, Long tarPeriodId, List<Long> pkids) {
        // With no target scenario, actx keeps its current scenario id and tarScene stays null.
        if(tarSceneId != null) {
            this.tarScene = BusinessDataServiceHelper.loadSingle(tarSceneId, "bcm_scenemembertree");
            actx.setScenarioId(tarSceneId);
        }
        this.tarYear = BusinessDataServiceHelper.loadSingle(tarYearId, "bcm_fymembertree");
        actx.setFyId(tarYearId);

        this.tarPeriod = BusinessDataServiceHelper.loadSingle(tarPeriodId, "bcm_periodmembertree");
        actx.setPeriodId(tarPeriodId);

        // One row for the whole id list is enough to learn the source members; if none of the ids
        // still exist, the operation stops with a business exception.
        DynamicObject elim = QueryServiceHelper.queryOne("bcm_rptadjust", "scenario.id,year.number,year.id,period.number,period.id", new QFilter("id", "in", pkids).toArray());
        if (elim == null) {
            throw new KDBizException(ResManager.loadKDString("\u5206\u5f55\u6570\u636e\u4e0d\u5b58\u5728\uff0c\u53ef\u80fd\u5df2\u5220\u9664\uff01", "AdjustCopyOperation_4", "fi-bcm-business", new Object[0]));
        } else {
            srcScene = elim.getLong("scenario.id");
            srcPeriod = elim.getLong("period.id");
            srcYear = elim.getLong("year.id");
        }
    }

    @Override
    protected void onAddValidators(AdjustValidatorExecute e) {
        super.onAddValidators(e);
        // Target ids are passed to the validators as context user objects under the keys tarScene,
        // tarYear and tarPeriod.
        e.getCtx().addUserObject("tarScene",tarScene.getLong("id"));
        e.getCtx().addUserObject("tarYear",tarYear.getLong("id"));
        e.getCtx().addUserObject("tarPeriod",tarPeriod.getLong("id"));

        // The permission check can block an entry, while the not-null and dimension-member checks
        // only raise warnings.
        e.addValidator(new AdjustCheckPermValidator());
        e.addOnlyWarningValidator(new AdjustCheckDataNotNullValidator());
        e.addOnlyWarningValidator(new AdjustCheckDimMemValidator());
    }

    /**
     * Source headers of selected linkage entries whose source was not itself selected, keyed by
     * source id; dealAdjustDatas copies these in place of the linkage entries.
     */
    private final Map<Long, DynamicObject> src2DyMap = new HashMap<>(16);
    @Override
    public void beforeValidatorData(List<DynamicObject> adjustDys, Map<Long, List<DynamicObject>> adjustDatas) {
        super.beforeValidatorData(adjustDys,adjustDatas);
        //id=>分录
        Map<Long, DynamicObject> adjustDyList = new LinkedHashMap<>(adjustDys.size());
        adjustDys.forEach(adjustDy -> {
            DynamicObject object = adjustDyList.put(adjustDy.getLong("id"), adjustDy);
        });


        // Maps linkage source id to the selected entry that points at it; if two selected entries
        // share one source, the later one wins.
        Map<Long, Long> link2SrcMap = new HashMap<>(adjustDys.size());
        List<Long> srcAdjustIdList = new ArrayList<>(adjustDys.size());
        adjustDys.forEach((adjustDy) -> {
            long linkSourceId = DynUtils.getBaseId(adjustDy, "linkagelinksource");
            boolean isLink = adjustDy.getInt("sourcetype") == ElimRptAdjSourceTypeEnum.LINK.getValue();
            if (linkSourceId != 0L) {
                link2SrcMap.put(linkSourceId, DynUtils.getBaseId(adjustDy, "id"));
                // Only LINK-type entries whose source is not already selected need their source
                // header loaded.
                if (isLink && !adjustDyList.containsKey(linkSourceId)) {
                    srcAdjustIdList.add(linkSourceId);
                }
            }
        });
        if (!link2SrcMap.isEmpty()) {
            // Drops any selected entry id from the load list, so only sources outside the
            // selection are fetched.
            srcAdjustIdList.removeAll(link2SrcMap.values());
            // Loads full headers (not a field subset) because they are cloned as the basis of the
            // copy.
            DynamicObject[] srcAdjustDys = BusinessDataServiceHelper.load(srcAdjustIdList.toArray(), BusinessDataServiceHelper.newDynamicObject("bcm_rptadjust").getDynamicObjectType());
            Arrays.stream(srcAdjustDys).forEach(srcAdjustDy -> {
                DynamicObject object = src2DyMap.put(srcAdjustDy.getLong("id"), srcAdjustDy);
            });
            // Loads the rows of every linkage source, including sources that were selected
            // themselves, using the same entry fields as the main query.
            DynamicObject[] linkEntries = BusinessDataServiceHelper.load("bcm_rptadjustdata", this.getQueryParam().getEntryFieldStr(), new QFilter("adjust", "in", link2SrcMap.keySet()).toArray());
            // Groups each source row under the selected entry that references its source; for
            // example, rows of source 3 referenced by selected entry 7 land under key 7, and rows
            // not found in the map fall under 0.
            Map<Long, List<DynamicObject>> src2LinkEntries = Arrays.stream(linkEntries).collect(Collectors.groupingBy(linkEntry -> link2SrcMap.getOrDefault(DynUtils.getBaseId(linkEntry, "adjust"), 0L)));
            src2LinkEntries.forEach((srcId,entries) -> {
                // Appends to any row list the entry already has, so the linkage entry's list also
                // carries its source's rows.
                adjustDatas.computeIfAbsent(srcId, k-> Lists.newArrayList()).addAll(entries);
            });
        }
    }

    @Override
    protected AdjustOperTypeEnum getOperationType() {
        return AdjustOperTypeEnum.COPYOPERATION;
    }

    @Override
    public void beforeExcute(){
        // Compares the numeric part after the first two characters of each year number, e.g.
        // FY2025 against FY2024 gives 2025 > 2024 and is over-year; a non-numeric remainder throws
        // NumberFormatException.
        boolean isOverYear = Integer.parseInt(tarYear.getString("number").substring(2)) > Integer.parseInt(MemberReader.findFyMemberById(this.getModelNum(), srcYear).getNumber().substring(2));
        if( isOverYear && isExcuteLossScheme){
            // Schemes are loaded only when copying into a later year with the flag set;
            // changeCarryYearAdjustElim acts only when actx holds schemes.
            actx.initLossCarrySchemes();
        }
        manJourMem = BusinessDataServiceHelper.loadSingle("bcm_audittrialmembertree", "id,number,name", new QFilter[]{new QFilter("number", "=", "ManualJournal"),new QFilter("model", "=", this.getModelId())});
        // The converter is bound to the target members, so it must be built here, after the
        // targets are known and before dealAdjustDatas runs.
        adjConvertSer = new AdjustConvertService(getModelId(),tarScene.getLong("id"),tarYear.getLong("id"),tarPeriod.getLong("id"));
        initPermClass();
    }

    /**
     * 获取原分录的权限组id
     *
     */
    protected void initPermClass(){
        // Selects permission-class links of the selected source entries in this model.
        QFBuilder range = new QFBuilder("model", "=", getModelId())
                .and("entityname", "=", "bcm_rptadjust")
                .add("entityid", "in", getPkids());
        DataSet ds = QueryServiceHelper.queryDataSet("", "bcm_permclass_entity", "entityid,permclass.id", range.toArray(), null);
        // The DataSet is closed in finally even if reading a row fails.
        try {
            ds.forEachRemaining(permclass -> {
                // One class per source entry; a later row for the same entity id overwrites an
                // earlier one.
                permClassMap.put(permclass.getLong("entityid"), permclass.getLong("permclass.id")) ;
            });
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
    }



    /**
     * 复制分录：生成新分录及明细行，必要时转换币别，校验通过后缓存待保存
     * @param adjustDy 分录头
     * @param adjustDataList 明细分录行
     */
    @Override
    protected void dealAdjustDatas(DynamicObject adjustDy, List<DynamicObject> adjustDataList) {
        //联动生成的分录改用其源头分录进行复制
        if(adjustDy.getInt("sourcetype") == ElimRptAdjSourceTypeEnum.LINK.getValue()){
            // The lookup succeeds only for sources loaded in beforeValidatorData; when the source
            // was itself selected it is copied on its own pass, so this entry is skipped without
            // an error.
            adjustDy = src2DyMap.get(adjustDy.getLong("linkagelinksource"));
            if(adjustDy == null){
                return;
            }
        }
        // Taken after the swap, so for a linkage entry success, errors and the id map all refer to
        // the source header's id.
        long srcAdjId = adjustDy.getLong("id");
        DynamicObject newElim = buildNewElim(adjustDy);
        List<DynamicObject> newEntries = buildNewElimEntries(adjustDy, newElim, adjustDataList);

        //转换币别
        if(isNeedConvert(adjustDy)){
            // Conversion runs on the cloned rows before the member entry is rebuilt, so the
            // rebuild sees converted rows.
            adjConvertSer.batchConvert(newEntries);
        }

        if(!newEntries.isEmpty()){
            // Rebuilds the header's common-member entry from the new rows.
            AdjustmentServiceHelper.rebuildAdjustCommembEntry(actx.getModelId(), Collections.singletonList(newElim), newEntries);
            // Set after resetOldElimData cleared it; doSaveCopyAdjustPermClass uses "extend" to
            // find the source's permission class.
            newElim.set("extend", adjustDy.getLong("id"));
            // p1 is the pass flag and p2 the message reported on failure.
            Pair<Boolean, String> result1 = AdjustmentServiceHelper.validateSceneVersion(actx, newElim, newEntries);
            //如果校验通过
            if(result1.p1){
                this.addSuccessOper(adjustDy.getLong("id"));
                src2tarAdjustIdMap.put(adjustDy.getLong("id"),newElim.getLong("id"));
                // Headers and rows are only cached in actx here; nothing is saved until
                // afterExcute.
                actx.addUserObject("bcm_rptadjust", newElim);
                newEntries.forEach((entry) -> {
                    actx.addUserObject("bcm_rptadjustdata",entry);
                });
            }else {
                addErrorOper(adjustDy.getString("number"), adjustDy.getLong("id"), result1.p2);
            }
        }else{
            // An entry whose row list is empty produces an error and no copy.
            addErrorOper(adjustDy.getString("number"), srcAdjId,ResManager.loadKDString("\u8be5\u5206\u5f55\u6ca1\u6709\u7b26\u5408\u590d\u5236\u8981\u6c42\u7684\u660e\u7ec6\u5206\u5f55\u884c\u3002","AdjustCopyOperation_2","fi-bcm-business",new Object[0]));
        }

    }

    /**
     * 是否需要转换
     * @param adjustDy 分录头
     * @return true-需要转换，false-无需转换
     */
    protected boolean isNeedConvert(DynamicObject adjustDy){
        // Copying into the same scenario, year and period never converts; otherwise conversion is
        // needed only for multi-currency entries or entries with a pre-conversion currency set,
        // e.g. a single-currency entry with no cvtbeforecurrency copied to another period is not
        // converted.
        if (srcScene == tarScene.getLong("id") && srcYear == tarYear.getLong("id") && srcPeriod == tarPeriod.getLong("id")) {
            return false;
        }else if (!adjustDy.getBoolean("multiplecurrency") && !(adjustDy.get("cvtbeforecurrency") instanceof DynamicObject)){
            return false;
        }
        return true;
    }
    /**
     * 复制创建新分录
     * @param oldElim 原分录
     * @return 新分录
     */
    private DynamicObject buildNewElim(DynamicObject oldElim) {
        // Sorting by id and then by seq (List.sort is stable) leaves members ordered by seq with
        // id breaking ties, and the clone below keeps that order.
        oldElim.getDynamicObjectCollection("commembentry").sort(Comparator.comparingLong(e -> {//展开对齐顺序
                return e.getLong("id");
            }));
        oldElim.getDynamicObjectCollection("commembentry").sort(Comparator.comparingInt(e -> {//展开对齐顺序
            return e.getInt("seq");
        }));
        oldElim.getDynamicObjectCollection("spreadmembentry").sort(Comparator.comparingLong(e -> {//展开对齐顺序
            return e.getLong("id");
        }));
        oldElim.getDynamicObjectCollection("spreadmembentry").sort(Comparator.comparingInt(e -> {//展开对齐顺序
            return e.getInt("seq");
        }));
        CloneUtils cloneUtils = new CloneUtils(true, true);
        DynamicObject newElim = (DynamicObject)cloneUtils.clone(oldElim.getDataEntityType(), oldElim);

        // Reset clears creator and createtime too, so the target members and new creator are set
        // only after it.
        resetOldElimData(newElim);

        newElim.set("period", tarPeriod);
        newElim.set("year", tarYear);
        if(tarScene != null){
            newElim.set("scenario", tarScene);
        }
        newElim.set("creator", actx.getUser());
        newElim.set("createtime", TimeServiceHelper.now());

        // Needs both objects because audit-trail decisions read the original header, whose
        // sourcetype and entrysource the reset has not touched.
        dealAdjustDimension(oldElim,newElim);

        dealElimOtherProperities(oldElim,newElim);

        return newElim;
    }

    /**
     * 重置新分录的id及状态
     * @param newElim 新分录
     */
    private void resetOldElimData(DynamicObject newElim) {
        // A fresh global id makes the clone a new record rather than an overwrite of the source.
        newElim.set("id",GlobalIdUtil.genGlobalLongId());

        DynamicObjectCollection shareentry = newElim.getDynamicObjectCollection("shareentry");
        // Sharing, workflow trail, stored JSON and check records are not carried into the copy.
        shareentry.clear();
        newElim.set("allshareorg", null);
        newElim.set("entrysource", ElimHeaderSourceEnum.SOURCE.getValue());
        newElim.set("extend",null);
        newElim.set("extendfrom",null);
        newElim.set("submitter",null);
        newElim.set("submittime",null);
        newElim.set("cancelsubmitter",null);
        newElim.set("cancelsubmittime",null);
        newElim.set("ratifier",null);
        newElim.set("ratifytime",null);
        newElim.set("cancelratifier",null);
        newElim.set("cancelratifytime",null);
        newElim.set("reviewer",null);
        newElim.set("reviewtime",null);
        newElim.set("callbacker",null);
        newElim.set("callbacktime",null);
        newElim.set("modifier",null);
        newElim.set("modifytime",null);
        newElim.set("creator",null);
        newElim.set("createtime",null);
        newElim.set("spreadjson",null);
        newElim.set("data",null);
        newElim.set("checkstatus", RptAdjustCheckStatusEnum.NOTCHECKED.getStatus());
        newElim.set("iscontinuous", 1);
        // Zero means the copy has no linkage source, so it is never treated as a LINK entry again.
        newElim.set("linkagelinksource", 0L);
        //新分录的状态设为暂存
        newElim.set("status", RptAdjustStatusEnum.TEMPSAVE.status());
        newElim.set("checkrecord",null);
    }

    protected void dealAdjustDimension(DynamicObject oldElim,DynamicObject newElim) {
        // Preset entries (empty or AutoJournal audit trail) and linkage entries become manual
        // journals in the target.
        if(manJourMem != null && (isAutoAdjust(oldElim) || isLinkAdjust(oldElim))){
            newElim.set("audittrail", manJourMem);
        }
        DynamicObjectCollection commembentry = newElim.getDynamicObjectCollection("commembentry");
        for (DynamicObject commemb : commembentry) {
            // Nulled ids let the child rows be saved as new rows of the new header.
            commemb.set("id", null);
            // Year, period and (when given) scenario members point to the targets; the audit-trail
            // member is switched to ManualJournal whenever that member exists, whatever the entry
            // type.
            if(DimTypesEnum.YEAR.getNumber().equals(commemb.getString("comdimension.number"))){
                commemb.set("commembid", tarYear.getLong("id"));
            } else if (DimTypesEnum.PERIOD.getNumber().equals(commemb.getString("comdimension.number"))){
                commemb.set("commembid", tarPeriod.getLong("id"));
            } else if (DimTypesEnum.SCENARIO.getNumber().equals(commemb.getString("comdimension.number")) && tarScene != null) {
                commemb.set("commembid", tarScene.getLong("id"));
            }else if (manJourMem != null && DimTypesEnum.AUDITTRIAL.getNumber().equals(commemb.getString("comdimension.number"))) {
                commemb.set("commembid", this.manJourMem.getLong("id"));
            }
        }
        DynamicObjectCollection spreadmembentry = newElim.getDynamicObjectCollection("spreadmembentry");
        for (DynamicObject spreadmemb : spreadmembentry) {
            // Spread member rows keep their content but lose their ids, for the same reason as
            // above.
            spreadmemb.set("id",null);
        }
    }
    protected void dealElimOtherProperities(DynamicObject adjustDy, DynamicObject newElim) {
        // Overridable hook; here it only marks the copy's source type as COPY.
        newElim.set("sourcetype", ElimRptAdjSourceTypeEnum.COPY.getValue());
    }

    /**
     * 创建新分录明细行
     * @param oldElim 旧分录
     * @param newElim 新分录
     * @param adjustDataList 旧明细分录行
     * @return 分录明细行
     */
    protected List<DynamicObject> buildNewElimEntries(DynamicObject oldElim, DynamicObject newElim,List<DynamicObject> adjustDataList) {
        List<DynamicObject> newEntries = new ArrayList<>(adjustDataList.size());
        CloneUtils cloneUtils = new CloneUtils(true, true);
        DynamicObject entryClone = null;
        // Decided once from the original header and applied to every row.
        boolean isLink = isLinkAdjust(oldElim);
        for (DynamicObject adjustData : adjustDataList) {
            entryClone = (DynamicObject)cloneUtils.clone(adjustData.getDataEntityType(), adjustData);
            // Each row gets its own new id and is attached to the new header, so the rows never
            // reference the source entry.
            entryClone.set("id", GlobalIdUtil.genGlobalLongId());
            entryClone.set("adjust", newElim);
            entryClone.set("year", tarYear);
            entryClone.set("period", tarPeriod);
            if(tarScene != null){
                entryClone.set("scenario", tarScene);
            }
            //如果是预制分录或联动分录将分录的审计跟踪维度设为手动
            if(manJourMem != null && (isAutoAdjust(oldElim) || isLink)){
                entryClone.set("audittrail", manJourMem);
                entryClone.set("checkrecordentry", 0);
            }
            // 非联动分录中来源属于联动类的明细行，来源设为4；其余设为3，分录头来源设为源头
            if(!isLink && EntrySourceEnum.getLinkList().contains(adjustData.getInt("entrysource")) ){
                entryClone.set("entrysource", 4);
            }else{
                entryClone.set("entrysource", 3);
                newElim.set("entrysource", ElimHeaderSourceEnum.SOURCE.getValue());
            }
            entryClone.set("ischanged", '0');
            // Organisation remapping applies only to rows of a related-process header.
            if(OrgRelaProcessMembPool.isRelaProcess(oldElim.getString("process"))){
                dealEntryEffectEntity(newElim.getString("number"), entryClone);
            }
            entryClone.set("checkrecordentry", 0L);
            // Order matters: the hook and loss carry may change the row, and rounding runs last so
            // the stored amounts match the target precision.
            dealEntryOtherProperities(entryClone);
            changeCarryYearAdjustElim(entryClone);
            dealEntryPrecision(entryClone);
            newEntries.add(entryClone);
        }


        // Sets display sequence on the new rows by group and sequence.
        AdjustConvertUtil.setAdjustDataShowSeq(newEntries, AdjustDataSortRuleEnum.GROUPSEQ_SORT);
        return newEntries;
    }

    /**
     * 处理组织生效
     * @param entryClone 明细分录
     * 将分录中的组织替换为链路生效的组织值。
     *
     */
    private void dealEntryEffectEntity(String adjNum, DynamicObject entryClone){
       //获取该模型的组织生效表是否启用
        boolean enable = ConfigServiceHelper.getBoolParam(getModelId(), "CM040");
        // Remapping is controlled by the model's CM040 parameter; when it is off the row keeps its
        // organisation.
        if(enable){
            //旧的组织id
            long oldOrgId = DynUtils.getBaseId(entryClone, "entity");
            long mergeId = DynUtils.getBaseId(entryClone, "merge");
            IDNumberTreeNode oldOrgNode = BcmThreadCache.findNodeById(this.getModelNum(),"Entity",oldOrgId);

            // Asks for organisations effective in the target scenario, year and period under the
            // row's merge node for the old organisation number.
            List<Long> effOrgList = InvestServiceHelper.queryEffectiveOrgList(getModelId(), tarScene.getLong("id"), tarYear.getLong("id"), tarPeriod.getLong("id"), mergeId, oldOrgNode.getNumber());
            // No effective organisation: the entity is cleared, a warning naming the group and
            // sequence is recorded, and the OLAP organisation fields are filled again.
            if(effOrgList == null || effOrgList.isEmpty()){
                //目标组织架构中找不到生效组织，清空组织
                entryClone.set("entity", null);
                addWarnOper(adjNum, null,String.format(ResManager.loadKDString("\u5206\u7ec4\u53f7%1$s\u5e8f\u53f7%2$s\u7684\u660e\u7ec6\u5206\u5f55\u7684\u7ec4\u7ec7%3$s|%4$s\u5728\u5f53\u524d\u7ec4\u7ec7\u67b6\u6784\u627e\u4e0d\u5230\u94fe\u8def\u751f\u6548\u4e14\u53c2\u4e0e\u5408\u5e76\u7684\u7ec4\u7ec7;",
                        "AdjustCopyOperation_5", "fi-bcm-business", new Object[0]), entryClone.getString("groupnum"), entryClone.getString("dseq"),
                        oldOrgNode.getNumber(),oldOrgNode.getName()));

                AdjustOperationHelper.fillAdjustDataOfOlapOrg( this.getModelNum(), entryClone, Boolean.TRUE);
            }else {
                // 统一取第一个值
                if (oldOrgId != effOrgList.get(0)) {
                    IDNumberTreeNode newOrgNode = BcmThreadCache.findNodeById(this.getModelNum(), "Entity", effOrgList.get(0));
                    // The replacement entity object carries only the id of the new node.
                    DynamicObject orgDy = BusinessDataServiceHelper.newDynamicObject("bcm_entitymembertree");
                    orgDy.set("id", newOrgNode.getId());
                    entryClone.set("entity", orgDy);
                    addWarnOper(adjNum, null, String.format(ResManager.loadKDString("\u5206\u7ec4\u53f7%1$s\u5e8f\u53f7%2$s\u7684\u660e\u7ec6\u5206\u5f55\u7684\u7ec4\u7ec7%3$s|%4$s\u8fdb\u884c\u4e86\u66ff\u6362,\uff08%5$s->%6$s\uff09;",
                            "AdjustCopyOperation_6", "fi-bcm-business", new Object[0]), entryClone.getString("groupnum"), entryClone.getString("dseq"),
                            oldOrgNode.getNumber(),oldOrgNode.getName(),oldOrgNode.getLongNumber(), newOrgNode.getLongNumber()));

                    AdjustOperationHelper.fillAdjustDataOfOlapOrg(this.getModelNum(), entryClone, Boolean.TRUE);
                }
            }
        }
    }

    /**
     * 分录金额精度处理
     *
     * @param entryClone
     */
    protected void dealEntryPrecision(DynamicObject entryClone) {
        // Scale depends on the target scenario plus the row's currency and account; amounts round
        // HALF_UP, e.g. with scale 2, 10.125 becomes 10.13 and 10.124 becomes 10.12.
        int precision = CurrencyScaleHandler.getNewCurrencyScale(getModelId(), tarScene.getString("number"), entryClone.getString("currency.number"), entryClone.getString("account.number"));
        entryClone.set("debit", entryClone.getBigDecimal("debit").setScale(precision, RoundingMode.HALF_UP));
        entryClone.set("credit", entryClone.getBigDecimal("credit").setScale(precision, RoundingMode.HALF_UP));
        entryClone.set("summoney", entryClone.getBigDecimal("summoney").setScale(precision, RoundingMode.HALF_UP));

        // Pre-conversion amounts are rounded to the same scale as the converted ones.
        entryClone.set("cvtbeforecredit", entryClone.getBigDecimal("cvtbeforecredit").setScale(precision, RoundingMode.HALF_UP));
        entryClone.set("cvtbeforedebit", entryClone.getBigDecimal("cvtbeforedebit").setScale(precision, RoundingMode.HALF_UP));
        entryClone.set("cvtbeforesummoney", entryClone.getBigDecimal("cvtbeforesummoney").setScale(precision, RoundingMode.HALF_UP));
    }
    /**
     * 亏损结转
     *
     * @param entryClone 明细分录行
     */
    protected void changeCarryYearAdjustElim(DynamicObject entryClone) {
        // 按结转方案的维度组合（<维度字段,维度成员>）执行结转
        Map<String, String> dimComb = new HashMap<>(16);
        // Does nothing unless beforeExcute loaded schemes, i.e. only for over-year copies with
        // loss carry enabled.
        if (this.actx.getLossCarrySchemes().size() > 0) {
            for (Dimension dim : LossCarryScheme.getLossCarryDimCtx(this.getModelId()).getDimensions()) {
                if ("Scenario".equals(dim.getNumber())) {
                    // Scenario is matched by the source scenario's number, not the target's.
                    dimComb.put(dim.getFieldmapped(), MemberReader.findScenaMemberById(getModelId(), srcScene).getNumber());
                } else if ("Entity".equals(dim.getNumber())) {
                    // Related-process rows are matched on their merge node, other rows on their
                    // entity.
                    dimComb.put(dim.getFieldmapped(), OrgRelaProcessMembPool.isRelaProcess(entryClone.getString("process.number")) ? entryClone.getString("merge.number") : entryClone.getString("entity.number"));
                } else {
                    dimComb.put(dim.getFieldmapped(), entryClone.getString(dim.getFieldmapped() + ".number"));
                }
            }
            // The helper receives the field-to-member-number map, the schemes and the row.
            AdjustmentServiceHelper.changeCarryYearAdjustElim(dimComb, this.actx.getLossCarrySchemes(), entryClone);
        }
    }

    /**
     * 处理明细分录的其他字段
     *
     * @param entryClone           明细分录
     */
    protected void dealEntryOtherProperities(DynamicObject entryClone) {
    }
    //预制分录（审计跟踪为空或自动分录）,true--是,false--非
    boolean isAutoAdjust(DynamicObject newElim){
        // True when the audit-trail number is empty or equals "AutoJournal".
        return StringUtils.isEmpty(newElim.getString("audittrail.number")) || "AutoJournal".equals(newElim.getString("audittrail.number"));
    }
    //源头时联动分录,true--是,false--非
    boolean isLinkAdjust(DynamicObject newElim){
        // True when entrysource is source-linkage or share-linkage, or when sourcetype is LINK.
        return ElimHeaderSourceEnum.SOURCE_LINKAGE.getValue().equals(newElim.getString("entrysource")) || ElimHeaderSourceEnum.SHARE_LINKAGE.getValue().equals(newElim.getString("entrysource")) || ElimRptAdjSourceTypeEnum.LINK.getValue() == newElim.getInt("sourcetype");
    }

    @Override
    protected void afterExcute(){
        // Nothing is saved unless at least one entry was copied successfully.
        if(getOperationResult().getSuccessPkIds() != null && getOperationResult().getSuccessPkIds().size() > 0){
            try {
                DynamicObject[] elims = actx.getUserObject("bcm_rptadjust").toArray(new DynamicObject[0]);
                // Numbers are assigned before the headers are saved.
                AdjustOperationHelper.batchSetNumbers("bcm_rptadjust", Lists.newArrayList(elims));
                // Headers are saved before the permission links, attachments and rows that
                // reference their ids.
                SaveServiceHelper.save(elims);
                doSaveCopyAdjustPermClass(elims);
                AdjustAttachmentHelper.copyAttachment(src2tarAdjustIdMap);
                SaveServiceHelper.save(actx.getUserObject("bcm_rptadjustdata").toArray(new DynamicObject[0]));
            } finally {
                actx.getUserObject().removeAll("bcm_rptadjust");
                actx.getUserObject().removeAll("bcm_rptadjustdata");
            }
        }
    }

    private void doSaveCopyAdjustPermClass(DynamicObject[] elims) {

        List<DynamicObject> list  = new ArrayList<>(elims.length);
        for (DynamicObject elim : elims) {
            // "extend" holds the source entry id set in dealAdjustDatas, which keys permClassMap.
            Long permClassId = permClassMap.get(elim.getLong("extend"));
            // Sources with no class, or class 0, get no permission link.
            if(permClassId != null && permClassId != 0){
                DynamicObject permClassDy = BusinessDataServiceHelper.newDynamicObject("bcm_permclass_entity");
                permClassDy.set("entityname","bcm_rptadjust");
                permClassDy.set("entityid",elim.getLong("id"));
                permClassDy.set("model",getModelId());
                permClassDy.set("permclass",permClassId);
                list.add(permClassDy);
            }
        }
        // Saves all links in one call, which may be an empty array.
        SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
    }

    /**
     * 是否需要批量执行
     *
     * @return
     */
    @Override
    protected boolean needBatchExcute() {
        // 超过5000行要分多次执行
        return actx.getUserObject().containsKey("bcm_rptadjustdata") && actx.getUserObject("bcm_rptadjustdata").size() > 5000;
    }


    @Override
    protected Map<String, Object> createRecordParam() {
        // Records carry the target scenario, year and period, not the source ones.
        Map<String, Object> param = new HashMap<>();
        param.put("model", getModelId());
        param.put("scenario", tarScene.getLong("id"));
        param.put("year",tarYear.getLong("id"));
        param.put("period", tarPeriod.getLong("id"));
        return param;
    }

    public Map<Long, Long> getSrc2tarAdjustIdMap() {
        // Returns the live map, so callers see the ids added by dealAdjustDatas.
        return this.src2tarAdjustIdMap;
    }
}
