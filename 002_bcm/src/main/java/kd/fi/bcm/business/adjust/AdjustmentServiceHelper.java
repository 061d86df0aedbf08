/*
 * Static helper for adjustment bills (bcm_rptadjust) and their data rows. It checks scene
 * versions, archive locks, debit/credit balance per group, number uniqueness and user permissions.
 * It also takes and releases mutex locks on adjustment data, syncs audited bills to the
 * multidimensional store and records continuation chains. Most methods query platform services and
 * return a result without keeping state. The shared state is the static lists and map filled once
 * in the static blocks, plus per-thread caches keyed by model and user. Some flows depend on call
 * order: updateCheckTmplState reads mapping rows before deleting them on un-audit and then passes
 * what it collected to updateCheckEntryState, and keys returned by requestMutex are later passed
 * to batchRelease.
 */
package kd.fi.bcm.business.adjust;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashMultimap;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.OptionalInt;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.bcm.business.adjust.check.AdjustCheckServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustEntryConfig;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.adjust.servicehelper.AdjustQueryServiceHelper;
import kd.fi.bcm.business.adjust.util.AdjustConvertUtil;
import kd.fi.bcm.business.adjust.validator.AdjustValidatorExecute;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustSceneVersionValidator;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.convert.exception.CvtExchangeException;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.scheme.AbstractScheme;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.DimensionScope;
import kd.fi.bcm.business.scheme.LossCarryScheme;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.MutexServiceHelper;
import kd.fi.bcm.business.serviceHelper.UserServiceHelper;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.annotation.SDKMark;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AdjustTypeEnum;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.CheckStatusEnum;
import kd.fi.bcm.common.enums.ElimHeaderSourceEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.LinkAdjustMappingEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.util.DynUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.fel.common.StringUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * 调整单服务入口
	注意：
	1.请知悉：尽量不要增加新的方法，特别是这个方法被其他模块使用时。
	2.确有必要添加公共的方法，请评估方法名是否足够清晰，能大概猜测出内部逻辑
 */
public class AdjustmentServiceHelper {

	//差额分录.
	public static final String ENTRYROWTYPE_CURR_DIFF = "1";

	//汇率差额分录.
	public static final String ENTRYROWTYPE_RATE_DIFF = "2";
	public static final String errorcode_illegal_entry_org = "illegal_entry_org";

	private static final String ENTITY = "entity";
	private static final String SCENARIO = "scenario";
	/**
	 * Header entry-source values of the two linkage kinds, filled in the static block below;
	 * batchCheckSourceAdjust and checkAdjustStatus test the same two values inline.
	 */
	protected static final List<String> linkAdjustSource = new ArrayList<>(2);
	/**
	 * Entry-source values of automatically created entries, filled once in the static block and
	 * handed out by getAutoSource.
	 */
	protected static final List<Integer> autoSource = new ArrayList<>(5);
	static {
		linkAdjustSource.add(ElimHeaderSourceEnum.SOURCE_LINKAGE.getValue());
		linkAdjustSource.add(ElimHeaderSourceEnum.SHARE_LINKAGE.getValue());

		autoSource.add(EntrySourceEnum.CHECKLINKAGECREATE.getValue());
		autoSource.add(EntrySourceEnum.INVAUTOCREATE.getValue());
		autoSource.add(EntrySourceEnum.CHECKAUTOCREATE.getValue());
		autoSource.add(EntrySourceEnum.RULECREATE.getValue());
		autoSource.add(EntrySourceEnum.CHECKLINKAGECREATE.getValue());
	}

	/**
	 * Maps a dimension's key (the number of a system dimension, or the fieldmapped name of a user
	 * dimension) to the field on an adjustment data row that holds that dimension's member;
	 * rebuildAdjustCommembEntry rechecks only the dimensions listed here.
	 */
	private static final Map<String, String> COMM_DIM_LINK_MAP = new HashMap<>(16);

	static {
		COMM_DIM_LINK_MAP.put("AuditTrail", "audittrail");
		COMM_DIM_LINK_MAP.put("DataSort", "datasort");
		COMM_DIM_LINK_MAP.put("ChangeType", "changetype");
		COMM_DIM_LINK_MAP.put("MultiGAAP", "multigaap");
		COMM_DIM_LINK_MAP.put("InternalCompany", "internalcompany");
		COMM_DIM_LINK_MAP.put("MyCompany", "mycompany");
		COMM_DIM_LINK_MAP.put("dim1", "dim1");
		COMM_DIM_LINK_MAP.put("dim2", "dim2");
		COMM_DIM_LINK_MAP.put("dim3", "dim3");
		COMM_DIM_LINK_MAP.put("dim4", "dim4");
		COMM_DIM_LINK_MAP.put("dim5", "dim5");
		COMM_DIM_LINK_MAP.put("dim6", "dim6");
	}

	
	/**
	 * 自动调整分录来源集合
	 * @return
	 */
	public static List<Integer> getAutoSource() {
		// Returns the shared static list itself rather than a copy, so a caller that adds or
		// removes items changes it for every later caller in the process.
		return autoSource;
	}

	/**
	 * 校验场景版本锁定状态（是否根据版本控制锁定模板）
	 * @param ctx 调整上下文
	 * @param adjust 当前调整分录
	 * @param adjustDataList 当前调整分录下的调整数据
	 * @return <是否通过校验, 错误信息>
	 */
	public static Pair<Boolean, String> validateSceneVersion(AdjustOperationContext ctx, DynamicObject adjust, List<DynamicObject> adjustDataList) {
		// Version checks apply only when MergeControlHelper reports the scene as a quote scene;
		// any other scene passes at once. Year and period come from the bill header and are shared
		// by every data row checked below.
		Long sceneId = DynUtils.getBaseId(adjust, SCENARIO);
		Long yearId = DynUtils.getBaseId(adjust, "year");
		Long periodId = DynUtils.getBaseId(adjust, "period");
		if (MergeControlHelper.isQuoteScene(ctx.getModelId(), sceneId)){
			// For a relation-process bill only the header entity is checked, because that entity
			// is the merge organisation the whole bill belongs to.
			if (OrgRelaProcessMembPool.isRelaProcess(adjust.getString("process"))){
				Long mergeId = DynUtils.getBaseId(adjust, ENTITY);
				if (!MergeControlHelper.isVersionedOrg(ctx.getModelId(), sceneId, yearId, periodId, mergeId)){
					return Pair.onePair(Boolean.FALSE,
							AdjustSceneVersionValidator.packErrorMsg(MemberReader.findEntityMemberById(ctx.getModelId(), mergeId).getNumber(),
									MemberReader.findFyMemberById(ctx.getModelId(), yearId).getNumber(),
									MemberReader.findPeriodMemberById(ctx.getModelId(), periodId).getNumber()));
				}
			} else {
				// For other processes every data row's entity is checked. The failing organisation
				// numbers are collected into a set, so an organisation on several rows is reported
				// once, and all of them go into a single message.
				Set<String> closedVersionedOrgSet = adjustDataList.stream().map(adjustData -> DynUtils.getBaseId(adjustData, ENTITY))
						.filter(entityId -> !MergeControlHelper.isVersionedOrg(ctx.getModelId(), sceneId, yearId, periodId, entityId))
						.map(entityId -> MemberReader.findEntityMemberById(ctx.getModelId(), entityId).getNumber()).collect(Collectors.toSet());
				if (CollectionUtils.isNotEmpty(closedVersionedOrgSet)){
					return Pair
							.onePair(Boolean.FALSE,
									AdjustSceneVersionValidator.packErrorMsg(closedVersionedOrgSet, MemberReader.findFyMemberById(ctx.getModelId(), yearId).getNumber(),
											MemberReader.findPeriodMemberById(ctx.getModelId(), periodId).getNumber()));
				}
			}
		}
		// On success the message is null, so callers must read the Boolean before using the text.
		return Pair.onePair(Boolean.TRUE, null);
	}

