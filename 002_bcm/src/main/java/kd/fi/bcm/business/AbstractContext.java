/*
 * Holds the model, scenario, year and period ids of a context and turns them into member numbers
 * through MemberReader on first use, caching each number. The scenario, year and period setters
 * clear their cached number, so the next getter looks up the new id; the model id is final, so its
 * number never needs clearing.
 */
package kd.fi.bcm.business;

import kd.fi.bcm.common.cache.MemberReader;

/**
 * Base of the contexts that work on one model, scenario, fiscal year and period. The member
 * numbers are looked up from the ids on first use and kept until the id changes.
 */
public abstract class AbstractContext {

    private final long modelId;
    private long scenarioId;
    private long fyId;
    private long periodId;

    /**
     * Cached member numbers; null means not yet looked up.
     */
    private String modelNum;
    private String scenarioNum;
    private String fyNum;
    private String periodNum;

    protected AbstractContext(long modelId, long scenarioId, long fyId, long periodId) {
        this.modelId = modelId;
        this.scenarioId = scenarioId;
        this.fyId = fyId;
        this.periodId = periodId;
    }

    public long getModelId() {
        return modelId;
    }

    public String getModelNum() {
        // There is no zero check here, and a null lookup result is simply retried on the next
        // call.
        if (modelNum == null) {
            modelNum = MemberReader.findModelNumberById(modelId);
        }
        return modelNum;
    }

    public long getScenarioId() {
        return scenarioId;
    }

    public void setScenarioId(long scenarioId) {
        this.scenarioId = scenarioId;
        // Without clearing, getScenariodNum would keep returning the previous scenario's number.
        this.scenarioNum = null;
    }

    public long getFyId() {
        return fyId;
    }

    public void setFyId(long fyId) {
        this.fyId = fyId;
        this.fyNum = null;
    }

    public long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(long periodId) {
        this.periodId = periodId;
        this.periodNum = null;
    }

    public String getScenariodNum() {
        // An id of 0 is never looked up, so the getter returns null for it.
        if (scenarioNum == null && scenarioId != 0L) {
            scenarioNum = MemberReader.findScenaMemberById(modelId, scenarioId).getNumber();
        }
        return scenarioNum;
    }

    public String getFyNum() {
        if (fyNum == null && fyId != 0L) {
            fyNum = MemberReader.findFyMemberById(modelId, fyId).getNumber();
        }
        return fyNum;
    }

    public String getPeriodNum() {
        if (periodNum == null && periodId != 0L) {
            periodNum = MemberReader.findPeriodMemberById(modelId, periodId).getNumber();
        }
        return periodNum;
    }
}
