package kd.fi.bcm.business.util;

import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * 成员转换: the entity and currency members the data of an organisation under a process is kept
 * on. Under the organisation-related processes the data sits on the member "Parent_Child". The
 * currency EC stands for the organisation's own currency, PC for its parent's, and DC for the
 * currency the process keeps its data in: the parent's under the organisation-related processes,
 * else the organisation's own.
 */
public class TransMemberUtil {

    public static final String DC = "DC";

    public static final String EC = "EC";

    public static final String PC = "PC";

    private TransMemberUtil() {
    }

    /**
     * Whether the entity members of the process are kept as "Parent_Child".
     */
    public static boolean isSpecialEntity(String process) {
        // Checked again for the entity and, under DC, for the currency, so both always follow the
        // same process rule.
        return OrgRelaProcessMembPool.isRelaProcess(process);
    }

    /**
     * The process the data is read under: the E-report processes are kept with the plain ones.
     */
    public static String toNEProcess(String process) {
        // Only these two names are mapped; any other process, null included, is returned as it
        // stands.
        if ("EIRpt".equals(process)) {
            return "IRpt";
        }
        if ("ERAdj".equals(process)) {
            return "RAdj";
        }
        return process;
    }

    public static Pair<String, String> transOrgAndCurbyOrgId(String modelNum, long orgId, String process, String currency,
            long fyId, long periodId) {
        return getTransOrgAndCurbyOrgId(MemberReader.findEntityMemberById(modelNum, orgId), MemberReader.findModelIdByNum(modelNum),
                process, currency);
    }

    public static Pair<String, String> transOrgAndCurbyOrgId(long modelId, long orgId, String process, String currency,
            long fyId, long periodId) {
        return getTransOrgAndCurbyOrgId(MemberReader.findEntityMemberById(modelId, orgId), modelId, process, currency);
    }

    /**
     * (entity number, currency number) of the organisation's data under the process; the entity is
     * the organisation's number when it is not found.
     */
    public static Pair<String, String> getTransOrgAndCurbyOrgId(IDNumberTreeNode org, Long modelId, String process,
            String currency) {
        // When the org is null the entity is null, and the currency number passes through
        // unchanged.
        if (org == null || org == IDNumberTreeNode.NotFoundTreeNode) {
            return Pair.onePair(org == null ? null : org.getNumber(), currency);
        }
        // Under an organisation-related process the entity is "Parent_Child", not the
        // organisation's number.
        String entity = isSpecialEntity(process) ? org.getParent_SonNumber() : org.getNumber();
        IDNumberTreeNode parent = org.getParent();
        // With no parent, a not-found parent or a parent without a currency, PC falls back to the
        // organisation's own currency. For example, an org in CNY under a USD parent gives USD; a
        // top org in CNY gives CNY.
        String parentCurrency = parent != null && parent != IDNumberTreeNode.NotFoundTreeNode && parent.getCurrency() != null
                ? parent.getCurrency() : org.getCurrency();
        // Any currency other than EC, PC or DC, null included, is kept as given.
        String cur = currency;
        if (EC.equals(currency)) {
            cur = org.getCurrency();
        } else if (PC.equals(currency)) {
            cur = parentCurrency;
        } else if (DC.equals(currency)) {
            cur = isSpecialEntity(process) ? parentCurrency : org.getCurrency();
        }
        return Pair.onePair(entity, cur);
    }
}
