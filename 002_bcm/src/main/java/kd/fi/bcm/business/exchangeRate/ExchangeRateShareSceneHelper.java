package kd.fi.bcm.business.exchangeRate;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.OlapSourceEnum;

/**
 * Exchange rates shared across scenarios and derived (triangle) rates. A rate org that shares its
 * rates (issharescene) keeps them under scenario 0; they apply to the scenarios listed in its
 * sharescenes, or to every scenario when none is listed.
 */
public class ExchangeRateShareSceneHelper {

    private static final String RATE_ENTITY = "bcm_exchagerate";
    private static final String ENTITY_TREE = "bcm_entitymembertree";

    /**
     * Rate accounts whose column in bcm_exchagerate has another name.
     */
    private static final Map<String, String> SPECIAL_COLUMNS = new HashMap<>(8);

    static {
        SPECIAL_COLUMNS.put("BOYRate", "beginyear");
        SPECIAL_COLUMNS.put("ClosingRate", "periodend");
        SPECIAL_COLUMNS.put("AverageRate", "average");
        SPECIAL_COLUMNS.put("UserdefinedRate", "userdefine");
    }

    private ExchangeRateShareSceneHelper() {
    }

    /**
     * The column of bcm_exchagerate that holds a rate account's rates: BOYRate beginyear,
     * ClosingRate periodend, AverageRate average, UserdefinedRate userdefine, any other account
     * its number in lower case.
     */
    public static String getRealRateNumber(String account) {
        if (account == null) {
            return null;
        }
        String special = SPECIAL_COLUMNS.get(account);
        // Locale.ENGLISH keeps the lower-casing independent of the default locale.
        return special != null ? special : account.toLowerCase(Locale.ENGLISH);
    }

    /**
     * Whether the rate org keeps its rates shared across scenarios.
     */
    public static boolean isOpenRateShare(String entityId) {
        // Null, blank or "0" mean no rate org. A non-numeric id makes Long.valueOf throw.
        if (entityId == null || entityId.trim().isEmpty() || "0".equals(entityId.trim())) {
            return false;
        }
        DynamicObject org = QueryServiceHelper.queryOne(ENTITY_TREE, "id,issharescene",
                new QFilter[]{new QFilter("id", "=", Long.valueOf(entityId.trim()))});
        return org != null && org.getBoolean("issharescene");
    }

    /**
     * Whether the rate org's shared rates apply to the scenario.
     */
    public static boolean isInRateShare(String entityId, String sceneId) {
        if (!isOpenRateShare(entityId)) {
            return false;
        }
        Set<Long> scenes = getShareScenes(Long.valueOf(entityId.trim()));
        // An empty share list means every scenario and is true even for a null sceneId. Otherwise
        // a null sceneId gives false.
        return scenes.isEmpty() || sceneId != null && scenes.contains(Long.valueOf(sceneId.trim()));
    }

    private static Set<Long> getShareScenes(Long entityId) {
        DynamicObject org = BusinessDataServiceHelper.loadSingle(entityId, ENTITY_TREE);
        Set<Long> scenes = new HashSet<>(4);
        // Each entry may be a multi-select row holding fbasedataid, a loaded object or a bare id.
        // Each is reduced to a Long id.
        if (org != null && org.containsProperty("sharescenes") && org.get("sharescenes") instanceof Collection) {
            for (Object o : (Collection<?>) org.get("sharescenes")) {
                Object scene = o instanceof DynamicObject ? ((DynamicObject) o).get("fbasedataid") : o;
                if (scene instanceof DynamicObject) {
                    scenes.add(((DynamicObject) scene).getLong("id"));
                } else if (scene != null) {
                    scenes.add(Long.valueOf(scene.toString()));
                }
            }
        }
        return scenes;
    }

    /**
     * Of the rate orgs, those whose shared rates apply to the scenario.
     */
    public static Set<Long> getRateShareIdsApplyScene(Set<Long> entityIds, Long sceneId) {
        Set<Long> result = new HashSet<>(entityIds.size());
        for (Long id : entityIds) {
            // This runs one query and one load per rate org.
            if (isInRateShare(String.valueOf(id), String.valueOf(sceneId))) {
                result.add(id);
            }
        }
        return result;
    }

    /**
     * The rate accounts of the model: the children of the ExchangeRate account (id, number).
     */
    public static DynamicObjectCollection getAllRateAccount(Long modelId) {
        return QueryServiceHelper.query("bcm_accountmembertree", "id,number",
                new QFilter[]{new QFilter("model", "=", modelId),
                        new QFilter("parent.number", "=", PresetConstant.ACCOUNT_MEMS.get(1))}, "dseq,id");
    }

