package kd.fi.bcm.business.member;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.util.LongUtil;

/**
 * 成员列表 (bcm_memberlist): a named list of members of a dimension, chosen in ranges by its code
 * (membscope).
 */
public class MemberListUtil {

    private MemberListUtil() {
    }

    /**
     * The filter of the members (by id) of the model's member list with the code.
     */
    public static QFilter buildFilter(Object modelId, String entityName, int rangeId) {
        DynamicObject list = BusinessDataServiceHelper.loadSingle("bcm_memberlist", "id,membscope,members",
                new QFilter[] {new QFilter("modelid", QCP.equals, LongUtil.toLong(modelId)), new QFilter("membscope", QCP.equals, rangeId)});
        List<Long> ids = new ArrayList<>();
        // When the model has no list with the code, the filter is still built, with an empty id
        // list; the code is compared with membscope.
        if (list != null) {
            list.getDynamicObjectCollection("members").forEach(m -> ids.add(m.getLong("memberid")));
        }
        return new QFilter("id", QCP.in, ids);
    }
}
