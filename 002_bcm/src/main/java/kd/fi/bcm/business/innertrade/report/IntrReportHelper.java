package kd.fi.bcm.business.innertrade.report;

import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * Writes intercompany report data (bcm_extenddata_bus).
 */
public class IntrReportHelper {

    private IntrReportHelper() {
    }

    /**
     * Deletes the data of the extension model for the organisation, scenario, year, period and
     * currency (member numbers; all currencies when null); gives the number of rows deleted.
     */
    public static int deleteExtData(String modelNum, String entityNum, String scenarioNum, String yearNum, String periodNum, String currencyNum,
            String extNum) {
        // Uses the same filter as QueryIntrDataHelper.queryMergeData, so for the same arguments it
        // deletes exactly the rows that method reads.
        return DeleteServiceHelper.delete("bcm_extenddata_bus",
                QueryIntrDataHelper.filter(modelNum, extNum, entityNum, scenarioNum, yearNum, periodNum, currencyNum).toArray());
    }
}