	/**
	 * 审核或反审核后同步调整数据到多维库
	 * @param operationResult 操作结果
	 * @param pks 审核的主表主键
	 * @param isAudit 是否是审核 true-审核操作，false-反审核操作
	 * @param type 调整类型
	 * @return 原样返回其operationResult参数
	 */
	public static OperationResult sycToMDD(OperationResult operationResult, List<Long> pks, boolean isAudit, AdjustTypeEnum type){
		// Delegates with isNeedMonitorDataStatus set to true.
		return sycToMDD(operationResult, pks, isAudit, type, true);
	}

	@SDKMark(description = "")
	public static OperationResult sycToMDD(OperationResult operationResult, List<Long> pks, boolean isAudit, AdjustTypeEnum type, boolean isNeedMonitorDataStatus){
		// A null or empty key list skips the sync, and the passed result is still returned
		// unchanged.
		if (pks != null && pks.size() > 0) {
			// queryOne reads model, scenario, year and period from one bill among pks, and all pks
			// are synced under that single context, so callers pass bills that share these four
			// values.
			DynamicObject dy = QueryServiceHelper.queryOne("bcm_rptadjust", "year.id,period.id,scenario.id,model.id",
					new QFilter[] {new QFilter("id", "in", pks)});
			// When no bill matches the keys, nothing is synced.
			if (dy != null){
				AdjustCheckServiceHelper.doSysToMdd(dy.getLong("model.id"), dy.getLong("scenario.id"), dy.getLong("year.id"), dy.getLong("period.id"),
					pks, isAudit);
			}
		}
		return operationResult;
	}

	/**
	 * 用户定义维度是否与权限维度取值一致,校验是否隐藏,取默认值的基数逻辑
	 * (如果预置取值无权限,则按无权限处理)
	 * @param modelId 模型ID
	 * @param dimNum  维度编码
	 * @param permClassId 权限ID（为空则不校验权限）
	 * @return <是否相等，且不隐藏;默认值>
	 */
	public static Pair<Boolean, String> getUserDefineDimSet(long modelId, String dimNum, Object permClassId) {
		// Looks the dimension number up in the cached map for the whole model; a number that is
		// not a dimension of the model yields null.
		return getUserDefineDimSet(modelId, permClassId).get(dimNum);
	}

	/**
	 * 全部维度是否与权限维度取值一致,校验是否隐藏,取默认值的基数逻辑
	 * @param modelId
	 * @param permClassId
	 * @return
	 */
	public static Map<String, Pair<Boolean, String>> getUserDefineDimSet(long modelId, Object permClassId) {
		// The user id is part of the cache key below because default values and member permissions
		// differ per user.
		long userId = LongUtil.toLong(RequestContext.getOrCreate().getUserId());
		// BcmThreadCache keys the result by method name, model, user and permission class, with a
		// null class stored as an empty string, so repeated calls in one thread build the map only
		// once per key.
		return (Map<String, Pair<Boolean, String>>) BcmThreadCache.get("getUserDefineDimSet", modelId, userId, permClassId == null ? "" : permClassId, () -> {
			Map<String, Pair<Boolean, String>> userDefineDimSet = new HashMap<>(16);
			SchemeContext sctx = new SchemeContext(modelId);
			Map<Long, Pair<Boolean, String>> hideDefaultMap = QueryDimensionServiceHelper.getDimensionHideDefaultItem(modelId);
			// Configured default values are keyed by dimension number; if two rows name the same
			// dimension, the later row wins.
			Map<String, DynamicObject> defaultValueMap = QueryDimensionServiceHelper
					.getDefaultValue(modelId, "bcm_adjustoffset_entry", permClassId == null ? null : permClassId.toString(), userId)
					.stream().collect(Collectors.toMap(p -> p.getString("dimension"), p -> p, (v1, v2) -> v2));
			// Each dimension is resolved in this order: configured default, then hidden-field
			// default, then "0". The second element is the member id as a string, and the first
			// element is false except when the hidden-default pair is kept as it is.
			sctx.getDimensions().forEach(dim -> {
				if (defaultValueMap.containsKey(dim.getNumber())){
					long memId = defaultValueMap.get(dim.getNumber()).getLong("defaultvalueid");
					// A default counts only if its member id is nonzero and the user is not denied
					// on it; otherwise it is recorded as "0", which treats a preset without
					// permission like no preset.
					if (memId != 0L && !PermissionServiceImpl.getInstance(modelId).isAllNoPerm(dim.getId(),dim.getMembermodel(),
							Collections.singletonList(memId))){
						userDefineDimSet.put(dim.getNumber(), Pair.onePair(false, Long.toString(memId)));
					} else {
						userDefineDimSet.put(dim.getNumber(), Pair.onePair(false, "0"));
					}
				} else {
					/*
						如果隐藏了维度字段，添加默认成员
					 */
					if (hideDefaultMap.containsKey(dim.getId())){
						Pair<Boolean, String> memPair = hideDefaultMap.get(dim.getId());
						// The hidden default member id is stored as a string, so a value that is
						// not numeric makes parseLong throw.
						long memId = Long.parseLong(memPair.p2);
						if (memId != 0L && !PermissionServiceImpl.getInstance(modelId).isAllNoPerm(dim.getId(), dim.getMembermodel(),
								Collections.singletonList(memId))) {
							userDefineDimSet.put(dim.getNumber(), memPair);
						} else {
							userDefineDimSet.put(dim.getNumber(), Pair.onePair(false, "0"));
						}
					} else {
						userDefineDimSet.put(dim.getNumber(), Pair.onePair(false, "0"));
					}
				}

			});
			return userDefineDimSet;
		});
	}

	/**
	 * 判断调整数据归属单位是否锁定
	 * @param modelid 模型ID
	 * @param scene 场景ID
	 * @param year 年ID
	 * @param period 期间ID
	 * @param adjustdatas 调整数据
	 * @return 结果
	 */
	public static Map<Long, Boolean> checkArchiveEntrystatus(Long modelid, Long scene, Long year, Long period, DynamicObject[] adjustdatas) {
		// Organisation ids are collected first so that McStatus is fetched in one batch call
		// instead of once per row.
		Set<Long> orgIds = new HashSet<>(16);
		for (DynamicObject adjustdata : adjustdatas) {
			// A relation-process row belongs to its merge organisation, or to the bill header
			// entity when merge.id is 0; any other row belongs to its own entity.
			if (OrgRelaProcessMembPool.isRelaProcess(adjustdata.getString("adjust.process"))) {
				if (adjustdata.getLong("merge.id") == 0L){
					orgIds.add(adjustdata.getLong("adjust.entity.id"));
				} else {
					orgIds.add(adjustdata.getLong("merge.id"));
				}
			} else{
				orgIds.add(adjustdata.getLong("entity.id"));
			}
		}
		// Id 0 is dropped before the lookup, so a row with no organisation finds no status below
		// and counts as open.
		orgIds.remove(0L);
		Map<Long, McStatus> mcStatusMap = McStatus.batchGetMcStatus(modelid, orgIds, scene, year, period);
		Map<Long, Boolean> resultMap = new HashMap<>(16);
		for (DynamicObject adjustdata : adjustdatas) {
			boolean isOpen = true;
			// Relation-process rows are judged by merge.id (or the bill entity when it is empty)
			// and the rest by entity.id. This must
			// match the ids collected above, or the status lookup misses.
			long entity = OrgRelaProcessMembPool.isRelaProcess(adjustdata.getString("adjust.process"))
					? (adjustdata.getLong("merge.id") == 0L ? adjustdata.getLong("adjust.entity.id") : adjustdata.getLong("merge.id"))
					: adjustdata.getLong("entity.id");
			// A missing status map or a missing entry leaves the row open; only an archived status
			// locks it.
			if (mcStatusMap != null && mcStatusMap.get(entity) != null && mcStatusMap.get(entity).getArchive().isArchive()) {
				isOpen = false;
			}
			// 同一调整单下任一数据已归档，则整单视为锁定
			if (resultMap.getOrDefault(adjustdata.getLong("adjust.id"), Boolean.TRUE)) {
				// The put runs only while the bill's stored value is still true, so a false
				// sticks: rows open, archived, open for bill 7 store true, then false, and the
				// third row skips the put, leaving 7 false.
				resultMap.put(adjustdata.getLong("adjust.id"), isOpen);
			}
		}
		return resultMap;
	}

