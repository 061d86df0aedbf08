/*
 * Carries the dimension selection of a request: model, cube, organization by id and by number,
 * year, period, scenario and currency, plus two dimension-to-member maps. It is a mutable bean
 * with no logic; each field has a getter and a setter, and the full constructor fills every field
 * except process and audit.
 */
package kd.fi.bcm.business.model.excel;

import java.util.Map;

public class DimsReq {
    private Long modelId;
    private String cube;
    private Long orgId;
    private String orgNum;
    private Long yearId;
    private Long periodId;
    private Long sceneId;
    private String currency;

    /**
     * process and audit stay null unless set through their setters, because neither constructor
     * assigns them.
     */
    private String process;
    private String audit;
    /**
     * Maps each user-defined dimension to a member, kept apart from dim2mem; the constructor and
     * setter store the given map reference itself.
     */
    private Map<String, String> userDefineDim2Mem;
    private Map<String, String> dim2mem;

    /**
     * Leaves every field null, for callers that fill the bean through setters.
     */
    public DimsReq() {
    }

    /**
     * Several arguments share a type (orgId, yearId, periodId and sceneId are all Long), so
     * swapped ids still compile; callers must keep this order.
     */
    public DimsReq(Long modelId, String cube, Long orgId, String orgNum, Long yearId, Long periodId, Long sceneId, String currency, Map<String, String> userDefineDim2Mem, Map<String, String> dim2mem) {
        this.modelId = modelId;
        this.cube = cube;
        this.orgId = orgId;
        this.orgNum = orgNum;
        this.yearId = yearId;
        this.periodId = periodId;
        this.sceneId = sceneId;
        this.currency = currency;
        this.userDefineDim2Mem = userDefineDim2Mem;
        this.dim2mem = dim2mem;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getOrgNum() {
        return orgNum;
    }

    public void setOrgNum(String orgNum) {
        this.orgNum = orgNum;
    }

    public Long getYearId() {
        return yearId;
    }

    public void setYearId(Long yearId) {
        this.yearId = yearId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public Long getSceneId() {
        return sceneId;
    }

    public void setSceneId(Long sceneId) {
        this.sceneId = sceneId;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public Map<String, String> getUserDefineDim2Mem() {
        return userDefineDim2Mem;
    }

    public void setUserDefineDim2Mem(Map<String, String> userDefineDim2Mem) {
        this.userDefineDim2Mem = userDefineDim2Mem;
    }

    public String getCube() {
        return cube;
    }

    public void setCube(String cube) {
        this.cube = cube;
    }

    public Map<String, String> getDim2mem() {
        return dim2mem;
    }

    public void setDim2mem(Map<String, String> dim2mem) {
        this.dim2mem = dim2mem;
    }

    public String getProcess() {
        return process;
    }

    public void setProcess(String process) {
        this.process = process;
    }

    public String getAudit() {
        return audit;
    }

    public void setAudit(String audit) {
        this.audit = audit;
    }
}
