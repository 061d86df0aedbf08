/*
 * Works out the currency conversion path for an organization and loads the model's conversion
 * formula settings. The public path method reads the auto-convert flag through ExchangeQueryHelper
 * and passes it to the private overload. That overload compares the organization's currency with
 * its parent's currency, each resolved to a member of bcm_currencymembertree in the same model.
 * The formula method reads one bcm_basecvtformula record and fills in the audit trail members,
 * falling back to preset members when the record leaves them blank.
 */
package kd.fi.bcm.business.convert.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.convert.query.BaseConvertFormula;
import kd.fi.bcm.business.convert.query.BaseData;
import kd.fi.bcm.business.convert.query.ExchangeQueryHelper;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;

public class ConvertSchemeServiceHelper {

	/**
	 * 获取组织折算路径
	 */
	public static PairList<Long, String> getOrgConvertPath(BaseData baseData, Long orgId) {
		boolean isautoconvert = ExchangeQueryHelper.getAutoConvert(baseData,orgId);
		return getOrgConvertPath(baseData,orgId, isautoconvert);
	}

	/**
	 * A two-entry path (own currency first, parent currency second) is returned early only when
	 * auto-convert is on, the parent has a currency and the two currency numbers differ. For
	 * example, an organization in CNY under a parent in USD gives [(id of CNY, CNY), (id of USD,
	 * USD)]. Every other case reaches the clearing step at the end.
	 */
	private static PairList<Long, String> getOrgConvertPath(BaseData baseData, Long orgId, boolean isautoconvert) {
		PairList<Long, String> path = new PairList();
		Long yearId = baseData.getYear().id;
		Long periodId = baseData.getPeriod().id;
		Long modelId = baseData.getModel().id;

		if (isautoconvert) {
			DynamicObject org = OrgCurrencyServiceHelper.getOrgModelAndCurrency(orgId, yearId, periodId);
			DynamicObject currencyEC = BusinessDataServiceHelper.loadSingleFromCache("bcm_currencymembertree",
					new QFBuilder().add("model", "=", modelId).add("number", "=", org.getString("currency.number")).toArray());
			path.addPair(currencyEC.getLong("id"), currencyEC.getString("number"));
			DynamicObject perant = OrgCurrencyServiceHelper.getParentOrgModelAndCurrency(orgId, yearId,periodId);
			if (perant.getString("currency.number")  != null) {
				DynamicObject currencyPC = BusinessDataServiceHelper.loadSingleFromCache("bcm_currencymembertree",
						new QFBuilder().add("model", "=", modelId).add("number", "=", perant.getString("currency.number")).toArray());
				// Equal numbers mean there is nothing to convert, so the single-entry path is not
				// returned here.
				if (!currencyEC.getString("number").equals(currencyPC.getString("number"))) {
					path.addPair(currencyPC.getLong("id"), currencyPC.getString("number"));
					return path;
				}
			}
		}
		//未启用自动折算或无需折算时，返回空路径
		path.toList().clear();
		return path;
	}

	/**
	 * 获取折算公式管理数据
	 */
	public static BaseConvertFormula getBaseConvertFormula(long modelId, long scenarioId) {

		QFBuilder builder = new QFBuilder();		//折算公式管理
		builder.add("model", "=", modelId);
		builder.add("scenario", "=", 0);				//不包含情景

		DynamicObject object = BusinessDataServiceHelper.loadSingleFromCache("bcm_basecvtformula",
				"id, balance, profitloss, rights, convertmodel, convertaudittrial, cvtdiffaudittrial", builder.toArray());

		if (object != null) {
			BaseConvertFormula bcf = new BaseConvertFormula();
			bcf.setBalance(object.getInt("balance"));
			bcf.setProfitloss(object.getInt("profitloss"));
			bcf.setRights(object.getInt("rights"));

			// The conversion audit trail is set only when convertmodel is "1". It takes the member
			// from the record, otherwise EntityInput, provided that member exists in the model
			// with a non-shared storage type.
			if (object.getString("convertmodel").equals("1")) {

				if (object.getDynamicObject("convertAudittrial") != null) {

					bcf.setConvertAudittrial(object.getDynamicObject("convertAudittrial").getString("number"));
				} else {

					QFBuilder qf = new QFBuilder("model","=",modelId);
					qf.add("number","=", "EntityInput");
					qf.add("storagetype","!=",StorageTypeEnum.SHARE.index);

					if (QueryServiceHelper.exists("bcm_audittrialmembertree", qf.toArray())) {
						bcf.setConvertAudittrial("EntityInput");
					}
				}
			}

			// Unlike the audit trail above, the conversion-difference audit trail is filled for
			// every convertmodel value. It falls back to TraDif under the same existence and
			// non-shared storage check.
			if (object.getDynamicObject("cvtdiffaudittrial") != null) {
				bcf.setCvtDiffAudittrial(object.getDynamicObject("cvtdiffaudittrial").getString("number"));
			}else{
				QFBuilder qf = new QFBuilder("model","=",modelId);
				qf.add("number","=", "TraDif");
				qf.add("storagetype","!=",StorageTypeEnum.SHARE.index);
				if (QueryServiceHelper.exists("bcm_audittrialmembertree", qf.toArray())) {
					bcf.setCvtDiffAudittrial("TraDif");
				}
			}
			return bcf;
		}
		// When the model has no formula record, the defaults come from BaseConvertFormula instead.
		return BaseConvertFormula.getDefaultValue(modelId);
	}

}
