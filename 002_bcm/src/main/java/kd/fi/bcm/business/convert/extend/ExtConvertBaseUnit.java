/*
 * Mutable holder for one extended-model conversion job: base data, organization, process, origin
 * and target currency, and a list of extended models. ExtConvertUnitsUtil reads the org, target
 * currency, base data and model list from it to build its filters and groupings.
 */
package kd.fi.bcm.business.convert.extend;

import java.util.List;

import kd.fi.bcm.business.convert.ctx.SimpleVo;
import kd.fi.bcm.business.convert.query.BaseData;

/**
 * description: 扩展模型折算维度
 **/
public class ExtConvertBaseUnit {
    /**
     * 基础数据：模型、场景、财年、期间、
     */
    private BaseData baseData;
    /**
     * 经营实体
     */
    private SimpleVo org;
    /**
     * 原始币种
     */
    private  String orginCurrency;

    /**
     * ExtConvertUnitsUtil reads this only from the first unit, using it as the currency for the
     * merge status query.
     */
    private String targetCurrency;

    /**
     * Each entry becomes a key in the extended-model-to-org grouping, and its id is used to load
     * the ExtendsModel.
     */
    private  List<SimpleVo> extModels;

    private String process;

    public ExtConvertBaseUnit(BaseData baseData, SimpleVo org,String process, String orginCurrency, String targetCurrency,List<SimpleVo> extModels) {
        this.baseData = baseData;
        this.org = org;
        this.process = process;
        this.orginCurrency = orginCurrency;
        this.targetCurrency = targetCurrency;
        this.extModels = extModels;
    }

    public SimpleVo getOrg() {
        return org;
    }

    public void setOrg(SimpleVo org) {
        this.org = org;
    }

    public String getOrginCurrency() {
        return orginCurrency;
    }

    public void setOrginCurrency(String orginCurrency) {
        this.orginCurrency = orginCurrency;
    }

    public String getTargetCurrency() {
        return targetCurrency;
    }

    public void setTargetCurrency(String targetCurrency) {
        this.targetCurrency = targetCurrency;
    }

    public List<SimpleVo> getExtModels() {
        return extModels;
    }

    public void setExtModels(List<SimpleVo> extModels) {
        this.extModels = extModels;
    }

    public BaseData getBaseData() {
        return baseData;
    }

    public void setBaseData(BaseData baseData) {
        this.baseData = baseData;
    }

    public String getProcess() {
        return process;
    }

    public void setProcess(String process) {
        this.process = process;
    }
}
