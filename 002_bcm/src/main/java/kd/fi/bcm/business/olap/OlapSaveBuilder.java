/*
 * Collects the settings for one OLAP save: fixed dimension members, cross dimensions, measures, an
 * optional data source and the cell values. doSave turns them into a SaveCommandInfo plus a
 * CellSet and writes them through OlapServiceHelper.saveData. The setters only store references,
 * so they can be called in any order before doSave.
 */
package kd.fi.bcm.business.olap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.util.OlapCommandUtil;

/**
 * @description : 保存OLAP数据的构建器
 */
public class OlapSaveBuilder {

	private String modelNum;
    // Fix条件
	private List<Pair<String, String>> fixDimensions = new ArrayList<>();
    // 交叉维度
	private String[] crossDimensions;
    // 指标
	private String[] measures;
    // 数值 key=交叉维度成员组合  value=指标值
	private Collection<Pair<String[], Object>> values;
    // 是否需要更新数据状态
	private boolean isNeedUpdateDataStatus = true;
	// 数据来源
	private OlapSourceEnum sourceEnum;

	public OlapSaveBuilder(String modelNum) {
		this.modelNum = modelNum;
	}

	/**
	 * 设置数据源
	 */
	public void setSourceEnum(OlapSourceEnum sourceEnum) {
		this.sourceEnum = sourceEnum;
	}

	/**
	 * 设置Fix维度
	 */
	public void addFixedDimension(String dimNum, String dimMemNum) {
		fixDimensions.add(Pair.onePair(dimNum, dimMemNum));
	}

	/**
	 * 设置交叉维度
	 */
	public void setCrossDimensions(String... dimNums) {
		crossDimensions = dimNums;
	}

	/**
	 * 设置指标,未设置时默认金额
	 */
	public void setMeasures(String... measures) {
		this.measures = measures;
	}

	/**
	 * 设置要保存的数据
	 */
	public void setCellSet(Collection<Pair<String[], Object>> values) {
		this.values = values;
	}

	/**
	 * 执行保存
	 */
	public void doSave() {
		// A null value collection makes the call a no-op, ahead of the cross-dimension check, so
		// nothing is validated or saved.
		if (values == null) {
			return;
		}
		
		// Throws when setCrossDimensions was never called.
		checkCondition();
		
		SaveCommandInfo info = new SaveCommandInfo();
		// 构建FixDimension条件
		fixDimensions.forEach(e -> info.addfixedDimension(new String[] {e.p1, e.p2}));
		// Without measures set, the money field is used. The chosen array is stored back into the
		// field, so later saves on the same builder reuse it.
		measures = measures == null ? new String[] {FacTabFieldDefEnum.FIELD_MONEY.getField()} : measures;
		info.setMeasures(measures);
		info.addDimensions(crossDimensions);
		// 设置指标来源
		if (sourceEnum != null) {
			// The source measure is added to the command only when a source was set.
			OlapCommandUtil.addSourceMeasure(modelNum, info, sourceEnum);
		}
		CellSet cellSets = new CellSet(crossDimensions, measures);
		cellSets.setFromQuery(false);
		// Combinations containing a null member are removed from the caller's collection itself.
		// Each remaining key array lists members in the order of crossDimensions.
		values.removeIf(p -> Arrays.stream(p.p1).anyMatch(dim -> dim == null));
		// Every value is written to the first measure only, so when several measures are set, the
		// others receive no cells from this builder.
		values.iterator().forEachRemaining(v -> cellSets.set(v.p1, measures[0], v.p2));
		
		// The status flag set through setNeedMonitorDataStatus, true by default, is passed on to
		// control whether data status is updated.
		OlapServiceHelper.saveData(info, cellSets, modelNum,isNeedUpdateDataStatus); 
	}
	
	private void checkCondition() {
		if (this.crossDimensions == null) {
			throw new RuntimeException(ResManager.loadKDString("交叉维度组合未设置.", "OlapSaveBuilder_0", "fi-bcm-business", new Object[0]));
		}
	}

	public boolean isNeedMonitorDataStatus() {
		return isNeedUpdateDataStatus;
	}

	public void setNeedMonitorDataStatus(boolean isNeedUpdateDataStatus) {
		this.isNeedUpdateDataStatus = isNeedUpdateDataStatus;
	}

}
