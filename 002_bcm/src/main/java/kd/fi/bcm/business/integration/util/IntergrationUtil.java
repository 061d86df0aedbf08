package kd.fi.bcm.business.integration.util;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.util.LongUtil;

/**
 * Helpers of the ledger integration: the ledger's account book entity and the collection rules
 * (bcm_intergration_entity) set up for a template and an organisation.
 */
public class IntergrationUtil {

    /** The general ledger's account book entity. */
    private static final String ACCOUNT_BOOK = "gl_accountbook";

    private IntergrationUtil() {
    }

    public static String getAccountBookMetadataNumber() {
        return ACCOUNT_BOOK;
    }

    /**
     * The ids (as text) of the collection rules of the model set up for the template and the
     * organisation.
     */
    public static Set<String> getAcctByTemplateAndOrg(String templateId, String modelId, String orgId) {
        // The text ids are turned into longs; a rule must match the template, organisation and
        // model all three.
        QFilter filter = new QFilter("template", QCP.equals, LongUtil.toLong(templateId));
        filter.and(new QFilter("org", QCP.equals, LongUtil.toLong(orgId)));
        filter.and(new QFilter("model", QCP.equals, LongUtil.toLong(modelId)));
        // Keeps the query's order; an empty set when no rule matches.
        Set<String> ids = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("bcm_intergration_entity", "id", filter.toArray())) {
            ids.add(String.valueOf(row.getLong("id")));
        }
        return ids;
    }
}
