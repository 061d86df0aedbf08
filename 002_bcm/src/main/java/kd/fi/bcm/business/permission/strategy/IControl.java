/*
 * Defines the strategy each member-permission control implements. matchItems lists the members a
 * permission item covers, and buildFilterByScope turns that scope into a query filter. Both
 * default methods are built on matchItems. isMatchPermission memoises the member numbers per
 * thread and then checks one member against them. matchItem4UnmodifiableSet hands a read-only
 * number set to PermControlCacheHelper.
 */
package kd.fi.bcm.business.permission.strategy;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.cache.ThreadCache;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.permission.cache.MembBaseItem;
import kd.fi.bcm.common.cache.MemberReader;

public interface IControl{


    /**
     * 匹配校验
     * @param pitem 权限基础项
     * @param cpId 成员ID
     * @return 成员是否匹配
     */
    default boolean isMatchPermission(MembBaseItem pitem, Object cpId) {
        // The map lives in ThreadCache under "matchCache". Each distinct genKey(null) value
        // triggers matchItems only once, and later calls with the same key reuse the stored
        // numbers.
        Map<String, Set<Object>> map = ThreadCache.get("matchCache", HashMap::new);
        String cacheKey = pitem.genKey(null);
        if (!map.containsKey(cacheKey)) {
            Set<Object> ids = Sets.newHashSetWithExpectedSize(8);
            this.matchItems(pitem, c -> ids.add(c.number));
            map.put(cacheKey, ids);
        }
        // The comparison is by member number, not id, so cpId is first resolved to its member.
        // Both the model id and cpId must parse as long.
        String num = MemberReader.findMemberById(Long.parseLong(pitem.getModelId().toString()),pitem.getEntityNum(),Long.parseLong(cpId.toString()) ).getNumber();
        return map.get(cacheKey).contains(num);
    }


    void matchItems(MembBaseItem pitem, Consumer<SimpleItem> c);
    /**
     * The supplier collects member numbers from matchItems and wraps them as unmodifiable, so a
     * caller that tries to change the set gets an exception. The result of the helper is what gets
     * returned.
     */
    default Set<String> matchItem4UnmodifiableSet(MembBaseItem pitem){
        Set<String> sets = PermControlCacheHelper.matchItemSets(pitem, () -> {
            Set<String> members = new HashSet<>(16);
            this.matchItems(pitem, m->members.add(m.number));
            return Collections.unmodifiableSet(members);
        });
        return sets;
    }
    QFilter buildFilterByScope(MembBaseItem pitem);
}
