/*
 * Decides, cell by cell, whether a dimension combination is blocked because it targets a summary
 * or label member, a consolidating entity node or an exchange-rate organization; doCheckSingle
 * returns true to block. doPrePareData runs first: it loads the redirect table from the thread
 * cache, rewrites redirected fixed members, and sets the fixed-dimension flags that the later
 * checks read. beforeCheckSingle collects entity numbers, and createOrgIsExchangeRateOrg queries
 * them only once, so entities collected after that query are not looked up. Member facts are
 * cached per thread. Several exceptions reopen a consolidating entity node for input depending on
 * process, audit trail and change type.
 */
package kd.fi.bcm.business.bizstatus.access;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.business.bizstatus.model.QueryStatusCommandInfo;
import kd.fi.bcm.business.report.cache.NoPluginCache;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.util.AssoStorageMemUtil;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.formplugin.report.cache.DataTypeAcctCacheInfo;
import kd.fi.bcm.formplugin.util.CellDataTypeUtil;

/**
 * Description: 不可录入末级，含合并上级
 *
 */
@SuppressWarnings("rawtypes")
public class NotDetailedLabelBizAccess extends AbstractBizStatusAccess {

	/**
	 * 取数公式行列指定的过滤成员，并且指定的是汇总或标签
	 */
	private boolean isNotDetailedLabelForFix = false;
	/**
	 * 固定维度中是否指定了组织维
	 */
	private boolean isOrgInFix = false;
	/**
	 * 实体维度定死了一个明细合并节点
	 */
	private boolean isNotLabelAndMergeOrg = false;
	/**
	 * Entity numbers gathered from the fixed dimension or from each cell; any part before an
	 * underscore is dropped when they are queried as exchange-rate organizations.
	 */
	private Set<String> orgNumbers = new HashSet<>(4);
	/**
	 * Page cache handed to CellDataTypeUtil when the cell data type decides whether an
	 * input-entity node is open.
	 */
	private IPageCache cache = new NoPluginCache();
	/**
	 * Null until createOrgIsExchangeRateOrg first runs, then the collected entity numbers flagged
	 * as exchange-rate organizations in the model.
	 */
	private Set<String> exchangeRateOrgInfo;
	/**
	 * The same map instance is passed to CellDataTypeUtil for every cell, so whatever it stores is
	 * kept across checks.
	 */
	Map<String, DataTypeAcctCacheInfo> datatypemap = new HashMap<>(16);
	/**
	 * Model parameter read once in the constructor; when true, EIRpt cells with an input audit
	 * trail skip the consolidating-node control.
	 */
	private boolean isConInput = false;
	/**
	 * 被重定向的成员表格
	 */
	private Table<String,String,String> assoMembs;
	public NotDetailedLabelBizAccess(BizStatusContext ctx) {
		super(ctx);
		isConInput = ConfigServiceHelper.getBoolParam(_ctx.getQueryCommandInfo().getModelNumber(), "isConInput");

	}

