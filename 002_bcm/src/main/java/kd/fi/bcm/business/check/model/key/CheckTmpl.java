package kd.fi.bcm.business.check.model.key;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A reconciliation template (bcm_checktmpl): which accounts of my company are reconciled with
 * which accounts of the counter company, for one elimination type, and how a difference is
 * handled (diff mode).
 * <p>
 * Diff modes: 1, 2, 4, 6, 7, 8, 9, 10 eliminate whatever the difference and put it on a
 * difference item; 3 eliminates only without a difference; 5 confirms the record without
 * eliminating.
 */
public class CheckTmpl {

    private final long id;
    private final String number;
    private final String elimType;
    private int diffMode;
    /** Debit and credit are reconciled together, in one record. */
    private final boolean groupDC;
    /** The eliminations of the template make linked eliminations (1). */
    private final int linkage;
    /**
     * getEntries hands out this list itself, so entries are added to the template through it.
     */
    private final List<Entry> entries = new ArrayList<>(8);

    public CheckTmpl(long id, String number, String elimType, int diffMode, boolean groupDC, int linkage) {
        this.id = id;
        this.number = number;
        this.elimType = elimType;
        this.diffMode = diffMode;
        this.groupDC = groupDC;
        this.linkage = linkage;
    }

    public long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getElimType() {
        return elimType;
    }

    public int getDiffMode() {
        return diffMode;
    }

    /**
     * The diff mode is the only setting of the template that can change after construction.
     */
    public void setDiffMode(int diffMode) {
        this.diffMode = diffMode;
    }

    public boolean isGroupDC() {
        return groupDC;
    }

    /**
     * Returns the int flag despite the name; 1 means linked eliminations.
     */
    public int isLinkage() {
        return linkage;
    }

    public List<Entry> getEntries() {
        return entries;
    }

    /**
     * One account of the template: the side it belongs to (0 either, 1 my company, 2 the counter
     * company) and its direction.
     */
    public static class Entry {

        private final long entryId;
        private final String entrymyop;
        private final boolean dc;
        /** The account and every account below it. */
        private final Set<String> accounts;

        public Entry(long entryId, String account, Collection<String> accounts, String entrymyop, boolean dc) {
            this.entryId = entryId;
            // The collection is copied, so the caller's collection is never changed. It must not
            // be null, or the HashSet constructor throws.
            this.accounts = new HashSet<>(accounts);
            // The entry's own account is always covered, even when the collection does not list
            // it.
            this.accounts.add(account);
            // A missing side is read as "0", which means the account may belong to either side.
            this.entrymyop = entrymyop == null ? "0" : entrymyop;
            this.dc = dc;
        }

        /** The account is this entry's account or one below it. */
        public boolean covers(String accountNumber) {
            // Null is never covered, whatever the set holds.
            return accountNumber != null && accounts.contains(accountNumber);
        }

        public long getEntryId() {
            return entryId;
        }

        public String getEntrymyop() {
            return entrymyop;
        }

        /** A debit account (true) or a credit one. */
        public boolean isDc() {
            return dc;
        }
    }
}
