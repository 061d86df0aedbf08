/*
 * Carries the request to recalculate shareholding ratios for one organisation in a model,
 * scenario, year and period. The Long and Integer fields stay null until set, while the two calc
 * flags default to false, so a caller that sets neither flag asks for no ratio to be recalculated.
 * If the object goes through InvMsCheckHelper.checkDto, each boxed field is required and is
 * reported by name when null, and the primitive flags are skipped.
 */
package kd.fi.bcm.business.invest.api.dto;

import java.io.Serializable;

/**
 * 股权重算: the organisation and period to recalculate the shareholding ratios of, which ratios
 * (static, dynamic), the calculation type (1 anew, 2 keeping manual changes) and range (the
 * organisation alone, or with its subordinate merge nodes).
 */
public class InvRecalculateRatioRelationDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long modelId;
    private Long orgId;
    private Long scenarioId;
    private Long yearId;
    private Long periodId;
    private boolean calcStaticStock;
    private boolean calcDynamicStock;
    /**
     * Integer rather than int, so an unset type stays null instead of reading as 0, which is
     * neither 1 nor 2.
     */
    private Integer calcType;
    private Integer calcRange;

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

    public boolean isCalcStaticStock() {
        return calcStaticStock;
    }

    public void setCalcStaticStock(boolean calcStaticStock) {
        this.calcStaticStock = calcStaticStock;
    }

    public boolean isCalcDynamicStock() {
        return calcDynamicStock;
    }

    public void setCalcDynamicStock(boolean calcDynamicStock) {
        this.calcDynamicStock = calcDynamicStock;
    }

    public Integer getCalcType() {
        return calcType;
    }

    public void setCalcType(Integer calcType) {
        this.calcType = calcType;
    }

    public Integer getCalcRange() {
        return calcRange;
    }

    public void setCalcRange(Integer calcRange) {
        this.calcRange = calcRange;
    }
}
