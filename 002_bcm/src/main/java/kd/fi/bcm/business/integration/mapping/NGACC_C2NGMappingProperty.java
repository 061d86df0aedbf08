/*
 * Pairs NGACC_CProduct with NGProduct, lists which dimensions on one side correspond to which on
 * the other, and sets seq to 1. getIntegrateService returns the formula and ledger integration
 * services when the context's source is an NGACC_CProduct, and an empty list otherwise.
 */
package kd.fi.bcm.business.integration.mapping;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.business.integrationnew.service.AbstractIntegrateService;
import kd.fi.bcm.business.integrationnew.service.GLFormulaIntegrateService;
import kd.fi.bcm.business.integrationnew.service.GLIntegrateService;

class NGACC_C2NGMappingProperty extends MappingProperty {

	NGACC_C2NGMappingProperty() {
		super(kd.fi.bcm.business.integration.mapping.NGACC_CProduct.class
				, kd.fi.bcm.business.integration.mapping.NGProduct.class);
		// Both Year and Period pair with Period, so one side's Period carries both values.
		onemappings = new String[][] { { "Entity", "Entity" }, { "Year", "Period" }, { "Period", "Period" },
				{ "Currency", "Currency" }, { "Account", "AccountView" } };
		seq = 1;
	}
	
	@Override
	public List<Class<? extends AbstractIntegrateService>> getIntegrateService(MappingContext mappingContext){
		List<Class<? extends AbstractIntegrateService>> services = new ArrayList<>();
		if (mappingContext.getSource() instanceof NGACC_CProduct){
			// The formula service is added ahead of the ledger service, and callers receive them
			// in that order.
			services.add(GLFormulaIntegrateService.class);
			services.add(GLIntegrateService.class);
		}
		return services;
	}

}
