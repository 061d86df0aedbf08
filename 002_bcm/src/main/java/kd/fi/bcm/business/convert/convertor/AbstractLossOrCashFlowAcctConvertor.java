/*
 * Clears generated data for loss and cash flow accounts. Subclasses call resetGenData2Null with
 * flags choosing the change-type member and the currency. It builds one script that assigns null
 * to the YTD or CurrentPeriod change type. The scope is copied from the context scopes, with the
 * account, audit trail, currency and process dimensions adjusted. It runs only when the account
 * filter found accounts.
 */
package kd.fi.bcm.business.convert.convertor;

import kd.fi.bcm.business.convert.ctx.ICvtContext;
import kd.fi.bcm.business.script.run.RunScriptBuilder;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.enums.AccountTypeEnum;
import kd.fi.bcm.common.enums.OlapSourceEnum;

/**
 * 损益、现金流量表科目转换器
 */
public abstract class AbstractLossOrCashFlowAcctConvertor extends AbstractConvertor {

	public AbstractLossOrCashFlowAcctConvertor(ICvtContext ctx) {
		super(ctx);
	}

	@Override
	protected String[] getAccountTypeEnumFilterVals() {
		return new String[] { AccountTypeEnum.LOSS.index,AccountTypeEnum.CASHFLOW.index };
	}

	/**
	 * Returns without building anything when hasExistFilterAccts is false. The target member is
	 * YTD when isGenYDT is true, otherwise CurrentPeriod.
	 */
	protected void resetGenData2Null(boolean isGenYDT,boolean isForCVTGen) {
		if (!hasExistFilterAccts)
			return;

		boolean hasConvertAuditTrial= _ctx.getConvertAudittrial() != null;
		RunScriptBuilder rs = new RunScriptBuilder(_ctx.getModelVo().number);
		rs.appendV(new PairList<String, String>().addPair(PresetConstant.CHANGETYPE_DIM,isGenYDT ? "YTD":"CurrentPeriod"));
		rs.appendEqualSign();
		rs.appendStr("null");
		rs.endRunExpress();
		// A Recorder is used because the lambda below cannot reassign a local variable. It notes
		// whether the context scopes already held an account scope.
		Recorder<Boolean> hasAcctFilter=new Recorder(Boolean.FALSE);
		_ctx.getScopes().iterator().forEachRemaining(e -> {

			// The context's audit trail scope is copied only when no convert audit trail is set.
			// The process dimension is skipped here and added later from getProcessFilters.
			if (e.p1.equals(PresetConstant.AUDITTRIAL_DIM)) {
				if (!hasConvertAuditTrial)
					rs.addDimensionScope(e.p1, e.p2);
			} else if (!e.p1.equals(PresetConstant.PROCESS_DIM)) {
				if (e.p1.equals(PresetConstant.ACCOUNT_DIM)) {
					rs.addDimensionScope(e.p1,this.handleAcctFilter(e.p2));
					hasAcctFilter.setRecord(Boolean.TRUE);
				}
				else {
					// For converted-currency generation the scoped currency is replaced by the
					// context's converted currency.
					if(e.p1.equals(PresetConstant.CURRENCY_DIM) && isForCVTGen) {
						rs.addDimensionScope(e.p1, _ctx.getCvtCurrencyVo().number);
					}else {
						rs.addDimensionScope(e.p1, e.p2);
					}
				}

			}
		});
		String[] auditTrailFilters = handleAuditTrailFilter();
		if (hasConvertAuditTrial && auditTrailFilters != null) {
			rs.addDimensionScope(PresetConstant.AUDITTRIAL_DIM, auditTrailFilters);
		}
		// Without an account entry in the context scopes, the account scope still comes from the
		// no-argument handleAcctFilter.
		if (!hasAcctFilter.getRecord())
			rs.addDimensionScope(PresetConstant.ACCOUNT_DIM,handleAcctFilter());
		String [] filters=getProcessFilters();
		if(filters!=null && filters.length >0) {
			rs.addDimensionScope(PresetConstant.PROCESS_DIM,filters);
		}
		rs.setSourceEnum(OlapSourceEnum.S4);
		rs.runScript();
	}

}
