/*
 * Caches values for the current thread through the platform ThreadCache. Each entry is keyed by a
 * list that starts with a fixed prefix and continues with the caller's key parts. The generic get
 * overloads load through a supplier when the key is absent. The two member lookups go through
 * MemberReader and store only found members, so a miss is looked up again on the next call.
 */
package kd.fi.bcm.common.cache;

import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import kd.bos.cache.ThreadCache;

/**
 * 当前线程（一次请求）内的缓存：以若干键组合缓存加载的值，以及按编码、id 找到的成员
 */
public class BcmThreadCache {

    private static final String PREFIX = "BcmThreadCache";

    private BcmThreadCache() {
    }

    /**
     * The prefix keeps these keys apart from other ThreadCache users. Arrays.asList gives a list
     * whose equals and hashCode follow its elements, so equal parts hit the same entry. For
     * example, parts m1, Entity, E1 become [BcmThreadCache, m1, Entity, E1].
     */
    private static List<Object> key(Object... parts) {
        Object[] all = new Object[parts.length + 1];
        all[0] = PREFIX;
        System.arraycopy(parts, 0, all, 1, parts.length);
        return Arrays.asList(all);
    }

    private static <T> T getOrLoad(List<Object> key, Supplier<T> loader) {
        return ThreadCache.get(key, loader);
    }

    public static <T> T get(Object k1, Object k2, Object k3, Supplier<T> loader) {
        return getOrLoad(key(k1, k2, k3), loader);
    }

    public static <T> T get(Object k1, Object k2, Object k3, Object k4, Supplier<T> loader) {
        return getOrLoad(key(k1, k2, k3, k4), loader);
    }

    public static <T> T get(Object k1, Object k2, Object k3, Object k4, Object k5, Supplier<T> loader) {
        return getOrLoad(key(k1, k2, k3, k4, k5), loader);
    }

    /**
     * 按维度编码与成员编码找成员；找到的在本线程内缓存
     */
    public static IDNumberTreeNode findMemberByNum(String modelNum, String dimNum, String number) {
        // The operation name in the key keeps number lookups and id lookups with equal parts
        // apart.
        List<Object> key = key("findMemberByNum", modelNum, dimNum, number);
        IDNumberTreeNode node = ThreadCache.get(key);
        if (node == null) {
            node = MemberReader.findMemberByNumber(modelNum, dimNum, number);
            // The sentinel is not stored, so a member added later in the same thread can still be
            // found on a later call.
            if (node != IDNumberTreeNode.NotFoundTreeNode) {
                ThreadCache.put(key, node);
            }
        }
        return node;
    }

    /**
     * 按维度编码与成员 id 找成员；找到的在本线程内缓存
     */
    public static IDNumberTreeNode findNodeById(String modelNum, String dimNum, Long id) {
        List<Object> key = key("findNodeById", modelNum, dimNum, id);
        IDNumberTreeNode node = ThreadCache.get(key);
        if (node == null) {
            // The dimension number is first turned into its member-tree entity, because
            // MemberReader looks ids up by entity.
            node = MemberReader.findMemberById(modelNum, MemberReader.getEntityNumberByDim(modelNum, dimNum), id);
            if (node != IDNumberTreeNode.NotFoundTreeNode) {
                ThreadCache.put(key, node);
            }
        }
        return node;
    }
}
