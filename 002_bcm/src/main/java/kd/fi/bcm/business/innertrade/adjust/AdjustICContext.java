/*
 * Carries the parameters of one intercompany adjustment run: model, merge org, year, period,
 * scenario, currency, template ids and optional process ids. After init() it also holds derived
 * data: template usage by id, model feature flags, id/number pairs for each member, dimensions
 * keyed by number, and change-type sorted orgs. init() must run before the derived getters are
 * used. Its step order matters: initModeInfo sets the model and entity fields that
 * initEntityVersion reads, so swapping them fails with a NullPointerException. All fields are
 * mutable through setters, and the map getters return the live maps.
 */
package kd.fi.bcm.business.innertrade.adjust;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.innertrade.report.IntrEntityHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.QFBuilder;

/**
 *  上下文对象
 *
 */
public class AdjustICContext {

	private Long modelId; //模型ID
	private Long mergeOrgId; //合并组织ID
	private String mergeOrgNumber; //合并组织编码
	private String mergeOrgLongNumber; //合并组织长编码
	private Long yearId; //年ID
	private Long periodId; //期间ID
	private Long scenarioId; //场景ID
	private Long currencyId; //币别
	private List<Long> processIds; // 流程ID列表
	private List<Long> tmpIds; //内部交易方案ID
	private boolean existAuditTrail; //是否存在审计追踪
	private boolean existChangeType; //是否存在变更类型
	private boolean isSpptdatasort; //是否支持数据排序
	private boolean isSpptmultrule; //是否支持多规则
	private boolean existsMyCompanyDim; //是否存在我的公司维度

	/**
	 * Filled only by initEntityVersion. Keys are those returned by IntrEntityHelper.getSortEntity,
	 * and each value is the id and long number of the first org listed under that key.
	 */
	private Map<String, Pair<Long, String>> sortedOrgByChangeType = new HashMap<>(16); //变更类型对应的组织id和长编码
	private Map<String, DynamicObject> allDims = new HashMap<>(16); //全部维度

	/**
	 * Replaced as a whole by initTemplateInfo, so anything put here before init() is lost.
	 */
	private Map<Long, String> tmplUsage = new HashMap<>(16); //模版id 和用法

	//一些成员对象
	private Pair<Long, String> model;
	private Pair<Long, String> scenario;
	private Pair<Long, String> year;
	private Pair<Long, String> period;
	private Pair<Long, String> currency;
	//内部交易方案.合并组织: Id、Number、longNumber
	private Tuple<Long, String, String> entity;

	/**
	 * Leaves processIds null; this constructor only stores arguments and runs no queries.
	 */
	public AdjustICContext(Long modelId, Long mergeOrgId, Long yearId, Long periodId, Long scenarioId, Long currencyId,
			List<Long> tmpIds) {
		this.modelId = modelId;
		this.mergeOrgId = mergeOrgId;
		this.yearId = yearId;
		this.periodId = periodId;
		this.scenarioId = scenarioId;
		this.currencyId = currencyId;
		this.tmpIds = tmpIds;
	}

	public AdjustICContext(Long modelId, Long mergeOrgId, Long yearId, Long periodId, Long scenarioId, Long currencyId, List<Long> tmpIds, List<Long> processIds){
		this.modelId = modelId;
		this.mergeOrgId = mergeOrgId;
		this.yearId = yearId;
		this.periodId = periodId;
		this.scenarioId = scenarioId;
		this.currencyId = currencyId;
		this.tmpIds = tmpIds;
		this.processIds = processIds;
	}

	public void init() {
		// Templates and dimensions need only constructor fields, but initEntityVersion depends on
		// the model and entity fields set by initModeInfo.
		initTemplateInfo();
		initModeInfo();
		initAllDims();
		initEntityVersion();
	}

	private void initTemplateInfo() {
		DynamicObjectCollection docs = QueryServiceHelper.query("bcm_papertemplate", "id,name,usage", new QFilter[]{new QFilter("id", "in", this.tmpIds)});
		// When the query returns the same id more than once, the later row's usage wins through
		// the merge function; ids with no matching template are simply absent from the map.
		tmplUsage = docs.stream().collect(Collectors.toMap(e -> e.getLong("id"), e -> e.getString("usage"), (e1, e2) -> e2));
	}

