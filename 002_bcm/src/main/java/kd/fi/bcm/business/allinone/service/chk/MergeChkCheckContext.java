/*
 * Serializable holder of the items that identify one merge check: model, org, year, period,
 * scenario, parent org and a currency number. It round-trips through JSON. toString serialises it
 * with JSONUtils, and cast2Self rebuilds it through the Jackson creator constructor, so a context
 * can be passed along as a plain string. Serialisation failures in either direction are rethrown
 * as KDBizException with the code "MergeChkCtxError" and the IOException's message.
 */
package kd.fi.bcm.business.allinone.service.chk;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.io.Serializable;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.util.JSONUtils;
import kd.fi.bcm.business.model.SimpleItem;

public class MergeChkCheckContext implements Serializable {

	private static final long serialVersionUID = 1L;
	private SimpleItem model;
	private SimpleItem org;
	private SimpleItem year;
	private SimpleItem period;
	private SimpleItem scenario;
	private SimpleItem parentOrg;
	private String currencyNum;

	/**
	 * Jackson builds instances through this constructor. The property names must match the names
	 * that toString writes from the getters, or cast2Self will not restore the values it
	 * serialised.
	 */
	@JsonCreator
	public MergeChkCheckContext(@JsonProperty("model")SimpleItem model, @JsonProperty("org") SimpleItem org,
			@JsonProperty("year") SimpleItem year, @JsonProperty("period") SimpleItem period,
			@JsonProperty("scenario") SimpleItem scenario, @JsonProperty("parentOrg") SimpleItem parentOrg,
			@JsonProperty("currencyNum") String currencyNum) {
		super();
		this.model = model;
		this.org = org;
		this.year = year;
		this.period = period;
		this.scenario = scenario;
		this.parentOrg = parentOrg;
		this.currencyNum = currencyNum;
	}

	public SimpleItem getModel() {
		return model;
	}

	public void setModel(SimpleItem model) {
		this.model = model;
	}

	public SimpleItem getOrg() {
		return org;
	}

	public void setOrg(SimpleItem org) {
		this.org = org;
	}

	public SimpleItem getYear() {
		return year;
	}

	public void setYear(SimpleItem year) {
		this.year = year;
	}

	public SimpleItem getPeriod() {
		return period;
	}

	public void setPeriod(SimpleItem period) {
		this.period = period;
	}

	public SimpleItem getScenario() {
		return scenario;
	}

	public void setScenario(SimpleItem scenario) {
		this.scenario = scenario;
	}

	public SimpleItem getParentOrg() {
		return parentOrg;
	}

	public void setParentOrg(SimpleItem parentOrg) {
		this.parentOrg = parentOrg;
	}

	public String getCurrencyNum() {
		return currencyNum;
	}

	public void setCurrencyNum(String currencyNum) {
		this.currencyNum = currencyNum;
	}

	/**
	 * Returns JSON rather than a short label, so every log line or string concatenation serialises
	 * the whole context and can throw KDBizException.
	 */
	@Override
	public String toString() {
		try {
			return JSONUtils.toString(this);
		} catch (IOException e) {
			throw new KDBizException(e, new ErrorCode("MergeChkCtxError", e.getMessage()));
		}
	}

	/**
	 * Inverse of toString; malformed or mismatched JSON surfaces as KDBizException, not as a
	 * checked IOException.
	 */
	public static MergeChkCheckContext cast2Self(String json) {
		try {
			return JSONUtils.cast(json, MergeChkCheckContext.class);
		} catch (IOException e) {
			throw new KDBizException(e, new ErrorCode("MergeChkCtxError", e.getMessage()));
		}
	}
}
