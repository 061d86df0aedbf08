/*
 * Bundles the inputs for looking up templates and versions: model, scenario, year, period and
 * currency coordinates, a user, optional template and organization filters, and three switches.
 * Each constructor fills a different subset, and any field it leaves out keeps its Java default
 * (0, null or false). The flags and filters can be changed later through the setters.
 * Organizations are read only through getOrgIds, which falls back to a one-element set built from
 * orgId when no set was given.
 */
package kd.fi.bcm.business.template.model;

import com.google.common.collect.Sets;

import java.util.Set;

import kd.bos.context.RequestContext;

/**
 * 获取当前用户指定纬度的可管报表与版本的必要参数；
 * 支持按员工过滤及不过滤；
 * 支持已分配权限及未分配权限；
 */
public class RightVersionTemplateParams {

    private long modelId;

    // 组织id
    private long orgId;

    // 情景id
    private long scenarioId;

    // 年id
    private long yearId;

    // 期间id
    private long periodId;

    // 币别
    private long currencyId;

    // 要过滤的报表ids
    private Set<Long> templateIds;

    // 用户id
    private long userId;

    // 是否为查询，true查询，false提交
    private boolean isQuery = false;

    // 是否不校验
    private boolean unCheckUserPerm = false;

    //是否不校验模板分发组织
    private boolean unCheckTplDisOrg = false;

    //要过滤的组织ids
    private Set<Long> orgIds;

    /**
     * templateIds stays null and orgIds is left unset, so getOrgIds later yields a set holding
     * just this orgId; isQuery stays false.
     */
    public RightVersionTemplateParams(long modelId, long orgId, long scenarioId, long yearId, long periodId, long currencyId,
                                      long userId) {
        this.modelId = modelId;
        this.orgId = orgId;
        this.scenarioId = scenarioId;
        this.yearId = yearId;
        this.periodId = periodId;
        this.currencyId = currencyId;
        this.userId = userId;
    }

    /**
     * Same as the seven-argument constructor plus a template filter; isQuery stays false.
     */
    public RightVersionTemplateParams(long modelId, long orgId, long scenarioId, long yearId, long periodId,
                                      long currencyId, long userId, Set<Long> templateIds) {
        this.modelId = modelId;
        this.orgId = orgId;
        this.scenarioId = scenarioId;
        this.yearId = yearId;
        this.periodId = periodId;
        this.currencyId = currencyId;
        this.userId = userId;
        this.templateIds = templateIds;
    }

    /**
     * The only constructor that sets isQuery.
     */
    public RightVersionTemplateParams(long modelId, long orgId, long scenarioId, long yearId, long periodId, long currencyId,
                                      long userId, Set<Long> templateIds, boolean isQuery) {
        this.modelId = modelId;
        this.orgId = orgId;
        this.scenarioId = scenarioId;
        this.yearId = yearId;
        this.periodId = periodId;
        this.currencyId = currencyId;
        this.userId = userId;
        this.templateIds = templateIds;
        this.isQuery = isQuery;
    }

    /**
     * 构造函数
     * @param modelId 模型id
     * @param scenarioId 情景id
     * @param yearId 年id
     * @param periodId 期间id
     * @param unCheckUserPerm 不管用户权限
     */
    public RightVersionTemplateParams(long modelId,  long scenarioId, long yearId, long periodId, long currencyId,boolean unCheckUserPerm) {
        // orgId is never set here and stays 0, so getOrgIds returns a set holding only 0 unless
        // setOrgIds is called first.
        this.modelId = modelId;
        this.scenarioId = scenarioId;
        this.yearId = yearId;
        this.periodId = periodId;
        this.currencyId = currencyId;
        this.unCheckUserPerm = unCheckUserPerm;
        // The user is taken from the current request, so this constructor needs an active
        // RequestContext.
        this.userId = RequestContext.get().getCurrUserId();
    }


    /**
          * 构造函数
          * @param modelId 模型id
          * @param scenarioId 情景id
          * @param yearId 年id
          * @param periodId 期间id
          * @param orgIds 组织id集合
          */
    public RightVersionTemplateParams(long modelId, long scenarioId, long yearId, long periodId,
                                      long currencyId, long userId,Set<Long> orgIds) {
        // orgId stays 0; the given set is what getOrgIds returns, and if it is null the fallback
        // set holding 0 is built instead.
        this.modelId = modelId;
        this.scenarioId = scenarioId;
        this.yearId = yearId;
        this.periodId = periodId;
        this.currencyId = currencyId;
        this.userId = userId;
        this.orgIds = orgIds;
    }

    public long getModelId() {
        return modelId;
    }

    public long getScenarioId() {
        return scenarioId;
    }

    public long getYearId() {
        return yearId;
    }

    public long getPeriodId() {
        return periodId;
    }

    public long getCurrencyId() {
        return currencyId;
    }

    /**
     * Null when the object was built by a constructor that takes no templateIds and setTemplateIds
     * was not called.
     */
    public Set<Long> getTemplateIds() {
        return templateIds;
    }

    public void setTemplateIds(Set<Long> templateIds) {
        this.templateIds = templateIds;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public boolean isQuery() {
        return isQuery;
    }

    public void setQuery(boolean query) {
        isQuery = query;
    }

    public boolean isUnCheckUserPerm() {
        return unCheckUserPerm;
    }

    public void setUnCheckUserPerm(boolean unCheckUserPerm) {
        this.unCheckUserPerm = unCheckUserPerm;
    }

    public boolean isUnCheckTplDisOrg() {
        return unCheckTplDisOrg;
    }

    public void setUnCheckTplDisOrg(boolean unCheckTplDisOrg) {
        this.unCheckTplDisOrg = unCheckTplDisOrg;
    }

    public Set<Long> getOrgIds() {
        // Lazy fallback: with no explicit set, builds a mutable HashSet holding orgId (orgId 101
        // gives {101}) and caches it. Later calls return that same set, and setOrgIds(null) makes
        // the next call rebuild it.
        if(orgIds == null){
            orgIds = Sets.newHashSet(orgId);
        }
        return orgIds;
    }

    public void setOrgIds(Set<Long> orgIds) {
        this.orgIds = orgIds;
    }
}
