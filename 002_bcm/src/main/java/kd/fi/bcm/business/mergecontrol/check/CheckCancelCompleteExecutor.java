/*
 * Reverses check completion for consolidation entities, reusing the parent's doSubmit order and
 * init and replacing only check and submit. check keeps each entity, taken once per number, whose
 * period is open when the CM012 parameter is on, whose merge flow is not submitted and whose
 * checkstatus is not already "B". submit writes "B" back on those records in one transaction.
 */
package kd.fi.bcm.business.mergecontrol.check;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.allinone.model.MergeData;
import kd.fi.bcm.business.mergecontrol.MergeMessage;
import kd.fi.bcm.common.model.ResultBox;

/**
 * 取消审核完成 处理器
 */
public class CheckCancelCompleteExecutor extends CheckCompleteExecutor {

	@Override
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
			// Set.add returns false for a number already seen, so only the first entity with a
			// given number is examined.
			if (!dealOrgNumber.add(orgNumber)) {
				continue;
			}
			// The open-period gate applies only when CM012 is on, and a failure is recorded with
			// add rather than addError.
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
			// 校验审核完成后,才能执行取消
			if ("B".equals(ecData.getString("checkstatus"))) {
				result.addError(String.format(MergeMessage.NO_CHECKSTATUS.getText(), orgNumber));
				continue;
			}
			// Only entities that reach this line are rewritten by submit; every rejected one keeps
			// its stored status.
			checkedList.add(org);
		}
		return result;
	}

	@Override
	public ResultBox submit() {
		ResultBox result = ResultBox.of();
		List<DynamicObject> mcList = new ArrayList<>(checkedList.size());
		for (DynamicObject dyn : checkedList) {
			long memberId = dyn.getLong("id");
			MergeData mergeData = mcStatusMap.get(memberId);
			DynamicObject mcData = mergeData.getEcData();
			//将企业合并明细审核状态重置为【B】
			mcData.set("checkstatus", "B");
			mcList.add(mcData);
		}
		// 修改数据
		try (TXHandle tx = TX.required()) {
			try {
				OperateOption op = OperateOption.create();
				op.setVariableValue("updateModifyDate","false");
				SaveServiceHelper.update(mcList.toArray(new DynamicObject[0]),op);
			} catch (Exception e) {
				// A failed update rolls back the whole batch, and the error text is returned
				// rather than thrown, so doSubmit still appends the check messages.
				tx.markRollback();
				result.addError(e.toString());
			}
		}
		return result;
	}

}
