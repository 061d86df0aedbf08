/*
 * Holds the per-run settings of one investment-structure calculation on top of the model,
 * scenario, year and period kept by AbstractContext. It loads on first use, and then keeps, data
 * that several steps reuse: change-type models, the merge organisation node, the period's start
 * and end dates and the run time. Callers fill the scheme, merge organisation, share case and
 * effective-organisation set through setters. queryOrgPathNode then builds shareholder parent
 * paths filtered by that set and shares them through the thread cache, while a trace log collects
 * tagged values along the way.
 */
package kd.fi.bcm.business.invest.invstructuretable.model;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.CacheLoader;
import kd.fi.bcm.business.AbstractContext;
import kd.fi.bcm.business.adjust.trace.TraceLog;
import kd.fi.bcm.business.adjust.trace.TraceLogUtil;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.invest.model.ChangeTypeModel;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.PeriodUtils;

public class InvStructureContext extends AbstractContext {
    private Long cslschemeId, mergeOrgId, shareCaseId;
    private Date[] rangeDate;
    private Date curDate;
    private IDNumberTreeNode mergeNode = null;
    /** 有效的组织的id */
    private Set<Long> effectiveOrg;
    private Map<String, Object> properties = null;
    private Map<String, ChangeTypeModel> invChangetypeModel;

    /**
     * 跟踪日志收集器
     */
    private final TraceLog traceLog = TraceLogUtil.getLogInstance("redis");

    public InvStructureContext(long modelId, long scenarioId, long fyId, long periodId) {
        super(modelId, scenarioId, fyId, periodId);
    }

    public <T> void addTag(String key, CacheLoader<T> loader) {
        traceLog.addTag(key, loader);
    }

    public Set<Long> getEffectiveOrg() {
        return effectiveOrg;
    }

    public void setEffectiveOrg(Set<Long> effectiveOrg) {
        this.effectiveOrg = effectiveOrg;
    }

    public ChangeTypeModel queryChangeTypeModel(String num) {
        return invChangetypeModel().get(num);
    }

    /**
     * Loaded once from the model id on first call and kept, so queryChangeTypeModel reads the same
     * map each time and an unknown number yields null.
     */
    public Map<String, ChangeTypeModel> invChangetypeModel() {
        if (invChangetypeModel == null) {
            invChangetypeModel = InvestServiceHelper.getInvChangetypeModel(getModelId());
        }
        return invChangetypeModel;
    }

    public Long getCslschemeId() {
        return cslschemeId;
    }

    public void setCslschemeId(Long cslschemeId) {
        this.cslschemeId = cslschemeId;
    }

    public Long getMergeOrgId() {
        return mergeOrgId;
    }

    public void setMergeOrgId(Long mergeOrgId) {
        this.mergeOrgId = mergeOrgId;
    }

    public Long getShareCaseId() {
        return shareCaseId;
    }

    public void setShareCaseId(Long shareCaseId) {
        this.shareCaseId = shareCaseId;
    }

    /**
     * The node is looked up once and kept, so setMergeOrgId must be called before the first query;
     * changing the id afterwards does not refresh the cached node.
     */
    public IDNumberTreeNode queryMergeOrg() {
        if (mergeNode == null) {
            mergeNode = MemberReader.findEntityMemberById(getModelNum(), getMergeOrgId());
        }
        return mergeNode;
    }

    public IDNumberTreeNode queryOrg(String orgNum) {
        return MemberReader.findEntityMemberByNum(getModelNum(), orgNum);
    }

    /**
     * The map is created only on the first write, so getProperty returns null for every key until
     * then.
     */
    public void addProperty(String key, Object value) {
        if (properties == null) {
            this.properties = new HashMap<>(2);
        }
        this.properties.put(key, value);
    }

    public <T> T getProperty(String key) {
        if (properties == null) {
            return null;
        }
        // Unchecked cast to the type the caller expects; a mismatch shows up as a
        // ClassCastException where the result is used.
        return (T) properties.get(key);
    }

    /**
     * 从线程缓存查询OrgPathNode
     */
    public OrgPathNode queryOrgPathNode(String shareholder) {
        // Cached per thread by model id and shareholder number, so repeated lookups in one run
        // reuse the first result; a null effectiveOrg lets every node through the filter.
        return BcmThreadCache.get("queryOrgPathNode", getModelId(), shareholder, () -> {
            // 根据有效组织过滤父树结构
            List<IDNumberTreeNode> patchNodeList = MemberReader.findEntityMemberByPredicate(getModelNum(), shareholder, node -> effectiveOrg == null || effectiveOrg.contains(node.getId()));
            if (CollectionUtil.isEmpty(patchNodeList)) {
                // No matching node gives the shared empty instance, whose isEmpty is true.
                return OrgPathNode.emptyOrgPathNode;
            }
            OrgPathNode pathNode = new OrgPathNode();
            patchNodeList.forEach(pathNode::mergeOrgNode);
            return pathNode;
        });
    }

    /**
     * 获取所在期间的开始和截止日期
     */
    private Date[] getRangeDate() {
        if (rangeDate == null) {
            // [0]:周期开始时间, [1]:周期结束时间
            rangeDate = PeriodUtils.calcStartAndEndDate(getModelId(), getFyId(), getPeriodId());
        }
        return rangeDate;
    }

    public Date getStartDate() {
        return getRangeDate()[0];
    }

    public Date getEndDate() {
        return getRangeDate()[1];
    }

    /**
     * The time of the calculation, taken once so every row of one run carries the same one.
     */
    public Date curDate() {
        if (curDate == null) {
            curDate = kd.bos.servicehelper.TimeServiceHelper.now();
        }
        return curDate;
    }

}
