/*
 * Rewrites a parameter array of dimension members so that it points at the data a given conversion
 * factor needs. parseParamsByFactor switches on the factor kind and calls the replay helpers; each
 * helper writes one value into the array slot that the result-set metadata maps to a preset
 * dimension (change type, currency, audit trail, process, period or fiscal year). The same array
 * is stored back on the factor and returned. Audit-trail and process writes are skipped when the
 * context flags a generated convertor or a parallel conversion. Previous-period factors are marked
 * not effective when the context has no fiscal year for that period.
 */
package kd.fi.bcm.business.convert.factor;

import java.util.Objects;

import kd.fi.bcm.business.convert.ctx.ICvtContext;
import kd.fi.bcm.business.convert.exception.CvtExchangeException;
import kd.fi.bcm.business.sql.MDResultSetMetaData;
import kd.fi.bcm.common.PresetConstant;

/**
 * 根据要素参数替换获取新的参数
 *
 */
public class CvtFactorParser {

	/**
	 * 根据要素的取数方案替换原有的参数
	 * 
	 * @param factor
	 * @param metadata
	 * @param ctx
	 * @return
	 */
	public static String[] parseParamsByFactor(CvtFactor factor, MDResultSetMetaData metadata,
			ICvtContext ctx) {


		// Every replay helper below writes into this array in place, and this same array reference
		// is passed to setParams and returned at the end.
		String[] params = factor.getParams();

		String convertAudittrial = ctx.getConvertAudittrial();
		// Pre-conversion factors read "ATTotal" only when the context has a convert audit trail.
		// When convertAudittrial is null, this value is null too, and replayAudittrialBy then
		// leaves the audit-trail slot as it came in.
		String beforeConvertAudittrial = convertAudittrial != null ? "ATTotal" : null;

		// Each case picks a change type, an audit trail, a process ("Rpt", "IRpt" or "RAdj") and a
		// currency. Source-currency factors use getSrcCurrencyVo and converted factors use
		// getCvtCurrencyVo. Any dimension a case does not touch keeps its incoming value.
		switch (factor.getFactor()) {
		case PeriodYDTAmount: {
			// 当期(原币)YTD
			replayChangeTypeBy(params, "YTD", metadata);
			replayCurrencyBy(params, ctx.getSrcCurrencyVo().number, metadata);
			// 取data表
			replayProcessBy(params, "Rpt", metadata, ctx);
			break;
		}
		case PeriodYDTInputAmount: {
			// 当期(原币)YTD
			replayChangeTypeBy(params, "YTD", metadata);
			// There is no currency write here, so the currency already in params is kept, unlike
			// PeriodYDTAmount above, which forces the source currency.
			replayAudittrialBy(params, beforeConvertAudittrial, metadata, ctx);
			// 外币转换取data表
			replayProcessBy(params, "Rpt", metadata, ctx);
			break;
		}
		case PeriodSumAmount: {
			// 本段内(原币)累计
			replayChangeTypeBy(params, "CurrentPeriod", metadata);
			replayAudittrialBy(params, beforeConvertAudittrial, metadata, ctx);
			// 外币转换取data表
			replayProcessBy(params, "Rpt", metadata, ctx);
			break;
		}
		case PeriodAdjCvtAmount: {
			// 本段内转换调贷（本期）
			replayChangeTypeBy(params, "CurrentPeriod", metadata);
			// Adjustment factors pair the fixed "ADJE" audit trail with the "RAdj" process rather
			// than "Rpt".
			replayAudittrialBy(params, "ADJE", metadata, ctx);
			// 取data表
			replayProcessBy(params, "RAdj", metadata, ctx);
			replayCurrencyBy(params, ctx.getCvtCurrencyVo().number, metadata);
			break;
		}
		case PeriodCurrPeriodAmount: {
			// 本段内透视汇总(原币)本期
			replayChangeTypeBy(params, "CurrentPeriod", metadata);
			replayCurrencyBy(params, ctx.getSrcCurrencyVo().number, metadata);
			// 取data表
			replayProcessBy(params, "Rpt", metadata, ctx);
			break;
		}
		case BeginYSumAmount: {
			// 本段内累计（原币）期初
			replayChangeTypeBy(params, "BBOY", metadata);
			replayAudittrialBy(params, beforeConvertAudittrial, metadata, ctx);
			// 取data表
			replayProcessBy(params, "Rpt", metadata, ctx);
			break;
		}
		case EndPeriodSumAmount: {
			// 本段内累计（原币）期末
			replayChangeTypeBy(params, "EndingBalance", metadata);
			replayAudittrialBy(params, beforeConvertAudittrial, metadata, ctx);
			// 外币转换取data表
			replayProcessBy(params, "Rpt", metadata, ctx);
			break;
		}
		case EndPeriodInputCvtAmount: {
			// 当期转入（本位币）期末
			replayChangeTypeBy(params, "EndingBalance", metadata);
			replayAudittrialBy(params, convertAudittrial, metadata, ctx);
			// 外币转换取data表
			replayProcessBy(params, "IRpt", metadata, ctx);
			replayCurrencyBy(params, ctx.getCvtCurrencyVo().number, metadata);
			break;
		}
		case BeginYSumCvtAmount: {
			// 本段内累计（本位币）期初
			replayChangeTypeBy(params, "BBOY", metadata);
			// This case uses a fixed "ATTotal" whatever convertAudittrial holds, and reads "Rpt"
			// even though the currency is the converted one.
			replayAudittrialBy(params, "ATTotal", metadata, ctx);
			replayCurrencyBy(params, ctx.getCvtCurrencyVo().number, metadata);
			replayProcessBy(params, "Rpt", metadata, ctx);
			break;
		}
		case BflySumCvtAmount: {
			// 本段内转入（本位币）期初
			replayChangeTypeBy(params, "BFLY", metadata);
			replayAudittrialBy(params, convertAudittrial, metadata, ctx);
			replayCurrencyBy(params, ctx.getCvtCurrencyVo().number, metadata);
			// 外币转换取data表
			replayProcessBy(params, "IRpt", metadata, ctx);
			break;
		}
		case PeriodSumCvtAmount: {
			// 本段内本期转入(本位币)
			replayChangeTypeBy(params, "CurrentPeriod", metadata);
			replayAudittrialBy(params, convertAudittrial, metadata, ctx);
			replayCurrencyBy(params, ctx.getCvtCurrencyVo().number, metadata);
			// 外币转换取data表
			replayProcessBy(params, "IRpt", metadata, ctx);
			break;
		}
		case PeriodInputCvtAmount: {
			// 本段内本期本位币本期转入
			replayChangeTypeBy(params, "CurrentPeriod", metadata);
			replayAudittrialBy(params, convertAudittrial, metadata, ctx);
			replayCurrencyBy(params, ctx.getCvtCurrencyVo().number, metadata);
			// 外币转换取data表
			replayProcessBy(params, "IRpt", metadata, ctx);
			break;
		}
		case PeriodYDTSumCvtAmount: {
			// 本段内本期累计（本位币）YTD
			replayChangeTypeBy(params, "YTD", metadata);
			replayAudittrialBy(params, convertAudittrial, metadata, ctx);
			replayCurrencyBy(params, ctx.getCvtCurrencyVo().number, metadata);
			// 外币转换取data表
			replayProcessBy(params, "IRpt", metadata, ctx);
			break;
		}
		case PeriodYDTSumAmount: {
			// 本段内(原币)YTD
			replayChangeTypeBy(params, "YTD", metadata);
			replayAudittrialBy(params, beforeConvertAudittrial, metadata, ctx);
			// 外币转换取data表
			replayProcessBy(params, "Rpt", metadata, ctx);
			break;
		}
		case PeriodYDTAdjAmount: {
			// 本段内调整（本期）YTD
			replayChangeTypeBy(params, "YTD", metadata);
			replayAudittrialBy(params, "ADJE", metadata, ctx);
			// 取data表
			replayProcessBy(params, "RAdj", metadata, ctx);
			// No currency write here, so this adjustment YTD keeps the incoming currency, while
			// PeriodAdjCvtAmount switches to the converted one.
			break;
		}
		case PeriodYDTCvtAmount: {
			// 本段内透视汇总（本位币）YTD
			replayChangeTypeBy(params, "YTD", metadata);
			replayCurrencyBy(params, ctx.getCvtCurrencyVo().number, metadata);
			// 外币转换取data表
			replayProcessBy(params, "IRpt", metadata, ctx);
			break;
		}
		case PeriodYDTInputCvtAmount: {
			// 本段内本位币YTD
			replayChangeTypeBy(params, "YTD", metadata);
			replayAudittrialBy(params, convertAudittrial, metadata, ctx);
			replayCurrencyBy(params, ctx.getCvtCurrencyVo().number, metadata);
			// 外币转换取data表
			replayProcessBy(params, "IRpt", metadata, ctx);
			break;
		}
		case PeriodCurrPeriodCvtAmount: {
			// 本段内透视汇总 (本位币)本期
			replayChangeTypeBy(params, "CurrentPeriod", metadata);
			replayCurrencyBy(params, ctx.getCvtCurrencyVo().number, metadata);
			// 外币转换取data表
			replayProcessBy(params, "IRpt", metadata, ctx);
			break;
		}
		case PreYDTAmount: {
			// 上期（原币）YTD
			if (ctx.getFyOfPrePeriod() == null) {
				factor.setEffective(false);
				break;
			}
			replayChangeTypeBy(params, "YTD", metadata);
			replayCurrencyBy(params, ctx.getSrcCurrencyVo().number, metadata);
			// 外币转换取data表
			replayProcessBy(params, "Rpt", metadata, ctx);
			// This call moves the read to the previous period. The period slot is always replaced,
			// and the fiscal year only when it differs from the one already in params.
			replayPeriodBy(params, ctx.getFyOfPrePeriod(), ctx.getPrePeriod(), metadata, ctx.getModelVo().number);
			break;
		}
		// Like the other Pre* factors, this case is marked not effective when no fiscal year
		// exists for the previous period.
		case PreYDTCvtAmount: {
			// 上期（本位币）YTD
			if (ctx.getFyOfPrePeriod() == null) {
				factor.setEffective(false);
				break;
			}
			replayChangeTypeBy(params, "YTD", metadata);
			replayCurrencyBy(params, ctx.getCvtCurrencyVo().number, metadata);
			replayProcessBy(params, "Rpt", metadata, ctx);
			// The audit trail is written after the process here. Both helpers skip on the same
			// context flags, so the order does not change the result.
			replayAudittrialBy(params, "ATTotal", metadata, ctx);
			replayPeriodBy(params, ctx.getFyOfPrePeriod(), ctx.getPrePeriod(), metadata, ctx.getModelVo().number);
			break;
		}
		// Current rate factors only switch the currency slot to the converted currency. Change
		// type, audit trail, process and period keep their incoming values.
		case BOYRate:
		case BOYAverageRate:
		case BOYUserdefinedRate:
		case ClosingRate:
		case AverageRate:
		case UserdefinedRate:
		case BOYUserdefinedRate1:
		case UserdefinedRate1:
		case BOYUserdefinedRate2:
		case UserdefinedRate2:
		case BOYUserdefinedRate3:
		case UserdefinedRate3:
		case BOYUserdefinedRate4:
		case UserdefinedRate4:
		case BOYUserdefinedRate5:
		case UserdefinedRate5:
		case BOYUserdefinedRate6:
		case UserdefinedRate6:
		case BOYUserdefinedRate7:
		case UserdefinedRate7:
		case BOYUserdefinedRate8:
		case UserdefinedRate8:
		case BOYUserdefinedRate9:
		case UserdefinedRate9:
		case BOYUserdefinedRate10:
		case UserdefinedRate10:
		case Rate: {
			replayCurrencyBy(params, ctx.getCvtCurrencyVo().number, metadata);
			break;
		}
		// Previous-period rate factors are handled exactly like the current ones. No fiscal-year
		// check is made and no period shift is applied here.
		case preBOYRate:
		case preBOYAverageRate:
		case preBOYUserdefinedRate:
		case preClosingRate:
		case preAverageRate:
		case preUserdefinedRate:
		case preBOYUserdefinedRate1:
		case preUserdefinedRate1:
		case preBOYUserdefinedRate2:
		case preUserdefinedRate2:
		case preBOYUserdefinedRate3:
		case preUserdefinedRate3:
		case preBOYUserdefinedRate4:
		case preUserdefinedRate4:
		case preBOYUserdefinedRate5:
		case preUserdefinedRate5:
		case preBOYUserdefinedRate6:
		case preUserdefinedRate6:
		case preBOYUserdefinedRate7:
		case preUserdefinedRate7:
		case preBOYUserdefinedRate8:
		case preUserdefinedRate8:
		case preBOYUserdefinedRate9:
		case preUserdefinedRate9:
		case preBOYUserdefinedRate10:
		case preUserdefinedRate10:
		case PreRate: {
			replayCurrencyBy(params, ctx.getCvtCurrencyVo().number, metadata);
			break;
		}
		case PreYDTSumCvtAmount: {
			// 前期转入（本位币）YTD
			if (ctx.getFyOfPrePeriod() == null) {
				factor.setEffective(false);
				break;
			}
			replayChangeTypeBy(params, "YTD", metadata);
			replayAudittrialBy(params, "ATTotal", metadata, ctx);
			replayCurrencyBy(params, ctx.getCvtCurrencyVo().number, metadata);
			// 外币转换取data表
			replayProcessBy(params, "Rpt", metadata, ctx);
			replayPeriodBy(params, ctx.getFyOfPrePeriod(), ctx.getPrePeriod(), metadata, ctx.getModelVo().number);
			break;
		}
		case PrePeriodSumAmount: {
			// 上期（原币）累计
			if (ctx.getFyOfPrePeriod() == null) {
				factor.setEffective(false);
				break;
			}
			// No change type or currency is written for this previous-period factor, so both keep
			// their incoming values. Only the audit trail, the process and the period move.
			replayAudittrialBy(params, beforeConvertAudittrial, metadata, ctx);
			// 外币转换取data表
			replayProcessBy(params, "Rpt", metadata, ctx);
			replayPeriodBy(params, ctx.getFyOfPrePeriod(), ctx.getPrePeriod(), metadata, ctx.getModelVo().number);
			break;
		}
		case PrePeriodSumCvtAmount: {
			// 上期转入（本位币）累计
			if (ctx.getFyOfPrePeriod() == null) {
				factor.setEffective(false);
				break;
			}
			replayAudittrialBy(params, "ATTotal", metadata, ctx);
			replayCurrencyBy(params, ctx.getCvtCurrencyVo().number, metadata);
			// 外币转换取data表
			replayProcessBy(params, "Rpt", metadata, ctx);
			replayPeriodBy(params, ctx.getFyOfPrePeriod(), ctx.getPrePeriod(), metadata, ctx.getModelVo().number);
			break;
		}
		// Only the audit trail and the process are rewritten. The period, change type and currency
		// stay as passed in.
		case CurrPeriodSumAmount: {
			// 本期原币累计
			replayAudittrialBy(params, beforeConvertAudittrial, metadata, ctx);
			// 外币转换取data表
			replayProcessBy(params, "Rpt", metadata, ctx);
			break;
		}
		case CurrPeriodSumCvtAmount: {
			// 当前期间（本位币）累计
			replayAudittrialBy(params, convertAudittrial, metadata, ctx);
			replayCurrencyBy(params, ctx.getCvtCurrencyVo().number, metadata);
			// 外币转换取data表
			replayProcessBy(params, "IRpt", metadata, ctx);
			break;
		}
		case CurrInputCvtAmount: {
			// 当前期间转入（本位币）累计
			replayAudittrialBy(params, convertAudittrial, metadata, ctx);
			replayCurrencyBy(params, ctx.getCvtCurrencyVo().number, metadata);
			// 外币转换取data表
			replayProcessBy(params, "IRpt", metadata, ctx);
			break;
		}
		case PreEndPeriodSumAmount: {
			// 上期（原币）期末
			if (ctx.getFyOfPrePeriod() == null) {
				factor.setEffective(false);
				break;
			}
			replayChangeTypeBy(params, "EndingBalance", metadata);
			replayAudittrialBy(params, beforeConvertAudittrial, metadata, ctx);
			// 外币转换取data表
			replayProcessBy(params, "Rpt", metadata, ctx);
			replayPeriodBy(params, ctx.getFyOfPrePeriod(), ctx.getPrePeriod(), metadata, ctx.getModelVo().number);
			break;
		}
		case PreEndPeriodSumCvtAmount: {
			// 上期转入期末（本位币）累计
			if (ctx.getFyOfPrePeriod() == null) {
				factor.setEffective(false);
				break;
			}
			replayChangeTypeBy(params, "EndingBalance", metadata);
			replayAudittrialBy(params, "ATTotal", metadata, ctx);
			replayCurrencyBy(params, ctx.getCvtCurrencyVo().number, metadata);
			// 外币转换取data表
			replayProcessBy(params, "Rpt", metadata, ctx);
			replayPeriodBy(params, ctx.getFyOfPrePeriod(), ctx.getPrePeriod(), metadata, ctx.getModelVo().number);
			break;
		}
		case PreBeginYSumCvtAmount: {
			// 上期转入期初（本位币）累计
			if (ctx.getFyOfPrePeriod() == null) {
				factor.setEffective(false);
				break;
			}
			replayChangeTypeBy(params, "BBOY", metadata);
			replayAudittrialBy(params, "ATTotal", metadata, ctx);
			replayCurrencyBy(params, ctx.getCvtCurrencyVo().number, metadata);
			// 外币转换取data表
			replayProcessBy(params, "Rpt", metadata, ctx);
			replayPeriodBy(params, ctx.getFyOfPrePeriod(), ctx.getPrePeriod(), metadata, ctx.getModelVo().number);
			break;
		}
		case beginPeriodSumAmount: {
			// 期初（原币）
			replayChangeTypeBy(params, "BOP", metadata);
			replayAudittrialBy(params, beforeConvertAudittrial, metadata, ctx);
			// 外币转换取data表
			replayCurrencyBy(params, ctx.getSrcCurrencyVo().number, metadata);
			replayProcessBy(params, "Rpt", metadata, ctx);
			break;
		}
		case beginPeriodSumCvtAmount:{
			// 期初（本位币）
			replayChangeTypeBy(params, "BOP", metadata);
			replayAudittrialBy(params, convertAudittrial, metadata, ctx);
			// 外币转换取data表
			replayCurrencyBy(params, ctx.getCvtCurrencyVo().number, metadata);
			replayProcessBy(params, "IRpt", metadata, ctx);
			break;
		}
		case beginPeriodInputCvtAmount:{
			// 期初（本位币）
			replayChangeTypeBy(params, "BOP", metadata);
			replayAudittrialBy(params, convertAudittrial, metadata, ctx);
			// 外币转换取data表
			replayCurrencyBy(params, ctx.getCvtCurrencyVo().number, metadata);
			replayProcessBy(params, "IRpt", metadata, ctx);
			break;
		}
		// For any factor kind not listed above, the method throws with the enum constant's name,
		// so setParams is never reached and nothing is returned.
		default:
			// 不支持的CvtFactor需要抛出异常
			throw new CvtExchangeException(String.format("not support CvtFactor:%s", factor.getFactor().name()));
		}
		// This is also reached after a previous-period case breaks early with effective set to
		// false; in that case the array is stored unaltered.
		factor.setParams(params);
		return params;
	}

