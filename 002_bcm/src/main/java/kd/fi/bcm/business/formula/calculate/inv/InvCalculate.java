/*
 * Totals investment change entries into formulas. initFormula checks each formula, sets its
 * currency and date window, groups it by key in a multimap kept on the context, and collects the
 * account, change type and investee company numbers. execCalculate queries change entries for
 * those numbers in the current cube, adds each matching row's amount to the formulas under that
 * row's key, then fills the formulas back, so initFormula must run first.
 */
package kd.fi.bcm.business.formula.calculate.inv;

import com.google.common.collect.ArrayListMultimap;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.login.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.formula.calculate.AbstractCalculate;
import kd.fi.bcm.business.formula.model.inv.InvFormula;
import kd.fi.bcm.business.formula.param.ParamList;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaParseHelper;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;

import org.apache.commons.lang3.tuple.Triple;

/**
 * 投资业务处理器
 */
public class InvCalculate extends AbstractCalculate<InvFormula> {
	
	/**
	 * Context property key under which groupData stores the formula multimap for execCalculate.
	 */
	private static final String GROUP_DATA = "groupData";
	
	/**
	 * Besides the company currency amount, each row has five converted currency and amount pairs,
	 * whose names the loop builds from the numbers 1 to 5.
	 */
	private static final String SELECT_FIELD = "account, account.number, "
											 + "changetype.number, investeecompany.number, changedate, "
											 + "invcompanycurrency.number, changeamount, "
											 + "cvt1currenyid.number, change1amount, "
											 + "cvt2currenyid.number, change2amount, "
											 + "cvt3currenyid.number, change3amount, "
											 + "cvt4currenyid.number, change4amount, "
											 + "cvt5currenyid.number, change5amount";

	/** 投资科目集合 */
	private Set<String> accountNumbers = new HashSet<>();
	
	/** 变动类型集合*/
	private Set<String> changeTypeNumbers = new HashSet<>();
	
	/** 被投资公司 */
	private Set<String> investeecompanyNumbers = new HashSet<>();

	@Override
	protected void execCalculate(List<InvFormula> formulas) {
		DynamicObjectCollection query = null;
		// If no formula passed the checks, the query is skipped and no formula is filled back.
		if (accountNumbers.size() > 0) {
			query = QueryServiceHelper.query("bcm_invchangeentry", SELECT_FIELD,
					new QFilter("account.number","in",this.accountNumbers)
					.and(new QFilter("changetype.number","in",this.changeTypeNumbers))
					.and(QFilter.of("model.number = ?", _ctx.getCubeNumber()))
					.and(new QFilter("investeecompany.number", "in", investeecompanyNumbers)).toArray());
		} 
		ArrayListMultimap<String, InvFormula> resultGroupData = (ArrayListMultimap<String, InvFormula>) _ctx.getProperty(InvCalculate.GROUP_DATA);
		// One builder serves every row and is cleared after each lookup; a row with investee C01,
		// account 1511 and change type ADD gives the key C01#1511#ADD#.
		StringBuilder key = new StringBuilder();
		if (query != null) {
			query.forEach(row -> {
				Date changedate = row.getDate("changedate");
				key.append(row.getString("investeecompany.number"));
				key.append('#');
				key.append(row.getString("account.number"));
				key.append('#');
				key.append(row.getString("changetype.number"));
				key.append('#');
				List<InvFormula> list = resultGroupData.get(key.toString());
				key.setLength(0);
				if (list == null || list.isEmpty()) {
					return;
				}
				for (InvFormula formula : list) {
					// Because && binds tighter than ||, a row is skipped only if it falls before a
					// set start date or after a set end date; both bounds are inclusive, and a
					// null bound leaves that side open.
					if (formula.getStartDate() != null && formula.getStartDate().compareTo(changedate) > 0
							|| formula.getEndDate() != null && formula.getEndDate().compareTo(changedate) < 0) {
						//判断起止日期和单据日期，跳出
						continue;
					}
					// Each row adds at most one amount per formula: the company currency amount on
					// a currency match, otherwise the first of the five converted slots whose
					// currency matches.
					if (formula.getCurrency().equals(row.getString("invcompanycurrency.number"))) {
						//列投_公司原币金额
						formula.add(InvestFormulaParseHelper.delTailZero(row.getBigDecimal("changeamount")));
						continue;
					}
					for (int i = 1; i <= 5; i++) {
						if (row.getString("cvt" + i + "currenyid.number") != null) {
							if (formula.getCurrency().equals(row.getString("cvt" + i + "currenyid.number"))) {
								formula.add(InvestFormulaParseHelper.delTailZero(row.getBigDecimal("change" + i + "amount")));
								break;
							}
						}
					}
				}
			});
			// Every formula is filled back, matched or not.
			formulas.forEach(formula -> {
				formula.fillBack();
			});
		}
	}