	@Override
	protected void doPrePareData() {
		QueryStatusCommandInfo queryCommandInfo = _ctx.getQueryCommandInfo();
		// This map from the query command is changed in place below when a fixed member has a
		// redirect.
		Map<String, String> fixDimension = queryCommandInfo.getFixDimension();
		// 取数公式 如果指定了定死维度
		if (fixDimension.containsKey(DimTypesEnum.ENTITY.getNumber())) {
			// 取数公式 如果指定了实体并且是汇总，则直接不符合条件
			if (DimTypesEnum.ENTITY.getNumber().equals(getMemberFromFixDim(DimTypesEnum.ENTITY.getNumber()).getNumber())) {
				isNotDetailedLabelForFix = true;
				// Execution continues after this call, so the redirect and flag steps below still
				// run.
				stopPreData();
			} else {
				// 如果有组织维
				isOrgInFix = true;
				// The fixed entity is recorded so that the exchange-rate query covers it.
				orgNumbers.add(fixDimension.get(DimTypesEnum.ENTITY.getNumber()));
			}
		}
		// 取数公式 如果行或者列有实体
		if (_ctx.isCommonDimsIncludeDim(DimTypesEnum.ENTITY.getNumber())) {
			// 如果是调整表 是以Account为否调整

				if(isAdjust()){
					//获得没有依赖公司上下文的所有替换成员
					assoMembs =(Table<String, String, String>) ThreadCache.get("assoMembInModel"+getModelId(),()->{
						return AssoStorageMemUtil.getAllAssoMembersExcludeOrg(_ctx.getQueryCommandInfo().getModelNumber(),null
								);});
				}else{
						// The second element of the entity's common-dimension array holds the
						// company member, which is resolved to its number in the model and cached
						// per thread under that value.
						String par_sonNum = (String) ((Object[]) _ctx.getQueryCommandInfo().getCommonDims()
								.get(DimTypesEnum.ENTITY.getNumber()))[1];//公司
						String orgRealNum =(String)ThreadCache.get("on"+par_sonNum,()->{
							return MemberReader.findMemberByNumber(_ctx.getQueryCommandInfo().getModelNumber(), DimTypesEnum.ENTITY.getNumber(), par_sonNum).getNumber();
						});

						// Tested on the fixed values before they are redirected below; only the
						// CWP audit trail together with the ERAdj process selects the full table.
						boolean isCWP ="CWP".equals(fixDimension.get(DimTypesEnum.AUDITTRIAL.getNumber()))&&
								"ERAdj".equals(fixDimension.get(DimTypesEnum.PROCESS.getNumber()));
						if(isCWP){//同公司下的CWP不重定向
							// The CWP branch keeps the full table, including org-level redirects,
							// under its own key, so it is never mixed with the org-excluded tables
							// cached by the other branches in this thread.
							ThreadCache.remove("assoMembAllInModel"+getModelId());
							assoMembs=(Table<String, String, String>)ThreadCache.get("assoMembAllInModel"+ getModelId(), () -> {
								return AssoStorageMemUtil.getAllAssoMembers(_ctx.getQueryCommandInfo().getModelNumber());

							});
						}else{
							// This table is cached per entity, apart from the tables of the CWP
							// branch and the adjust branch.
							assoMembs=(Table<String, String, String>)ThreadCache.get("assoMembInModel"+ getModelId()+"_"+orgRealNum, () -> {
								return AssoStorageMemUtil.getAllAssoMembersExcludeOrg(_ctx.getQueryCommandInfo().getModelNumber(),orgRealNum);
							});
						}
				}
				//对定死维度使用重定向穿透
					for (Map.Entry<String, String> dim2Memb : fixDimension.entrySet()) {
						// For dimension D, a fixed member M that has a redirect M2 is replaced by
						// M2 before the leaf and label tests.
						if (assoMembs.contains(dim2Memb.getKey(), dim2Memb.getValue())) {
							fixDimension.put(dim2Memb.getKey(), assoMembs.get(dim2Memb.getKey(), dim2Memb.getValue()));
						}
					}
			} else {
				// Without entity in the rows or columns no redirects apply, and an empty table
				// lets the lookups below run without null checks.
				assoMembs =  HashBasedTable.create();
			}

		if (isOrgInFix) {
			// 如果有组织维，组织维以外的维度不可控制汇总或标签
			isNotDetailedLabelForFix = fixDimension.entrySet().stream().filter(f -> {
				return !DimTypesEnum.ENTITY.getNumber().equals(f.getKey());
			}).anyMatch(f -> {
				return isLeafOrLabel(f.getKey(), f.getValue());
			});
			// 判断是否能录入单括的合并末级，不可直接不符合条件
			isNotLabelAndMergeOrg = isNoLableAndMergeEntity(DimTypesEnum.ENTITY.getNumber(),
					fixDimension.get(DimTypesEnum.ENTITY.getNumber()));
		} else {
			// 如果没有组织维，那所有维度不可控制汇总或标签，不可直接不符合条件
			isNotDetailedLabelForFix = fixDimension.entrySet().stream()
					.anyMatch(f -> isLeafOrLabel(f.getKey(), f.getValue()));
		}

	}

