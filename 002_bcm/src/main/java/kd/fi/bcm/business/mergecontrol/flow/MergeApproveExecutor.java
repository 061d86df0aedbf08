/*
 * Applies an approval or commit action for one merge-flow step to a batch of organizations, for
 * either their EC or their PC merge records. sortGroup orders the organization groups by key from
 * highest to lowest. init loads the per-organization merge data and the flow tasks those records
 * point to. check walks sortOrg, adds a message for each organization that fails a rule, and puts
 * the rest into checkedList. submit writes one new flow task per checked organization and repoints
 * its record at that task inside one transaction. The calls must run init, then check, then
 * submit, because each reads mcDataMap, taskMap or checkedList filled by the one before.
 */
package kd.fi.bcm.business.mergecontrol.flow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.allinone.model.MergeData;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.mergecontrol.MergeMessage;
import kd.fi.bcm.business.mergecontrol.MergeStatusService;
import kd.fi.bcm.business.mergecontrol.custom.MergeCustomServiceHelper;
import kd.fi.bcm.business.mergecontrol.custom.MergeFlowCustomService;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.config.CM053TypeEnum;
import kd.fi.bcm.common.config.SceneSettingVo;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.MergeDataSourceEnum;
import kd.fi.bcm.common.enums.StageOpTypeEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.spread.util.DataCollectUtils;

import org.apache.commons.lang.StringUtils;

/**
 * 审批
 *
 */
public class MergeApproveExecutor extends AbstractMergeFlowExecutor {

	public static final Log logger = LogFactory.getLog(MergeApproveExecutor.class);

	/**
	 * 按维度分组 由高到底
	 */
	@Override
	protected TreeMap<Integer, List<DynamicObject>> sortGroup() {
		Map<Integer, List<DynamicObject>> orgGroup = super.getOrgGroup();
		// The comparator o2 - o1 reverses natural order, so keys 1, 3 and 2 iterate as 3, 2, 1.
		TreeMap<Integer, List<DynamicObject>> treeMap = new TreeMap<Integer, List<DynamicObject>>((o1, o2) -> o2 - o1);
		treeMap.putAll(orgGroup);
		return treeMap;
	}

	/**
	 * Fills periodStatusOpenOrgNumbers, OPEN_CM012, mcDataMap and taskMap, which check and submit
	 * read later.
	 */
	@Override
	protected void init() {
		long modelId = ctx.getModelId();
		long scenarioId = ctx.getScenarioId();
		long yearId = ctx.getFyId();
		long periodId = ctx.getPeriodId();
		Map<String, Object> resultMap = ctx.getDataMap();
		// Only the exact value "EC" selects EC records; any other value, including null, is
		// handled as PC throughout this class.
		String ecOrPc = (String) resultMap.get("isEc");
		List<Long> orgIds = sortOrg.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
		Set<String> orgNumbers = sortOrg.stream().map(e -> e.getString("number")).collect(Collectors.toSet());
		// Holds the numbers of organizations whose "datastatus" period is open; check consults it
		// only when CM012 is on.
		periodStatusOpenOrgNumbers =
				PeriodSettingHelper.batchSelectPeriodStatusOpen(modelId, orgNumbers, scenarioId, yearId, periodId, "datastatus");

		OPEN_CM012 = ConfigServiceHelper.getBoolParam(modelId, "CM012");

		// For an API call, only the first organization is loaded, with the currency passed in
		// apiCallCurrency, so any other organization in sortOrg has no entry in mcDataMap.
		if (resultMap.containsKey("isApiCall")){
			MergeData apiMegeData = MergeStatusService.getInstance().getOrInitMcData(modelId, scenarioId, yearId, periodId, orgIds.get(0), resultMap.get("apiCallCurrency").toString());
			mcDataMap.put(orgIds.get(0), apiMegeData);
		} else {
			mcDataMap = MergeStatusService.getInstance().batchLoadMcData(modelId, scenarioId, yearId, periodId, orgIds);
		}

		// Gathers distinct task ids from the chosen EC or PC record; an id of 0 means no task is
		// linked yet and is left out, so it is not looked up.
		Set<Long> taskIds = new HashSet<>(orgIds.size());
		mcDataMap.forEach((orgId, m) -> {
			DynamicObject mcData;
			if ("EC".equals(ecOrPc)) {
				mcData = m.getEcData();
			} else {
				mcData = m.getPcData();
			}
			if (mcData != null) {
				long taskId = mcData.getLong("flowtask.id");
				if (taskId != 0L) {
					taskIds.add(taskId);
				}
			}
		});
		DynamicObjectCollection flowTasks = FlowStepServiceHelper.getFlowTasks(taskIds);
		taskMap = flowTasks.stream().collect(Collectors.toMap(t -> t.getLong("id"), t -> t));
	}

