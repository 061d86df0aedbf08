package kd.fi.bcm.business.convert.ctx;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.business.convert.query.BaseData;
import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ChangewayEnum;
import kd.fi.bcm.common.enums.ConvertFormulaEnum;
import kd.fi.bcm.common.enums.DChangeTypeEnum;
import kd.fi.bcm.common.enums.ExchangeEnum;

/**
 * 折算上下文接口
 */
public interface ICvtContext {

	/**
	 * Fixed string keys; the three Checking_CTX keys are plain strings, so a put/get with the same
	 * literal elsewhere will hit the same slot.
	 */
	String Balance = "balance";
	String ProfitLos = "profitloss";
	String Rights = "rights";
	String Checking_CTX = "checking_ctx";
	String Checking_CTX_ACCT = "checking_ctx_acct";
	String Checking_CTX_HANDLE = "Checking_CTX_HANDLE";
	String Checking_CTX_CvtPathRate = "Checking_CTX_CvtPathRate";
	
	/**
	 * 查询维度范围
	 * explain: key = number, value = Pair(method, ids)
	 * @param number
	 * @param scope
	 */
	void addScope(String number, Pair<String, String[]> scope);
	/**
	 * Returns one Pair(method, ids) per number passed to addScope.
	 */
	Collection<Pair<String, String[]>> getScopes();
	
	/**
	 * 原组织-组织币（源币）
	 */
	SimpleVo getCvtCurrencyVo();
	Collection<SimpleVo> getCvtCurrencyVos();

	BaseData getBaseData();

	/**
	 * 更换当前源币
	 * @param cvtCurrencyVo
	 * @return 被切走的旧源币
	 */
	SimpleVo switchCvtCurrencyVo(SimpleVo cvtCurrencyVo);

	/**
	 * 源币
	 * @return
	 */
	SimpleVo getSrcCurrencyVo();
	Collection<SimpleVo> getSrcCurrencyVos();
	
	/**
	 * 原组织
	 */
	SimpleVo getCvtOrgVo();
	Collection<SimpleVo> getCvtOrgVos();

	/**
	 * 原年
	 */
	SimpleVo getCvtYearVo();
	
	/**
	 * 原期间
	 */
	SimpleVo getCvtPeriodVo();
	
	/**
	 * 原场景
	 */
	SimpleVo getScenarioVo();

	/**
	 * 模型
	 */
	SimpleVo getModelVo();

	/**
	 * 用于全局内的结构缓存获得的维度ID，如：BaseData
	 */
	String[] getSelectDimKes();

	/**
	 * 衡量指标
	 */
	String[] getMeasures();

	/**
	 * 定义为空的维度
	 * 
	 */
	String[] getFixDims();

	/**
	 * 固定维度成员
	 * 
	 */
	Map<String, String> getFixDim2MembNumber();

	/**
	 * Context 缓存的科目转换汇率类型
	 */
	public void add2cacheAccountCvtExchange(Map<String, ExchangeEnum> accountExchanges);
	
	/**
	 * 移除已查询汇率科目
	 */
	public void removeHasQueryAccountCvtExchange(Set<String> account);
	
	/**
	 * context中获取科目转换汇率
	 * @param account
	 * @return
	 */
	public ExchangeEnum getCvtExchangeOfAccount(String account);
	
	/**
	 * Context 缓存的变动设置中的折算方法
	 */
	public void add2CacheChangeTypeChangeWay(Map<String, ChangewayEnum> changeTypeWays);
	
	/**
	 * 移除已查询变动
	 */
	public void removeHasQueryChangeTypeChangeWay(Set<String> changeTypes);
	
	/**
	 * context中获取变动设置中的折算方法
	 */
	public ChangewayEnum getChangeWayOfChangeType(String changeType) ;
	
	/**
	 * 是否是第一期
	 */
	public boolean isFirstPeriod();
	
	/**
	 * 是否将要被折算
	 */
	public boolean willBeConvert();

	/**
	 * 是否强制 由用户主动触发的折算
	 */
	boolean isForceExec();
	
