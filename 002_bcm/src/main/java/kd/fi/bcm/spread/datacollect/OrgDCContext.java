package kd.fi.bcm.spread.datacollect;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.fi.bcm.business.AbstractContext;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.template.model.ViewPointDimensionEntry;
import kd.fi.bcm.business.util.TemplateDistributionOrgUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.formplugin.report.cache.DataTypeAcctCacheInfo;
import kd.fi.bcm.spread.domain.view.SpreadManager;

/**
 * 单公司取数上下文: the model, scenario, year, period and organisation data is collected for, the
 * templates to collect and their common members (page and viewpoint members by dimension, by
 * template), the cells to save by template, and the counts of the run.
 */
public class OrgDCContext extends AbstractContext {

    private static final String CURRENCY = "Currency";

    private final String orgNum;
    private final long orgId;
    private long baseOrgId;
    private boolean withoutTmp;
    /**
     * Sorting is on unless it is turned off.
     */
    private boolean sort = true;
    private boolean reCollect;
    private boolean hasDim;
    private boolean ignoreError;
    private List<Long> allExcuteTempIds;
    private Set<Long> realselectTmp;
    private long group;
    private Map<String, DataTypeAcctCacheInfo> cachemap = new HashMap<>(16);
    private Set<String> noPermOrgs;
    private Set<String> rateOgrs;
    private int failacctSum;
    private int tipLogSum;
    private int successacctSum;
    private SpreadManager spreadManager;
    private McStatus mc;
    /**
     * Keyed by template id. Filled only by loadComMems.
     */
    private final Map<Long, Map<String, String>> comMemMaps = new HashMap<>(16);
    private boolean comMemsLoaded;
    private final Map<Long, SaveCommandInfo> temCmdInfos = new HashMap<>(16);
    /**
     * saveSpreadData removes a template's set once it is saved, so only the unsaved cells stay
     * here.
     */
    private final Map<Long, CellSet> temCellSets = new HashMap<>(16);
    private final Map<String, Object> result = new HashMap<>(16);

    public OrgDCContext(SimpleItem model, SimpleItem scenario, SimpleItem fy, SimpleItem period, SimpleItem org) {
        super(model.getId(), scenario.getId(), fy.getId(), period.getId());
        this.orgId = org.getId();
        this.orgNum = org.getNumber();
        // The base organisation is the organisation itself until setBaseOrgId changes it.
        this.baseOrgId = org.getId();
    }

    public long getOrgId() {
        return orgId;
    }

    /** The number of the organisation. */
    public String getOrg() {
        return orgNum;
    }

    /** The organisation the collection is recorded for (the base one of a shared organisation). */
    public long getBaseOrgId() {
        return baseOrgId;
    }

    public void setBaseOrgId(long baseOrgId) {
        this.baseOrgId = baseOrgId;
    }

    public String getUserId() {
        return RequestContext.get().getUserId();
    }

    /**
     * The common members of each template: dimension number to member number. Read on first use
     * for the templates to collect (those set, else the enabled templates distributed to the
     * organisation): the template's viewpoint members and the first member of each page dimension,
     * over the organisation, scenario, year and period of the run and the input process (IRpt) in
     * the organisation's currency (EC) where the template fixes none.
     */
    public Map<Long, Map<String, String>> getComMemMaps() {
        // The flag is set first, so the map is read at most once per context. Templates set with
        // setAllExcuteTempIds after the first call are never read.
        if (!comMemsLoaded) {
            comMemsLoaded = true;
            loadComMems();
        }
        return comMemMaps;
    }

    private void loadComMems() {
        // With templates set, disabled ones are still read. Only the distributed list skips them.
        Collection<Long> ids = allExcuteTempIds != null ? allExcuteTempIds
                : TemplateDistributionOrgUtil.getDisTemplateByOrg(getModelId(), baseOrgId);
        for (Long id : ids) {
            // Duplicate ids are read only once.
            if (comMemMaps.containsKey(id)) {
                continue;
            }
            TemplateModel t = TemplateServiceHelper.getTemplateModelById(id);
            if (t == null || (allExcuteTempIds == null && TemplateModel.TplStatus.DISABLE == t.getStatus())) {
                continue;
            }
            Map<String, String> members = new HashMap<>(16);
            // These defaults come first, so a template's own process or currency member overrides
            // them.
            members.put(DimTypesEnum.PROCESS.getNumber(), "IRpt");
            members.put(CURRENCY, "EC");
            for (ViewPointDimensionEntry e : t.getViewPointDimensionEntries()) {
                if (e.getDimension() != null && e.getMember() != null && e.getMember().getNumber() != null) {
                    members.put(e.getDimension().getNumber(), e.getMember().getNumber());
                }
            }
            // Page members are put after viewpoint members, so for a dimension in both the first
            // page member wins.
            for (PageDimensionEntry e : t.getPageDimensionEntries()) {
                if (e.getDimension() != null && !e.getMembers().isEmpty() && e.getMembers().get(0).getNumber() != null) {
                    members.put(e.getDimension().getNumber(), e.getMembers().get(0).getNumber());
                }
            }
            // Put last, so the run's organisation, scenario, year and period always override the
            // template's members.
            members.put(DimTypesEnum.ENTITY.getNumber(), orgNum);
            members.put(DimTypesEnum.SCENARIO.getNumber(), getScenariodNum());
            members.put(DimTypesEnum.YEAR.getNumber(), getFyNum());
            members.put(DimTypesEnum.PERIOD.getNumber(), getPeriodNum());
            comMemMaps.put(id, members);
        }
    }

