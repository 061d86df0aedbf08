/*
 * Holds the members a formula calculation runs against in one string-keyed map. Each number or id
 * getter delegates to number() or id(), which read the map first. On a miss they look the member
 * up in the model through MemberReader under getCubeNumber(), then write the result back, so later
 * calls skip the lookup. The cube number and model id resolve each other the same way. Beside the
 * map sit the service, data providers and hooks that callers set before a run; these are plain
 * fields with no lookup.
 */
package kd.fi.bcm.business.formula.calculate.ctx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.IExternalDataProvider;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.value.ICollectResultHandle;
import kd.fi.bcm.business.formula.model.value.ICollectStableResultHandle;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;

/**
 * The calculation context. Members are kept as properties: numbers under the lower-case dimension
 * number ("entity", "year", "period", "scenario", "currency", "process"), ids under "modelId",
 * "orgId", "yearId", "periodId", "scenarioId", "currencyId"; a member given only by number or only
 * by id is looked up in the model when the other is asked for.
 */
public class CalContext implements ICalContext {

    public static final String CUBE = "cube";
    public static final String ENTITY = "entity";
    public static final String YEAR = "year";
    public static final String PERIOD = "period";
    public static final String SCENARIO = "scenario";
    public static final String CURRENCY = "currency";
    public static final String PROCESS = "process";
    public static final String MODEL_ID = "modelId";
    public static final String ORG_ID = "orgId";
    public static final String YEAR_ID = "yearId";
    public static final String PERIOD_ID = "periodId";
    public static final String SCENARIO_ID = "scenarioId";
    public static final String CURRENCY_ID = "currencyId";
    /**
     * Key under which getBpNumber2Id caches its process-number-to-id map; a map stored here
     * beforehand through setProperty is used as it is.
     */
    public static final String BP_NUMBER2ID = "bpNumber2Id";
    /**
     * Read by isFilled, where only a stored Boolean TRUE counts as filled; the text "true" does
     * not.
     */
    public static final String FILLED = "filled";
    public static final String COMMON_DIMENSION = "commondimension";

    /**
     * Shared by the constructors, getters and setProperty; getters write looked-up values into it.
     * Changing one side of a number/id pair through setProperty leaves the other side as already
     * cached.
     */
    private final Map<String, Object> properties = new HashMap<>(32);
    /**
     * Held as a copy made in setProcessList; the getter hands out this internal list itself.
     */
    private List<String> processList;
    private CalculateService calculateService;
    private Map<String, Object> nestDataProvider;
    private IExternalDataProvider externalDataProvider;
    private IFormulaHandle defaultParamHandle;
    private IFormulaHandle formulaHandle;
    private IFormulaHandle vFormulaPeriodHandle;
    private ICollectResultHandle collectResultHandle;
    private ICollectStableResultHandle collectStableResultHandle;
    private Predicate<IFormula> checkFormulaHandle;

    /**
     * A context by member numbers.
     */
    public CalContext(String cube, String org, String year, String period, String scenario, String currency) {
        // Only non-null numbers are stored; ids are left to be looked up from these numbers on
        // first request.
        properties.put(CUBE, cube);
        putIfNotNull(ENTITY, org);
        putIfNotNull(YEAR, year);
        putIfNotNull(PERIOD, period);
        putIfNotNull(SCENARIO, scenario);
        putIfNotNull(CURRENCY, currency);
    }

    /**
     * A context by member ids, without org and currency.
     */
    public CalContext(String cube, long modelId, long yearId, long periodId, long scenarioId) {
        // Ids are stored as boxed Long. Org and currency stay unset here, so getOrg gives null,
        // getOrgId gives 0 and getCurrencyId gives null until they are set through setProperty.
        properties.put(CUBE, cube);
        properties.put(MODEL_ID, modelId);
        properties.put(YEAR_ID, yearId);
        properties.put(PERIOD_ID, periodId);
        properties.put(SCENARIO_ID, scenarioId);
    }

    private void putIfNotNull(String key, Object value) {
        if (value != null) {
            properties.put(key, value);
        }
    }

    @Override
    public String getCubeNumber() {
        String cube = (String) properties.get(CUBE);
        // The cube is looked up only when a model id is present; with neither set, null is
        // returned and nothing is cached.
        if (cube == null && properties.get(MODEL_ID) != null) {
            cube = MemberReader.findModelNumberById(toLong(properties.get(MODEL_ID)));
            properties.put(CUBE, cube);
        }
        return cube;
    }

