/*
 * Picks out the tested members whose permission is none or read-only. With a default of no
 * permission it collects the members recorded as read-write, plus the ExchangeRate accounts, and
 * subtracts them. Otherwise it collects every member recorded with something other than read-write
 * and keeps only those. The id variant also adds each recorded member's share node ids, so shared
 * copies follow the original.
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

public class NoAndReadPermHandler implements IPermHandler{
    @Override
    public Set<String> getMatchMembersByNum(Long modelId, Long dimensionId, String entityName, Map<Long, Integer> records, Collection<String> memberNums, Integer defaultPerm) {
        Set<String> sets = Sets.newHashSetWithExpectedSize(memberNums.size());
        // 默认无权限，权限记录有有写权限的
        /**
         * 将所有有写权限的全部过滤掉
         */
        if (PermEnum.NOPERM.getValue() == defaultPerm) {
            for (Map.Entry<Long, Integer> entry : records.entrySet()) {
                if (PermEnum.READWRITE.getValue() == entry.getValue()) {
                    IDNumberTreeNode member = MemberReader.findMemberById(modelId, entityName, entry.getKey());
                    sets.add(member.getNumber());
                }
            }
            addSpecialAccountNumber(sets, modelId, dimensionId, entityName);
            // Example: tested {"A","B","C"}, records give B read-write, default none: sets is
            // {"B"} plus any ExchangeRate numbers, so {"A","C"} is returned.
            return removeAllNums(memberNums, sets, entityName);
        }
        // 默认有权限，权限记录无写权限的
        /**
         * 仅仅保留无权限或只读权限的
         */
        for (Map.Entry<Long, Integer> entry : records.entrySet()) {
            if (PermEnum.READWRITE.getValue() != entry.getValue()) {
                IDNumberTreeNode member = MemberReader.findMemberById(modelId, entityName, entry.getKey());
                sets.add(member.getNumber());
            }
        }
        // Members without a record keep the default, which in this branch is not no-permission, so
        // they are left out; only explicitly restricted members survive.
        return retainAllNums(memberNums, sets, entityName);
    }

    @Override
    public Set<Long> getMatchMembers(Long modelId, Long dimensionId, String entityName, Map<Long, Integer> records, Collection<Long> memberIds, Integer defaultPerm) {
        Set<Long> sets = Sets.newHashSetWithExpectedSize(memberIds.size());
        // 默认无权限，权限记录有有写权限的
        if (PermEnum.NOPERM.getValue() == defaultPerm) {
            for (Map.Entry<Long, Integer> entry : records.entrySet()) {
                if (PermEnum.READWRITE.getValue() == entry.getValue()) {
                    IDNumberTreeNode member = MemberReader.findMemberById(modelId, entityName, entry.getKey());
                    sets.add(entry.getKey());
                    sets.addAll(member.getShareNodes().stream().map(IDNumberTreeNode::getId).collect(Collectors.toSet()));
                }
            }
            addSpecialAccountId(sets, modelId, dimensionId, entityName);
            return removeAllIds(memberIds, sets);
        }
        // 默认有权限，权限记录无写权限的
        for (Map.Entry<Long, Integer> entry : records.entrySet()) {
            if (PermEnum.READWRITE.getValue() != entry.getValue()) {
                IDNumberTreeNode member = MemberReader.findMemberById(modelId, entityName, entry.getKey());
                sets.add(entry.getKey());
                sets.addAll(member.getShareNodes().stream().map(IDNumberTreeNode::getId).collect(Collectors.toSet()));
            }
        }
        // retainAll trims the collected ids in place to those being tested, so share node ids that
        // were not asked about are not returned.
        sets.retainAll(memberIds);
        return sets;
    }
}
