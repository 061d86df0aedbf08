package kd.fi.bcm.spread.formula.expr;

/**
 * Operators of a formula and their priority (higher binds tighter).
 */
public enum OperationType {
    /**
     * Priorities 1 to 5 are binary operators. NEG, POS and PERCENT (6 and up) are unary.
     */
    EQ("=", 1), NE("<>", 1), LT("<", 1), GT(">", 1), LE("<=", 1), GE(">=", 1),
    CONCAT("&", 2),
    ADD("+", 3), SUB("-", 3),
    MUL("*", 4), DIV("/", 4),
    POW("^", 5),
    NEG("-", 6), POS("+", 6),
    PERCENT("%", 7);

    private final String op;
    private final int priority;

    OperationType(String op, int priority) {
        this.op = op;
        this.priority = priority;
    }

    public String getOp() {
        return op;
    }

    /** Positive when a binds tighter than b, negative when looser, 0 when alike. */
    public static int comparePRI(OperationType a, OperationType b) {
        return Integer.compare(a.priority, b.priority);
    }

    /** The binary operator written as op; null if none. */
    public static OperationType binaryOf(String op) {
        for (OperationType t : values()) {
            // Skips the unary types, so "-" gives SUB, never NEG. Unknown text gives null.
            if (t.priority < NEG.priority && t.op.equals(op)) {
                return t;
            }
        }
        return null;
    }
}