    @Override
    public long getModelId() {
        Object id = properties.get(MODEL_ID);
        // A failed lookup stores 0, so a cube with no matching model returns 0 on every later call
        // without another lookup.
        if (id == null) {
            Long modelId = MemberReader.findModelIdByNum(getCubeNumber());
            id = modelId == null ? 0L : modelId;
            properties.put(MODEL_ID, id);
        }
        return toLong(id);
    }

    @Override
    public String getOrg() {
        return number(ENTITY, ORG_ID, PresetConstant.ENTITY_DIM);
    }

    @Override
    public long getOrgId() {
        return id(ORG_ID, ENTITY, PresetConstant.ENTITY_DIM);
    }

    @Override
    public String getYear() {
        return number(YEAR, YEAR_ID, PresetConstant.FY_DIM);
    }

    @Override
    public long getYearId() {
        return id(YEAR_ID, YEAR, PresetConstant.FY_DIM);
    }

    @Override
    public String getPeriod() {
        return number(PERIOD, PERIOD_ID, PresetConstant.PERIOD_DIM);
    }

    @Override
    public long getPeriodId() {
        return id(PERIOD_ID, PERIOD, PresetConstant.PERIOD_DIM);
    }

    @Override
    public String getScenario() {
        return number(SCENARIO, SCENARIO_ID, PresetConstant.SCENE_DIM);
    }

    @Override
    public long getScenarioId() {
        return id(SCENARIO_ID, SCENARIO, PresetConstant.SCENE_DIM);
    }

    @Override
    public String getCurrency() {
        return number(CURRENCY, CURRENCY_ID, PresetConstant.CURRENCY_DIM);
    }

    @Override
    public Long getCurrencyId() {
        // Null only when neither the number nor the id is present; otherwise id() may still give 0
        // when the number is not found.
        if (properties.get(CURRENCY_ID) == null && properties.get(CURRENCY) == null) {
            return null;
        }
        return id(CURRENCY_ID, CURRENCY, PresetConstant.CURRENCY_DIM);
    }

    @Override
    public String getProcess() {
        // No constructor sets this key, so it stays null until setProperty("process", ...).
        return (String) properties.get(PROCESS);
    }

    /**
     * The member number kept under numberKey, else the number of the member whose id is kept under
     * idKey (looked up in the model), else null.
     */
    private String number(String numberKey, String idKey, String dimNumber) {
        Object number = properties.get(numberKey);
        if (number == null) {
            Object id = properties.get(idKey);
            // An id of 0 counts as unset: null is returned without a lookup and nothing is cached.
            if (id == null || toLong(id) == 0L) {
                return null;
            }
            // The dimension number is converted through DimEntityNumEnum for the id lookup, while
            // id() passes it unconverted.
            IDNumberTreeNode node = MemberReader.findMemberById(getCubeNumber(), DimEntityNumEnum.getEntieyNumByNumber(dimNumber), toLong(id));
            // A null node or the NotFoundTreeNode marker is not cached, so every later call
            // repeats the lookup. Example: periodId 5 with no period number looks up member 5
            // once, stores its number under "period", and later calls return it directly.
            if (node == null || node == IDNumberTreeNode.NotFoundTreeNode) {
                return null;
            }
            number = node.getNumber();
            properties.put(numberKey, number);
        }
        return number.toString();
    }

    /**
     * The id kept under idKey, else the id of the member whose number is kept under numberKey
     * (looked up in the model), else 0.
     */
    private long id(String idKey, String numberKey, String dimNumber) {
        Object id = properties.get(idKey);
        if (id == null) {
            Object number = properties.get(numberKey);
            if (number == null) {
                return 0L;
            }
            IDNumberTreeNode node = MemberReader.findMemberByNumber(getCubeNumber(), dimNumber, number.toString());
            // A null node stores 0 under idKey, so a number missing from the model (for example
            // period "M13") returns 0 from then on without another lookup.
            id = node == null ? 0L : node.getId();
            properties.put(idKey, id);
        }
        return toLong(id);
    }

