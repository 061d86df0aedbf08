/*
 * Holds one reconciliation record and its entries as mutable state. The constructor copies the
 * elimination type and diff mode from the template. After that, the diff mode can be changed on
 * the record alone, while the elimination type has no setter. Entries are added to the list that
 * getEntries returns. An entry's amounts never read as null, because they start at zero and their
 * setters turn null into zero.
 */
package kd.fi.bcm.business.check.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.business.check.model.key.CheckTmpl;

/**
 * A reconciliation record (对账记录) of one template and one pair of companies in one currency:
 * the amounts of both sides as entries, the difference my side minus the counter side, and the
 * organization whose elimination takes the record (the pair's common parent).
 */
public class CheckRecord {

    /**
     * Fixed at construction with no setter, so a record keeps the id it was built with.
     */
    private final long id;
    private final CheckTmpl tmpl;
    private String number;
    private long entityid;
    private long myentityid;
    private long opentityid;
    private long currencyid;
    /**
     * Copied once from the template in the constructor and never changed afterwards.
     */
    private String elimType;
    /**
     * Starts as the template's diff mode, and setDiffMode changes it for this record only. The
     * template's own value is left as it was.
     */
    private int diffMode;
    /**
     * Zero until a difference is set, so a record without one reads as balanced.
     */
    private BigDecimal difference = BigDecimal.ZERO;
    /**
     * The field is final and getEntries hands out this same list. Entries are therefore added or
     * removed through that list, and every holder sees the change.
     */
    private final List<Entry> entries = new ArrayList<>(8);

    /**
     * The template must not be null, because its elimination type and diff mode are read here.
     */
    public CheckRecord(long id, CheckTmpl tmpl) {
        this.id = id;
        this.tmpl = tmpl;
        this.elimType = tmpl.getElimType();
        this.diffMode = tmpl.getDiffMode();
    }

    public long getId() {
        return id;
    }

    public CheckTmpl getTmpl() {
        return tmpl;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public long getEntityid() {
        return entityid;
    }

    public void setEntityid(long entityid) {
        this.entityid = entityid;
    }

    public long getMyentityid() {
        return myentityid;
    }

    public void setMyentityid(long myentityid) {
        this.myentityid = myentityid;
    }

    public long getOpentityid() {
        return opentityid;
    }

    public void setOpentityid(long opentityid) {
        this.opentityid = opentityid;
    }

    public long getCurrencyid() {
        return currencyid;
    }

    public void setCurrencyid(long currencyid) {
        this.currencyid = currencyid;
    }

    public String getElimType() {
        return elimType;
    }

    public int getDiffMode() {
        return diffMode;
    }

    public void setDiffMode(int diffMode) {
        this.diffMode = diffMode;
    }

    public BigDecimal getDifference() {
        return difference;
    }

    public void setDifference(BigDecimal difference) {
        this.difference = difference;
    }

    public List<Entry> getEntries() {
        return entries;
    }

    /**
     * One amount of a record: the row's organization, my and the counter company, the account on
     * its side and the amount; a difference item carries the difference of the record.
     */
    public static class Entry {

        /**
         * Zero until setEntryId is called, which is when the entry row is built.
         */
        private long entryId;
        /**
         * The boxed ids stay null until set, so callers must allow for null rather than zero.
         */
        private Long entryorg;
        private Long entrymycompany;
        private Long entrycompany;
        private Long entrydebitaccout;
        private Long entrycreditaccout;
        /**
         * All three amounts start at zero, so an entry with no amount set still adds and compares
         * safely.
         */
        private BigDecimal value = BigDecimal.ZERO;
        private BigDecimal ecValue = BigDecimal.ZERO;
        private BigDecimal ocValue = BigDecimal.ZERO;
        private boolean di;
        private boolean dc;
        private boolean my;
        private CheckTmpl.Entry tmplEntry;
        private ReportData data;

        /** The id of the record's entry row, once built. */
        public long getEntryId() {
            return entryId;
        }

        public void setEntryId(long entryId) {
            this.entryId = entryId;
        }

        public Long getEntryorg() {
            return entryorg;
        }

        public void setEntryorg(Long entryorg) {
            this.entryorg = entryorg;
        }

        public Long getEntrymycompany() {
            return entrymycompany;
        }

        public void setEntrymycompany(Long entrymycompany) {
            this.entrymycompany = entrymycompany;
        }

        public Long getEntrycompany() {
            return entrycompany;
        }

        public void setEntrycompany(Long entrycompany) {
            this.entrycompany = entrycompany;
        }

        public Long getEntrydebitaccout() {
            return entrydebitaccout;
        }

        public void setEntrydebitaccout(Long entrydebitaccout) {
            this.entrydebitaccout = entrydebitaccout;
        }

        public Long getEntrycreditaccout() {
            return entrycreditaccout;
        }

        public void setEntrycreditaccout(Long entrycreditaccout) {
            this.entrycreditaccout = entrycreditaccout;
        }

        public BigDecimal getValue() {
            return value;
        }

        public void setValue(BigDecimal value) {
            // A null amount is stored as zero. For example, setValue(null) followed by getValue()
            // gives 0, never null.
            this.value = value == null ? BigDecimal.ZERO : value;
        }

        public BigDecimal getEcValue() {
            return ecValue;
        }

        public void setEcValue(BigDecimal ecValue) {
            this.ecValue = ecValue == null ? BigDecimal.ZERO : ecValue;
        }

        public BigDecimal getOcValue() {
            return ocValue;
        }

        public void setOcValue(BigDecimal ocValue) {
            this.ocValue = ocValue == null ? BigDecimal.ZERO : ocValue;
        }

        /** A difference item. */
        public boolean isDi() {
            return di;
        }

        public void setDi(boolean di) {
            this.di = di;
        }

        /** On the debit side. */
        public boolean isDc() {
            return dc;
        }

        public void setDc(boolean dc) {
            this.dc = dc;
        }

        /** Belongs to my company's side. */
        public boolean isMy() {
            return my;
        }

        public void setMy(boolean my) {
            this.my = my;
        }

        public CheckTmpl.Entry getTmplEntry() {
            return tmplEntry;
        }

        public void setTmplEntry(CheckTmpl.Entry tmplEntry) {
            this.tmplEntry = tmplEntry;
        }

        /** The reported amount of the entry; null for a difference item. */
        public ReportData getData() {
            return data;
        }

        public void setData(ReportData data) {
            this.data = data;
        }
    }
}
