/*
 * Holds one set of rates for a currency pair: beginyear, beginyear average, beginyear Uf,
 * period-end, average and user-defined, plus named custom rates in rateMap, a multiply flag, a
 * precision and the rate system number. Equality, hashing and toString rest only on tag, so two
 * models with different rates but the same tag are equal. EMPTY_RATE_MODEL, built by the private
 * constructor with all rates zero and an empty tag, is the sentinel callers compare by identity
 * when no rate was found.
 */
package kd.fi.bcm.business.convert.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Map;
import java.util.Objects;

public class RateModel implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * These zero defaults hold only for the private constructor; the public one overwrites them
	 * with the given values.
	 */
	private BigDecimal beginyearRate = BigDecimal.ZERO;
	private BigDecimal beginyearAvgRate = BigDecimal.ZERO;
	private BigDecimal beginyearUfRate = BigDecimal.ZERO;
	private BigDecimal periodendRate = BigDecimal.ZERO;
	private BigDecimal averageRate = BigDecimal.ZERO;
	private BigDecimal userdefineRate = BigDecimal.ZERO;

	// 自定义汇率
	private Map<String, BigDecimal> rateMap;

	private boolean isMultiply = false;

	/**
	 * 当前汇率模型的精度
	 */
	private int precision;

	/**
	 * 汇率体系编码
	 */
	private String entityNum;

	/**
	 * Its tag is "", so it equals any other RateModel whose tag was never set.
	 */
	public final static RateModel EMPTY_RATE_MODEL = new RateModel();

	/** 此属性用于 equals 和 hashCode 的比较 */
	private String tag = "";

	private RateModel() {

	}

	/**
	 * The map passed in is stored by reference, so later changes to it are seen by
	 * getRateByNumber.
	 */
	public RateModel(BigDecimal beginyearRate, BigDecimal beginyearAvgRate, BigDecimal beginyearUfRate, BigDecimal periodendRate, BigDecimal averageRate, BigDecimal userdefineRate, Map<String, BigDecimal> rateMap, boolean isMultiply, int precision, String entityNum) {
		this.beginyearRate = beginyearRate;
		this.beginyearAvgRate = beginyearAvgRate;
		this.beginyearUfRate = beginyearUfRate;
		this.periodendRate = periodendRate;
		this.averageRate = averageRate;
		this.userdefineRate = userdefineRate;
		this.rateMap = rateMap;
		this.isMultiply = isMultiply;
		this.precision = precision;
		this.entityNum = entityNum;

	}

	/**
	 * A null map, an unknown number or a null value all give BigDecimal.ZERO, so a missing custom
	 * rate reads as zero.
	 */
	public BigDecimal getRateByNumber(String rateNumber) {
		if (this.rateMap != null) {
			BigDecimal bigDecimal = rateMap.get(rateNumber);
			if (bigDecimal != null) {
				return bigDecimal;
			}
		}
		return BigDecimal.ZERO;
	}

	public BigDecimal getBeginyearRate() {
		return beginyearRate;
	}

	public void setBeginyearRate(BigDecimal beginyearRate) {
		this.beginyearRate = beginyearRate;
	}

	public BigDecimal getPeriodendRate() {
		return periodendRate;
	}

	public void setPeriodendRate(BigDecimal periodendRate) {
		this.periodendRate = periodendRate;
	}

	public BigDecimal getAverageRate() {
		return averageRate;
	}

	public void setAverageRate(BigDecimal averageRate) {
		this.averageRate = averageRate;
	}

	public BigDecimal getUserdefineRate() {
		return userdefineRate;
	}

	public BigDecimal getBeginyearAvgRate() {
		return beginyearAvgRate;
	}

	public BigDecimal getBeginyearUfRate() {
		return beginyearUfRate;
	}

	public void setUserdefineRate(BigDecimal userdefineRate) {
		this.userdefineRate = userdefineRate;
	}

	public boolean isMultiply() {
		return isMultiply;
	}

	public void setMultiply(boolean isMultiply) {
		this.isMultiply = isMultiply;
	}

	public int getPrecision() {
		return precision;
	}

	public void setPrecision(int precision) {
		this.precision = precision;
	}

	public String getEntityNum() {
		return entityNum;
	}

	public void setEntityNum(String entityNum) {
		this.entityNum = entityNum;
	}

	@Override
	public String toString() {
		// Prints only the tag, for example "" for EMPTY_RATE_MODEL.
		return tag;
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		if (obj instanceof RateModel) {
			result = Objects.equals(getTag(), ((RateModel) obj).getTag());
		}
		return result;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}


	@Override
	public int hashCode() {
		// Hashes the tag alone, matching equals.
		return Objects.hash(tag);
	}

}
