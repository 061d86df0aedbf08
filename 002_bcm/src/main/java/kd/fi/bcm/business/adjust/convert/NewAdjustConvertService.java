/*
 * Converts the amounts on adjustment entries from the adjustment's before-conversion currency into
 * each entry's own currency. This applies only to adjustments on a related-party process that are
 * multi-currency eliminations. prepareConvertData collects the debit entities and business types,
 * queries their rates and fills multipleCurrencyTable. singleConvert then filters entries through
 * checkConvertAvailable and builds one conversion path per entry. It gets a rate from
 * resolveConvertPathRate, which may apply a user-defined rate scheme, and writes the rounded
 * before and after amounts back onto the entry. multipleCurrencyTable, the rate conversion schemes
 * and the user-defined list stay on the instance, so it should be reused for one context.
 */
package kd.fi.bcm.business.adjust.convert;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.adjust.util.AdjustConvertUtil;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.convert.query.BaseData;
import kd.fi.bcm.business.convert.query.ExchangeQueryHelper;
import kd.fi.bcm.business.convert.query.RateModel;
import kd.fi.bcm.business.convert.util.ConvertServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.olap.scale.CurrencyScaleHandler;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.RateCvtSetScheme;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.dynamicObjectModel.IDynamicObjectModel;
import kd.fi.bcm.common.enums.ChangewayEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.ExchangeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.fel.common.StringUtils;

import org.apache.commons.collections.CollectionUtils;

public class NewAdjustConvertService {

    private final AdjustOperationContext _ctx;
    /**
     * Null until getRateCvtSetSchemes first runs, then kept for the life of the instance.
     */
    private List<RateCvtSetScheme> rateCvtSetSchemes;
    /**
     * Null until getUserDefindedList first runs; it holds the user-defined rate records grouped by
     * integer key through createSeqGroup.
     */
    private Map<Integer, List<DynamicObject>> userDefindedList;
    /**
     * Row is business type, column is debit entity id, value is that entity's set of
     * multi-currency currency ids. prepareMultipleCurrencyData fills it and checkConvertAvailable
     * reads it; a missing cell is treated as having no multi-currency.
     */
    private Table<String, Long, Set<Long>> multipleCurrencyTable = HashBasedTable.create();

    private WatchLogger log = BcmLogFactory.getWatchLogInstance(true, getClass());

    public NewAdjustConvertService(AdjustOperationContext _ctx) {
        this._ctx = _ctx;
    }

    public List<RateCvtSetScheme> getRateCvtSetSchemes() {
        if (this.rateCvtSetSchemes == null) {
            this.rateCvtSetSchemes = AdjustConvertUtil.queryRateCvtSetSchemes(_ctx().getModelId(), 0);
        }
        return this.rateCvtSetSchemes;
    }

    public Map<Integer, List<DynamicObject>> getUserDefindedList() {
        if (this.userDefindedList == null) {
            // The model-level config flag chooses how createSeqGroup builds the groups; it is read
            // only on the first call.
            boolean isUseNewgetUserDefindedList = ConfigServiceHelper.getBoolParam(_ctx().getModelId(), "isUseNewgetUserDefindedList");
            userDefindedList = AdjustConvertUtil.createSeqGroup(
                    AdjustConvertUtil.getUserDefindedList(_ctx().getModelId(), _ctx().getFyId(), _ctx().getScenarioId(), _ctx().getPeriodId()),
                    isUseNewgetUserDefindedList);
        }
        return this.userDefindedList;
    }

    /**
     * 前置操作，准备折算所需的汇率和多货币数据。
     */
    public void prepareConvertData(List<IDynamicObjectModel> adjustDys) {
        // A multimap keeps each entity and business type pair only once, however many adjustments
        // share it.
        HashMultimap<Long, String> org2BussTypeMap = HashMultimap.create(); // 需要折算的借方主体, 业务类型
        for (IDynamicObjectModel adjust : adjustDys) {
            // Same filter as the guard in singleConvert, so only adjustments that singleConvert
            // would convert get prepared.
            if (OrgRelaProcessMembPool.isRelaProcess(adjust.getString("process"))
                    && AdjustOperationHelper.isMultipleCurrencyElim(adjust)) {
                org2BussTypeMap.put(adjust.getBaseDataId("entity"), adjust.getString("bussnesstype"));
            }
        }
        // Returning here skips every rate and scheme query when no adjustment qualifies.
        if (org2BussTypeMap.isEmpty()) {
            return;
        }
        // The keySet is a live view of the multimap, so prepareRateData removing id 0 from it also
        // drops entity 0's business types before prepareMultipleCurrencyData runs.
        this.prepareRateData(org2BussTypeMap.keySet());
        this.prepareMultipleCurrencyData(org2BussTypeMap);
    }

