/*
 * Holds the parameters for a balance query: organisation, view, book type, account table, period
 * and currency numbers, plus account numbers, per-account assist values, group-by fields and fetch
 * types. Callers fill it through setters and add methods, and toString turns it into JSON.
 * addAccountAssgrp and addGroupBy skip repeated entries, and addFetchType creates its set on first
 * use. Getters return the live collections, so changes made through them change this object.
 */
package kd.fi.bcm.business.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.util.JSONUtils;

@SuppressWarnings("PMD")
public class BalanceReClassNumberParam {

    private String orgNumber;
    private String orgViewNumber;
    private String bookTypeNumber;
    private String accountTableNumber;
    private String periodNumber;
    private String currencyNumber;
    /**
     * Starts at 1 when setAcctReClass is never called.
     */
    private int acctReClass = 1;
    private Map<String, String> assgrpMap = new HashMap<>(8);
    private List<String> accountNumbers = new ArrayList<>(32);
    /**
     * Maps an account number to a list of distinct assist maps; setAccountAssgrp replaces an
     * account's list while addAccountAssgrp appends to it.
     */
    private Map<String, List<Map<String, String>>> accountAssgrp = new HashMap<>(8);
    private List<String> groupBys = new ArrayList<>(8);
    public Map<String, List<String>> getComassist() {
		return comassist;
	}

	public void setComassist(Map<String, List<String>> comassist) {
		this.comassist = comassist;
	}

	/**
	 * Starts empty, and toString leaves the comassist key out of its JSON while this map stays
	 * empty.
	 */
	private Map<String, List<String>> comassist = new HashMap<>(1);

    public String getOrgNumber() {
        return orgNumber;
    }

    public void setOrgNumber(String orgNumber) {
        this.orgNumber = orgNumber;
    }

    public String getBookTypeNumber() {
        return bookTypeNumber;
    }

    public void setBookTypeNumber(String bookTypeNumber) {
        this.bookTypeNumber = bookTypeNumber;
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

    public String getOrgViewNumber() {
        return orgViewNumber;
    }

    public void setOrgViewNumber(String orgViewNumber) {
        this.orgViewNumber = orgViewNumber;
    }

    public Map<String, String> getAssgrpMap() {
        return assgrpMap;
    }

    public void setAssgrpMap(Map<String, String> assgrpMap) {
        this.assgrpMap = assgrpMap;
    }

    public List<String> getAccountNumbers() {
        return accountNumbers;
    }

    public void setAccountNumbers(List<String> accountNumbers) {
        this.accountNumbers = accountNumbers;
    }

    public Map<String, List<Map<String, String>>> getAccountAssgrp() {
        return accountAssgrp;
    }

    /**
     * Overwrites whatever list was stored for that account rather than merging with it.
     */
    public void setAccountAssgrp(String accountNumber, List<Map<String, String>> asstTypeValues) {
        accountAssgrp.put(accountNumber, asstTypeValues);
    }

    public void addAccountAssgrp(String account, Map<String, String> asstTypeValue) {
        // An existing list is changed in place, while the default list only enters the map through
        // the put below. An empty asstTypeValue still registers the account, so
        // addAccountAssgrp("1001", {}) leaves "1001" mapped to [].
        List<Map<String, String>> list = accountAssgrp.getOrDefault(account, new ArrayList<>(10));
        if (!asstTypeValue.isEmpty() && !hasExit(list, asstTypeValue)) {
            list.add(asstTypeValue);
        }
        accountAssgrp.put(account, list);
    }

    /**
     * Compares with Map.equals, so two maps holding the same entries match whatever order they
     * were filled in; the scan is linear in the list size.
     */
    private boolean hasExit(List<Map<String, String>> list, Map<String, String> asstTypeValue) {
        for (Map<String, String> map : list) {
            if (map.equals(asstTypeValue)) {
                return true;
            }
        }
        return false;
    }

    public List<String> getGroupBy() {
        return groupBys;
    }

    public void addGroupBy(String groupBy) {
        // Skips a field already present and keeps first-insertion order, so adding "a", "b", "a"
        // gives [a, b].
        if (!groupBys.contains(groupBy)) {
            groupBys.add(groupBy);
        }
    }

    @Override
    public String toString() {

        try {
            // The object is serialised and parsed back into a Map only so the comassist key can be
            // removed before the final serialisation.
            String s = JSONUtils.toString(this);
            Map map = (Map)JSONUtils.cast(s,Map.class);
            if (((Map)map.get("comassist")).size() == 0){
                map.remove("comassist");
            }
            return JSONUtils.toString(map);
        } catch (Exception e) {
            // Any serialisation or parsing failure is rethrown as a KDException with the
            // systemError code.
            throw new KDException(BosErrorCode.systemError, e);
        }
    }

    public String getAccountTableNumber() {
        return accountTableNumber;
    }

    public void setAccountTableNumber(String accountTableNumber) {
        this.accountTableNumber = accountTableNumber;
    }

    public int getAcctReClass() {
        return acctReClass;
    }

    public void setAcctReClass(int acctReClass) {
        this.acctReClass = acctReClass;
    }

    /**
     * Stays null until setFetchTypes or addFetchType runs, so getFetchTypes can return null.
     */
    private Set<String> fetchTypes;

    public Set<String> getFetchTypes() {
        return fetchTypes;
    }

    public void setFetchTypes(Set<String> fetchTypes) {
        this.fetchTypes = fetchTypes;
    }

    public void addFetchType(String fetchType) {
        // Creates the set on first add; duplicates then collapse because it is a set.
        if (fetchTypes == null) {
            fetchTypes = new HashSet<>(16);
        }
        fetchTypes.add(fetchType);
    }

}
