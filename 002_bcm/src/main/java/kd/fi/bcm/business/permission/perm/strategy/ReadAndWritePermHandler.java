/*
 * Picks out the tested members with read-only or read-write permission, i.e. anything but none.
 * With a default of no permission it collects members recorded with any other permission, plus the
 * ExchangeRate accounts, and keeps only those. Otherwise it collects members recorded as no
 * permission and removes them. For the same records and default it returns the complement, within
 * the tested members, of what NoPermHandler returns.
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

public class ReadAndWritePermHandler implements IPermHandler {
    @Override
    public Set<String> getMatchMembersByNum(Long modelId, Long dimensionId, String entityName, Map<Long, Integer> records, Collection<String> memberNums, Integer defaultPerm) {
        Set<String> sets = Sets.newHashSetWithExpectedSize(memberNums.size());
        // 默认无权限，权限记录有只读或者有写权限的
        if (PermEnum.NOPERM.getValue() == defaultPerm) {
            for (Map.Entry<Long, Integer> entry : records.entrySet()) {
                if (PermEnum.NOPERM.getValue() != entry.getValue()) {
                    IDNumberTreeNode member = MemberReader.findMemberById(modelId, entityName, entry.getKey());
                    sets.add(member.getNumber());
                }
            }
            addSpecialAccountNumber(sets, modelId, dimensionId, entityName);
            // Example: tested {"A","B"}, records give A read-only, default none: only "A" is kept,
            // since B falls back to the default.
            return retainAllNums(memberNums, sets, entityName);
        }
        // 默认有权限，权限记录仅有无权限的
        /**
         * 将所有无权限的全部过滤掉
         */
        for (Map.Entry<Long, Integer> entry : records.entrySet()) {
            if (PermEnum.NOPERM.getValue() == entry.getValue()) {
                IDNumberTreeNode member = MemberReader.findMemberById(modelId, entityName, entry.getKey());
                sets.add(member.getNumber());
            }
        }
        // Under a non-none default every unrecorded member has permission, so only explicit
        // no-permission records are subtracted.
        return removeAllNums(memberNums, sets, entityName);
    }

    @Override
    public Set<Long> getMatchMembers(Long modelId, Long dimensionId, String entityName, Map<Long, Integer> records, Collection<Long> memberIds, Integer defaultPerm) {
        Set<Long> sets = Sets.newHashSetWithExpectedSize(memberIds.size());
        // 默认无权限，权限记录有只读或者有写权限的
        if (PermEnum.NOPERM.getValue() == defaultPerm) {
            for (Map.Entry<Long, Integer> entry : records.entrySet()) {
                if (PermEnum.NOPERM.getValue() != entry.getValue()) {
                    IDNumberTreeNode member = MemberReader.findMemberById(modelId, entityName, entry.getKey());
                    sets.add(entry.getKey());
                    sets.addAll(member.getShareNodes().stream().map(IDNumberTreeNode::getId).collect(Collectors.toSet()));
                }
            }
            addSpecialAccountId(sets, modelId, dimensionId, entityName);
            // Intersecting keeps share node and ExchangeRate ids only when they were among the
            // tested ids.
            sets.retainAll(memberIds);
            return sets;
        }
        // 默认有权限，权限记录仅有无权限的
        for (Map.Entry<Long, Integer> entry : records.entrySet()) {
            if (PermEnum.NOPERM.getValue() == entry.getValue()) {
                IDNumberTreeNode member = MemberReader.findMemberById(modelId, entityName, entry.getKey());
                sets.add(entry.getKey());
                sets.addAll(member.getShareNodes().stream().map(IDNumberTreeNode::getId).collect(Collectors.toSet()));
            }
        }
        // removeAllIds copies memberIds, so the caller's collection is not modified.
        return removeAllIds(memberIds, sets);
    }
}
