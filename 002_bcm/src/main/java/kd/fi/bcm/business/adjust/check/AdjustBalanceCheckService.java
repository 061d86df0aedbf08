/*
 * Checks whether the debit and credit totals of an adjustment balance, group by group, and builds
 * messages for the groups that don't. Rows come either from a spreadsheet Sheet, whose column
 * positions are read from row 0, or from DynamicObject data rows. Each row is put into a group
 * keyed by group number or entity member number. Its amounts are negated when an odd number of its
 * balance-dimension members carry the baldirection flag. Groups are then judged against
 * configBalance via isDataBalance, and the result is reported as messages, a boolean or consumer
 * callbacks.
 */
package kd.fi.bcm.business.adjust.check;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.model.AdjustBalanceCheckModel;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.model.CommDimensionEntry;
import kd.fi.bcm.business.adjust.util.AdjustConvertUtil;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.util.WatchLoggerUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.BalanceTypeEnum;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.util.DynUtils;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 调整数据表校验
 */
public class AdjustBalanceCheckService {
	
	/**
	 * Model id, used to load the balance dimensions and to look up entity members by id.
	 */
	private long modelId;
	/**
	 * Model number resolved once in the constructor, used for every member lookup by id or by
	 * number.
	 */
	private String modelNum;
	
	/**
	 * Adjust balance setting loaded per model and passed to every isDataBalance call.
	 */
	private BigDecimal configBalance;
	/**
	 * Balance dimensions, loaded lazily on first use through getUseBalanceDims and then reused for
	 * the lifetime of this instance.
	 */
	private List<Dimension> useBalanceDims;
	
	/**
	 * Read once at construction; when true, the check methods also build readable sign-flip
	 * formulas such as "[dim@member=-1]*100" for each group.
	 */
	private boolean isDebug = WatchLoggerUtil.isDebug();
	
	public AdjustBalanceCheckService(long modelId) {
		this.modelId = modelId;
		this.modelNum = MemberReader.findModelNumberById(modelId);
		this.configBalance = ConfigServiceHelper.getAdjustBalance(modelId);
	}
	
	/**
	 * Lazy loader for useBalanceDims; code inside this class reads the dimensions only through
	 * this method so the field is never used before it is filled.
	 */
	private List<Dimension> getUseBalanceDims() {
		if(this.useBalanceDims == null) {
			this.useBalanceDims = AdjustOperationHelper.getUseBalanceDims(modelId);
		}
		return useBalanceDims;
	}
	
	/**
	 * 是否计算当前行
	 * 
	 * @param isMuiltCurrency
	 * @param indexmap
	 * @param effectiveSheet
	 * @param rowIndex
	 * @return
	 */
	private boolean isCalcCurrentRow(boolean isMuiltCurrency, Map<String, Integer> indexmap, Sheet effectiveSheet, int rowIndex) {
		/**过滤数据重分录**/
		Cell entrySourceCell = effectiveSheet.getCell(rowIndex, indexmap.get("entrysource"));
		// Rows whose entry source is in the link list are left out of the totals. They still join
		// their group's row list in the caller.
		if(EntrySourceEnum.getLinkList().contains(entrySourceCell.getValue())) {
			return false;
		}
		
		/**如果开启多币种调整，差损行不计入合计逻辑**/
		if(isMuiltCurrency) {
			// A multi-currency sheet without an entryrowtype column has no way to mark difference
			// rows, so every row counts.
			if(!indexmap.containsKey("entryrowtype")) return true;
			int entryRowTypeColIndex = indexmap.get("entryrowtype");
			Cell cell = effectiveSheet.getCell(rowIndex,entryRowTypeColIndex);
			// A null or empty row-type cell is read as 0 before the difference-row test; a
			// non-numeric text would make parseInt throw.
			Integer rowTypeCol = cell.getValue() == null ? 0 : Integer.parseInt(StringUtils.isEmpty(cell.getValue().toString())?"0":cell.getValue().toString());
			return !AdjustConvertUtil.getDiffTest().test(rowTypeCol);
		}
		return true;
	}
	
