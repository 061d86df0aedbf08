/*
 * Maps each incoming template to its versioned template for a year and period through
 * IntrTemplateHelper. It then either returns the versioned ids or keeps only the input ids that
 * are themselves versioned ids.
 */
package kd.fi.bcm.business.papertemplate.filterchain.filter;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.business.innertrade.report.IntrTemplateHelper;
import kd.fi.bcm.business.papertemplate.filterchain.AbstractPaperFilter;
import kd.fi.bcm.business.papertemplate.filterchain.PaperFilterParam;

/**
 * 版本过滤
 *
 */
public class VersionFilter extends AbstractPaperFilter {
    private Long yearId;
    private Long periodId;
    /**
     * true-在传入集合中只保留属于版本表的样表， false-返回版本表id集合
     */
    private boolean isFilter = false;

    /**
     * Leaves isFilter false, so doFilter returns the versioned ids.
     */
    public VersionFilter(Long yearId, Long periodId){
        this.yearId = yearId;
        this.periodId = periodId;
    }

    public VersionFilter(Long yearId, Long periodId, boolean isFilter){
        this.yearId = yearId;
        this.periodId = periodId;
        this.isFilter = isFilter;
    }

    @Override
    public Set<Long> doFilter(Set<Long> tmplIds) {
        PaperFilterParam commonParam = getCommonParam();
        //key-原表id, value-版本表id
        Map<Long, Long> soure2version = IntrTemplateHelper.getRightTplIdByVersioned(commonParam.getModelId(), getYearId(), getPeriodId(), tmplIds);
        Collection<Long> versionIds = soure2version.values();
        if(!isFilter) {
            return new HashSet<>(versionIds);
        }
        // Changes the caller's set in place and returns that same instance. Example: input {10,11}
        // with map {10→20, 11→11} keeps {11}; with isFilter false the result would be {20,11}.
        tmplIds.removeIf(e -> !versionIds.contains(e));
        return tmplIds;
    }

    public Long getYearId() {
        return yearId;
    }

    public Long getPeriodId() {
        return periodId;
    }
}
