package kd.fi.bcm.business.permission.cache;

import java.util.Set;
import java.util.function.Consumer;

import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.permission.strategy.DynamicMemberControl;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.util.LongUtil;

/**
 * 成员范围项: the members a member and its range stand for (a dynamic member list from code 20000
 * on; for a custom item the members having the value of the defined property).
 */
public class MembRangeItem extends MembBaseItem {

    private static final long serialVersionUID = 1L;

    public MembRangeItem(String entityNum, Long mId, String number, int rangeId, boolean custom, Object modelId) {
        super(entityNum, mId, number, rangeId, custom, modelId);
    }

    public MembRangeItem(String entityNum, Long mId, String number, RangeEnum range, boolean custom, Object modelId) {
        // A null range falls back to the VALUE_10 code.
        this(entityNum, mId, number, range == null ? RangeEnum.VALUE_10.getValue() : range.getValue(), custom, modelId);
    }

    private Set<?> memberIds() {
        String model = String.valueOf(LongUtil.toLong(modelId));
        // Checked before the dynamic-list code, so a custom item always takes the defined-property
        // path, even at 20000 or above.
        if (custom) {
            return QueryMemberDetailsHelper.getMemberIdsByDefinedRange(entityNum, mId, number, rangeId, model, DetailTypeEnum.OTHERS);
        }
        if (rangeId >= RangeEnum.VALUE_20000.getValue()) {
            return new DynamicMemberControl().getDynamicMemberIds(this);
        }
        return QueryMemberDetailsHelper.queryMemberIdsByRange(entityNum, mId, rangeId, model, DetailTypeEnum.OTHERS);
    }

    /** Hands each member of the range, as id and number, to the consumer. */
    public void matchItems(Consumer<SimpleItem> consumer) {
        long model = LongUtil.toLong(modelId);
        // The ids are fetched again on each call; matchItems and buildFilterByScope do not share a
        // result.
        for (Object id : memberIds()) {
            IDNumberTreeNode node = MemberReader.findMemberById(model, entityNum, LongUtil.toLong(id));
            // Ids with no member in the model are skipped.
            if (node != IDNumberTreeNode.NotFoundTreeNode) {
                consumer.accept(SimpleItem.newOne(node.getId(), node.getNumber()));
            }
        }
    }

    /** The filter of the members (by id) of the range. */
    public QFilter buildFilterByScope() {
        return new QFilter("id", QCP.in, memberIds());
    }
}
