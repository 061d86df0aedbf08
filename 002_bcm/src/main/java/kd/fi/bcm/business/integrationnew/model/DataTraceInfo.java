package kd.fi.bcm.business.integrationnew.model;

import java.io.Serializable;
import java.util.Date;

/**
 * One traced cell waiting to be stored (bcm_isdatatrace_from): the model, the cell's search key,
 * its year and period, the save it belongs to, who changed it and when, and its trace.
 */
public class DataTraceInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * modelId is boxed and may be null, unlike saveId and modifierId, which read as 0 when unset.
     */
    private Long modelId;
    private String searchKey;
    private String year;
    private String period;
    /**
     * This is a primitive, so a missing save id reads as 0, never null.
     */
    private long saveId;
    private Date updateDate;
    private long modifierId;
    private DataTraceFrom dtf;

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public String getSearchKey() {
        return searchKey;
    }

    public void setSearchKey(String searchKey) {
        this.searchKey = searchKey;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getPeriod() {
        return period;
    }

    public void setPeriod(String period) {
        this.period = period;
    }

    public long getSaveId() {
        return saveId;
    }

    public void setSaveId(Long saveId) {
        // Takes a Long so callers can pass a nullable id; null is stored as 0.
        this.saveId = saveId == null ? 0L : saveId;
    }

    public Date getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(Date updateDate) {
        this.updateDate = updateDate;
    }

    public long getModifierId() {
        return modifierId;
    }

    public void setModifierId(long modifierId) {
        this.modifierId = modifierId;
    }

    public DataTraceFrom getDtf() {
        return dtf;
    }

    public void setDtf(DataTraceFrom dtf) {
        this.dtf = dtf;
    }

    /** The number of source items the record carries (at least one for the record itself). */
    public int getSize() {
        // A record with no trace, or with an empty source list, still counts 1. With 3 source
        // items it counts 3.
        return dtf == null || dtf.getDf().isEmpty() ? 1 : dtf.getDf().size();
    }
}