	/**
	 * 是否平行折算
	 */
	boolean parallelConvert();

	/**
	 * 缓存待写入数据 null+[old value, rate] => new value
	 * @param pair
	 */
	void addSaveValPair(Pair<String[], Object> pair);

	/**
	 * Each pair holds the dimension member numbers as the key and the value to write.
	 */
	List<Pair<String[], Object>> getSaveValPairs();

	/**
	 * 场景输入会计数据的值类型
	 */
	DChangeTypeEnum getScenarioInputChangType();

	String getPrePeriod();

	/**
	 * 基准期的财年
	 */
	String getFyOfPrePeriod();

	/**
	 * Looks up the convert formula for a source type.
	 */
	ConvertFormulaEnum getConvertFormulaEnumByType(String srcType);

	/**
	 * 汇率类型过滤器
	 * 	一般是不为空的，但可以取其中最靠左的元素作为有效参数。
	 * 	也可以使各执行过程对类型进行智能转换（加工后的参数再传给API）。			
	 */
	String[] getExchangeTypeFilter();

	String getRelaWithParentMemb();

	boolean isNeedMonitorDataStatus();

	void setNeedMonitorDataStatus(boolean needMonitorValid);
	
	/**
	 * Deprecated; always returns false here unless an implementation overrides it.
	 */
	@Deprecated
	default boolean isConvert4Checking() {
		return false;
	}
	
	/**
	 * 当前是否在投资内部抵消过程中进行逐月折算
	 * 等同于会计数据录入变动为投资内部抵消！
	 * @return
	 */
	@Deprecated
	default boolean isConvert4InvElim() {
		return false;
	}
	
	/**
	 * 缓存中放置Key-Value
	 * @param key
	 * @param value
	 */
	public <K,V> void put(K key, V value);

	/**
	 * 获取缓存中的Value
	 * @param key
	 * @return value
	 * @param <V>
	 */
	public <K,V> V get(K key);

	/**
	 * 根据上下文过滤原组织，年份，期间，场景
	 * @param row
	 * @param fields
	 * @return
	 */
	public boolean filterRecord(Row row, String...fields);
	
	/**
	 * 取模版ID
	 * @return
	 */
	public Object getTemplateId();
	
	/**
	 * 取当前转换方式下不清除的变动方式
	 * @return
	 */
	public List<String> getNoClearChangeType();
	
	/**
	 * 获取折算审计轨迹开关标记位
	 * @return
	 */
	public String getConvertAudittrial();
	
	/**
	 * 获取折算差异审计轨迹开关标记位
	 * @return
	 */
	public String getCvtDiffAudittrial();

    IDNumberTreeNode getEntityInputTraDif();
	
	/**
	 * 是否全量折算
	 * @return
	 */
	public boolean isConvertAll();
	
	/**
	 * 当前过程
	 */
	public String getProcess();

	/**
	 * 经营主体组织下企业合并状态是否已提交
	 * @return
     */
	public boolean checkECFlowStatusIsSubmit();

	/**
	 * 经营主体组织下个别组织合并状态是否已提交
	 * @return
     */
	public boolean checkPcFlowStatusIsSubmit();

	/**
	 * 期间数据录入是否打开
	 *
	 * @return
     */
	public boolean checkPeriodStatusIsOpen();
	
	/**
	 * In parallel conversion the org number comes from the parent of the current org in the entity
	 * tree; otherwise, or when the node or its parent is not found, the current org's own number
	 * is used.
	 */
	default String getRealOrgNum() {
		if (parallelConvert()) {
			IDNumberTreeNode entityNode = MemberReader.findEntityMemberById(getModelVo().id, getCvtOrgVo().id);
			if (IDNumberTreeNode.NotFoundTreeNode != entityNode && IDNumberTreeNode.NotFoundTreeNode != entityNode.getParent()) {
				return entityNode.getParent().getNumber();
			}
		}
		// Falls back to the current org; this path also runs when parallelConvert is false.
		return getCvtOrgVo().number;
	}
}
