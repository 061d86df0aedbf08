/*
 * Calculates extension-model values for formulas whose parameters are model, extension model,
 * dimensions and measures, in that order. Formulas are grouped, and each one runs its own
 * extension-data query. The result is the sum of the first extension field, or for a non-numeric
 * field the single value returned.
 */
package kd.fi.bcm.business.formula.calculate.fidm;

import com.google.common.collect.HashMultimap;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.disclosure.DataSetExtService;
import kd.fi.bcm.business.extdata.ExtFieldMappedService;
import kd.fi.bcm.business.extdata.sql.EDResultSet;
import kd.fi.bcm.business.formula.calculate.exception.InvalidParamException;
import kd.fi.bcm.business.formula.model.fidm.FidmExtCommonFormula;
import kd.fi.bcm.business.formula.model.fidm.VDmExFormula;
import kd.fi.bcm.business.formula.param.ParamItem;

public class VDmExCalculate extends AbstractFidmExtCalculate<VDmExFormula> {
	private static final String PROJECT = "fi-bcm-business";

	@Override
	protected void execCalculate(List formulas) {

		if(formulas.isEmpty()){
			return;
		}
		Map<ParamItem, List<VDmExFormula>> formulaGroup = groupFormulas(formulas);
		if (formulaGroup.size() == 0) {
			return;
		}

		// Each group of formulas sharing a ParamItem key is computed separately.
		formulaGroup.entrySet().forEach(f -> caculateExtValue(f.getValue()));
	}

	private void caculateExtValue(List<VDmExFormula> formulas) {

		// The short-number map of the first formula serves the whole group.
		VDmExFormula common = formulas.get(0);
		Map<String, String> shortNumber2Num = common.getShortNumber2Num();
		DataSetExtService extService = new DataSetExtService();
		for (VDmExFormula formula:formulas) {
			//5 isCal
			Set<String> userdifinenumbers = extService.getUserDimNumbers(formula.getModel().p1);
			ExtFieldMappedService mapService = new ExtFieldMappedService(formula.getModel().p1,formula.getExtGroup().p1);
			// User-defined dimensions are mapped to extension fields so getSqlFilterDims can build
			// filters for them as well.
			Map<String, String> userdefinedims = mapService.getDimsFieldMapped(userdifinenumbers.toArray(new String[0]));
			HashMultimap<String, String> dim2MembMap = getSqlFilterDims(formula, shortNumber2Num, getParam(formula,getDimsIndex()), userdefinedims);
			Map<String, String> fieldMappedForCols = mapService.getColsFieldMapped( formula.getExtfields());
			Map<String, String> fieldMappedForTypes = extService.getColsTypeMapped(formula.getExtfields(), formula.getModel().p1, formula.getExtGroup().p1);
			Map<String, String> fielduncals = extService.getFieldsByType(fieldMappedForCols, fieldMappedForTypes,"uncal");
			// isCal is false when any selected extension field has the type uncal; the value is
			// then taken as text and not summed.
			boolean isCal = fielduncals.isEmpty() ? true : false;

			TreeMap<String, Collection<String>> kvMap = new TreeMap<>();
			Map<String, String[]> dimFilter = new HashMap<>();
			// Dimensions marked $all are still selected by the query but kept out of dimFilter.
			dim2MembMap.asMap().forEach((k, v) -> {
				if (!formula.getNumbersAllCols().contains(k)) {
					kvMap.put(k, v);
				}
			});
			kvMap.forEach((k, v) -> dimFilter.put(k, v.toArray(new String[0])));
			EDResultSet edResultSet = getEdResultSet(extService, formula, dim2MembMap, dimFilter);
			Map<String,Object> res = new HashMap<>(1);
			// The result starts at zero, so a query with no rows yields 0 even for a non-numeric
			// field.
			res.put(formula.getKey(),new BigDecimal("0"));
			// A non-numeric field may return at most one row; with more the formula gets an
			// exception and no result is filled.
			if(!isCal && edResultSet.getRows().length>1)
			{
				formula.setException(new InvalidParamException(ResManager.loadKDString("拓展维返回的非数值型存在多条记录。", "VDmExCalculate_0", PROJECT)));
				continue;
			}
			edResultSet.iteratorRows(row -> {
				// Only the first extension field is read. Numeric rows are summed with null or
				// empty counted as 0, so rows 1.5, empty and 2 give 3.5. A text that is not a
				// number makes the BigDecimal constructor throw.
				String extfield = formula.getExtfields()[0];
				String value = row.getString(extfield);
				if(isCal == true)
				{
					res.put(formula.getKey(),new BigDecimal(value == null || value.isEmpty() ? "0" : value).add(new BigDecimal(res.get(formula.getKey()).toString())));
				}
				else
				{
					res.put(formula.getKey(),value);
				}
			});;
			formula.fillResult(res);
		}

	}


	@Override
	int getModelIndex() {
		return 0;
	}

	@Override
	int getDimsIndex() {
		return 2;
	}

	@Override
	int getExtModelIndex() {
		return 1;
	}

	@Override
	int getMeasuresIndex() {
		return 3;
	}

	/**
	 * Leaves the formula unchanged after the measures split.
	 */
	@Override
	void updatebyVs(FidmExtCommonFormula f, List<String> left, List<String> right) {
	}
}
