package kd.fi.bcm.business.integrationnew.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedDimDefaults;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedRow;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedSourceItem;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.integration.DimMappTypeEnum;

/**
 * Helpers of the ledger integration: the source items of a scheme (which are assist items of the
 * ledger, which common assist dimensions), the grouping of mapped rows into ledger queries, the
 * run's time use, the cube clearing of a replace import.
 */
public class IntegrationUtil {

    /** The source items of a scheme that are no assist items. */
    private static final Set<String> FIXED_ITEMS = new HashSet<>(Arrays.asList("Entity", "AccountBookType", "AccountView", "Period",
            "Year", "Currency", "ChangeType", "OrgView", "AccountTable", "ReClassParam"));
    /**
     * Source numbers starting with this prefix are common assist dimensions. The check is
     * case-sensitive.
     */
    private static final String COMASSIST = "comassist";
    /**
     * Stands in getMappedKey for a key item the row does not name.
     */
    private static final String NULL = "null";
    private static final String SPLIT = "@";
    /** The canned ledger reply of the R&D test model, a class-path resource. */
    private static final String GL_RETURN = "integration/glreturn.json";

    private IntegrationUtil() {
    }

    /**
     * Adds the time since the start to the run's time use under the label, and keeps the
     * summary ("label:ms;" for each label) as the run's spendTimeMessage.
     */
    @SuppressWarnings("unchecked")
    public static void addTimeUse(IIntegrateContext ctx, Long startTime, String label) {
        // startTime must come from System.currentTimeMillis(). A null startTime throws on
        // unboxing.
        long used = System.currentTimeMillis() - startTime;
        // The map lives in the context, so calls from different steps of one run add up.
        Map<String, Long> timeUse = (Map<String, Long>) ctx.getCustomParam("timeUse");
        if (timeUse == null) {
            timeUse = new LinkedHashMap<>();
            ctx.putCustomParam("timeUse", timeUse);
        }
        // Repeated labels are summed, e.g. "query" at 120 ms and then 80 ms gives query:200.
        timeUse.merge(label, used, Long::sum);
        StringBuilder sb = new StringBuilder();
        // The summary is rebuilt in full on each call, in first-use label order, e.g.
        // "load:35ms;query:200ms;".
        timeUse.forEach((k, v) -> sb.append(k).append(':').append(v).append("ms;"));
        ctx.putCustomParam("spendTimeMessage", sb.toString());
    }

    /** The union of the assist items of the mapped row, the single mappings and the source defaults. */
    public static Set<String> getAsstInAll(Set<String> inCombo, Set<String> inSingle, Set<String> inDef) {
        // Copies inCombo so no argument set is changed. None of the three may be null.
        Set<String> all = new HashSet<>(inCombo);
        all.addAll(inSingle);
        all.addAll(inDef);
        return all;
    }

    /**
     * The scheme's source items that are assist items of the ledger (p1) and common assist
     * dimensions (p2).
     */
    @SuppressWarnings("unchecked")
    public static Pair<Set<String>, Set<String>> getBaseEntity(IIntegrateContext ctx) {
        // Computed once per context. A scheme change made during the same run is not seen.
        Object cached = ctx.getCustomParam("baseEntity");
        if (cached != null) {
            return (Pair<Set<String>, Set<String>>) cached;
        }
        Set<String> asst = new HashSet<>();
        Set<String> comassist = new HashSet<>();
        for (DynamicObject ent : QueryServiceHelper.query("bcm_isbaseentlist", "number", new QFilter("scheme", QCP.equals, ctx.getSchema().p1).toArray())) {
            classify(ent.getString("number"), asst, comassist);
        }
        Pair<Set<String>, Set<String>> result = Pair.onePair(asst, comassist);
        ctx.putCustomParam("baseEntity", result);
        return result;
    }

    private static void classify(String number, Set<String> asst, Set<String> comassist) {
        // Null numbers and the fixed items land in neither set.
        if (number == null || FIXED_ITEMS.contains(number)) {
            return;
        }
        if (number.startsWith(COMASSIST)) {
            comassist.add(number);
        } else {
            asst.add(number);
        }
    }

    private static Pair<Set<String>, Set<String>> split(IIntegrateContext ctx, Iterable<String> numbers) {
        Pair<Set<String>, Set<String>> base = getBaseEntity(ctx);
        Set<String> asst = new HashSet<>();
        Set<String> comassist = new HashSet<>();
        for (String n : numbers) {
            // Numbers in neither base set, such as fixed items, are dropped. classify never puts a
            // number in both sets.
            if (base.p1.contains(n)) {
                asst.add(n);
            } else if (base.p2.contains(n)) {
                comassist.add(n);
            }
        }
        return Pair.onePair(asst, comassist);
    }

