/*
 * Immutable holder of five ids, each set once by the constructor and read back through its getter.
 */
package kd.fi.bcm.business.invest.shareholder.model;

/**
 * The model, scenario, year and period the ownership settings are worked on, and the organisation
 * selected.
 */
public class InvRelationSearchConfig {

    private final long modelId;
    private final long scenarioId;
    private final long yearId;
    private final long periodId;
    private final long orgId;

    /**
     * Each id is stored as given with no check, so 0 or negative values are kept unchanged.
     */
    public InvRelationSearchConfig(long modelId, long scenarioId, long yearId, long periodId, long orgId) {
        this.modelId = modelId;
        this.scenarioId = scenarioId;
        this.yearId = yearId;
        this.periodId = periodId;
        this.orgId = orgId;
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
}
