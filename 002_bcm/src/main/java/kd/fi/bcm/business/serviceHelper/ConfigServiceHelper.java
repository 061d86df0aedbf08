package kd.fi.bcm.business.serviceHelper;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.LocalCacheHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.config.SamePeriodLastYearVo;
import kd.fi.bcm.common.config.SceneSettingVo;
import kd.fi.bcm.common.enums.config.ChildConfigEnum;

/**
 * 模型参数与全局参数 (bcm_configsetting). A model parameter is the row of the model with the
 * parameter number; a global parameter is the row of model 0. The value is the config text ("1" or
 * "true" for on); child parameters are the rows of its entry by business type, and the
 * organisations excepted from a parameter are the rows of its dentity entry. Further settings of a
 * parameter are kept as JSON in its json field.
 */
public class ConfigServiceHelper {

    private static final String ENTITY = "bcm_configsetting";

    private static final String ADJUST_BALANCE = "adjustBalance";

    private static final String ADJUST_CONTINUE_TYPE = "adjustContinueType";

    private static final String HW_APP = "isHwApp";

    private ConfigServiceHelper() {
    }

    /**
     * For example, model 12 and CM004 give "ConfigServiceHelper_config_12_CM004".
     */
    private static String configCacheKey(Object modelId, String number) {
        return ConfigServiceHelper.class.getSimpleName() + "_config_" + modelId + "_" + number;
    }

    private static DynamicObject findConfig(long modelId, String number) {
        return QueryServiceHelper.queryOne(ENTITY, "id,number,config,json",
                new QFilter[] {new QFilter("model", QCP.equals, modelId), new QFilter("number", QCP.equals, number)});
    }

