/*
 * Collects the parameters for dispatching one external formula and turns them into a JSON string.
 * The String constructor reads the formula's registered config, taking its number as the name and
 * each param entry's number as a parameter name. The adders and setters then store per-formula
 * arguments keyed by UUID, plus common, reference, floating-dimension and assist-dimension data.
 * toJson writes these under keys also declared in FormulaConstants.
 */
package kd.fi.bcm.business.formula.dispatch;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashMultimap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.business.formula.register.ExternalFormulaLoader;

/**
 * description: 自定义参数
 */
public class DispatchParams {
    /**
     * 空构造函数
     */
    public DispatchParams(){ }

    /**
     * 公式重载构造函数
     * @param formulaName 外部公式名称
     */
    public DispatchParams(String formulaName){
        Map formulaConfig = ExternalFormulaLoader.getInstance().getFormulaConfig(formulaName);
        // The config must carry a number entry and a param list whose entries each carry a number;
        // a later setFormulaName call overwrites the name taken here.
        String caseformulaName = formulaConfig.get("number").toString();
        //默认填充为外部公式名称
        this.formulaName = caseformulaName;
        List<Map> paramList = (List) formulaConfig.get("param");
        for (Map param : paramList) {
            formulaParamNames.add(param.get("number").toString());
        }
    }

    /**
     * 公式默认为外部公式名称
     */
    protected String formulaName;

    public void setFormulaName(String formulaName) {
        this.formulaName = formulaName;
    }

    /**
     * Starts empty; the String constructor appends to it, while setFormulaParamNames replaces the
     * list outright.
     */
    private List<String> formulaParamNames = new ArrayList<>(10);

    public void setFormulaParamNames(List<String> formulaParamNames) {
        this.formulaParamNames = formulaParamNames;
    }

    /**
     * 外部公式+表达式参数
     */
    private Map<String, List<Object>> paramMap = new HashMap<>();

    public void addFormulaParam(String formulaUuid, List<Object> params) {
        // One argument list per formula UUID; adding again under the same UUID replaces the
        // earlier list.
        paramMap.put(formulaUuid, params);
    }

    /**
     * 通用外部公式参数
     */
    private Map<String, Object> commParam;

    public void addCommonParam(Map<String, Object> commParam) {
        // The caller's map itself is kept, so toJson's later write of formulaParamNames lands in
        // that same map.
        this.commParam = commParam;
    }

    /**
     * 外部参照、函数参数
     */
    private Map<String, Set<String>> refParam;

    public void addRefParam(Map<String, Set<String>> refParam) {
        this.refParam = refParam;
    }

    /**
     * 通用辅助维度
     */
    private HashMultimap<String, String> commonAssistDim;

    public void addCommonAssistDim(HashMultimap<String, String> commonAssistDim) {
        this.commonAssistDim = commonAssistDim;
    }

    /**
     * 动态维度参数
     */
    private Map<String, Set<String>> floatParam;

    public Map<String, Set<String>> getFloatParam() {
        return floatParam;
    }

    public void setFloatParam(Map<String, Set<String>> floatParam) {
        this.floatParam = floatParam;
    }

    public String toJson() {
        JSONObject objJson = new JSONObject();
        objJson.put("formulaName", this.formulaName);
        objJson.put("param", this.paramMap);
        if (commParam != null) {
            // Parameter names travel inside commParam, so they are left out of the JSON when no
            // common map was set.
            commParam.put("formulaParamNames", this.formulaParamNames);
            objJson.put("commParam", commParam);
        }

        objJson.put("ref_param", refParam);
        objJson.put("float_param", floatParam);
        objJson.put("commonAssistDim", commonAssistDim);
        return objJson.toJSONString();
    }

    /**
     * 获取公式名称
     */
    public String getFormulaName() {
        return formulaName;
    }
}
