/*
 * Rejects adjustment entries that the current operation may not touch because they are shared,
 * linked or automatically created. beforeValidate runs once for the batch and asks for the audit
 * status of the source entries behind every linked entry, then stores the answers in
 * checkSourceAdjustResult. validateSingle then runs three checks on each entry in a fixed order:
 * share, then link, then auto. The first check that fails adds its message and stops the chain, so
 * each entry gets at most one error from this validator.
 */
package kd.fi.bcm.business.adjust.validator.DynamicValidator;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.enums.ElimHeaderSourceEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.enums.config.ChildConfigEnum;
import kd.fi.bcm.common.util.DynUtils;

/**
 * @description:联动或自动创建的分录查出时直接进行过滤，不允许进行后续的操作
 * @title: AdjustCheckRelativeDataValidator
 */
public class AdjustCheckRelativeDataValidator extends AbstractValidator {

	/**
	 * Maps an entry id to whether that linked entry's source is audited; it is filled only when
	 * the batch holds at least one linked entry, and it is read only for linked entries.
	 */
	private Map<Long, Boolean> checkSourceAdjustResult;

	@Override
	protected void beforeValidate() {
		super.beforeValidate();
		List<DynamicObject> notSourceAdjustList = getAdjustDys().stream().filter(this::isNotSource)
				.collect(Collectors.toList());
		// The batch status lookup is skipped when there are no linked entries, which leaves the
		// map unset.
		if (!CollectionUtils.isEmpty(notSourceAdjustList)) {
			checkSourceAdjustResult = AdjustmentServiceHelper.batchCheckSourceAdjust(notSourceAdjustList,
					RptAdjustStatusEnum.AUDIT, new OperationResult());
		}
	}

	@Override
	protected void validateSingle(DynamicObject adjust, List<DynamicObject> adjustDataList) {
		if (checkShareAdjust(adjust)) {
			if (checkLinkAdjust(adjust)) {
				checkAutoAdjust(adjust, adjustDataList);
			}
		}
	}

	private boolean checkAutoAdjust(DynamicObject adjust, List<DynamicObject> adjustDataList) {
		// An empty source type counts the same as AUTO, and the || skips Integer.parseInt, so an
		// empty string is never parsed.
		String sourceType = DynUtils.getProperty(adjust, "sourcetype");
		if (StringUtils.isEmpty(sourceType)
				|| ElimRptAdjSourceTypeEnum.AUTO.getValue() == Integer.parseInt(sourceType)) {
			// Finds the first row whose entrysource the context says cannot be operated on; one
			// such row is enough to reject the whole entry.
			Optional<Integer> first = adjustDataList.stream()
					.map(row -> Integer.parseInt(DynUtils.getProperty(row, "entrysource")))
					.filter(entrysource -> !getCtx().checkCanOperAutoElim(entrysource)).findFirst();
			if (first.isPresent()) {
				// Rows created by rules get their own message; any other blocked row source gets
				// the CM003 hint instead.
				if (EntrySourceEnum.RULECREATE.getValue() == first.get()) {
					addErrorMessage(adjust, ResManager.loadKDString("不可操作规则生成的分录。",
							"AdjustFlowStatusValidator_1", "fi-bcm-business", new Object[] {}));
				} else {
					addErrorMessage(adjust,
							ResManager.loadKDString("自动分录不可修改，请启用体系参数CM003设置后再执行打回操作。",
									"AdjustSaveOperation_21", "fi-bcm-business", new Object[] {}));
				}
				return false;
			}
		} else {
			// Entries of type SHEETINV are blocked only while the INVAUTOCREATE child setting of
			// parameter CM003 is off for this model; other source types pass.
			if (ElimRptAdjSourceTypeEnum.SHEETINV.getValue() == Integer.parseInt(sourceType)
					&& !ConfigServiceHelper.getBoolChildParam(getModelId(), "CM003",
							ChildConfigEnum.INVAUTOCREATE.getBusinesstypevalue())) {
				addErrorMessage(adjust, ResManager.loadKDString("自动分录不可修改，请启用体系参数CM003设置后再执行打回操作。",
						"AdjustSaveOperation_21", "fi-bcm-business", new Object[] {}));
				return false;
			}
		}
		return true;
	}

	private boolean checkShareAdjust(DynamicObject adjust) {
		// An entry counts as shared if its header source type is SHARE or its entrysource is SHARE
		// or SHARE_LINKAGE.
		boolean isShare = ElimRptAdjSourceTypeEnum.SHARE.getValue() == adjust.getInt("sourcetype")
				|| ElimHeaderSourceEnum.SHARE.getValue().equals(adjust.getString("entrysource"))
				|| ElimHeaderSourceEnum.SHARE_LINKAGE.getValue().equals(adjust.getString("entrysource"));
		// Shared entries are accepted only when the operation key is the back operation; every
		// other operation is rejected.
		if (!AdjustOperTypeEnum.BACKOPERATION.getOperation().equals(getOperationKey()) && isShare) {
			addErrorMessage(adjust,
					ResManager.loadKDString("来源分类是共享的调整抵销分录仅支持“打回”。", "AdjustSaveOperation_20",
							"fi-bcm-business", new Object[] {}));
			return false;
		}
		return true;
	}

	private boolean checkLinkAdjust(DynamicObject adjust) {
		// getOrDefault returns TRUE for ids missing from the batch result, so only an explicit
		// false answer blocks a linked entry.
		if (isNotSource(adjust) && !checkSourceAdjustResult.getOrDefault(adjust.getLong("id"), Boolean.TRUE).booleanValue()) {
			addErrorMessage(adjust,
					ResManager.loadKDString("当前联动分录所属源分录不是审核状态，无法执行相应操作。", "AdjustFlowStatusValidator_2",
							"fi-bcm-business", new Object[] {}));
			return false;
		}
		return true;
	}

	private boolean isNotSource(DynamicObject adjust) {
		// True only for LINK entries, even though the name suggests the opposite; both
		// beforeValidate and checkLinkAdjust use it to pick out linked entries.
		return ElimRptAdjSourceTypeEnum.LINK.getValue() == adjust.getInt("sourcetype");
	}

	@Override
	protected String getValidatorKey() {
		return "AdjustCheckRelativeDataValidator";
	}

}
