/*
 * Describes one conversion job: a base data snapshot (model, scene, year, period), an
 * organization, a process and a target currency, with equality over all four fields. Both
 * constructors set the same four fields; the second one first resolves the scene, year and period
 * nodes from their numbers.
 */
package kd.fi.bcm.business.convert.extend;

import java.util.Objects;

import kd.fi.bcm.business.convert.ctx.SimpleVo;
import kd.fi.bcm.business.convert.query.BaseData;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * description: 折算维度
 **/
public class ConvertBaseUnit {
    private BaseData baseData;
    private SimpleVo org;
    private String targetCurrency;
    private String process;

    public ConvertBaseUnit(BaseData baseData, SimpleVo org,String process, String targetCurrency) {
        this.baseData = baseData;
        this.org = org;
        this.process = process;
        this.targetCurrency = targetCurrency;
    }

    /**
     * The model id is turned into a model number, and the scene, year and period numbers are
     * looked up inside that model to build the BaseData.
     */
    public ConvertBaseUnit(Long modelId, String sceneNum, String fyNum, String periodNum, SimpleVo org,String process,String orginCurrency,String targetCurrency) {
        String modelNum = MemberReader.findModelNumberById(modelId);
        IDNumberTreeNode sceneNode = MemberReader.findScenaMemberByNum(modelNum, sceneNum);
        IDNumberTreeNode fyNode = MemberReader.findFyMemberByNum(modelNum, fyNum);
        IDNumberTreeNode periodNode = MemberReader.findPeriodMemberByNum(modelNum, periodNum);

        this.baseData = new BaseData(modelId, sceneNode, fyNode, periodNode);
        this.org = org;
        this.process = process;
        this.targetCurrency = targetCurrency;
    }

    public SimpleVo getOrg() {
        return org;
    }

    public String getTargetCurrency() {
        return targetCurrency;
    }

    public String getProcess() {
        return process;
    }

    /**
     * The hash is taken from one string that joins the base data, org, process and currency text.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(baseData.toString()+org+process+targetCurrency);
    }

    /**
     * Two units match when base data, org, process and target currency are all equal; SimpleVo
     * compares the org by number and id.
     */
    @Override
    public boolean equals(Object obj) {
        if(obj instanceof ConvertBaseUnit) {
            ConvertBaseUnit other = (ConvertBaseUnit) obj;
            return Objects.equals(other.baseData, this.baseData)
                    && Objects.equals(other.org, this.org)
                    && Objects.equals(other.process, this.process)
                    && Objects.equals(other.targetCurrency, this.targetCurrency);
        }
        return super.equals(obj);
    }

    public BaseData getBaseData() {
        return baseData;
    }
}