    /** The assist items (p1) and common assist dimensions (p2) the scheme maps by single-value mappings. */
    public static Pair<Set<String>, Set<String>> getAsstInSingle(IIntegrateContext ctx) {
        List<String> sources = new ArrayList<>();
        for (DynamicObject dimMap : BusinessDataServiceHelper.load("bcm_isdimmap", "mappedtype,isdimmapsrcentry.srcdimension",
                new QFilter("scheme", QCP.equals, ctx.getSchema().p1).toArray())) {
            // Only single-value (SIMPLE) mappings count.
            if (!DimMappTypeEnum.SIMPLE.getCode().equals(dimMap.getString("mappedtype"))) {
                continue;
            }
            for (DynamicObject src : dimMap.getDynamicObjectCollection("isdimmapsrcentry")) {
                sources.add(src.getString("srcdimension.number"));
            }
        }
        return split(ctx, sources);
    }

    /** The assist items (p1) and common assist dimensions (p2) that have source defaults. */
    public static Pair<Set<String>, Set<String>> getAsstInSrcDef(IIntegrateContext ctx) {
        List<String> sources = new ArrayList<>();
        for (MappedDimDefaults defaults : ctx.getSourceDefaultValsMap().values()) {
            sources.add(defaults.getDimItem().getNumber());
        }
        return split(ctx, sources);
    }

    /** The assist items (p1) and common assist dimensions (p2) the mapped row names. */
    public static Pair<Set<String>, Set<String>> getAsstInCombo(MappedRow row, IIntegrateContext ctx) {
        return split(ctx, row.getSrcMapped().keySet());
    }

    /**
     * The id of the scheme's single mapping of the source currency onto a dimension of its own (the
     * data in several currencies, each kept apart); 0 when the scheme has none.
     */
    public static Long getDefinedToCurrencyMap(IIntegrateContext ctx) {
        for (DynamicObject dimMap : BusinessDataServiceHelper.load("bcm_isdimmap",
                "mappedtype,isdimmapsrcentry.srcdimension,isdimmaptargentry.tagdimension",
                new QFilter("scheme", QCP.equals, ctx.getSchema().p1).toArray())) {
            DynamicObjectCollection src = dimMap.getDynamicObjectCollection("isdimmapsrcentry");
            DynamicObjectCollection tag = dimMap.getDynamicObjectCollection("isdimmaptargentry");
            // Mappings lacking a source or target entry are skipped. Only the first entry on each
            // side is compared.
            if (!DimMappTypeEnum.SIMPLE.getCode().equals(dimMap.getString("mappedtype")) || src.isEmpty() || tag.isEmpty()) {
                continue;
            }
            String source = src.get(0).getString("srcdimension.number");
            String target = tag.get(0).getString("tagdimension.number");
            // Currency mapped onto currency is the ordinary case and does not count. The first
            // qualifying mapping wins.
            if (DimTypesEnum.CURRENCY.getNumber().equals(source) && !DimTypesEnum.CURRENCY.getNumber().equals(target)) {
                return dimMap.getLong("id");
            }
        }
        // Returns 0 rather than null, so callers compare with 0.
        return 0L;
    }

    /** The model's dimension of the number (id, number, name, member entity); null when there is none. */
    public static DynamicObject getDimPair(long modelId, String dimNumber) {
        return QueryServiceHelper.queryOne("bcm_dimension", "id,number,name,memberform",
                new QFilter[] {new QFilter("model", QCP.equals, modelId), new QFilter("number", QCP.equals, dimNumber)});
    }

