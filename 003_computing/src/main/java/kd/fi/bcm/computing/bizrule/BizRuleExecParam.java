package kd.fi.bcm.computing.bizrule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.enums.rule.BizRuleExecuteTypeEnum;

/**
 * 业务规则执行参数：体系、要执行的规则（id, 脚本）、公共维度参数和执行方式。
 */
public class BizRuleExecParam {

    private final String modelNum;

    /**
     * setBizRuleList keeps the caller's list itself, so later calls to addBizRuleList add to that
     * list.
     */
    private List<Pair<Long, String>> bizRuleList = new ArrayList<>(16);

    /**
     * Created with the object and never replaced; callers fill it through getCommonParam.
     */
    private final CommonParam commonParam = new CommonParam();

    /**
     * Runs all rules unless set otherwise.
     */
    private BizRuleExecuteTypeEnum executeType = BizRuleExecuteTypeEnum.ALL;

    private String paperTemplateNumber;

    private String calcTypeWay;

    public BizRuleExecParam(String modelNum) {
        this.modelNum = modelNum;
    }

    public String getModelNum() {
        return modelNum;
    }

    public List<Pair<Long, String>> getBizRuleList() {
        return bizRuleList;
    }

    public void setBizRuleList(List<Pair<Long, String>> bizRuleList) {
        this.bizRuleList = bizRuleList;
    }

    public void addBizRuleList(Pair<Long, String> bizRule) {
        this.bizRuleList.add(bizRule);
    }

    public CommonParam getCommonParam() {
        return commonParam;
    }

    /**
     * Members of one dimension that the rule runs over besides the common parameters, as given by
     * the scope of a calling rule.
     */
    public void addExternalCommParams(String dimNumber, String... members) {
        commonParam.addExternalCommParams(dimNumber, members);
    }

    public BizRuleExecuteTypeEnum getExecuteType() {
        return executeType;
    }

    public void setExecuteType(BizRuleExecuteTypeEnum executeType) {
        this.executeType = executeType;
    }

    public String getPaperTemplateNumber() {
        return paperTemplateNumber;
    }

    public void setPaperTemplateNumber(String paperTemplateNumber) {
        this.paperTemplateNumber = paperTemplateNumber;
    }

    public String getCalcTypeWay() {
        return calcTypeWay;
    }

    public void setCalcTypeWay(String calcTypeWay) {
        this.calcTypeWay = calcTypeWay;
    }

    /**
     * These read the common parameter of a preset dimension, and give null when it is not set.
     */
    public String getEntityNumber() {
        return commonParam.getNumber(PresetConstant.ENTITY_DIM);
    }

    public String getFyNumber() {
        return commonParam.getNumber(PresetConstant.FY_DIM);
    }

    public String getPeriodNumber() {
        return commonParam.getNumber(PresetConstant.PERIOD_DIM);
    }

    public String getScenarioNumber() {
        return commonParam.getNumber(PresetConstant.SCENE_DIM);
    }

    public String getCurrencyNumber() {
        return commonParam.getNumber(PresetConstant.CURRENCY_DIM);
    }

    /**
     * 公共维度参数：维度编码到（成员id, 成员编码），按加入顺序保存；外部参数为维度编码到成员编码列表。
     */
    public static class CommonParam {

        private final Map<String, Pair<Long, String>> commonParamPairs = new LinkedHashMap<>(8);

        private final Map<String, List<String>> externalCommParams = new LinkedHashMap<>(4);

        public CommonParam addCommonParamPair(String dimNumber, Long memberId, String memberNumber) {
            // A repeated dimension replaces the earlier pair but keeps that dimension's original
            // position.
            commonParamPairs.put(dimNumber, Pair.onePair(memberId, memberNumber));
            return this;
        }

        public CommonParam addAllCommonParamPair(Map<String, Pair<Long, String>> pairs) {
            if (pairs != null) {
                // A null map is ignored; entries for dimensions already present overwrite them.
                commonParamPairs.putAll(pairs);
            }
            return this;
        }

        public Map<String, Pair<Long, String>> getCommonParamPairs() {
            return commonParamPairs;
        }

        public CommonParam addExternalCommParams(String dimNumber, String... members) {
            // Repeated calls for one dimension accumulate members, and duplicates are kept.
            externalCommParams.computeIfAbsent(dimNumber, k -> new ArrayList<>()).addAll(Arrays.asList(members));
            return this;
        }

        public Map<String, List<String>> getExternalCommParams() {
            return externalCommParams;
        }

        String getNumber(String dimNumber) {
            Pair<Long, String> pair = commonParamPairs.get(dimNumber);
            return pair == null ? null : pair.p2;
        }

        /**
         * Reads e.g. "Entity:E01,Year:FY2023,Period:M_M01", followed by the external members.
         */
        @Override
        public String toString() {
            StringJoiner sj = new StringJoiner(",");
            commonParamPairs.forEach((dim, pair) -> sj.add(dim + ":" + pair.p2));
            // External members print as a list, e.g. "Account:[A, B]".
            externalCommParams.forEach((dim, members) -> sj.add(dim + ":" + members));
            return sj.toString();
        }
    }
}
