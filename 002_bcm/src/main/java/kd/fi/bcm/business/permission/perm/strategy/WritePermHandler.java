/*
 * Picks out the tested members with read-write permission. With a default of no permission it
 * keeps only members recorded as read-write, plus the ExchangeRate accounts. Otherwise it removes
 * every member recorded with anything other than read-write and keeps the rest, including
 * unrecorded ones. For the same records and default it returns the complement, within the tested
 * members, of what NoAndReadPermHandler returns.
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

public class WritePermHandler implements IPermHandler {

    @Override
    public Set<String> getMatchMembersByNum(Long modelId, Long dimensionId, String entityName, Map<Long, Integer> records, Collection<String> memberNums, Integer defaultPerm) {
        Set<String> sets = Sets.newHashSetWithExpectedSize(memberNums.size());
        // 默认无权限，权限记录有有写权限的
        /**
         * 仅保留有写权限的
         */
        if (PermEnum.NOPERM.getValue() == defaultPerm) {
            for (Map.Entry<Long, Integer> entry : records.entrySet()) {
                if (PermEnum.READWRITE.getValue() == entry.getValue()) {
                    IDNumberTreeNode member = MemberReader.findMemberById(modelId, entityName, entry.getKey());
                    sets.add(member.getNumber());
                }
            }
            // ExchangeRate accounts count as writable under a none default, even without a record.
            addSpecialAccountNumber(sets, modelId, dimensionId, entityName);
            // Example: tested {"A","B"}, records {A: read-write}, default none: returns {"A"},
            // plus any tested ExchangeRate numbers.
            return retainAllNums(memberNums, sets, entityName);
        }
        // 默认有权限，权限记录无写权限的
        for (Map.Entry<Long, Integer> entry : records.entrySet()) {
            if (PermEnum.READWRITE.getValue() != entry.getValue()) {
                IDNumberTreeNode member = MemberReader.findMemberById(modelId, entityName, entry.getKey());
                sets.add(member.getNumber());
            }
        }
        // Example: same tested members, records {A: read-only}, default not none: A is removed and
        // B, unrecorded, is returned.
        return removeAllNums(memberNums, sets, entityName);
    }

    @Override
    public Set<Long> getMatchMembers(Long modelId, Long dimensionId, String entityName, Map<Long, Integer> records, Collection<Long> memberIds, Integer defaultPerm) {
        Set<Long> sets = Sets.newHashSetWithExpectedSize(memberIds.size());
        // 默认无权限，权限记录有写权限的
        if (PermEnum.NOPERM.getValue() == defaultPerm) {
            for (Map.Entry<Long, Integer> entry : records.entrySet()) {
                if (PermEnum.READWRITE.getValue() == entry.getValue()) {
                    IDNumberTreeNode member = MemberReader.findMemberById(modelId, entityName, entry.getKey());
                    sets.add(entry.getKey());
                    sets.addAll(member.getShareNodes().stream().map(IDNumberTreeNode::getId).collect(Collectors.toSet()));
                }
            }
            addSpecialAccountId(sets, modelId, dimensionId, entityName);
            // Trims the collected ids, including share and ExchangeRate ids, to those actually
            // tested.
            sets.retainAll(memberIds);
            return sets;
        }
        // 默认有权限，权限记录无写权限的
        for (Map.Entry<Long, Integer> entry : records.entrySet()) {
            if (PermEnum.READWRITE.getValue() != entry.getValue()) {
                IDNumberTreeNode member = MemberReader.findMemberById(modelId, entityName, entry.getKey());
                sets.add(entry.getKey());
                sets.addAll(member.getShareNodes().stream().map(IDNumberTreeNode::getId).collect(Collectors.toSet()));
            }
        }
        // Returns a new set; memberIds itself is not changed.
        return removeAllIds(memberIds, sets);
    }
}
