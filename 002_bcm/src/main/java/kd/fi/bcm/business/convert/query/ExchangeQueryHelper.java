package kd.fi.bcm.business.convert.query;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.convert.ctx.SimpleVo;
import kd.fi.bcm.business.exchangeRate.ExchangeRateShareSceneHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * Reads exchange rates for conversions. An org converts automatically when its entity member is
 * marked isautoconvert; its rate scheme is the exchange-rate org (an entity member marked
 * isexchangerate) named in its ratescheme field, else in the nearest ancestor's, else the model's
 * first exchange-rate org. The rates of a scheme are the rows of bcm_exchagerate at the base point
 * (scenario 0 when the scheme shares its rates across scenarios): a row source to target is
 * multiplied, a row target to source is divided by.
 */
public class ExchangeQueryHelper {

    private static final String RATE_ENTITY = "bcm_exchagerate";
    private static final String ENTITY_TREE = "bcm_entitymembertree";
    /**
     * The cache key is this prefix plus the base point's text, so two base points share an entry
     * exactly when their text is equal.
     */
    private static final String CACHE_PREFIX = "ExchangeQueryHelper.ModelRate|";

    /**
     * Rate columns of bcm_exchagerate by rate account number.
     */
    private static final Map<String, String> RATE_COLUMNS = new LinkedHashMap<>();

    static {
        // The six named rate accounts, in this order, each mapped to the column it is read from on
        // a rate row.
        for (String account : new String[]{"BOYRate", "ClosingRate", "AverageRate", "UserdefinedRate", "BOYAverageRate",
                "BOYUserdefinedRate"}) {
            RATE_COLUMNS.put(account, ExchangeRateShareSceneHelper.getRealRateNumber(account));
        }
    }

    private ExchangeQueryHelper() {
    }

    /**
     * The rate tables of a base point, kept for the request.
     */
    public static ModelRate getModeRate(BaseData baseData) {
        // Built once per key on this thread. clearRateCache needs a base point with the same text
        // to drop it.
        return ThreadCache.get(CACHE_PREFIX + baseData, () -> new ModelRate(baseData));
    }

    /**
     * Forgets the rates read at the base point (after rates were changed).
     */
    public static void clearRateCache(BaseData baseData) {
        ThreadCache.remove(CACHE_PREFIX + baseData);
    }

    /**
     * Whether the org converts automatically, and the id of its rate scheme (0 when none).
     */
    public static Pair<Boolean, Long> queryOrgRate(BaseData baseData, SimpleVo org) {
        // The empty base point is compared by identity. No query is made when the org or base
        // point is missing.
        if (org == null || org.id == null || baseData == null || baseData == BaseData.EMPTY_BASEDATA) {
            return Pair.onePair(Boolean.FALSE, 0L);
        }
        DynamicObject orgDy = QueryServiceHelper.queryOne(ENTITY_TREE, "id,isautoconvert,ratescheme,parent",
                new QFilter[]{new QFilter("id", "=", org.id)});
        if (orgDy == null) {
            return Pair.onePair(Boolean.FALSE, 0L);
        }
        return Pair.onePair(orgDy.getBoolean("isautoconvert"), findRateScheme(baseData.getModel().id, orgDy));
    }

    /**
     * One entry per org id. An org given twice keeps its last result, and an org with a null id is
     * stored under the null key as (false, 0).
     */
    public static Map<Long, Pair<Boolean, Long>> queryOrgRate(BaseData baseData, List<SimpleVo> orgs) {
        Map<Long, Pair<Boolean, Long>> result = new HashMap<>(orgs.size());
        for (SimpleVo org : orgs) {
            result.put(org.id, queryOrgRate(baseData, org));
        }
        return result;
    }

