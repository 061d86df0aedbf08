/*
 * Investment helpers. Two methods maintain rows of the bcm_invchangestatus entity: one clears the
 * status on rows from the earliest investment date onward, and the other replaces the row for one
 * period. The remaining methods are conversions and range checks for amounts and percentages that
 * tolerate null input. None of the methods keep shared state.
 */
package kd.fi.bcm.common.util;

import java.math.BigDecimal;
import java.util.Date;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class InvestUtils {
	
	public static final BigDecimal HUNDRED = new BigDecimal("100");
	
	/**
	 * Picks the earliest investdate among the entries. It then loads every status row of the model
	 * whose starttime is on or after that date, sets status to false and saves them. An empty
	 * array does nothing.
	 */
	public static void updateInvChangeStatus(long modelId, DynamicObject[] entryEntity) {
		if (entryEntity.length > 0) {
			QFilter filters = QFilter.of("modelid = ?", modelId);
			Date early = null;
			for (DynamicObject entry : entryEntity) {
				Date investDate = entry.getDate("investdate");
				if (early == null) {
					early = investDate;
				} else {
					if (early.after(investDate)) {
						early = investDate;
					}
				}
			}
			QFilter orFilter = QFilter.of("starttime >= ?", early);
			DynamicObject[] load = BusinessDataServiceHelper.load("bcm_invchangestatus", "id, status",filters.and(orFilter).toArray());
			if (load.length > 0) {
				Stream.of(load).forEach(v -> v.set("status", false));
				SaveServiceHelper.save(load);
			}
		}
	}

	/**
	 * Any rows matching the model, scenario, year and period are deleted first, so only one row
	 * remains. The new row gets a new global id, status "1", and start and end dates taken from
	 * positions 0 and 1 of the PeriodUtils result.
	 */
	public static void deleteInvChangeStatus(long model, long scenario, long year, long period) {
		//先删除
		QFBuilder qfBuilder = new QFBuilder("modelid", "=", model);
		qfBuilder.add("scenarioid", "=", scenario);
		qfBuilder.add("fyid", "=", year);
		qfBuilder.add("periodid", "=", period);
		if (QueryServiceHelper.exists("bcm_invchangestatus", qfBuilder.toArray())) {
			DeleteServiceHelper.delete("bcm_invchangestatus", qfBuilder.toArray());
		}
		//再新增
		ORM orm = ORM.create();
		DynamicObject dyna = orm.newDynamicObject("bcm_invchangestatus");
		Date[] from2End = PeriodUtils.calcStartAndEndDate(model, year, period);
		dyna.set("id", GlobalIdUtil.genGlobalLongId());
		dyna.set("modelid", model);
		dyna.set("scenarioid", scenario);
		dyna.set("fyid", year);
		dyna.set("periodid", period);
		dyna.set("starttime", from2End[0]);
		dyna.set("endtime", from2End[1]);
		dyna.set("status", "1");
		SaveServiceHelper.save(dyna.getDataEntityType(), new Object[]{dyna});
	}
	
	/**
	 * True when the amount has at most 6 digits after the point and at most 13 before it. For
	 * 1234.5678, scale 4 and precision 8 give 4 integer digits, so the result is true.
	 */
	public static boolean checkAmountOutOfRange(BigDecimal investAmount) {
		int scale = investAmount.scale();
		int precision = investAmount.precision() - investAmount.scale();
		return scale <= 6 && precision <= 13;
	}
	
	/**
	 * 通用转换为浮点数
	 */
	public static double convertToDouble(Object investAmount) {
		return investAmount == null ? BigDecimal.ZERO.doubleValue() : new BigDecimal(investAmount.toString()).doubleValue();
	}
	
	/**
	 * 通用转换整型
	 */
	public static Integer convertToInteger(Object investAmount, Integer defaultVal) {
		Integer result;
		try {
			// Text that is not a plain integer, such as "12.5", fails to parse and falls back to
			// defaultVal, as null does.
			result = investAmount == null ? null : Integer.parseInt(investAmount.toString());
		}catch(Exception e) {
			result = null;
		}
		return result == null ? defaultVal : result;
	}
	
	/**
	 * double这种空值无法校验到
	 */
	public static boolean isNullDouble(Double investAmount) {
		return investAmount.compareTo(0D) == 0 ? true : false;
	}

	/**
	 * 转换大数
	 */
	public static BigDecimal convertToBigDecimal(Object investAmount) {
		BigDecimal result = BigDecimal.ZERO;
		try {
			// Passes through toPlainString and then strips trailing zeros, so "1.2300" becomes
			// 1.23. Text that is not a number gives null rather than zero.
			result = investAmount == null ? BigDecimal.ZERO : new BigDecimal(new BigDecimal(investAmount.toString()).toPlainString());
		}catch (Exception e) {
			result = null;
		}finally {
			result = result == null ? null : result.stripTrailingZeros();
		}
		return result;
	}

	/**
	 * @param num
	 * @return	百分数校验
	 */
	public static boolean isPercentNum(BigDecimal num){
		if (num != null){
			// Accepts 0 through 100 inclusive.
			return  num.compareTo(new BigDecimal(100)) > 0 || num.compareTo(new BigDecimal(0)) < 0? false:true;
		} else {
			return false;
		}

	}
}
