package kd.fi.bcm.business.serviceHelper;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.util.LongUtil;

/**
 * 成员树结构: numbers of nodes, the base member of a shared organisation, the parent of an
 * organisation, the members a value of a defined property stands for.
 */
public class TreeStructureServiceHelper {

    private TreeStructureServiceHelper() {
    }

    /** The number of the organisation's parent, a shared parent given as the member it copies. */
    public static String getParentOrgBaseNumber(String modelNum, String orgNum) {
        // This only forwards to the computing helper of the same name.
        return kd.fi.bcm.computing.util.TreeStructureServiceHelper.getParentOrgBaseNumber(modelNum, orgNum);
    }

    /** The numbers of the nodes, in their order. */
    public static Set<String> getNumbers(Collection<IDNumberTreeNode> nodes) {
        Set<String> numbers = new LinkedHashSet<>();
        // Repeated numbers are kept once, at their first position.
        nodes.forEach(n -> numbers.add(n.getNumber()));
        return numbers;
    }

    /** The organisation a shared organisation copies; the organisation itself when not shared. */
    public static Long getEntityBaseMemberId(Long orgId) {
        DynamicObject org = QueryServiceHelper.queryOne("bcm_entitymembertree", "id,copyfrom",
                new QFilter[] {new QFilter("id", QCP.equals, orgId)});
        // An unknown id and an organisation that is not a copy both give back the input id.
        if (org == null || org.getLong("copyfrom") == 0L) {
            return orgId;
        }
        return org.getLong("copyfrom");
    }

    /**
     * The members (by id) the value of a defined property stands for, taken with the range; the
     * member entity is the one of the property's dimension.
     */
    public static QFilter getFilterByCustomScope(int range, Long valueId, Object modelId) {
        DynamicObject value = QueryServiceHelper.queryOne("bcm_definedpropertyvalue", "id,dimension.membermodel entity",
                new QFilter[] {new QFilter("id", QCP.equals, valueId)});
        if (value == null) {
            // An empty in-list matches no rows. An unknown value therefore restricts the query to
            // nothing rather than lifting the restriction.
            return new QFilter("id", QCP.in, new Long[0]);
        }
        // The type is null, so shared members stay in. The modelId is normalised to long text
        // before it is passed on.
        return new QFilter("id", QCP.in, QueryMemberDetailsHelper.getMemberIdsByDefinedRange(value.getString("entity"), valueId,
                null, range, String.valueOf(LongUtil.toLong(modelId)), null));
    }
}