	@Override
	public void beforeCheckSingle(Map<String, String> comb) {
		// Only when no entity is fixed and the fixed members passed, since otherwise the fixed
		// entity is already recorded or every cell is blocked anyway.
		if (!isNotDetailedLabelForFix && !isOrgInFix) {
			orgNumbers.add(comb.get(DimTypesEnum.ENTITY.getNumber()));
		}
	}

	@Override
	protected boolean doCheckSingle(Map<String, String> comb) {
		// 如果取数公式指定的汇总或者标签，直接不符合条件
		// DimensionFormula中如果定死了实体维并且实体维度是汇总
		if (isNotDetailedLabelForFix || isOrgInFixAndExchangeRateOrg()) {
			return true;
		}
		// Row and column dimensions are those missing from the fixed map; null members are dropped
		// because Collectors.toMap rejects null values.
		Map<String, String> fixDimension = getFixDimension();
		// 然后行列维度中有汇总，返回不符合条件
		Map<String, String> rowColDimension = comb.entrySet().stream()
				.filter(c -> !fixDimension.containsKey(c.getKey()) && c.getValue() != null)
				.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
		// 是否有组织维,行列检查时 以组织维为汇总或末级没有标签时，不可回到一级直接判断是否汇总成员
		boolean isNotDetailedLabelForRowCol;
		if (isOrgInFix) {
			// With a fixed entity, every row or column dimension except Extends is tested,
			// including the entity.
			isNotDetailedLabelForRowCol = rowColDimension.entrySet().stream().anyMatch(rc -> {
				if (rc.getKey().equals("Extends")) {
					return false;
				}
				return isLeafOrLabel(rc.getKey(), rc.getValue());
			});
		} else {
			// Without a fixed entity, the entity is skipped here and left to the later steps,
			// which may reopen a consolidating node.
			isNotDetailedLabelForRowCol = rowColDimension.entrySet().stream().anyMatch(
					rc -> !DimTypesEnum.ENTITY.getNumber().equals(rc.getKey()) && isLeafOrLabel(rc.getKey(), rc.getValue()));
		}
		// 行列 有汇总 ，直接不符合条件
		if (isNotDetailedLabelForRowCol) {
			return true;
		}

		// 是否在汇率组织中
		createOrgIsExchangeRateOrg();
		// createOrgIsExchangeRateOrg above loads the set only on its first call, from the entities
		// collected up to then.
		String orgNumber = comb.get(DimTypesEnum.ENTITY.getNumber());
		boolean isExchangeRateOrg = isExchangeRateOrg(orgNumber);
		if (isExchangeRateOrg) {
			return true;
		}

		// Recomputed for each cell when the entity varies, so the field holds the flag for the
		// current cell only.
		if (!isOrgInFix) {
			// 判断是否能录入单括的合并末级，不可直接不符合条件
			isNotLabelAndMergeOrg = isNoLableAndMergeEntity(DimTypesEnum.ENTITY.getNumber(),
					comb.get(DimTypesEnum.ENTITY.getNumber()));
		}

		// Process and audit trail are redirected before the exceptions below; specialCtController
		// reads the unredirected values from comb.
		String processNumber = comb.get(DimTypesEnum.PROCESS.getNumber());
		String at =  comb.get(DimTypesEnum.AUDITTRIAL.getNumber());
		
		//使用重定向穿透
		if(assoMembs.contains(DimTypesEnum.PROCESS.getNumber(), processNumber)) {
			processNumber=assoMembs.get(DimTypesEnum.PROCESS.getNumber(), processNumber);
		}
		if(assoMembs.contains(DimTypesEnum.AUDITTRIAL.getNumber(), at)) {
			at=assoMembs.get(DimTypesEnum.AUDITTRIAL.getNumber(), at);
		}
		
		//流程是汇率审计调整，审计试图CWP，实体下的末级明细合并节点可以录入数据
		if((("CSTE".equals(processNumber)) || _ctx.getEffCombChecker().getAtCWPNums().contains(at))) {
			// A consolidating entity node is open under process CSTE or a CWP audit trail; other
			// entities fall through to the remaining tests.
			if(isNotLabelAndMergeOrg) {
				return false;
			}
		}
		
		// 如果能录入一旦录入单括末级
		if (isNotLabelAndMergeOrg && specialCtController(comb)) {
			return false;
		}
		// 如果是对内抵销表 个别报表录入  则不对单括合并号做控制
		if (("EIRpt").equals(processNumber) && _ctx.getEffCombChecker().getAtInputNums().contains(at) && isConInput) {
			return false;
		}
		// 个别报表录入的单括合并节点
		if (("EIRpt").equals(processNumber) && _ctx.getEffCombChecker().getAtInputNums().contains(at)
				&& isNotLabelAndMergeOrg) {
			// 如果合并维上指定了非合并成员
			if (isAllowEntryForMergeEntity(comb))
				return false;
			//获取单元格的数据类型，如果是文本或者日期类型，则不做末级控制
			DataTypeEnum cellDataType = CellDataTypeUtil.getCellDataType(getModelId(), cache, comb, datatypemap);
			if (cellDataType == DataTypeEnum.TXT || cellDataType == DataTypeEnum.DATETP) {
				return false;
			}
			// A consolidating node under individual-report input is blocked for any other data
			// type.
			return true;

		} else {
			// 如果判断是汇总或者标签，返回不符合条件
			return isLeafOrLabel(DimTypesEnum.ENTITY.getNumber(), comb.get(DimTypesEnum.ENTITY.getNumber()));
		}
	}