	/**
	 * 构建坐标索引缓存
	 * @param effectiveSheet
	 * @return
	 */
	public static Map<String, Integer> createOrGetIndexMap(Sheet effectiveSheet) {
		// Builds a fresh map on every call and does not cache it.
		Map<String, Integer> indexMap = new HashMap<>(16);
		/*从第0行中获取编辑模型的信息*/
		for(int i = 0;i < effectiveSheet.getMaxColumnCount();i++) {
			Cell cell = effectiveSheet.getCell(0, i);
			if(cell != null && cell.getUserObject("entitysign") != null) {
				String sign = (String) cell.getUserObject("entitysign");
				
				// Columns whose sign starts with "bcm_", other than "bcm_mergenode", are keyed by
				// the number of the cell's first dimension, for example a dimension number such as
				// "Entity". Every other column is keyed by the sign itself, such as "debit" or
				// "groupnum".
				if(StringUtils.isNotEmpty(sign) && sign.startsWith("bcm_") && !"bcm_mergenode".equals(sign)) {
					indexMap.put(cell.getDimension(0).getNumber(), i);
				} else {
					indexMap.put(sign, i);
				}
			}
		}
		return indexMap;
	}
	
	/**
	 * 调整表（调整单或者调整事项）校验
	 * 
	 * @param adjustModel
	 * @param effectiveSheet
	 * @param effectRow
	 * @return
	 */
	public Map<String, AdjustBalanceCheckModel> checkAdjustBalance(boolean isMuiltCurrency, AdjustModel adjustModel, Sheet effectiveSheet, List<Integer> effectRow) {
		// Delegates using the balance type stored on the adjust model.
		return checkAdjustBalance(isMuiltCurrency, adjustModel.getBalancetype(), adjustModel, effectiveSheet, effectRow);
	}
	
