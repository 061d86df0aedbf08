package kd.fi.bcm.business.integration.di.provider;

import java.util.Map;

/**
 * Imports the source data of a data-integration scheme for one execution (scheme, organisation,
 * scenario, year, period and currency of the target model) into the scheme's import table.
 * Answers the counts ("success", "import_count", "derive_count", "total_count") and a message
 * ("msg").
 */
public interface IDIImportDataService {

    /**
     * executeId is the id of the execution record this run is tracked in; serviceParam is passed
     * on as the request gave it.
     */
    Map<String, Object> importData(long schemeId, Long executeId, Long modelId, long scenarioId, Long yearId, Long periodId,
            Long currencyId, Long orgId, String serviceParam);
}