	/**
	 *行列检查时，如果合并维上指定了非合并成员，则可录入单括成员
	 * 例如，在行列中配置了科目维为非合并维，则可以录入
	 */
	private boolean isAllowEntryForMergeEntity(Map<String, String> comb) {
		// True as soon as any merge dimension holds one of its no-merge members; change-type
		// members in the own-logic set never count.
		return comb.entrySet().stream().anyMatch(e->{
			String dimNum =e.getKey();
			String memNum =e.getValue();
			//内部统收ct下的no logic处理的单独检查
			if(DimTypesEnum.CHANGETYPE.getNumber().equals(dimNum)&&_ctx.getEffCombChecker().getOwnLogicCTMembers().contains(memNum)) return false;
			if(DimEntityNumEnum.isMergeDim(DimEntityNumEnum.getEntieyNumByNumber(dimNum))){
				return MemberReader.getNoMergeMembers(_ctx.getQueryCommandInfo().getModelNumber(), dimNum).contains(memNum);
			}
			return false;
		});
	}
	//CT为BFLY,BBOY01或特殊变动类型时，在指定流程和审计线索下放开
	private  boolean specialCtController(Map<String, String> comb){
		String processNumber = comb.get(DimTypesEnum.PROCESS.getNumber());
		String atNumber = comb.get(DimTypesEnum.AUDITTRIAL.getNumber());
		String ctNumber = comb.get(DimTypesEnum.CHANGETYPE.getNumber());
		// Example: change type BFLY with process IRpt and audit trail EntityInput returns true;
		// the same change type with process ERAdj needs audit trail CWP.
		Set<String> ctSet=new HashSet(16);
		ctSet.add("BFLY");
		ctSet.add("BBOY01");

		ctSet.addAll(_ctx.getEffCombChecker().getSpecialCTNumbers());
		List<String> processList = Arrays.asList("EIRpt","IRpt");
		if(ctSet.contains(ctNumber)){
			if((processList.contains(processNumber)&&"EntityInput".equals(atNumber))||("ERAdj".equals(processNumber)&&"CWP".equals(atNumber))){
				return true;
			}
		}
		return false;
	}

