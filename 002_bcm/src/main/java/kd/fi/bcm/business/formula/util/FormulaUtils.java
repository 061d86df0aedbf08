/*
 * Turns a formula description map into bcm_formulamultilingual records, and reads per-row model
 * data from a calculation context. genFormulamultilinguals walks PARAMSLIST in order. Each plain
 * text key becomes one record through the three-argument genFormulamuDy. Each entry of the "param"
 * array goes to genFormulamuDys, which emits a name record plus one record per item. Every record
 * stores its text as a zh_CN LocaleString under a dotted paramnumber key that starts with the
 * lowercased formula number. getModelData takes its row key from the last parameter of a ParamList
 * and looks it up in the INTR_FORMULA_CONTEXT_DATA property.
 */
package kd.fi.bcm.business.formula.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.param.ParamList;

/**
 * 提取公式相关的工具类
 *
 */
public class FormulaUtils {
    /**
     * List order sets the order of the output records; "param" must hold a JSONArray of
     * JSONObjects, while the other three keys must hold strings or the casts fail.
     */
    public static final List<String> PARAMSLIST = Arrays.asList("catalog", "name", "description", "param");
    private static final String ZHCN = "zh_CN";

    /**
     * 生成公式说明的多语言对象列表
     *
     * @param formula
     * @return
     */
    public static List<DynamicObject> genFormulamultilinguals(Map<String, Object> formula) {

        List<DynamicObject> formulamultilinguals = new ArrayList<>(10);
        // Locale.ENGLISH keeps lowercasing independent of the server's default locale; a missing
        // "number" entry throws NullPointerException here.
        String formulaNumber = ((String) formula.get("number")).toLowerCase(Locale.ENGLISH);

        for (String number : PARAMSLIST) {
            if (number.equals("param")) {
                // The map must contain "param", since a null array makes the for-each loop throw;
                // an empty array simply adds no records.
                JSONArray paramArray = (JSONArray) formula.get(number);

                for (Object param : paramArray) {
                    formulamultilinguals.addAll(genFormulamuDys(formulaNumber, (JSONObject) param));
                }
            } else {
                formulamultilinguals.add(genFormulamuDy(formulaNumber, number, (String) formula.get(number)));
            }
        }
        return formulamultilinguals;
    }


    /**
     * 创建公式说明多语言
     *
     * @param formulaNumber 公式编码
     * @param paramNumber   参数编码
     * @param value         多语言
     * @return
     */
    public static DynamicObject genFormulamuDy(String formulaNumber, String paramNumber, String value) {

        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("bcm_formulamultilingual");

        dy.set("number", formulaNumber);
        dy.set("name", new LocaleString(ZHCN, value));
        // For formula number "sum" and key "description", the stored paramnumber is
        // "sum.description".
        dy.set("paramnumber", String.join(".", formulaNumber, paramNumber));

        return dy;
    }


    /**
     * 创建公式参数类型多语言
     *
     * @param paramNumber 参数编码
     * @param value       值
     * @return
     */
    public static DynamicObject genFormulamuDy(String paramNumber, String value) {

        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("bcm_formulamultilingual");

        // Parameter-type records are not tied to a formula, so number is a single space and
        // paramnumber is stored exactly as given.
        dy.set("number", " ");
        dy.set("name", new LocaleString(ZHCN, value));
        dy.set("paramnumber", paramNumber);

        return dy;
    }


    /**
     * 生成公式参数对象列表
     *
     * @param formulaNumber
     * @param value
     * @return
     */
    public static List<DynamicObject> genFormulamuDys(String formulaNumber, JSONObject value) {

        List<DynamicObject> formulamultilinguals = new ArrayList<>(10);

        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("bcm_formulamultilingual");
        dy.set("number", formulaNumber);
        String pnumber = value.getString("number");
        String pname = value.getString("name");
        // For formula "sum" and parameter number "p1", this yields paramnumber "sum.p1.name",
        // holding the parameter's name text.
        dy.set("paramnumber", String.join(".", formulaNumber, String.join(".", pnumber, "name")));
        dy.set("name", new LocaleString(ZHCN, pname));
        formulamultilinguals.add(dy);

        JSONObject items = value.getJSONObject("items");
        if (items != null) {
            // Each item key k becomes "sum.p1.items.k" with its string value; when "items" is
            // absent only the name record is returned.
            items.keySet().forEach(key ->
                    formulamultilinguals.add(genFormulamuDy(formulaNumber, String.join(".", pnumber, "items", key), items.getString(key)))
            );
        }
        return formulamultilinguals;
    }

    /**
     * 从计算上下文的内部交易数据中按行键取模型数据
     *
     * @param ctx
     * @param paramList
     * @param modelNum
     * @param <T>
     * @return
     */
    public static <T> T getModelData(ICalContext ctx, ParamList paramList, String modelNum) {
        String rowKey = getRowKey(paramList);
        return getModelData(ctx, rowKey, modelNum);
    }

    public static <T> T getModelData(ICalContext ctx, String rowKey, String modelNum) {
        // Unchecked cast: the property must map row keys to maps of model number to value. Null is
        // returned when the property, the row or the model entry is missing.
        Map<String, Map<String, Object>> intrData = (Map<String, Map<String, Object>>) ctx.getProperty("INTR_FORMULA_CONTEXT_DATA");
        if (intrData != null) {
            Map<String, Object> rowData = intrData.get(rowKey);
            if (rowData != null) {
                return (T) rowData.get(modelNum);
            }
        }
        return null;
    }

    public static String getRowKey(ParamList paramList) {
        // The row key is the last parameter's toString; an empty ParamList makes the index -1, so
        // callers must pass at least one parameter.
        return paramList.get(paramList.size() - 1).toString();
    }

}
