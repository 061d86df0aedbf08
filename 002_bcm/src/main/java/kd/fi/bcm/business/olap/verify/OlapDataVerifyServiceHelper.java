package kd.fi.bcm.business.olap.verify;

import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * Whether cube data of an org may be written: its period must be open for data and the flow of the
 * currency the data is stored in must not be submitted.
 */
public class OlapDataVerifyServiceHelper {

    private static final String DATA_STATUS = "datastatus";

    private OlapDataVerifyServiceHelper() {
    }

    /**
     * Whether the org's period is open for data (the part before "_" of a "parent_org" member).
     */
    public static boolean checkPeriodOpenStatus(Long modelId, String modelNum, String orgNum, Long scenarioId, Long yearId,
            Long periodId) {
        // E.g. "A_B" is checked as "B". A number without "_", or null, is used as is.
        String org = orgNum != null && orgNum.contains("_") ? orgNum.substring(orgNum.indexOf('_') + 1) : orgNum;
        return PeriodSettingHelper.checkPeriodStatus(modelId, org, scenarioId, yearId, periodId, DATA_STATUS);
    }

    /**
     * Whether data of the org stored in the currency may be written: the period is open and the
     * currency's flow is not submitted.
     */
    public static boolean verifyCanExecute(String cube, Long entityId, Long scenarioId, Long yearId, Long periodId,
            String storageCurrencyNum) {
        Long modelId = MemberReader.findModelIdByNum(cube);
        IDNumberTreeNode org = MemberReader.findEntityMemberById(cube, entityId);
        // An org the model does not hold may not be written.
        if (org == IDNumberTreeNode.NotFoundTreeNode) {
            return false;
        }
        if (!checkPeriodOpenStatus(modelId, cube, org.getNumber(), scenarioId, yearId, periodId)) {
            return false;
        }
        McStatus status = McStatus.getMcStatusByCurrencyNumber(modelId, entityId, scenarioId, yearId, periodId, storageCurrencyNum);
        // No status for the currency counts as not submitted, so the write is allowed.
        return status == null || !status.getFlow().isSubmit();
    }
}
