/*
 * Holds the state of one currency translation run: the model, the target currency and the fixed
 * members of entity, currency, year, period and scenario. The full constructor turns those fixed
 * members into query scopes and preloads formula types, the change types that may be translated,
 * and base data. It then decides whether the run can be skipped and reads the flow and period
 * status. Caches that callers fill (account exchange types, change-type ways) and lazily computed
 * values (previous period, parent relation member, change types that are not cleared) are shared
 * by the steps that read this context. A free-form key/value store carries extras such as the
 * process code.
 */
package kd.fi.bcm.business.convert.ctx;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.convert.query.BaseConvertFormula;
import kd.fi.bcm.business.convert.query.BaseData;
import kd.fi.bcm.business.convert.query.ExchangeQueryService;
import kd.fi.bcm.business.convert.util.ConvertSchemeServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.olap.OrgRelaMembSupplier;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ChangewayEnum;
import kd.fi.bcm.common.enums.ConvertFormulaEnum;
import kd.fi.bcm.common.enums.DChangeTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ExchangeEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;

public class CvtContext implements ICvtContext {

	private SimpleVo modelVo;// 模型
	private SimpleVo cvtCurrVo;// 折算币种
	private BaseData baseData;

	// 是否并行折算
	private Boolean parallelConvert;

	// 维度编码 -> 查询范围
	private Map<String, Pair<String, String[]>> scopes = new HashMap<>(16);
	// 模型下的维度编码
	private List<String> selectDimKeys;

	// 预先查询出科目的折算汇率类型
	private Map<String, ExchangeEnum> acctExchangeCache = new HashMap<>(16);
	// 预先查询出变动类型的变动方式
	private Map<String, ChangewayEnum> changeTypeWayCache = new HashMap<>(16);
	// 决定是否需要执行折算，如果上下文规定，所有数据均折算，且数据状态是折算完成
	// 则将willBeConvert修改为false
	private boolean willBeConvert = true;
	// 强制执行折算操作
	private boolean isForceExec = false;
	// 固定维度，如ENTITY、CURRENCY、YEAR、PERIOD、SCENARIO
	private FixScopeParameter fixScopeParameter;
	// 保存随上下文传递而来的值集
	private List<Pair<String[], Object>> saveValPairs = new ArrayList<>(10);
	// 情景的输入变动类型
	private DChangeTypeEnum dchangeTypeEnum = null;
	// 上一期间及其所在年度
	private String prePeriod;
	private String prePeriodFy;
	// 按照余额、损益、权益区分的折算公式
	private Map<String, ConvertFormulaEnum> convertFormulaType;
	// 可折算的变动类型编码，排除了部分变动方式的成员
	private String[] exchangeTypeDefaultFilter;
	// 组织与上级的关系成员
	private String orgRelaMemb;
	// 是否需要监控数据状态
	private boolean isNeedMonitorDataStatus = true;

	// 用户定义数据
	private Map<Object, Object> userDefineData;

	/*
	 * 模板ID
	 */
	private Object templateId;

	// 折算的审计线索
	private String convertAudittrial;
	// 折算差异的审计线索
	private String cvtDiffAudittrial;
	// 审计线索维度中的EntityInputTraDif成员
	private IDNumberTreeNode entityInputTraDif = null;
	private McStatus status;
	private Boolean periodStatus;

	// 不清零的变动类型
	private List<String> noclearChangeTypes;

	/**
	 * Runs no initialisation, so base data, formula types and the change-type filter stay null.
	 * The model, currency and fix scope must be supplied through the setters before any getter
	 * that reads them.
	 */
	public CvtContext() {
	}

	public CvtContext(SimpleVo modelVo, SimpleVo cvtCurrVo, FixScopeParameter fixScopeParameter) {
		this(modelVo, cvtCurrVo, fixScopeParameter, null, false);
	}

	public CvtContext(SimpleVo modelVo, SimpleVo cvtCurrVo, FixScopeParameter fixScopeParameter,
			boolean isForceExec) {
		this(modelVo, cvtCurrVo, fixScopeParameter, null, isForceExec);
	}

	/**
	 * Order matters here: the process must be stored before init(), because the convert-finish
	 * check there reads getProcess(). Flow status is read last, from the fixed members already in
	 * place.
	 */
	public CvtContext(SimpleVo modelVo, SimpleVo cvtCurrVo, FixScopeParameter fixScopeParameter, String process,
			boolean isForceExec) {
		this.modelVo = modelVo;
		this.cvtCurrVo = cvtCurrVo;
		this.fixScopeParameter = fixScopeParameter;
		this.isForceExec = isForceExec;
		initProcess(process);
		init();
		initPcFlowStatus();
	}

