/*
 * Maps each spreadsheet area (PositionInfo) to its row and column dimension domains, and keeps for
 * each area a set of floating-cell values recorded for deletion or addition. Lookups by
 * PositionInfo go through searchStorePositionInfo, which first looks for the identical stored key
 * and then for one that matches by equals or equalsByOriginal, so callers may pass a different
 * instance. removeArea instead matches on start position and area range. putDynaDelVal needs a
 * SpreadManager, supplied through the constructor or setSm, because it reads the area's domains
 * and the first sheet's cells through it.
 */
package kd.fi.bcm.spread.domain.view;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.common.util.SpreadAreaUtil;
import kd.fi.bcm.spread.domain.ColumnDimDomain;
import kd.fi.bcm.spread.domain.RowDimDomain;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.model.dao.Tuple;

public class MultiAreaPositionsManager implements Serializable,Iterable<Map.Entry<PositionInfo,Tuple<RowDimDomain,ColumnDimDomain>>>{

	private static final long serialVersionUID = 1L;
	
	/**
	 * The tuple holds the row domain in k and the column domain in v.
	 */
	private Map<PositionInfo,Tuple<RowDimDomain,ColumnDimDomain>> dic=new HashMap<>(1);
	
	private SpreadManager sm;
	/**
	 * Keyed by area; each tuple pairs a dimension-member combination with its value.
	 */
	private Map<PositionInfo, Set<Tuple<String[], Object>>> dynaDelVal = new HashMap<>();
	
	public MultiAreaPositionsManager() {
	}
	
	public MultiAreaPositionsManager(SpreadManager sm) {
		this.sm=sm;
	}
	
	public void setSm(SpreadManager sm) {
		this.sm = sm;
	}

	public void addArea(PositionInfo p,RowDimDomain r,ColumnDimDomain c) {
		dic.put(p, Tuple.newOne(r, c));
	}
	
	public boolean containsKey(PositionInfo p){
		// When nothing matches, pos is null, and containsKey(null) is false unless a null key was
		// added.
		PositionInfo pos = searchStorePositionInfo(p);
		return dic.containsKey(pos);
	}
	
	public PositionInfo searchStorePositionInfo(PositionInfo p) {
		//先找到相等的对象
		for(PositionInfo e:dic.keySet()) {
			// An identity match comes first, so when several stored keys are equal by business
			// rules, the exact instance wins over whichever one HashMap iteration happens to reach
			// first.
			if(e==p) {
				return e;
			}
		}
		//再找业务相同的对象
		for(PositionInfo e:dic.keySet()) {
			if(e.equals(p) || e.equalsByOriginal(p)) {
				return e;
			}
		}
		return null;
	}
	
	public PositionInfo searchStorePositionInfodev(PositionInfo p) {
		for (PositionInfo e : dic.keySet()) {
			if (e.equals(p)) {
				return e;
			}
		}
		return null;
	}
	
	/**
	 * Both arguments must be non-null, since equals is called on them.
	 */
	public PositionInfo findPositionInfo(String startPosition, String areaRange) {
		for(PositionInfo e:dic.keySet()) {
			if(areaRange.equals(e.getAreaRange()) && startPosition.equals(e.getStartPosition())) {
				return e;
			}
		}
		return null;
	}
	
	public PositionInfo searchStorePositionInfoByOriginal(PositionInfo p) {
		for(PositionInfo e:dic.keySet()) {
			if(e.equalsByOriginal(p)) {
				return e;
			}
		}
		return null;
	}
	
	public PositionInfo searchStorePositionInfo(String area) {
		for(PositionInfo e:dic.keySet()) {
			if(e.getAreaRange().equals(area)) {
				return e;
			}
		}
		return null;
	}
	
	public Set<PositionInfo> getPostionInfoSet(){
		// Returns the map's live key view, so removing from it removes the area.
		return dic.keySet();
	}
	
	public int getPositionSize() {
		return dic.size();
	}
	
	public Tuple<RowDimDomain,ColumnDimDomain> getRowAndColDomainByPosition(PositionInfo p){
		PositionInfo pos = searchStorePositionInfo(p);
		return dic.get(pos);
	}
	
	public Tuple<RowDimDomain,ColumnDimDomain> removeArea(PositionInfo p){
		// Ignores equalsByOriginal and matches only on start position and area range, so the
		// result can differ from containsKey for the same argument.
		PositionInfo pos = findPositionInfo(p.getStartPosition(), p.getAreaRange());
		return dic.remove(pos);
	}