	/**
	 * 调整表（调整单或者调整事项）校验
	 * 
	 * @param adjustModel
	 * @param effectiveSheet
	 * @param effectRow
	 * @return
	 */
	@SuppressWarnings("rawtypes")
	public Map<String, AdjustBalanceCheckModel> checkAdjustBalance(boolean isMuiltCurrency, int balanceType, AdjustModel adjustModel, Sheet effectiveSheet, List<Integer> effectRow) {
		/** 不平衡调整 **/
		if(BalanceTypeEnum.UNBALANCE.getIndex() == balanceType) {
			// Unbalanced adjustments are not checked, so callers get an empty map and treat it as
			// balanced.
			return Collections.emptyMap();
		}
		
		Map<String, Integer> orGetIndexMap = createOrGetIndexMap(effectiveSheet);
		// Collects each balance dimension that has its own sheet column, mapped to that column
		// index, for the per-row sign check below.
		Map<String, Integer> dimNumIndexs = new HashMap<>(getUseBalanceDims().size());
		
		int balanceDiff = 0;
		StringBuilder comformulaMsg = new StringBuilder();
		
		boolean dimCheck = true;
		for(Dimension dim : getUseBalanceDims()) {
			Integer col = orGetIndexMap.get(dim.getNumber());
			if(col != null) {
				dimNumIndexs.put(dim.getNumber(), col);
				continue;
			}
			// A balance dimension with no sheet column must come from the adjust model's common
			// (header) dimensions. Its member then applies to every row, so its sign flip is
			// folded into balanceDiff once.
			CommDimensionEntry comdim = adjustModel.getCommDimensionEntries().stream().filter(com -> com.getDimension().getId() == dim.getId()).findFirst().orElseGet(() -> null);
			if(comdim != null && comdim.getMember() != null) {
				IDNumberTreeNode node = MemberReader.findMemberById(modelNum, dim.getEntity(), Long.valueOf(comdim.getMember().getId()));
				if(node != IDNumberTreeNode.NotFoundTreeNode) {
					if(isSetDimBalanceRedirect(node)) {
						// XOR with 0xFFFFFFFF toggles the value between 0 and -1. For example, two
						// flagged members give 0 → -1 → 0, so amounts keep their sign, while three
						// give -1 and amounts are negated.
						balanceDiff ^= 0xFFFFFFFF;
						if(isDebug) {
							comformulaMsg.append("[").append(node.getDimNumber()).append("@").append(node.getNumber()).append("=-1]*");
						}
					}
					continue;
				}
			}
			// Reached when a dimension is neither a column nor a resolvable common-dimension
			// member. Every group created afterwards starts with its default balance set to false.
			dimCheck = false;
		}

		boolean isBalance = BalanceTypeEnum.BALANCE.getIndex() == adjustModel.getBalancetype();
		// The group column is chosen from the adjust model's own balance type, not from the
		// balanceType parameter: groupnum for BALANCE, otherwise the Entity column.
		Integer groupBalanceIndex = orGetIndexMap.get(isBalance ? "groupnum" : "Entity");
		
		// Multi-currency adjustments are checked on the amounts before conversion.
		Integer creditIndex = orGetIndexMap.get(isMuiltCurrency ? "cvtbeforecredit":"credit");
		Integer debitIndex = orGetIndexMap.get(isMuiltCurrency ? "cvtbeforedebit":"debit");
		
		Map<String, AdjustBalanceCheckModel> groupRowsMap = new HashMap<>(16);
		List<String> collectDimMsgs = new ArrayList<>(10);
		
		if(CollectionUtils.isNotEmpty(effectRow)) {
			
			for(Integer rowIndex : effectRow) {
				Cell groupCell = effectiveSheet.getCell(rowIndex, groupBalanceIndex);
				// An empty group cell gives the key "". Otherwise the key is the cell text for
				// group-number grouping or the entity member number for organisation grouping.
				String groupkey = groupCell.getValue() == null ? "" : isBalance ? groupCell.getValue().toString() : (String)groupCell.getUserObject("membnumber");
				AdjustBalanceCheckModel adjustBalanceResult = groupRowsMap.get(groupkey);
				if(adjustBalanceResult == null) {
					adjustBalanceResult = new AdjustBalanceCheckModel(groupkey);
					adjustBalanceResult.setDefualtBalance(dimCheck);
					groupRowsMap.put(groupkey, adjustBalanceResult);
				}
				
				if(isDebug && StringUtils.isNotEmpty(comformulaMsg.toString())) {
					// Adds the header-level formula text without its trailing "*" so it can be
					// joined with this row's own flags.
					collectDimMsgs.add(comformulaMsg.substring(0, comformulaMsg.length() - 1));
				}
				
				if(isCalcCurrentRow(isMuiltCurrency, orGetIndexMap, effectiveSheet, rowIndex)) {
					Cell debitCell = effectiveSheet.getCell(rowIndex, debitIndex);
					// A non-BigDecimal cell value, including an empty cell, counts as zero.
					BigDecimal debtor = debitCell.getValue() instanceof BigDecimal ? (BigDecimal) debitCell.getValue() : BigDecimal.ZERO;
					
					Cell creditCell = effectiveSheet.getCell(rowIndex, creditIndex);
					BigDecimal lender = creditCell.getValue() instanceof BigDecimal ? (BigDecimal) creditCell.getValue() : BigDecimal.ZERO;
					
					// Each row starts from the header-level sign state and is then toggled by its
					// own column members.
					int balanceVal = balanceDiff;
					for(Map.Entry<String, Integer> dim : dimNumIndexs.entrySet()) {
						Cell nodeCell = effectiveSheet.getCell(rowIndex, dim.getValue());
						String number = nodeCell != null ? (String)nodeCell.getUserObject("membnumber") : null;
						IDNumberTreeNode node;
						// A missing or unknown member on any balance column marks the whole group
						// as incomplete and stops the sign check for this row. The amounts are
						// still added using the sign state reached so far.
						if(StringUtils.isNotEmpty(number) && (node = MemberReader.findMemberByNumber(modelNum, dim.getKey(), number)) != IDNumberTreeNode.NotFoundTreeNode) {
							if(isSetDimBalanceRedirect(node)) {
								balanceVal ^= 0xFFFFFFFF;
								if(isDebug) {
									collectDimMsgs.add("[" + node.getDimNumber() + "@" + node.getNumber() + "=-1]");
								}
							}
						} else {
							adjustBalanceResult.setDefualtBalance(false);
							break;
						}
					}
					
					if(isDebug) {
						String join = String.join("*", collectDimMsgs);
						if(StringUtils.isNotEmpty(join)) {
							join = join + "*";
						}
						if(debtor != null && !debtor.equals(BigDecimal.ZERO)) {
							adjustBalanceResult.addDebitFormula(join + debtor.stripTrailingZeros().toPlainString());
						}
						if(lender != null && !lender.equals(BigDecimal.ZERO)) {
							adjustBalanceResult.addCreditFormula(join + lender.stripTrailingZeros().toPlainString());
						}
						collectDimMsgs.clear();
					}

					// -1 means an odd number of flagged members across header and row, so debit
					// and credit are negated before being added.
					if(balanceVal == -1) {
						debtor = negate(debtor);
						lender = negate(lender);
					}
					
					adjustBalanceResult.setDebitSum(debtor);
					adjustBalanceResult.setCreditSum(lender);
				}
				
				// The row index is recorded for every effect row, including rows that
				// isCalcCurrentRow skipped for totals.
				adjustBalanceResult.getRows().add(rowIndex);
			}
		}

		return groupRowsMap;
	}

