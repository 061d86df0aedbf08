/*
 * Allows seven process members in fixed combos and, after each normally added entry, adds derived
 * entries for the current entity's direct children. One entry is added per child parent-son
 * number, with process set to ADJ, EJE, CADJ and CCADJ. Another is added per child whose currency
 * differs from the parent's, with process set to IRpt and RAdj.
 */
package kd.fi.bcm.business.lockdata.handle;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;

public class MergeOrgAndECHandle extends AbstractComboHandle {

    public MergeOrgAndECHandle(BuildComboParam param) {
        super(param);
    }

    @Override
    public Set<String> getSpecialProcessNums() {
        return Sets.newHashSet("EIRpt", "ERAdj", "IRpt", "RAdj", "CSTE", "DADJ", "DEJE");
    }

    @Override
    public void afterAddScopeAndCombo(Map<String, Set<String>> scope, List<Map<String, String>> combos) {
        // 单独添加上下级范围方案，可以重复。
        Pair<Set<String>, Set<String>> childs = getChildOrgNums();
        // Each derived scope is a shallow HashMap copy, so the original scope is not altered,
        // while the combos list is shared by reference. onlyAdd true keeps these additions from
        // re-entering this hook, and copies with an empty set are still dropped.
        childs.p1.forEach((Consumer<String>) pToSOrg -> {
            // 上下级组合
            Map<String, Set<String>> pToSScope = new HashMap<>(scope);
            pToSScope.put(DimTypesEnum.PROCESS.getNumber(), Sets.newHashSet("ADJ", "EJE", "CADJ", "CCADJ"));
            pToSScope.put(DimTypesEnum.ENTITY.getNumber(), Collections.singleton(pToSOrg));
            addScopeAndCombo(pToSScope, combos, true);
        });
        childs.p2.forEach((Consumer<String>) diffCurOrg -> {
            // 不同币种下级单位，单独处理 entity + IRpt + RAdj
            Map<String, Set<String>> diffCurScope = new HashMap<>(scope);
            diffCurScope.put(DimTypesEnum.PROCESS.getNumber(), Sets.newHashSet("IRpt", "RAdj"));
            diffCurScope.put(DimTypesEnum.ENTITY.getNumber(), Collections.singleton(diffCurOrg));
            addScopeAndCombo(diffCurScope, combos, true);
        });
    }

    /**
     * @return p1:上下级下级成员，p2：不同币种的下级单位
     */
    public Pair<Set<String>, Set<String>> getChildOrgNums() {
        // Reads the current entity from param mems and finds its node in the cube. Every direct
        // child's parent-son number goes to p1, and the child's own number goes to p2 when its
        // currency differs from the parent's; e.g. a C1 parent with children A (C1) and B (C2)
        // gives p1 both parent-son numbers and p2 only B.
        Set<String> diffCurorgs = new HashSet<>();
        // 获取上下级和不同币别主体的下级主体
        String orgnum = getParam().getMems().get(DimTypesEnum.ENTITY.getNumber());
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberByNum(getParam().getCube(), orgnum);
        Set<String> pToSOrgs = new HashSet<>(orgNode.getChildren().size());
        for (IDNumberTreeNode child : orgNode.getChildren()) {
            pToSOrgs.add(child.getParent_SonNumber());
            if (!child.getCurrency().equals(orgNode.getCurrency())) {
                diffCurorgs.add(child.getNumber());
            }
        }
        return Pair.onePair(pToSOrgs, diffCurorgs);
    }
}
