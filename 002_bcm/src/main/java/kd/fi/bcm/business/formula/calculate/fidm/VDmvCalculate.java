/*
 * Fetches money amounts from the cube for formulas whose parameters are the model and the
 * dimensions. Formulas are grouped, and each formula in a group becomes one OLAP query. Its rows
 * are adjusted by resetZeroByOrgCurrency and written back to the formula.
 */
package kd.fi.bcm.business.formula.calculate.fidm;

import com.google.common.collect.HashMultimap;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import kd.fi.bcm.business.formula.model.fidm.VDmvFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;

/**
 * @Description 财务数据底稿，报表定义，取数
 */
public class VDmvCalculate extends AbstractFidmCalculate<VDmvFormula> {

	/**
	 * Parameter positions: model at 0, dimensions at 1.
	 */
	private final static int MODEL_INDEX = 0;

	private final static int DIMS_INDEX = 1;

	@Override
	int getModelIndex() {
		return MODEL_INDEX;
	}

	@Override
	int getDimsIndex() {
		return DIMS_INDEX;
	}

	@Override
	protected void execCalculate(List formulas) {

		if(formulas.isEmpty()){
			return;
		}

		Map<ParamItem, List<VDmvFormula>> formulaGroup = groupFormulas(formulas);
		if (formulaGroup.size() == 0) {
			return;
		}

		formulaGroup.entrySet().forEach(fs -> caculateOlapValue(fs.getValue()));
	}

	private void caculateOlapValue(List<VDmvFormula> formulas) {
		VDmvFormula common = formulas.get(0);
		String cube = common.getCube();
		Map<String, Integer> memberNum2Dseq = common.getMemberNum2Dseq();
		// Dimensions are ordered by their sequence from memberNum2Dseq. The map is shared by the
		// group and cleared for each formula.
		TreeMap<String, Collection<String>> kvMap = new TreeMap<>((k1, k2) -> memberNum2Dseq.get(k1) - memberNum2Dseq.get(k2));
		Map<String, String> shortNumber2Num = common.getShortNumber2Num();
		formulas.forEach(f -> {
			kvMap.clear();
			HashMultimap<String, String> dim2MembMap = getSqlFilterDims(f, shortNumber2Num,getParam(f,getDimsIndex()));
			//币种成员处理EC、DC、PC
			//成员在allcols中为特殊情况，不做数据过滤
			if ((f.getMemberinAllCols("E") || f.getMemberinAllCols("BP")) && f.getUseEcDcPcStr() == Boolean.TRUE) {
				f.addAllCols("C");
			}
			dim2MembMap.asMap().forEach((k, v) -> {
				if (!f.getNumbersAllCols().contains(k)) {
					kvMap.put(k, v);
				}
			});
			SQLBuilder sql = new SQLBuilder(cube);
			sql.addMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());
			// Each remaining dimension is both selected and filtered to its members, in
			// dimension-sequence order.
			kvMap.forEach((k, v) -> {
				sql.addSelectField(k);
				sql.addFilter(k, v.toArray(new String[0]));
			});
			//allcols全列的情况
			List<String> cols=f.getNumbersAllCols();
			// $all dimensions are selected without a filter, so the result covers every member of
			// them.
			if(Objects.nonNull(cols) && cols.size()>0)
			{
				sql.addSelectField(cols.toArray(new String[0]));
			}
			MDResultSet rs = OlapServiceHelper.queryData(sql);
			resetZeroByOrgCurrency(rs, f);
			Map<String, Object> result = rs.asMap();
			f.fillBack(result);
		});
	}
}
