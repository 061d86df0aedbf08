/*
 * Forwards balance, reclassification balance, cash-flow and account-book closing queries to
 * general-ledger services through DispatchServiceHelper.invokeBizService, always under app "fi"
 * and module "gl". The balance and cash-flow methods take a start time before the remote call and
 * pass it to IntegrationUtil.addTimeUse with a "Service:method" label, so elapsed time accumulates
 * in the integration context. Services that reply with a string have that string parsed from JSON
 * into a list of maps. The API overloads send a map holding the serialized parameter under "data"
 * and return the service's map unchanged. The API, reclass and closing calls also write their
 * inputs and results to the error log under the model's p1.
 */
package kd.fi.bcm.business.model;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.JSONUtils;
import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.log.ErrorLogServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

public class GlServiceHelper {
    /**
     * Shared watch logger; the list getBalance starts its watch before the remote call and logs
     * the timing message after it.
     */
    private static WatchLogger log = BcmLogFactory.getWatchLogInstance(GlServiceHelper.class);

    /**
     * 获取余额或发生额
     */
    public static List<Map<String, Object>> getBalance(BalanceQueryParam param, IIntegrateContext _ctx) {
        log.startWatch();
        Long startTime = System.currentTimeMillis();
        // The parameter travels as its toString form, so that text must be what the gl
        // BalanceService expects; the reply is a JSON string.
        String result = (String) DispatchServiceHelper.invokeBizService("fi", "gl", "BalanceService", "getBalance", new Object[]{param.toString()});
        IntegrationUtil.addTimeUse(_ctx, startTime, "BalanceService:getBalance");
        log.info("BalanceQueryParam单次取数耗时");
        // A null reply yields null rather than an empty list, so callers must check for null.
        if (result == null) {
            return null;
        }
        try {
            // JSONUtils.cast turns the JSON array into a List of maps; malformed JSON surfaces as
            // a KDException with the system error code.
            return JSONUtils.cast(result, List.class);
        } catch (IOException e) {
            throw new KDException(BosErrorCode.systemError, e);
        }
    }

    /**
     * 获取余额或发生额 对外API封装
     */
    public static Map<String, Object> getBalance(BalanceQueryParamApi param, IIntegrateContext _ctx) {
        Map<String, Object> temp = new HashMap<>();
        // The API helper receives a map and reads the serialized query under the "data" key.
        temp.put("data", param.toString());
        // The "schema p2|org p2" prefix tags both log entries, so the parameter and the result of
        // one call can be matched.
        String schemeAndOrg = _ctx.getSchema().p2 + "|" + _ctx.getOrg().p2;
        ErrorLogServiceHelper.saveErrorLog(_ctx.getModel().p1, "getBalanceParam", schemeAndOrg + ":" + param.toString());
        Long startTime = System.currentTimeMillis();
        Map<String, Object> res = (Map<String, Object>) DispatchServiceHelper.invokeBizService("fi", "gl", "BanlanceServiceApiHelper", "getBalance", new Object[]{temp});
        IntegrationUtil.addTimeUse(_ctx, startTime, "BanlanceServiceApiHelper:getBalance");
        // The result map is logged through its toString after the timing is recorded.
        ErrorLogServiceHelper.saveErrorLog(_ctx.getModel().p1, "getBalanceResult", schemeAndOrg + ":" + res.toString());
        return res;
    }


    /**
     * 获取重分类余额信息
     */
    public static String getBalance(BalanceReClassNumberParam param, IIntegrateContext _ctx) {
        String schemeAndOrg = _ctx.getSchema().p2 + "|" + _ctx.getOrg().p2;
        ErrorLogServiceHelper.saveErrorLog(_ctx.getModel().p1, "getBalanceParam", schemeAndOrg + ":" + param.toString());
        Long startTime = System.currentTimeMillis();
        // Unlike the list variant, the reclass reply string is logged and returned unparsed.
        String res = (String) DispatchServiceHelper.invokeBizService("fi", "gl", "BalanceService", "getReClassBalance", new Object[]{param.toString()});
        IntegrationUtil.addTimeUse(_ctx, startTime, "BalanceService:getReClassBalance");
        ErrorLogServiceHelper.saveErrorLog(_ctx.getModel().p1, "getBalanceResult", schemeAndOrg + ":" + res);
        return res;
    }

    /**
     * 获取现金流量发生额
     */
    public static List<Map<String, Object>> getCashFlowAmount(CashflowQueryParam param, IIntegrateContext _ctx) {
        Long startTime = System.currentTimeMillis();
        // Same flow as the list getBalance: toString parameter, timed call, null passed through,
        // JSON array parsed into maps.
        String result = (String) DispatchServiceHelper.invokeBizService("fi", "gl", "CashflowService", "getCashFlowAmount", new Object[]{param.toString()});
        IntegrationUtil.addTimeUse(_ctx, startTime, "CashflowService:getCashFlowAmount");
        if (result == null) {
            return null;
        }
        try {
            return JSONUtils.cast(result, List.class);
        } catch (IOException e) {
            throw new KDException(BosErrorCode.systemError, e);
        }
    }

    /**
     * 获取现金流量发生额 对外封装API
     */
    public static Map<String, Object> getCashFlowAmount(CashflowQueryParamApi param, IIntegrateContext _ctx){
        Map<String, Object> temp = new HashMap<>();
        // Any failure while serializing the parameter is rethrown as a KDBizException carrying
        // only the original message.
        try {
            temp.put("data", param.toString());
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
        String schemeAndOrg = _ctx.getSchema().p2 + "|" + _ctx.getOrg().p2;
        ErrorLogServiceHelper.saveErrorLog(_ctx.getModel().p1, "getCashFlowAmountParam", schemeAndOrg + ":" + param.toString());
        Long startTime = System.currentTimeMillis();
        // The API service here is CashflowServiceApiHelper with method getCashflow, and the timing
        // label names that pair.
        Map<String, Object> res = (Map<String, Object>) DispatchServiceHelper.invokeBizService("fi", "gl", "CashflowServiceApiHelper", "getCashflow", new Object[]{temp});
        IntegrationUtil.addTimeUse(_ctx, startTime, "CashflowServiceApiHelper:getCashflow");
        ErrorLogServiceHelper.saveErrorLog(_ctx.getModel().p1, "getCashFlowAmountResult", schemeAndOrg + ":" + res.toString());
        return res;
    }

    /**
     * 查询账簿是否已结账，开启参数 CM042 时直接视为已结账
     */
    public static boolean isAccountBookClose(IIntegrateContext _ctx,String orgNumber,String bookType,String yearNum,String periodNum){
        // When model parameter CM042 is on, the ledger is not asked and the book counts as closed,
        // so data fetching goes ahead.
        boolean allowFetchingData = ConfigServiceHelper.getBoolParam(_ctx.getModel().p1, "CM042");
        if(!allowFetchingData){
            // Arguments are passed positionally as org number, book type, year and period; the
            // Boolean reply is logged with those four values and then unboxed on return.
            Boolean result = (Boolean) DispatchServiceHelper.invokeBizService("fi", "gl", "GLAccountBookService", "isAccountBookClose", new Object[]{orgNumber,bookType,yearNum,periodNum});
            ErrorLogServiceHelper.saveErrorLog(_ctx.getModel().p1, "isAccountBookClose", orgNumber + "|" + bookType +"|"+ yearNum+"|" + periodNum+":" + result);
            return result;
        }else{
            return true;
        }
    }
}
