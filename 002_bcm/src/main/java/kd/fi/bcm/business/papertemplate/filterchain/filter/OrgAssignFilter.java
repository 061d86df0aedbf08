/*
 * Keeps templates dispensed to the given organisations by asking IntrTemplateHelper for a multimap
 * within the common model and the incoming ids.
 */
package kd.fi.bcm.business.papertemplate.filterchain.filter;

import com.google.common.collect.LinkedHashMultimap;

import java.util.HashSet;
import java.util.Set;

import kd.fi.bcm.business.innertrade.report.IntrTemplateHelper;
import kd.fi.bcm.business.papertemplate.filterchain.AbstractPaperFilter;

/**
 * 根据填报组织过滤
 */
public class OrgAssignFilter extends AbstractPaperFilter {
    private Set<Long> orgIds;

    public OrgAssignFilter(Set<Long> orgIds){
        this.orgIds = orgIds;
    }

    /**
     * Flattens every multimap value into one set, so an id listed under several organisations
     * appears once.
     */
    @Override
    public Set<Long> doFilter(Set<Long> tmplIds) {
        LinkedHashMultimap<Long, Long> orgTmpIds = IntrTemplateHelper.queryDispensedTmpls(getCommonParam().getModelId(), getOrgIds(), tmplIds);
        return new HashSet<>(orgTmpIds.values());
    }

    public Set<Long> getOrgIds() {
        return orgIds;
    }
}
