package kd.fi.bcm.business.adjust.operation;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Multimaps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.AbstractContext;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.servicehelper.AdjustQueryServiceHelper;
import kd.fi.bcm.business.scheme.LossCarryScheme;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.enums.config.ChildConfigEnum;
import kd.fi.bcm.common.util.LongUtil;

/**
 * 调整操作上下文: the model, scenario, year and period an adjustment operation runs on, plus the
 * objects the steps of one operation hand to each other (user objects, keyed by name, several
 * values a key). One context may be shared by tasks on several threads.
 */
public class AdjustOperationContext extends AbstractContext {

    /** user objects of the operation; a key may hold several values */
    private final ListMultimap<String, Object> userObject = Multimaps.synchronizedListMultimap(ArrayListMultimap.create());

    /** values computed once for the whole context */
    private final Map<String, Object> cache = new ConcurrentHashMap<>(16);

    /**
     * Volatile is needed for the double-checked build in getSctx to publish a fully built scheme.
     */
    private volatile SchemeContext sctx;

    private AdjustOperTypeEnum operTypeEnum;

    private Long cslId = 0L;

    private List<LossCarryScheme> lossCarrySchemes = Collections.emptyList();

    public AdjustOperationContext(long modelId) {
        this(modelId, 0L, 0L, 0L);
    }

    public AdjustOperationContext(long modelId, long scenarioId, long fyId, long periodId) {
        super(modelId, scenarioId, fyId, periodId);
    }

    /**
     * The dimension scheme of the model, built on first use.
     */
    public SchemeContext getSctx() {
        // Double-checked locking. Only one scheme is built even when several threads call at once,
        // and the lock is skipped once it exists.
        if (sctx == null) {
            synchronized (this) {
                if (sctx == null) {
                    sctx = new SchemeContext(getModelId());
                }
            }
        }
        return sctx;
    }

    public ListMultimap<String, Object> getUserObject() {
        return userObject;
    }

    /**
     * A copy of the values stored under the key, in the order they were added; empty when none.
     */
    public List<Object> getUserObject(String key) {
        // Guava's synchronized multimap requires its views to be read under the multimap's own
        // lock. The copy lets callers use the list without holding it.
        synchronized (userObject) {
            return new ArrayList<>(userObject.get(key));
        }
    }

    /**
     * The first value stored under the key, or the supplied default when there is none.
     */
    public Object getUserObject(String key, Supplier<Object> defaultValue) {
        // Guava's list multimaps accept null values. A stored null first value counts as absent,
        // so the default is returned.
        Object value = getProperty(key);
        return value == null ? defaultValue.get() : value;
    }

    public void addUserObject(String key, Object value) {
        userObject.put(key, value);
    }

    /**
     * The first value stored under the key, or null.
     */
    public Object getProperty(String key) {
        // Reads the view under the multimap's lock, for the same reason as getUserObject(key).
        synchronized (userObject) {
            List<Object> values = userObject.get(key);
            return values.isEmpty() ? null : values.get(0);
        }
    }

    /**
     * Loads the value under the key once for this context; tasks sharing the context share it.
     */
    @SuppressWarnings("unchecked")
    public <T> T getUsetObjectFromCache(String key, GlobalCacheServiceHelper.ILoader<T> loader) {
        // Two threads may both run the loader for one key. putIfAbsent keeps the first stored
        // value, and both callers return that same value.
        Object value = cache.get(key);
        if (value == null) {
            // loaded outside the map's lock, so a loader may itself read other keys of the cache
            T loaded = loader.load();
            // A null result is never cached, because ConcurrentHashMap rejects null values. The
            // loader runs again on the next call.
            if (loaded == null) {
                return null;
            }
            value = cache.putIfAbsent(key, loaded);
            if (value == null) {
                value = loaded;
            }
        }
        return (T) value;
    }

    public AdjustOperTypeEnum getOperTypeEnum() {
        return operTypeEnum;
    }

    public void setOperTypeEnum(AdjustOperTypeEnum operTypeEnum) {
        this.operTypeEnum = operTypeEnum;
    }

    public Long getCslId() {
        return cslId;
    }

    public void setCslId(Long cslId) {
        // Null is stored as 0, so getCslId never returns null.
        this.cslId = cslId == null ? 0L : cslId;
    }

    /**
     * Loads the model's open cross-year (loss carry) schemes for a carry over into a later year.
     */
    public void initLossCarrySchemes() {
        List<LossCarryScheme> schemes = new ArrayList<>(AdjustmentServiceHelper.getOverYearCopyConfig(getModelId()));
        // Schemes that are not open are dropped. The copy above leaves the helper's list
        // unchanged.
        schemes.removeIf(scheme -> !scheme.isOpen());
        this.lossCarrySchemes = schemes;
    }

    /**
     * Empty until initLossCarrySchemes has run.
     */
    public List<LossCarryScheme> getLossCarrySchemes() {
        return lossCarrySchemes;
    }

    /**
     * The current user as a bcm user reference (bos_user).
     */
    public DynamicObject getUser() {
        return AdjustQueryServiceHelper.loadSingle(getModelNum(), "bos_user",
                LongUtil.toLong(RequestContext.get().getCurrUserId()));
    }

    /**
     * Whether detail rows of the given entry source may be operated on. Manual, manual-linkage
     * and imported rows always may; rows made by business rules never may; rows generated
     * automatically by reconciliation, equity or integration may only when the matching child
     * switch of model parameter CM003 allows changing such entries.
     */
    public boolean checkCanOperAutoElim(int entrysource) {
        switch (entrysource) {
            case EntrySourceEnum.RULE_VAL:
                return false;
            case EntrySourceEnum.CHECKAUTO_VAL:
            case EntrySourceEnum.CHECKLINKAGE_VAL:
                return isAutoElimChangeable(ChildConfigEnum.CHECKAUTOCREATE);
            case EntrySourceEnum.INVAUTO_VAL:
            case EntrySourceEnum.INVLINKAGE_VAL:
            case EntrySourceEnum.INVSHEETCREATE_VAL:
                return isAutoElimChangeable(ChildConfigEnum.INVAUTOCREATE);
            case EntrySourceEnum.AUTOCREATE_VAL:
            case EntrySourceEnum.AUTOLINKAGE_VAL:
                return isAutoElimChangeable(ChildConfigEnum.INTEGRATIONAUTOCREATE);
            // Every source not listed, including manual, manual-linkage and imported rows, may be
            // operated on.
            default:
                return true;
        }
    }

    private boolean isAutoElimChangeable(ChildConfigEnum child) {
        // Cached under "CM003_" plus the switch's value, so each switch is read from the model
        // parameters at most once per context.
        return getUsetObjectFromCache("CM003_" + child.getBusinesstypevalue(),
                () -> ConfigServiceHelper.getBoolChildParam(getModelId(), "CM003", child.getBusinesstypevalue()));
    }
}
