/*
 * Holds the coordinates of a task record: model, scenario, year, period and entity ids, which are
 * fixed when the context is built. The user task id and the related operation are set afterwards.
 * AbstractStatus uses these getters to build its record filter and to fill a new record.
 * getFixedItem resolves the member numbers through MemberReader on its first call and keeps the
 * result for later calls.
 */
package kd.fi.bcm.business.taskmanage.status;

import java.util.HashSet;
import java.util.Set;

import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.taskmanage.enums.TaskRelaOperEnum;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * What a task status works on: the user task, the organization and period of the task record, the
 * operation the activity is tied to, and the organizations whose states are read together.
 */
public class StatusContext {

    private final long modelId;
    private final long scenarioMemberId;
    private final long yearMemberId;
    private final long periodMemberId;
    private final long entityMemberId;
    /**
     * Left at 0 until setUserTaskInfoId is called, so a record filter built before then looks for
     * user task 0.
     */
    private long userTaskInfoId;
    /**
     * Never null: the setter maps null to NULL, so callers compare with NULL instead of checking
     * for null.
     */
    private TaskRelaOperEnum relaOperEnum = TaskRelaOperEnum.NULL;
    /**
     * The getter returns this set itself, so callers add the organizations directly to it.
     */
    private Set<Long> orgIds = new HashSet<>(8);
    /** States read for several organizations are kept for the thread. */
    private boolean cache = false;
    /**
     * Built on the first call to getFixedItem and reused afterwards.
     */
    private FixedItem fixedItem;

    public StatusContext(long modelId, long scenarioMemberId, long yearMemberId, long periodMemberId, long entityMemberId) {
        this.modelId = modelId;
        this.scenarioMemberId = scenarioMemberId;
        this.yearMemberId = yearMemberId;
        this.periodMemberId = periodMemberId;
        this.entityMemberId = entityMemberId;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getScenarioMemberId() {
        return scenarioMemberId;
    }

    public Long getYearMemberId() {
        return yearMemberId;
    }

    public Long getPeriodMemberId() {
        return periodMemberId;
    }

    public Long getEntityMemberId() {
        return entityMemberId;
    }

    /**
     * The getters box the primitive ids; an id that was never set comes back as 0.
     */
    public Long getUserTaskInfoId() {
        return userTaskInfoId;
    }

    public void setUserTaskInfoId(long userTaskInfoId) {
        this.userTaskInfoId = userTaskInfoId;
    }

    public TaskRelaOperEnum getRelaOperEnum() {
        return relaOperEnum;
    }

    public void setRelaOperEnum(TaskRelaOperEnum relaOperEnum) {
        this.relaOperEnum = relaOperEnum == null ? TaskRelaOperEnum.NULL : relaOperEnum;
    }

    public Set<Long> getOrgIds() {
        return orgIds;
    }

    public boolean isCache() {
        return cache;
    }

    /** Model, scenario, year, period and the organization of the record, as ids and numbers. */
    public FixedItem getFixedItem() {
        // The model number is found first because each member lookup needs it. The coordinate ids
        // are final, so the kept item cannot go out of date.
        if (fixedItem == null) {
            String modelNum = MemberReader.findModelNumberById(modelId);
            fixedItem = FixedItem.newOne(SimpleItem.newOne(modelId, modelNum),
                    SimpleItem.newOne(scenarioMemberId, MemberReader.findScenaMemberById(modelNum, scenarioMemberId).getNumber()),
                    SimpleItem.newOne(yearMemberId, MemberReader.findFyMemberById(modelNum, yearMemberId).getNumber()),
                    SimpleItem.newOne(periodMemberId, MemberReader.findPeriodMemberById(modelNum, periodMemberId).getNumber()),
                    SimpleItem.newOne(entityMemberId, MemberReader.findEntityMemberById(modelNum, entityMemberId).getNumber()));
        }
        return fixedItem;
    }
}
