/*
 * Parses and evaluates a ledger-fetch formula whose parentheses hold seven comma-separated
 * arguments: organization, book type, account with assist dimensions, fetch type, year, period and
 * currency. check runs the parse once and checks each coded argument against base data. excute
 * then resolves relative year and period from the caller's params, loads the account book, period
 * and currency, and hands off to the subclass's getAccountItem and query. It turns the fetched
 * column into a double. Fields filled during parsing are read by initCondition, by the subclasses
 * and by arrangeFormula and getMatchStr, so parsing must come before any of them.
 */
package kd.fi.bcm.business.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.integration.util.IntergrationUtil;
import kd.fi.bcm.common.enums.FetchTypeEnum;
import kd.fi.bcm.common.util.ThrowableHelper;

public abstract class FormulaModel extends AbstractFormula {

	/**
	 * Keys read from the inherited params map when the formula leaves organization, year, period
	 * or currency to the caller.
	 */
	public static final String ORGNUM = "orgNum";
	public static final String ORGID = "orgID";
	public static final String FY = "fyear";
	public static final String PERIOD = "period";
	public static final String CURRENCY = "currency";

	/**
	 * Separates the seven formula arguments, and the parts of the string built by getMatchStr.
	 */
	public static final char SPLIT = ',';

	/**
	 * Grows by plain concatenation in addGroupCondition, with no separator added between parts.
	 */
	protected String groupCondition = "";// 分组条件

	protected String formulaType; // 取数类别：ZB/SB/PB/TB/FLEX

	protected Long orgid;

	private String orgNumber;

	private String orgName;

	private long bookTypeId;

	private String bookTypeNumber;

	private String bookTypeName;

	private String fetchType; // 取数类别:MQJE/QCYE/QMYE/MQFSE/MQLJJF/MQLJFS/MQBWJF/MQBWFS

	protected String fetchField;// 取数字段: debitlocal

	/**
	 * Year as written in the formula; any value below 1000, including zero and negatives, is read
	 * by initCondition as an offset from the FY parameter.
	 */
	private int year;

	/**
	 * Resolved fiscal year, set only by initCondition.
	 */
	private int fy;

	/**
	 * Period as written; zero or negative means an offset from the PERIOD parameter.
	 */
	private int period;

	/**
	 * Resolved period number; exactly 0 selects the last non-adjusting period of the previous
	 * year.
	 */
	private int periodAct;

	private long periodId;

	protected long startPeriodId;

	private Long currencyId;

	private String currencyNumber;

	private String currencyName;

	private String accountAndAssvalStr;

	protected Long accountId;

	protected String accountNumber;

	protected String accountName;

	protected List<String> asstNum = new ArrayList<String>();// 維度別

	protected List<String> asstVal = new ArrayList<String>();// 維值

	/**
	 * Set in the finally block of check, so the parse runs at most once per instance, even when it
	 * failed, unless setHasCheck resets it.
	 */
	protected boolean hasCheck = false;

	protected long accounttable;

	/**
	 * Expected type of each of the seven arguments by position: String arguments must be quoted in
	 * the formula, while year and period are bare numbers. arrangeFormula uses the same table to
	 * decide quoting.
	 */
	private Class<?>[] types = new Class<?>[] { String.class, String.class, String.class, String.class, Long.class, Long.class, String.class };

	// 科目维度过滤条件
	protected List<Map<String, Long>> asstFilter = new ArrayList<Map<String, Long>>();

	/**
	 * Only stores the raw string through the superclass; nothing is parsed until check is called.
	 */
	public FormulaModel(String formulaStr) {
		super(formulaStr);
	}


	/**
	 * 开始期间
	 */
	public Long getStartPeriod() {
		// Boxes startPeriodId, which stays 0 until initCondition has loaded the account book.
		return startPeriodId;
	}