	/**
	 * The explicit flag is set after full initialisation. A null flag leaves the choice to
	 * parallelConvert(), which then derives it from the process.
	 */
	public CvtContext(SimpleVo modelVo, SimpleVo cvtCurrVo, FixScopeParameter fixScopeParameter, String process,
			boolean isForceExec, Boolean parallelConvert) {
		this(modelVo, cvtCurrVo, fixScopeParameter, process, isForceExec);
		this.parallelConvert = parallelConvert;
	}

	private void initProcess(String process) {
		put("process", process);
	}

	/**
	 * Scopes are built first and conditions second. When every record is translated and the run is
	 * not forced, a combination that ConvertUtil reports as already finished turns willBeConvert
	 * off. That check uses the model, scenario, year, period, entity, source currency, process and
	 * target currency, so callers can skip the run.
	 */
	private void init() {
		addFixedScope();
		initCondition();
		if (isConvertAll()) {// 所有数据均折算
			if (!isForceExec() && ConvertUtil.isConvertFinish(this.modelVo.number, this.getScenarioVo().number,
					this.getCvtYearVo().number, this.getCvtPeriodVo().number, this.getCvtOrgVo().number,
					this.getSrcCurrencyVo().number, this.getProcess(), this.getCvtCurrencyVo().number)) {
				setWillBeNotConvert();
			}
		}
	}

	// 预先查询折算所需的条件
	protected void initCondition() {
		initQueryScenarioInputChangeType();
		initConvertFormulaType();
		initExchangeTypeDefaultFilter();
		baseData = new BaseData(getModelVo(), getScenarioVo(), getCvtYearVo(), getCvtPeriodVo());
	}

	/**
	 * Maps the three formula categories "balance", "profitloss" and "rights" to enums from the
	 * scheme's indexes, and captures both audit-trail member codes.
	 */
	protected void initConvertFormulaType() {
		BaseConvertFormula baseConvertFormula = ConvertSchemeServiceHelper.getBaseConvertFormula(
				getModelVo().id, getScenarioVo().id);
		convertFormulaType = new HashMap<>(16);
		convertFormulaType.put("balance", ConvertFormulaEnum.getConvertFormulaByIndex(baseConvertFormula.getBalance()));
		convertFormulaType.put("profitloss", ConvertFormulaEnum.getConvertFormulaByIndex(baseConvertFormula.getProfitloss()));
		convertFormulaType.put("rights", ConvertFormulaEnum.getConvertFormulaByIndex(baseConvertFormula.getRights()));
		convertAudittrial = baseConvertFormula.getConvertAudittrial();
		cvtDiffAudittrial = baseConvertFormula.getCvtDiffAudittrial();
		// entityInputTraDif is only set when the model has an audit-trail dimension and the lookup
		// did not return the -1 sentinel id; otherwise it stays null.
		if (MemberReader.isExistAuditTrailDimension(getModelVo().id)) {
			// 未找到成员时ID为-1L
			IDNumberTreeNode tmp = MemberReader.findMemberByNumber(getModelVo().number,
					DimEntityNumEnum.AUDITTRIAL.getNumber(), "EntityInputTraDif");
			if (tmp.getId() != -1L) {
				entityInputTraDif = tmp;
			}
		}
	}

	protected void initExchangeTypeDefaultFilter() {
		exchangeTypeDefaultFilter = queryCanCvtChangeType();
	}

	// 查询情景的输入变动类型
	protected void initQueryScenarioInputChangeType() {
		dchangeTypeEnum = ExchangeQueryService.queryScenarioInputChangType(this);
	}

	/**
	 * Selects the model's leaf change-type members whose change way is not NONE, ACCOUNT or
	 * EARLYYEARTURN. When the preset change-type dimension exists, BFLY and BOP are also excluded,
	 * and only member numbers are returned.
	 */
	private String[] queryCanCvtChangeType() {
		List<String> nums = new ArrayList<>(10);
		QFBuilder qf = new QFBuilder();
		qf.add("model", "=", getModelVo().id);
		qf.add("isleaf", "=", "1");
		qf.add("changeway", "not in", Arrays.asList(ChangewayEnum.NONE.index, ChangewayEnum.ACCOUNT.index,
				ChangewayEnum.EARLYYEARTURN.index));
		// 如果预制了变动维度成员
		if(MemberReader.isExistChangeTypeDimension(getModelVo().number)) {
			qf.add("number", "!=", "BFLY");
			qf.add("number", "!=", "BOP");
		}
		BusinessDataServiceHelper.loadFromCache("bcm_changetypemembertree", "number", qf.toArray())
				.values()
				.forEach(d -> nums.add(d.getString("number")));
		return nums.toArray(new String[0]);
	}