    /**
     * The ledger's canned reply used by the R&D test model instead of the ledger service (the
     * class-path resource integration/glreturn.json, a reply with no data when it is missing).
     */
    public static Map<String, Object> getGLReturn() {
        Map<String, Object> result = new HashMap<>(4);
        result.put("getSuccess", Boolean.TRUE);
        // Loaded through the class loader, so the path is relative to the class-path root and has
        // no leading slash.
        try (InputStream in = IntegrationUtil.class.getClassLoader().getResourceAsStream(GL_RETURN)) {
            // A missing resource still reports success, with an empty JSON array. Resource text is
            // decoded as UTF-8.
            result.put("getData", in == null ? "[]" : new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            // A read failure reports getSuccess false along with the exception message.
            result.put("getSuccess", Boolean.FALSE);
            result.put("getMessage", e.getMessage());
        }
        return result;
    }

    /**
     * The key the mapped row's ledger query is grouped under: book type, account table, org view and
     * reclass parameter of its source items, "@" between, "null" for one it does not name.
     */
    public static String getMappedKey(MappedRow row) {
        // Rows with equal keys share one ledger query, e.g. "BT1@AT1@OV1@null" when no reclass
        // parameter is named.
        return String.join(SPLIT, number(row, "AccountBookType"), number(row, "AccountTable"), number(row, "OrgView"),
                number(row, "ReClassParam"));
    }

    private static String number(MappedRow row, String key) {
        MappedSourceItem item = row.getSrcMapped().get(key);
        // An item whose number is null counts as absent.
        return item == null || item.getNumber() == null ? NULL : item.getNumber();
    }

    /**
     * The source organisation the run reads: the source member the scheme maps the target
     * organisation from (the target's own number under a "*" mapping), its id in the source system
     * (bos_org) and, when the scheme maps it with common assist members ("org|comassist1:a,b"),
     * those members by common assist dimension.
     */
    public static Map<String, Object> getSrcOrgProfitCenter(IIntegrateContext ctx, SingleMapModel singleMapModel) {
        String target = ctx.getOrg().p2;
        Pair<Long, String> src = singleMapModel.getSrc(DimTypesEnum.ENTITY.getNumber(), target);
        // An exact mapping of the target comes first. Otherwise a "*" mapping passes the target
        // number through unchanged. With neither, the run fails.
        String number = src != null ? src.p2 : singleMapModel.getSrc(DimTypesEnum.ENTITY.getNumber(), "*") != null ? target : null;
        if (number == null) {
            throw new kd.bos.exception.KDBizException(String.format(kd.bos.dataentity.resource.ResManager.loadKDString(
                    "集成选择的组织[%s]没有维护在维度成员映射中", "IntegrationUtil_0", "fi-bcm-business", new Object[0]), target));
        }
        Map<String, Object> result = new HashMap<>(4);
        // Stays null, not empty, when no part carries common assist members.
        Map<String, List<String>> comassist = null;
        // "ORG01|comassist1:a,b|comassist2:c" gives orgnumber ORG01 and {comassist1:[a,b],
        // comassist2:[c]}. Parts without exactly one ':' are ignored.
        String[] parts = number.split("\\|");
        String orgNumber = parts[0];
        for (int i = 1; i < parts.length; i++) {
            String[] kv = parts[i].split(":");
            if (kv.length == 2) {
                if (comassist == null) {
                    comassist = new HashMap<>(4);
                }
                comassist.put(kv[0], Arrays.asList(kv[1].split(",")));
            }
        }
        DynamicObject org = QueryServiceHelper.queryOne("bos_org", "id", new QFilter("number", QCP.equals, orgNumber).toArray());
        // Returns 0 when bos_org has no organisation of that number.
        result.put("orgid", org == null ? 0L : org.getLong("id"));
        result.put("orgnumber", orgNumber);
        result.put("comassist", comassist);
        return result;
    }

    /**
     * Clears the model's cube data of every combination of the members given by dimension (a
     * replace import clears its scope before writing).
     */
    public static void clearOlapData(String modelNum, Map<String, Set<String>> dimMembers) {
        List<String> dims = new ArrayList<>();
        // The model's dimensions come in dseq order, and extra filter dimensions are appended.
        // Cell keys are split in this same order.
        for (DynamicObject dim : QueryServiceHelper.query("bcm_dimension", "number,dseq", new QFilter("model.number", QCP.equals, modelNum).toArray(), "dseq")) {
            dims.add(dim.getString("number"));
        }
        for (String dim : dimMembers.keySet()) {
            if (!dims.contains(dim)) {
                dims.add(dim);
            }
        }
        String money = FacTabFieldDefEnum.FIELD_MONEY.getField();
        SelectCommandInfo select = new SelectCommandInfo();
        select.addDims(dims.toArray(new String[0]));
        select.addMeasures(money);
        // Only the dimensions named in dimMembers are filtered.
        dimMembers.forEach((dim, members) -> select.addFilter(dim, members.toArray(new String[0])));
        Map<String, Object> cells = OlapServiceHelper.queryData(select, modelNum);
        // When nothing is found, nothing is written.
        if (cells.isEmpty()) {
            return;
        }
        String[] dimArray = dims.toArray(new String[0]);
        SaveCommandInfo save = new SaveCommandInfo();
        save.setDimensions(dimArray);
        save.setMeasures(money);
        CellSet cellSet = new CellSet(dimArray, new String[] {money});
        cellSet.setFromQuery(false);
        for (String key : cells.keySet()) {
            // Keys join members with '|' in dims order. The -1 keeps trailing empty members so the
            // array length matches dimArray. A null amount clears the cell.
            cellSet.set(key.split("\\|", -1), money, null);
        }
        OlapServiceHelper.saveData(save, cellSet, modelNum, false);
    }
}
