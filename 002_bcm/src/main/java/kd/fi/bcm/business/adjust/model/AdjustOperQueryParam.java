/*
 * AdjustOperQueryParam collects the field names to load for adjustment headers ("bcm_rptadjust")
 * and their data rows ("bcm_rptadjustdata"). A caller can add fields explicitly. If none were
 * added, the first read fills the set, either from the dynamic type properties (when loadType is 3
 * or the load type is DataSetRow) or from the entity metadata. Fields registered as extra are
 * removed on every read. The load type and enum must be set before that first read, because a
 * filled set is never refilled.
 */
package kd.fi.bcm.business.adjust.model;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.dynamicObjectModel.AdjustLoadTypeEnum;
import kd.fi.bcm.common.util.DynUtils;

public class AdjustOperQueryParam {

    private long modelId;
    private final Set<String> adjustProperty=new HashSet<>(16);
    private final Set<String> adjustDataProperty=new HashSet<>(16);
    /**
     * These extra sets act as exclusions. Their names are subtracted from the matching field set
     * each time it is read.
     */
    private final Set<String> extraAdjustProperty=new HashSet<>(16);
    private final Set<String> extraAdjustDataProperty=new HashSet<>(16);
    private boolean isBatch;
    /**
     * 加载方式；为3时按动态类型属性取字段
     * */
    private int loadType=0;
    /**
     * 单据类型的动取调整用数据标识
     * */
    private AdjustLoadTypeEnum adjustLoadType=AdjustLoadTypeEnum.LoadNoFields;
    /**
     * 结构类型的动取调整用数据标识
     * */
    private AdjustLoadTypeEnum entryLoadType=AdjustLoadTypeEnum.LoadNoFields;

    public AdjustOperQueryParam(boolean isBatch, int loadType) {
        this.isBatch = isBatch;
        this.loadType = loadType;
    }


    /**
     * 调整参数的模型
     * */
    public AdjustOperQueryParam setModelId(long modelId) {
        this.modelId = modelId;
        return this;
    }

    public long getModelId() {
        return modelId;
    }

    public void addExtraAdjustField(String adjustField){
        extraAdjustProperty.add(adjustField);
    }

    public void addExtraAdjustDataField(String adjustDataField){
        extraAdjustDataProperty.add(adjustDataField);
    }

    public void addAdjustField(String adjustDataField){
        adjustProperty.add(adjustDataField);
    }

    public boolean hasAdjustField(){
        return !adjustProperty.isEmpty();
    }

    public void addEntryField(String adjustDataField){
        adjustDataProperty.add(adjustDataField);
    }

    public boolean hasEntryField(){
        return !adjustDataProperty.isEmpty();
    }

    /**
     * The set is joined with commas. For example, {"id", "number"} gives "id,number", though the
     * order is whatever the HashSet yields.
     */
    public String getAdjustFieldStr() {
        return String.join(",", getAdjustProperty());
    }

    /**
     * The set is filled only while it is empty, and the metadata branch keeps only fields with a
     * non-empty alias. The live set is returned, so a caller's changes persist. Extras added after
     * the first fill are still removed on the next call.
     */
    public Set<String> getAdjustProperty() {
        if (CollectionUtils.isEmpty(adjustProperty)) {
            if(loadType==3 || adjustLoadType == AdjustLoadTypeEnum.DataSetRow) {
            		adjustProperty.addAll(DynUtils.getDynamicTypeProperties("bcm_rptadjust"));
            }else{
            		adjustProperty.addAll(EntityMetadataCache.getDataEntityType("bcm_rptadjust")
							.getAllFields().entrySet().stream().filter(p->StringUtils.isNotEmpty(((IDataEntityProperty) p.getValue()).getAlias()))
							.map(Map.Entry::getKey).collect(
									Collectors.toSet()));
            }
        }
        adjustProperty.removeAll(extraAdjustProperty);
        return adjustProperty;
    }

    public String getEntryFieldStr() {
        return String.join(",", getAdjustDataProperty());
    }

    public Set<String> getAdjustDataProperty() {
        if (CollectionUtils.isEmpty(adjustDataProperty)) {
            // This uses the same choice as getAdjustProperty but is driven by entryLoadType. The
            // metadata branch takes every field of "bcm_rptadjustdata" with no alias filter.
            if(loadType==3 || entryLoadType == AdjustLoadTypeEnum.DataSetRow) {
            		adjustDataProperty.addAll(DynUtils.getDynamicTypeProperties("bcm_rptadjustdata"));
            }else{
                adjustDataProperty.addAll(EntityMetadataCache
                        .getDataEntityType("bcm_rptadjustdata").getAllFields().keySet());
            }
        }
        adjustDataProperty.removeAll(extraAdjustDataProperty);
        return adjustDataProperty;
    }

    public boolean isBatch() {
        return isBatch;
    }

    public void setBatch(boolean batch) {
        isBatch = batch;
    }

    public int getLoadType() {
        return loadType;
    }

    public void setLoadType(int loadType) {
        this.loadType = loadType;
    }

    public void setAdjustLoadType(AdjustLoadTypeEnum adjustLoadType) {
        this.adjustLoadType = adjustLoadType;
    }

    public void setEntryLoadType(AdjustLoadTypeEnum entryLoadType) {
        this.entryLoadType = entryLoadType;
    }

    public AdjustLoadTypeEnum getAdjustLoadType() {
        return adjustLoadType;
    }

    public AdjustLoadTypeEnum getEntryLoadType() {
        return entryLoadType;
    }
}
