package kd.fi.bcm.business.model;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.util.JSONUtils;

/**
 * The query of the ledger balance service API: book type, org, period, currency, account table,
 * the amounts to select, the group-by fields, per account its assist dimensions (member null for
 * any), the common assist dimensions, and whether profit-and-loss carry-over is taken out.
 */
public class BalanceQueryParamApi {

    private String bookTypeNumber;
    private String orgNumber;
    private String periodNumber;
    private String currencyNumber;
    private String accountTableNumber;
    private boolean substractPL;
    /**
     * The three collections are final and never null. Their getters return the live objects, so
     * changes made through them alter the query.
     */
    private final List<String> selectors = new ArrayList<>();
    private final List<String> groupBys = new ArrayList<>();
    private final Map<String, Map<String, String>> accountAssgrp = new HashMap<>();
    /**
     * Unlike the collections above, this stays null until setComassist is called.
     */
    private Map<String, List<String>> comassist;

    public String getBookTypeNumber() {
        return bookTypeNumber;
    }

    public void setBookTypeNumber(String bookTypeNumber) {
        this.bookTypeNumber = bookTypeNumber;
    }

    public String getOrgNumber() {
        return orgNumber;
    }

    public void setOrgNumber(String orgNumber) {
        this.orgNumber = orgNumber;
    }

    public String getPeriodNumber() {
        return periodNumber;
    }

    public void setPeriodNumber(String periodNumber) {
        this.periodNumber = periodNumber;
    }

    public String getCurrencyNumber() {
        return currencyNumber;
    }

    public void setCurrencyNumber(String currencyNumber) {
        this.currencyNumber = currencyNumber;
    }

    public String getAccountTableNumber() {
        return accountTableNumber;
    }

    public void setAccountTableNumber(String accountTableNumber) {
        this.accountTableNumber = accountTableNumber;
    }

    public boolean isSubstractPL() {
        return substractPL;
    }

    public void setSubstractPL(boolean substractPL) {
        this.substractPL = substractPL;
    }

    public List<String> getSelector() {
        return selectors;
    }

    /**
     * Duplicates are allowed here, unlike addGroupBy.
     */
    public void addSelector(String selector) {
        selectors.add(selector);
    }

    public List<String> getGroupBy() {
        return groupBys;
    }

    /**
     * Adds a group-by field once.
     */
    public void addGroupBy(String groupBy) {
        // A linear check that keeps the first-added order and drops repeats.
        if (!groupBys.contains(groupBy)) {
            groupBys.add(groupBy);
        }
    }

    public Map<String, Map<String, String>> getAccountAssgrp() {
        return accountAssgrp;
    }

    /**
     * Sets the assist dimensions of an account (a later call for the account replaces them).
     */
    public void addAccountAssgrp(String account, Map<String, String> assgrp) {
        // A null assgrp is stored as is.
        accountAssgrp.put(account, assgrp);
    }

    public Map<String, List<String>> getComassist() {
        return comassist;
    }

    /**
     * Any raw Map is stored unchecked. Entries that are not lists of strings show up only when
     * read.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void setComassist(Map comassist) {
        this.comassist = comassist;
    }

    /**
     * The query as JSON, named after the getters.
     */
    @Override
    public String toString() {
        try {
            // fastjson names properties after the getters: getSelector gives "selector" and
            // isSubstractPL gives "substractPL". Any failure becomes a system-error KDException.
            return JSONUtils.toString((JSONObject) JSONObject.toJSON(this));
        } catch (Exception e) {
            throw new KDException(BosErrorCode.systemError, e);
        }
    }
}