	/**
	 * 根据参数的维度设置值
	 * 
	 * @param src
	 * @param idx
	 * @param instr
	 */
	public static void replaceBy(String[] src, int idx, String instr) {
		// idx comes from metadata.getColIndex. An index outside src makes this array write throw
		// ArrayIndexOutOfBoundsException.
		src[idx] = instr;
	}

	/**
	 * 根据维度方案补充参数的信息
	 */
	// replace currencyDim by fi
	public static void replayCurrencyBy(String[] src, String instr, MDResultSetMetaData metadata) {

		// Writes instr, which may be the source or the converted currency number, into the slot
		// for the preset currency dimension.
		replaceBy(src, metadata.getColIndex(PresetConstant.CURRENCY_DIM), instr);
	}

	public static void replayPeriodBy(String[] src, String instrFy, String instrPeriod, MDResultSetMetaData metadata,
			String modelNumber) {
		// The current fiscal year is read before any write, so the comparison below sees the
		// incoming year. Objects.equals also treats two nulls as equal.
		String year = src[metadata.getColIndex(PresetConstant.FY_DIM)];
		// The period is always overwritten. For example, if src already holds instrFy as its year,
		// only this slot changes. If the years differ, replayFyBy also rewrites the fiscal-year
		// slot.
		replaceBy(src, metadata.getColIndex(PresetConstant.PERIOD_DIM), instrPeriod);
		if (!Objects.equals(instrFy, year)) {
			replayFyBy(src, instrFy, metadata);
		}
	}
	public static void replayFyBy(String[] src, String instr, MDResultSetMetaData metadata) {

		replaceBy(src, metadata.getColIndex(PresetConstant.FY_DIM), instr);
	}

