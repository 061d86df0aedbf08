package kd.fi.bcm.common.msservice.param;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.json.JacksonUtils;

/**
 * A currency conversion request: the model, the target currency, the template (none for all),
 * fixed dimension members (number and id) and the members of other dimensions; sent to the
 * conversion service as JSON.
 */
public class ConvertParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long templateId;
    private Pair<Long, String> cvtCurrency;
    private Pair<Long, String> model;
    /**
     * Here the pair is (member number, member id), the reverse of cvtCurrency and model, which
     * hold (id, number).
     */
    private Map<String, Pair<String, Long>> fixScopeParam = new LinkedHashMap<>(8);
    /**
     * Both maps keep insertion order, so the JSON lists dimensions in the order they were added.
     */
    private Map<String, String[]> scope = new LinkedHashMap<>(8);
    private boolean forceExec;
    private boolean needMonitorDataStatus;

    public ConvertParam(Long templateId, Pair<Long, String> cvtCurrency, Pair<Long, String> model) {
        this.templateId = templateId;
        this.cvtCurrency = cvtCurrency;
        this.model = model;
    }

    public Long getTemplateId() {
        return templateId;
    }

    /** The target currency: id and number. */
    public Pair<Long, String> getCvtCurrency() {
        return cvtCurrency;
    }

    /** The model: id and number. */
    public Pair<Long, String> getModel() {
        return model;
    }

    /** Fixes a dimension to one member, by number and id. */
    public void addFixScope(String dimNumber, String memberNumber, Long memberId) {
        // Adding the same dimension again replaces its member.
        fixScopeParam.put(dimNumber, Pair.onePair(memberNumber, memberId));
    }

    /** The fixed dimensions: member number and id by dimension number. */
    public Map<String, Pair<String, Long>> getFixScopeParam() {
        return fixScopeParam;
    }

    public void addScope(String dimNumber, String[] memberNumbers) {
        // The array is stored as given, not copied, so later changes to it show in the request. A
        // repeated dimension replaces its earlier members.
        scope.put(dimNumber, memberNumbers);
    }

    /** Member numbers by dimension number of the dimensions not fixed. */
    public Map<String, String[]> getScope() {
        return scope;
    }

    public boolean isForceExec() {
        return forceExec;
    }

    public void setForceExec(boolean forceExec) {
        this.forceExec = forceExec;
    }

    public boolean isNeedMonitorDataStatus() {
        return needMonitorDataStatus;
    }

    public void setNeedMonitorDataStatus(boolean needMonitorDataStatus) {
        this.needMonitorDataStatus = needMonitorDataStatus;
    }

    /** The request as JSON. */
    @Override
    public String toString() {
        return JacksonUtils.toJson(this);
    }
}
