package kd.fi.bcm.business.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.formula.register.FormulaConfig;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * 取数工具: the formulas that may be calculated in batches or float over parameters, the error text
 * of a failed calculation, the members the user may not read and the collection status of a
 * template.
 */
public class DataCollectUtil {

    private DataCollectUtil() {
    }

    /** The numbers (lower case) of the formulas that support batch collection. */
    public static Set<String> getCanBatchFormulaNums() {
        Set<String> numbers = new HashSet<>();
        for (Map<String, String> f : FormulaConfig.getInstance().getFormulaList()) {
            // The flag is compared ignoring case, and a missing flag counts as false.
            if ("true".equalsIgnoreCase(f.get("isSupportedBatch"))) {
                // Lower-cased with Locale.ENGLISH, so callers must lower-case the number they look
                // up.
                numbers.add(f.get("number").toLowerCase(Locale.ENGLISH));
            }
        }
        return numbers;
    }

    /** The numbers (lower case) of the formulas whose parameters may float. */
    public static List<String> getCanParamFloatFormulaNums() {
        List<String> numbers = new ArrayList<>();
        for (Map<String, String> f : FormulaConfig.getInstance().getFormulaList()) {
            if ("true".equalsIgnoreCase(f.get("isSupportFloat"))) {
                numbers.add(f.get("number").toLowerCase(Locale.ENGLISH));
            }
        }
        return numbers;
    }

    /** The message of the failure, or of its first cause that has one; else its type. */
    public static String getErrorMsg(Exception e) {
        Throwable t = e;
        // The cause chain is walked outward-in. A wrapper with no message around a cause saying
        // "timeout" gives "timeout".
        while (t != null) {
            if (t.getMessage() != null && !t.getMessage().isEmpty()) {
                return t.getMessage();
            }
            t = t.getCause();
        }
        // When no message is found anywhere in the chain, the outer exception's simple type name
        // is returned, e.g. "NullPointerException".
        return e.getClass().getSimpleName();
    }

    /** The numbers of the dimension's members the current user has no permission on (kept for the thread). */
    public static Set<String> getNotPermNumsCache(long modelId, String dimNum) {
        // The key holds the model, the dimension and the user, so different users on one thread
        // never share a result. The loader runs only on a cache miss.
        return ThreadCache.get("DataCollectUtil_notperm_" + modelId + "_" + dimNum + "_" + RequestContext.get().getUserId(), () -> {
            Long dimId = MemberReader.getDimensionIdByNum(modelId, dimNum);
            String modelNum = MemberReader.findModelNumberById(modelId);
            Set<String> numbers = new HashSet<>();
            for (IDNumberTreeNode n : MemberReader.getAllNodeByDimNum(dimNum, modelNum)) {
                numbers.add(n.getNumber());
            }
            // An unknown dimension gives a null entity, which is passed on to the permission
            // check.
            String entity = MemberReader.getDimensionDynById(dimId) == null ? null
                    : MemberReader.getDimensionDynById(dimId).getString("membermodel");
            return new HashSet<>(PermissionServiceImpl.getInstance(modelId).matchNoPermMembersByNum(dimId, entity, numbers));
        });
    }

    /**
     * Sets the collection status (bcm_datacollect) of a template of an organisation for a period,
     * making the record when there is none.
     */
    public static void setCaculateStatus(char status, long modelId, long scenarioId, long fyId, long periodId, long orgId,
            long templateId, long group) {
        QFilter filter = new QFilter("model", QCP.equals, modelId).and("scenario", QCP.equals, scenarioId)
                .and("fy", QCP.equals, fyId).and("period", QCP.equals, periodId).and("org", QCP.equals, orgId)
                .and("template", QCP.equals, templateId);
        // One record per model, scenario, year, period, organisation and template is assumed, and
        // loadSingle reads it.
        DynamicObject record = BusinessDataServiceHelper.loadSingle("bcm_datacollect",
                "collectstatus,modifydate,modifier,startdate,group", filter.toArray());
        if (record == null) {
            record = BusinessDataServiceHelper.newDynamicObject("bcm_datacollect");
            record.set("model", modelId);
            record.set("scenario", scenarioId);
            record.set("fy", fyId);
            record.set("period", periodId);
            record.set("org", orgId);
            record.set("template", templateId);
        }
        // The status char is stored as a one-character string.
        record.set("collectstatus", String.valueOf(status));
        record.set("group", group);
        record.set("modifier", Long.parseLong(RequestContext.get().getUserId()));
        record.set("modifydate", new Date());
        // The start date is set only when the record first gets one. Later calls move only
        // modifydate.
        if (record.getDate("startdate") == null) {
            record.set("startdate", new Date());
        }
        SaveServiceHelper.save(new DynamicObject[] {record});
    }
}