	/**
	 * Null is returned unchanged. Skipping the ZERO constant gives the same result because
	 * negating zero yields zero.
	 */
	private BigDecimal negate(BigDecimal v) {
		if(v != null && v != BigDecimal.ZERO) {
			v = v.negate();
		}
		return v;
	}

	private boolean isSetDimBalanceRedirect(IDNumberTreeNode node) {
		// Only a Boolean true in the member's baldirection property counts as a flipped balance
		// direction; null or false does not.
		Boolean baldirection = (Boolean) node.getProperty("baldirection");
		if(baldirection != null && baldirection) {
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}
	
	/**
	 * 调整表（调整单或者调整事项）校验
	 * 
	 * @param adjust
	 * @param adjustDatas
	 * @return
	 */
	public Map<String, AdjustBalanceCheckModel> checkAdjustBalance(DynamicObject adjust, Collection<DynamicObject> adjustDatas) {
		// An adjustment counts as multi-currency when its flag is set or it has a non-zero
		// pre-conversion currency id.
		boolean isMuiltCurrency = adjust.getBoolean("multiplecurrency") || DynUtils.getBaseId(adjust, "cvtbeforecurrency") != 0;
		BalanceTypeEnum balanceType = BalanceTypeEnum.getEnumByIndex(adjust.getInt("balancetype"));
		
		return checkAdjustBalance(isMuiltCurrency, balanceType, adjustDatas);
	}
	
	/**
	 * 调整表校验
	 * 
	 * @param isMuiltCurrency
	 * @param balanceTypeEnum
	 * @param adjustDatas
	 * @return
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private Map<String, AdjustBalanceCheckModel> checkAdjustBalance(boolean isMuiltCurrency, BalanceTypeEnum balanceTypeEnum, Collection<DynamicObject> adjustDatas) {
		/** 不平衡调整 **/
		if(BalanceTypeEnum.UNBALANCE == balanceTypeEnum) {
			return Collections.emptyMap();
		}
		
		// BALANCE groups by group number; any other checked type, such as BALANCEWITHORG, groups
		// by entity number.
		boolean isBalance = BalanceTypeEnum.BALANCE == balanceTypeEnum;

		String creditIndex = isMuiltCurrency ? "cvtbeforecredit":"credit";
		String debitIndex = isMuiltCurrency ? "cvtbeforedebit":"debit";
		
		Map<String, AdjustBalanceCheckModel> groupRowsMap = new HashMap<>(16);
		List<String> collectDimMsgs = new ArrayList<>(10);

		for (DynamicObject adjustData : adjustDatas) {
			/**是否计算当前行**/
			if(!adjustData.getBoolean("isdefaultcurrency") 
					|| AdjustConvertUtil.getDiffTest().test(adjustData.getInt("entryrowtype")) 
					|| EntrySourceEnum.getLinkList().contains(adjustData.getInt("entrysource"))) {
				// Non-default-currency rows, difference rows and link-source rows are skipped and
				// do not appear in any group's rows.
				continue;
			}
			String groupkey;
			if(isBalance) {
				groupkey = adjustData.getString("groupnum");
			}else {
				Long entity = DynUtils.getBaseId(adjustData, "entity");
				groupkey = MemberReader.findEntityMemberById(Long.valueOf(modelId), entity).getNumber();
			}

			// Null and empty group keys share the "" group.
			AdjustBalanceCheckModel adjustBalanceResult = groupRowsMap.computeIfAbsent(StringUtils.isEmpty(groupkey) ? "" : groupkey,
					k -> new AdjustBalanceCheckModel<DynamicObject>(k));
			
			BigDecimal debtor = adjustData.getBigDecimal(debitIndex);
			BigDecimal lender = adjustData.getBigDecimal(creditIndex);
			
			int balanceVal = 0;
			for(Dimension dim : getUseBalanceDims()){
				// Each balance dimension is read from the data row's field mapped for that
				// dimension. There are no header-level members here, so the sign state starts at
				// 0.
				Long baseId = DynUtils.getBaseId(adjustData, dim.getFieldmapped());
				IDNumberTreeNode node = MemberReader.findMemberById(modelNum, dim.getEntity(), baseId);
				if(node == IDNumberTreeNode.NotFoundTreeNode) {
					// An unresolved member marks the group incomplete and stops the sign check, as
					// in the sheet-based variant.
					adjustBalanceResult.setDefualtBalance(false);
					break;
				}
				
				if(isSetDimBalanceRedirect(node)) {
					balanceVal ^= 0xFFFFFFFF;
					if(isDebug) {
						collectDimMsgs.add("[" + node.getDimNumber() + "@" + node.getNumber() + "=-1]");
					}
				}
			}
			
			if(isDebug) {
				String join = String.join("*", collectDimMsgs);
				if(StringUtils.isNotEmpty(join)) {
					join = join + "*";
				}
				// compareTo treats zeros of any scale, such as 0.00, as zero, so no formula entry
				// is added for them.
				if(debtor != null && debtor.compareTo(BigDecimal.ZERO) != 0) {
					adjustBalanceResult.addDebitFormula(join + debtor.stripTrailingZeros().toPlainString());
				}
				if(lender != null && lender.compareTo(BigDecimal.ZERO) != 0) {
					adjustBalanceResult.addCreditFormula(join + lender.stripTrailingZeros().toPlainString());
				}
				collectDimMsgs.clear();
			}

			if(balanceVal == -1) {
				debtor = negate(debtor);
				lender = negate(lender);
			}
			adjustBalanceResult.setDebitSum(debtor);
			adjustBalanceResult.setCreditSum(lender);
			
			adjustBalanceResult.getRows().add(adjustData);
		}
		return groupRowsMap;
	}
	
