/*
 * Carries everything one integration run reads and fills in. The target model, scheme,
 * organisation, year, period, currency and scenario are fixed at construction. The source
 * organisation, period and currency start equal to them and may be replaced. The collections
 * (mapped groups, results, dimension items, defaults) are handed out live, so the code loading the
 * scheme and the matching code fill and read the same objects. Custom parameters live in a
 * concurrent map, so shared objects can be put and read without extra locking.
 */
package kd.fi.bcm.business.integrationnew.ctx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.fi.bcm.business.integrationnew.model.mapped.DimMappedRelation;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedDimDefaults;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedDimItem;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedGroup;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedRow;
import kd.fi.bcm.business.integrationnew.model.value.ValueList;
import kd.fi.bcm.business.integrationnew.service.IServiceMappedGroupSupplier;
import kd.fi.bcm.common.Pair;

/**
 * The context of one integration run, made by the dispatcher (IntegrateDispatcher2) from the
 * scheme's configuration. Custom parameters that several runs of one batch share (counters, the
 * execution record...) are put as the same objects into each run's context.
 */
public class IntegrateContext implements IIntegrateContext {

    private final Pair<Long, String> model;
    private final Pair<Long, String> schema;
    private final Pair<Long, String> org;
    private final Pair<Long, String> fy;
    private final Pair<Long, String> period;
    private final Pair<Long, String> currency;
    private final Pair<Long, String> scene;
    private Pair<Long, String> mapOrg;
    private Pair<Long, String> mapPeriod;
    private Pair<Long, String> mapCurrency;
    private Class<?> serviceClass;
    private final List<MappedGroup> combineMappedGroup = new ArrayList<>();
    private final List<MappedGroup> formulaMappedGroup = new ArrayList<>();
    /**
     * Keeps results in the order rows were first added; keys compare by MappedRow's uuid, so two
     * row objects with the same uuid share one entry.
     */
    private final Map<MappedRow, ValueList> result = new LinkedHashMap<>();
    /**
     * Starts as an empty relation, so getMappedRelation returns a usable object even before
     * setMappedRelation is called.
     */
    private DimMappedRelation mappedRelation = new DimMappedRelation();
    /**
     * Keyed by item id; addMappedDimItem replaces an earlier item with the same id, and lookups of
     * an id never added return null.
     */
    private final Map<Long, MappedDimItem> mappedDimItems = new HashMap<>();
    private final Map<Long, MappedDimDefaults> sourceDefaultValsMap = new LinkedHashMap<>();
    private final Map<Long, MappedDimDefaults> targetDefaultValsMap = new LinkedHashMap<>();
    private IServiceMappedGroupSupplier serviceMappedGroupSupplier;
    // null values are kept too (a parameter put as null is cleared)
    private final Map<String, Object> customParams = new ConcurrentHashMap<>();
    /**
     * ConcurrentHashMap rejects null values, so a null is stored as this marker and turned back
     * into null on read; a stored null therefore reads the same as a key never put.
     */
    private static final Object NULL = new Object();

    public IntegrateContext(Pair<Long, String> model, Pair<Long, String> schema, Pair<Long, String> org, Pair<Long, String> fy,
            Pair<Long, String> period, Pair<Long, String> currency, Pair<Long, String> scene) {
        this.model = model;
        this.schema = schema;
        this.org = org;
        this.fy = fy;
        this.period = period;
        this.currency = currency;
        this.scene = scene;
        // The source coordinates default to the target ones, so a run whose provider never calls
        // the setters reads source data under the target organisation, period and currency.
        this.mapOrg = org;
        this.mapPeriod = period;
        this.mapCurrency = currency;
    }

    @Override
    public Pair<Long, String> getModel() {
        return model;
    }

    @Override
    public Pair<Long, String> getSchema() {
        return schema;
    }

    @Override
    public Pair<Long, String> getOrg() {
        return org;
    }

    @Override
    public Pair<Long, String> getFy() {
        return fy;
    }

    @Override
    public Pair<Long, String> getPeriod() {
        return period;
    }

    @Override
    public Pair<Long, String> getCurrency() {
        return currency;
    }

    @Override
    public Pair<Long, String> getScene() {
        return scene;
    }

    @Override
    public Pair<Long, String> getMapOrg() {
        return mapOrg;
    }

    @Override
    public void setMapOrg(Pair<Long, String> mapOrg) {
        this.mapOrg = mapOrg;
    }

    @Override
    public Pair<Long, String> getMapPeriod() {
        return mapPeriod;
    }

    @Override
    public void setMapPeriod(Pair<Long, String> mapPeriod) {
        this.mapPeriod = mapPeriod;
    }

    @Override
    public Pair<Long, String> getMapCurrency() {
        return mapCurrency;
    }

    @Override
    public void setMapCurrency(Pair<Long, String> mapCurrency) {
        this.mapCurrency = mapCurrency;
    }

    @Override
    public Class<?> getServiceClass() {
        return serviceClass;
    }

    public void setServiceClass(Class<?> serviceClass) {
        this.serviceClass = serviceClass;
    }

    @Override
    public List<MappedGroup> getCombineMappedGroup() {
        // Returns the list itself, not a copy: groups the caller adds here are what the run later
        // iterates.
        return combineMappedGroup;
    }

    @Override
    public List<MappedGroup> getFormulaMappedGroup() {
        return formulaMappedGroup;
    }

    @Override
    public Map<MappedRow, ValueList> getResult() {
        return result;
    }

    @Override
    public DimMappedRelation getMappedRelation() {
        return mappedRelation;
    }

    public void setMappedRelation(DimMappedRelation mappedRelation) {
        this.mappedRelation = mappedRelation;
    }

    @Override
    public MappedDimItem getMappedDimItemById(long id) {
        // The long id is boxed for the lookup; null means no item with that id was added.
        return mappedDimItems.get(id);
    }

    public void addMappedDimItem(MappedDimItem item) {
        mappedDimItems.put(item.getId(), item);
    }

    @Override
    public Map<Long, MappedDimDefaults> getSourceDefaultValsMap() {
        return sourceDefaultValsMap;
    }

    @Override
    public Map<Long, MappedDimDefaults> getTargetDefaultValsMap() {
        return targetDefaultValsMap;
    }

    @Override
    public void setServiceMappedGroupSupplier(IServiceMappedGroupSupplier supplier) {
        this.serviceMappedGroupSupplier = supplier;
    }

    @Override
    public Object getCustomParam(String key) {
        Object v = customParams.get(key);
        return v == NULL ? null : v;
    }

    @Override
    public void putCustomParam(String key, Object value) {
        // A null key still throws, since ConcurrentHashMap rejects null keys.
        customParams.put(key, value == null ? NULL : value);
    }
}
