/*
 * Marks consolidation entities as check-completed through a fixed sequence that doSubmit drives.
 * init resolves the selected entities, optionally with their descendants, to permitted
 * non-exchange-rate members. It filters them by merge structure, initializes and loads their merge
 * data, and reads period status and the CM012 parameter into fields. check walks those entities
 * and collects the ones that pass into checkedList. submit then sets checkstatus to "C" on each of
 * them and saves them in one transaction. The cancelling subclass reuses these fields and init, so
 * their contents and the call order are shared.
 */
package kd.fi.bcm.business.mergecontrol.check;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.model.McContext;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.allinone.model.MergeData;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.mergecontrol.IMergeExecutor;
import kd.fi.bcm.business.mergecontrol.MergeControlService;
import kd.fi.bcm.business.mergecontrol.MergeMessage;
import kd.fi.bcm.business.mergecontrol.MergeStatusService;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.model.ResultBox;

/**
 * 审核完成、取消审核 处理器
 */
public class CheckCompleteExecutor implements IMergeExecutor {

	protected MergeControlService mergeService = MergeControlService.getInstance();

	protected McContext ctx;

	/**
	 * Derived from needOrgList after the merge-structure filter; the ids key the merge data load
	 * and the numbers key the period-status lookup.
	 */
	private Set<Long> orgIds = new HashSet<>();
	private Set<String> orgNumbers = new HashSet<>();
	/**
	 * Keyed by entity member id; check and submit both look entities up here.
	 */
	protected Map<Long, MergeData> mcStatusMap = new HashMap<>();

	/**
	 * Rows from bcm_entitymembertree ordered by level and dseq, later narrowed by the
	 * merge-structure filter.
	 */
	protected List<DynamicObject> needOrgList = new ArrayList<>();
	/**
	 * Filled only by check; submit writes exactly these entities.
	 */
	protected List<DynamicObject> checkedList = new ArrayList<>();
	
	/**
	 * When true, check rejects any entity whose number is missing from periodStatusOpenOrgNumbers.
	 */
	protected boolean OPEN_CM012 = false;
	protected Set<String> periodStatusOpenOrgNumbers = new HashSet<>();

	@Override
	public ResultBox doSubmit(McContext mcContext) {
		this.ctx = mcContext;
		// 初始化数据
		init();
		// 校验
		ResultBox check = check();
		// 提交
		ResultBox result = submit();
		// submit runs even when check reported errors, because rejected entities never enter
		// checkedList; the check messages are appended to the save result.
		result.append(check);
		return result;
	}

	public void init() {
		// 组装数据
		long modelId = ctx.getModelId();
		long scenarioId = ctx.getScenarioId();
		long fyId = ctx.getFyId();
		long periodId = ctx.getPeriodId();
		Map<String, Object> dataMap = ctx.getDataMap();
		// 是否包含所选组织的下级
		Boolean includeAllChildren = (Boolean) dataMap.get("includeChildren");
		Collection<SimpleItem> orgList = ctx.getOrgList();
		List<Long> selectOrgIds = orgList.stream().map(SimpleItem::getId).collect(Collectors.toList());
		// 需要处理的主体
		needOrgList = getOrgListByScope(modelId, selectOrgIds, includeAllChildren);

		// 对主体按合并结构进行过滤
		FilterOrgStructParam filterOrgStructParam = new FilterOrgStructParam(modelId, scenarioId, ctx.getFyNum(),
				periodId);
		// orgIds and orgNumbers are collected after this call, so they reflect whatever entities
		// it leaves in needOrgList.
		EntityVersioningUtil.filterOrgsByMergeStruct(filterOrgStructParam, needOrgList);
		orgIds = needOrgList.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
		orgNumbers = needOrgList.stream().map(e -> e.getString("number")).collect(Collectors.toSet());
		// 初始化企业合并数据、整体合并数据
		MergeStatusService.getInstance().batchInitMcData(modelId, scenarioId, fyId, periodId, orgIds);

		// Loaded after the batch init for the same ids, so each entity that passed the filter is
		// looked up in this map.
		mcStatusMap = MergeStatusService.getInstance().batchLoadMcData(modelId, scenarioId, fyId, periodId, orgIds);

		// The result holds entity numbers, so check tests the open period by number, not by id.
		periodStatusOpenOrgNumbers = PeriodSettingHelper.batchSelectPeriodStatusOpen(modelId,
					orgNumbers, scenarioId, fyId, periodId, "datastatus");
		
		OPEN_CM012 = ConfigServiceHelper.getBoolParam(modelId, "CM012");
	}

