package kd.fi.bcm.business.convert.convertor;

import com.google.common.collect.HashMultimap;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.check.ICheckContext;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * Org helpers of intercompany checking: long numbers ("Entity!G1!C1") of orgs, their common parent,
 * and the currency of orgs given by long number.
 */
public class CheckingDataHandler {

    private static final String SEPARATOR = "!";

    /**
     * Static helpers only; never instantiated.
     */
    private CheckingDataHandler() {
    }

    /**
     * The long number of the nearest common parent of two orgs by their long numbers, e.g.
     * "Entity!G1!C1" and "Entity!G1!C2" give "Entity!G1"; "" when they share nothing.
     */
    public static String getTheSameParentLongNum(String longNum1, String longNum2) {
        // A null on either side gives the same result as two orgs with no common root.
        if (longNum1 == null || longNum2 == null) {
            return "";
        }
        String[] a = longNum1.split(SEPARATOR);
        String[] b = longNum2.split(SEPARATOR);
        StringBuilder sb = new StringBuilder();
        // Only segments both long numbers have can be compared, so the shorter one bounds the
        // walk.
        int n = Math.min(a.length, b.length);
        // Segments are compared from the root down, and the first difference stops the walk. If
        // one long number is a prefix of the other, e.g. "Entity!G1" and "Entity!G1!C1", the
        // shorter one ("Entity!G1") is returned.
        for (int i = 0; i < n && a[i].equals(b[i]); i++) {
            if (sb.length() > 0) {
                sb.append(SEPARATOR);
            }
            sb.append(a[i]);
        }
        return sb.toString();
    }

    /**
     * The long numbers of the orgs (every place an org sits in the tree) by org number.
     */
    public static HashMultimap<String, String> queryEntiyLongNumber(Collection<String> orgNumbers, ICheckContext ctx) {
        String modelNum = ctx.getModel().p2;
        HashMultimap<String, String> result = HashMultimap.create();
        for (String number : orgNumbers) {
            IDNumberTreeNode node = MemberReader.findEntityMemberByNum(modelNum, number);
            // Numbers not found in the model are dropped, so they have no key in the result.
            if (node == null || node == IDNumberTreeNode.NotFoundTreeNode) {
                continue;
            }
            result.put(number, node.getLongNumber());
            // A shared org sits in several places in the tree, so it gets one long number per
            // share. The multimap drops repeated pairs.
            for (IDNumberTreeNode share : node.getShareNodes()) {
                result.put(number, share.getLongNumber());
            }
        }
        return result;
    }

    /**
     * The currency of each org given by long number, at the year and period.
     */
    public static Map<String, String> queryEntityCurrencyByLongNum(Collection<String> longNumbers, Long modelId, Long yearId,
            Long periodId) {
        String modelNum = MemberReader.findModelNumberById(modelId);
        // Keys are the given long numbers. Null, empty or unknown ones get no entry, so callers
        // must expect missing keys.
        Map<String, String> result = new HashMap<>(longNumbers.size());
        for (String longNumber : longNumbers) {
            if (longNumber == null || longNumber.isEmpty()) {
                continue;
            }
            IDNumberTreeNode node = MemberReader.findMemberByLongNumber(modelNum, "Entity", longNumber);
            if (node == null || node == IDNumberTreeNode.NotFoundTreeNode) {
                continue;
            }
            DynamicObject org = OrgCurrencyServiceHelper.getOrgModelAndCurrency(node.getId(), yearId, periodId);
            // The currency recorded for the org at this year and period wins. Without such a
            // record, the member's own currency is used.
            result.put(longNumber, org == null ? node.getCurrency() : org.getString("currency.number"));
        }
        return result;
    }
}