	// replace changeType by fi
	public static void replayChangeTypeBy(String[] src, String instr, MDResultSetMetaData metadata) {

		replaceBy(src, metadata.getColIndex(PresetConstant.CHANGETYPE_DIM), instr);
	}

	// replace audittrial by fi
	public static void replayAudittrialBy(String[] src, String instr, MDResultSetMetaData metadata, ICvtContext ctx) {
		// The process is skipped when the context holds "isGenConvertor" as true, or when
		// parallelConvert() returns true. A non-Boolean value stored under that key would make
		// this cast throw ClassCastException.
		if ((ctx.get("isGenConvertor") != null && (Boolean) ctx.get("isGenConvertor")) || ctx.parallelConvert())
			return;
		// A null instr means "keep the current audit trail". This is how a null convertAudittrial,
		// or the beforeConvertAudittrial derived from it, leaves the slot alone.
		if (instr != null)
			replaceBy(src, metadata.getColIndex(PresetConstant.AUDITTRIAL_DIM), instr);
	}

	// replace process by fi
	public static void replayProcessBy(String[] src, String instr, MDResultSetMetaData metadata, ICvtContext ctx) {
		// This is the same skip rule as replayAudittrialBy, but with no null check after it.
		// Whatever instr holds, including null, is written into the process slot.
		if ((ctx.get("isGenConvertor") != null && (Boolean) ctx.get("isGenConvertor")) || ctx.parallelConvert())
			return;
		replaceBy(src, metadata.getColIndex(PresetConstant.PROCESS_DIM), instr);
	}

	/**
	 * 根据metadata确定的信息获取参数的值
	 * 
	 * @param params
	 * @param dimNum
	 * @param metadata
	 * @return
	 */
	public static String getParamValueByMetaData(String[] params, String dimNum, MDResultSetMetaData metadata) {
		// Reads the value in the slot that metadata maps to dimNum. It uses the same index lookup
		// as the writers, so it sees any replacement made by parseParamsByFactor.
		return params[metadata.getColIndex(dimNum)];
	}
}
