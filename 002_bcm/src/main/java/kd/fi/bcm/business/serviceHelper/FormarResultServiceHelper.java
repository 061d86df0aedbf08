package kd.fi.bcm.business.serviceHelper;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.fel.parser.FelNode;
import kd.fi.bcm.fel.parser.VarAstNode;

/**
 * 公式结果弱校验: after a batch calculation, looks at the results of the formulas one expression
 * is made of and reports what would make its value doubtful without failing it: a formula that
 * gave text where the expression computes with it, and the hints the engine left for a formula.
 */
public class FormarResultServiceHelper {

    private static final Set<String> ARITHMETIC = new HashSet<>(Arrays.asList("+", "-", "*", "/", "%", "^"));

    private FormarResultServiceHelper() {
    }

    /**
     * Appends the findings about the expression's formulas to sb, one sentence each; sb stays
     * as it is when there are none. The node is the parsed expression in which each formula
     * stands as its code in the service's results.
     */
    public static void weakCheckFormar(FelNode node, CalculateService service, StringBuffer sb) {
        check(node, false, service, sb);
    }

    private static void check(FelNode node, boolean inArithmetic, CalculateService service, StringBuffer sb) {
        if (node == null) {
            return;
        }
        if (VarAstNode.isVar(node)) {
            String code = node.getText();
            // Codes missing from the result map produce neither a text finding nor a tip.
            if (service.getResultMap().containsKey(code)) {
                Object result = service.getResultMap().get(code);
                // Text that parses as a number, padded or not, is not reported, so " 12.5" passes.
                // Blank or non-numeric text is reported only when it stands directly under an
                // arithmetic operator.
                if (inArithmetic && result instanceof CharSequence && !isNumber(result.toString())) {
                    sb.append(String.format(ResManager.loadKDString("取数结果“%s”是文本，不能参与运算。",
                            "FormarResultServiceHelper_0", "fi-bcm-business"), result));
                }
                String tip = service.getTipLogMsg().get(code);
                if (tip != null && !tip.isEmpty()) {
                    sb.append(tip);
                }
            }
            return;
        }
        List<FelNode> children = node.getChildren();
        if (children == null) {
            return;
        }
        // The flag is worked out again at every operator or function node, and the incoming
        // inArithmetic is ignored there. So a formula inside a function call that sits under "+"
        // is not treated as an operand.
        boolean arithmetic = node.getText() != null && ARITHMETIC.contains(node.getText()) && children.size() > 0;
        for (FelNode child : children) {
            check(child, arithmetic, service, sb);
        }
    }

    private static boolean isNumber(String s) {
        // Blank text counts as not a number.
        if (s.trim().isEmpty()) {
            return false;
        }
        try {
            // BigDecimal accepts forms such as "1E3" and "-0.5" but rejects grouping like "1,000".
            new BigDecimal(s.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
