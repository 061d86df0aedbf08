package kd.fi.bcm.business.dimension.helper;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 组织服务: organisation members (bcm_entitymembertree) by number, all their places in the tree
 * included, and the organisations below one.
 */
public class OrgServiceHelper {

    /**
     * copyfrom is read with each row so a shared copy can be told from the organisation it was
     * taken from.
     */
    private static final String FIELDS = "id,number,name,parent,longnumber,copyfrom,isleaf,level,dseq";

    private OrgServiceHelper() {
    }

    /** Every place (the organisation and its shared copies) of the organisations of the numbers. */
    public static DynamicObjectCollection getShareOrgList(long modelId, Collection<String> numbers) {
        // One number may give several rows, the organisation and its shared copies. They are
        // ordered by level, then sequence.
        return QueryServiceHelper.query("bcm_entitymembertree", FIELDS,
                new QFilter[] {new QFilter("model", QCP.equals, modelId), new QFilter("number", QCP.in, numbers)}, "level,dseq");
    }

    /** The organisations below the one given (and it itself with includeSelf), top down. */
    public static DynamicObjectCollection getAllOrgChildren(long modelId, long orgId, boolean includeSelf) {
        // Looked up by id alone. The model filter applies only to the children query.
        DynamicObject org = QueryServiceHelper.queryOne("bcm_entitymembertree", "id,longnumber",
                new QFilter[] {new QFilter("id", QCP.equals, orgId)});
        if (org == null) {
            return new DynamicObjectCollection();
        }
        // "!%" matches descendants only. For "A!B" it takes "A!B!C" but neither "A!BC" nor "A!B"
        // itself.
        QFilter filter = new QFilter("longnumber", QCP.like, org.getString("longnumber") + "!%");
        if (includeSelf) {
            // The organisation itself is added by id only when includeSelf is set.
            filter.or("id", QCP.equals, orgId);
        }
        return QueryServiceHelper.query("bcm_entitymembertree", FIELDS,
                new QFilter[] {new QFilter("model", QCP.equals, modelId), filter}, "level,dseq");
    }
}
