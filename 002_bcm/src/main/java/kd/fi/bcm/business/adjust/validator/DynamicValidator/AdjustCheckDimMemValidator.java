/*
 * Validates the dimension members on each entry row of an adjustment. Only rows flagged as default
 * currency that pass needCheck are examined. For each scheme dimension, the row's member is looked
 * up in the thread cache, and members that are not found are passed over. A row is rejected for
 * label members, non-leaf members outside Entity, leaf entities under DADJ or DEJE, entities
 * outside the merge node in a related-merge process, unusable accounts, and system variables in
 * MyCompany. Each failing check records a row error and moves on to the next dimension, so one row
 * can collect messages from several dimensions.
 */
package kd.fi.bcm.business.adjust.validator.DynamicValidator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.util.AccountMemberUtil;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DrCRDirectEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.util.DynUtils;

public class AdjustCheckDimMemValidator extends AbstractValidator {

	/**
	 * No setup is needed before rows are validated.
	 */
	@Override
	protected void beforeValidate() {

	}

	@Override
	protected void validateSingle(DynamicObject adjust, List<DynamicObject> adjustDataList) {
		String modelNum = getModelNum();
		List<Dimension> dimensions = getCtx().getSctx().getDimensions();
		String process = DynUtils.getProperty(adjust, "process");
		// Whether the adjustment's process is a related-merge process decides below whether
		// entities are tested against the row's merge node.
		boolean relaProcess = OrgRelaProcessMembPool.isRelaProcess(process);
		adjustDataList.forEach(rowData -> {
			// 非默认币种行或无需校验的行跳过校验
			if (rowData.getBoolean("isdefaultcurrency") && needCheck(rowData)) {
				for (Dimension dim : dimensions) {
					// Reads the member id stored in the row field that this dimension maps to.
					Long memberId = AdjustmentServiceHelper.transformDimid(rowData, dim.getFieldmapped());
					IDNumberTreeNode dimTree = BcmThreadCache.findNodeById(modelNum, dim.getNumber(), memberId);
					// NotFoundTreeNode is the cache's marker for an unknown id, so both it and
					// null mean the member gets no further checks.
					if (dimTree != null && !IDNumberTreeNode.NotFoundTreeNode.equals(dimTree)) {
						// 标签类型维度成员限制录入
						if (StorageTypeEnum.LABEL == dimTree.getStorageType()) {
							addRowErrorMsg(rowData, String.format(labelTextMessage(), dim.getName()));
							// This continue skips only the remaining checks for this dimension;
							// the loop goes on with the next dimension of the same row.
							continue;
						}
						// DADJ和DEJE业务类型下组织不能为明细
						if ("Entity".equals(dim.getNumber())) {
							if (dimTree.isLeaf()
									&& ("DADJ".equals(process) || "DEJE".equals(process))) {
								addRowErrorMsg(rowData, ResManager.loadKDString("DADJ和DEJE业务类型下不能存在明细组织，请检查。", "AdjustCheckDimMemValidator_5", "fi-bcm-business", new Object[0]));
								continue;
							}
						} else {
							//非组织维度只允许明细成员
							if (!dimTree.isLeaf()) {
								addRowErrorMsg(rowData, String.format(ResManager.loadKDString("%1$s维度不能存在非明细成员：%2$s", "AdjustCheckDimMemValidator_6",
										"fi-bcm-business", new Object[0]), dim.getName(), dimTree.getName()));
								continue;
							}
						}
						// 组织
						if ("Entity".equals(dim.getNumber())) {
							// 关联合并流程下组织需属于合并节点
							if (relaProcess) {
								Long mergeId = DynUtils.getBaseId(rowData, "merge");
								IDNumberTreeNode mergeTree = BcmThreadCache.findNodeById(modelNum, dim.getNumber(), mergeId);
								// The entity's long number must contain the merge number with "!"
								// on both sides: for merge M, A!M!E passes and A!N!E fails.
								if (null != mergeTree && !IDNumberTreeNode.NotFoundTreeNode.equals(mergeTree)
										&& !dimTree.getLongNumber().contains("!"
												+ mergeTree.getNumber() + "!")) {
									// There is no continue here because this is the last check for
									// Entity; the message shows both long numbers.
									addRowErrorMsg(rowData, String.format(ResManager.loadKDString("组织编码和合并节点不匹配,其中明细分录组织为%1$s,合并节点组织为%2$s。", "AdjustCheckDimMemValidator_4",
											"fi-bcm-business", new Object[0]), rowData.getString("entity.longnumber"), mergeTree.getLongNumber()));
								}
							}
						} else // 科目
						if ("Account".equals(dim.getNumber())) {
							// 不包含计算类科目
							if (Boolean.TRUE.equals(ObjectConverter.convert(dimTree.getProperty("iscaltype"), Boolean.class, false))) {
								addRowErrorMsg(rowData, calAcctTextMessage());
								continue;
							}
							// 不包含文本、日期、枚举类型的科目
							DataTypeEnum accountType = DataTypeEnum.getDataTypeEnumByIndex((String) dimTree.getProperty("datatype"));
							if (DataTypeEnum.TXT == accountType || DataTypeEnum.DATETP == accountType || DataTypeEnum.ENUMTP == accountType) {
								addRowErrorMsg(rowData, String.format(ResManager.loadKDString("%1$s是%2$s成员，不可进行操作。", "AdjustCopyOperation_3", "fi-bcm-business",
										new Object[0]), dimTree.getNumber(), accountType.getName()));
								continue;
							}
							// 不包含借贷属性未设置的数据
							if (DrCRDirectEnum.NONE.getOIndex().equals(dimTree.getProperty("drcrdirect"))) {
								addRowErrorMsg(rowData, acctDirectTextmessage());
								continue;
							}
							// checkAccountDimVal records its own row error when it fails.
							if (!checkAccountDimVal(dimTree.getId(), rowData)) {
								continue;
							}
						} else // 判断系统变量
						if ("MyCompany".equals(dim.getNumber()) && SystemVarsEnum.isDimVars(dimTree.getNumber())) {
							addRowErrorMsg(rowData, String.format(varTestMessage(), dim.getName()));
							continue;
						}
					}
				}
			}
		});
	}

