/*
 * Holds the parameters for a cash flow query: organisation, book type, period and currency
 * numbers, cash flow item numbers, assist type values, and selector and group-by lists. It also
 * holds a queryAll flag, kept as the string "true" by default. toString converts the object to
 * JSON with fastjson. It drops queryAll unless the global boolean parameter useQueryAll is on, so
 * the flag is sent only when that switch is enabled.
 */
package kd.fi.bcm.business.model;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.util.JSONUtils;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;

public class CashflowQueryParamApi {
	private List<String> selectors=new ArrayList<>();

	private String orgNumber;
	private String bookTypeNumber;
	private String periodNumber;
	private String currencyNumber;
	private String[] cfitemNumbers;
    /**
     * Held as a string, not a boolean, so setQueryAll accepts any text and it is serialised as
     * written.
     */
    private String queryAll = Boolean.TRUE.toString();


    private Map<String,Object> assgrps = new HashMap<>();
	private List<String> groupBys=new ArrayList<>();

	public CashflowQueryParamApi() {
		super();
	}

	public List<String> getSelector() {
		return selectors;
	}

	/**
	 * Unlike addGroupBy, repeated selectors are kept.
	 */
	public void addSelector(String selector) {
		this.selectors.add(selector);
	}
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

	public Map<String,Object> getAssgrp(){
		return assgrps;
	}

	/**
	 * Keeps one value per assist type, so a second call with the same type replaces the first
	 * value.
	 */
	public void setAssgrp(String asstType,Object asstValue){
		this.assgrps.put(asstType, asstValue);
	}
	
	public List<String> getGroupBy(){
		return groupBys;
	}
	public void addGroupBy(String groupBy){
		if(!groupBys.contains(groupBy)){
			groupBys.add(groupBy);
		}
	}

    public String getQueryAll() {
        return queryAll;
    }

    public void setQueryAll(String queryAll) {
        this.queryAll = queryAll;
    }

    /**
	 * 将参数转换为JSON格式的字符串。<br>
	 * 未开启全局参数useQueryAll时，结果中不包含queryAll。
	 * @return JSON格式的字符串
	 */
	public String toString(){
		try {
			// toJSON reads the getters, so the JSON keys follow the getter names.
			JSONObject json = (JSONObject)JSONObject.toJSON(this);
            // The global parameter is read again on every toString call.
            if (!ConfigServiceHelper.getGlobalBoolParam("useQueryAll")){
                json.remove("queryAll");
            }
			return JSONUtils.toString(json);
		} 
		catch (Exception e) {
			 // Conversion or config failures are rethrown as a KDException with the systemError
			 // code.
			 throw new KDException(BosErrorCode.systemError, e);
		} 
	}
}
