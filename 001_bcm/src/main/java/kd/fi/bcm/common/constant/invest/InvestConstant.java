package kd.fi.bcm.common.constant.invest;

import com.alibaba.fastjson.JSON;

/**
 * Constants of investment (equity) sheets.
 */
public class InvestConstant {

    /** The head of a sheet always has the org, the shareholder and the invested company. */
    private static final int BASE_HEAD_LENGTH = 3;

    private InvestConstant() {
    }

    /**
     * The number of head positions of an investment sheet: the three fixed ones after one per
     * dimension of the sheet's dimension setting (a JSON array of the dimensions, or an object by
     * dimension); three when the sheet has no setting.
     */
    public static int getSheetHeadLength(String dimSetting) {
        // A null, empty or blank setting gives the fixed three.
        if (dimSetting == null || dimSetting.trim().isEmpty()) {
            return BASE_HEAD_LENGTH;
        }
        // A setting of two dimensions, as an array or as an object with two keys, gives 3 + 2 = 5.
        Object setting = JSON.parse(dimSetting);
        if (setting instanceof java.util.Collection) {
            return BASE_HEAD_LENGTH + ((java.util.Collection<?>) setting).size();
        }
        if (setting instanceof java.util.Map) {
            return BASE_HEAD_LENGTH + ((java.util.Map<?, ?>) setting).size();
        }
        // A bare JSON string or number counts no dimensions.
        return BASE_HEAD_LENGTH;
    }
}