	public ResultBox check() {
		ResultBox result = ResultBox.of();
		if (needOrgList.isEmpty()) {
			result.add(MergeMessage.EMPTY_DATA.getText());
			return result;
		}

		Set<String> dealOrgNumber = new HashSet<>(needOrgList.size());
		for (DynamicObject org : needOrgList) {
			long orgId = org.getLong("id");
			String orgNumber = org.getString("number");
			// Duplicate numbers are skipped after the first occurrence, so one entity is never
			// checked or saved twice.
			if (!dealOrgNumber.add(orgNumber)) {
				continue;
			}
			// The open-period test runs only with CM012 on, and it adds a plain message rather
			// than an error.
			if(OPEN_CM012 && !periodStatusOpenOrgNumbers.contains(orgNumber)) {
				result.add(String.format(MergeMessage.NOT_OPENPERIOD.getText(), orgNumber));
				continue;
			}
			MergeData mergeData = mcStatusMap.get(orgId);
			McStatus mcStatus = mergeData.getMergeStatus();
			DynamicObject ecData = mergeData.getEcData();

			// 不能对已提交的主体进行操作
			if (mcStatus.getFlow().isSubmit()) {
				result.addError(String.format(MergeMessage.HAS_SUBMIT.getText(), orgNumber));
				continue;
			}
			// 是否审核完成：企业合并明细的审核状态是否是C审核完成
			if ("C".equals(ecData.getString("checkstatus"))) {
				// An entity already at "C" is reported as an error and left out of the save.
				result.addError(String.format(MergeMessage.HAS_CHECKED.getText(), orgNumber));
				continue;
			}
			checkedList.add(org);
		}
		return result;
	}

	public ResultBox submit() {
		ResultBox result = ResultBox.of();
		List<DynamicObject> mcList = new ArrayList<>(checkedList.size());
		for (DynamicObject dyn : checkedList) {
			long memberId = dyn.getLong("id");
			MergeData mergeData = mcStatusMap.get(memberId);
			DynamicObject mcData = mergeData.getEcData();
			//将企业合并明细审核状态设置为【C-已审核】
			mcData.set("checkstatus", "C");
			mcList.add(mcData);
		}
		// 修改数据
		try (TXHandle tx = TX.required()) {
			try {
				OperateOption op = OperateOption.create();
				op.setVariableValue("updateModifyDate","false");
				SaveServiceHelper.update(mcList.toArray(new DynamicObject[0]),op);
			} catch (Exception e) {
				// Any exception rolls back the single batched update, so either all checked
				// entities change or none do, and the message is returned to the caller.
				tx.markRollback();
				result.addError(e.toString());
			}
		}
		return result;
	}

	/**
	 * 获取需要校验的主体列表
	 */
	private DynamicObjectCollection getOrgListByScope(long modelId, List<Long> orgIds, boolean includeAllChildren) {
		// A set removes overlap: selecting P, whose children are A and B, together with A and with
		// includeChildren on yields {P, A, B}.
		Set<Long> scopeOrgIds = new HashSet<>(orgIds.size());
		if (includeAllChildren) {
			orgIds.forEach(orgId -> {
				IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
				// Nodes whose id is not above zero are dropped, so an unknown id is discarded here
				// when children are included.
				if (orgNode.getId() > 0) {
					// Both branches keep the selected id itself; only a non-leaf also adds the ids
					// returned by getAllChildrenIds.
					if (orgNode.isLeaf()) {
						scopeOrgIds.add(orgId);
					} else {
						scopeOrgIds.add(orgId);
						scopeOrgIds.addAll(orgNode.getAllChildrenIds());
					}
				}
			});
		} else {
			scopeOrgIds.addAll(orgIds);
		}
		QFilter filter = new QFilter("model", "=", modelId);
		filter.and("id", "in", scopeOrgIds);
		// 不能包含汇率节点
		filter.and("isexchangerate", "=", "0");

		// 查询增加权限过滤
		long orgDimId = DimensionServiceHelper.getIdByNum("bcm_dimension", modelId, DimEntityNumEnum.ENTITY.getNumber());
		// Narrows the rows to entity members the current user can read or write in the model's
		// entity dimension.
		filter.and(PermissionServiceImpl.getInstance(modelId).getReadOrWritePermFilter(orgDimId, "bcm_entitymembertree", "id"));

		// Sorting by level and then dseq sets the order that check visits entities and reports
		// messages in.
		DynamicObjectCollection sortOrg = QueryServiceHelper.query("bcm_entitymembertree",
				"id,id as memberid,name,number,longnumber,isleaf,level,currency,currency.number as currencynumber,currency.name currencyname" +
						",parent,parent.number,dseq,copyfrom,share,storagetype,isexchangerate",
				filter.toArray(), "level,dseq");
		return sortOrg;
	}
}