    /**
     * 查询多货币主体
     */
    public void prepareMultipleCurrencyData(HashMultimap<Long, String> pk2BussType) {
        if (CollectionUtil.isEmpty(pk2BussType.keySet())) {
            return;
        }
        // Loads every entry conversion currency record of the model on each call, not only those
        // of the given entities; getMultipleCurrency then picks per entity and business type.
        List<Object> queryPrimaryKeys = QueryServiceHelper.queryPrimaryKeys("bcm_entrycvtcurrency",
                QFilter.of("model = ?", _ctx().getModelId()).toArray(), null, -1);
        DynamicObject[] cvtSchemes = BusinessDataServiceHelper.load(queryPrimaryKeys.toArray(),
                MetadataServiceHelper.getDataEntityType("bcm_entrycvtcurrency"));
        pk2BussType.forEach((orgId, bussinessType) -> {
            // Pairs already in the table are not recomputed, so repeated calls for several
            // adjustments only add new pairs.
            if (!this.multipleCurrencyTable.contains(bussinessType, orgId)) {
                this.multipleCurrencyTable.put(bussinessType, orgId,
                        AdjustConvertUtil.getMultipleCurrency(_ctx().getModelId(), cvtSchemes, orgId, bussinessType));
            }
        });
    }

    public void prepareRateData(Set<Long> orgSet) {
        // Id 0 stands for no entity and is removed from the caller's own set before querying.
        orgSet.remove(0L);
        if (CollectionUtil.isEmpty(orgSet)) {
            return;
        }
        BaseData baseData = new BaseData(_ctx().getModelId(), _ctx().getScenarioId(),
                _ctx().getFyId(), _ctx().getPeriodId());
        // Rates are queried for all remaining entities against the context's model, scenario, year
        // and period, with both extra filter collections empty.
        ExchangeQueryHelper.getMultiRateDatasByOrgIds(baseData, orgSet, CollectionUtils.EMPTY_COLLECTION, CollectionUtils.EMPTY_COLLECTION);
    }

    /**
     * 单 条调整，单借方主体多贷方主体
     */
    public void singleConvert(IDynamicObjectModel adjust, List<IDynamicObjectModel> entries) {
        // Delegates with preparation on, for a caller converting a single adjustment.
        this.singleConvert(adjust, entries, true);
    }

