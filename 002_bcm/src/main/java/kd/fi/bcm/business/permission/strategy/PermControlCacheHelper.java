package kd.fi.bcm.business.permission.strategy;

import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import kd.bos.cache.ThreadCache;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.permission.cache.MembBaseItem;

/**
 * The members matched for a permission item, kept for the thread by the item's key.
 */
public class PermControlCacheHelper {

    private PermControlCacheHelper() {
    }

    public static List<SimpleItem> matchItems(MembBaseItem pitem, Supplier<List<SimpleItem>> loader) {
        // The loader runs only when the thread cache has nothing under the key. The two prefixes
        // keep the list and the set of one item under separate keys.
        return ThreadCache.get(pitem.genKey("PermControl_items"), loader::get);
    }

    public static Set<String> matchItemSets(MembBaseItem pitem, Supplier<Set<String>> loader) {
        return ThreadCache.get(pitem.genKey("PermControl_sets"), loader::get);
    }
}
