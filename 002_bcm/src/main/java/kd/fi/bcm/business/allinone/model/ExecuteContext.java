/*
 * Holds the selection a run works on (model, org, fiscal year, period, scenario) plus the flags,
 * id lists and scope maps that steer it, and turns itself into JSON and back through JSONUtils in
 * toString and cast2Self. The constructor carries Jackson creator annotations so a JSON reader can
 * rebuild the object from the named properties. Every other field is set through setters after
 * construction. The error-message set and the custom parameter map are created only on first use.
 * The business-rule log methods build their key from progressId and the org number, so both must
 * be set before those methods are called.
 */
package kd.fi.bcm.business.allinone.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.util.JSONUtils;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.computing.util.ScriptDebugLogInfoUtil;

/**
 * 运行环境定义
 * 
 */
public class ExecuteContext implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * model, fy and period have no setters, so they keep the values given to the constructor,
	 * while org and scenario can be replaced later.
	 */
	private SimpleItem model;
	private SimpleItem org;
	private SimpleItem fy;
	private SimpleItem period;
	private SimpleItem scenario;

	/**
	 * Read back from the JSON property "forceExec"; with no setter, the constructor is the only
	 * place this flag is set.
	 */
	private boolean isForceExec = false;

	private boolean isCsl = false;
	private boolean isSingleCalc = false;
	private boolean isCslInOne = false;
	private boolean isBatchExec = false;
	private boolean isEntryCtx = false;
	private boolean isFromRpt = false;
	private boolean isMergeSum = false;
	/**
	 * 真正执行主体编码
	 */
	private Long entryOrgId;

	private List<Long> tempids;
	/**
	 * Maps a key to a set of strings; main builds one with a single key whose set holds two
	 * values.
	 */
	private Map<String, Set<String>> tmpscope;

	private List<Pair<Long, String>> nowPaths;

	/**
	 * Stays null until appendErrorMsg or getErrorMsg first touches it; being a set, the same
	 * message added twice is kept once.
	 */
	private Set<String> errorMsg;

	// 是否需要记录日志
	private boolean needOutputLog = true;

	/**
	 * Stays null until the first put, and get treats that null as "nothing stored".
	 */
	private Map<Object, Object> customParams;

	// 当前运行用户id
	private Long userId;

	private String templateNumber;

	private DynamicObject[] reports;

	private boolean isContainNotMergeMember = false;

	/**
	 * Defaults to 0 and forms the first half of the rule-log key used by getBizRuleLogInfos and
	 * removeBizRuleLogInfos.
	 */
	private long progressId;

	private boolean isSkipEcRule = false;
	private boolean isSkipPcRule = false;
	private boolean isSkipCheck = false;
	private boolean isSkipInvElim = false;
	// 跳过商业票据抵消
	private boolean isSkipCommPaperElim = false;
	// 跳过债权债务抵消
	private boolean isSkipIntrElim = false;

	/**
	 * Unlike the other flags this one starts as true, so callers must clear it explicitly.
	 */
	private boolean isMergeAll = true;

	private String cvtScope;

	/**
	 * Jackson matches each argument to its JSON property name; the primitive forceExec receives
	 * false when that property is absent.
	 */
	@JsonCreator
	public ExecuteContext(@JsonProperty("model") final SimpleItem model, @JsonProperty("org") final SimpleItem org,
			@JsonProperty("fy") final SimpleItem fy, @JsonProperty("period") final SimpleItem period,
			@JsonProperty("scenario") final SimpleItem scenario, @JsonProperty("forceExec") final boolean isForceExec) {
		super();
		this.org = org;
		this.fy = fy;
		this.period = period;
		this.scenario = scenario;
		this.model = model;
		this.isForceExec = isForceExec;
	}

	public boolean isNeedOutputLog() {
		return needOutputLog;
	}

	public void setNeedOutputLog(boolean needOutputLog) {
		this.needOutputLog = needOutputLog;
	}

	public SimpleItem getOrg() {
		return org;
	}

	public void setOrg(final SimpleItem org) {
		this.org = org;
	}

	public SimpleItem getFy() {
		return fy;
	}

	public SimpleItem getPeriod() {
		return period;
	}

	public SimpleItem getScenario() {
		return this.scenario;
	}

	public void setScenario(SimpleItem scenario) {
		this.scenario = scenario;
	}

	public SimpleItem getModel() {
		return model;
	}

	public boolean isForceExec() {
		return isForceExec;
	}

	public boolean isCsl() {
		return isCsl;
	}

	public void setCsl(boolean isCsl) {
		this.isCsl = isCsl;
	}

	public boolean isSingleCalc() {
		return isSingleCalc;
	}

	public void setSingleCalc(boolean isSingleCalc) {
		this.isSingleCalc = isSingleCalc;
	}

	public boolean isCslInOne() {
		return isCslInOne;
	}

	public void setCslInOne(boolean isCslInOne) {
		this.isCslInOne = isCslInOne;
	}

	public boolean isBatchExec() {
		return isBatchExec;
	}

	public void setBatchExec(boolean isBatchExec) {
		this.isBatchExec = isBatchExec;
	}

	public long getProgressId() {
		return progressId;
	}

	public void setProgressId(long progressId) {
		this.progressId = progressId;
	}

	public boolean isSkipEcRule() {
		return isSkipEcRule;
	}

	public void setSkipEcRule(boolean isSkipEcRule) {
		this.isSkipEcRule = isSkipEcRule;
	}

	public boolean isSkipPcRule() {
		return isSkipPcRule;
	}

	public void setSkipPcRule(boolean isSkipPcRule) {
		this.isSkipPcRule = isSkipPcRule;
	}

	public boolean isSkipCheck() {
		return isSkipCheck;
	}

	public void setSkipCheck(boolean isSkipCheck) {
		this.isSkipCheck = isSkipCheck;
	}

	public boolean isSkipInvElim() {
		return isSkipInvElim;
	}

	public boolean isEntryCtx() {
		return isEntryCtx;
	}

	public void setEntryCtx(boolean isEntryCtx) {
		this.isEntryCtx = isEntryCtx;
	}

	public boolean isFromRpt() {
		return isFromRpt;
	}

	public void setFromRpt(boolean isFromRpt) {
		this.isFromRpt = isFromRpt;
	}

	public boolean isMergeSum() {
		return isMergeSum;
	}

	public void setMergeSum(boolean isMergeSum) {
		this.isMergeSum = isMergeSum;
	}

	/**
	 * @return the tempids
	 */
	public List<Long> getTempids() {
		return tempids;
	}

	/**
	 * @param tempids the tempids to set
	 */
	public void setTempids(List<Long> tempids) {
		this.tempids = tempids;
	}

	public Map<String, Set<String>> getTmpscope() {
		return tmpscope;
	}

	public void setTmpscope(Map<String, Set<String>> tmpscope) {
		this.tmpscope = tmpscope;
	}

	public void setSkipInvElim(boolean isSkipGenInvElim) {
		this.isSkipInvElim = isSkipGenInvElim;
	}

	public boolean isSkipCommPaperElim() {
		return isSkipCommPaperElim;
	}

	public void setSkipCommPaperElim(boolean skipCommPaperElim) {
		isSkipCommPaperElim = skipCommPaperElim;
	}

	public boolean isSkipIntrElim() {
		return isSkipIntrElim;
	}

	public void setSkipIntrElim(boolean skipIntrElim) {
		isSkipIntrElim = skipIntrElim;
	}

	public List<Pair<Long, String>> getNowPaths() {
		return nowPaths;
	}

	public void setNowPaths(List<Pair<Long, String>> nowPaths) {
		this.nowPaths = nowPaths;
	}

	public boolean isMergeAll() {
		return isMergeAll;
	}

	public void setMergeAll(boolean mergeAll) {
		isMergeAll = mergeAll;
	}

	public boolean isContainNotMergeMember() {
		return isContainNotMergeMember;
	}

	public void setContainNotMergeMember(boolean containNotMergeMember) {
		isContainNotMergeMember = containNotMergeMember;
	}

	/**
	 * The set is created on the first call and then merged into, so repeated calls add up; a null
	 * argument fails in addAll because it has nothing to iterate.
	 */
	public void appendErrorMsg(Set<String> msg) {
		if (errorMsg == null) {
			errorMsg = new HashSet<>(4);
		}
		errorMsg.addAll(msg);
	}

	/**
	 * Never returns null and returns the live set, so a caller that adds to it changes this
	 * context's messages.
	 */
	public Set<String> getErrorMsg() {
		if (errorMsg == null) {
			errorMsg = new HashSet<>(4);
		}
		return errorMsg;
	}

	@JsonIgnore
	public String getBizRuleLogInfos() {
		return ScriptDebugLogInfoUtil.getCollectLogs(progressId + "|" + getOrg().number);
	}

	/**
	 * Uses the same key as getBizRuleLogInfos, so it clears exactly the logs that method reads.
	 */
	@JsonIgnore
	public void removeBizRuleLogInfos() {
		ScriptDebugLogInfoUtil.removeCollectLogs(progressId + "|" + getOrg().number);
	}

	@Override
	public String toString() {
		try {
			// A serialization IOException is rethrown as an unchecked KDBizException with an empty
			// code and the original message, so callers need no checked handling.
			return JSONUtils.toString(this);
		}
		catch (IOException e) {
			throw new KDBizException(e, new ErrorCode("", e.getMessage()));
		}
	}

	/**
	 * Reverses toString: the JSON it reads must carry the constructor's property names, and a
	 * parse failure surfaces as KDBizException.
	 */
	public static ExecuteContext cast2Self(final String json) {
		try {
			return (ExecuteContext) JSONUtils.cast(json, ExecuteContext.class);
		}
		catch (IOException e) {
			throw new KDBizException(e, new ErrorCode("", e.getMessage()));
		}
	}

	/**
	 * The map is created with capacity 16 on the first call; a key that is already present has its
	 * value replaced.
	 */
	public <K, V> void put(K k, V v) {
		if (customParams == null) {
			customParams = new HashMap<>(16);
		}
		customParams.put(k, v);
	}

	/**
	 * The unchecked cast happens only when the caller assigns the result, so asking for the wrong
	 * type fails with ClassCastException there, not here.
	 */
	@SuppressWarnings("unchecked")
	public <K, V> V get(K k) {
		if (customParams == null) {
			return null;
		}
		return (V) customParams.get(k);
	}

	/**
	 * call method : getEntryOrgId 落库位置主体编码
	 *
	 * @return Long
	 */
	public Long getEntryOrgId() {
		return entryOrgId;
	}

	/**
	 * call method : setEntryOrgId 落库位置主体编码
	 *
	 * @param entryOrgId
	 *            落库位置主体编码
	 */
	public void setEntryOrgId(Long entryOrgId) {
		this.entryOrgId = entryOrgId;
	}

	/**
	 * call method : getUserId 当前运行用户id
	 *
	 * @return Long
	 */
	public Long getUserId() {
		return userId;
	}

	/**
	 * call method : setUserId 当前运行用户id
	 *
	 * @param userId
	 *            当前运行用户id
	 */
	public void setUserId(Long userId) {
		this.userId = userId;
	}

	/**
	 * call method : getTemplateNumber
	 *
	 * @return String
	 */
	public String getTemplateNumber() {
		return templateNumber;
	}

	/**
	 * call method : setTemplateNumber
	 *
	 * @param templateNumber        参数
	 */
	public void setTemplateNumber(String templateNumber) {
		this.templateNumber = templateNumber;
	}

	/**
	 * call method : getReports
	 *
	 * @return DynamicObject[]
	 */
	public DynamicObject[] getReports() {
		return reports;
	}

	/**
	 * call method : setReports
	 *
	 * @param reports        参数
	 */
	public void setReports(DynamicObject[] reports) {
		this.reports = reports;
	}

	public String getCvtScope() {
		return cvtScope;
	}

	public void setCvtScope(String cvtScope) {
		this.cvtScope = cvtScope;
	}

	/**
	 * 测试序列化
	 * 
	 * @param args
	 * @throws IOException
	 */
	public static void main(String[] args) throws IOException {
		// Builds a context from a single item and nulls, sets a few flags, a two-id list and a
		// one-key scope, then round-trips it through JSON.
		SimpleItem org = SimpleItem.newOne(9999L, "dfs");
		ExecuteContext ctx = new ExecuteContext(org, null, null, null, null, false);
		ctx.setSingleCalc(true);
		ctx.setCslInOne(false);
		ctx.setEntryCtx(true);
		ctx.setTempids(Arrays.asList(999L, 888L));
		ctx.setFromRpt(true);
		Map<String, Set<String>> scope = new HashMap<>(16);
		Set<String> v = scope.computeIfAbsent("ffff", k -> new HashSet<String>(16));
		v.add("ffff");
		v.add("ddd");
		ctx.setTmpscope(scope);
		String json = ctx.toString();
		// Parses the JSON produced by toString back into a new context, exercising the
		// @JsonCreator constructor.
		ctx = (ExecuteContext) JSONUtils.cast(json, ExecuteContext.class);
	}
}