	/**
	 * 遍历结转年抵销列表
	 * 是否需要进行替换
	 * 替换的规则维度值为空，不替换；非空，替换
	 * @param dimComb 维度组合
	 * @param lossCarrySchemes 跨年结转方案
	 * @param newdata 新生成的抵销分录
	 */
	public static void changeCarryYearAdjustElim(Map<String, String> dimComb, List<LossCarryScheme> lossCarrySchemes,
			DynamicObject newdata) {
		// The search runs with byfieldMap true, so dimComb must be keyed by field-mapped names
		// plus "entity" and "scenario" for the scope checks.
		LossCarryScheme selectlossCarryScheme = (LossCarryScheme) searchSchemeByDimComb(dimComb, lossCarrySchemes,true);
		if (selectlossCarryScheme != null){
			// Only dimensions with a non-null after-value overwrite the new entry; a null
			// after-value keeps the entry's current member.
			selectlossCarryScheme.getAfterDimenSopeInfo().forEach((dim, dimdy) -> {
				if (dimdy != null){
					newdata.set(dim.getFieldmapped(), dimdy);
				}
			});
		}
	}

	/**
	 * 根据分录精度取到对应的分录配置
	 * @param dimComb 分录维度组合
	 * @param schemes 调整配置
	 * @return 配置
	 */
	public static AbstractScheme searchSchemeByDimComb(Map<String, String> dimComb, List<? extends AbstractScheme> schemes, boolean byfieldMap) {
		// Returns the first scheme whose every non-empty detail scope contains the combination's
		// value for that dimension. Dimensions absent from dimComb are ignored, and a scheme for
		// which no dimension matched is not chosen.
		AbstractScheme selectlossCarryScheme = null;
		for (AbstractScheme lossCarryScheme : schemes) {
			// Entity and scene scopes are checked only for loss-carry schemes in field-mapped
			// mode. A mismatch returns null for the whole search at once, without trying later
			// schemes.
			if (byfieldMap && lossCarryScheme instanceof LossCarryScheme){
				DimensionScope applyEntityScope = ((LossCarryScheme) lossCarryScheme).getApplyEntityScope();
				if (applyEntityScope != null && dimComb.get(ENTITY) != null && !applyEntityScope.contains(dimComb.get(ENTITY))){
					return null;
				}
				DimensionScope applySceneScope = ((LossCarryScheme) lossCarryScheme).getApplySceneScope();
				if (applySceneScope != null && dimComb.get(SCENARIO) != null && !applySceneScope.contains(dimComb.get(SCENARIO))){
					return null;
				}
			}
			Map<Dimension, DimensionScope> lossCarryDetails = lossCarryScheme.getSchemeDetails();
			for (Entry<Dimension, DimensionScope> dim : lossCarryDetails.entrySet()) {
				// The lookup key is the field-mapped name or the dimension number, depending on
				// byfieldMap, and dimComb must use the same kind of key.
				String dimnumber = byfieldMap ? dim.getKey().getFieldmapped() : dim.getKey().getNumber();
				DimensionScope dimensionScope = dim.getValue();
				if (dimensionScope == null || dimensionScope.isEmpty()){
					continue;
				}
				// A match marks the scheme as a candidate but keeps checking the remaining
				// dimensions, because any later mismatch must still reject it.
				if (dimComb.get(dimnumber) != null && dimensionScope.contains(dimComb.get(dimnumber))){
					selectlossCarryScheme = lossCarryScheme;
					continue;
				} else if (dimComb.get(dimnumber) != null && !dimensionScope.contains(dimComb.get(dimnumber))){
					selectlossCarryScheme = null;
					break;
				}
			}
			// The candidate is null again at the start of the next scheme's loop, because a
			// non-null candidate is returned here.
			if (selectlossCarryScheme != null){
				return selectlossCarryScheme;
			}
		}
		return null;
	}

	/**
	 * 主调整模板配置 调整配置
	 * @param modelid 模型ID
	 * @return 配置
	 */
	public static List<LossCarryScheme> getOverYearCopyConfig(long modelid) {
		// Both getters read the AdjustEntryConfig singleton; this one takes the model id directly,
		// and the next one takes it from the scheme context.
		return AdjustEntryConfig.get().getLossCarrySchemes(modelid);
	}
	
	/**
	 * 跨年结转方案
	 * @param sctx
	 * @return
	 */
	public static List<LossCarryScheme> getLossCarrySchemes(SchemeContext sctx) {
		return AdjustEntryConfig.get().getLossCarrySchemes(sctx.getModel());
	}

	/**
	 * 校验调整分录金额是否超出设定范围
	 * 整数位 15位 小数 20位
	 * @param amount 金额
	 * @return true:可接收 false:无法接收
	 */
	public static boolean checkAmountOutOfRange(BigDecimal amount){
		// Integer digits are computed as precision minus scale. For example, 12345.678 has
		// precision 8 and scale 3, so 5 integer digits, and it is accepted. 1E+20 has precision 1
		// and scale -20, so 21 integer digits, and it is rejected.
		int scale = amount.scale();
		int precision = amount.precision() - amount.scale();
		// Returns true when the amount fits, meaning within 15 integer digits and 20 decimals.
		return scale <= 20 && precision <= 15;
	}

	/**
	 * 新增维度后，升级调整分录数据及调整模板数据
	 * @return 调整模板数据升级结果
	 */
	public static boolean updateAdjust2AddDim(long modelId, long dimensionId, String fieldmapped, long defaultValue, String membermodel) {
		// Existing adjustment data is upgraded first and then the common templates; only the
		// template result is returned, so callers cannot see whether the data upgrade succeeded.
		AdjustModelUpgradeService adjustModelUpgradeService = new AdjustModelUpgradeService(modelId, dimensionId, fieldmapped, defaultValue, membermodel);
		adjustModelUpgradeService.upgradeRptAdjustData();
		return adjustModelUpgradeService.upgradeAdjustCommonTemplateData();
	}