    /**
     * 单 条调整，单借方主体多贷方主体
     *
     * @param needPrepareConvertData 是否需要预处理折算数据
     */
    public void singleConvert(IDynamicObjectModel adjust, List<IDynamicObjectModel> entries, boolean needPrepareConvertData) {
        // Returns before any preparation when there are no entries or the adjustment fails the
        // same process and multi-currency checks that prepareConvertData applies.
        if (CollectionUtil.isEmpty(entries)
                || !OrgRelaProcessMembPool.isRelaProcess(adjust.getString("process"))
                || !AdjustOperationHelper.isMultipleCurrencyElim(adjust)) {
            return;
        }
        // Pass false only after prepareConvertData has already run for a batch that includes this
        // adjustment; otherwise checkConvertAvailable reads an empty multipleCurrencyTable.
        if (needPrepareConvertData) {
            this.prepareConvertData(Collections.singletonList(adjust));
        }
        // The source currency comes from the adjustment and is the same for every entry; only the
        // target currency differs.
        long cvtbeforecurrency = adjust.getBaseDataId("cvtbeforecurrency");
        //所有分录复用同一个折算路径对象
        AdjustConvertPathNode convertPath = new AdjustConvertPathNode();
        // Each iteration resets the org, both currencies and every scheme dimension's id and
        // number before the rate is resolved.
        entries.stream().filter(entry -> this.checkConvertAvailable(adjust, entry)).forEach(entry -> {
            convertPath.setCvtOrg(entry.getBaseDataId("entity"));
            convertPath.setSrcCurrency(cvtbeforecurrency);
            convertPath.setTarCurrency(entry.getBaseDataId("currency"));
            for (Dimension dim : _ctx().getSctx().getDimensions()) {
                IDNumberTreeNode dimNode =
                        BcmThreadCache.findNodeById(_ctx().getModelNum(), dim.getNumber(), entry.getBaseDataId(dim.getFieldmapped()));
                convertPath.setDimComb(dim.getNumber(), dimNode.getId());
                convertPath.setDimNumComb(dim.getNumber(), dimNode.getNumber());
            }
            // The returned rate is already turned into a multiplier, so the amounts below are only
            // multiplied.
            BigDecimal rateValue = this.resolveConvertPathRate(convertPath);
            //根据科目 以折算前+折算前币别计算折算后结果
            String accountNum = convertPath.getDimNumCombMap().get("Account");
            // The source precision depends on the source currency's number and the account. With
            // precision 2, a before debit of 100.456 is stored as 100.46.
            int prec = CurrencyScaleHandler.getNewCurrencyScale(_ctx().getModelId(), _ctx().getScenariodNum(),
                    MemberReader.findCurrencyMemberById(_ctx().getModelNum(), convertPath.getSrcCurrency()).getNumber(), accountNum);
            BigDecimal beforeDebit = entry.getBigDecimal("cvtbeforedebit").setScale(prec,
                    BigDecimal.ROUND_HALF_UP);
            BigDecimal beforeCredit = entry.getBigDecimal("cvtbeforecredit").setScale(prec,
                    BigDecimal.ROUND_HALF_UP);
            BigDecimal summoney = entry.getBigDecimal("cvtbeforesummoney").setScale(prec,
                    BigDecimal.ROUND_HALF_UP);
            // The rounded before-values are written back so that the stored before-amounts equal
            // those that were multiplied.
            entry.set("rate", rateValue);
            entry.set("cvtbeforedebit", beforeDebit);
            entry.set("cvtbeforecredit", beforeCredit);
            entry.set("cvtbeforesummoney", summoney);
            // The precision is recomputed for the target currency taken from the path's Currency
            // dimension. For example, 100.46 times 6.5 gives 652.990, stored as 652.99 at
            // precision 2.
            prec = CurrencyScaleHandler.getNewCurrencyScale(_ctx().getModelId(), _ctx().getScenariodNum(),
                    convertPath.getDimNumCombMap().get("Currency"), accountNum);
            entry.set("debit", beforeDebit.multiply(rateValue).setScale(prec,
                    BigDecimal.ROUND_HALF_UP));
            entry.set("credit", beforeCredit.multiply(rateValue).setScale(prec,
                    BigDecimal.ROUND_HALF_UP));
            entry.set("summoney", summoney.multiply(rateValue).setScale(prec,
                    BigDecimal.ROUND_HALF_UP));
        });
    }

