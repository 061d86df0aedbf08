/*
 * Picks out the tested members that have no permission. With a default of no permission, every
 * member recorded with any other permission is removed from the tested members, along with the
 * ExchangeRate accounts. Otherwise only members explicitly recorded as no permission are kept.
 * Numbers and ids follow the same two branches, and the id form widens each recorded member to its
 * share node ids.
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

public class NoPermHandler implements IPermHandler {
    @Override
    public Set<String> getMatchMembersByNum(Long modelId, Long dimensionId, String entityName, Map<Long, Integer> records, Collection<String> memberNums, Integer defaultPerm) {
        Set<String> sets = Sets.newHashSetWithExpectedSize(memberNums.size());
        // 默认无权限，权限记录有权限的
        /**
         * 将所有有权限的全部过滤掉
         */
        if (PermEnum.NOPERM.getValue() == defaultPerm) {
            for (Map.Entry<Long, Integer> entry : records.entrySet()) {
                if (PermEnum.NOPERM.getValue() != entry.getValue()) {
                    IDNumberTreeNode member = MemberReader.findMemberById(modelId, entityName, entry.getKey());
                    sets.add(member.getNumber());
                }
            }
            // ExchangeRate accounts are treated as having permission here, so under this default
            // they are never reported as no-permission.
            addSpecialAccountNumber(sets, modelId, dimensionId, entityName);
            return removeAllNums(memberNums, sets, entityName);
        }
        // 默认有权限，权限记录无权限的
        /**
         * 仅仅保留无权限的
         */
        for (Map.Entry<Long, Integer> entry : records.entrySet()) {
            if (PermEnum.NOPERM.getValue() == entry.getValue()) {
                IDNumberTreeNode member = MemberReader.findMemberById(modelId, entityName, entry.getKey());
                sets.add(member.getNumber());
            }
        }
        // Under a non-none default an unrecorded member has permission, so it is dropped; the
        // ExchangeRate accounts are not added in this branch.
        return retainAllNums(memberNums, sets, entityName);
    }

    @Override
    public Set<Long> getMatchMembers(Long modelId, Long dimensionId, String entityName, Map<Long, Integer> records, Collection<Long> memberIds, Integer defaultPerm) {
        Set<Long> sets = Sets.newHashSetWithExpectedSize(memberIds.size());
        // 默认无权限，权限记录有权限的
        if (PermEnum.NOPERM.getValue() == defaultPerm) {
            for (Map.Entry<Long, Integer> entry : records.entrySet()) {
                if (PermEnum.NOPERM.getValue() != entry.getValue()) {
                    IDNumberTreeNode member = MemberReader.findMemberById(modelId, entityName, entry.getKey());
                    sets.add(entry.getKey());
                    sets.addAll(member.getShareNodes().stream().map(IDNumberTreeNode::getId).collect(Collectors.toSet()));
                }
            }
            addSpecialAccountId(sets, modelId, dimensionId, entityName);
            // Example: tested ids {1,2,3}, records {2: read-only}, default none: sets becomes {2}
            // plus its share ids, so {1,3} is returned.
            return removeAllIds(memberIds, sets);
        }
        // 默认有权限，权限记录无权限的
        for (Map.Entry<Long, Integer> entry : records.entrySet()) {
            if (PermEnum.NOPERM.getValue() == entry.getValue()) {
                IDNumberTreeNode member = MemberReader.findMemberById(modelId, entityName, entry.getKey());
                sets.add(entry.getKey());
                sets.addAll(member.getShareNodes().stream().map(IDNumberTreeNode::getId).collect(Collectors.toSet()));
            }
        }
        // Restricts the collected ids to the tested ones; sets was built fresh in this call, so
        // mutating it stays local.
        sets.retainAll(memberIds);
        return sets;
    }
}
