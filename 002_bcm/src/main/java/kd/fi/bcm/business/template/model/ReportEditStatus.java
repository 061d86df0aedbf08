/*
 * Tracks which template ids sit in each of six edit statuses for one model, organization,
 * scenario, year, period and currency, plus a set of template numbers that have node records. The
 * getters hand out the live lists, so callers fill and edit them in place, and the derived methods
 * then read or prune those same lists. The pruning and clearing methods (filterTemplates,
 * filterTemplate, clearAllTemplates) each work on five lists and leave unweaveTemplates untouched.
 * getAllReportCount, getAllTemplates and isAllCommit also read unweaveTemplates.
 */
package kd.fi.bcm.business.template.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 报表录入状态
 */
public class ReportEditStatus {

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

    private List<Long> unweaveTemplates = new ArrayList<>(16);   		// 未关联模板
    private List<Long> weavingTemplates = new ArrayList<>(16); 			// 未编制
    private List<Long> completeTemplates = new ArrayList<>(16);  		// 编制完成
    private List<Long> commitTemplates = new ArrayList<>(16);   		// 已提交
    private List<Long> backTemplates = new ArrayList<>(16);      		// 已打回
    private List<Long> backapplyTemplates = new ArrayList<>(16);  		// 打回申请中
    /**
     * Public as well as exposed through the getter and setter; the setter swaps in the whole new
     * set rather than copying into the current one.
     */
    public Set<String> hasRecordTemNums=new HashSet<>(16); //有过节点记录的报表模板编码

    public ReportEditStatus(long modelId, long orgId, long scenarioId, long yearId, long periodId, long currencyId) {
        this.modelId = modelId;
        this.orgId = orgId;
        this.scenarioId = scenarioId;
        this.yearId = yearId;
        this.periodId = periodId;
        this.currencyId = currencyId;
    }

    public long getModelId() {
        return modelId;
    }

    public long getOrgId() {
        return orgId;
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

    public List<Long> getUnweaveTemplates() {
        return unweaveTemplates;
    }

    public List<Long> getWeavingTemplates() {
        return weavingTemplates;
    }

    public List<Long> getCompleteTemplates() {
        return completeTemplates;
    }

    public List<Long> getCommitTemplates() {
        return commitTemplates;
    }

    public List<Long> getBackTemplates() {
        return backTemplates;
    }

    public List<Long> getBackapplyTemplates() {
        return backapplyTemplates;
    }

    /**
     * Sums the six list sizes, so it always equals getAllTemplates().size(); an id listed under
     * two statuses is counted twice.
     */
    public int getAllReportCount() {
        return getUnweaveTemplates().size() + getWeavingTemplates().size() + getCompleteTemplates().size() +
                getCommitTemplates().size() + getBackTemplates().size() + getBackapplyTemplates().size();
    }

    /**
     * Concatenates the six lists in the order unweave, weaving, complete, commit, back, backapply
     * and keeps duplicates; the result is a new list, so changing it does not touch this object's
     * lists.
     */
    public List<Long> getAllTemplates(){
        List<Long> ids = new ArrayList<>(16);
        ids.addAll(getUnweaveTemplates());
        ids.addAll(getWeavingTemplates());
        ids.addAll(getCompleteTemplates());
        ids.addAll(getCommitTemplates());
        ids.addAll(getBackTemplates());
        ids.addAll(getBackapplyTemplates());
        return ids;
    }

    /**
     * Same as getAllTemplates without the unweaveTemplates ids: only the other five lists, in the
     * same order.
     */
    public List<Long> getExitRecordTemplates(){
        List<Long> ids = new ArrayList<>(16);
        ids.addAll(getWeavingTemplates());
        ids.addAll(getCompleteTemplates());
        ids.addAll(getCommitTemplates());
        ids.addAll(getBackTemplates());
        ids.addAll(getBackapplyTemplates());
        return ids;
    }


    /**
     * removeAll drops every occurrence of each given id from the five lists; unweaveTemplates
     * keeps its ids, so getAllReportCount still counts them.
     */
    public void filterTemplates(Collection<Long> ids){
        getWeavingTemplates().removeAll(ids);
        getCompleteTemplates().removeAll(ids);
        getCommitTemplates().removeAll(ids);
        getBackTemplates().removeAll(ids);
        getBackapplyTemplates().removeAll(ids);
    }

    public void filterTemplate(long id){
        // Boxing matters here: remove(Long) removes by value, whereas a primitive argument would
        // bind to List.remove(int) and remove by index. Only the first occurrence in each list is
        // removed.
        getWeavingTemplates().remove(Long.valueOf(id));
        getCompleteTemplates().remove(Long.valueOf(id));
        getCommitTemplates().remove(Long.valueOf(id));
        getBackTemplates().remove(Long.valueOf(id));
        getBackapplyTemplates().remove(Long.valueOf(id));
    }

    /**
     * True only when every list except commitTemplates is empty, so an object with all six lists
     * empty also returns true; e.g. 3 committed ids plus 1 unweave id gives false.
     */
    public boolean isAllCommit(){
        return getUnweaveTemplates().isEmpty() && getWeavingTemplates().isEmpty() && getCompleteTemplates().isEmpty()
                && getBackTemplates().isEmpty() && getBackapplyTemplates().isEmpty();
    }

    /**
     * Empties five lists but keeps unweaveTemplates, so afterwards isAllCommit is true only if
     * that list was already empty.
     */
    public void clearAllTemplates() {
        getWeavingTemplates().clear();
        getCompleteTemplates().clear();
        getCommitTemplates().clear();
        getBackTemplates().clear();
        getBackapplyTemplates().clear();
    }

    public Set<String> getHasRecordTemNums() {
        return hasRecordTemNums;
    }

    public void setHasRecordTemNums(Set<String> hasRecordTemNums) {
        this.hasRecordTemNums = hasRecordTemNums;
    }
}
