/*
 * Passes redirected members through the other status checks. doPrePareData loads the same
 * thread-cached redirect table as NotDetailedLabelBizAccess: the full table for a fixed CWP audit
 * trail with the ERAdj process, and the org-excluded table otherwise. addOtherAccess keeps the
 * accesses whose status code is listed in BizStatusServer.hasRedirectMember. doCheckSingle builds
 * a copy of the cell with every redirected member replaced, runs that copy through those accesses,
 * and marks the original cell with twiceMark when any of them fails. A cell is reported true
 * whenever one of its members is redirected.
 */
package kd.fi.bcm.business.bizstatus.access;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.fi.bcm.business.bizstatus.BizStatusServer;
import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.util.AssoStorageMemUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * Description: 直接穿透 如若有成员被重定向的时候 再进行阶段的检查
 * 
 */
public class RedirectMemberAccess extends AbstractBizStatusAccess {

	/**
	 * 被重定向的成员表格
	 */
	private Table<String, String, String> assoMembs;
	// 固定维度中是否有被重定向的成员
	private boolean isFixdimHasRedictMemb = false;
	/**
	 * Config CM043 with its exception orgs, cached per thread under one fixed key.
	 */
	private Pair<Object, Set<String>> isOpen2ExtOrgs;
	/**
	 * Filled by addOtherAccess, which must run before doCheckSingle for a redirected cell to be
	 * checked again.
	 */
	private List<IBizStatusAccess> list = new ArrayList<>(10);

	public RedirectMemberAccess(BizStatusContext ctx) {
		super(ctx);
	}

	@Override
	protected void doPrePareData() {
		super.doPrePareData();
		Map<String, String> fixDimension = getFixDimension();
		if (_ctx.isCommonDimsIncludeDim(DimTypesEnum.ENTITY.getNumber())) {
			String par_sonNum = (String) ((Object[]) _ctx.getQueryCommandInfo().getCommonDims()
					.get(DimTypesEnum.ENTITY.getNumber()))[1];// 公司
			String orgRealNum = (String) ThreadCache.get("on" + par_sonNum, () -> {
				return MemberReader
						.findMemberByNumber(_ctx.getQueryCommandInfo().getModelNumber(), DimTypesEnum.ENTITY.getNumber(),
								par_sonNum)
						.getNumber();
			});
			// The CWP case forces the full redirect table under its own model key; the other case
			// caches the table excluding the company's own org under a key per org.
			boolean isCWP = "CWP".equals(fixDimension.get(DimTypesEnum.AUDITTRIAL.getNumber()))
					&& "ERAdj".equals(fixDimension.get(DimTypesEnum.PROCESS.getNumber()));
			if (isCWP) {// 同公司下的CWP不重定向
				// Removing the entry first forces a reload of the full table on every call.
				ThreadCache.remove("assoMembAllInModel" + getModelId());
				assoMembs = (Table<String, String, String>) ThreadCache.get("assoMembAllInModel" + getModelId(), () -> {
					return AssoStorageMemUtil.getAllAssoMembers(_ctx.getQueryCommandInfo().getModelNumber());

				});
			} else {
				assoMembs = (Table<String, String, String>) ThreadCache.get("assoMembInModel" + getModelId() + "_" + orgRealNum, () -> {
					return AssoStorageMemUtil.getAllAssoMembersExcludeOrg(_ctx.getQueryCommandInfo().getModelNumber(),
							orgRealNum);
				});
			}
			isOpen2ExtOrgs = (Pair<Object, Set<String>>) ThreadCache.get("isOpen2ExtOrgs",
					() -> ConfigServiceHelper.getCfgWithExpOrg(getModelId(), "CM043"));
			for (Map.Entry<String, String> dim2Memb : fixDimension.entrySet()) {
				if (assoMembs.contains(dim2Memb.getKey(), dim2Memb.getValue())) {
					isFixdimHasRedictMemb = true;
				}
			}
		} else {
			assoMembs = HashBasedTable.create();
		}
	}

	@Override
	public void addOtherAccess(List<IBizStatusAccess> acclist) {
		for (IBizStatusAccess iBizStatusAccess : acclist) {
			for (Integer code : BizStatusServer.hasRedirectMember) {
				if (iBizStatusAccess.getStatusCode() == code) {
					list.add(iBizStatusAccess);
				}
			}
		}
	}

	@Override
	protected boolean doCheckSingle(Map<String, String> comb) {
		Map<String, String> newComb = new HashMap<>(comb);

		boolean isHasRedirectMemb = false;
		// 使用重定向穿透
		for (Map.Entry<String, String> entry : newComb.entrySet()) {
			// Table.get gives null when the dimension and member have no redirect, leaving the
			// copy unchanged.
			String newValue = assoMembs.get(entry.getKey(), entry.getValue());
			if (newValue == null) {
				newComb.put(entry.getKey(), entry.getValue());
				continue;
			}
			isHasRedirectMemb = true;
			newComb.put(entry.getKey(), newValue);
		}

		// Each access that fails calls twiceMark once, so one cell may be marked by several
		// accesses.
		if (!assoMembs.isEmpty() && isHasRedirectMemb) {
			for (IBizStatusAccess iBizStatusAccess : list) {
				boolean ischeck = iBizStatusAccess.checkSingle(newComb);				
				if (ischeck) {// 不符合条件
					twiceMark(comb);
				}
			}
			// The loop above found a redirect on one of these same entries, so this returns true.
			for (Map.Entry<String, String> dim2Memb : comb.entrySet()) {
				if (assoMembs.contains(dim2Memb.getKey(), dim2Memb.getValue())) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public int getStatusCode() {
		return BizStatusAccessFactory.StatusCodeEnum.RedirectMemberAccess.getCode();
	}

}