	@Override
	public Iterator<Map.Entry<PositionInfo, Tuple<RowDimDomain, ColumnDimDomain>>> iterator() {
		return dic.entrySet().iterator();
	}
	
	public Iterator<Tuple<RowDimDomain, ColumnDimDomain>> iteratorValues(){
		return dic.values().iterator();
	}
	
	/**
	 * 查找第一个非空的rowDim
	 * @return
	 */
	public RowDimDomain getFirstAreaRowDimDomain(){
		// "First" follows HashMap iteration order, not insertion order, so when several areas are
		// non-empty, which one is returned is not fixed.
		Iterator<Map.Entry<PositionInfo, Tuple<RowDimDomain,ColumnDimDomain>>> it = iterator();
		while(it.hasNext()){
			Map.Entry<PositionInfo, Tuple<RowDimDomain,ColumnDimDomain>> e = it.next();
			if(e.getValue().k.getAllMembers().size()>0){
				return e.getValue().k;
			}
		}
		return null;
	}
	
	/**
	 * 查找第一个非空的ColumnDim
	 * @return
	 */
	public ColumnDimDomain getFirstAreaColDimDomain(){
		Iterator<Map.Entry<PositionInfo, Tuple<RowDimDomain,ColumnDimDomain>>> it = iterator();
		while(it.hasNext()){
			Map.Entry<PositionInfo, Tuple<RowDimDomain,ColumnDimDomain>> e = it.next();
			if(e.getValue().v.getAllMembers().size()>0){
				return e.getValue().v;
			}
		}
		return null;
	}
	
	public void reSetRowColDimDomain(){
		dic.entrySet().forEach(e -> {
			// Keeps every area key but gives each area fresh, empty row and column domains.
			e.setValue(Tuple.newOne(new RowDimDomain(), new ColumnDimDomain()));
		});
	}
	
	public RowDimDomain getRowDimDoman(PositionInfo p){
		Tuple<RowDimDomain, ColumnDimDomain> t = getRowAndColDomainByPosition(p);
		if(t != null){
			return t.k;
		}
		return null;
	}
	
	public ColumnDimDomain getColDimDomain(PositionInfo p){
		Tuple<RowDimDomain, ColumnDimDomain> t = getRowAndColDomainByPosition(p);
		if(t != null){
			return t.v;
		}
		return null;
	}
	
	public Map<PositionInfo, Set<Tuple<String[], Object>>> getDynaDelVal() {
		return dynaDelVal;
	}

	/**
	 * @description :将删除成员 对应到浮动区域的值的删除列表
	 * @param dimMembCross
	 * @param val
	 * <ul>
	 * 	<li>val-如果是动态区域：null(删除)；具体值（添加）
	 * </ul>
	 */
	public void putDynaDelVal(PositionInfo pos, String[] dimMembCross, Object val, boolean isUpdate) {
		// Row dimensions are collected before column dimensions because dimMembCross is later
		// split by the row count.
		List<IDimension> rowColDims = new ArrayList<>(16), rowDims = new ArrayList<>(16),
				colDims = new ArrayList<>(16);
		if (sm.getAreaManager() != null) {
			RowDimDomain rowDimDomain = sm.getAreaManager().getRowDimDoman(pos);
			if (rowDimDomain != null) {
				rowColDims.addAll(rowDimDomain.getDimensions());
				rowDims.addAll(rowDimDomain.getDimensions());
			}
			ColumnDimDomain colDimDomain = sm.getAreaManager().getColDimDomain(pos);
			if (colDimDomain != null) {
				rowColDims.addAll(colDimDomain.getDimensions());
				colDims.addAll(colDimDomain.getDimensions());
			}
		}
		//判断是否删除行或列动态浮动成员时，有重复行或者列。为重复时，跳过记录删除的浮动格子的值
		if(isUpdate) {
			try {
				Recorder<Integer> commonSum = hasRepeatFloatMembsCross(pos, rowDims, colDims, dimMembCross);
				// A value is recorded only when no existing line in the area already carries the
				// same member combination; any exception during that check falls back to recording
				// it.
				if(commonSum.getRecord() < 1){
					if (!dynaDelVal.containsKey(pos)) {
						dynaDelVal.put(pos, new HashSet<>());
					}
					dynaDelVal.get(pos).add(Tuple.newOne(dimMembCross, val));
				}
			}catch(Exception e) {
				if (!dynaDelVal.containsKey(pos)) {
					dynaDelVal.put(pos, new HashSet<>());
				}
				dynaDelVal.get(pos).add(Tuple.newOne(dimMembCross, val));
			}
		}else {
			if (!dynaDelVal.containsKey(pos)) {
				dynaDelVal.put(pos, new HashSet<>());
			}
			dynaDelVal.get(pos).add(Tuple.newOne(dimMembCross, val));
		}

	}

