/*
 * Computes adjustment formula values by summing matching adjustment records. At setup, any formula
 * with no entity parameter gets the context org appended as one. At calculation, each formula's
 * account parameter is resolved to a long number, and the map of account numbers to long numbers
 * is kept on the instance and shared by all formulas. Each record in the context's "groupData"
 * list is then checked against the account and against the dimension members quoted in the
 * formula's text. Matching records are signed by debit/credit direction and aggregation operator,
 * summed and filled back into the formula.
 */
package kd.fi.bcm.business.formula.calculate.adjust;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.formula.calculate.AbstractCalculate;
import kd.fi.bcm.business.formula.model.Formula;
import kd.fi.bcm.business.formula.model.adjust.ADJFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.formula.param.ParamList;
import kd.fi.bcm.common.enums.AggOprtEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.DrCRDirectEnum;

public class ADJCalculate extends AbstractCalculate<ADJFormula> {
    @Override
    protected void initFormula() {
        handleDefaultParamVal();
    }

    /**
     * Builds, per formula, the lowercased dimension prefix of each parameter (the text before the
     * first dot), so "ABC.100" yields "abc"; the set is cleared and reused for every formula.
     */
    private void handleDefaultParamVal() {
        Set<String> keys = new HashSet<>(10);
        for (Formula f : originalFormulas) {
            keys.clear();
            for (ParamItem p : f.getParamList()) {
                keys.add(p.toString().split("\\.")[0].toLowerCase(Locale.ENGLISH));
            }
            fillDefaultParamItem(keys, f);
        }
    }

    /**
     * 补充上下文组织维度
     *
     * @param dimKeys 已指定的维度
     * @param f 公式
     */
    private void fillDefaultParamItem(Set<String> dimKeys, Formula f) {
        //未明确指定组织维度，自动拼接上下文的组织维度
        if (!dimKeys.contains(DimTypesEnum.ENTITY.getShortNumber().toLowerCase(Locale.ENGLISH))) {
            // Only formulas without an entity parameter get the context org appended as an
            // entity parameter.
            f.getParamList().add(new ParamItem(DimTypesEnum.ENTITY.getShortNumber() + "." + _ctx.getOrg()));
        }
    }

    /**
     * 科目编码到科目长编码的缓存
     */