	/**
	 * Returns true when there is an error, not when the formula is valid. An existing msg
	 * short-circuits without parsing, and any exception from the parse becomes msg instead of
	 * propagating.
	 */
	public boolean check(boolean checkAccoutExists) {
		if (StringUtils.isNotEmpty(msg))
			return true;
		try {
			if (!hasCheck) {
				doCheckAndParse(formulaStr, checkAccoutExists);
			}
		} catch (Exception e) {
			msg = e.getMessage();
		} finally {
			hasCheck = true;
		}
		return StringUtils.isNotEmpty(msg) ? true : false;
	}

	/**
	 * Throws KDBizException with a localized message for the first invalid argument. Fields are
	 * filled step by step, so on failure the earlier steps' values remain set.
	 */
	private void doCheckAndParse(String formulaStr, boolean checkAccoutExists) throws KDBizException {
		if (StringUtils.isEmpty(formulaStr)) {
			return;
		}

		// The parameter is reassigned here, so later steps, including parseAssvalStr, see the
		// compacted text and not the original formula.
		formulaStr = formulaStr.replaceAll("\\s*", "");

		int index1 = formulaStr.indexOf('(');
		int index2 = formulaStr.indexOf(')');
		// Keeps only the text between the first '(' and the first ')'. For example,
		// ZB("A01","","1001","QMYE",-1,0,"CNY") leaves "A01","","1001","QMYE",-1,0,"CNY".
		formulaStr = formulaStr.substring(index1 + 1, index2);

		if (StringUtils.isEmpty(formulaStr))
			return;

		// Splitting on a plain comma means an argument value that itself contains a comma changes
		// the count and fails the seven-argument check.
		String[] formulaStrs = formulaStr.split(String.valueOf(SPLIT));
		if (StringUtils.isNotEmpty(getMsg())) {// 已有错误信息直接返回
			return;
		}
		if (formulaStrs.length != 7) {
			throw new KDBizException(ResManager.loadKDString("公式字符串参数应为7个。", "FormulaModel_0", "fi-bcm-business"));
		}
		/* 去掉公式字符参数包含的""符号 */
		for (int i = 0; i < formulaStrs.length; i++) {
			if (types[i] == String.class) {
				String str = formulaStrs[i];
				// The empty pair needs its own case because splitting "" on the quote character
				// yields an empty array. A quoted value such as "A01" splits into an empty string
				// and A01 (length 2, index 1 kept), while an unquoted value yields length 1 and is
				// rejected.
				if ("\"\"".equals(str)) {
					formulaStrs[i] = "";
				} else {
					String subStr[] = str.split("\"");
					if (subStr.length != 2) {
						throw new KDBizException(ResManager.loadKDString("公式字符串参数类型错误。", "FormulaModel_1", "fi-bcm-business"));
					}
					formulaStrs[i] = subStr[1];
				}
			}
		}

		// 第1步 检查组织是否存在
		String orgnum = formulaStrs[0];
		// The organization is optional here; when it is empty, initCondition takes it from params
		// instead.
		if (!StringUtils.isEmpty(orgnum)) {
			QFilter orgFilter = new QFilter("number", "=", orgnum);
			// The exists check comes before the load, so a wrong code produces the formula error
			// rather than a null record.
			if (!QueryServiceHelper.exists("bos_org", new QFilter[] { orgFilter })) {
				throw new KDBizException(ResManager.loadKDString("公式组织编码错误。请检查组织编码是否正确。", "FormulaModel_3", "fi-bcm-business"));
			}
			DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id,number,name", new QFilter[] { orgFilter });
			orgid = org.getLong("id");
			orgNumber = org.getString("number");
			orgName = org.getString("name");
		}

		// 第2步 检查账簿类型编码账簿类型是否存在
		String bookTypeNum = formulaStrs[1];
		if (!StringUtils.isEmpty(bookTypeNum)) {
			QFilter bookTypeFilter = new QFilter("number", "=", bookTypeNum);
			if (!QueryServiceHelper.exists("bd_accountbookstype", new QFilter[] { bookTypeFilter })) {
				throw new KDBizException(ResManager.loadKDString("账簿类型编码错误，无法找到对应的账簿类型。", "FormulaModel_4", "fi-bcm-business"));
			}
			DynamicObject bookType = BusinessDataServiceHelper.loadSingleFromCache("bd_accountbookstype", "id,number,name",
					new QFilter[] { bookTypeFilter });

			bookTypeId = bookType.getLong("id");
			bookTypeNumber = bookType.getString("number");
			bookTypeName = bookType.getString("name");
		} else {// 未指定账簿类型使用主账簿类型
			// With no book type given, the book type whose accounttype equals "1" is loaded, so
			// getBookTypeNumber is filled even for formulas that left it blank.
			QFilter bookTypeFilter = new QFilter("accounttype", "=", "1");
			DynamicObject bookType = BusinessDataServiceHelper.loadSingleFromCache("bd_accountbookstype", "id,number,name",
					new QFilter[] { bookTypeFilter });

			bookTypeId = bookType.getLong("id");
			bookTypeNumber = bookType.getString("number");
			bookTypeName = bookType.getString("name");
		}

		// 第3步 检查科目编码科目是否存在
		String accountStr = formulaStrs[2];
		// The subclass parses the account and dimension argument; it receives the inner argument
		// text as well as the account part.
		parseAssvalStr(formulaStr, accountStr, checkAccoutExists);

		// 第4步 检查币别编码币别是否存在
		String currencyStr = formulaStrs[6];
		// Currency must be resolved before the fetch-type step, because FetchTypeEnum.getField
		// receives currencyId; with no currency given, it is still null at that point.
		if (!StringUtils.isEmpty(currencyStr)) {
			QFilter currencyNumFilter = new QFilter("number", "=", currencyStr);
			if (!QueryServiceHelper.exists("bd_currency", new QFilter[] { currencyNumFilter })) {
				throw new KDBizException(ResManager.loadKDString("币别编码错误，币别不存在。", "FormulaModel_9", "fi-bcm-business"));
			}
			DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache("bd_currency", "id,name,number", new QFilter[] { currencyNumFilter });

			currencyId = currency.getLong("id");
			currencyNumber = currency.getString("number");
			currencyName = currency.getString("name");
		}

		// 第5步 检查取数类型
		fetchType = formulaStrs[3];
		if (StringUtils.isEmpty(fetchType)) {
			throw new KDBizException(ResManager.loadKDString("公式取数类型错误。", "FormulaModel_5", "fi-bcm-business"));
		}
		// Locale.ENGLISH keeps the upper-casing independent of the server's default locale, such
		// as the Turkish dotted i.
		fetchField = FetchTypeEnum.getField(fetchType.toUpperCase(Locale.ENGLISH), formulaType, currencyId);
		if (StringUtils.isEmpty(fetchField)) {
			throw new KDBizException(ResManager.loadKDString("公式取数类型错误。", "FormulaModel_5", "fi-bcm-business"));
		}

		// 第6步 检查财年，不能为空
		String fyStr = formulaStrs[4];
		if (!StringUtils.isEmpty(fyStr)) {
			// At most four characters are allowed, so -1 and 2023 pass. Non-numeric text throws
			// NumberFormatException, which check stores as msg.
			if (fyStr.length() > 4) {
				throw new KDBizException(ResManager.loadKDString("无法获取财年公式。", "FormulaModel_6", "fi-bcm-business"));
			}
			year = Integer.parseInt(fyStr);
		} else {
			throw new KDBizException(ResManager.loadKDString("请填写公式财年。", "FormulaModel_7", "fi-bcm-business"));
		}

		// 第7步 检查期间，不能为空
		String periodStr = formulaStrs[5];
		if (!StringUtils.isEmpty(periodStr)) {
			period = Integer.parseInt(periodStr);
		} else {
			throw new KDBizException(ResManager.loadKDString("公式期间不能为空。", "FormulaModel_8", "fi-bcm-business"));

		}

	}