	private Recorder<Integer> hasRepeatFloatMembsCross(PositionInfo pos, List<IDimension> rowDims,
			List<IDimension> colDims, String[] dimMembCross) {
		// The row part comes first, then the column part: with 2 row dims, 1 column dim and cross
		// [R1,R2,C1], the row key is [R1,R2] and the column key is [C1].
		String[] dimMembRowCross = Arrays.copyOfRange(dimMembCross, 0, rowDims.size());
		String[] dimMembColCross = Arrays.copyOfRange(dimMembCross, rowDims.size(),
				rowDims.size() + colDims.size());
		// Only the first sheet of the book is inspected.
		Sheet sheet = sm.getBook().getSheet(0);
		Recorder<Integer> commonSum = new Recorder<Integer>(0);
		for (BasePointInfo basePoint : pos.getBasePoints()) {
			RangeModel rangeModel = SpreadAreaUtil.getRangModel(basePoint.getDynaRange());
			// A horizontal base point builds one column key per column of its dynamic range and
			// reads member numbers from the cells top to bottom. A vertical one builds one row key
			// per row. Comparison stops after two matches when horizontal and after one when
			// vertical.
			if (basePoint.isDirectHoriz()) {
				for (int c = rangeModel.getX_start(); c <= rangeModel.getX_end(); c++) {
					if (commonSum.getRecord() < 2) {
						String[] memsKey = new String[colDims.size()];
						for (int r = rangeModel.getY_start(); r <= rangeModel.getY_end(); r++) {
							List<IDimMember> members = sheet.getCell(r, c).getMemberFromUserObject();
							if (members != null) {
								// Each member lands in the slot of its dimension's position among
								// the column dims. A member whose dimension is not among them
								// gives index -1, and the resulting exception reaches the caller's
								// catch.
								members.forEach(m -> memsKey[colDims.indexOf(m.getDimension())] = m.getNumber());
							}
						}
						// Compares by list string form, so ["C1"] equals ["C1"] as "[C1]"; slots
						// never filled print as null.
						if (Lists.newArrayList(memsKey).toString()
								.equals(Lists.newArrayList(dimMembColCross).toString())) {
							commonSum.setRecord(commonSum.getRecord() + 1);
						}
					}

				}
			} else {
				for (int r = rangeModel.getY_start(); r <= rangeModel.getY_end(); r++) {
					if (commonSum.getRecord() < 1) {
						String[] memsKey = new String[rowDims.size()];
						for (int c = rangeModel.getX_start(); c <= rangeModel.getX_end(); c++) {
							List<IDimMember> members = sheet.getCell(r, c).getMemberFromUserObject();
							if (members != null) {
								members.forEach(m -> memsKey[rowDims.indexOf(m.getDimension())] = m.getNumber());
							}
						}
						if (Lists.newArrayList(memsKey).toString()
								.equals(Lists.newArrayList(dimMembRowCross).toString())) {
							commonSum.setRecord(commonSum.getRecord() + 1);
						}
					}

				}
			}
		}
		return commonSum;
	}
	
	public Set<Tuple<String[], Object>> getDelDynaValsByPos(PositionInfo pos) {
		// Returns null when nothing has been recorded under that exact key; this lookup does not
		// use searchStorePositionInfo.
		return dynaDelVal.get(pos);
	}
	
	public void clearDynaDelVals() {
		dynaDelVal.clear();
	}
	
	@SuppressWarnings("unused")
	private Object readResolve(){
		// Restores the value map when the deserialized state did not carry one, so later puts do
		// not fail.
		if(dynaDelVal == null){
			dynaDelVal = new HashMap<>();
		}
		return this;
	}
	
  
}
