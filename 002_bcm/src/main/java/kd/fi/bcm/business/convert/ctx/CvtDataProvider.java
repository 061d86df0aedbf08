/*
 * Supplies translation-factor values to formula evaluation. Rate factors come from exchange-rate
 * detail for the current period, and previous-rate factors from the previous period's base data.
 * Other known factors are read from kvMap under their joined parameters, and anything else yields
 * zero. The target currency comes from the current formula's factor parameters at currencyIndex,
 * and the recorder is set true once a kvMap value is found.
 */
package kd.fi.bcm.business.convert.ctx;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

import kd.fi.bcm.business.convert.factor.CvtFactor;
import kd.fi.bcm.business.convert.factor.CvtFactorExpress;
import kd.fi.bcm.business.convert.query.BaseData;
import kd.fi.bcm.business.convert.query.RateModel;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.formula.calculate.IExternalDataProvider;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.SysMembConstant;
import kd.fi.bcm.common.enums.CvtFactorEnum;

public class CvtDataProvider implements IExternalDataProvider{
	
	/**
	 * Keys are a factor's parameters joined with "|".
	 */
	private Map<String, Object> kvMap;
	
	private Recorder<CvtFactorExpress> crrFormula;
	
	private Recorder<Boolean> recorder;
	
	private ICvtContext _ctx;
	
	/**
	 * The position within a factor's parameters that holds the target currency code.
	 */
	private int currencyIndex;
	
	public CvtDataProvider(ICvtContext _ctx, Map<String, Object> kvMap, 
			Recorder<CvtFactorExpress> crrFormula, Recorder<Boolean> recorder, int currencyIndex) {
		this.kvMap = kvMap;
		this.crrFormula = crrFormula;
		this.recorder = recorder;
		this._ctx = _ctx;
		this.currencyIndex = currencyIndex;
	}

	@Override
	public Object get(String key) {
		CvtFactorEnum cvtenum = CvtFactorEnum.getCvtFactorEnumByName(key);
		if (cvtenum != null) {
			String srcNum = _ctx.getSrcCurrencyVo().number;
			String orgNum = _ctx.getRealOrgNum();
			// Assumes the key is a factor of the formula currently held in the recorder.
			String cvtCurr = crrFormula.getRecord().getFactors().get(key).getParams()[currencyIndex];
			if (SysMembConstant.rateNumbers.contains(key)) {
				RateModel rm = ConvertUtil.getExchangeRateDetail(_ctx.getBaseData(), orgNum, srcNum, cvtCurr);
				RateModel rateModel = rm;
				BigDecimal rate = rateModel.getRateByNumber(key);
				// A missing or zero rate yields zero rather than causing a division by zero.
				if (rate == null || BigDecimal.ZERO.compareTo(rate) == 0) {
					return BigDecimal.ZERO;
				}
				// When the rate is not applied by multiplying, its reciprocal is used at 15
				// decimals, rounded half-up: a rate of 8 gives 0.125.
				return rateModel.isMultiply() ? rate : BigDecimal.ONE.divide(rate, 15, RoundingMode.HALF_UP);
			} else if (SysMembConstant.preRateNumbers.contains(key)) {
				BaseData preBaseData = _ctx.getBaseData().getPreBaseData();
				RateModel prerm = ConvertUtil.getExchangeRateDetail(preBaseData, orgNum, srcNum, cvtCurr);
				RateModel rateModel = prerm;
				// Removing the first "pre" lets a previous-rate factor read the same rate number
				// from the previous period's data.
				BigDecimal rate = rateModel.getRateByNumber(key.replaceFirst("pre", ""));
				if (rate == null || BigDecimal.ZERO.compareTo(rate) == 0) {
					return BigDecimal.ZERO;
				}
				return rateModel.isMultiply() ? rate : BigDecimal.ONE.divide(rate, 15, RoundingMode.HALF_UP);
			} else if (kvMap != null && kvMap.size() != 0) {
				// Parameters [a, b] give the lookup key "a|b".
				BigDecimal val = (BigDecimal) kvMap.get(String.join("|",
						crrFormula.getRecord().getFactors().get(key).getParams()));
				if (val != null) {
					// Marks that at least one factor had real data behind it.
					recorder.setRecord(Boolean.TRUE);
				}
				return val == null ? BigDecimal.ZERO : val;
			} else {
				return BigDecimal.ZERO;// 0 * x = 0
			}
		} else {
			return BigDecimal.ZERO;// 非折算因素
		}
	}

	@Override
	public boolean containsKey(String key) {
		// Only names that resolve to a translation factor are claimed.
		return CvtFactorEnum.getCvtFactorEnumByName(key) != null;
	}

}