    /**
     * The org's own ratescheme comes first, then each parent's, up to 64 rows. A missing parent
     * row or a deeper chain falls back to the model's first exchange-rate org.
     */
    private static long findRateScheme(Long modelId, DynamicObject orgDy) {
        DynamicObject current = orgDy;
        int guard = 0;
        while (current != null && guard++ < 64) {
            long scheme = current.getLong("ratescheme");
            if (scheme != 0L) {
                return scheme;
            }
            long parent = current.getLong("parent");
            if (parent == 0L) {
                break;
            }
            current = QueryServiceHelper.queryOne(ENTITY_TREE, "id,ratescheme,parent", new QFilter[]{new QFilter("id", "=", parent)});
        }
        // Lowest level first, then lowest id. No exchange-rate org in the model gives 0.
        DynamicObjectCollection rateOrgs = QueryServiceHelper.query(ENTITY_TREE, "id,level",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("isexchangerate", "=", Boolean.TRUE)}, "level,id");
        return rateOrgs.isEmpty() ? 0L : rateOrgs.get(0).getLong("id");
    }

    public static boolean getAutoConvertByOrg(BaseData baseData, SimpleVo org) {
        return getModeRate(baseData).getAutoConvertByOrg(org);
    }

    public static boolean getAutoConvert(BaseData baseData, Long orgId) {
        return getModeRate(baseData).getAutoConvertByOrgId(orgId);
    }

    public static boolean getAutoConvert(Long modelId, Long sceneId, Long yearId, Long periodId, SimpleVo org) {
        return getAutoConvertByOrg(new BaseData(modelId, sceneId, yearId, periodId), org);
    }

    /**
     * The org's rate scheme, {@link RateSchema#EMPTY_RATE_SCHEMA} when it has none.
     */
    public static RateSchema getRateSchemaByOrg(BaseData baseData, SimpleVo org) {
        if (org == null || org.id == null) {
            return RateSchema.EMPTY_RATE_SCHEMA;
        }
        RateSchema schema = getModeRate(baseData).getRateSchemaByOrgId(org.id);
        // A scheme with no rate entity or with id 0 counts as none, so callers may test for
        // EMPTY_RATE_SCHEMA by identity.
        return schema == null || schema.getRateEntity() == null || schema.getRateSchemaId() == 0L ? RateSchema.EMPTY_RATE_SCHEMA : schema;
    }

    /**
     * The number of the rate scheme of an org at a base point given by numbers; null when none.
     */
    public static String getRateSchemaByOrg(String modelNum, String scene, String fy, String period, String orgNum) {
        BaseData baseData = new BaseData(modelNum, MemberReader.findScenaMemberByNum(modelNum, scene),
                MemberReader.findFyMemberByNum(modelNum, fy), MemberReader.findPeriodMemberByNum(modelNum, period));
        IDNumberTreeNode org = MemberReader.findEntityMemberByNum(modelNum, orgNum);
        RateSchema schema = getRateSchemaByOrg(baseData, SimpleVo.newOne(org));
        return schema == RateSchema.EMPTY_RATE_SCHEMA ? null : schema.getRateSchemaNumber();
    }

    /**
     * The rates of the org's scheme from one currency to another.
     */
    public static RateModel getRateData(BaseData baseData, SimpleVo org, String srcCurrency, String tgtCurrency) {
        return getRateSchemaByOrg(baseData, org).getRateModelBySrcTgt(srcCurrency, tgtCurrency);
    }

    public static RateModel getRateData(BaseData baseData, Long orgId, String srcCurrency, String tgtCurrency) {
        // The scheme is taken as stored here, not reduced to EMPTY_RATE_SCHEMA. Only a null scheme
        // gives EMPTY_RATE_MODEL.
        RateSchema schema = getModeRate(baseData).getRateSchemaByOrgId(orgId);
        return schema == null ? RateModel.EMPTY_RATE_MODEL : schema.getRateModelBySrcTgt(srcCurrency, tgtCurrency);
    }

    /**
     * Reads the scheme's rates from one currency to another: the row source to target, else the row
     * target to source (then divided by); {@link RateModel#EMPTY_RATE_MODEL} when neither exists.
     */
    public static RateModel getRateData(RateSchema schema, String srcCurrency, String tgtCurrency) {
        BaseData baseData = schema.getBaseData();
        if (schema == RateSchema.EMPTY_RATE_SCHEMA || baseData == null || baseData == BaseData.EMPTY_BASEDATA) {
            return RateModel.EMPTY_RATE_MODEL;
        }
        // The direct row is preferred. The reversed row is used only when no direct row exists.
        // For example, with a row USD to CNY of 7.1, asking CNY to USD finds that row with
        // multiply false, so amounts are divided by 7.1.
        DynamicObject row = queryRateRow(schema, srcCurrency, tgtCurrency);
        boolean multiply = true;
        if (row == null) {
            row = queryRateRow(schema, tgtCurrency, srcCurrency);
            multiply = false;
        }
        if (row == null) {
            return RateModel.EMPTY_RATE_MODEL;
        }
        Map<String, BigDecimal> rateMap = new HashMap<>(32);
        final DynamicObject rateRow = row;
        // Numbered slots 1 to 10 of each prefix, kept only when the row has the column. The key
        // keeps its case, so "UserdefinedRate3" is read from column "userdefinedrate3". A fixed
        // locale keeps the lowercasing independent of the default locale.
        for (String prefix : new String[]{"UserdefinedRate", "BOYUserdefinedRate"}) {
            for (int i = 1; i <= 10; i++) {
                String column = (prefix + i).toLowerCase(Locale.ENGLISH);
                if (rateRow.containsProperty(column)) {
                    rateMap.put(prefix + i, value(rateRow, column));
                }
            }
        }
        // The named accounts are added after the numbered slots. A null value becomes zero.
        RATE_COLUMNS.forEach((account, column) -> rateMap.put(account, value(rateRow, column)));
        // 15 decimal places when the row gives no precision.
        int precision = row.get("precision") == null ? 15 : row.getInt("precision");
        RateModel rm = new RateModel(value(row, RATE_COLUMNS.get("BOYRate")), value(row, RATE_COLUMNS.get("BOYAverageRate")),
                value(row, RATE_COLUMNS.get("BOYUserdefinedRate")), value(row, RATE_COLUMNS.get("ClosingRate")),
                value(row, RATE_COLUMNS.get("AverageRate")), value(row, RATE_COLUMNS.get("UserdefinedRate")), rateMap, multiply,
                precision, schema.getRateSchemaNumber());
        // The tag is "base point|scheme number|source|target".
        rm.setTag(baseData + "|" + schema.getRateSchemaNumber() + "|" + srcCurrency + "|" + tgtCurrency);
        return rm;
    }

    /**
     * A missing rate reads as zero, never null.
     */
    private static BigDecimal value(DynamicObject row, String column) {
        BigDecimal v = row.getBigDecimal(column);
        return v == null ? BigDecimal.ZERO : v;
    }

    private static DynamicObject queryRateRow(RateSchema schema, String src, String tgt) {
        BaseData baseData = schema.getBaseData();
        // A scheme whose rates are shared across scenarios keeps them under scenario 0.
        Long sceneId = ExchangeRateShareSceneHelper.isInRateShare(String.valueOf(schema.getRateSchemaId()),
                String.valueOf(baseData.getScene().id)) ? 0L : baseData.getScene().id;
        QFilter[] filters = new QFilter[]{new QFilter("model", "=", baseData.getModel().id), new QFilter("scene", "=", sceneId),
                new QFilter("fy", "=", baseData.getYear().id), new QFilter("period", "=", baseData.getPeriod().id),
                new QFilter("entity", "=", schema.getRateSchemaId()), new QFilter("source.number", "=", src),
                new QFilter("target.number", "=", tgt)};
        // Ids are read first, then the full row of the first id loaded.
        DynamicObject[] rows = kd.bos.servicehelper.BusinessDataServiceHelper.load(RATE_ENTITY, "id", filters);
        return rows.length == 0 ? null : kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(rows[0].getPkValue(), RATE_ENTITY);
    }

    /**
     * Reads beforehand the schemes (and, for the given currencies, the rates) of the orgs by id.
     */
    public static void getMultiRateDatasByOrgIds(BaseData baseData, Set<Long> orgIds, Collection srcCurrencies,
            Collection tgtCurrencies) {
        ModelRate modelRate = getModeRate(baseData);
        for (Long orgId : orgIds) {
            RateSchema schema = modelRate.getRateSchemaByOrgId(orgId);
            preload(schema, srcCurrencies, tgtCurrencies);
        }
    }

    /**
     * Reads beforehand the schemes (and, for the given currencies, the rates) of the orgs.
     */
    public static void getMultiRateDatas(BaseData baseData, Set<SimpleVo> orgs, Collection srcCurrencies,
            Collection tgtCurrencies) {
        ModelRate modelRate = getModeRate(baseData);
        for (SimpleVo org : orgs) {
            // The result is dropped. The call reads the org's auto-convert flag along with its
            // scheme.
            modelRate.getAutoConvertByOrg(org);
            preload(modelRate.getRateSchemaByOrgId(org.id), srcCurrencies, tgtCurrencies);
        }
    }

    /**
     * One lookup per source and target pair, a currency with itself included. For example, 3
     * sources and 4 targets give 12. Elements are turned to text with String.valueOf, so a null
     * becomes "null".
     */
    private static void preload(RateSchema schema, Collection srcCurrencies, Collection tgtCurrencies) {
        if (schema == null || schema == RateSchema.EMPTY_RATE_SCHEMA) {
            return;
        }
        for (Object src : srcCurrencies) {
            for (Object tgt : tgtCurrencies) {
                schema.getRateModelBySrcTgt(String.valueOf(src), String.valueOf(tgt));
            }
        }
    }
}
