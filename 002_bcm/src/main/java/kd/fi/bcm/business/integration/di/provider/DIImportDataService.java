package kd.fi.bcm.business.integration.di.provider;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.integration.di.model.DimMappingFilter;
import kd.fi.bcm.business.integration.di.service.DIServiceFlowService;

/**
 * Imports the data of a scheme whose source system delivers it through an integration service
 * flow: the scheme's flow is run with the execution's mapped members (it fills the scheme's middle
 * table), then the rows are imported as from a middle table.
 */
public class DIImportDataService extends DIMidImportDataService {

    @Override
    protected String beforeImport(DynamicObject scheme, Map<String, List<DimMappingFilter>> filterMap, String serviceParam) {
        // The flow runs before the middle table is read, so the rows it writes are imported; its
        // answer is appended to the result message.
        return new DIServiceFlowService(scheme, filterMap, serviceParam).callServiceFlow();
    }
}
