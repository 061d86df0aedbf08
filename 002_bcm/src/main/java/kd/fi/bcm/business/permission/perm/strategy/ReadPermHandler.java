/*
 * Picks out the tested members explicitly recorded as read-only. It ignores the default permission
 * and adds no ExchangeRate accounts, so a member with no record is never matched, whatever the
 * default.
 */
package kd.fi.bcm.business.permission.perm.strategy;

import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.PermEnum;

public class ReadPermHandler implements IPermHandler {
    @Override
    public Set<String> getMatchMembersByNum(Long modelId, Long dimensionId, String entityName, Map<Long, Integer> records, Collection<String> memberNums, Integer defaultPerm) {
        Set<String> sets = Sets.newHashSetWithExpectedSize(memberNums.size());
        // 权限记录有只读的
        /**
         * 仅保留只读的
         */
        for (Map.Entry<Long, Integer> entry : records.entrySet()) {
            if (PermEnum.READONLY.getValue() == entry.getValue()) {
                IDNumberTreeNode member = MemberReader.findMemberById(modelId, entityName, entry.getKey());
                sets.add(member.getNumber());
            }
        }
        // Example: tested {"A","B"}, records {A: read-only, B: read-write}: only "A" is returned;
        // an empty records map returns an empty set.
        return retainAllNums(memberNums, sets, entityName);
    }

    @Override
    public Set<Long> getMatchMembers(Long modelId, Long dimensionId, String entityName, Map<Long, Integer> records, Collection<Long> memberIds, Integer defaultPerm) {
        Set<Long> sets = Sets.newHashSetWithExpectedSize(memberIds.size());
        for (Map.Entry<Long, Integer> entry : records.entrySet()) {
            if (PermEnum.READONLY.getValue() == entry.getValue()) {
                IDNumberTreeNode member = MemberReader.findMemberById(modelId, entityName, entry.getKey());
                sets.add(entry.getKey());
                sets.addAll(member.getShareNodes().stream().map(IDNumberTreeNode::getId).collect(Collectors.toSet()));
            }
        }
        // The id form also counts each recorded member's share node ids, then keeps only those
        // that were tested.
        sets.retainAll(memberIds);
        return sets;
    }
}