	/**
	 * 判断是否需要修改金额符号
	 * 
	 * @param adjustData
	 * @return
	 */
	private boolean getAdjustDataRowRedirectIsNegate(DynamicObject adjustData) {
		// Applies the same XOR parity rule as the check methods. For example, one flagged member
		// out of three gives -1, so the method returns true.
		int balanceVal = 0;
		for(Dimension dim : getUseBalanceDims()){
			Long baseId = DynUtils.getBaseId(adjustData, dim.getFieldmapped());
			IDNumberTreeNode node = MemberReader.findMemberById(modelNum, dim.getEntity(), baseId);
			if(node == IDNumberTreeNode.NotFoundTreeNode) {
				// An unresolved member means no negation at all, unlike the check methods, which
				// keep the partial sign state.
				return false;
			}
			if(isSetDimBalanceRedirect(node)) {
				balanceVal ^= 0xFFFFFFFF;
			}
		}
		return balanceVal == -1;
	}
	
	/**
	 * 按维度余额方向反向设置数据金额
	 * 
	 * @param isMultiplecurrency
	 * @param adjustData
	 */
	public void resetAdjustDataMoneyRedirect(boolean isMultiplecurrency, DynamicObject adjustData) {
		// Negating all three amount fields keeps them consistent. Calling this twice on the same
		// row restores the original signs.
		if(getAdjustDataRowRedirectIsNegate(adjustData)) {
			if(isMultiplecurrency) {
				adjustData.set("cvtbeforedebit", negate(adjustData.getBigDecimal("cvtbeforedebit")));
				adjustData.set("cvtbeforecredit", negate(adjustData.getBigDecimal("cvtbeforecredit")));
				adjustData.set("cvtbeforesummoney", negate(adjustData.getBigDecimal("cvtbeforesummoney")));
			} else {
				adjustData.set("debit", negate(adjustData.getBigDecimal("debit")));
				adjustData.set("credit", negate(adjustData.getBigDecimal("credit")));
				adjustData.set("summoney", negate(adjustData.getBigDecimal("summoney")));
			}
		} 
	}
	
	/**
	 * Single-currency shortcut: flips debit, credit and summoney.
	 */
	public void resetAdjustDataMoneyRedirect(DynamicObject adjustData) {
		resetAdjustDataMoneyRedirect(false, adjustData);
	}
	
