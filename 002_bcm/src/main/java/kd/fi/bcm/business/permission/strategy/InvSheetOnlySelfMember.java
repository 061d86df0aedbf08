/*
 * Limits a permission item to its own member for investment sheets. A custom item asks the
 * distribution service for the matching member list. For other items the member is kept only when
 * the service reports it as a non-independent parent.
 */
package kd.fi.bcm.business.permission.strategy;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.invest.sheet.InvTemplateDistributionService;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.permission.cache.MembBaseItem;

public class InvSheetOnlySelfMember implements IControl {

    /**
     * In the non-custom case the consumer receives at most one item, built from the item's own id
     * and number, or nothing when the check fails. The lookup runs through
     * PermControlCacheHelper.matchItems, and the list it returns is fed to the consumer.
     */
    @Override
    public void matchItems(MembBaseItem pitem, Consumer<SimpleItem> c) {
        List<SimpleItem> s = PermControlCacheHelper.matchItems(pitem, () -> {
            if (pitem.isCustom()){
                return InvTemplateDistributionService.getSelfNonIndependentParentByCustom(pitem.getEntityNum(),
                        pitem.getmId(), pitem.getModelId());
            }else {
                if (InvTemplateDistributionService.isSelfNonIndependentParent(pitem.getEntityNum(), pitem.getmId()))
                        return Lists.newArrayList(SimpleItem.newOne(pitem.getmId(), pitem.getNumber()));
                return Collections.emptyList();
            }
        });
        for (SimpleItem s1 : s) {
            c.accept(s1);
        }
    }

    @Override
    public QFilter buildFilterByScope(MembBaseItem pitem) {
        throw new UnsupportedOperationException(ResManager.loadKDString("还没有实现。", "InvSheetOnlySelfMember_1", "fi-bcm-business", new Object[0]));
    }
}
