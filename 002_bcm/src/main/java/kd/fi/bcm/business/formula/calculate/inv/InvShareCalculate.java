/*
 * Provides query helpers for share calculations, while both calculation hooks do nothing: one
 * helper turns an ordered condition map into filters, and the other maps share case numbers to ids
 * within the current model.
 */
package kd.fi.bcm.business.formula.calculate.inv;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.formula.calculate.AbstractCalculate;
import kd.fi.bcm.business.formula.model.inv.InvShareFormula;

/**
 * 投资业务处理器
 */
public class InvShareCalculate extends AbstractCalculate<InvShareFormula> {

	protected Map<String,Long> caseMap = new HashMap<>(8);

	@Override
	protected void execCalculate(List<InvShareFormula> formulas) {
	}

    protected List<QFilter> getQfilters(LinkedHashMap<String, Object> contions)
	{
		ArrayList<QFilter> filters = new ArrayList(contions.size());
		// Filters follow the map's insertion order; a Collection value becomes an in filter and
		// any other value an equals filter.
		contions.forEach((key, value) ->{
			if (value instanceof Collection){
				filters.add(new QFilter(key,"in",value));
			}else {
				filters.add(new QFilter(key,"=",value));
			}
		});
		return filters;
	}

	protected Map<String,Long>  getCaseMap(Collection<String> numbers)
	{
		QFilter modelQf = new QFilter("model", "=", _ctx.getModelId());
		QFilter caseQf = new QFilter("number", "in", numbers);
		DynamicObjectCollection objs = QueryServiceHelper.query(
				"bcm_invsharecase", "id,number", new QFilter[] { modelQf, caseQf });
		// Collectors.toMap throws IllegalStateException if two cases in the model share a number.
		Map<String,Long> result = objs.stream().collect(Collectors.toMap(obj -> obj.getString("number"),obj->obj.getLong("id")));
		return result;
	}

	@Override
	protected void initFormula() {

	}
}