	@Override
	protected ResultBox check() {
		ResultBox result = ResultBox.of();

		// An empty batch returns a plain message instead of an error.
		if (sortOrg.isEmpty()) {
			result.add(MergeMessage.EMPTY_DATA.getText());
			return result;
		}

		DynamicObject flowStep = ctx.getFlowStep();
		if (flowStep == null) {
			result.addError(MergeMessage.NONE_STEP.getText());
			return result;
		}

		long  modelId     = ctx.getModelId();
		long  scenarioId  = ctx.getScenarioId();
		long  yearId      = ctx.getFyId();
		long  periodId    = ctx.getPeriodId();
		long  stepId      = flowStep.getLong("id");
		int   stepSort    = flowStep.getInt("sort");
		Map<String, Object> resultMap = ctx.getDataMap();
		String opType  = (String) resultMap.get("stageoptype");
		String ecOrPc  = (String) resultMap.get("isEc");
		String yearNum = ctx.getFyNum();
		String periodNum = ctx.getPeriodNum();
		String scenarioNum = ctx.getScenariodNum();


		// 结算已完成 排除项
		Set<String> excludeOrgNumbers = new HashSet<>();
		// 提交强控，校验是否已核对，快速过滤
		boolean isCommitCheck = !Boolean.TRUE.equals(resultMap.get("forcecommit"));
		// The commit check needs all three conditions: forcecommit not set to TRUE, the operation
		// being a commit, and CM004 on; if any fails, chkResultMap stays empty.
		isCommitCheck = isCommitCheck && StageOpTypeEnum.COMMIT.getCode().equals(opType);
		isCommitCheck = isCommitCheck && ConfigServiceHelper.getBoolParam(modelId, "CM004");
		Map<Long, Pair<String, String>> chkResultMap = new HashMap<>();
		Set<String> notCheckChkOrg = new HashSet<>();
		if (isCommitCheck) {
			List<Long> orgIds = sortOrg.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
			chkResultMap = mergeService.getChkCheckResult(modelId, scenarioId, yearId, periodId, orgIds, null);
			// The second element of the CM004 configuration lists organization numbers exempt from
			// the EC check-result rule below.
			notCheckChkOrg = ConfigServiceHelper.getConfigOfCMO04(modelId).p2;
		}
		boolean isSettleCheck = ConfigServiceHelper.getBoolParam(modelId, "CM018");
		isSettleCheck = isSettleCheck && StageOpTypeEnum.COMMIT.getCode().equals(opType) ;
		// The settlement check runs only for scenario "MRpt" with a year starting "FY" and a
		// period starting "M_M".
		boolean isMonth = "MRpt".equals(scenarioNum) && yearNum != null && yearNum.startsWith("FY") && periodNum != null && periodNum.startsWith("M_M");
		isSettleCheck = isSettleCheck && isMonth;
		if (isSettleCheck) {
			// Strips those prefixes, so "M_M12" becomes "12". The stripped values are also used
			// later in the check key built from yearNum and periodNum.
			yearNum = yearNum.substring(2);
			periodNum = periodNum.substring(3);
			QFBuilder qf = new QFBuilder("model", "=", modelId);
			qf.add("number", "=", "CM018");
			qf.add("dentity.isshow", "=", "1");
			// Each visible CM018 ledger-setting row gives an entity member and range; the matching
			// member numbers are added to excludeOrgNumbers, which skip the settlement check.
			DynamicObjectCollection dyc = QueryServiceHelper.query("bcm_checkledgersetting", "number, dentity.num, dentity.rangevalue, dentity.oid", qf.toArray());
			dyc.forEach(p -> {
				Set<String> entitySet = QueryMemberDetailsHelper
						.queryMemberNumbersByRange("bcm_entitymembertree", LongUtil.toLong(p.getString("dentity.oid")), p.getString("dentity.num"), p.getInt("dentity.rangevalue"),
								String.valueOf(modelId), DetailTypeEnum.MEMBERPERM);
				excludeOrgNumbers.addAll(entitySet);
			});
		}

		Set<String> orgNumbers = sortOrg.stream().map(e -> e.getString("number")).collect(Collectors.toSet());
		Set<Long> orgIds = sortOrg.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
		Map<String, DynamicObject> org2Perm = mergeService.getApprPerm(modelId, orgNumbers);
		Set<String> nonMergeOrgs = mergeService.getNonMergeOrgs(modelId, scenarioId, yearId, periodId, orgNumbers);
		// Reset on every call, so only organizations that pass this run reach submit.
		checkedList = new ArrayList<>(sortOrg.size());
		Map<Long, ResultBox> customCheckResult = new HashMap<>(16);
		// Custom services run only when isCustomCheckFlow is true.
		if (ConfigServiceHelper.getBoolParam(modelId, "isCustomCheckFlow")) {
			List<MergeFlowCustomService> customServiceList = MergeCustomServiceHelper.findCustomService();
			for (MergeFlowCustomService customService : customServiceList) {
				Map<Long, ResultBox> resultBoxMap = customService.customSubmitCheckFlow(modelId, scenarioId, ctx.getFyId(), ctx.getPeriodId(), orgIds, "EC".equals(ecOrPc));
				// Maps from later custom services replace earlier ones for the same organization
				// id because of putAll.
				if (resultBoxMap != null && !resultBoxMap.isEmpty()) {
					customCheckResult.putAll(resultBoxMap);
				}
			}
		}
		// Each organization stops at its first failed rule, gets one message and goes on to the
		// next; only one that passes every rule reaches checkedList.
		for (DynamicObject org : sortOrg) {
			long orgId = org.getLong("id");
			String orgNumber = org.getString("number");

			ResultBox resultBox = customCheckResult.get(orgId);
			// A failed custom check is recorded as an error rather than a plain message.
			if (resultBox != null && resultBox.isNotSuccess()) {
				result.addError(resultBox.getMessageText());
				continue;
			}

			if (OPEN_CM012 && !periodStatusOpenOrgNumbers.contains(orgNumber)) {
				result.add(String.format(MergeMessage.NOT_OPENPERIOD.getText(),orgNumber));
				continue;
			}

			boolean isLeaf = org.getBoolean("isleaf");
			IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
			// The EC currency is the organization's own; the PC currency comes from its parent and
			// stays null for a node without a parent.
			String ecCurrency = orgNode.getCurrency();
			String pcCurrency = null;
			if (orgNode.getParent() != null) {
				pcCurrency = orgNode.getParent().getCurrency();
			}

			if ("PC".equals(ecOrPc)) {
				// 根节点无pc
				if (orgNode.getParent() != null && "Entity".equals(orgNode.getParent().getNumber())) {
					result.add(String.format(MergeMessage.ROOT_CANTPC.getText(), orgNumber));
					continue;
				}
				// 币种相同不生成pc数据
				if (Objects.equals(ecCurrency, pcCurrency )) {
					result.add(String.format(MergeMessage.SKIP_NONEPC.getText(), orgNumber));
					continue;
				}
			}

			MergeData mergeData = mcDataMap.get(orgId);
			McStatus mcStatus = mergeData.getMergeStatus();
			DynamicObject mcData;
			if ("EC".equals(ecOrPc)) {
				mcData = mergeData.getEcData();
			} else {
				mcData = mergeData.getPcData();
			}

			String orgAndCurrency;
			if ("EC".equals(ecOrPc)) {
				orgAndCurrency = orgNumber + '|' + ecCurrency;
			} else {
				orgAndCurrency = orgNumber + '|' + pcCurrency;
			}
			// dealOrgNumber drops a repeated "number|currency" pair, such as the same organization
			// listed twice, without a message. The pair is recorded before the PC non-merge test,
			// so a non-merge organization is also skipped without a message.
			if (!dealOrgNumber.add(orgAndCurrency) || "PC".equals(ecOrPc) && nonMergeOrgs.contains(orgNumber)) {
				continue;
			}

			if (!mergeService.checkApprPerm(org2Perm, orgNumber, stepId)) {
				result.add(String.format(MergeMessage.NONE_PERM.getText(), orgNumber));
				continue;
			}

			// The archive rule applies only to EC records.
			if ("EC".equals(ecOrPc) && mcStatus.getArchive().isArchive()) {
				result.add(String.format(MergeMessage.HAS_ARCHIVE.getText(), orgNumber));
				continue;
			}

			if ("EC".equals(ecOrPc)) {

				// In the EC branch, "already submitted" and "not calculated" are errors, while the
				// later EC failures are plain messages.
				if (mcStatus.getFlow().isSubmit()) {
					result.addError(String.format(MergeMessage.HAS_SUBMIT.getText(), orgNumber));
					continue;
				}

				if (!mcStatus.getCalculate().isSuccess()) {
					result.addError(String.format(MergeMessage.NOT_CALC.getText(), orgNumber));
					continue;
				}

				// 不在结算排除中（不需要检查） 且 是最明细的
				if (isSettleCheck && !excludeOrgNumbers.contains(orgNumber) && isLeaf) {
					Map<String, String> dimMemMapByNum = DataCollectUtils.getDimMemMapByNum(modelId, Collections.singletonList(orgNumber), "Entity");
					// From here on, the loop uses the mapped entity number for the ledger call,
					// the messages and the check key.
					orgNumber = dimMemMapByNum.get(orgNumber);
					Boolean disResult = (Boolean) DispatchServiceHelper.invokeBizService("fi", "gl", "GLAccountBookService",
							"isAccountBookClose", new Object[] { orgNumber, null, yearNum, periodNum} );
					// Only an explicit FALSE blocks the organization; a null reply from the
					// service lets it pass.
					if (Boolean.FALSE.equals(disResult)) {
						result.add(String.format(MergeMessage.NOT_SETTLE.getText(), orgNumber));
						continue;
					}
				}

				String key = ChkCheckServiceHelper.generateKey(MemberReader.findModelNumberById(modelId), orgNumber, scenarioNum,
						yearNum, periodNum);
				// A key that is still valid means a check is running for this organization, so it
				// cannot be approved now.
				if (ChkCheckServiceHelper.isKeyValid(key)) {
					result.add(String.format(MergeMessage.CHK_CHECKING.getText(), orgNumber));
					continue;
				}

				Pair<String, String> checkresult = chkResultMap.get(orgId);
				// EC reads the first element of the check result and PC reads the second; "U"
				// blocks unless the organization is exempt. The code is set so the caller can tell
				// this case apart.
				if (isCommitCheck && !notCheckChkOrg.contains(orgNumber) && checkresult != null && "U".equals(checkresult.p1)) {
					result.setCode(MergeMessage.NOT_CHECKUP.getCode());
					result.add(String.format(MergeMessage.NOT_CHECKUP.getText(), orgNumber));
					continue;
				}

				// 非末级 存在下级未提交（或者合并任务未审批）的 合并单元 不允许 审批
				if (!isLeaf) {
					// Only organizations whose merge source is SIRpt have their sub-levels
					// checked.
					MergeDataSourceEnum mergeDataSourceEnum = MergeControlHelper.getMergeSource(modelId, scenarioId, yearId, periodId, orgId);
					boolean isSIRpt = mergeDataSourceEnum.getIndex().equals(MergeDataSourceEnum.SIRpt.getIndex());
					if (isSIRpt) {
						// Returns the number of a sub-organization that blocks approval at this
						// step sort; a blank value means none does.
						String subOrgNumber = mergeService.checkSubLevel(modelId, scenarioId, yearId, periodId, orgId, stepSort);
						if (StringUtils.isNotBlank(subOrgNumber)) {
							result.add(String.format(MergeMessage.CANT_HIGN.getText(), orgNumber, subOrgNumber));
							continue;
						}

						if (StageOpTypeEnum.COMMIT.getCode().equals(opType)) {
							String subOrgNotCommitNumber = mergeService.checkSubPcStatus(modelId, scenarioId, yearId, periodId, orgId);
							if (StringUtils.isNotBlank(subOrgNotCommitNumber)) {
								result.add(String.format(MergeMessage.HAS_PCNOTCOMMIT.getText(), orgNumber, subOrgNotCommitNumber));
								continue;
							}
						}
					}
				}

				// The scene check applies only when checkCurrentSceneCheckParam is true and the
				// operation is a commit; the EC record must then have checkstatus "C".
				if (checkCurrentSceneCheckParam(modelId, scenarioNum) && StageOpTypeEnum.COMMIT.getCode().equals(opType) &&
						!Objects.equals("C", mcData.getString("checkstatus"))) {
					result.add(String.format(MergeMessage.NO_CHECKSTATUS.getText(), orgNumber));
					continue;
				}
			}

			if ("PC".equals(ecOrPc)) {
				if (!mcStatus.getConvert().isSuccess()) {
					result.add(String.format(MergeMessage.NOT_CONVERT.getText(), orgNumber));
					continue;
				}

				if (!mcStatus.getFlow().isSubmit()) {
					result.add(String.format(MergeMessage.NOT_SUBMIT.getText(), orgNumber));
					continue;
				}

				Pair<String, String> checkresult = chkResultMap.get(orgId);
				// This PC test has no commit-check gate of its own, but chkResultMap is filled
				// only when the commit check is on, so in other runs checkresult is null.
				if (checkresult != null && "U".equals(checkresult.p2)) {
					result.setCode(MergeMessage.NOT_CHECKUP.getCode());
					result.add(String.format(MergeMessage.NOT_CHECKUP.getText(), orgNumber));
					continue;
				}
			}

			// A task id of 0 means the record has no previous task, so the step-order rule does
			// not apply.
			long taskId = mcData.getLong("flowtask.id");
			if (taskId != 0L) {
				DynamicObject curTask = taskMap.get(taskId);
				if (curTask == null) {
					logger.debug("Flow task is not exist");
					result.add(String.format(MergeMessage.NONE_TASK.getText(), orgNumber));
					continue;
				}

				// The existing task's step must sort strictly lower than this step. For example,
				// with the task at sort 2, a step of sort 2 is refused and a step of sort 3
				// passes.
				if (curTask.getInt("flowstep.sort") >= stepSort) {
					result.add(String.format(MergeMessage.MUST_HIGN.getText(), orgNumber));
					continue;
				}
			}

			checkedList.add(org);
		}

		return result;
	}

