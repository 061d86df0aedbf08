/*
 * Builds scopes and combos with no common or fixed dimensions: every dimension, process included,
 * is handled as a normal dimension. fixScope copies the whole default scope, and no combo is
 * checked against or stripped by the current members. The entity page dimension's default scope is
 * replaced with the organizations the template is distributed to.
 */
package kd.fi.bcm.business.lockdata.handle;

import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.business.util.TemplateDistributionOrgUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;

public class AllComboHandle extends AbstractComboHandle {
    /**
     * 没有固定维的全环境
     * 没有环节维，默认全环境。去掉固定维，没有固定维，所有页面维度成员添加到scope中去
     */
    public AllComboHandle(BuildComboParam param) {
        super(param);
    }

    /**
     * Returns a new empty set on each call, so checkCanAddCombos makes no current-member checks
     * and fixScope adds no single-member dimensions.
     */
    @Override
    public Set<String> getComdim() {
        // 所有维度都是普通维度
        return new HashSet<>();
    }

    /**
     * With nothing fixed, fixScope keeps every default dimension, base-point lines of any
     * dimension are expanded, and accepted combos keep all their members.
     */
    @Override
    public Set<String> getFixeddim() {
        // 所有维度都是普通维度
        return new HashSet<>();
    }

    @Override
    protected void getViewAndPageMembers() {
        super.getViewAndPageMembers(); // 前面查过视图和页面，组织维度按模板分配的组织覆盖
        for (PageDimensionEntry p : getParam().getModel().getPageDimensionEntries()) {
            if (DimTypesEnum.ENTITY.getNumber().equals(p.getDimension().getNumber())) {

                Set<String> numbers = new HashSet<>(16);
                // Gets the template-to-organization map for this model, then takes the
                // organization ids of this template.
                Map<Long, Set<Long>> temp2OrgIds = TemplateDistributionOrgUtil.getTemplate2OrgMapOfDispense(Long.valueOf(getParam().getModel().getModelId()));
                temp2OrgIds.get(getParam().getModel().getId()).forEach(orgid -> {
                    IDNumberTreeNode org = MemberReader.findEntityMemberById(getParam().getModel().getModelId(), orgid);
                    // Organizations with no parent, or whose parent number is RateEntity, are left
                    // out; RateEntity itself is removed afterwards.
                    if (org.getParent() == null || "RateEntity".equals(org.getParent().getNumber())) {
                    } else {
                        numbers.add(MemberReader.findEntityMemberById(getParam().getModel().getModelId(), orgid).getNumber());
                    }

                });
                numbers.remove("RateEntity");
                addDefaultScope(p.getDimension().getNumber(), numbers);
            }
        }

    }

    @Override
    public Set<String> getSpecialProcessNums() {
        return Sets.newHashSet("IRpt"); // 没有调整环节，用默认组合
    }

    @Override
    protected boolean isProcessCanAdd(Map.Entry<String, String> mem) {
        return true;// 没有过滤环节维，可以直接添加
    }

    /**
     * Leaving the scope untouched keeps the process dimension as the default scope or base-point
     * lines give it.
     */
    @Override
    public void fixSpecialScope(Map<String, Set<String>> scope) {
        // 没有固定的环节维，环节维度按一般维度处理
    }


}