	@Override
	public void excute(Long modelId) {

		if (check(false)) {
			return;
		}

		try {
			initCondition(modelId);
			// 根据账簿取科目表
			getAccountItem(accounttable, orgid);
			// 调各子类中的取数方法
			List<Map<String, Object>> data = query();
			if (data != null) {
				for (Map<String, Object> value : data) {
					// 取数字段转为double
					result = getResult(value);
				}
			}

		} catch (Exception e) {
			log.error(ThrowableHelper.toString(e));
			msg = StringUtils.isEmpty(e.getMessage()) ? e.toString() : e.getMessage();
		}

	}

	// 计算实际财年和期间，并确定组织、账簿、期间和币别
	public void initCondition(Long modelId) {
		// Passed to the period query as the isadjustperiod value, so only non-adjusting periods
		// qualify.
		boolean isFalse = false;
		boolean isRelative = false;
		// 计算出实际的财年
		if (year <= 0) {
			isRelative = true;
		} else {
			// For example, FY parameter FY2023 with year -1 gives fy 2022, while year 2021 is kept
			// as is.
			if (year < 1000) {
				isRelative = true;
			}
		}
		if (isRelative) {
			if (params.get(FY) == null) {
				throw new KDBizException(ResManager.loadKDString("无法获取财年。", "FormulaModel_16", "fi-bcm-business"));
			}
			String fyParam = params.get(FY).toString();
			fyParam = fyParam.replaceAll("FY", "");
			fy = Integer.parseInt(fyParam) + year;
		} else {// 否则为指定年份
			fy = year;
		}

		// 计算出实际的期间
		isRelative = false;
		// 小于等于0表示相对期间
		if (period <= 0) {
			isRelative = true;
		}
		if (isRelative) {
			if (params.get(PERIOD) == null) {
				throw new KDBizException(ResManager.loadKDString("无法获取期间。", "FormulaModel_10", "fi-bcm-business"));
			}
			String periodParam = params.get(PERIOD).toString();
			// For example, a parameter M_M05 with period -2 gives periodAct 3. No wrap into
			// another year is done, so only exactly 0 gets the previous-year rule below.
			periodParam = periodParam.replaceAll("M_M", "");
			periodAct = Integer.parseInt(periodParam) + period;
		} else {// 否则为指定期间
			periodAct = period;
		}
		// 公式未指定组织
		if (StringUtils.isEmpty(orgNumber)) {
			if (params.get(ORGID) != null) {
				// An ORGID parameter takes precedence over ORGNUM and is cast directly, so it must
				// be stored as a Long.
				orgid = (Long) params.get(ORGID);
			} else {
				// 根据参数中的组织编码取组织
				if (params.get(ORGNUM) == null) {
					throw new KDBizException(ResManager.loadKDString("无法获取组织。", "FormulaModel_11", "fi-bcm-business"));
				}
				String orgnum = params.get(ORGNUM).toString();
				if (!StringUtils.isEmpty(orgnum)) {
					QFilter orgFilter = new QFilter("number", "=", orgnum);
					if (!QueryServiceHelper.exists("bos_org", new QFilter[] { orgFilter })) {
						throw new KDBizException(ResManager.loadKDString("无法获取组织。", "FormulaModel_11", "fi-bcm-business"));
					}
					DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id,number,name", new QFilter[] { orgFilter });
					orgid = org.getLong("id");
					orgNumber = org.getString("number");
					orgName = org.getString("name");
				}
			}
		}

		QFilter orgFilter = new QFilter("org.id", "=", orgid);
		QFilter bookFilter = new QFilter("bookstype.id", "=", bookTypeId);
		// The account book is looked up by organization and book type; it supplies the account
		// table, the period type and the start period.
		DynamicObject book = BusinessDataServiceHelper.loadSingleFromCache(IntergrationUtil.getAccountBookMetadataNumber(), "startperiod.id,accounttable.id,periodType.id",
				new QFilter[] { orgFilter, bookFilter });
		if (book == null) {
			throw new KDBizException(ResManager.loadKDString("无法获取账簿。", "FormulaModel_12", "fi-bcm-business"));
		}

		accounttable = book.getLong("accounttable.id");
		long periodType = book.getLong("periodType.id");
		startPeriodId = book.getLong("startperiod.id");

		if (accounttable == 0) {
			throw new KDBizException(ResManager.loadKDString("科目表获取失败。", "FormulaModel_13", "fi-bcm-business"));
		} else if (periodType == 0) {
			throw new KDBizException(ResManager.loadKDString("无法获取期间。", "FormulaModel_10", "fi-bcm-business"));
		} else if (startPeriodId == 0 && getFetchType().equals(FetchTypeEnum.NCYE.getValue())) {
			throw new KDBizException(ResManager.loadKDString("开始期间获取失败。", "FormulaModel_14", "fi-bcm-business"));
		}

		DynamicObject period = null;
		if (periodAct == 0) {// 期间为0时取上一年的最后一个非调整期间
			QFilter fyFilter = new QFilter("periodyear", "=", fy - 1);
			QFilter adjustFilter = new QFilter("isadjustperiod", "=", isFalse);
			QFilter periodTypeFilter = new QFilter("periodtype", "=", periodType);
			// Sorting by periodnumber descending makes the first row the highest-numbered
			// non-adjusting period of fy - 1.
			DynamicObjectCollection periodCollection = QueryServiceHelper.query("bd_period", "id", new QFilter[] { fyFilter, adjustFilter, periodTypeFilter },
					"periodnumber desc");
			if (periodCollection != null && periodCollection.size() > 0) {
				period = periodCollection.get(0);
			}

		} else {
			QFilter fyFilter = new QFilter("periodyear", "=", fy);
			QFilter periodFilter = new QFilter("periodnumber", "=", periodAct);
			QFilter periodTypeFilter = new QFilter("periodtype", "=", periodType);
			period = BusinessDataServiceHelper.loadSingleFromCache("bd_period", "id", new QFilter[] { fyFilter, periodFilter, periodTypeFilter });
		}

		if (period == null) {
			throw new KDBizException(ResManager.loadKDString("无法获取期间。", "FormulaModel_10", "fi-bcm-business"));
		}
		periodId = period.getLong("id");

		// 公式未指定币别，取参数中的币别
		if (StringUtils.isEmpty(currencyNumber)) {
			if (params.get(CURRENCY) != null) {
				currencyNumber = params.get(CURRENCY).toString();
			}
			QFilter currencyNumFilter = new QFilter("number", "=", currencyNumber);
			DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache("bd_currency", "id,name,number", new QFilter[] { currencyNumFilter });
			if (currency == null) {
				currencyId = 0L;
			} else {
				currencyId = currency == null ? 0 : currency.getLong("id");
				currencyNumber = currency.getString("number");
				currencyName = currency.getString("name");
			}
		}
	}

