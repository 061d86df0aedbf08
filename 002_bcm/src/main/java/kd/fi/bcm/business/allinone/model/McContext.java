/*
 * Carries the values an operation needs. Model, scenario, year and period are fixed at
 * construction. The organisation list, flow step and option map can be replaced through setters.
 * Getters return the held objects themselves, so a caller that changes the returned list or map
 * changes the context.
 */
package kd.fi.bcm.business.allinone.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.model.SimpleItem;

/**
 * The input of one merge-control operation (flow stage, check completion): the model, scenario,
 * year and period, the organizations chosen, the flow step and the operation's options.
 */
public class McContext {

    private final SimpleItem model;
    private final SimpleItem scenario;
    private final SimpleItem fy;
    private final SimpleItem period;
    /**
     * Starts as an empty list rather than null; setOrgList replaces it with whatever it is given.
     */
    private Collection<SimpleItem> orgList = new ArrayList<>(10);
    private DynamicObject flowStep;
    /**
     * Options keyed by name. It starts empty, and setDataMap replaces the whole map rather than
     * merging into it.
     */
    private Map<String, Object> dataMap = new HashMap<>(16);

    public McContext(SimpleItem model, SimpleItem scenario, SimpleItem fy, SimpleItem period) {
        this.model = model;
        this.scenario = scenario;
        this.fy = fy;
        this.period = period;
    }

    public long getModelId() {
        return model.getId();
    }

    public long getScenarioId() {
        return scenario.getId();
    }

    public String getScenariodNum() {
        return scenario.getNumber();
    }

    public long getFyId() {
        return fy.getId();
    }

    public String getFyNum() {
        return fy.getNumber();
    }

    public long getPeriodId() {
        return period.getId();
    }

    public String getPeriodNum() {
        return period.getNumber();
    }

    public Collection<SimpleItem> getOrgList() {
        return orgList;
    }

    public void setOrgList(Collection<SimpleItem> orgList) {
        this.orgList = orgList;
    }

    public DynamicObject getFlowStep() {
        return flowStep;
    }

    public void setFlowStep(DynamicObject flowStep) {
        this.flowStep = flowStep;
    }

    public Map<String, Object> getDataMap() {
        return dataMap;
    }

    public void setDataMap(Map<String, Object> dataMap) {
        this.dataMap = dataMap;
    }
}
