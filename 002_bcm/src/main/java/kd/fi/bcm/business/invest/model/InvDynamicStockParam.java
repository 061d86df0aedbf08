/*
 * Mutable parameter holder carrying a merge id, a calculation type, a share case id, a set of org
 * unit numbers and a Long-to-Long orgToCaseMap. Each value is set and read through plain accessors
 * with no validation, and the setters keep the collection references they are given.
 */
package kd.fi.bcm.business.invest.model;

import java.util.Map;
import java.util.Set;

public class InvDynamicStockParam {
    private Long mergeId;
    private int calType;
    private Long shareCaseId;
    private Set<String> orgUnitNumLists;
    /**
     * The caller and this holder share the same map instance, so later changes made by either side
     * are seen by both.
     */
    private Map<Long,Long> orgToCaseMap;

    public Long mergeId() {
        return mergeId;
    }

    public void setMergeId(Long mergeId) {
        this.mergeId=mergeId;
    }

    public Map<Long, Long> getOrgToCaseMap() {
        return orgToCaseMap;
    }

    public void setOrgToCaseMap(Map<Long, Long> orgToCaseMap) {
        this.orgToCaseMap = orgToCaseMap;
    }

    public int calType() {
        return calType;
    }

    public void setCalType(int calType) {
        this.calType = calType;
    }

    public Long shareCaseId() {
        return shareCaseId;
    }

    public void setShareCaseId(Long shareCaseId) {
        this.shareCaseId = shareCaseId;
    }

    public void setOrgUnitNumLists(Set<String> orgUnitNumLists) {
        this.orgUnitNumLists = orgUnitNumLists;
    }

    public Set<String> getOrgUnitNumLists() {
        return orgUnitNumLists;
    }
}