	// 将固定维度加入查询范围
	protected void addFixedScope() {
		// Each fixed dimension becomes a scope keyed by its dimension number and holding exactly
		// one member. For example, dimension D with member M gives key D mapped to the pair (D,
		// [M]).
		this.fixScopeParameter.iterator().forEachRemaining(
				c -> addScope(c.getKey().getNumber(), Pair.onePair(c.getKey().getNumber(),
						toStringArray(c.getValue().number))));
	}

	/**
	 * Varargs simply wrap the arguments, so one string becomes a one-element array.
	 */
	protected final String[] toStringArray(String... s) {
		return s;
	}

	@Override
	public void addScope(String dimNum, Pair<String, String[]> scope) {
		// Adding a scope for a dimension that already has one replaces it.
		scopes.put(dimNum, scope);
	}

	@Override
	public SimpleVo getCvtCurrencyVo() {
		return cvtCurrVo;
	}

	@Override
	public Collection<SimpleVo> getCvtCurrencyVos() {
		return null;
	}

	@Override
	public SimpleVo getSrcCurrencyVo() {
		return this.fixScopeParameter.getFixScopeByDimType(DimTypesEnum.CURRENCY);
	}

	@Override
	public Collection<SimpleVo> getSrcCurrencyVos() {
		return null;
	}

	@Override
	public SimpleVo getCvtOrgVo() {
		return this.fixScopeParameter.getFixScopeByDimType(DimTypesEnum.ENTITY);
	}

	@Override
	public Collection<SimpleVo> getCvtOrgVos() {
		return null;
	}

	@Override
	public SimpleVo getModelVo() {
		return modelVo;
	}

	@Override
	public SimpleVo getCvtYearVo() {
		return this.fixScopeParameter.getFixScopeByDimType(DimTypesEnum.YEAR);
	}

	@Override
	public SimpleVo getCvtPeriodVo() {
		return this.fixScopeParameter.getFixScopeByDimType(DimTypesEnum.PERIOD);
	}

	@Override
	public SimpleVo getScenarioVo() {
		return this.fixScopeParameter.getFixScopeByDimType(DimTypesEnum.SCENARIO);
	}

	@Override
	public BaseData getBaseData() {
		return this.baseData;
	}

	@Override
	public Collection<Pair<String, String[]>> getScopes() {
		return scopes.values();
	}

	protected boolean containsScope(String dimKey) {
		return this.scopes.containsKey(dimKey);
	}

	/**
	 * The removed pair is kept in user data under "scopes_" plus the dimension key, so it can
	 * still be read later. A missing scope stores null.
	 */
	protected void removeScope(String dimKey) {
		Pair<String, String[]> remove = this.scopes.remove(dimKey);
		put("scopes_" + dimKey, remove);
	}

	@Override
	public String[] getSelectDimKes() {
		// Loaded on first use and reused for the life of the context.
		if (selectDimKeys == null) {
			selectDimKeys = DimensionServiceHelper.getDimensionNumListByModel(modelVo.id);
		}
		return selectDimKeys.toArray(new String[0]);
	}

	@Override
	public String[] getMeasures() {
		return new String[] { FacTabFieldDefEnum.FIELD_MONEY.getField() };
	}

	@Override
	public String[] getFixDims() {
		List<String> dims = new ArrayList<>(10);
		this.fixScopeParameter.iterator().forEachRemaining(e -> dims.add(e.getKey().getNumber()));
		return dims.toArray(new String[0]);
	}

	@Override
	public Map<String, String> getFixDim2MembNumber() {
		// Five slots cover the five fixed dimensions named in the field comment.
		Map<String, String> fixDim2MembNumber = new HashMap<>(5);
		this.fixScopeParameter.iterator().forEachRemaining(
				e -> {
					String number = e.getKey().getNumber();
					if (number.equals(DimTypesEnum.CURRENCY.getNumber())) {// 原始币别中，使用参数的折算币种的Number，而不使用原Number
						fixDim2MembNumber.put(number, this.cvtCurrVo.number);
					} else {
						fixDim2MembNumber.put(number, e.getValue().number);
					}
				}
		);
		return fixDim2MembNumber;
	}

	@Override
	public void add2cacheAccountCvtExchange(Map<String, ExchangeEnum> cacheItems) {
		// Later entries for the same account overwrite earlier ones.
		acctExchangeCache.putAll(cacheItems);
	}