    /**
     * Writes rate rows into the cube: each rate column (all of them when null) at Account = its rate
     * account, Process = source, Currency = target, Entity = rate org, the year and period of the
     * context, every scenario the rates apply to and the default members of the other dimensions;
     * isDelete writes empty cells.
     */
    public static void saveOlap4Rows(List<DynamicObject> rows, boolean isDelete, FixedItem ctx, List<String> cols,
            OlapSourceEnum sourceEnum) {
        if (rows == null || rows.isEmpty()) {
            return;
        }
        String modelNum = ctx.getModelNum() != null ? ctx.getModelNum() : MemberReader.findModelNumberById(ctx.getModelId());
        List<Pair<String, String>> pairs = new ArrayList<>(8);
        pairs.add(Pair.onePair(DimTypesEnum.YEAR.getNumber(), ctx.getFyNum()));
        pairs.add(Pair.onePair(DimTypesEnum.PERIOD.getNumber(), ctx.getPeriodNum()));
        pairs.add(Pair.onePair(DimTypesEnum.ENTITY.getNumber(), ctx.getEntityNum()));
        // Scenario is not among the pairs. It goes separately as sceneNumbers, so one write can
        // cover several scenarios.
        pairs.addAll(getDefaultDimensionMember(modelNum));
        Set<String> sceneNumbers = getApplyScenes(ctx, modelNum);
        Collection<String> columns = cols;
        // Null means every rate account's column, while an empty list writes nothing.
        if (columns == null) {
            columns = new LinkedHashSet<>(16);
            for (DynamicObject account : getAllRateAccount(ctx.getModelId())) {
                columns.add(getRealRateNumber(account.getString("number")));
            }
        }
        for (String column : columns) {
            List<DynamicObject> valued = new ArrayList<>(rows.size());
            for (DynamicObject row : rows) {
                // On delete every row is passed for every column. Otherwise rows with no value in
                // the column are not passed for it.
                if (isDelete || row.containsProperty(column) && row.getBigDecimal(column) != null) {
                    valued.add(row);
                }
            }
            ExchageRateServiceHelper.saveExchangeRate4Rows(pairs, valued, column, modelNum, isDelete, sceneNumbers, sourceEnum);
        }
    }

    private static Set<String> getApplyScenes(FixedItem ctx, String modelNum) {
        Set<String> scenes = new LinkedHashSet<>(4);
        Long entityId = ctx.getEntityId();
        if (entityId != null && isOpenRateShare(String.valueOf(entityId))) {
            Set<Long> ids = getShareScenes(entityId);
            // A shared org listing no scenario writes to every leaf scenario of the model.
            if (ids.isEmpty()) {
                MemberReader.getAllNodeByDimNum(DimTypesEnum.SCENARIO.getNumber(), modelNum).stream()
                        .filter(IDNumberTreeNode::isLeaf).forEach(n -> scenes.add(n.getNumber()));
            } else {
                ids.forEach(id -> scenes.add(MemberReader.findScenaMemberById(modelNum, id).getNumber()));
            }
        }
        // An org that does not share, or whose list resolves to nothing, writes only to the
        // context's scenario.
        if (scenes.isEmpty()) {
            scenes.add(ctx.getScenarioNum());
        }
        return scenes;
    }

    /**
     * The members rate cells take on the dimensions rates do not use.
     */
    private static List<Pair<String, String>> getDefaultDimensionMember(String modelNum) {
        List<Pair<String, String>> pairs = new ArrayList<>(6);
        if (MemberReader.isExistAuditTrailDimension(modelNum)) {
            pairs.add(Pair.onePair(DimTypesEnum.AUDITTRIAL.getNumber(), "ATNone"));
        }
        if (MemberReader.isExistChangeTypeDimension(modelNum)) {
            pairs.add(Pair.onePair(DimTypesEnum.CHANGETYPE.getNumber(), PresetConstant.CHANGETYPE_MEMS.get(1)));
        }
        Collection<String> dims = MemberReader.getDimensionShortNumber2NumberMap(modelNum).values();
        if (dims.contains(DimTypesEnum.INTERCOMPANY.getNumber())) {
            pairs.add(Pair.onePair(DimTypesEnum.INTERCOMPANY.getNumber(), PresetConstant.INTERNALCOMPANY_MEMS.get(2)));
        }
        if (dims.contains(DimTypesEnum.MULTIGAAP.getNumber())) {
            pairs.add(Pair.onePair(DimTypesEnum.MULTIGAAP.getNumber(), PresetConstant.RULE_MEMS.get(1)));
        }
        if (dims.contains(DimTypesEnum.DATASORT.getNumber())) {
            pairs.add(Pair.onePair(DimTypesEnum.DATASORT.getNumber(), "Actual"));
        }
        if (dims.contains(DimTypesEnum.MYCOMPANY.getNumber())) {
            pairs.add(Pair.onePair(DimTypesEnum.MYCOMPANY.getNumber(), "MCNone"));
        }
        return pairs;
    }

