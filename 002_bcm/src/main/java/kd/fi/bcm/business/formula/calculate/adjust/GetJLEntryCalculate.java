/*
 * Sums, for each GETJLENTRY formula, the adjustment entries the context holds under "groupData".
 * initFormula marks formulas that have fewer than three parameters. execCalculate sets a thread
 * flag, visible through isFromGetJLEntryCalculate, for the whole loop. For each formula it keeps
 * the entries whose merge org and listed dimension members match, and adds each entry's amount as
 * chosen by the compute type.
 */
package kd.fi.bcm.business.formula.calculate.adjust;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.formula.calculate.AbstractCalculate;
import kd.fi.bcm.business.formula.calculate.exception.InvalidParamException;
import kd.fi.bcm.business.formula.model.adjust.GetJLEntryFormula;
import kd.fi.bcm.common.enums.DrCRDirectEnum;

/**
 * GETJLENTRY(merge org, entry source, "short.member,..." dimensions, merge scope, compute type):
 * the amount of the adjustment entries of the context's "groupData" whose merge org is the first
 * parameter and whose members match the listed dimensions; compute type "D" takes debits, "C"
 * credits, any other the net amount by the account's direction.
 */
public class GetJLEntryCalculate extends AbstractCalculate<GetJLEntryFormula> {

    /**
     * The positions of the parameters handlers fill defaults into.
     */
    public static final Map<String, Integer> indexMap;

    /**
     * ThreadCache key; isFromGetJLEntryCalculate checks only whether it is present, not its value.
     */
    private static final String FLAG = "GetJLEntryCalculate.running";

    /**
     * Entry fields scanned in this order for the one whose dimension short number equals a listed
     * dimension; the first field that matches decides.
     */
    private static final String[] ENTRY_DIMS = {"entity", "account", "changetype", "internalcompany", "process", "audittrail",
            "currency", "multigaap", "datasort", "mycompany", "dim1", "dim2", "dim3", "dim4", "dim5", "dim6"};

    static {
        // Position 1, the entry source, has no entry here.
        Map<String, Integer> map = new LinkedHashMap<>(4);
        map.put("merge", 0);
        map.put("dimensionMem", 2);
        map.put("mergescope", 3);
        map.put("computetype", 4);
        indexMap = Collections.unmodifiableMap(map);
    }

    /**
     * Whether the current thread is calculating GETJLENTRY formulas.
     */
    public static boolean isFromGetJLEntryCalculate() {
        return ThreadCache.exists(FLAG);
    }

    @Override
    protected void initFormula() {
        for (GetJLEntryFormula f : originalFormulas) {
            // Only formulas without an earlier exception are checked, so a first error is not
            // overwritten; the dimension list at index 2 is the last required parameter.
            if (!f.hasException() && f.getParamList().size() < 3) {
                f.setException(new InvalidParamException(String.format(ResManager.loadKDString("公式[%1$s]需要%2$d个参数，只提供了%3$d个.",
                        "GetJLEntryCalculate_0", "fi-bcm-business", new Object[0]), f.toString(), 3, f.getParamList().size())));
            }
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void execCalculate(List<GetJLEntryFormula> formulas) {
        // May be null, and then every formula gets zero.
        List<DynamicObject> entries = (List<DynamicObject>) _ctx.getProperty("groupData");
        // Set before the loop and removed in finally, so the flag spans exactly this call even
        // when a formula throws.
        ThreadCache.put(FLAG, Boolean.TRUE);
        try {
            for (GetJLEntryFormula f : formulas) {
                String merge = f.getParamList().get(0).toString();
                String[] dims = f.getParamList().get(2).toString().split(",");
                // Without a fifth parameter the type is "-", which amount treats as the net
                // amount.
                String computeType = f.getParamList().size() > 4 ? f.getParamList().get(4).toString() : "-";
                // Starts at zero, so a formula that matches no entry yields 0 rather than null.
                BigDecimal sum = BigDecimal.ZERO;
                if (entries != null) {
                    for (DynamicObject entry : entries) {
                        if (matches(entry, merge, dims)) {
                            sum = sum.add(amount(entry, computeType));
                        }
                    }
                }
                f.fillBack(sum);
            }
        } finally {
            ThreadCache.remove(FLAG);
        }
    }

    private static boolean matches(DynamicObject entry, String merge, String[] dims) {
        // An empty merge parameter, or an entry without a merge property, skips the org check.
        if (!merge.isEmpty() && entry.containsProperty("merge") && !merge.equals(entry.getString("merge.number"))) {
            return false;
        }
        for (String item : dims) {
            String[] pair = GetJLEntryFormula.splitDimAndMemb(item.trim());
            // Items without a dimension part, such as the empty string left by a trailing comma,
            // are ignored rather than failing the match.
            if (pair.length < 2 || pair[0].isEmpty()) {
                continue;
            }
            // With four or more parts the member is the third part, otherwise the second; for
            // example, "A.1001" split as {A, 1001} gives member 1001.
            String member = pair.length >= 4 ? pair[2] : pair[1];
            boolean found = false;
            for (String field : ENTRY_DIMS) {
                if (entry.containsProperty(field) && pair[0].equals(entry.getString(field + ".dimension.shortnumber"))) {
                    if (!member.equals(entry.getString(field + ".number"))) {
                        return false;
                    }
                    found = true;
                    break;
                }
            }
            // A listed dimension that no entry field carries excludes the entry.
            if (!found) {
                return false;
            }
        }
        return true;
    }

    private static BigDecimal amount(DynamicObject entry, String computeType) {
        BigDecimal debit = value(entry, "debit");
        BigDecimal credit = value(entry, "credit");
        if ("D".equalsIgnoreCase(computeType)) {
            return debit;
        }
        if ("C".equalsIgnoreCase(computeType)) {
            return credit;
        }
        // Credit minus debit for any direction other than BORROW_PLUS_lOAN_MINUS and NONE; a
        // missing account or direction gives debit minus credit. For example, debit 100 and credit
        // 30 gives 70 in the first case and -70 in the second.
        String direct = entry.containsProperty("account") ? entry.getString("account.drcrdirect") : null;
        boolean creditPositive = direct != null && !DrCRDirectEnum.BORROW_PLUS_lOAN_MINUS.index.equals(direct)
                && !DrCRDirectEnum.NONE.index.equals(direct);
        return creditPositive ? credit.subtract(debit) : debit.subtract(credit);
    }

    private static BigDecimal value(DynamicObject entry, String field) {
        // A missing field or a null amount counts as zero, so neither side can break the
        // subtraction.
        BigDecimal v = entry.containsProperty(field) ? entry.getBigDecimal(field) : null;
        return v == null ? BigDecimal.ZERO : v;
    }
}