	// 根据科目表和组织获取科目
	public abstract void getAccountItem(long accounttable, long orgid);

	// group formula
	public void getAccountItem4Group(DynamicObjectCollection accountColl, long accounttableG) {
		// 获取公式指定的科目
		for (DynamicObject account : accountColl) {
			// Takes the first account whose account table and number both match; accountNumber
			// must already be set.
			if (accounttableG == account.getLong("accounttable") && accountNumber.equals(account.getString("number"))) {
				accountId = account.getLong("id");
				accountName = account.getString("name");
				break;
			}

		}
		// Throws when no match was found and accountId was still null or 0 beforehand.
		if (accountId == null || accountId == 0l) {
			throw new KDBizException(ResManager.loadKDString("科目不存在！", "FormulaModel_15", "fi-bcm-business"));
		}
	}

	/**
	 * Reads the row's column named by fetchField, which is chosen during parsing from the fetch
	 * type.
	 */
	protected Double getResult(Map<String, Object> value) {
		return getDoubleValue(value.get(fetchField));
	}

	protected Double getDoubleValue(Object obj) {
		if (obj == null)
			return 0d;
		// A missing value counts as 0; other types go through toString, so a BigDecimal 12.50
		// gives 12.5, and non-numeric text throws NumberFormatException.
		return (obj instanceof Double) ? (Double) obj : Double.valueOf(obj.toString());
	}