    /**
     * Rebuilds the triangle rates of the context's rate org: the derived rows are deleted, then for
     * every two direct rates from one currency X, X to Y and X to Z, the rate Y to Z (each rate
     * column Z over Y) is added when no direct rate Y to Z exists; its triangle field holds X.
     */
    public static void calcTriangleRate(FixedItem ctx) {
        Long entityId = ctx.getEntityId();
        // With no rate org nothing is deleted or built.
        if (entityId == null || entityId == 0L) {
            return;
        }
        // Shared rates are stored under scenario 0. When the share covers this scenario, the read,
        // the delete and the new rows all use 0.
        Long sceneId = isInRateShare(String.valueOf(entityId), String.valueOf(ctx.getScenarioId())) ? 0L : ctx.getScenarioId();
        QFilter[] filters = new QFilter[]{new QFilter("model", "=", ctx.getModelId()), new QFilter("scene", "=", sceneId),
                new QFilter("fy", "=", ctx.getFyId()), new QFilter("period", "=", ctx.getPeriodId()),
                new QFilter("entity", "=", entityId)};
        // All fields are loaded, and the same key set limits the rate columns to those the entity
        // has.
        Set<String> fields = EntityMetadataCache.getDataEntityType(RATE_ENTITY).getAllFields().keySet();
        DynamicObject[] rates = BusinessDataServiceHelper.load(RATE_ENTITY, String.join(",", fields), filters, "eseq");
        List<Object> derivedIds = new ArrayList<>();
        List<DynamicObject> direct = new ArrayList<>(rates.length);
        int maxSeq = 0;
        for (DynamicObject rate : rates) {
            // maxSeq also counts the derived rows about to be deleted. New eseq values start after
            // the highest old one.
            maxSeq = Math.max(maxSeq, rate.getInt("eseq"));
            String triangle = rate.getString("triangle");
            // A non-blank triangle marks a derived row. These are rebuilt rather than used as a
            // base, so every triangle is one step from direct rates.
            if (triangle != null && !triangle.trim().isEmpty()) {
                derivedIds.add(rate.getPkValue());
            } else if (rate.getDynamicObject("source") != null && rate.getDynamicObject("target") != null) {
                direct.add(rate);
            }
        }
        if (!derivedIds.isEmpty()) {
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(RATE_ENTITY), derivedIds.toArray());
        }
        // Each key is "source|target". Adding new pairs here means a second X cannot make Y to Z
        // again, so the first X in eseq order wins.
        Set<String> existing = new HashSet<>(direct.size());
        for (DynamicObject rate : direct) {
            existing.add(rate.getString("source.number") + "|" + rate.getString("target.number"));
        }
        List<String> rateColumns = new ArrayList<>(16);
        for (DynamicObject account : getAllRateAccount(ctx.getModelId())) {
            String column = getRealRateNumber(account.getString("number"));
            if (fields.contains(column)) {
                rateColumns.add(column);
            }
        }
        List<DynamicObject> created = new ArrayList<>();
        for (DynamicObject xy : direct) {
            for (DynamicObject xz : direct) {
                String x = xy.getString("source.number");
                String y = xy.getString("target.number");
                String z = xz.getString("target.number");
                // This skips a row paired with itself, rows from different sources, and Y equal to
                // Z. Both Y to Z and Z to Y are built.
                if (xy == xz || !x.equals(xz.getString("source.number")) || y.equals(z)) {
                    continue;
                }
                // Y must be a process member, since it becomes the new row's source. The check
                // runs before the key is claimed, so a missing Y does not block another pair.
                DynamicObject source = sourceOf(ctx.getModelId(), y);
                if (source == null || !existing.add(y + "|" + z)) {
                    continue;
                }
                DynamicObject rate = BusinessDataServiceHelper.newDynamicObject(RATE_ENTITY);
                rate.set("model", ctx.getModelId());
                rate.set("scene", sceneId);
                rate.set("fy", ctx.getFyId());
                rate.set("period", ctx.getPeriodId());
                rate.set("entity", entityId);
                rate.set("source", source);
                rate.set("target", xz.get("target"));
                rate.set("triangle", x);
                // Precision and scale come from the X to Z row, with 15 when it is unset.
                rate.set("precision", xz.get("precision") == null ? 15 : xz.getInt("precision"));
                rate.set("eseq", ++maxSeq);
                for (String column : rateColumns) {
                    BigDecimal toY = xy.getBigDecimal(column);
                    BigDecimal toZ = xz.getBigDecimal(column);
                    // Example: X to Y is 2 and X to Z is 6, so Y to Z is 3. A column missing on
                    // either side, or a zero to-Y rate, stays unset. 1/3 at precision 4 gives
                    // 0.3333.
                    if (toY != null && toZ != null && toY.signum() != 0) {
                        int scale = xz.get("precision") == null ? 15 : xz.getInt("precision");
                        rate.set(column, toZ.divide(toY, MathContext.DECIMAL128).setScale(scale, RoundingMode.HALF_UP));
                    }
                }
                created.add(rate);
            }
        }
        // Derived rows are already deleted, even when none are rebuilt.
        if (!created.isEmpty()) {
            SaveServiceHelper.save(created.toArray(new DynamicObject[0]));
        }
    }

    /**
     * The source member (rates keep their source currency in the process dimension) of a number.
     */
    private static DynamicObject sourceOf(Long modelId, String number) {
        IDNumberTreeNode node = MemberReader.findProcessMemberByNum(MemberReader.findModelNumberById(modelId), number);
        // Null and NotFoundTreeNode both mean no such member.
        if (node == null || node == IDNumberTreeNode.NotFoundTreeNode) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(node.getId(), "bcm_processmembertree");
    }
}
