package kd.fi.bcm.business.check;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.RangeEnum;

/**
 * Reconciliation helpers: the scenarios a template-like setting applies to (its "scenarios"
 * entries: a member, the range around it, and whether it is excluded), and the currencies of a
 * reported amount.
 */
public class CheckUtil {

    private CheckUtil() {
    }

    /**
     * Ids of the settings of the entity that apply to the scenario: without scenario entries a
     * setting applies to all.
     */
    public static Set<Long> getApplySceneTmpls(long modelId, long scenarioId, String entityName) {
        // Insertion-ordered, so ids come back in the order the settings were loaded.
        Set<Long> ids = new LinkedHashSet<>(16);
        // All settings of the model are loaded and the scenario is matched in memory.
        DynamicObject[] settings = BusinessDataServiceHelper.load(entityName, "id,scenarios,scenarios.scenariomeb,scenarios.scenarioscope,scenarios.isexcept",
                new QFilter[] {new QFilter("model", "=", modelId)});
        // Shared across settings, so each member and range pair is resolved once per call.
        Map<String, Set<Pair<Long, String>>> cache = new HashMap<>(16);
        for (DynamicObject setting : settings) {
            DynamicObjectCollection scenarios = setting.getDynamicObjectCollection("scenarios");
            if (scenarios == null || scenarios.isEmpty()
                    || analyzingScenariosPair(modelId, scenarios, cache).stream().anyMatch(p -> p.p1 == scenarioId)) {
                ids.add(setting.getLong("id"));
            }
        }
        return ids;
    }

    /**
     * The scenarios (id, number) the entries cover: the members of the ranges of the entries that
     * are not excluded, less those of the excluded ones. Ranges read once are kept in the cache.
     */
    public static Set<Pair<Long, String>> analyzingScenariosPair(long modelId, Collection<DynamicObject> scenarios,
            Map<String, Set<Pair<Long, String>>> cache) {
        Set<Pair<Long, String>> included = new LinkedHashSet<>(8);
        Set<Pair<Long, String>> excluded = new HashSet<>(4);
        for (DynamicObject row : scenarios) {
            long memberId = row.getLong("scenariomeb.id");
            int scope = row.getInt("scenarioscope");
            // Keyed as memberId|scope, for example "12|30".
            Set<Pair<Long, String>> members = cache.computeIfAbsent(memberId + "|" + scope, k -> rangeMembers(modelId, memberId, scope));
            if (row.getBoolean("isexcept")) {
                excluded.addAll(members);
            } else {
                included.addAll(members);
            }
        }
        // An exclusion wins whatever the order of the entries: a member both included and excluded
        // is dropped.
        included.removeAll(excluded);
        return included;
    }

    private static Set<Pair<Long, String>> rangeMembers(long modelId, long memberId, int scope) {
        Set<Pair<Long, String>> members = new LinkedHashSet<>(8);
        IDNumberTreeNode member = MemberReader.findScenaMemberById(modelId, memberId);
        // An unknown member gives an empty range, and that empty result is cached too.
        if (member == null || member == IDNumberTreeNode.NotFoundTreeNode) {
            return members;
        }
        RangeEnum range = RangeEnum.getRangeByVal(scope);
        // The member itself counts for VALUE_10, VALUE_30, VALUE_50 and any unknown scope.
        // Children are added for 20 and 30; all descendants are added for 40 and 50.
        boolean self = range == null || range == RangeEnum.VALUE_10 || range == RangeEnum.VALUE_30 || range == RangeEnum.VALUE_50;
        if (self) {
            members.add(Pair.onePair(member.getId(), member.getNumber()));
        }
        if (range == RangeEnum.VALUE_20 || range == RangeEnum.VALUE_30) {
            member.getChildren().forEach(c -> members.add(Pair.onePair(c.getId(), c.getNumber())));
        } else if (range == RangeEnum.VALUE_40 || range == RangeEnum.VALUE_50) {
            member.getAllChildren().forEach(c -> members.add(Pair.onePair(c.getId(), c.getNumber())));
        }
        return members;
    }

    /** The currency the amount of the row is in. */
    public static String getTc(ICheckContext ctx, Row row) {
        return row.getString(PresetConstant.CURRENCY_DIM);
    }

    /** The own currency of the company the amount of the row belongs to. */
    public static String getEc(ICheckContext ctx, Row row) {
        String org = row.getString(ctx.isSpptMyCompany() ? PresetConstant.MYCOMPANY_DIM : PresetConstant.ENTITY_DIM);
        // A row without an organization has no own currency.
        if (org == null) {
            return null;
        }
        if (org.contains("_")) {
            // Only the part after the first underscore is looked up, for example "A_B_C" gives
            // "B_C".
            org = org.substring(org.indexOf('_') + 1);
        }
        // The context's map is checked before the member. A mapped null value is returned as null
        // and does not fall back.
        if (ctx.getEntCurrencyMapped() != null && ctx.getEntCurrencyMapped().containsKey(org)) {
            return ctx.getEntCurrencyMapped().get(org);
        }
        return MemberReader.findEntityMemberByNum(ctx.getModel().p2, org).getCurrency();
    }
}
