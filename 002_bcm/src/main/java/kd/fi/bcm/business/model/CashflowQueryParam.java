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
 * The query of the ledger cash-flow service: org, book type, period, currency, cash-flow items,
 * assist dimensions, the amounts to select and the group-by fields.
 */
public class CashflowQueryParam {

    private String orgNumber;
    private String bookTypeNumber;
    private String periodNumber;
    private String currencyNumber;
    private String[] cfitemNumbers;
    private final List<String> selectors = new ArrayList<>();
    private final List<String> groupBys = new ArrayList<>();
    private final Map<String, Object> assgrps = new HashMap<>();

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

    public String[] getCfitemNumbers() {
        return cfitemNumbers;
    }

    public void setCfitemNumbers(String[] cfitemNumbers) {
        this.cfitemNumbers = cfitemNumbers;
    }

    public List<String> getSelector() {
        return selectors;
    }

    public void addSelector(String selector) {
        selectors.add(selector);
    }

    public List<String> getGroupBy() {
        return groupBys;
    }

    public void addGroupBy(String groupBy) {
        if (!groupBys.contains(groupBy)) {
            groupBys.add(groupBy);
        }
    }

    public Map<String, Object> getAssgrp() {
        return assgrps;
    }

    public void setAssgrp(String asstType, Object asstValue) {
        assgrps.put(asstType, asstValue);
    }

    @Override
    public String toString() {
        try {
            return JSONUtils.toString((JSONObject) JSONObject.toJSON(this));
        } catch (Exception e) {
            throw new KDException(BosErrorCode.systemError, e);
        }
    }
}