	/**
	 * 校验调整平衡性
	 * @param model 模型
	 * @param balanceType 平衡类型：1 依据组号，2 不校验，其他依据组织
	 * @param adjustDatas 调整分录
	 * @param cvtbeforecurrency 转换前币种
	 * @param isMultipleCurrency 是否多币种
	 * @return 是否平衡
	 */
	@Deprecated
	public static boolean checkAdjustDataBalance(long model, String balanceType, List<DynamicObject> adjustDatas,
												 long cvtbeforecurrency, boolean isMultipleCurrency){
		boolean isBalance = true;
		// Balance type "2" skips the check and reports balanced; any other type groups the rows
		// and checks each group.
		if (!"2".equals(balanceType)) {
			Map<String, Collection<DynamicObject>> balanceGroup = balanceGroupBy(balanceType, adjustDatas);
			isBalance = checkAllGroupBalance(model, balanceGroup, cvtbeforecurrency, isMultipleCurrency);
		}
		return isBalance;
	}

	/**
	 * 根据平衡类别进行对应准备
	 * @param balanceType 平衡类别：1 依据组号，其他依据组织
	 * @param adjustDatas 调整分录
	 */
	private static Map<String, Collection<DynamicObject>> balanceGroupBy(String balanceType, List<DynamicObject> adjustDatas) {
		HashMultimap<String, DynamicObject> group = HashMultimap.create();
		// Only default-currency rows take part. Difference rows (per AdjustConvertUtil's test on
		// entryrowtype) and rows whose entry source is in the linkage list are left out, so they
		// never affect the balance.
		adjustDatas
				.stream()
				.filter(p -> p.getBoolean("isdefaultcurrency")
						&& !AdjustConvertUtil.getDiffTest().test(p.getInt("entryrowtype"))
						&& !EntrySourceEnum.getLinkListToStringNotRule().contains(p.getString("entrysource")))
				.forEach(entry -> {
					String key1;
					if ("1".equals(balanceType)) {
						key1 = entry.getString("groupnum");
						// 未填写组号的分录归为同一组
						if (StringUtils.isEmpty(key1)) {
							key1 = "noGroupNum";
						}
					} else {
						key1 = entry.getString("entity.number");
						if (StringUtils.isEmpty(key1)){
							// Rows without an entity number all share one group, the same way
							// unnumbered rows share a group in group-number mode.
							key1 = "noOrgNum";
						}
					}
					group.put(key1, entry);
				});
		return group.asMap();
	}

	/**
	 * 依据组或实体组织平衡，对借贷绝对值差额不超过容差
	 * @param model 模型
	 * @param balanceGroup 平衡组
	 * @param cvtbeforecurrency 原币
	 * @param isMultipleCurrency 是否多币种
	 * @return 是否平衡
	 */
	private static boolean checkAllGroupBalance(long model, Map<String, Collection<DynamicObject>> balanceGroup,
			long cvtbeforecurrency, boolean isMultipleCurrency) {
		// Single-currency mode is used only when the model is not multi-currency and no
		// pre-conversion currency is given. It sums debit and credit; otherwise it sums the
		// pre-conversion amounts.
		boolean isSingleCurrency = !isMultipleCurrency && cvtbeforecurrency == 0;
		BigDecimal configBalance = ConfigServiceHelper.getAdjustBalance(model);
		for (Collection<DynamicObject> group : balanceGroup.values()) {
			BigDecimal debtor = BigDecimal.ZERO;
			BigDecimal lender = BigDecimal.ZERO;
			for (DynamicObject entry : group) {
				// Debits and credits of every row in the group are summed separately before they
				// are compared.
				debtor = debtor.add(entry.getBigDecimal(isSingleCurrency ? "debit" : "cvtbeforedebit"));
				lender = lender.add(entry.getBigDecimal(isSingleCurrency ? "credit" : "cvtbeforecredit"));
			}
			// The absolute debit/credit gap must not exceed the configured tolerance. Debit 100.00
			// and credit 99.98 with tolerance 0.05 pass, but with tolerance 0.01 they fail. The
			// first failing group ends the check, and an empty group map counts as balanced.
			if (debtor.subtract(lender).abs().compareTo(configBalance) > 0){
				return false;
			}
		}
		return true;
	}

	public static String getDefaultCvtRate(long model) {
		// Returns the same rate name for every model.
		return "EntryExchangeRate";
	}

	/**
	 * 月结汇率迁移，所有模型下默认折算汇率，缺省设置为平衡后折算汇率，迁移幂等判断，按照非「结束年度」的默认折算汇率属性
	 * @param modelIds 模型id数组
	 */
	public static void updateDefaultCvtRate(List<Object> modelIds){
		// The caller's modelIds list is changed in place: models that already have an exchange row
		// are removed, so a repeated run updates only models not yet migrated.
		DBRoute dbRoute = new DBRoute("bcm");
		DataSet dataSet = DB.queryDataSet("updateDefaultCvtRate", dbRoute, "select fmodelid as model from T_BCM_StructOfChangeType where fisexchange = '1'");
		while (dataSet.hasNext()){
			// List.remove(Object) matches only an equal Long, so the ids in modelIds must be Long
			// values for the removal to work.
			modelIds.remove(dataSet.next().getLong("model"));
		}
		if (!modelIds.isEmpty()){
			// 修改剩余未迁移模型下的默认汇率
			QFilter qf = new QFilter("model", "in", modelIds);
			qf.and("number", "=", "FYTraDif");
			qf.and("storagetype", "!=", "3");// 数据属性非结束年度
			// Primary keys are turned into strings so they can be joined into the SQL IN list
			// below.
			List<String> isStr = QueryServiceHelper.queryPrimaryKeys("bcm_changetypemembertree", qf.toArray(), null, -1).stream().map(p->p.toString())
					.collect(Collectors.toList());
			if (isStr.size() > 0){
				// The keys come from the query just above and are joined with commas into the IN
				// clause.
				String sql = String.format("update T_BCM_StructOfChangeType set fchangeway = '7',fisexchange = '1' where fid in (%s)", String.join(",", isStr));
				try {
					DB.execute(dbRoute, sql);
					// Cached entities of the updated rows are evicted so later loads see the new
					// values written directly by SQL.
					DataEntityCacheManager cacheManager = new DataEntityCacheManager("T_BCM_StructOfChangeType");
					cacheManager.removeByPrimaryKey(isStr.toArray());
				} catch (Exception e) {
					// Any failure is rethrown as a KDBizException that carries the SQL text and
					// the cause.
					throw new KDBizException(String.format(ResManager.loadKDString("sql语句为：%1$s，失败原因为：%2$s", "AdjustmentServiceHelper_12", "fi-bcm-business", new Object[0]), sql, ThrowableHelper.toString(e)));
				}
			}
		}
	}

