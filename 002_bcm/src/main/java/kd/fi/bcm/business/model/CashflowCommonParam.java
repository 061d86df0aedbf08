/*
 * An immutable key for cash-flow ledger queries, built from the org, book type, period and
 * currency numbers plus a set of assist dimensions. equals and hashCode cover the same five
 * fields, so params built from equal values are interchangeable as keys in a HashMap or HashSet.
 */
package kd.fi.bcm.business.model;

import java.util.Objects;
import java.util.Set;

/**
 * What cash-flow formulas share so one ledger query serves them: org, book type, period, currency
 * and assist dimensions; equal when all of them are.
 */
public class CashflowCommonParam {

    private final String orgNumber;
    private final String bookTypeNumber;
    private final String periodNumber;
    private final String currencyNumber;
    /**
     * The set is compared with Set.equals, so element order does not matter: {a, b} equals {b, a}.
     * The reference is kept as passed, so the set must not change while the param is used as a
     * key, or its hash stops matching.
     */
    private final Set<String> asstSet;

    public CashflowCommonParam(String orgNumber, String bookTypeNumber, String periodNumber, String currencyNumber,
            Set<String> asstSet) {
        this.orgNumber = orgNumber;
        this.bookTypeNumber = bookTypeNumber;
        this.periodNumber = periodNumber;
        this.currencyNumber = currencyNumber;
        this.asstSet = asstSet;
    }

    public String getOrgNumber() {
        return orgNumber;
    }

    public String getBookTypeNumber() {
        return bookTypeNumber;
    }

    public String getPeriodNumber() {
        return periodNumber;
    }

    public String getCurrencyNumber() {
        return currencyNumber;
    }

    public Set<String> getAsstSet() {
        return asstSet;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // A null argument fails this check and gives false. Subclasses also pass it.
        if (!(o instanceof CashflowCommonParam)) {
            return false;
        }
        CashflowCommonParam p = (CashflowCommonParam) o;
        return Objects.equals(orgNumber, p.orgNumber) && Objects.equals(bookTypeNumber, p.bookTypeNumber)
                && Objects.equals(periodNumber, p.periodNumber) && Objects.equals(currencyNumber, p.currencyNumber)
                && Objects.equals(asstSet, p.asstSet);
    }

    @Override
    public int hashCode() {
        // This hashes exactly the fields equals compares, so equal params always hash alike.
        return Objects.hash(orgNumber, bookTypeNumber, periodNumber, currencyNumber, asstSet);
    }
}