	private void initEntityVersion() {
		// Reads model.p1, which is null until initModeInfo has run.
		String modelCubeNumber = MemberReader.findModelNumberById(model.p1);
		// The merge org's number and long number, taken from entity, are passed as the pair to be
		// sorted.
		Map<String, List<Long>> orgByChangeType = IntrEntityHelper.getSortEntity(modelId, scenarioId,yearId, periodId, Pair.onePair(this.entity.p2, this.entity.p3));
		orgByChangeType.forEach((num, orgIdList) -> {
			// Only the first org id of each list is resolved, so every list must be non-empty or
			// get(0) throws.
			IDNumberTreeNode orgNode = BcmThreadCache.findNodeById(modelCubeNumber, "Entity", orgIdList.get(0));
			sortedOrgByChangeType.put(num, Pair.onePair(orgNode.getId(), orgNode.getLongNumber()));
		});
	}

	private void initModeInfo() {
		QFilter modelFilter = new QFilter("id", "=", modelId);
		// queryOne with an id filter returns at most one model row; the flags below all come from
		// that row or from lookups by its id.
		DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "id,number,shownumber,isspptmultrule, isspptdatasort, defineddim", new QFilter[]{modelFilter});
		this.existAuditTrail =  MemberReader.isExistAuditTrailDimension( model.getLong("id"));
		this.existChangeType =  MemberReader.isExistChangeTypeDimension(model.getLong("id"));
		this.isSpptdatasort = model.getBoolean("isspptdatasort");
		this.isSpptmultrule = model.getBoolean("isspptmultrule");
		this.existsMyCompanyDim = DimensionServiceHelper.existsMyCompanyDim(model.getLong("id"));

		//内部交易方案.合并组织
		IDNumberTreeNode orgMember = MemberReader.findMemberById(modelId, "bcm_entitymembertree", mergeOrgId);
		// The member reader signals "not found" with id -1. In that case a localized error naming
		// mergeOrgId is thrown, before any field below is set. The scenario, year, period and
		// currency lookups further down get no such check.
		if(orgMember.getId() == -1){
			throw new KDBizException(String.format(ResManager.loadKDString("组织维度未找到组织成员：%s", "AdjustICContext_01", "fi-bcm-business"), mergeOrgId));
		}
		this.mergeOrgNumber = orgMember.getNumber();
		this.mergeOrgLongNumber = orgMember.getLongNumber();
		this.entity = new Tuple<>(mergeOrgId, mergeOrgNumber, mergeOrgLongNumber);

		//初始化对象
		this.model = Pair.onePair(modelId, model.getString("shownumber"));

		IDNumberTreeNode scenNode = MemberReader.findMemberById(modelId, "bcm_scenemembertree", scenarioId);
		this.scenario = Pair.onePair(scenNode.getId(), scenNode.getNumber());

		IDNumberTreeNode fyNode = MemberReader.findMemberById(modelId, "bcm_fymembertree", yearId);
		this.year = Pair.onePair(fyNode.getId(), fyNode.getNumber());

		IDNumberTreeNode periodNode = MemberReader.findMemberById(modelId, "bcm_periodmembertree", periodId);
		this.period = Pair.onePair(periodNode.getId(), periodNode.getNumber());