	public abstract void parseAssvalStr(String formulaStr, String accountAndAssvalStr, boolean checkAccoutExists);

	/**
	 * 获取拼写好的公式
	 */
	public abstract String unParse();

	/**
	 * 按解析后的公式条件取数
	 */
	public abstract List<Map<String, Object>> query();

	/**
	 * 重组公式
	 */
	protected StringBuffer arrangeFormula() {
		// Uses the year and period as written, not the resolved ones, so relative offsets survive
		// the rebuild. Only the argument list is produced, without a prefix or parentheses.
		StringBuffer formulaStr = new StringBuffer();
		Object[] formulaArray = new Object[7];
		formulaArray[0] = getOrgNumber();
		formulaArray[1] = getBookTypeNumber();
		formulaArray[2] = getAccountAndAssvalStr();
		formulaArray[3] = getFetchType();
		formulaArray[4] = getYear();
		formulaArray[5] = getPeriod();
		formulaArray[6] = getCurrencyNumber();
		for (int i = 0; i < formulaArray.length; i++) {
			if (types[i] == String.class) {
				// A null string argument becomes an empty quoted pair, the form doDeParse turns
				// back into an empty value.
				formulaStr.append('"').append(formulaArray[i] == null ? "" : formulaArray[i]).append('"').append(SPLIT);
			} else {
				formulaStr.append(formulaArray[i]).append(SPLIT);
			}
		}
		// For example, the result reads "A01","BT","1001","QMYE",-1,0,"CNY" with the trailing
		// separator dropped.
		formulaStr = formulaStr.replace(formulaStr.length() - 1, formulaStr.length(), "");//去除最后一个逗号
		return formulaStr;
	}

