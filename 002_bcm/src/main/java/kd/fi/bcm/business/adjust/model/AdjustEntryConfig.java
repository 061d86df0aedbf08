/*
 * Supplies the loss carry schemes and adjustment currency conversion schemes of a model, caching
 * them at two levels. Each thread gets its own instance through get(), which keeps the last list
 * of each kind together with the model id it was loaded for. A request for another model reloads
 * the list. Loading goes through the application cache, where a list is stored as a Base64
 * serialized string under a key from packKey. Data is loaded only on a miss or when the stored
 * string cannot be deserialized.
 */
package kd.fi.bcm.business.adjust.model;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.cache.CacheLoader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.scheme.AdjustCvtCurrencyScheme;
import kd.fi.bcm.business.scheme.LossCarryScheme;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.BCMStringUtil;
import kd.fi.bcm.common.util.QFBuilder;

public class AdjustEntryConfig {

    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(AdjustEntryConfig.class);

    private static final String OP_GETLOSSCARRYSCHEMES = "getLossCarrySchemes";

    private static final String OP_ADJUSTCVTCURRENCYSCHEMES = "getAdjustCvtCurrencySchemes";

    /**
     * One instance per thread, so the list and model id fields below are not shared between
     * threads.
     */
    private static final ThreadLocal<AdjustEntryConfig> current = ThreadLocal.withInitial(AdjustEntryConfig::new);

    private List<LossCarryScheme> lossCarrySchemes;

    private Long lossCarrySchemesModelId;

    private List<AdjustCvtCurrencyScheme> adjustCvtCurrencySchemes;

    private Long adjustCvtCurrencySchemesModelId;

    public static AdjustEntryConfig get() {
        return current.get();
    }

    public List<LossCarryScheme> getLossCarrySchemes(Long modelId) {
        // Once loaded, the list is kept for the thread until a different modelId is passed.
        if (this.lossCarrySchemes == null || !Objects.equals(modelId, this.lossCarrySchemesModelId)) {
            // A null or zero model id returns an empty list without touching the stored list or
            // model id.
            if (modelId == null || modelId == 0) {
                return Collections.emptyList();
            }
            String packKey = packKey(OP_GETLOSSCARRYSCHEMES, modelId, null, null, null);
            // The loader reads every field of bcm_annualaccount for the model, ordered by dseq
            // ascending, and wraps each row in a LossCarryScheme; an empty result becomes an empty
            // list, which is stored and cached like any other.
            this.lossCarrySchemes = get(packKey, () -> {
                String selectFieldStr = String.join(",",
                        EntityMetadataCache.getDataEntityType("bcm_annualaccount").getAllFields().keySet());
                DynamicObject[] lossCarrySchemeDy = BusinessDataServiceHelper.load("bcm_annualaccount",
                        selectFieldStr, new QFBuilder("model", "=", modelId).toArray(), "dseq asc");
                if (lossCarrySchemeDy == null || lossCarrySchemeDy.length == 0) {
                    return Collections.emptyList();
                }

                SchemeContext sctx = new SchemeContext(modelId);
                sctx.removeIf(p -> {
                    if (p.isIssys() && !"Account".equals(p.getNumber())
                            && !"MultiGAAP".equals(p.getNumber())
                            && !"ChangeType".equals(p.getNumber())) {
                        return true;
                    }
                    return false;
                });

                return Arrays.stream(lossCarrySchemeDy).map(LossCarryScheme::new).collect(Collectors.toList());
            });
            // Recorded after loading so the next call with the same model id returns the stored
            // list directly.
            this.lossCarrySchemesModelId = modelId;
        }

        return this.lossCarrySchemes;
    }

    public List<AdjustCvtCurrencyScheme> getAdjustCvtCurrencySchemes(Long modelId) {
        if (this.adjustCvtCurrencySchemes == null
                || !Objects.equals(modelId, this.adjustCvtCurrencySchemesModelId)) {
            if (modelId == null || modelId == 0) {
                return Collections.emptyList();
            }
            String packKey = packKey(OP_ADJUSTCVTCURRENCYSCHEMES, modelId, null, null, null);
            this.adjustCvtCurrencySchemes = get(packKey, () -> {
                // Primary keys of bcm_entrycvtcurrency for the model are queried first, then the
                // full objects are loaded by those keys and wrapped as AdjustCvtCurrencyScheme.
                List<Object> queryPrimaryKeys = QueryServiceHelper.queryPrimaryKeys("bcm_entrycvtcurrency",
                        QFilter.of("model = ?", modelId).toArray(), null, -1);
                DynamicObject[] col = BusinessDataServiceHelper.load(queryPrimaryKeys.toArray(),
                        MetadataServiceHelper.getDataEntityType("bcm_entrycvtcurrency"));
                if (col == null || col.length == 0) {
                    return Collections.emptyList();
                }
                return Arrays.stream(col).map(AdjustCvtCurrencyScheme::new).collect(Collectors.toList());
            });
            this.adjustCvtCurrencySchemesModelId = modelId;
        }
        return this.adjustCvtCurrencySchemes;
    }

    /**
     * Removes only the shared application cache entry; a thread that already holds the list keeps
     * it until it asks for another model id.
     */
    public void clearAdjustCvtCurrencySchemeCache(Long modelId) {
        clearCache(packKey(OP_ADJUSTCVTCURRENCYSCHEMES, modelId, null, null, null));
    }

    public void clearLossCarrySchemeCache(Long modelId) {
        clearCache(packKey(OP_GETLOSSCARRYSCHEMES, modelId, null, null, null));
    }

    private static void clearCache(String packKey) {
        AppCacheServiceHelper.remove(packKey);
    }

    @SuppressWarnings("unchecked")
    private static <T> T get(String packKey, CacheLoader<T> loader) {
        String cacheStr = (String) AppCacheServiceHelper.get(packKey);
        // On a miss the loader result is stored only when non-null, so a null result is loaded
        // again on the next call.
        if (cacheStr == null) {
            T t = loader.load();
            if (t != null) {
                AppCacheServiceHelper.put(packKey, SerializationUtils.serializeToBase64(t));
            }
            return t;
        }
        try {
            return (T) SerializationUtils.deSerializeFromBase64(cacheStr);
        } catch (Throwable t) {
            log.error("AdjustEntryConfig.deSerializeFromBase64 error:", t);
            clearCache(packKey);
            return loader.load();
        }
    }

    /**
     * Joins sign and the four ids with underscores, always giving five parts; the clear methods
     * must build exactly the same string as the loaders, which pass null for scene, year and
     * period.
     */
    public static String packKey(String sign, Long modelId, Long sceneId, Long fyId, Long periodId) {
        return new StringJoiner("_").add(sign).add(BCMStringUtil.getStringValue(modelId, ""))
                .add(BCMStringUtil.getStringValue(sceneId, "")).add(BCMStringUtil.getStringValue(fyId, ""))
                .add(BCMStringUtil.getStringValue(periodId, "")).toString();
    }

}
