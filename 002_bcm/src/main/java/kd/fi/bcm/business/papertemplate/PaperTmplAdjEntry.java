/*
 * Plain serializable holder of one exported or imported template entry: six text fields, each with
 * a getter and a setter. There are no checks or defaults, so every field starts null and stays
 * whatever the last setter call stored.
 */
package kd.fi.bcm.business.papertemplate;

import java.io.Serializable;

/**
 * An entry (adjustment) of a paper template as exported and imported: its number, name, journal
 * type, how linked entries are created, remark and bill status.
 */
public class PaperTmplAdjEntry implements Serializable {

    /**
     * Kept fixed so that serialized copies stay readable while the field set is unchanged.
     */
    private static final long serialVersionUID = 1L;

    /**
     * None of these is validated or trimmed; a caller that needs a value present must check for
     * null itself.
     */
    private String number;
    private String name;
    private String journalType;
    private String linkCreateType;
    private String remark;
    private String billStatus;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getJournalType() {
        return journalType;
    }

    public void setJournalType(String journalType) {
        this.journalType = journalType;
    }

    public String getLinkCreateType() {
        return linkCreateType;
    }

    public void setLinkCreateType(String linkCreateType) {
        this.linkCreateType = linkCreateType;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(String billStatus) {
        this.billStatus = billStatus;
    }
}