    private static long toLong(Object v) {
        // Accepts any Number (Long from the constructors, or e.g. Integer set through setProperty)
        // or numeric text, so "42" gives 42; other text throws NumberFormatException.
        return v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString());
    }

    @Override
    public List<String> getProcessList() {
        return processList;
    }

    @Override
    public void setProcessList(List<String> processList) {
        // Copying keeps later changes to the caller's list out of this context.
        this.processList = processList == null ? null : new ArrayList<>(processList);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Long> getBpNumber2Id() {
        // The unchecked cast throws ClassCastException when something other than a Map was stored
        // under this key.
        Map<String, Long> map = (Map<String, Long>) properties.get(BP_NUMBER2ID);
        if (map == null) {
            map = new HashMap<>(16);
            // Built once from every process-dimension node of the cube; when two nodes share a
            // number, the last one read keeps its id.
            for (IDNumberTreeNode node : MemberReader.getAllNodeByDimNum(PresetConstant.PROCESS_DIM, getCubeNumber())) {
                map.put(node.getNumber(), node.getId());
            }
            properties.put(BP_NUMBER2ID, map);
        }
        return map;
    }

    @Override
    public boolean isFilled() {
        return Boolean.TRUE.equals(properties.get(FILLED));
    }

    @Override
    public boolean isFromInvest() {
        // This context is never for an investment sheet.
        return false;
    }

    @Override
    public String getCommonDimension() {
        return (String) properties.get(COMMON_DIMENSION);
    }

    @Override
    public void setCommonDimension(String commonDimension) {
        properties.put(COMMON_DIMENSION, commonDimension);
    }

    @Override
    public Object getProperty(String key) {
        return properties.get(key);
    }

    @Override
    public void setProperty(String key, Object value) {
        // Removing the key on null lets a cached number or id be looked up again on the next
        // getter call.
        if (value == null) {
            properties.remove(key);
        } else {
            properties.put(key, value);
        }
    }

    @Override
    public CalculateService getCalculateService() {
        return calculateService;
    }

    @Override
    public void setCalculateService(CalculateService service) {
        this.calculateService = service;
    }

    @Override
    public Map<String, Object> getNestDataProvider() {
        return nestDataProvider;
    }

    @Override
    public void setNestDataProvider(Map<String, Object> provider) {
        this.nestDataProvider = provider;
    }

    @Override
    public IExternalDataProvider getExternalDataProvider() {
        return externalDataProvider;
    }

    @Override
    public void setExternalDataProvider(IExternalDataProvider provider) {
        this.externalDataProvider = provider;
    }

    @Override
    public IFormulaHandle getDefaultParamHandle() {
        return defaultParamHandle;
    }

    @Override
    public void setDefaultParamHandle(IFormulaHandle handle) {
        this.defaultParamHandle = handle;
    }

    @Override
    public IFormulaHandle getFormulaHandle() {
        return formulaHandle;
    }

    @Override
    public void setFormulaHandle(IFormulaHandle handle) {
        this.formulaHandle = handle;
    }

    @Override
    public IFormulaHandle getVFormulaPeriodHandle() {
        return vFormulaPeriodHandle;
    }

    @Override
    public void setVFormulaPeriodHandle(IFormulaHandle handle) {
        this.vFormulaPeriodHandle = handle;
    }

    @Override
    public ICollectResultHandle getCollectResultHandle() {
        return collectResultHandle;
    }

    @Override
    public void setCollectResultHandle(ICollectResultHandle handle) {
        this.collectResultHandle = handle;
    }

    @Override
    public ICollectStableResultHandle getCollectStableResultHandle() {
        return collectStableResultHandle;
    }

    @Override
    public void setCollectStableResultHandle(ICollectStableResultHandle handle) {
        this.collectStableResultHandle = handle;
    }

    @Override
    public Predicate<IFormula> getCheckFormulaHandle() {
        return checkFormulaHandle;
    }

    @Override
    public void setCheckFormulaHandle(Predicate<IFormula> handle) {
        this.checkFormulaHandle = handle;
    }

    @Override
    public String toString() {
        // Goes through the getters, so it can trigger model lookups and cache their results. Unset
        // members print as "null", in the order cube|org|scenario|year|period|currency.
        return String.format("%s|%s|%s|%s|%s|%s", getCubeNumber(), getOrg(), getScenario(), getYear(), getPeriod(), getCurrency());
    }
}
