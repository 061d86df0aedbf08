package kd.fi.bcm.business.integrationnew.util;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * The import mode of a scheme (di_importmode: merge or replace, ISImpModeEnum) and the range a
 * replace import clears (bcm_iscleardataconfig: members by dimension).
 */
public class ISImportModeUtil {

    private ISImportModeUtil() {
    }

    /**
     * Shared by both lookups below. It gives null both when the scheme row is missing and when the
     * scheme has no import mode, so callers treat the two cases alike.
     */
    private static DynamicObject importMode(Long schemeId) {
        DynamicObject scheme = QueryServiceHelper.queryOne("bcm_isscheme", "importmodeid", new QFilter("id", QCP.equals, schemeId).toArray());
        // An importmodeid of 0 is taken as "no import mode" and never queried.
        if (scheme == null || scheme.getLong("importmodeid") == 0L) {
            return null;
        }
        return QueryServiceHelper.queryOne("di_importmode", "id,importmode", new QFilter("id", QCP.equals, scheme.getLong("importmodeid")).toArray());
    }

    /** The code of the scheme's import mode (ISImpModeEnum); null when the scheme has none. */
    public static String getImportModeByScheme(Long schemeId) {
        DynamicObject mode = importMode(schemeId);
        return mode == null ? null : mode.getString("importmode");
    }

    /** The clear range of the scheme's import mode as "dimension|member;..."; empty when it has none. */
    public static String getImportModeDimMem(Long schemeId) {
        DynamicObject mode = importMode(schemeId);
        if (mode == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (DynamicObject config : BusinessDataServiceHelper.load("bcm_iscleardataconfig", "dimtype,membernumber",
                new QFilter("importmode", QCP.equals, mode.getLong("id")).toArray())) {
            // Every entry ends with ';', the last one included, e.g. "Account|A1;Entity|E1;".
            sb.append(config.getString("dimtype")).append('|').append(config.getString("membernumber")).append(';');
        }
        return sb.toString();
    }

    /**
     * The target dimensions of the scheme's model that none of its mappings writes (dimension number
     * and name), each with the members its clear range names (number and name); null when the
     * mappings write every dimension.
     */
    public static Map<Pair<String, String>, Set<Pair<String, String>>> getTarLackDimMember(Long schemeId) {
        // Only a missing scheme stops here. A scheme with importmodeid 0 still has its unmapped
        // dimensions reported.
        DynamicObject scheme = QueryServiceHelper.queryOne("bcm_isscheme", "model,importmodeid", new QFilter("id", QCP.equals, schemeId).toArray());
        if (scheme == null) {
            return null;
        }
        long modelId = scheme.getLong("model");
        Set<String> mapped = new HashSet<>();
        for (DynamicObject dimMap : BusinessDataServiceHelper.load("bcm_isdimmap", "isdimmaptargentry.tagdimension",
                new QFilter("scheme", QCP.equals, schemeId).toArray())) {
            // A dimension counts as written when any mapping of the scheme targets it.
            dimMap.getDynamicObjectCollection("isdimmaptargentry").forEach(e -> mapped.add(e.getString("tagdimension.number")));
        }
        Map<String, Set<Pair<String, String>>> clear = new LinkedHashMap<>();
        for (DynamicObject config : BusinessDataServiceHelper.load("bcm_iscleardataconfig", "dimtype,membernumber",
                new QFilter("importmode", QCP.equals, scheme.getLong("importmodeid")).toArray())) {
            String dim = config.getString("dimtype");
            String number = config.getString("membernumber");
            IDNumberTreeNode member = MemberReader.findMemberByNumber(modelId, dim, number);
            // The label falls back to the member number when the model has no such member, so
            // every pair has a name.
            clear.computeIfAbsent(dim, k -> new LinkedHashSet<>()).add(Pair.onePair(number, IDNumberTreeNode.NotFoundTreeNode.equals(member) ? number : member.getName()));
        }
        Map<Pair<String, String>, Set<Pair<String, String>>> lack = new LinkedHashMap<>();
        // Dimensions come in dseq order, and the LinkedHashMap keeps that order in the result.
        for (DynamicObject dim : QueryServiceHelper.query("bcm_dimension", "number,name,dseq", new QFilter("model", QCP.equals, modelId).toArray(), "dseq")) {
            String number = dim.getString("number");
            if (!mapped.contains(number)) {
                // An unmapped dimension with no clear rows still appears, with an empty set. Clear
                // rows of mapped dimensions are dropped.
                lack.put(Pair.onePair(number, dim.getString("name")), clear.getOrDefault(number, new LinkedHashSet<>()));
            }
        }
        // Returns null, never an empty map, when every dimension is written.
        return lack.isEmpty() ? null : lack;
    }
}
