/*
 * Holds the header of one business adjustment entry, made up of its identifying text, type,
 * process, linkage and status values and the catalog it belongs to, together with the list of
 * IntrAdjRow detail rows that make up its body. Instances are built empty and filled through the
 * setters, and nothing is checked or derived here. Serializing an entry that has rows also
 * serializes each row, which works because IntrAdjRow is Serializable too.
 */
package kd.fi.bcm.business.innertrade.model;

import java.io.Serializable;
import java.util.List;

/**
 * 业务调整分录
 */
public class IntrAdjEntry implements Serializable {
    private static final long serialVersionUID = -8121965204242946489L;
    private String number;
    /**
     * name and description are typed Object, so any value can be stored in them, and callers must
     * cast what getName and getDescription return.
     */
    private Object name;
    private String bussinesstype;
    private String journaltype;
    private String processNum;
    private String linkage;
    private Object description;
    private String status;

    /**
     * 业务调整分录详细信息
     */
    private List<IntrAdjRow> rowList;

    /**
     * 调整分录目录标识
     */
    private Long adjustCatalogId;

    /**
     * Every field, including rowList and adjustCatalogId, starts null until its setter is called.
     */
    public IntrAdjEntry(){

    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Object getName() {
        return name;
    }

    public void setName(Object name) {
        this.name = name;
    }

    public String getBussinesstype() {
        return bussinesstype;
    }

    public void setBussinesstype(String bussinesstype) {
        this.bussinesstype = bussinesstype;
    }

    public String getJournaltype() {
        return journaltype;
    }

    public void setJournaltype(String journaltype) {
        this.journaltype = journaltype;
    }

    public String getProcessNum() {
        return processNum;
    }

    public void setProcessNum(String processNum) {
        this.processNum = processNum;
    }

    public String getLinkage() {
        return linkage;
    }

    public void setLinkage(String linkage) {
        this.linkage = linkage;
    }

    public Object getDescription() {
        return description;
    }

    public void setDescription(Object description) {
        this.description = description;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Returns the list reference the entry holds, not a copy, so changes made through it change
     * the entry's rows. It is null if setRowList was never called.
     */
    public List<IntrAdjRow> getRowList() {
        return rowList;
    }

    /**
     * Stores the given list itself, so later changes to that list are visible through this entry.
     */
    public void setRowList(List<IntrAdjRow> rowList) {
        this.rowList = rowList;
    }

    public Long getAdjustCatalogId() {
        return adjustCatalogId;
    }

    /**
     * adjustCatalogId is a boxed Long, so null means no catalog was set.
     */
    public void setAdjustCatalogId(Long adjustCatalogId) {
        this.adjustCatalogId = adjustCatalogId;
    }
}
