/*
 * A query point holding model, scenario, year and period as SimpleItems, fixed at construction,
 * plus an optional single org and a separate, mutable org list. The id and number getters read
 * straight through the held items, so the four fixed items must be non-null before those getters
 * or getInfo are called. The org getters instead give null when no org is set. toString returns
 * the same text as getInfo, so logging the object yields the message prefix.
 */
package kd.fi.bcm.business.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A fixed point of a model: model, scenario, year and period, with one org or a list of orgs.
 */
public class FixedItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private final SimpleItem model;
    private final SimpleItem scenario;
    private final SimpleItem fy;
    private final SimpleItem period;
    private SimpleItem org;
    /**
     * The list starts empty and is independent of the single org. setOrgList turns null into a new
     * empty list, so getOrgList never returns null.
     */
    private List<SimpleItem> orgList = new ArrayList<>(4);

    public FixedItem(SimpleItem model, SimpleItem scenario, SimpleItem fy, SimpleItem period) {
        this.model = model;
        this.scenario = scenario;
        this.fy = fy;
        this.period = period;
    }

    public static FixedItem newOne(SimpleItem model, SimpleItem scenario, SimpleItem fy, SimpleItem period) {
        return new FixedItem(model, scenario, fy, period);
    }

    /**
     * The org is set after construction because the constructor takes only the four fixed items.
     */
    public static FixedItem newOne(SimpleItem model, SimpleItem scenario, SimpleItem fy, SimpleItem period, SimpleItem org) {
        FixedItem item = new FixedItem(model, scenario, fy, period);
        item.setOrg(org);
        return item;
    }

    public SimpleItem getModel() {
        return model;
    }

    public Long getModelId() {
        return model.getId();
    }

    public String getModelNum() {
        return model.getNumber();
    }

    public SimpleItem getScenario() {
        return scenario;
    }

    public Long getScenarioId() {
        return scenario.getId();
    }

    public String getScenarioNum() {
        return scenario.getNumber();
    }

    public SimpleItem getFy() {
        return fy;
    }

    public Long getFyId() {
        return fy.getId();
    }

    public String getFyNum() {
        return fy.getNumber();
    }

    public SimpleItem getPeriod() {
        return period;
    }

    public Long getPeriodId() {
        return period.getId();
    }

    public String getPeriodNum() {
        return period.getNumber();
    }

    public SimpleItem getOrg() {
        return org;
    }

    public void setOrg(SimpleItem org) {
        this.org = org;
    }

    /**
     * The org's id, null without an org.
     */
    public Long getOrgId() {
        return org == null ? null : org.getId();
    }

    /**
     * The entity here is the org under another name, and it follows the same null-without-org
     * rule.
     */
    public Long getEntityId() {
        return getOrgId();
    }

    public String getEntityNum() {
        return org == null ? null : org.getNumber();
    }

    public List<SimpleItem> getOrgList() {
        return orgList;
    }

    public void setOrgList(List<SimpleItem> orgList) {
        this.orgList = orgList == null ? new ArrayList<>(4) : orgList;
    }

    /**
     * The point as text for messages: "model scenario year period [org]: ".
     */
    public String getInfo() {
        StringBuilder sb = new StringBuilder();
        // For example, numbers M, A, Y1 and P3 with org O1 give "M A Y1 P3 O1: ". Without an org
        // the result is "M A Y1 P3: ".
        sb.append(model.getNumber()).append(' ').append(scenario.getNumber()).append(' ')
                .append(fy.getNumber()).append(' ').append(period.getNumber());
        if (org != null) {
            sb.append(' ').append(org.getNumber());
        }
        return sb.append(": ").toString();
    }

    @Override
    public String toString() {
        return getInfo();
    }
}