	@Override
	public void add2CacheChangeTypeChangeWay(Map<String, ChangewayEnum> cacheItems) {
		changeTypeWayCache.putAll(cacheItems);
	}

	@Override
	public ExchangeEnum getCvtExchangeOfAccount(String acctNum) {
		return acctExchangeCache.get(acctNum);
	}

	@Override
	public ChangewayEnum getChangeWayOfChangeType(String changeTypeNum) {
		return changeTypeWayCache.get(changeTypeNum);
	}

	@Override
	public boolean willBeConvert() {
		return this.willBeConvert;
	}

	protected void setWillBeNotConvert() {
		this.willBeConvert = false;
	}

	@Override
	public boolean isForceExec() {
		return isForceExec;
	}

	@Override
	public void addSaveValPair(Pair<String[], Object> p) {
		saveValPairs.add(p);
	}

	@Override
	public List<Pair<String[], Object>> getSaveValPairs() {
		return saveValPairs;
	}

	@Override
	public DChangeTypeEnum getScenarioInputChangType() {
		return dchangeTypeEnum;
	}

	@Override
	public String getPrePeriod() {
		// Both previous-period fields are filled by a single lookup, so either getter initialises
		// the other as well.
		if (prePeriod == null) {
			initPrePeriodAndFy();
		}
		return this.prePeriod;
	}

	@Override
	public String getFyOfPrePeriod() {
		if (prePeriodFy == null) {
			initPrePeriodAndFy();
		}
		return this.prePeriodFy;
	}

	private void initPrePeriodAndFy() {
		String[] lastMonthPeriod = PeriodUtils.getLastPeriodIncludeYear(getModelVo().number, getCvtYearVo().number,
				getCvtPeriodVo().number, true);
		// Index 0 of the lookup result is the year and index 1 is the period.
		prePeriod = lastMonthPeriod[1];
		prePeriodFy = lastMonthPeriod[0];
	}

	@Override
	public ConvertFormulaEnum getConvertFormulaEnumByType(String type) {
		return convertFormulaType.get(type);
	}

	@Override
	public String[] getExchangeTypeFilter() {
		return this.exchangeTypeDefaultFilter;
	}

	@Override
	public String getRelaWithParentMemb() {
		// Computed once and then reused, but an empty result is recomputed on the next call.
		if (StringUtils.isEmpty(orgRelaMemb)) {
			orgRelaMemb = new OrgRelaMembSupplier(
					getCvtOrgVo().id,
					getCvtOrgVo().number,
					getModelVo().id
			).access(getCvtOrgVo().number);
		}
		return this.orgRelaMemb;
	}

	@Override
	public void removeHasQueryAccountCvtExchange(Set<String> newList) {
		if (newList == null) {
			return;
		}
		// Works in place on the caller's set, leaving only the account numbers not yet cached; a
		// null set is ignored.
		newList.removeAll(acctExchangeCache.keySet());
	}

	@Override
	public void removeHasQueryChangeTypeChangeWay(Set<String> newList) {
		if (newList == null) {
			return;
		}
		newList.removeAll(changeTypeWayCache.keySet());
	}

	@Override
	public boolean isNeedMonitorDataStatus() {
		return isNeedMonitorDataStatus;
	}

	@Override
	public void setNeedMonitorDataStatus(boolean isMonitored) {
		this.isNeedMonitorDataStatus = isMonitored;
	}

	@Override
	public boolean isFirstPeriod() {
		return PeriodUtils.isFirstPeriod(getModelVo().number, getCvtPeriodVo().number);
	}

	@Override
	public boolean filterRecord(Row row, String... acctType) {
		return false;
	}

	@Override
	public <K, V> void put(K k, V v) {
		// The map is created on the first put, and get returns null until then.
		if (userDefineData == null) {
			userDefineData = new HashMap<>(16);
		}
		userDefineData.put(k, v);
	}

	@Override
	public <K, V> V get(K k) {
		if (userDefineData == null) {
			return null;
		}
		// Unchecked cast: if the type the caller expects differs from the stored value's type, a
		// ClassCastException is raised where the result is used.
		return (V) userDefineData.get(k);
	}

	@Override
	public SimpleVo switchCvtCurrencyVo(SimpleVo newVal) {
		// Returns the previous currency so a caller can switch temporarily and restore it
		// afterwards.
		SimpleVo oldVal = this.cvtCurrVo;
		this.cvtCurrVo = newVal;
		return oldVal;
	}

