package kd.fi.bcm.business.innertrade.report;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * Reads intercompany data (extension data of business groups, bcm_extenddata_bus).
 */
public class QueryIntrDataHelper {

    private QueryIntrDataHelper() {
    }

    /**
     * The merged data of the extension model for the merge organisation, scenario, year, period and
     * currency (member numbers), every field.
     */
    public static DynamicObjectCollection queryMergeData(String modelNum, String mergeExtNum, String entityNum, String scenarioNum, String yearNum,
            String periodNum, String currencyNum) {
        return QueryServiceHelper.query("bcm_extenddata_bus", "*", filter(modelNum, mergeExtNum, entityNum, scenarioNum, yearNum, periodNum, currencyNum).toArray());
    }

    /**
     * Shared by the read here and IntrReportHelper.deleteExtData. All values are member numbers; a
     * null currency drops that condition, so every currency matches.
     */
    static QFBuilder filter(String modelNum, String extNum, String orgNum, String scenarioNum, String yearNum, String periodNum, String currencyNum) {
        QFBuilder qf = new QFBuilder("modelnumber", "=", modelNum);
        qf.add("datamodel", "=", extNum);
        qf.add("org", "=", orgNum);
        qf.add("scenario", "=", scenarioNum);
        qf.add("year", "=", yearNum);
        qf.add("period", "=", periodNum);
        if (currencyNum != null) {
            qf.add("currency", "=", currencyNum);
        }
        return qf;
    }
}
