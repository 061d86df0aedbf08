/*
 * Widens a template id set instead of narrowing it. It queries bcm_intrreportentity records for
 * the common model and the given scenario, optionally limited to origin templates, organisations,
 * year and period, and adds each record's papertemplate to a copy of the input. The first
 * constructor converts organisations to base members and wraps the single year and period into
 * sets. The second leaves those three sets null. The model comes from getCommonParam, so the
 * common parameter must be set before doFilter runs.
 */
package kd.fi.bcm.business.papertemplate.filterchain.filter;

import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.papertemplate.filterchain.AbstractPaperFilter;
import kd.fi.bcm.business.papertemplate.filterchain.PaperFilterParam;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * 可选报表中加入已添加至报表 过滤器
 *
 */
public class IntrRecordAddition extends AbstractPaperFilter {
    /**
     * Origin template ids are copied from the caller's set, so later changes to that set do not
     * reach the query; the field stays null when no set is passed.
     */
    private Set<Long> originTmplIds;
    private Set<Long> orgIds;
    private Long sceneId;
    private Set<Long> yearIds;
    private Set<Long> periodIds;

    public IntrRecordAddition(Set<Long> originTmplIds, Set<Long> orgIds, Long sceneId, Long yearId, Long periodId){
        if (originTmplIds!=null){
            this.originTmplIds = new HashSet<>(originTmplIds);
        }
        // Organisations are converted by change2BaseMember before they are used as entity values
        // in the query.
        this.orgIds = QueryMemberDetailsHelper.change2BaseMember(orgIds);
        this.sceneId = sceneId;
        this.yearIds = Sets.newHashSet(yearId);
        this.periodIds = Sets.newHashSet(periodId);
    }
    /**
     * 只按样表过滤时使用此构造器，不限定组织、年度、期间
     */
    public IntrRecordAddition(Set<Long> originTmplIds, Long sceneId){
        if (originTmplIds!=null){
            this.originTmplIds = new HashSet<>(originTmplIds);
        }
        this.sceneId = sceneId;
    }

    /**
     * Adds to the incoming set rather than narrowing it. Every template referenced by a matching
     * bcm_intrreportentity row is added to a copy of tmplIds, and that copy is returned.
     */
    @Override
    public Set<Long> doFilter(Set<Long> tmplIds) {
        PaperFilterParam commonParam = getCommonParam();
        QFBuilder qf = new QFBuilder();
        qf.add("model", "=", commonParam.getModelId());
        qf.add("scenario", "=", getSceneId());
        // Each optional condition is added only for a non-empty set, so an empty set leaves that
        // dimension unrestricted.
        if (!CollectionUtils.isEmpty(getOriginTmplIds())) {
            qf.add("papertemplate", "in", getOriginTmplIds());
        }
        if (!CollectionUtils.isEmpty(getYearIds())) {
            qf.add("year", "in", getYearIds());
        }
        if (!CollectionUtils.isEmpty(getPeriodIds())) {
            qf.add("period", "in", getPeriodIds());
        }
        if (!CollectionUtils.isEmpty(getOrgIds())) {
            qf.add("entity", "in", getOrgIds());
        }
        DynamicObjectCollection reports = QueryServiceHelper.query("bcm_intrreportentity","id, entity, papertemplate", qf.toArray());
        // The input is copied so the caller's set is not changed, and a null input starts from an
        // empty set. Example: input {1,2} with records pointing to templates 2 and 5 gives
        // {1,2,5}.
        Set<Long> result = tmplIds == null ? new HashSet<>() : new HashSet<>(tmplIds);
        for(DynamicObject dyn : reports){
            result.add(dyn.getLong("papertemplate"));
        }
        return result;
    }

    /**
     * Returns true, matching doFilter, which unions rather than intersects.
     */
    @Override
    public boolean isAddFilter() {
        return true;
    }

    public Set<Long> getOrgIds() {
        return orgIds;
    }

    public Long getSceneId() {
        return sceneId;
    }

    public Set<Long> getYearIds() {
        return yearIds;
    }

    public Set<Long> getPeriodIds() {
        return periodIds;
    }

    public Set<Long> getOriginTmplIds() {
        return originTmplIds;
    }
}