	@Override
	protected ResultBox submit() {
		ResultBox result = ResultBox.of();
		long stepId = ctx.getFlowStep().getLong("id");
		Map<String, Object> resultMap = ctx.getDataMap();
		String ecOrPc = (String) resultMap.get("isEc");
		String opinion = (String) resultMap.get("opinion");
		String opType  = (String) resultMap.get("stageoptype");

		List<DynamicObject> taskList = new ArrayList<>(checkedList.size());
		List<DynamicObject> mcList = new ArrayList<>(checkedList.size());
		for (DynamicObject dyn : checkedList) {
			long memberId = dyn.getLong("id");
			// The id is generated before the task exists so the merge record can point at it at
			// once.
			long taskId = GlobalIdUtil.genGlobalLongId();
			MergeData mergeData = mcDataMap.get(memberId);
			DynamicObject mcData;
			if ("EC".equals(ecOrPc)) {
				mcData = mergeData.getEcData();
			} else {
				mcData = mergeData.getPcData();
			}
			// The previous task and step are read before flowtask is overwritten, so the new task
			// keeps a link back to them.
			long lastTaskId = mcData.getLong("flowtask.id");
			long lastStepId = mcData.getLong("flowtask.flowstep.id");

			mcData.set("flowtask", taskId);
			// flowstatus takes the operation code itself, such as the commit code.
			mcData.set("flowstatus", opType);
			mcList.add(mcData);

			DynamicObject task = BusinessDataServiceHelper.newDynamicObject("bcm_flowtask");
			task.set("id", taskId);
			task.set("bizid", mcData.getLong("id"));
			task.set("flowstep", stepId);
			task.set("laststep", lastStepId);
			task.set("lasttask", lastTaskId);
			task.set("action", opType);
			task.set("actor", UserServiceHelper.getCurrentUserId());
			task.set("finishtime", TimeServiceHelper.now());
			task.set("opinion", opinion);
			task.set("traceid", RequestContext.get().getTraceId());
			taskList.add(task);
		}

		try (TXHandle tx = TX.required()) {
			try {
				OperateOption op = OperateOption.create();
				// Keeps the merge records' modify date unchanged during this update.
				op.setVariableValue("updateModifyDate", "false");
				SaveServiceHelper.update(mcList.toArray(new DynamicObject[0]), op);
				SaveServiceHelper.save(taskList.toArray(new DynamicObject[0]));
				// Logs the saved count against the batch size, for example "3/5" when two
				// organizations were filtered out by check.
				logger.debug(StageOpTypeEnum.getEnumByCode(opType).getText() + ResultStatusEnum.SUCCESS.getName() + mcList.size() + "/" + sortOrg.size());
			} catch (Exception ex) {
				// Any failure in either save rolls back both, and the exception text is returned
				// as an error.
				tx.markRollback();
				result.addError(ex.toString());
			}
		}

		return result;
	}

	/**
	 * Returns true only when CM044 is on and no scene setting for this scene has the EXCEPTION
	 * type. It returns false when CM044 is off, or when scene "S" has an EXCEPTION entry.
	 */
	private boolean checkCurrentSceneCheckParam(long modelId, String sceneNumber) {
		// 是否开启合并启用控制参数
		Pair<Boolean, List<SceneSettingVo>> cm044SceneSetting = ConfigServiceHelper.getCM044SceneSetting(modelId);
		if (cm044SceneSetting.p1) {
			Iterator<SceneSettingVo> iterator = cm044SceneSetting.p2.iterator();
			while (iterator.hasNext()) {
				SceneSettingVo sceneSettingVo = iterator.next();
				// 场景编码是当前场景且核对类型是异常
				if (sceneNumber.equals(sceneSettingVo.getSceneNumber()) && CM053TypeEnum.EXCEPTION.getValue().equals(sceneSettingVo.getType())) {
					// 条件不满足
					return false;
				}
			}
			// Reached only after no setting matched the current scene with the EXCEPTION type.
			return true;
		}
		return false;
	}

}
