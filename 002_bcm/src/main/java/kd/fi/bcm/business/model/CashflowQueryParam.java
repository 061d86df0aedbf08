package kd.fi.bcm.business.model;

import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.util.JSONUtils;

/**
 * The query of the ledger cash-flow service, sent to it as the JSON of its properties.
 */
public class CashflowQueryParam {

    @Override
    public String toString() {
        try {
            return JSONUtils.toString((JSONObject) JSONObject.toJSON(this));
        } catch (Exception e) {
            throw new KDException(BosErrorCode.systemError, e);
        }
    }
}