	/**核对调整模板核对关联状态
	 * 1.审核、核对批量操作修改调整模板属性核对关联、是否自动核对
	 * @param model 模型id
	 * @param pks 调整分录id集合
	 * @param isAudit 审批状态
	 */
	public static void updateCheckTmplState(Long model, List<Long> pks, boolean isAudit ) {
		// Maps a check-record id to the number of the adjustment bill linked to it.
		Map<Long, String> checkIdAdjustNumberMap = new HashMap<>(16);
		DynamicObjectCollection mappings =	QueryServiceHelper.query("bcm_linkadjust_mapping",
				"id,elim.id,elim.number,elimentry.id,linkid", new QFilter[]{new QFilter("model", "=", model),
						new QFilter("biztype", "=", LinkAdjustMappingEnum.CHECK_RECORD.getBizType()),new QFilter("elim.id", "in", pks)});
		if (!mappings.isEmpty()){
			// Keyed by the linked check-entry id, with the bill number as value; when a link id
			// repeats, the first mapping wins.
			Map<Long, String> entryNumberMap = mappings.stream().collect(Collectors.toMap(k -> k.getLong("linkid"), v-> v.getString("elim.number"),(v1, v2) -> v1));
			if (entryNumberMap.size() > 0){
				DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_checkrecord", "id,entryentity.id",
						new QFilter[]{new QFilter("entryentity.id", "in", entryNumberMap.keySet())});
				// Entry ids are resolved to their parent check record. putIfAbsent keeps the first
				// number when a record has several linked entries, and an entry with no mapped
				// number gets " ".
				dynamicObjects.forEach(dyn -> checkIdAdjustNumberMap.putIfAbsent(dyn.getLong("id"),entryNumberMap.getOrDefault(dyn.getLong("entryentity.id"), " ")));
			}
			if (!isAudit){
				// On un-audit the mapping rows are deleted only after they have been read above,
				// because the state update below still needs what they held.
				DeleteServiceHelper.delete("bcm_linkadjust_mapping", new QFilter[]{new QFilter("id", "in", mappings.stream().map(e->e.getLong("id")).collect(Collectors.toSet()))});
			}
			// Runs even when no check record was found; the called method returns at once for an
			// empty map.
			updateCheckEntryState(checkIdAdjustNumberMap, isAudit);
		}
	}

	/**
	 * SQL方式批量更新核对分录
	 * @param checkIdAdjustNumberMap 核对分录和调整编码对应关系
	 * @param isAudit 判断审核还是反审核状态
	 */
	public static void updateCheckEntryState(Map<Long, String> checkIdAdjustNumberMap, boolean isAudit) {
		if (null != checkIdAdjustNumberMap && checkIdAdjustNumberMap.size() > 0) {
			Long userId = LongUtil.toLong(RequestContext.get().getUserId());
			Date now = TimeServiceHelper.now();
			// The two statements differ only in that un-audit also resets fdiffmode, so each
			// parameter array must follow its own statement's placeholder order.
			String updateSql = isAudit
					? "update t_bcm_checkrecord set fstatus = ? ,fadjustnumber = ?,fisautoelim = ?,fmodifierid =?,fmodifytime =? where fid = ?"
					: "update t_bcm_checkrecord set fstatus = ? ,fadjustnumber = ?,fisautoelim = ?,fdiffmode=?,fmodifierid =?,fmodifytime =? where fid = ?";
			List<Object[]> paramsList = new ArrayList<>(16);
			for (Entry<Long, String> entry : checkIdAdjustNumberMap.entrySet()) {
				// 注意顺序！
				if (isAudit) {
					Object[] params = new Object[6];
					// Audit marks the record confirmed, writes the linked bill number and sets the
					// auto-elimination flag to "0".
					params[0] = CheckStatusEnum.CONFIRMED.value;
					params[1] = entry.getValue();
					params[2] = "0";
					params[3] = userId;
					params[4] = now;
					params[5] = entry.getKey();
					paramsList.add(params);
				} else {
					Object[] params = new Object[7];
					// Un-audit marks the record unconfirmed, blanks the number and diff mode with
					// " ", and sets the auto-elimination flag to "1".
					params[0] = CheckStatusEnum.UNCONFIRM.value;
					params[1] = " ";
					params[2] = "1";
					params[3] = " ";
					params[4] = userId;
					params[5] = now;
					params[6] = entry.getKey();
					paramsList.add(params);
				}
			}
			// All rows are updated in one batch, and the bcm_checkrecord entity cache is then
			// cleared because the SQL bypasses it.
			DB.executeBatch(BCMConstant.DBROUTE, updateSql, paramsList);
			SaveServiceHelper.clearDataEntityCache("bcm_checkrecord");
		}
	}

	/**
	 * 调整单的调整编号重复性验证，相同模型、年度、场景、期间下的不允许重复
	 * @param adjustId 调整单ID（排除自身）
	 * @param modelId  模型ID
	 * @param yearId   年度ID
	 * @param scenarioId 场景ID
	 * @param periodId 期间ID
	 * @param number   调整单编号
	 * @return boolean 是否存在
	 */
	public static boolean adjustNumberIsExist(Object adjustId, Object modelId, Object yearId, Object scenarioId, Object periodId, String number) {
		// The bill's own id is excluded, so saving an existing bill with an unchanged number is
		// not reported as a duplicate.
		QFBuilder qfBuilder = new QFBuilder("id", "!=", adjustId);
		qfBuilder.and("model", "=", modelId);
		qfBuilder.and("year", "=", yearId);
		qfBuilder.and(" scenario", "=", scenarioId);
		qfBuilder.and("period", "=", periodId);
		qfBuilder.and("number", "=", number);
		return QueryServiceHelper.exists("bcm_rptadjust",qfBuilder.toArray());
	}

	/**
	 * 新增时
	 * @param modelId
	 * @param yearId
	 * @param scenarioId
	 * @param periodId
	 * @param number
	 * @return
	 */
	public static boolean newAdjustNumberIsExist(Object modelId, Object yearId, Object scenarioId, Object periodId, String number) {
		// For a new bill there is no id to exclude, so any bill with the same model, year,
		// scenario, period and number counts.
		QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
		qfBuilder.and("year", "=", yearId);
		qfBuilder.and(" scenario", "=", scenarioId);
		qfBuilder.and("period", "=", periodId);
		qfBuilder.and("number", "=", number);
		return QueryServiceHelper.exists("bcm_rptadjust",qfBuilder.toArray());
	}

	public static boolean adjustNumberIsExist(AdjustModel adjustModel, String number) {
		// A null model cannot supply the five filter values, so it is rejected with a business
		// exception instead of failing later.
		if(null == adjustModel){
			throw new KDBizException(ResManager.loadKDString("adjustModel为空，不能进行编码效验。", "AdjustmentServiceHelper_21", "fi-bcm-business", new Object[0]));
		}
		return adjustNumberIsExist(adjustModel.getId(), adjustModel.getModelId(), adjustModel.getYearId(), adjustModel.getScenarioId(), adjustModel.getPeriodId(),number);
	}

	/**
	 * 操作批量核对源调整
	 * @param adjusts 调整集合
	 * @param status 判断条件
	 * @param operationResult 操作结果
	 */
	public static Map<Long, Boolean> batchCheckSourceAdjust(List<DynamicObject> adjusts, RptAdjustStatusEnum status, OperationResult operationResult){
		Map<Long, Boolean> resultMap = new HashMap<>(16);
		// Source bill ids are read from linkagelinksource for every bill, and all of them are
		// loaded in one cached query below.
		List<Long> sourceId = adjusts.stream().map(adjust -> adjust.getLong("linkagelinksource")).collect(Collectors.toList());
		// Linkage bills are excluded from the loaded sources, so a linkage whose source is itself
		// a linkage finds no source. checkAdjustStatus then receives null and lets the bill pass.
		QFilter sourceAdjustQF = new QFilter("id", "in", sourceId).and("entrysource", "not in", new String[]{ElimHeaderSourceEnum.SOURCE_LINKAGE.getValue(),ElimHeaderSourceEnum.SHARE_LINKAGE.getValue()});
		Map<Object, DynamicObject> linkageAdjusts = BusinessDataServiceHelper.loadFromCache("bcm_rptadjust", "number,entrysource,status", sourceAdjustQF.toArray());
		for (DynamicObject adjust : adjusts) {
			// Bills that are not linkage bills skip the source check and are always marked true.
			boolean isLinkageHeader = adjust.getString("entrysource").equals(ElimHeaderSourceEnum.SOURCE_LINKAGE.getValue()) || adjust.getString("entrysource").equals(ElimHeaderSourceEnum.SHARE_LINKAGE.getValue());
			DynamicObject sourceAdjust = isLinkageHeader ? linkageAdjusts.get(adjust.getLong("linkagelinksource")) : adjust;
			// The source is a non-linkage bill and checkSource is true, so checkAdjustStatus
			// compares the source bill's own status with the required one.
			if (isLinkageHeader && !checkAdjustStatus(sourceAdjust, status, true)){
				OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
				operateErrorInfo.setMessage(String.format(ResManager.loadKDString("联动分录%s: 对应的源分录不是审核状态，不能进行审核操作。", "AdjustmentServiceHelper_15", "fi-bcm-business", new Object[0]), sourceAdjust.getString("number")));
				operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
				operationResult.addErrorInfo(operateErrorInfo);
				// A failing bill is removed from the operation's success ids as well as marked
				// false, so the caller's result no longer counts it as done.
				operationResult.getSuccessPkIds().remove(adjust.getLong("id"));
				resultMap.put(adjust.getLong("id"), Boolean.FALSE);
			} else {
				// Every bill gets an entry keyed by its id, so the map covers the whole input.
				resultMap.put(adjust.getLong("id"), Boolean.TRUE);
			}
		}
		return resultMap;
	}

	/**
	 * 判断联动分录的源分录背的调整单是否满足对应状态
	 * @param dy 调整分录对应的调整单 或 联动分录找到的调整单
	 * @param status 判断条件
	 * @param checkSource 核查类型，true - 核对联动分录找到的调整单，false - 判断调整分录对应的调整单
	 * @return 对应状态，是返回true,否则返回false
	 */
	public static boolean checkAdjustStatus(DynamicObject dy, RptAdjustStatusEnum status, boolean checkSource) {
		// 传入的对象为null,返回true，后续逻辑不受影响
		if (dy == null) {
			return true;
		}
		DynamicObject adjust = dy;
		boolean isLinkageHeader = dy.getString("entrysource").equals(ElimHeaderSourceEnum.SOURCE_LINKAGE.getValue()) || dy.getString("entrysource").equals(ElimHeaderSourceEnum.SHARE_LINKAGE.getValue());

		// When checkSource equals isLinkageHeader, the bill named by linkagelinksource is loaded
		// and tested; when they differ, dy's own status is tested. With a non-linkage dy and
		// checkSource false, the linked bill is loaded.
		if (!(checkSource ^ isLinkageHeader)){
			long sourceAdjustId = dy.getLong("linkagelinksource");
			adjust = QueryServiceHelper.queryOne("bcm_rptadjust",
					"number,name,status", new QFBuilder("id", "=", sourceAdjustId).toArray());
		}
		// A source bill that cannot be found counts as not being in the required status.
		return adjust != null && adjust.getString("status").equals(status.status());
	}


	/**
	 * 传入的支持模糊匹配的集团+单位+数据权限,拼接到调整数据的过滤条件
	 * @param orgSet 单位集合,包括抵销单位,与合并单位
	 * @return qfilter
	 */
	public static QFilter getAdjustDataQFByProcess(List<String> processList, Set<String> orgSet, Set<String> mergeSet) {
		// orgSet,mergeSet为空 或 processList为空，则返回1!=1
		if (processList != null && processList.size() > 0) {
			// Processes are split into relation processes (true) and the rest (false), because
			// each side is matched against a different organisation set.
			Map<Boolean, List<String>> processMap = processList.stream().collect(Collectors.groupingBy(p->OrgRelaProcessMembPool.isRelaProcess(p)));
			QFilter hasMerge = null;
			QFilter noMerge = null;
			// Relation processes match rows whose header entity or merge organisation is in
			// mergeSet.
			if (processMap.get(Boolean.TRUE) != null && processMap.get(Boolean.TRUE).size() > 0 && mergeSet != null && mergeSet.size() > 0){
				hasMerge = new QFilter("process.number", "in", processMap.get(Boolean.TRUE))
						.and(new QFilter("adjust.entity.number", "in", mergeSet).or("merge.number", "in", mergeSet));
			}
			// Other processes match rows whose own entity is in orgSet.
			if (processMap.get(Boolean.FALSE) != null && processMap.get(Boolean.FALSE).size() > 0 && orgSet != null && orgSet.size() > 0){
				noMerge = new QFilter("process.number", "in", processMap.get(Boolean.FALSE))
						.and("entity.number", "in", orgSet);

			}
			// When both sides apply, they are joined with OR. For example, processes [relation,
			// other] with mergeSet {M1} and an empty orgSet produce only the relation filter.
			if (hasMerge != null && noMerge != null) {
				return hasMerge.or(noMerge);
			} else if (hasMerge != null){
				return hasMerge;
			} else if (noMerge != null){
				return noMerge;
			}
		}
		// An always-false filter is returned so the caller's query finds nothing rather than every
		// row.
		return new QFilter("1", "!=", 1);
	}

	/**
	 * 依据查询调整单，不返回无权限的数据
	 * @param model 模型ID
	 * @param scene 场景ID
	 * @param year 年ID
	 * @param period 期间ID
	 * @param orgid 单位ID集合
	 * @param otherQF 其他过滤条件
	 * @return 按归属单位分组的调整单ID
	 */
	@Deprecated
	@SDKMark
	public static Map<Long, Set<Object>> collectAdjust(long model, long scene, long year, long period, Set<Long> orgid, QFilter otherQF) {
		// Delegates to the query helper, wrapping a single extra filter in a list; a null filter
		// becomes a null list.
		return AdjustQueryServiceHelper.queryAdjustIdsGroupByBelongOrg(model, scene, year, period, orgid,
				otherQF == null ? null : Collections.singletonList(otherQF));
	}
	/**
	 * 获取存在未审核调整单的单位集合
	 * @return 未审核的单位集合
	 */
	public static Set<String> collectUnAuditAdjust(long model, long scene, long year, long period, DynamicObjectCollection dyc) {
		QFBuilder statusQF = new QFBuilder("adjust.status", "!=", "3");
		Set<Long> orgIdSet = new HashSet<>(8);
		if(CollectionUtils.isNotEmpty(dyc)){
			// Organisation ids come from each row's memberid; a null or empty collection passes an
			// empty set.
			orgIdSet.addAll(dyc.stream().map(d -> d.getLong("memberid")).collect(Collectors.toSet()));
		}
		// Returns the organisations that have at least one adjustment-data row whose bill status
		// is not "3".
		return AdjustQueryServiceHelper.queryAdjustExistOrgSet(model, scene, year, period, orgIdSet, statusQF.toList());
	}

	public static Long transformDimid(DynamicObject dim, String key) {
		return DynUtils.getBaseId(dim, key);
	}

	/**
	 * 隔离状态集中申请互斥
	 *
	 * @param dataId 分录ID
	 * @return pair<互斥key, String>: 互斥key，错误消息
	 */
	public static Pair<String, String> requestMutex(long dataId) {
		// The mutex key is the data id as text, scoped to bcm_rptadjust and its adjustdata group.
		String mutexKey = dataId + "";
		Map<String, String> lockInfo = MutexServiceHelper.getLockInfo(mutexKey, "bcm_rptadjust", "adjustdata");
		// When no lock exists, this call tries to take it; the key is returned whether or not that
		// succeeds.
		if (lockInfo == null) {
			boolean success = MutexServiceHelper.request(mutexKey, "bcm_rptadjust", "adjustdata");
			if (success) {
				// 申请锁成功，无错误消息
				return Pair.onePair(mutexKey, null);
			}
			// 申请锁失败，返回提示信息
			return Pair.onePair(mutexKey, ResManager.loadKDString("申请互斥锁失败", "AdjustmentServiceHelper_24", "fi-bcm-business", new Object[0]));
		}
		// An existing lock is compared with the current user id. A lock held by this user counts
		// as success, so a repeat call in the same session does not fail.
		if (!(RequestContext.getOrCreate().getUserId()).equals(lockInfo.get("userid"))) {
			// 锁已被别人锁定，返回提示信息
			return Pair.onePair(mutexKey, String.format(ResManager.loadKDString("已被%s锁定，如需修改请到系统管理-网络互斥中解锁。", "AdjustmentServiceHelper_25", "fi-bcm-business", new Object[0]), UserServiceHelper.getUsernameByUserid(lockInfo.get("userid"))));
		}
		// 锁由当前用户持有
		return Pair.onePair(mutexKey, null);
	}

	public static void batchRelease(List<String> lockKeys) {
		// A null or empty list returns without calling the mutex service.
		if (lockKeys == null || lockKeys.isEmpty()) {
			return;
		}
		MutexServiceHelper.batchRelease(lockKeys, "bcm_rptadjust", "adjustdata");
	}
	
	/**
	 * 调整专用异常信息转换
	 * @param t
	 * @return
	 */
	public static String toString_Adj(Throwable t) {
		if (t instanceof CvtExchangeException){
			// For an exception of exactly this class, Throwable.toString gives the class name, a
			// colon and the message. Cutting the name length plus one leaves the text after the
			// colon, including its leading space.
			return t.toString().substring(CvtExchangeException.class.getName().length() + 1);
		}
		else if (t instanceof KDBizException){
			// Business exceptions show only their message; any other throwable is rendered in full
			// by ThrowableHelper.
			return t.getMessage();
		}
		return ThrowableHelper.toString(t);
	}

	public static OperationResult checkAdjustByValidator(long modelId, List<Object> pkIds,
			Consumer<AdjustValidatorExecute<Pair<List<DynamicObject>,Map<Long,List<DynamicObject>>>>> adjConsumer) {
		// The consumer registers validators first, then they run on the keys, and the collected
		// result is read last; this order is required.
		AdjustValidatorExecute<Pair<List<DynamicObject>,Map<Long,List<DynamicObject>>>> validatorExecute = new AdjustValidatorExecute<>(modelId);
		adjConsumer.accept(validatorExecute);
		validatorExecute.excute(pkIds);
		return validatorExecute.getValidateResult();
	}

	public static boolean isBigicmalCol(String colKey) {
		// The listed amount and rate columns are decimal. cvtbeforedebit, cvtbeforecredit and
		// cvtbeforesummoney have to be listed explicitly because they do not start with the
		// prefixes below.
		switch(colKey){
			case "debit":
			case "credit":
			case "summoney":
			case "rate":
			case "cvtbeforedebit":
			case "cvtbeforecredit":
			case "cvtbeforesummoney":
				return true;
			default:
				// Any other key that starts with debit, credit, summoney or rate, such as debit2,
				// is also treated as decimal.
				return colKey.startsWith("debit") || colKey.startsWith("credit")
						|| colKey.startsWith("summoney") || colKey.startsWith("rate");
		}
	}

	public static boolean hasPermClassWriteTCache(String entityName, String modelId, Long id) {
		String userId = String.valueOf(RequestContext.get().getUserId());
		// The thread cache keys the set by entity, model and user. It holds every member id whose
		// permission-map key is not the write-in data type.
		Set<Long> set = (Set<Long>) ThreadCache.get(entityName + "_" + modelId + "&" + userId, () -> {
			Set<Long> set1 = new HashSet<>(16);
			ArrayListMultimap<String, Long> map = PermClassEntityHelper.getPermissionMap(entityName, modelId, userId);
			Collection<Entry<String, Long>> entries = map.entries();
			for (Entry<String, Long> entrie : entries) {
				if(!DataTypeEnum.WRITEIN.getIndex().equals(entrie.getKey())){
					set1.add(entrie.getValue());
				}
			}
			return set1;
		});
		// Returns true when the id is not in that set. For example, the map {writein: [5], other:
		// [9]} gives the set {9}, so ids 5 and 12 return true and id 9 returns false.
		return !set.contains(id);
	}

	/**
	 * 手工创建数据源标识：持续抵销分录，创建连续抵销记录，用于整链展示
	 * @param adjustDyns 调整分录
	 */
	public static void saveContinueHistory(List<DynamicObject> adjustDyns) {
		// Only rows whose source type is CONTINUE get history; other rows are ignored.
		List<DynamicObject> continueDyns = adjustDyns.stream()
				.filter(e -> ElimRptAdjSourceTypeEnum.CONTINUE.getValue() == e.getInt("sourcetype")).collect(Collectors.toList());

		if(continueDyns.size() > 0) {
			DynamicObjectCollection continueHis = QueryServiceHelper.query("bcm_adjustcontinuehis",
					"id,adjust.id,lastadjust.id,sourceadjust.id,createtime",
					new QFilter[]{new QFilter("adjust.id", "in", continueDyns.stream().map(e -> e.getLong("id")).collect(Collectors.toSet()))});
			// An existing record is identified by the adjust id and lastadjust id joined as text,
			// so a row already recorded for the same previous bill is skipped and repeated calls
			// add nothing.
			Set<String> continueHisKeySet = continueHis.stream()
					.map(e -> e.getString("adjust.id") + e.getString("lastadjust.id")).collect(Collectors.toSet());
			// History of the previous bills, named by each row's extend field, is loaded so a new
			// record can inherit the chain's source.
			DynamicObjectCollection extendContinueHis = QueryServiceHelper.query("bcm_adjustcontinuehis",
					"id,adjust.id,lastadjust.id,sourceadjust.id,createtime",
					new QFilter[]{new QFilter("adjust.id", "in", continueDyns.stream().map(e -> e.getLong("extend")).collect(Collectors.toSet()))});
			Map<Long, DynamicObject> extendHisMap = extendContinueHis.stream().collect(Collectors.toMap(k -> k.getLong("adjust.id"),v ->v, (v1,v2) -> v1));
			List<DynamicObject> needSaveDyns = new ArrayList<>(continueDyns.size());
			Long userId = LongUtil.toLong(RequestContext.get().getUserId());
			Date now = TimeServiceHelper.now();
			continueDyns.forEach(e -> {
				// The row's id and extend are joined the same way as the keys built above, which
				// makes the lookup match.
				if(!continueHisKeySet.contains(e.getString("id") + e.getString("extend"))) {
					// The source is the previous bill's recorded source, or the previous bill
					// itself when it has no history. So if B extends A and C extends B, both B and
					// C point to A.
					DynamicObject lastHis = extendHisMap.get(e.getLong("extend"));
					Long sourceAdjustId = 0L;
					if(lastHis != null){
						sourceAdjustId = lastHis.getLong("sourceadjust.id");
					} else {
						sourceAdjustId = e.getLong("extend");
					}
					// A row whose extend is 0 and that has no previous history gets no record.
					if(sourceAdjustId != 0L) {
						DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bcm_adjustcontinuehis");
						dynamicObject.set("adjust", e.getLong("id"));
						dynamicObject.set("lastadjust", e.getLong("extend"));
						dynamicObject.set("sourceadjust", sourceAdjustId);
						dynamicObject.set("creator", userId);
						dynamicObject.set("createtime", now);
						needSaveDyns.add(dynamicObject);
					}
				}
			});
			if (needSaveDyns.size() > 0){
				// All new records are saved in one call.
				SaveServiceHelper.save(needSaveDyns.toArray(new DynamicObject[needSaveDyns.size()]));
			}
		}
	}
	
	public static int getDimensionNoPermAndRead(Long modelId,Long memberId,String dimNum) {
		
		// No permission is checked first and read-only second, so a member that reports both is
		// treated as no permission; anything else is read-write.
		if(PermissionServiceImpl.getInstance(modelId)
		.hasNoPerm(MemberReader.getDimensionIdByNum(modelId, dimNum), memberId)){
			return PermEnum.NOPERM.getValue();
		}
		if(PermissionServiceImpl.getInstance(modelId)
				.hasReadPerm(
				MemberReader.getDimensionIdByNum(modelId, dimNum), memberId)) {
			return PermEnum.READONLY.getValue();
		}
		
		return PermEnum.READWRITE.getValue();
	
	}

	/**
	 * 校验当前用户在模型下的操作权限，无权限时抛出异常
	 * @param modelId 模型ID
	 * @param entityNum 实体编码
	 * @param permItemId 权限项ID
	 */
	public static void checkPermission(long modelId, String entityNum, String permItemId) {
		// A result of 0 from the platform check means the user lacks this permission item on the
		// model.
		int permission = PermissionServiceHelper.checkPermission(Long.parseLong(RequestContext.get().getUserId()), "bcm_model", modelId,
				AppMetadataCache.getAppInfo(ApplicationTypeEnum.CM.getAppnum()).getId(), entityNum, permItemId);
		if (permission == 0) {
			// 拥有模型根节点权限的用户视为有权限
			if (MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), String.valueOf(modelId))) {
				return;
			}
			throw new KDBizException(ResManager.loadKDString("无执行操作权限。", "AbstractBcmBaseOpServicePlugin_1", "fi-bcm-business", new Object[0]));
		}
	}

	/**
	 * 重建调整分录的公共维度成员信息（当查询进入分录时重新构造）
	 * @param modelId 查询进入的模式ID
	 * @param heads   调整分录
	 * @param entries 调整数据
	 */
	public static void rebuildAdjustCommembEntry(long modelId, List<DynamicObject> heads, List<DynamicObject> entries) {
		// Nothing changes unless both heads and entries are non-empty; the heads' collections are
		// changed in place.
		if(heads != null && !heads.isEmpty() && entries != null && !entries.isEmpty()){
			Map<String, DynamicObject> dimNumDynsMap = MemberReader.getDimDyoByModelId(modelId);
			String modelNumber = MemberReader.findModelNumberById(modelId);
			Map<Long, DynamicObject> dimIdDynsMap = dimNumDynsMap.values().stream().collect(Collectors.toMap(e -> e.getLong("id"), v -> v, (v1, v2) -> v1));
			// Data rows are grouped by their bill id so each head sees only its own rows.
			Map<Long, List<DynamicObject>> adjustDataMap = entries.stream().collect(Collectors.groupingBy(e -> DynUtils.getBaseId("rebuildAdjustCommembEntry_elim", e, "adjust")));
			heads.forEach(head -> {
				List<DynamicObject> adjustDatas = adjustDataMap.get(head.getLong("id"));
				if(adjustDatas != null && !adjustDatas.isEmpty()){
					Set<DynamicObject> needChangeComDim = new HashSet<>(16);
					DynamicObjectCollection commembentry = head.getDynamicObjectCollection("commembentry");
					DynamicObjectCollection spreadmembentry = head.getDynamicObjectCollection("spreadmembentry");
					commembentry.forEach(com -> {
						Long dimId = DynUtils.getBaseId("rebuildAdjustCommembEntry_commembentry", com, "comdimension");
						Long comMemId = DynUtils.getBaseId("rebuildAdjustCommembEntry_commembentry", com, "commembid");
						DynamicObject dimDyn = dimIdDynsMap.get(dimId);
						if(dimDyn != null){
							// System dimensions are keyed by number and user dimensions by
							// fieldmapped name, matching the keys of COMM_DIM_LINK_MAP.
							String dimNumber = dimDyn.getBoolean("issysdimension") ? dimDyn.getString("number") : dimDyn.getString("fieldmapped");
							if(COMM_DIM_LINK_MAP.containsKey(dimNumber)){
								String comMemNum = BcmThreadCache.findNodeById(modelNumber, dimNumber, comMemId).getNumber();
								// Member id 0 is dropped, and so are numbers not found in the
								// member tree, so empty cells do not count as a different member.
								Set<Long> ids = adjustDatas.stream().map(e ->
										DynUtils.getBaseId("rebuildAdjustCommembEntry_entry", e, COMM_DIM_LINK_MAP.get(dimNumber))).filter(i -> i != 0L).collect(Collectors.toSet());
								Set<String> numbers = ids.stream().map(id -> BcmThreadCache.findNodeById(modelNumber, dimNumber, id).getNumber())
										.filter(num -> !num.equals(IDNumberTreeNode.NotFoundTreeNode.getNumber())).collect(Collectors.toSet());
								// For example, rows holding members X and Y give two numbers, so
								// the common dimension is queued for removal below.
								if(numbers.size() > 1){
									// 调整数据中存在多个成员，不能作为公共维度，改为展开维度
									needChangeComDim.add(com);
								}
								// When every row holds one other member, the common member is
								// replaced with that member's id unless it is the RELATE_ENTITY
								// system variable. For example, common member X with all rows on Y
								// is set to Y.
								if(numbers.size() == 1 && !comMemNum.equals(numbers.iterator().next()) && !comMemId.equals(LongUtil.toLong(SystemVarsEnum.RELATE_ENTITY.getId()))){
									com.set("commembid", ids.iterator().next());
								}
							}
						}
					});
					if(!needChangeComDim.isEmpty()){
						// Removed rows leave gaps, so the remaining common rows are renumbered
						// from 0 in their previous seq order.
						commembentry.removeAll(needChangeComDim);
						commembentry.sort(Comparator.comparing(e -> e.getInt("seq")));
						int seq = 0;
						for(DynamicObject c : commembentry){
							c.set("seq", seq++);
						}
						// New spread rows go after the highest existing seq. Seqs 0, 1, 2 give new
						// rows 3 and 4; an empty collection starts from its size 0, so the first
						// new row gets 1.
						int maxSeq = spreadmembentry.size();
						OptionalInt optionalInt = spreadmembentry.stream().mapToInt(e -> e.getInt("seq")).max();
						if(optionalInt.isPresent()){
							maxSeq = optionalInt.getAsInt();
						}
						for(DynamicObject c : needChangeComDim){
							// Each common dimension that was removed becomes one spread row for
							// the same dimension.
							DynamicObject dynaObj = spreadmembentry.addNew();
							dynaObj.set("spreaddimension", DynUtils.getBaseId("rebuildAdjustCommembEntry_commembentry", c, "comdimension"));
							// The spread member is left empty, because the rows hold more than one
							// value for it.
							dynaObj.set("spreadmembid", null);
							maxSeq ++;
							dynaObj.set("seq", maxSeq);
						}
					}
				}
			});
		}
	}
}
