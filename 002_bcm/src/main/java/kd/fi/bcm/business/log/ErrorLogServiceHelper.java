package kd.fi.bcm.business.log;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The model's log of calls and failures kept for tracing (bcm_errorlog): what was done (optype),
 * with which parameters, the error or answer, by whom and when.
 */
public class ErrorLogServiceHelper {

    /** The longest text a log field keeps; longer texts are cut. */
    private static final int MAX_TEXT = 4000;

    private ErrorLogServiceHelper() {
    }

    public static void saveErrorLog(Long modelId, String opType, String param) {
        saveErrorLog(modelId, opType, param, null);
    }

    public static void saveErrorLog(Long modelId, String opType, String param, String error) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bcm_errorlog");
        // A missing model is stored as 0, not left empty.
        log.set("model", modelId == null ? 0L : modelId);
        log.set("optype", opType);
        log.set("param", cut(param));
        log.set("error", cut(error));
        log.set("creator", RequestContext.get().getCurrUserId());
        log.set("createtime", TimeServiceHelper.now());
        // Each call saves one row at once; nothing is batched.
        SaveServiceHelper.save(new DynamicObject[] {log});
    }

    private static String cut(String text) {
        // Null stays null. For example, a 5000-character parameter keeps only its first 4000
        // characters and the rest is dropped.
        return text == null || text.length() <= MAX_TEXT ? text : text.substring(0, MAX_TEXT);
    }
}
