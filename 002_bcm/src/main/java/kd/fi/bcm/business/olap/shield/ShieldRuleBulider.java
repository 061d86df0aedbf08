package kd.fi.bcm.business.olap.shield;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * The shield rules of a model's cube: a rule (bcm_shieldrule) is the text naming the cells a member
 * holds no data in, kept once per dimension; each member with a rule is linked to it
 * (bcm_shieldrulemember).
 */
public class ShieldRuleBulider {

    private static final String RULE = "bcm_shieldrule";
    private static final String MEMBER_RULE = "bcm_shieldrulemember";

    private final long modelId;

    public ShieldRuleBulider(long modelId) {
        this.modelId = modelId;
    }

    /**
     * The shield rule text of a member (its "shieldrule" property), null when it has none.
     */
    public static String getRuleStrByMem(long dimensionId, Object memberId) {
        // The member entity is the one named by the dimension's membermodel property.
        String entity = MemberReader.getDimensionDynById(dimensionId).getString("membermodel");
        DynamicObject member = BusinessDataServiceHelper.loadSingle(memberId, entity);
        // A missing member, or a member entity without a shieldrule field, gives null instead of
        // failing.
        if (member == null || !member.containsProperty("shieldrule")) {
            return null;
        }
        return member.getString("shieldrule");
    }

    /**
     * The id of the dimension's rule of the text, made when the dimension has none yet.
     */
    public long getShieldRule(long dimensionId, String ruleStr) {
        // Rules are shared per model, dimension and text, so members with the same text link to
        // the same rule id.
        DynamicObject rule = QueryServiceHelper.queryOne(RULE, "id", new QFilter[]{new QFilter("model", "=", modelId),
                new QFilter("dimension", "=", dimensionId), new QFilter("rulestr", "=", ruleStr)});
        if (rule != null) {
            return rule.getLong("id");
        }
        DynamicObject created = BusinessDataServiceHelper.newDynamicObject(RULE);
        created.set("model", modelId);
        created.set("dimension", dimensionId);
        created.set("rulestr", ruleStr);
        SaveServiceHelper.save(new DynamicObject[]{created});
        return created.getLong("id");
    }

    /**
     * Links the member to the rule (replacing its former rule).
     */
    public void save(long dimensionId, long memberId, long ruleId) {
        // The first link found is reused and overwritten. Saving again changes the member's rule
        // instead of adding a second link.
        DynamicObject[] links = BusinessDataServiceHelper.load(MEMBER_RULE, "id,shieldrule", new QFilter[]{new QFilter("model", "=", modelId),
                new QFilter("dimension", "=", dimensionId), new QFilter("member", "=", memberId)});
        DynamicObject link = links.length > 0 ? links[0] : BusinessDataServiceHelper.newDynamicObject(MEMBER_RULE);
        link.set("model", modelId);
        link.set("dimension", dimensionId);
        link.set("member", memberId);
        link.set("shieldrule", ruleId);
        SaveServiceHelper.save(new DynamicObject[]{link});
    }
}