	@Override
	protected void initFormula() {
		// Both the period lookup and the change entry query filter on the cube number.
		if (_ctx.getCubeNumber() == null) {
			throw new KDBizException(ResManager.loadKDString("上下文中未设置体系", "InvCalculate_0",
					"fi-bcm-business", new Object[0]));
		}
		
		Date[] periodDate = trans2DateByYP(_ctx.getYear(), _ctx.getPeriod());
		groupData(periodDate, accountNumbers, changeTypeNumbers, investeecompanyNumbers);
		
	}

	/**
	 * 按公式key分组，并收集查询所需的科目、变动类型和被投资公司
	 */
	private void groupData(Date[] periodDate, Set<String> accountNumbers,
						   Set<String> changeTypeNumbers, Set<String> investeecompanyNumbers) {
		ArrayListMultimap<String, InvFormula> resultGroupData = ArrayListMultimap.create();
		originalFormulas.forEach(formula -> {
			final ParamList paramList = formula.getParamList();
			// Exactly seven parameters are required; a formula failing this or a later check gets
			// an exception and is neither grouped nor added to the sets.
			if (paramList.size() != 7) {
				formula.setException(new IllegalArgumentException(String.format(
						ResManager.loadKDString("公式“%1$s”需要%2$d个参数，只提供了%3$d个。", "InvCalculate_4",
								"fi-bcm-business", new Object[0]), formula.toString(), 7,
						formula.getParamList().size())));
				return;
			}
			String investeeCom = formula.getInvesteeCompany();
			if (StringUtils.isEmpty(investeeCom)) {
				formula.setException(new IllegalArgumentException(
						ResManager.loadKDString("未设置被投资公司", "InvCalculate_2",
								"fi-bcm-business", new Object[0])));
				return;
			}
			// An empty formula currency falls back to the context currency.
			if (StringUtils.isEmpty(formula.getCurrency())) {
				if (StringUtils.isEmpty(_ctx.getCurrency())) {
					formula.setException(new IllegalArgumentException(
							ResManager.loadKDString("未设置币别", "InvCalculate_3",
									"fi-bcm-business", new Object[0])));
					return;
				}
				formula.setCurrency(_ctx.getCurrency());
			}
			// 分组处理
			investeecompanyNumbers.add(investeeCom);
			accountNumbers.add(paramList.get(1).toString());
			changeTypeNumbers.add(paramList.get(2).toString());
			resultGroupData.put(formula.getKey(), formula);
			// Parameter 4 picks the window: "1" uses periodDate indexes 0 to 1, "2" index 2 to 1,
			// "3" no start up to index 1, and anything else uses parameters 5 and 6.
			if ("1".equals(paramList.get(4).toString())){
				formula.setStartDate(periodDate[0]);
				formula.setEndDate(periodDate[1]);
			} else if ("2".equals(paramList.get(4).toString())){
				formula.setStartDate(periodDate[2]);
				formula.setEndDate(periodDate[1]);
			} else if ("3".equals(paramList.get(4).toString())){
				formula.setStartDate(null);
				formula.setEndDate(periodDate[1]);
			} else {
				// A bound that fails to convert to a date is left as it was, and the formula stays
				// grouped.
				try {
					formula.setStartDate(paramList.get(5).toDate());
				}catch (Exception ex){}
				try {
					formula.setEndDate(paramList.get(6).toDate());
				}catch (Exception ex){}
			}
		});
		_ctx.setProperty(InvCalculate.GROUP_DATA, resultGroupData);
	}

	private Date[] trans2DateByYP(String yearNumber, String periodNumber) {
		// The year number is passed on without its first two characters, and the period id is
		// found by period number within the current cube.
		String yearStr = yearNumber.substring(2);
		QFBuilder qf = new QFBuilder();
		qf.add("number", "=", periodNumber);
		qf.add("model.number", "=", _ctx.getCubeNumber());
		DynamicObject periodDyn = QueryServiceHelper.queryOne("bcm_periodmembertree", "id", qf.toArray());
		Triple<Date, Date, Date> triple = PeriodUtils.getPeiodStartEndAndYearStartDate(
				yearStr, periodDyn.getLong("id"));
		// The Triple's middle, right and left values become array indexes 0, 1 and 2.
		return new Date[] {triple.getMiddle(), triple.getRight(), triple.getLeft()};
	}
}