    /**
     * Looked up again on every call; the node is not kept.
     */
    private IDNumberTreeNode orgNode() {
        return MemberReader.findEntityMemberById(getModelNum(), orgId);
    }

    /** The organisation's own currency. */
    public String getEc() {
        return orgNode().getCurrency();
    }

    /** The currency of the organisation's parent; null at the top. */
    public String getPc() {
        IDNumberTreeNode parent = orgNode().getParent();
        // Unlike PC in TransMemberUtil, this does not fall back to the organisation's own
        // currency.
        return parent == null || parent == IDNumberTreeNode.NotFoundTreeNode ? null : parent.getCurrency();
    }

    /**
     * The currency the template's data is collected in: its currency member, EC and PC standing for
     * the organisation's and its parent's currency.
     */
    public String getCurrency(long templateId) {
        Map<String, String> members = getComMemMaps().get(templateId);
        String currency = members == null ? null : members.get(CURRENCY);
        if ("EC".equals(currency)) {
            return getEc();
        }
        if ("PC".equals(currency)) {
            return getPc();
        }
        // Any other member, DC included, is returned as it stands. It is null when the template
        // has no common members.
        return currency;
    }

    /** The id of the template's currency; 0 when it has none. */
    public long getCurrencyId(long templateId) {
        String currency = getCurrency(templateId);
        // 0 tells getReports to take a report in any currency.
        if (currency == null) {
            return 0L;
        }
        return MemberReader.findCurrencyMemberByNum(getModelNum(), currency).getId();
    }

    /** The merge-control status of the organisation at the period. */
    public McStatus getMc() {
        // Read once and kept for the life of the context.
        if (mc == null) {
            mc = McStatus.getMcStatus(getModelId(), orgId, getScenarioId(), getFyId(), getPeriodId());
        }
        return mc;
    }

    /** The save commands of the cells collected, by template. */
    public Map<Long, SaveCommandInfo> getTemCmdInfos() {
        return temCmdInfos;
    }

    /** The cells collected and not saved yet, by template. */
    public Map<Long, CellSet> getTemCellSets() {
        return temCellSets;
    }

    /** The results of the formulas, by formula (when the run is not by dimension). */
    public Map<String, Object> getResult() {
        return result;
    }

    public SpreadManager getSpreadManager() {
        return spreadManager;
    }

    public void setSpreadManager(SpreadManager spreadManager) {
        this.spreadManager = spreadManager;
    }

    public boolean isWithoutTmp() {
        return withoutTmp;
    }

    public void setWithoutTmp(boolean withoutTmp) {
        this.withoutTmp = withoutTmp;
    }

    public boolean isSort() {
        return sort;
    }

    public void setSort(boolean sort) {
        this.sort = sort;
    }

    public boolean isReCollect() {
        return reCollect;
    }

    public void setReCollect(boolean reCollect) {
        this.reCollect = reCollect;
    }

    public boolean isHasDim() {
        return hasDim;
    }

    public void setHasDim(boolean hasDim) {
        this.hasDim = hasDim;
    }

    public boolean isIgnoreError() {
        return ignoreError;
    }

    public void setIgnoreError(boolean ignoreError) {
        this.ignoreError = ignoreError;
    }

    public List<Long> getAllExcuteTempIds() {
        return allExcuteTempIds;
    }

    public void setAllExcuteTempIds(List<Long> allExcuteTempIds) {
        this.allExcuteTempIds = allExcuteTempIds;
    }

    public Set<Long> getRealselectTmp() {
        return realselectTmp;
    }

    public void setRealselectTmp(Set<Long> realselectTmp) {
        this.realselectTmp = realselectTmp;
    }

    public long getGroup() {
        return group;
    }

    public void setGroup(long group) {
        this.group = group;
    }

    public Map<String, DataTypeAcctCacheInfo> getCachemap() {
        return cachemap;
    }

    public void setCachemap(Map<String, DataTypeAcctCacheInfo> cachemap) {
        this.cachemap = cachemap;
    }

    public Set<String> getNoPermOrgs() {
        return noPermOrgs;
    }

    public void setNoPermOrgs(Set<String> noPermOrgs) {
        this.noPermOrgs = noPermOrgs;
    }

    public Set<String> getRateOgrs() {
        return rateOgrs;
    }

    public void setRateOgrs(Set<String> rateOgrs) {
        this.rateOgrs = rateOgrs;
    }

    public void setFailacctSum(int failacctSum) {
        this.failacctSum = failacctSum;
    }

    public void setTipLogSum(int tipLogSum) {
        this.tipLogSum = tipLogSum;
    }

    public int getSuccessacctSum() {
        return successacctSum;
    }

    public void setSuccessacctSum(int successacctSum) {
        this.successacctSum = successacctSum;
    }
}
