package kd.fi.bcm.business.model.formula;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.model.AbstractFormula;

/**
 * Makes the formula object of a data collection formula text.
 */
public class ParseFormula {

    private ParseFormula() {
    }

    /**
     * The formula (an {@link AcctJudgeFormula}) of the text with the context parameters (orgNum,
     * fyear, period, currency...). A ledger formula over a range of accounts ("[from,to]") is
     * rewritten by the parser into one call per account that exists for the organisation; when
     * none exists, or the accounts can not be read, the message says so.
     */
    public static AbstractFormula parse(String formulaStr, Map<String, Object> params, AccountCheckParser checkParser) {
        AcctJudgeFormula formula = new AcctJudgeFormula(formulaStr);
        // The formula gets its own map, so later changes to it do not reach the caller's map. A
        // null map becomes an empty one.
        formula.setParams(params == null ? new HashMap<>(8) : new HashMap<>(params));
        // Only a ledger formula with a quoted range goes to the parser. "acct(" is matched in any
        // case, "\"[" exactly.
        if (checkParser != null && formulaStr != null && formulaStr.toLowerCase(Locale.ENGLISH).contains("acct(")
                && formulaStr.contains("\"[")) {
            try {
                checkParser.analyAcctAccount(formula);
            } catch (KDBizException e) {
                // A parse failure does not throw. The formula is still returned, carrying the
                // message.
                formula.setMsg(e.getMessage());
            }
        }
        return formula;
    }
}