    /**
     * 把具体的路径转为科目汇率，正折还是反折
     */
    public BigDecimal resolveConvertPathRate(AdjustConvertPathNode convertPath) {
        try {
            this.checkConvertPathNotNull(convertPath);
            IDNumberTreeNode accNode = convertPath.queryDimMemNode(_ctx().getModelId(), "Account");
            // The account's entryrate property is required even when no conversion is needed,
            // because its rate is the fallback further down.
            if (StringUtils.isEmpty(accNode.getProperty("entryrate"))) {
                throw new KDBizException(String.format(
                        ResManager.loadKDString("科目维度成员%s不存在或者未定义分录用汇率。", "AdjustConvertService_13", "fi-bcm-business"),
                        accNode.getNumber()));
            }
            BigDecimal resultRate = BigDecimal.ONE;
            IDNumberTreeNode srcCurrNode = MemberReader.findCurrencyMemberById(_ctx().getModelNum(), convertPath.getSrcCurrency());
            IDNumberTreeNode tarCurrNode = MemberReader.findCurrencyMemberById(_ctx().getModelNum(), convertPath.getTarCurrency());
            // The currencies are compared by member number; equal numbers give rate 1 without any
            // rate query.
            if (srcCurrNode.getNumber().equals(tarCurrNode.getNumber())) {
                return resultRate;
            }
            Long orgId = convertPath.getCvtOrg();
            // The BaseData is built once per thread under a fixed key and reused by later calls in
            // the same thread.
            BaseData baseData = (BaseData) ThreadCache.get("resolveBaseData", () -> new BaseData(_ctx().getModelId(),
                    _ctx().getScenarioId(), _ctx().getFyId(), _ctx().getPeriodId()));
            // The rate model is cached per thread by org, source currency number and target
            // currency number, so entries sharing a path query it only once.
            RateModel rateModel = (RateModel) BcmThreadCache.get(orgId,
                    srcCurrNode.getNumber(), tarCurrNode.getNumber(),
                    () -> ExchangeQueryHelper.getRateData(baseData, orgId, srcCurrNode.getNumber(),
                            tarCurrNode.getNumber()));
            BigDecimal accRateValue = rateModel.getRateByNumber(AdjustConvertUtil.getRateNumberByEnumValue(accNode.getProperty("entryrate")));
            // A non-empty result means a user-defined scheme applies to this path and scope.
            String rateAnnexedNumber = this.getUserDefindedRateNumber(convertPath, Pair.onePair(srcCurrNode.getId(), srcCurrNode.getNumber()),
                    Pair.onePair(tarCurrNode.getId(), tarCurrNode.getNumber()));
            // No user scheme means the rate comes from the account's exchange setting and the
            // change type's change way. The marker "hasCvtNumber" leaves the rate at 1. Any other
            // value is used as a rate number in the rate model.
            if (StringUtil.isEmpty(rateAnnexedNumber)) {
                IDNumberTreeNode changeNode = convertPath.queryDimMemNode(_ctx().getModelId(), "ChangeType");
                resultRate = ConvertUtil.getRate(accNode.getNumber(), changeNode.getNumber(),
                        ExchangeEnum.getExchangeEnumByIndex(accNode.getProperty("exchange")),
                        ChangewayEnum.getChangewayEnumByIndexkdec(changeNode.getProperty("changeway")), rateModel);
            } else if (!"hasCvtNumber".equals(rateAnnexedNumber)) {
                resultRate = rateModel.getRateByNumber(rateAnnexedNumber);
            }
            // Both lookups can yield null when the rate model has no such rate.
            if (resultRate == null) {
                //取不到汇率时以科目分录用汇率作为默认值
                resultRate = accRateValue;
            }
            // Zero is returned as is, which avoids dividing by it. A divide-type rate model is
            // inverted to 15 decimals, so a rate of 6.5 becomes 0.153846153846154.
            return BigDecimal.ZERO.compareTo(resultRate) == 0 ? resultRate
                    : (rateModel.isMultiply() ? resultRate : BigDecimal.ONE.divide(resultRate, 15, BigDecimal.ROUND_HALF_UP));
        } catch (Throwable t) {
            // Every failure, including the business exceptions thrown above, is rethrown with the
            // path's description prefixed to its message.
            log.error(t);
            throw new KDBizException(
                    String.format(ResManager.loadKDString("%1$s折算失败,失败原因为：%2$s", "AdjustConvertService_5",
                            "fi-bcm-business"), convertPath.getShowMsg(_ctx().getModelId()), t.getMessage()));
        }
    }

    private void checkConvertPathNotNull(AdjustConvertPathNode convertPath) {
        // All missing fields are collected first, so one message names every one of them; the set
        // prints as a bracketed list in no fixed order.
        Set<String> emptyFieldSet = new HashSet<>(5);
        if (!LongUtil.isvalidLong(convertPath.getSrcCurrency())) {
            emptyFieldSet.add(ResManager.loadKDString("源币别", "AdjustConvertService_7", "fi-bcm-business"));
        }
        if (!LongUtil.isvalidLong(convertPath.getTarCurrency())) {
            emptyFieldSet.add(ResManager.loadKDString("目标币别", "AdjustConvertService_8", "fi-bcm-business"));
        }
        if (!LongUtil.isvalidLong(convertPath.getCvtOrg())) {
            emptyFieldSet.add(ResManager.loadKDString("组织", "AdjustConvertService_9", "fi-bcm-business"));
        }
        if (!LongUtil.isvalidLong(convertPath.getDimComb().get("Account"))) {
            emptyFieldSet.add(ResManager.loadKDString("科目", "AdjustConvertService_10", "fi-bcm-business"));
        }
        if (!LongUtil.isvalidLong(convertPath.getDimComb().get("ChangeType"))) {
            emptyFieldSet.add(ResManager.loadKDString("变动类型", "AdjustConvertService_11", "fi-bcm-business"));
        }
        if (!emptyFieldSet.isEmpty()) {
            throw new KDBizException(
                    String.format(
                            ResManager.loadKDString("%s不能为空。", "AdjustConvertService_12", "fi-bcm-business"),
                            emptyFieldSet));
        }
    }