	/**
	 * 获取调整表（调整单或者调整事项）不平衡行信息
	 * 
	 * @param balanceTypeEnum
	 * @param map
	 * @return
	 */
	public List<String> getNonBalanceDataWithInfo(BalanceTypeEnum balanceTypeEnum, Map<String, AdjustBalanceCheckModel> map) {
		List<String> list = new ArrayList<>(10);
		// The group label reads as organisation group for BALANCEWITHORG and as group number for
		// every other type.
		String groupName = balanceTypeEnum == BalanceTypeEnum.BALANCEWITHORG ? ResManager.loadKDString("组织分组","AdjustBalanceCheckService_1", "fi-bcm-business", new Object[0]) : ResManager.loadKDString("分组号","AdjustBalanceCheckService_2", "fi-bcm-business", new Object[0]);
		String msg = ResManager.loadKDString("%1$s %2$s，借方金额%3$s，贷方金额%4$s，借贷差额%5$s，不平衡校验请检查；", "AdjustBalanceCheckService_3", "fi-bcm-business", new Object[0]);
		map.forEach((k, v) -> {
			if (!v.isDataBalance(configBalance)) {
				String groupKey = v.getGroupKey();
				String msgFormat;
				// Complete groups report their debit and credit sums and the difference. Groups
				// with missing dimension members get a message saying the change type and custom
				// dimensions are incomplete instead.
				if(v.isDefualtBalance()) {
					String debitSum = v.getDebitSum().stripTrailingZeros().toPlainString();
					String creditSum = v.getCreditSum().stripTrailingZeros().toPlainString();
					String debitSubCreditAbsSum = v.getDebitSubCreditWithAbs();
					msgFormat = String.format(msg, groupName, groupKey, debitSum, creditSum, debitSubCreditAbsSum);
				} else {
					msgFormat = String.format(ResManager.loadKDString("%1$s %2$s变动类型和自定义维度不完整，不平衡校验请检查；", "AdjustBalanceCheckService_4", "fi-bcm-business", new Object[0]), groupName, groupKey);
				}
				// The compute formula is appended, and it is filled only when debug logging was on
				// during the check.
				list.add(msgFormat + v.getComputeFormula());
			}
		});
		return list;
	}
	
	public BigDecimal getConfigBalance() {
		return configBalance;
	}

	/**
	 * 调整是否平衡
	 * 
	 * @param adjust
	 * @param adjustDatas
	 * @return
	 */
	public boolean isBalance(DynamicObject adjust, Collection<DynamicObject> adjustDatas) {
		Collection<AdjustBalanceCheckModel> values = checkAdjustBalance(adjust, adjustDatas).values();
		// No groups, which includes any unbalanced-type adjustment, counts as balanced.
		return values.isEmpty() || values.stream().allMatch(e -> e.isDataBalance(configBalance));
	}
	
	public void computeIfNoBalance(DynamicObject adjust, Collection<DynamicObject> adjustDatas, Consumer<AdjustBalanceCheckModel> consumer) {
		BalanceTypeEnum balanceType = BalanceTypeEnum.getEnumByIndex(adjust.getInt("balancetype"));
		// Uses the adjustment's stored balance type and discards whether any group was unbalanced.
		computeIfNoBalance(balanceType, adjust, adjustDatas, consumer);
	}
	
	/**
	 * The caller's balance type overrides the one stored on the adjustment. The consumer is called
	 * once per failing group, and the return value says whether any group failed.
	 */
	public boolean computeIfNoBalance(BalanceTypeEnum balanceType, DynamicObject adjust, Collection<DynamicObject> adjustDatas, Consumer<AdjustBalanceCheckModel> consumer) {
		boolean isMuiltCurrency = adjust.getBoolean("multiplecurrency") || DynUtils.getBaseId(adjust, "cvtbeforecurrency") != 0;
		
		Map<String, AdjustBalanceCheckModel> adjustBalanceCheckModelMap = checkAdjustBalance(isMuiltCurrency, balanceType, adjustDatas);
		boolean isNoBalance = false;
		for (Map.Entry<String, AdjustBalanceCheckModel> entry : adjustBalanceCheckModelMap.entrySet()) {
			if (!entry.getValue().isDataBalance(configBalance)) {
				isNoBalance = true;
				consumer.accept(entry.getValue());
			}
		}
		return isNoBalance;
	}
	
}