	/**
	 * Checks the row's other dimension members against the allowed values set for account accId,
	 * and returns false after recording one combined error. The allowed values are member numbers
	 * grouped by dimension number, converted from member ids. They are built once and cached under
	 * the validator key plus the account id, e.g. AdjustCheckDimMemValidator-1001. An empty map
	 * means the account limits no dimension, so the row passes.
	 */
	private boolean checkAccountDimVal(Long accId, DynamicObject rowData) {
		Map<String, Set<String>> accountDimValMap = loadFromCache(
				this.getValidatorKey().concat("-").concat(accId.toString()),
				() -> {
					Map<String, Set<String>> accResult = new HashMap<>(16);
					Map<String, Set<Long>> acc = AccountMemberUtil.getAccountDimValMapWithGlobalCache(accId, getModelId());
					if (acc != null && acc.size() > 0) {
						acc.forEach((dimNum, ids) -> accResult.put(dimNum,
								ids.stream()
										.map(id -> MemberReader.findMemberById(getModelId(),
												DimensionServiceHelper.getDimMembEntityNumByDimNum(dimNum), id).getNumber())
										.collect(Collectors.toSet())
						));
					}
					return accResult;
				}
		);
		if (accountDimValMap.size() > 0) {
			Set<String> noCheckDimSet = new HashSet<>(16);
			// Maps each dimension number to the member id in the row, so restricted dimensions can
			// be looked up by number.
			Map<String, Long> dimMemMap = getSctx().getDimensions().stream()
					.collect(Collectors.toMap(Dimension::getNumber,
							dim -> DynUtils.getBaseId(rowData, dim.getFieldmapped()))
					);
			for (Map.Entry<String, Set<String>> enrty : accountDimValMap.entrySet()) {
				String dimNum = enrty.getKey();
				Long memId = dimMemMap.get(dimNum);
				IDNumberTreeNode memNode = BcmThreadCache.findNodeById(getModelNum(), dimNum, memId);
				// Members the cache does not know are not reported. Otherwise, a member whose
				// number is outside the allowed set adds its dimension's name.
				if (memNode != IDNumberTreeNode.NotFoundTreeNode && !enrty.getValue().contains(memNode.getNumber())) {
					noCheckDimSet.add(getSctx().getDimensionByNumber(dimNum).getName());
				}
			}
			if (!noCheckDimSet.isEmpty()) {
				// All failing dimension names go into one message as the set's text, such as [Dim
				// A, Dim B].
				addRowErrorMsg(rowData, String.format(ResManager.loadKDString("%s下的维度成员不符合科目有效性设置,请检查。", "AdjustCheckDimMemValidator_0",
						"fi-bcm-business", new Object[0]), noCheckDimSet));
				noCheckDimSet.clear();
				return false;
			}
		}
		return true;
	}

	@Override
	protected String getValidatorKey() {
		return "AdjustCheckDimMemValidator";
	}

	public static String acctDirectTextmessage() {
		return ResManager.loadKDString("请检查科目是否存在借贷算法。", "AdjustCheckDimMemValidator_2", "fi-bcm-business", new Object[0]);
	}

	public static String calAcctTextMessage() {
		return ResManager.loadKDString("包含计算类科目，请检查。", "AdjustCheckDimMemValidator_1", "fi-bcm-business", new Object[0]);
	}

	/**
	 * The %s placeholder takes the dimension name.
	 */
	public static String labelTextMessage() {
		return ResManager.loadKDString("%s下的维度成员不能为标签类成员,请检查。", "AdjustCheckDimMemValidator_3", "fi-bcm-business", new Object[0]);
	}

	public static String varTestMessage() {
		return ResManager.loadKDString("%s下的维度成员无法解析,请检查。", "AdjustCheckDimMemValidator_3", "fi-bcm-business", new Object[0]);
	}
}