	public void setTemplateId(Object templateId) {
		this.templateId = templateId;
	}

	@Override
	public Object getTemplateId() {
		return templateId;
	}

	@Override
	public List<String> getNoClearChangeType() {
		if (noclearChangeTypes == null) {
			// Filters on the model, and adds the BOP number only when the preset change-type
			// dimension exists. It is combined with an OR on the EARLYYEARTURN change way, and the
			// result is cached after the first call.
			QFBuilder qfBuilder = new QFBuilder("model", "=", getModelVo().id);
			// 如果预制了变动维度成员
			if (MemberReader.isExistChangeTypeDimension(getModelVo().number)) {
				qfBuilder.add("number", "in", new String[]{"BOP"});
			}
			qfBuilder.or("changeway", "=", ChangewayEnum.EARLYYEARTURN.index);
			noclearChangeTypes = BusinessDataServiceHelper.loadFromCache(
					"bcm_changetypemembertree", "number", qfBuilder.toArray())
					.values().stream().map(d -> d.getString("number")).collect(Collectors.toList());
		}
		return noclearChangeTypes;
	}

	@Override
	public String getConvertAudittrial() {
		return convertAudittrial;
	}

	@Override
	public String getCvtDiffAudittrial() {
		return cvtDiffAudittrial;
	}

	@Override
	public IDNumberTreeNode getEntityInputTraDif() {
		return entityInputTraDif;
	}

	@Override
	public boolean isConvertAll() {
		return true;
	}

	@Override
	public String getProcess() {
		// Defaults to "Rpt" when no process was stored, including when the constructor received a
		// null process.
		return get("process") != null ? (String) get("process") : "Rpt";
	}

	private void initPcFlowStatus() {
		Long orgId = this.getCvtOrgVo().id;
		String orgNumber = this.getCvtOrgVo().number;
		// An entity number containing "_" is reduced to the part before the first underscore, so
		// "A_B" becomes "A". The id of that member is used only when the lookup returns a positive
		// id; otherwise the original id is kept.
		if (orgNumber.contains("_")) {
			orgNumber = orgNumber.split("_")[0];
			IDNumberTreeNode orgNode = MemberReader.findEntityMemberByNum(this.getModelVo().number, orgNumber);
			if (orgNode.getId() > 0) {
				orgId = orgNode.getId();
			}
		}
		// The target currency is preferred, and the source currency is used when no target is set.
		String currencyNum = this.getCvtCurrencyVo() == null ? this.getSrcCurrencyVo().number : this.getCvtCurrencyVo().number;
		status = McStatus.getMcStatusByCurrencyNumber(this.getModelVo().id, orgId, this.getScenarioVo().id, this.getCvtYearVo().id, this.getCvtPeriodVo().id, currencyNum);
		// The period status is checked with the possibly shortened entity number, even when its
		// member lookup failed.
		periodStatus = PeriodSettingHelper.checkPeriodStatus(this.getModelVo().id, orgNumber, this.getScenarioVo().id, this.getCvtYearVo().id, this.getCvtPeriodVo().id, "datastatus");
	}

	@Override
	public boolean checkECFlowStatusIsSubmit() {
		// The status is normally set by the full constructor; this lazy call covers contexts built
		// through the no-arg constructor and setters.
		if (status == null) {
			initPcFlowStatus();
		}
		// Returns true when the flow status is not submitted.
		return !status.getFlow().isSubmit();
	}

	@Override
	public boolean checkPcFlowStatusIsSubmit() {
		if (status == null) {
			initPcFlowStatus();
		}
		return status.getPcFlow().isSubmit();
	}

	@Override
	public boolean checkPeriodStatusIsOpen() {
		if (periodStatus == null) {
			initPcFlowStatus();
		}
		// The Boolean from the period check is unboxed here.
		return periodStatus;
	}

	public void setModelVo(SimpleVo modelVo) {
		this.modelVo = modelVo;
	}

	public void setCvtCurrVo(SimpleVo cvtCurrVo) {
		this.cvtCurrVo = cvtCurrVo;
	}

	public void setFixScopeParameter(FixScopeParameter fixScopeParameter) {
		this.fixScopeParameter = fixScopeParameter;
	}

	@Override
	public boolean parallelConvert() {
		// When no flag was set, the process code decides through OrgRelaProcessMembPool.
		if (parallelConvert == null) {
			return OrgRelaProcessMembPool.isRelaProcess(getProcess());
		}
		return parallelConvert;
	}

	public void setParallelConvert(Boolean parallelConvert) {
		this.parallelConvert = parallelConvert;
	}
}
