/*
 * Replaces the incoming template ids with the set PaperTemplateHelper.queryEffectiveTmpls returns
 * for the common model and the stored year and period.
 */
package kd.fi.bcm.business.papertemplate.filterchain.filter;

import java.util.Set;

import kd.fi.bcm.business.papertemplate.PaperTemplateHelper;
import kd.fi.bcm.business.papertemplate.filterchain.AbstractPaperFilter;
import kd.fi.bcm.business.papertemplate.filterchain.PaperFilterParam;

/**
 * 年度期间过滤器
 *
 */
public class YearPeriodFilter extends AbstractPaperFilter {
    private Long yearId;
    private Long periodId;

    public YearPeriodFilter(Long yearId, Long periodId){
        this.yearId = yearId;
        this.periodId = periodId;
    }

    /**
     * The helper's set is returned directly, without a copy, and the common parameter must be set
     * before this runs.
     */
    @Override
    public Set<Long> doFilter(Set<Long> tmplIds) {
        PaperFilterParam commonParam = getCommonParam();
        return PaperTemplateHelper.queryEffectiveTmpls(commonParam.getModelId(), getYearId(), getPeriodId(), tmplIds);
    }

    public Long getYearId() {
        return yearId;
    }

    public Long getPeriodId() {
        return periodId;
    }
}
