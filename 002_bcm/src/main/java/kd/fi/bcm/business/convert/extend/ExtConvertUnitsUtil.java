/*
 * Filters a batch of extended-model conversion units and groups the surviving organizations by
 * extended model. The constructor loads, in this order, the ExtendsModel objects, the merge and
 * period statuses, and the exchange rates. Status loading takes the base data and target currency
 * from the first unit, so all units are expected to share them. getEffectiveExtConvertBaseUnit
 * then drops units whose period is closed or whose PcFlow is submitted, and groupByExtModelOrgs
 * builds on that filtered list.
 */
package kd.fi.bcm.business.convert.extend;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.convert.ctx.SimpleVo;
import kd.fi.bcm.business.convert.query.BaseData;
import kd.fi.bcm.business.convert.query.ExchangeQueryHelper;
import kd.fi.bcm.business.extdata.ExtDataUtil;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.mergecontrol.MergeStatusHelper;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.util.CollectionUtil;

/**
 * description:扩展模型折算维度
 **/
public class ExtConvertUnitsUtil{
    /**
     * The list passed to the constructor is kept as is and pruned in place by
     * getEffectiveExtConvertBaseUnit, so it must support removal, and the caller sees the
     * removals.
     */
    private final List< ExtConvertBaseUnit> extConvertBaseUnits;
    private Map<Long , ExtendsModel> extendsModelMap;

    /**
     * Stays FALSE when there are no units or CM012 is off, and then every period check passes.
     */
    private Boolean isPeriodOpenValid = Boolean.FALSE;
    private final Map<String, Boolean> periodMap = new HashMap(16);
    private Map<Long, McStatus> statusMap;

    public ExtConvertUnitsUtil(List<ExtConvertBaseUnit> extConvertBaseUnits) {
        this.extConvertBaseUnits = extConvertBaseUnits;
        this.initExtModels();
        this.initStatus();
        this.initRateData();
    }

    /**
     * 过滤无效的ExtConvertBaseUnit
     * @return
     */
    public List<ExtConvertBaseUnit> getEffectiveExtConvertBaseUnit() {
        // A unit is dropped when its org period is not open or, failing that, when its merge
        // status reports PcFlow as submitted.
        this.extConvertBaseUnits.removeIf(s -> {
            if (!this.getOrgPeriodStatusByNum(s.getOrg().number)){
                return true;
            }
            return  this.getOrgCvtCurrencyStatusById(s.getOrg().id);
        });
        return this.extConvertBaseUnits;
    }

    /**
     * 组装扩展-组织映射
     * @return
     */
    public Map<SimpleVo,Collection<SimpleVo>> groupByExtModelOrgs() {
        // HashMultimap keeps one entry per model and org pair, so units (org1, [m1, m2]) and
        // (org2, [m1]) give m1 to {org1, org2} and m2 to {org1}.
        Multimap<SimpleVo, SimpleVo> extModelOrgs = HashMultimap.create();
        this.getEffectiveExtConvertBaseUnit().forEach(s-> s.getExtModels().forEach(v->  extModelOrgs.put(v,s.getOrg())));
        return extModelOrgs.asMap();
    }

    /**
     * 获取目标币种
     * @return
     */
    public String getTargetCurrency(){
        if (extConvertBaseUnits == null || extConvertBaseUnits.isEmpty()) {
            return "";
        }
        return extConvertBaseUnits.get(0).getTargetCurrency();
    }

    /**
     * 获取基础数据
     * @return
     */
    public BaseData getBaseData(){
        if (extConvertBaseUnits == null || extConvertBaseUnits.isEmpty()) {
            return BaseData.EMPTY_BASEDATA;
        }
        return extConvertBaseUnits.get(0).getBaseData();
    }

    /**
     * 初始化扩展模型
     */
    private void initExtModels() {
        if (extConvertBaseUnits == null || extConvertBaseUnits.isEmpty()) {
            return;
        }
        Set<SimpleVo> extModels = new HashSet(16);
        extConvertBaseUnits.forEach(s-> {
            extModels.addAll(s.getExtModels());
        });
        Set<Long> extModelIds = extModels.stream().map(s->s.id).collect(Collectors.toSet());
        this.extendsModelMap = ExtDataUtil.initExtendsModels(extModelIds);
    }

    public ExtendsModel getExtModelById(Long extModelId){
        // An id with no loaded model, or a call made before any model was loaded, yields a new
        // ExtendsModel for that id, and that model is not stored in the map.
        if(this.extendsModelMap == null || this.extendsModelMap.get(extModelId) == null){
            return new ExtendsModel(extModelId);
        }
        return this.extendsModelMap.get(extModelId);
    }

    /**
     * 初始化合并状态与期间状态
     */
    private void initStatus(){
        if (extConvertBaseUnits == null || extConvertBaseUnits.isEmpty()) {
            return;
        }

        BaseData baseData = this.getBaseData();
        Long modelId = baseData.getModel().id;
        Long sceneId = baseData.getScene().id;
        Long periodId = baseData.getPeriod().id;
        Long fyId = baseData.getYear().id;

        Set<String> orgNums = extConvertBaseUnits.stream().map(s -> s.getOrg().number).collect(Collectors.toSet());
        Set<Long> orgIds = extConvertBaseUnits.stream().map(s -> s.getOrg().id).collect(Collectors.toSet());

        this.statusMap = MergeStatusHelper.batchGetMcStatus(modelId, sceneId, fyId, periodId, orgIds, this.getTargetCurrency());

        this.isPeriodOpenValid = ConfigServiceHelper.getBoolParam(modelId, "CM012");
        if (!isPeriodOpenValid){
            return;
        }

        // The text before the first semicolon of each returned key is taken as the org number; a
        // later key with the same prefix overwrites an earlier one.
        Map<String, Boolean> originPeriodMap = PeriodSettingHelper.batchCheckPeriodStatus2(modelId,
                orgNums, Sets.newHashSet(sceneId), Sets.newHashSet(fyId), Sets.newHashSet(periodId),"datastatus");
        originPeriodMap.forEach((k, v) -> {
            String[] keys = k.split("\\;");
            this.periodMap.put(keys[0], v);
        });
    }

    /**
     * 初始化汇率信息
     */
    private void initRateData() {
        if (extConvertBaseUnits == null || extConvertBaseUnits.isEmpty()) {
            return;
        }

        BaseData baseData = this.getBaseData();
        Set<SimpleVo> orgs = new HashSet<>(extConvertBaseUnits.size());
        extConvertBaseUnits.forEach(s-> orgs.add(s.getOrg()));

        if (CollectionUtil.isEmpty(orgs)) {
            return;
        }

        // Exchange rate data is requested for the distinct organizations with the shared base data
        // and two new empty lists.
        ExchangeQueryHelper.getMultiRateDatas(baseData, orgs, new ArrayList(), new ArrayList());
    }


    /**
     * 从缓存中获取组织期间状态
     * @param orgNum
     * @return
     */
    public Boolean getOrgPeriodStatusByNum(String orgNum) {
        if (!this.isPeriodOpenValid){
            return Boolean.TRUE;
        }
        Boolean result = this.periodMap.get(orgNum);
        // When the check is on, an org absent from the period query counts as not open.
        return result == null? Boolean.FALSE:result;
    }

    /**
     * 从缓存中获取审批流状态
     * @param orgId
     * @return
     */
    public Boolean getOrgCvtCurrencyStatusById(Long orgId) {
        McStatus status = this.statusMap.get(orgId);
        // TRUE means the unit is excluded; a missing status counts as not submitted.
        if (status != null  && status.getPcFlow().isSubmit()) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }
}