	public Long getOrgid() {
		return orgid;
	}

	public void setOrgid(Long orgid) {
		this.orgid = orgid;
	}

	public String getOrgNumber() {
		return orgNumber;
	}

	public void setOrgNumber(String orgNumber) {
		this.orgNumber = orgNumber;
	}

	public String getOrgName() {
		return orgName;
	}

	public void setOrgName(String orgName) {
		this.orgName = orgName;
	}

	public long getBookTypeId() {
		return bookTypeId;
	}

	public void setBookTypeId(long bookTypeId) {
		this.bookTypeId = bookTypeId;
	}

	public String getBookTypeNumber() {
		return bookTypeNumber;
	}

	public void setBookTypeNumber(String bookTypeNumber) {
		this.bookTypeNumber = bookTypeNumber;
	}

	public String getBookTypeName() {
		return bookTypeName;
	}

	public void setBookTypeName(String bookTypeName) {
		this.bookTypeName = bookTypeName;
	}

	public String getFetchType() {
		return fetchType;
	}

	public void setFetchType(String fetchType) {
		this.fetchType = fetchType;
	}

	public String getFetchField() {
		return fetchField;
	}

	public void setFetchField(String fetchField) {
		this.fetchField = fetchField;
	}

	public Long getCurrencyId() {
		return currencyId;
	}

	public void setCurrencyId(Long currencyId) {
		this.currencyId = currencyId;
	}

	public String getCurrencyNumber() {
		return currencyNumber;
	}

	public void setCurrencyNumber(String currencyNumber) {
		this.currencyNumber = currencyNumber;
	}

