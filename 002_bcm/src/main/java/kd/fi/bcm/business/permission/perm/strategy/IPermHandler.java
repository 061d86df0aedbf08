/*
 * Defines the contract each permission-matching strategy implements, plus the set helpers they
 * share. An implementation receives the permission records as member id to permission value, the
 * default permission for members with no record, and the members to test. It returns the tested
 * ids or numbers that fall into its permission state. The default helpers do the final set
 * subtraction or intersection, match organization member numbers by their last underscore segment,
 * and add the ExchangeRate account subtree to a collected set.
 */
package kd.fi.bcm.business.permission.perm.strategy;

import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;

public interface IPermHandler {

    Set<String> getMatchMembersByNum(Long modelId, Long dimensionId, String entityName, Map<Long, Integer> records,
                                     Collection<String> memberNums, Integer defaultPerm);

    Set<Long> getMatchMembers(Long modelId, Long dimensionId, String entityName, Map<Long, Integer> records,
                              Collection<Long> memberIds, Integer defaultPerm);

    /**
     * Identifies the organization member tree, the only entity whose numbers get the last-segment
     * comparison below.
     */
    default boolean isEntity(String entityName) {
        return Objects.equals("bcm_entitymembertree", entityName);
    }

    /**
     * Copies memberIds into a new HashSet before subtracting, so the caller's collection is left
     * unchanged and duplicates collapse to one.
     */
    default Set<Long> removeAllIds(Collection<Long> memberIds, Set<Long> ids) {
        Set<Long> newMemberIds = Sets.newHashSet(memberIds);
        newMemberIds.removeAll(ids);
        return newMemberIds;
    }

    /**
     * Keeps numbers not in nums. For the organization tree a prefixed number is compared by its
     * part after the last underscore, e.g. "G1_E01" is tested as "E01"; for other entities the
     * whole number is compared.
     */
    default Set<String> removeAllNums(Collection<String> memberNums, Set<String> nums, String entityName) {
        boolean isEntity = isEntity(entityName);
        return memberNums.stream().filter(t -> {
            // 组织成员编码带前缀时取最后一段比较
            if (isEntity && t.contains("_")) {
                String[] s1 = t.split("_");
                return !nums.contains(s1[s1.length - 1]);
            } else {
                return !nums.contains(t);
            }
        }).collect(Collectors.toSet());
    }

    /**
     * Mirror of removeAllNums: keeps only numbers found in nums, with the same last-segment rule
     * for organization numbers.
     */
    default Set<String> retainAllNums(Collection<String> memberNums, Set<String> nums, String entityName) {
        boolean isEntity = isEntity(entityName);
        return memberNums.stream().filter(t -> {
            if (isEntity && t.contains("_")) {
                String[] s1 = t.split("_");
                return nums.contains(s1[s1.length - 1]);
            } else {
                return nums.contains(t);
            }
        }).collect(Collectors.toSet());
    }

    /**
     * For the account entity only, adds the number of the ExchangeRate member of this model's
     * dimension and of its non-shared descendants from getAllChildren(2); does nothing if that
     * member is not found.
     */
    default void addSpecialAccountNumber(Set<String> numbers, Long modelId, Long dimensionId, String entityName) {
        boolean isAccount = Objects.equals(DimEntityNumEnum.ACCOUNT.getEntityNum(), entityName);
        if (!isAccount) {
            return;
        }
        String modelNumber = MemberReader.findModelNumberById(modelId);
        String dimNum = MemberReader.getDimensionNumById(dimensionId);
        IDNumberTreeNode memberByNumber = MemberReader.findMemberByNumber(modelNumber, dimNum, "ExchangeRate");
        if (Objects.equals(memberByNumber, IDNumberTreeNode.NotFoundTreeNode)) {
            return;
        }
        numbers.add(memberByNumber.getNumber());
        List<IDNumberTreeNode> allChildren = memberByNumber.getAllChildren(2);
        for (IDNumberTreeNode allChild : allChildren) {
            if (!allChild.isShare()) {
                numbers.add(allChild.getNumber());
            }
        }
    }

    /**
     * Id version of addSpecialAccountNumber; unlike the number version it also adds the ids of the
     * share nodes of ExchangeRate and of every non-shared descendant, so shared copies are matched
     * by id too.
     */
    default void addSpecialAccountId(Set<Long> ids, Long modelId, Long dimensionId, String entityName) {
        boolean isAccount = Objects.equals(DimEntityNumEnum.ACCOUNT.getEntityNum(), entityName);
        if (!isAccount) {
            return;
        }
        String modelNumber = MemberReader.findModelNumberById(modelId);
        String dimNum = MemberReader.getDimensionNumById(dimensionId);
        IDNumberTreeNode memberByNumber = MemberReader.findMemberByNumber(modelNumber, dimNum, "ExchangeRate");
        if (Objects.equals(memberByNumber, IDNumberTreeNode.NotFoundTreeNode)) {
            return;
        }
        ids.add(memberByNumber.getId());
        ids.addAll(memberByNumber.getShareNodes().stream().map(IDNumberTreeNode::getId).collect(Collectors.toSet()));
        List<IDNumberTreeNode> allChildren = memberByNumber.getAllChildren(2);
        for (IDNumberTreeNode allChild : allChildren) {
            if (!allChild.isShare()) {
                ids.add(allChild.getId());
                ids.addAll(allChild.getShareNodes().stream().map(IDNumberTreeNode::getId).collect(Collectors.toSet()));
            }
        }
    }
}
