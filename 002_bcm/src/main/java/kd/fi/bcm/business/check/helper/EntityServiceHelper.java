package kd.fi.bcm.business.check.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.business.check.ICheckContext;
import kd.fi.bcm.business.check.model.key.EntityKey;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * Where companies sit in the entity tree, as reconciliation needs it: their common parents, the
 * relation members under their parents, and long-number prefixes.
 */
public class EntityServiceHelper {

    private EntityServiceHelper() {
    }

    /**
     * The lowest common parent (id, number) of each pair of companies; pairs without one below the
     * root are left out.
     */
    public static Map<EntityKey, Pair<Long, String>> batchQueryCommonParent(ICheckContext ctx, Collection<EntityKey> keys) {
        Map<EntityKey, Pair<Long, String>> result = new HashMap<>(keys.size());
        String model = ctx.getModel().p2;
        for (EntityKey key : keys) {
            IDNumberTreeNode my = MemberReader.findEntityMemberByNum(model, key.getMy());
            IDNumberTreeNode op = MemberReader.findEntityMemberByNum(model, key.getOp());
            // A company missing from the model leaves the pair out.
            if (my == IDNumberTreeNode.NotFoundTreeNode || op == IDNumberTreeNode.NotFoundTreeNode) {
                continue;
            }
            // Only strict ancestors are collected and compared by id, so a company that is itself
            // the other's parent is never chosen.
            Set<Long> myAncestors = new LinkedHashSet<>(8);
            for (IDNumberTreeNode p = my.getParent(); p != null && p != IDNumberTreeNode.NotFoundTreeNode; p = p.getParent()) {
                myAncestors.add(p.getId());
            }
            // Walking the counter company's ancestors upward, the first shared one is the lowest;
            // the ENTITY_DIM root is skipped. For example, A!B!C and A!B!D give B.
            for (IDNumberTreeNode p = op.getParent(); p != null && p != IDNumberTreeNode.NotFoundTreeNode; p = p.getParent()) {
                if (myAncestors.contains(p.getId()) && !PresetConstant.ENTITY_DIM.equals(p.getNumber())) {
                    result.put(key, Pair.onePair(p.getId(), p.getNumber()));
                    break;
                }
            }
        }
        return result;
    }

    /**
     * The relation members ("Parent_Company") of the companies under each parent they sit under,
     * shared placements included.
     */
    public static Set<String> trans2WithParentEntity(ICheckContext ctx, Collection<String> numbers) {
        Set<String> result = new LinkedHashSet<>(numbers.size() * 2);
        String model = ctx.getModel().p2;
        for (String number : numbers) {
            IDNumberTreeNode node = MemberReader.findEntityMemberByNum(model, number);
            if (node == null || node == IDNumberTreeNode.NotFoundTreeNode) {
                continue;
            }
            // Shared placements plus the main one. A placement with no parent adds nothing,
            // duplicates collapse and insertion order is kept.
            List<IDNumberTreeNode> placements = new ArrayList<>(node.getShareNodes());
            placements.add(node);
            for (IDNumberTreeNode placement : placements) {
                if (placement.getParent() != null && placement.getParent() != IDNumberTreeNode.NotFoundTreeNode) {
                    result.add(placement.getParent_SonNumber());
                }
            }
        }
        return result;
    }

    /** The long number cut to its first two levels: the company branch of the tree. */
    public static String getSecondLongNumber(String longNumber) {
        // "A!B!C" gives "A!B"; one or two levels come back unchanged. A null input throws.
        String[] parts = longNumber.split("!");
        return parts.length <= 2 ? longNumber : parts[0] + "!" + parts[1];
    }

    /** The long numbers of every ancestor of the long number. */
    public static List<String> getParentLongNumber(String longNumber) {
        List<String> parents = new ArrayList<>(8);
        String[] parts = longNumber.split("!");
        StringBuilder sb = new StringBuilder();
        // "A!B!C" gives ["A", "A!B"], root first; a single level gives an empty list.
        for (int i = 0; i < parts.length - 1; i++) {
            if (i > 0) {
                sb.append('!');
            }
            sb.append(parts[i]);
            parents.add(sb.toString());
        }
        return parents;
    }
}