	public String getCurrencyName() {
		return currencyName;
	}

	public void setCurrencyName(String currencyName) {
		this.currencyName = currencyName;
	}

	public Long getAccountId() {
		return accountId;
	}

	public void setAccountId(Long accountId) {
		this.accountId = accountId;
	}

	public String getAccountName() {
		return accountName;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	public String getAccountNumber() {
		return accountNumber;
	}

	public void setAccountNumber(String accountNumber) {
		this.accountNumber = accountNumber;
	}

	public List<String> getAsstNum() {
		return asstNum;
	}

	public void setAsstNum(List<String> asstNum) {
		this.asstNum = asstNum;
	}

	public List<String> getAsstVal() {
		return asstVal;
	}

	public void setAsstVal(List<String> asstVal) {
		this.asstVal = asstVal;
	}

	public int getYear() {
		return year;
	}

	public void setYear(int year) {
		this.year = year;
	}

	public int getPeriod() {
		return period;
	}

	public void setPeriod(int period) {
		this.period = period;
	}

	public String getAccountAndAssvalStr() {
		return accountAndAssvalStr;
	}

	public void setAccountAndAssvalStr(String accountStr) {
		this.accountAndAssvalStr = accountStr;
	}

	public int getFy() {
		return fy;
	}

	public void setFy(int fy) {
		this.fy = fy;
	}

	public int getPeriodAct() {
		return periodAct;
	}

	public void setPeriodAct(int periodAct) {
		this.periodAct = periodAct;
	}

	public long getPeriodId() {
		return periodId;
	}

	public void setPeriodId(long periodId) {
		this.periodId = periodId;
	}

	public String getFormulaType() {
		return formulaType;
	}

	public void setFormulaType(String formulaType) {
		this.formulaType = formulaType;
	}

	public boolean isHasCheck() {
		return hasCheck;
	}

	public void setHasCheck(boolean hasCheck) {
		this.hasCheck = hasCheck;
	}

	public String getGroupCondition() {
		return groupCondition;
	}

	public void addGroupCondition(Object addGroupCondition) {
		this.groupCondition += addGroupCondition;
	}

	public long getAccounttable() {
		return accounttable;
	}

	public void setAccounttable(long accounttable) {
		this.accounttable = accounttable;
	}

	/**
	 * 拼接取数信息字符串：取数类别、组织、账簿类型、年、期间、取数类型、币别、取数字段及维度，非空维度值以XXX代替
	 */
	public String getMatchStr() {
		// The organization part falls back to the ORGNUM parameter, then to ORGID, when the
		// formula named no organization.
		StringBuilder str = new StringBuilder();
		// 取数类别ZB，SB,PB,TB
		str.append(formulaType).append(SPLIT).append(orgNumber != null ? orgNumber : String.valueOf(params.get(ORGNUM) != null ? params.get(ORGNUM) : params.get(ORGID))).append(SPLIT);
		str.append(bookTypeNumber).append(SPLIT);
		str.append(year).append(SPLIT);
		str.append(period).append(SPLIT);
		// QCYE,YTDJE
		str.append(fetchType).append(SPLIT);
		str.append(currencyId).append(SPLIT);
		str.append(fetchField);
		for (String asstN : asstNum) {
			str.append(SPLIT);// 维度增加一个逗号
			str.append(asstN.trim());
		}
		for (String asstV : asstVal) {
			str.append(SPLIT);
			// Non-empty dimension values are replaced by XXX, so formulas that differ only in
			// those values give the same string. Empty values are kept as they are, and a null is
			// appended as "null".
			str.append(StringUtils.isNotEmpty(asstV) ? "XXX" : asstV);
		}
		return str.toString();
	}

	public void setAsstFilter(List<Map<String, Long>> asstFilter) {
		this.asstFilter = asstFilter;
	}

	public List<Map<String, Long>> getAsstFilter() {
		return asstFilter;
	}
}