    private Map<String, String> accountLongNums = new HashMap<>(10);
    @Override
    protected void execCalculate(List<ADJFormula> formulas) {
        if (formulas.isEmpty()) {
            return;
        }

        // Both context properties must be present: "groupData" supplies the candidate adjustment
        // records and "isleaf" is unboxed directly to decide whether the entity must match.
        List<DynamicObject> groupData = (List<DynamicObject>) _ctx.getProperty("groupData");
        boolean isleaf = (Boolean) _ctx.getProperty("isleaf");

        for (ADJFormula f : formulas) {
            // Stays null when the formula has no account parameter; if it has several, the last
            // one seen wins because each match overwrites it.
            String fAccountLongNum = null;
            ParamList paramList = f.getParamList();
            for (ParamItem p : paramList) {
                String[] pa = p.toString().split("\\.");
                // This comparison is exact and case-sensitive, unlike the lowercased entity check
                // done at setup.
                if (DimTypesEnum.ACCOUNT.getShortNumber().equals(pa[0])) {
                    fAccountLongNum = accountLongNums.get(pa[1]);
                    // The member query runs only on a cache miss and only when records exist,
                    // using the model id of the first record; repeated accounts across formulas
                    // reuse the cached long number.
                    if (fAccountLongNum == null && !groupData.isEmpty()) {
                        DynamicObject member = QueryDimensionServiceHelper.getMemberMsgByNumber(groupData.get(0).getLong("model.id"),
                                pa[1], "bcm_accountmembertree");
                        fAccountLongNum = member.getString("longnumber");
                        accountLongNums.put(pa[1], fAccountLongNum);
                    }
                }
            }
            // The dimension checks below test whether this text contains the quoted
            // "shortnumber.number" of each record member.
            String fStr = f.toString();
            BigDecimal result = BigDecimal.ZERO;
            for (DynamicObject adj : groupData) {
                // Prefix match on the long number, so records on descendant accounts also count
                // toward a parent account; without an account parameter no record matches.
                boolean isP = fAccountLongNum != null && adj.getString("account.longnumber").startsWith(fAccountLongNum);
                // Change type, internal company and process must always appear in the formula
                // text, while multigaap, datasort and dim1 to dim6 also pass when the record's
                // member id is 0.
                boolean isCT = fStr.contains("\"" + adj.getString("changetype.dimension.shortnumber") + "." + adj.getString("changetype.number") + "\"");
                boolean isIC = fStr.contains("\"" + adj.getString("internalcompany.dimension.shortnumber") + "." + adj.getString("internalcompany.number") + "\"");
                boolean isPro = fStr.contains("\"" + adj.getString("process.dimension.shortnumber") + "." + adj.getString("process.number") + "\"");
                boolean isG = adj.getLong("multigaap.id") == 0 || fStr.contains("\"" + adj.getString("multigaap.dimension.shortnumber") + "." + adj.getString("multigaap.number") + "\"");
                boolean isDs = adj.getLong("datasort.id") == 0 || fStr.contains("\"" + adj.getString("datasort.dimension.shortnumber") + "." + adj.getString("datasort.number") + "\"");
                boolean isD1 = adj.getLong("dim1.id") == 0 || fStr.contains("\"" + adj.getString("dim1.dimension.shortnumber") + "." + adj.getString("dim1.number") + "\"");
                boolean isD2 = adj.getLong("dim2.id") == 0 || fStr.contains("\"" + adj.getString("dim2.dimension.shortnumber") + "." + adj.getString("dim2.number") + "\"");
                boolean isD3 = adj.getLong("dim3.id") == 0 || fStr.contains("\"" + adj.getString("dim3.dimension.shortnumber") + "." + adj.getString("dim3.number") + "\"");
                boolean isD4 = adj.getLong("dim4.id") == 0 || fStr.contains("\"" + adj.getString("dim4.dimension.shortnumber") + "." + adj.getString("dim4.number") + "\"");
                boolean isD5 = adj.getLong("dim5.id") == 0 || fStr.contains("\"" + adj.getString("dim5.dimension.shortnumber") + "." + adj.getString("dim5.number") + "\"");
                boolean isD6 = adj.getLong("dim6.id") == 0 || fStr.contains("\"" + adj.getString("dim6.dimension.shortnumber") + "." + adj.getString("dim6.number") + "\"");
                // For a non-leaf context every entity's records count; only at a leaf must the
                // record's entity be quoted in the formula.
                boolean isEt = !isleaf || fStr.contains("\"" + adj.getString("entity.dimension.shortnumber") + "." + adj.getString("entity.number") + "\"");

                if (!(isP && isCT && isIC && isPro && isG && isDs && isD1 && isD2 && isD3
                        && isD4 && isD5 && isD6 && isEt)) {
                    continue;
                }

                BigDecimal value = BigDecimal.ZERO;

                // Records on accounts with the SKIP operator are dropped even after matching every
                // dimension.
                if (AggOprtEnum.SKIP.sign.equals(adj.getString("account.aggoprt"))) {
                    continue;
                }
                // Debit wins when nonzero, otherwise credit is used; for debit-positive or NONE
                // direction a credit of 50 gives -50, and for any other direction it gives 50
                // while a debit of 30 gives -30.
                if (DrCRDirectEnum.BORROW_PLUS_lOAN_MINUS.index.equals(adj.getString("account.drcrdirect"))
                        || (DrCRDirectEnum.NONE.index.equals(adj.getString("account.drcrdirect")))) {
                    if (adj.getBigDecimal("debit").compareTo(BigDecimal.ZERO) != 0) {
                        value = value.add(adj.getBigDecimal("debit"));
                    } else {
                        value = value.add(adj.getBigDecimal("credit").multiply(new BigDecimal(-1)));
                    }
                } else {
                    if (adj.getBigDecimal("debit").compareTo(BigDecimal.ZERO) != 0) {
                        // Since value starts at zero, adding then negating gives exactly minus the
                        // debit.
                        value = value.add(adj.getBigDecimal("debit")).multiply(new BigDecimal(-1));
                    } else {
                        value = value.add(adj.getBigDecimal("credit"));
                    }
                }
                // A SUBSTRACT account flips the record's sign, so -50 contributes 50 to the total.
                value = value.multiply(new BigDecimal(AggOprtEnum.SUBSTRACT.sign.equals(adj.getString("account.aggoprt"))? -1 : 1));
                result = result.add(value);
            }
            // Result is zero when no record matched, including when groupData is empty.
            f.fillBack(result);
        }
    }
}