    /**
     * 查下有么有自定义的汇率方案，有的话则返回自定义方案字符串，不然就返回空
     */
    private String getUserDefindedRateNumber(AdjustConvertPathNode convertPath, Pair<Long, String> srcCur,
                                             Pair<Long, String> tarCur) {
        // Maps each dimension number to a one-element array holding the path's member number. Year
        // and Period are then set from the context and replace any dimension entries with those
        // numbers; duplicate dimension numbers would make toMap throw.
        Map<String, String[]> scopeMap = _ctx().getSctx().getDimensions().parallelStream()
                .collect(
                        Collectors.toMap(Dimension::getNumber, dimension -> new String[] {convertPath.getDimNumCombMap().get(dimension.getNumber())}));
        scopeMap.put("Year", new String[] {_ctx().getFyNum()});
        scopeMap.put("Period", new String[] {_ctx().getPeriodNum()});
        PairList<Long, String> path = new PairList<>();
        path.addPair(srcCur.p1, srcCur.p2);
        path.addPair(tarCur.p1, tarCur.p2);
        // The entity is looked up by the path's conversion org, so the scheme search uses the
        // entry's entity rather than the adjustment's.
        IDNumberTreeNode orgNode = BcmThreadCache.findNodeById(_ctx().getModelNum(), "Entity", convertPath.getCvtOrg());
        return ConvertServiceHelper.getUserDefindedRateNumber(path.toList(),
                Pair.onePair(_ctx.getModelId(), _ctx().getModelNum()),
                Pair.onePair(orgNode.getId(), orgNode.getNumber()),
                Pair.onePair(_ctx().getFyId(), _ctx().getFyNum()),
                Pair.onePair(_ctx().getPeriodId(), _ctx().getPeriodNum()),
                Pair.onePair(_ctx().getScenarioId(), _ctx().getScenariodNum()), scopeMap,
                getUserDefindedList());
    }

    /**
     * True means singleConvert converts the entry.
     */
    private boolean checkConvertAvailable(IDynamicObjectModel adjust, IDynamicObjectModel entry) {
        // Rows whose entryrowtype matches the diff test keep their amounts.
        if (AdjustConvertUtil.getDiffTest().test(entry.getInt("entryrowtype"))) {
            return false;
        }
        // An entry without a target currency has nothing to convert to.
        if (entry.getBaseDataId("currency") == 0) {
            return false;
        }
        Set<Long> mutiCurs;
        // A shared-source adjustment with no rate entered on the entry is converted when its
        // currency is not among the debit entity's multi-currency set. It then skips the scheme
        // check below.
        if (ElimRptAdjSourceTypeEnum.SHARE.getValue() == adjust.getInt("sourcetype")
                && AdjustConvertUtil.isBigDecimalEmpty(entry.getBigDecimal("rate"))
                && ((mutiCurs = this.multipleCurrencyTable.get(adjust.getString("bussnesstype"),
                adjust.getBaseDataId("entity"))) == null
                || !mutiCurs.contains(entry.getBaseDataId("currency")))) {
            return true; // 共享且 非多货币且非人为干预汇率，需要折算
        }
        // Otherwise an entry whose dimension members match a rate conversion setting scheme is
        // left unconverted.
        if (AdjustmentServiceHelper.searchSchemeByDimComb(getCombKey(entry), getRateCvtSetSchemes(), false) != null) {
            return false;
        }
        return true;
    }

    /**
     * Builds dimension number to member number for the entry, the key shape that
     * searchSchemeByDimComb matches against.
     */
    private Map<String, String> getCombKey(IDynamicObjectModel entry) {
        return _ctx().getSctx().getDimensions().stream().collect(Collectors.toMap(
                Dimension::getNumber,
                dimension -> BcmThreadCache.findNodeById(_ctx().getModelNum(),
                        dimension.getNumber(),
                        entry.getBaseDataId(dimension.getFieldmapped())).getNumber()));
    }

    public AdjustOperationContext _ctx() {
        return this._ctx;
    }


}
