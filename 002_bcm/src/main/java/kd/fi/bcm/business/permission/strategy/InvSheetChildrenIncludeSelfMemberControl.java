/*
 * Lists the non-independent parent members under a permission item's member for investment sheets.
 * The service call used depends on whether the item is custom, and in both cases the flag passed
 * is true. The lookup runs inside PermControlCacheHelper.matchItems, and each item it yields is
 * passed on to the consumer.
 */
package kd.fi.bcm.business.permission.strategy;

import java.util.List;
import java.util.function.Consumer;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.invest.sheet.InvTemplateDistributionService;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.permission.cache.MembBaseItem;

public class InvSheetChildrenIncludeSelfMemberControl implements IControl {

    /**
     * Custom items also pass the member's long number. Other items pass only entity, member id and
     * model. The supplier is handed to PermControlCacheHelper, and the list it returns is fed to
     * the consumer in order.
     */
    @Override
    public void matchItems(MembBaseItem pitem, Consumer<SimpleItem> c) {
        List<SimpleItem> s = PermControlCacheHelper.matchItems(pitem, () -> {
            if (pitem.isCustom())
                return InvTemplateDistributionService.getAllChildNonIndependentParentByCustom(pitem.getEntityNum(),
                        pitem.getmId(), pitem.getmLongNumber(), pitem.getModelId(), true);
            return InvTemplateDistributionService.getAllChildNonIndependentParent(pitem.getEntityNum(), pitem.getmId(),
                    pitem.getModelId(), true);
        });
        for (SimpleItem s1 : s) {
            c.accept(s1);
        }
    }

    @Override
    public QFilter buildFilterByScope(MembBaseItem pitem) {
        throw new UnsupportedOperationException(ResManager.loadKDString("还没有实现。", "InvSheetChildrenIncludeSelfMemberControl_1", "fi-bcm-business", new Object[0]));
    }
}