		IDNumberTreeNode curNode = MemberReader.findMemberById(modelId, "bcm_currencymembertree", currencyId);
		this.currency = Pair.onePair(curNode.getId(), curNode.getNumber());

	}

	private void initAllDims() {
		// Rows are fetched in dseq order, but collecting into a map keyed by number does not keep
		// that order. A repeated number makes toMap throw IllegalStateException.
		DynamicObjectCollection dims = QueryServiceHelper.query("bcm_dimension", "id, number, shortnumber, fieldmapped, issysdimension", new QFBuilder().add("model", "=", this.getModelId()).toArray(), "dseq");
		this.allDims = dims.stream().collect(Collectors.toMap(e -> e.getString("number"), e -> e));
	}

	public Map<String, DynamicObject> getAllDims() {
		return allDims;
	}

	public void setAllDims(Map<String, DynamicObject> allDims) {
		this.allDims = allDims;
	}

	public Long getModelId() {
		return modelId;
	}

	public void setModelId(Long modelId) {
		this.modelId = modelId;
	}

	public boolean isExistAuditTrail() {
		return existAuditTrail;
	}

	public void setExistAuditTrail(boolean existAuditTrail) {
		this.existAuditTrail = existAuditTrail;
	}

	public boolean isExistChangeType() {
		return existChangeType;
	}

	public void setExistChangeType(boolean existChangeType) {
		this.existChangeType = existChangeType;
	}

	public boolean isSpptdatasort() {
		return isSpptdatasort;
	}

	public void setSpptdatasort(boolean spptdatasort) {
		isSpptdatasort = spptdatasort;
	}

	public boolean isSpptmultrule() {
		return isSpptmultrule;
	}

	public void setSpptmultrule(boolean spptmultrule) {
		isSpptmultrule = spptmultrule;
	}

	public boolean isExistsMyCompanyDim() {
		return existsMyCompanyDim;
	}

	public void setExistsMyCompanyDim(boolean existsMyCompanyDim) {
		this.existsMyCompanyDim = existsMyCompanyDim;
	}

	public Long getMergeOrgId() {
		return mergeOrgId;
	}

	public void setMergeOrgId(Long mergeOrgId) {
		this.mergeOrgId = mergeOrgId;
	}

	public String getMergeOrgNumber() {
		return mergeOrgNumber;
	}

	public void setMergeOrgNumber(String mergeOrgNumber) {
		this.mergeOrgNumber = mergeOrgNumber;
	}

	public String getMergeOrgLongNumber() {
		return mergeOrgLongNumber;
	}

	public void setMergeOrgLongNumber(String mergeOrgLongNumber) {
		this.mergeOrgLongNumber = mergeOrgLongNumber;
	}

	public Long getYearId() {
		return yearId;
	}

	public void setYearId(Long yearId) {
		this.yearId = yearId;
	}

	public Long getPeriodId() {
		return periodId;
	}

	public void setPeriodId(Long periodId) {
		this.periodId = periodId;
	}

	public Map<String, Pair<Long, String>> getSortedOrgByChangeType() {
		return sortedOrgByChangeType;
	}

	public void setSortedOrgByChangeType(Map<String, Pair<Long, String>> sortedOrgByChangeType) {
		this.sortedOrgByChangeType = sortedOrgByChangeType;
	}

	public Long getScenarioId() {
		return scenarioId;
	}

	public void setScenarioId(Long scenarioId) {
		this.scenarioId = scenarioId;
	}

	public Long getCurrencyId() {
		return currencyId;
	}

	public void setCurrencyId(Long currencyId) {
		this.currencyId = currencyId;
	}

	public Pair<Long, String> getModel() {
		return model;
	}

	public void setModel(Pair<Long, String> model) {
		this.model = model;
	}

	public Pair<Long, String> getScenario() {
		return scenario;
	}

	public void setScenario(Pair<Long, String> scenario) {
		this.scenario = scenario;
	}

	public Pair<Long, String> getYear() {
		return year;
	}

	public void setYear(Pair<Long, String> year) {
		this.year = year;
	}

	public Pair<Long, String> getPeriod() {
		return period;
	}

	public void setPeriod(Pair<Long, String> period) {
		this.period = period;
	}

	public Pair<Long, String> getCurrency() {
		return currency;
	}

	public void setCurrency(Pair<Long, String> currency) {
		this.currency = currency;
	}

	public Tuple<Long, String, String> getEntity() {
		return entity;
	}

	public void setEntity(Tuple<Long, String, String> entity) {
		this.entity = entity;
	}

	public List<Long> getTmpIds() {
		return tmpIds;
	}

	public void setTmpIds(List<Long> tmpIds) {
		this.tmpIds = tmpIds;
	}

	public Map<Long, String> getTmplUsage() {
		return tmplUsage;
	}

	public void setTmplUsage(Map<Long, String> tmplUsage) {
		this.tmplUsage = tmplUsage;
	}

	/**
	 * Null when the seven-argument constructor was used.
	 */
	public List<Long> getProcessIds() {
		return processIds;
	}
}
