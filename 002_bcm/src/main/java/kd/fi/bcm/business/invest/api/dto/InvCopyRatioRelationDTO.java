/*
 * Carries the request to copy an organisation's ownership settings in a model from one scenario,
 * year and period to a target scenario, year and period. The Long and Integer fields stay null
 * until set, and the five boolean flags default to false, so a caller that sets no flag asks for
 * no part to be copied. If the object is passed to InvMsCheckHelper.checkDto, every boxed field
 * here counts as required and is reported under its field name when null, while the primitive
 * flags are never checked.
 */
package kd.fi.bcm.business.invest.api.dto;

import java.io.Serializable;

/**
 * 从其他期间复制: the ownership settings of an organisation to copy from a scenario, year and period
 * to the target ones, the copy way (InvCopyWayEnum type) and the parts to copy.
 */
public class InvCopyRatioRelationDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long modelId;
    private Long orgId;
    /**
     * scenarioId, yearId and periodId name the source; tarScenarioId, tarYearId and targetPeriodId
     * name where the copy goes.
     */
    private Long scenarioId;
    private Long yearId;
    private Long periodId;
    private Long tarScenarioId;
    private Long tarYearId;
    private Long targetPeriodId;
    /**
     * Boxed, unlike the part flags, so an unset copy way stays null rather than reading as 0.
     */
    private Integer copyWay;
    /**
     * Each copy flag selects one part to copy, and a flag left false leaves that part out.
     */
    private boolean copyMergeNode;
    private boolean copyMergeStruct;
    private boolean copyStaticStock;
    private boolean copyDynamicStock;
    private boolean copyAllStruct;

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

    public Long getScenarioId() {
        return scenarioId;
    }

    public void setScenarioId(Long scenarioId) {
        this.scenarioId = scenarioId;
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

    public Long getTarScenarioId() {
        return tarScenarioId;
    }

    public void setTarScenarioId(Long tarScenarioId) {
        this.tarScenarioId = tarScenarioId;
    }

    public Long getTarYearId() {
        return tarYearId;
    }

    public void setTarYearId(Long tarYearId) {
        this.tarYearId = tarYearId;
    }

    public Long getTargetPeriodId() {
        return targetPeriodId;
    }

    public void setTargetPeriodId(Long targetPeriodId) {
        this.targetPeriodId = targetPeriodId;
    }

    public Integer getCopyWay() {
        return copyWay;
    }

    public void setCopyWay(Integer copyWay) {
        this.copyWay = copyWay;
    }

    public boolean isCopyMergeNode() {
        return copyMergeNode;
    }

    public void setCopyMergeNode(boolean copyMergeNode) {
        this.copyMergeNode = copyMergeNode;
    }

    public boolean isCopyMergeStruct() {
        return copyMergeStruct;
    }

    public void setCopyMergeStruct(boolean copyMergeStruct) {
        this.copyMergeStruct = copyMergeStruct;
    }

    public boolean isCopyStaticStock() {
        return copyStaticStock;
    }

    public void setCopyStaticStock(boolean copyStaticStock) {
        this.copyStaticStock = copyStaticStock;
    }

    public boolean isCopyDynamicStock() {
        return copyDynamicStock;
    }

    public void setCopyDynamicStock(boolean copyDynamicStock) {
        this.copyDynamicStock = copyDynamicStock;
    }

    public boolean isCopyAllStruct() {
        return copyAllStruct;
    }

    public void setCopyAllStruct(boolean copyAllStruct) {
        this.copyAllStruct = copyAllStruct;
    }
}