	/**
	 * 如果取数公式指定了实体并且在汇率组织中
	 */
	private boolean isOrgInFixAndExchangeRateOrg() {
		if (isOrgInFix) {
			createOrgIsExchangeRateOrg();
			Map<String, String> fixDimension = getFixDimension();
			return isExchangeRateOrg(fixDimension.get(DimTypesEnum.ENTITY.getNumber()));
		}
		return false;
	}

	/**
	 * 判断成员是否不是标签并且不是末级
	 */
	protected boolean isNoLableAndMergeEntity(String dimNum, String memNum) {
		// True for a non-leaf member that is not a label, a consolidating node that stores data;
		// cached per thread by dimension and member.
		return (boolean) BcmThreadCache.get("isNoLableAndMergeEntity_",dimNum,memNum,
				() ->
		{
			IDNumberTreeNode member = getMember(dimNum, memNum);
			return StorageTypeEnum.LABEL != member.getStorageType() && !member.isLeaf();
		});
	}

	// 获取是否是标签成员或者汇总成员
	public boolean isLeafOrLabel(String dimNumber, String memNum) {
		// Cached per thread under lf plus dimension and member number; the member is looked up
		// through its redirect when one exists, and the result is true for any non-leaf or label
		// member.
		return (boolean)ThreadCache.get("lf"+dimNumber + memNum, () -> {
			IDNumberTreeNode member = getMember(dimNumber, assoMembs.get(dimNumber, memNum) == null?memNum:assoMembs.get(dimNumber, memNum));
			return ((!member.isLeaf()) || (StorageTypeEnum.LABEL == member.getStorageType()));
		});
	}

	/**
	 * 判断是否在汇率计算组织中
	 */
	private boolean isExchangeRateOrg(String OrgNumber) {
		// Example: P01_C01 is checked as C01; only the part between the first and second
		// underscore is used.
		String trueNumber = OrgNumber;
		if (trueNumber.contains("_")) {
			trueNumber = OrgNumber.split("_")[1];
		}
		// Expects createOrgIsExchangeRateOrg to have run, since the set is null before that.
		return exchangeRateOrgInfo.contains(trueNumber);
	}

	/**
	 * 加载已收集实体中属于汇率计算组织的编码
	 */
	private void createOrgIsExchangeRateOrg() {
		// Runs the query only once per instance; entity numbers added to orgNumbers afterwards are
		// never looked up.
		if (exchangeRateOrgInfo == null) {
			exchangeRateOrgInfo = new HashSet<>();
			QFilter qFilter = new QFilter("model", "=", getModelId());
			Set<String> numbers = new HashSet<>(16);
			orgNumbers.stream().forEach(number -> {
				String trueNumber = number;
				if (number.contains("_")) {
					trueNumber = number.split("_")[1];
				}
				numbers.add(trueNumber);
			});
			qFilter.and("number", "in", numbers);
			qFilter.and("isexchangerate", "=", Boolean.TRUE);
			DynamicObjectCollection orgs = QueryServiceHelper.query(SysDimensionEnum.Entity.getMemberTreemodel(),
					"number,isexchangerate", new QFilter[] { qFilter });
			orgs.forEach(org -> {
				exchangeRateOrgInfo.add(org.getString("number"));
			});
		}
	}
	
	@Override
	public int getStatusCode() {
		return BizStatusAccessFactory.StatusCodeEnum.MemberSelfControl.getCode();
	}
	/**
	 * Hook for subclasses: returning true here switches doPrePareData to the table that ignores
	 * the company context.
	 */
	protected boolean isAdjust(){
		return false;
	}

}
