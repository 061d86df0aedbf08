/*
 * Builds the in-memory formula catalog: when the class loads, the singleton reads the built-in
 * catalog and formula lists from resources, then appends catalogs and formulas from
 * ExternalFormulaLoader. Each formula becomes a flat string map, and its parameter numbers are
 * indexed by lowercase formula number. Built-in formulas are kept in uppercase for
 * isInternalFormula. redoReadConfig reruns the same reads.
 */
package kd.fi.bcm.business.formula.register;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.fi.bcm.business.util.ResourcesLoaderUtil;
import kd.fi.bcm.common.util.MapInitHelper;

/**
 * <h3>公式配置获取</h3>
 *
 */
public class FormulaConfig {

    public static final String formula_catalog_path = "bcmformula/rpt_formulas_catalog_list.json";

    public static final String formula_list_path = "bcmformula/rpt_formulas_list.json";

    public static final String formula_rptinv_list_path = "bcmformula/rptinv_formulas_list.json";

    public static final String formula_inv_list_path = "bcmformula/inv_formulas_list.json";

    public static final String formula_comadjust_path = "bcmformula/comadjust_formulas_list.json";

    /**
     * Created eagerly, so the first use of the class runs readConfig, including
     * ExternalFormulaLoader.loadExternalFormulaConfig.
     */
    private static FormulaConfig instance = new FormulaConfig();

    public static FormulaConfig getInstance() {
        return instance;
    }

    private FormulaConfig() {
        readConfig();
    }

    //公式分类，key number，value name
    private List<Map<String, String>> catalogList = new ArrayList<>();

    //公式列表，number，name，catalog(公式类型)，isSupportedBatch(是否支持批量取数)
    private List<Map<String, String>> formulaList = new ArrayList<>();

    //公式参数类型，key：公式number，value：参数number，list
    private Map<String, List<String>> formulaParamMap = new HashMap<>(16);

    // 标记哪些公式是内置公式
    private Set<String> internalFormulaSet = new HashSet<>();

    public List<Map<String, String>> getCatalogList() {
        return catalogList;
    }

    public List<Map<String, String>> getFormulaList() {
        return formulaList;
    }

    public Map<String, List<String>> getFormulaParamMap() {
        return formulaParamMap;
    }

    /**
     * 获取所有公式编码
     * 注意：公式编码全部小写
     */
    public Set<String> getFormulaNumberSet() {
        // Numbers are lowercased with the English locale, so two formulas that differ only in case
        // collapse into one entry.
        Set<String> numbers = new HashSet<>(16);
        for (Map<String, String> map : formulaList) {
            numbers.add(map.get("number").toLowerCase(Locale.ENGLISH));
        }
        return numbers;
    }

    private void readConfig() {
        readInnerConfig();
        readExternalConfig();
    }

    /**
     * 重新装配所有配置
     */
    public void redoReadConfig() {
        // Only the two lists are cleared. formulaParamMap entries are overwritten by put and
        // internalFormulaSet ignores repeats, so rereading refreshes them but never drops a
        // formula that has since disappeared.
        formulaList.clear();
        catalogList.clear();
        readConfig();
    }

    /**
     * 读取公式配置
     */
    private void readInnerConfig() {

        List<Map> formulaCatalogs = ResourcesLoaderUtil.getMapListFromResources(formula_catalog_path);
        for (Map formulaCatalog : formulaCatalogs) {
            String number = (String) formulaCatalog.get("number");
            String name = (String) formulaCatalog.get("name");
            catalogList.add(MapInitHelper.ofMap("number", number, "name", name));
        }

        List<Map> formulas = ResourcesLoaderUtil.getMapListFromResources(formula_list_path);
        readFormula(formulas, true);


        // Built-in formulas come from both the report list and the inv list, and all of them are
        // flagged as internal.
        formulas = ResourcesLoaderUtil.getMapListFromResources(formula_inv_list_path);
        readFormula(formulas, true);

    }

    private void readExternalConfig() {
        // External catalogs and formulas are appended after the built-in ones and are not added to
        // internalFormulaSet.
        ExternalFormulaLoader.getInstance().loadExternalFormulaConfig().forEach(cfg -> {
            cfg.getCatlogs().forEach(c -> catalogList.add(MapInitHelper.ofMap("number", c.getNumber(), "name", c.getName())));
            readFormula(cfg.getFormulas(), false);
        });
    }

    private void readFormula(List<Map> formulas, boolean isInternalFormula) {
        for (Map formula : formulas) {
            String number = (String) formula.get("number");
            String catalog = (String) formula.get("catalog");
            String name = (String) formula.get("name");
            String description = (String) formula.get("description");
            // String.valueOf turns a missing isSupportedBatch into the text null, while
            // isSupportFloat is true exactly when a floatParam entry is present.
            String isSupportedBatch = String.valueOf(formula.get("isSupportedBatch"));
            String isSupportFloat = String.valueOf(formula.get("floatParam") != null);
            formulaList.add(MapInitHelper.ofMap("number", number, "catalog", catalog, "name", name, "description", description, "isSupportedBatch", isSupportedBatch, "isSupportFloat", isSupportFloat));
            if (isInternalFormula) {
                internalFormulaSet.add(number.toUpperCase(Locale.ENGLISH));
            }

            // Only a JSON array under param is indexed, keeping each element's number in order; a
            // formula without one has no entry in formulaParamMap.
            if (formula.get("param") instanceof JSONArray) {
                JSONArray params = (JSONArray) formula.get("param");
                List<String> paramNumbers = params.stream().map(e -> ((JSONObject) e).get("number").toString()).collect(Collectors.toList());
                formulaParamMap.put(number.toLowerCase(), paramNumbers);
            }
        }
    }

    /**
     * The check ignores case because both the stored numbers and the query are uppercased with the
     * English locale.
     */
    public boolean isInternalFormula(String formulaName) {
        return internalFormulaSet.contains(formulaName.toUpperCase(Locale.ENGLISH));
    }

}