    /**
     * A Boolean is taken as is. Text is on only for "1" or "true" in any case after trimming, so
     * "0", "yes" or "" are off.
     */
    private static boolean isOn(Object config) {
        if (config == null) {
            return false;
        }
        if (config instanceof Boolean) {
            return (Boolean) config;
        }
        String s = config.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    /**
     * 模型布尔参数
     */
    public static boolean getBoolParam(Long modelId, String number) {
        // A null model is off without any query.
        if (modelId == null) {
            return false;
        }
        // A missing row is cached as false like any value. A row added later is seen only after
        // cacheIt or once the cache drops the key.
        Boolean value = GlobalCacheServiceHelper.getOrLoadFromCommonCache(configCacheKey(modelId, number), () -> {
            DynamicObject config = findConfig(modelId, number);
            return config != null && isOn(config.getString("config"));
        });
        return Boolean.TRUE.equals(value);
    }

    /**
     * 模型布尔参数, the model given by its number; the value is kept in the local cache under
     * "ConfigServiceHelpergetBoolParam_" + model number + parameter number.
     */
    public static boolean getBoolParam(String modelNum, String number) {
        if (modelNum == null) {
            return false;
        }
        // For example, model "M01" and parameter "CM004" give
        // "ConfigServiceHelpergetBoolParam_M01CM004".
        String key = ConfigServiceHelper.class.getSimpleName() + "getBoolParam_" + modelNum + number;
        // This local cache is separate from the common cache, so cacheIt does not change a value
        // already held here.
        Boolean value = LocalCacheHelper.get(key, Boolean.class);
        if (value == null) {
            value = getBoolParam(MemberReader.findModelIdByNum(modelNum), number);
            LocalCacheHelper.put(key, value);
        }
        return value;
    }

    /**
     * Puts a parameter value into the config cache, for readers of {@link #getBoolParam(Long, String)}.
     */
    public static void cacheIt(long modelId, String number, Object value) {
        // The value is stored through isOn, so a Boolean or its text ("1", "true") both work.
        GlobalCacheServiceHelper.getCommonCache().put(configCacheKey(modelId, number), isOn(value));
    }

    /**
     * 全局布尔参数 (the row of model 0)
     */
    public static boolean getGlobalBoolParam(String number) {
        // Global parameters are the rows of model 0.
        return getBoolParam(0L, number);
    }

    /**
     * 模型文本参数; empty when the parameter is not set.
     */
    public static String getStringParam(Long modelId, String number) {
        // A null model or a row without a config gives "", never null.
        DynamicObject config = modelId == null ? null : findConfig(modelId, number);
        if (config == null || config.getString("config") == null) {
            return "";
        }
        return config.getString("config");
    }

    /**
     * 不区分模型的文本参数; empty when the parameter is not set.
     */
    public static String getStringParamNoModel(String number) {
        // The filter has only the number, so it matches rows of any model.
        DynamicObject config = BusinessDataServiceHelper.loadSingleFromCache(ENTITY, "config",
                new QFilter[] {new QFilter("number", QCP.equals, number)});
        if (config != null && config.getString("config") != null) {
            return config.getString("config");
        }
        return "";
    }

    /**
     * 子参数: the child parameter of a parameter by its business type; without a stored child the
     * preset value of {@link ChildConfigEnum} applies.
     */
    public static boolean getBoolChildParam(long modelId, String number, String businessType) {
        DynamicObject config = BusinessDataServiceHelper.loadSingle(ENTITY, "id,number,entryentity",
                new QFilter[] {new QFilter("model", QCP.equals, modelId), new QFilter("number", QCP.equals, number)});
        if (config != null) {
            // The first child row with the business type decides, and a stored child overrides the
            // preset.
            for (DynamicObject child : config.getDynamicObjectCollection("entryentity")) {
                if (businessType.equals(child.getString("businesstype"))) {
                    return isOn(child.get("config"));
                }
            }
        }
        // The preset applies only when no stored child has the business type, including when the
        // parameter row is missing.
        for (ChildConfigEnum e : ChildConfigEnum.getValuesByConfigNumber(number)) {
            if (businessType.equals(e.getBusinesstypevalue())) {
                return e.isConfig();
            }
        }
        // False when neither a stored child nor a preset has the business type.
        return false;
    }

    /**
     * A parameter with the numbers of the organisations excepted from it: (on, excepted orgs).
     */
    public static Pair<Object, Set<String>> getCfgWithExpOrg(long modelId, String number) {
        DynamicObject config = BusinessDataServiceHelper.loadSingle(ENTITY, "id,number,config,dentity",
                new QFilter[] {new QFilter("model", QCP.equals, modelId), new QFilter("number", QCP.equals, number)});
        if (config == null) {
            // The empty set here is immutable, so callers must not add to it.
            return Pair.onePair(Boolean.FALSE, Collections.emptySet());
        }
        Set<String> orgs = new LinkedHashSet<>();
        config.getDynamicObjectCollection("dentity").forEach(d -> {
            String num = d.getString("num");
            // Blank numbers are skipped. The linked set keeps entry order and drops duplicates.
            if (num != null && !num.isEmpty()) {
                orgs.add(num);
            }
        });
        return Pair.onePair(isOn(config.getString("config")), orgs);
    }

    /**
     * CM004 (check the reconciliation before commit) with the organisations it does not check.
     */
    public static Pair<Object, Set<String>> getConfigOfCMO04(long modelId) {
        return getCfgWithExpOrg(modelId, "CM004");
    }

    /**
     * CM044 (merge start control) with its scene settings, kept as a JSON list in the json field.
     */
    public static Pair<Boolean, List<SceneSettingVo>> getCM044SceneSetting(long modelId) {
        DynamicObject config = findConfig(modelId, "CM044");
        if (config == null) {
            return Pair.onePair(false, new ArrayList<>());
        }
        String json = config.getString("json");
        // Blank JSON gives an empty list that can be changed.
        List<SceneSettingVo> settings = json == null || json.trim().isEmpty() ? new ArrayList<>()
                : JSON.parseArray(json, SceneSettingVo.class);
        return Pair.onePair(isOn(config.getString("config")), settings);
    }

    /**
     * CM056 (same period of last year): the scenario and period pairs with the period that stands
     * for the same period of the last year, kept as a JSON list in the json field.
     */
    public static List<SamePeriodLastYearVo> getCM056Config(long modelId) {
        DynamicObject config = findConfig(modelId, "CM056");
        if (config == null) {
            return new ArrayList<>();
        }
        String json = config.getString("json");
        return json == null || json.trim().isEmpty() ? new ArrayList<>() : JSON.parseArray(json, SamePeriodLastYearVo.class);
    }

    /**
     * The period standing for the same period of last year of the scenario's period, after CM056;
     * null when none is set.
     */
    public static String getExchangePeriodForLastYear(long modelId, String sceneNum, String periodNum) {
        for (SamePeriodLastYearVo vo : getCM056Config(modelId)) {
            // A null scene or period never matches, so the result is null.
            if (sceneNum != null && sceneNum.equals(vo.getSceario()) && periodNum != null && periodNum.equals(vo.getCurrentPeriod())) {
                return vo.getExchangePeriod();
            }
        }
        return null;
    }

    /**
     * 调整分录借贷平衡容差: the largest difference of debit and credit an adjustment may keep;
     * zero when not set.
     */
    public static BigDecimal getAdjustBalance(long modelId) {
        String value = getStringParam(modelId, ADJUST_BALANCE);
        // Blank text means zero tolerance.
        if (value.trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        // The sign is dropped, so "-0.5" gives 0.5. Text that is not a number throws
        // NumberFormatException.
        return new BigDecimal(value.trim()).abs();
    }

    /**
     * 调整分录结转方式: 0 ordinary, 1 automatic linkage, 2 manual linkage; empty when not set.
     */
    public static String getAdjustContinueType(long modelId) {
        // Surrounding spaces are removed, so " 1" compares as "1".
        return getStringParam(modelId, ADJUST_CONTINUE_TYPE).trim();
    }

    /**
     * Whether the application runs with the HW extension (global parameter isHwApp).
     */
    public static boolean isHwApp() {
        return getGlobalBoolParam(HW_APP);
    }
}
