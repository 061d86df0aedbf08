package kd.fi.bcm.common.bizrule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * Reads the business rules of a model (bcm_bizruleentity) and their scopes (bcm_bizrulescope).
 */
public class BizRuleServiceHelper {

    private static final String RULE = "bcm_bizruleentity";
    private static final String SCOPE = "bcm_bizrulescope";

    private BizRuleServiceHelper() {
    }

    /**
     * The enabled rules of the model scoped to the process, in execution order: rows of the rule
     * scope with "bizrule.id", "bizrule.content" and the rule's other fields under "bizrule.";
     * filters adds the caller's conditions (on "bizrule." fields).
     */
    public static Collection<DynamicObject> getBizRule(String modelNumber, Consumer<QFBuilder> filters, String process) {
        // The process member is matched by number within the model. If there is no such member, no
        // scope can refer to it, so an empty list is returned and the scope is not queried.
        DynamicObject processMember = QueryServiceHelper.queryOne("bcm_processmembertree", "id",
                new QFBuilder("model.number", "=", modelNumber).add("number", "=", process).toArray());
        if (processMember == null) {
            return Collections.emptyList();
        }
        QFBuilder qf = new QFBuilder("bizrule.model.number", "=", modelNumber);
        qf.add("bizrule.status", "=", "1");
        qf.add("dimension.number", "=", PresetConstant.PROCESS_DIM);
        qf.add("member", "=", processMember.getLong("id"));
        // The caller's conditions are added after the fixed ones. A null filters adds nothing.
        if (filters != null) {
            filters.accept(qf);
        }
        // Rows are sorted by execution sequence, so callers get the rules in the order they run.
        return QueryServiceHelper.query(SCOPE, "bizrule.id, bizrule.number, bizrule.content, bizrule.executeseq",
                qf.toArray(), "bizrule.executeseq");
    }

    /** The scripts of the model's rules of those numbers, in the order named, joined by new lines; "" when none. */
    public static String getImportScript(String modelNumber, String[] ruleNumbers) {
        // This query has no order, so contents are first keyed by number and then read back in the
        // order of ruleNumbers.
        QFilter filter = new QFilter("model.number", "=", modelNumber).and("number", "in", Arrays.asList(ruleNumbers));
        Map<String, String> contentByNumber = new HashMap<>(ruleNumbers.length);
        for (DynamicObject rule : QueryServiceHelper.query(RULE, "number, content", new QFilter[] {filter})) {
            contentByNumber.put(rule.getString("number"), rule.getString("content"));
        }
        List<String> scripts = new ArrayList<>(ruleNumbers.length);
        for (String number : ruleNumbers) {
            String content = contentByNumber.get(number);
            // A number with no rule, or a rule with blank content, adds nothing, so no blank lines
            // appear. A number listed twice adds its script twice.
            if (content != null && !content.trim().isEmpty()) {
                scripts.add(content);
            }
        }
        return String.join("\n", scripts);
    }

    /** The rule as shown in a log: "number name"; the id when there is no such rule. */
    public static String getBizRuleBaseInfo(Object ruleId) {
        DynamicObject rule = BusinessDataServiceHelper.loadSingleFromCache(ruleId, RULE, "number, name");
        if (rule == null) {
            // A missing rule still yields text for the log. For example, id 123 gives "123".
            return String.valueOf(ruleId);
        }
        return rule.getString("number") + " " + rule.getString("name");
    }
}
