package kd.fi.bcm.spread.formula.expr;

import java.io.Serializable;
import java.util.function.Function;

import kd.fi.bcm.spread.formula.ICustomerFormat;

/**
 * A node of a parsed formula. Function calls and references carry a code (UUID) that stands for
 * their value in the encoded formula.
 */
public abstract class Expression implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Writes nodes as they are. */
    protected static final ICustomerFormat PLAIN = new ICustomerFormat() {
        @Override
        public void beforeOutput(Expression ex, StringBuffer sb) {
            // nothing around a node
        }

        @Override
        public void afterOutput(Expression ex, StringBuffer sb) {
            // nothing around a node
        }

        @Override
        public String formatOP(String op) {
            return op;
        }
    };

    private String uuid;

    public String getUUID() {
        return uuid;
    }

    public void setUUID(String uuid) {
        this.uuid = uuid;
    }

    /** Writes the formula text of this node, through the format's hooks. */
    public void output(StringBuffer sb, ICustomerFormat format) {
        format.beforeOutput(this, sb);
        // nested is false at the top, so a top-level call or reference is never replaced by its
        // value here.
        write(sb, format, false, null);
        format.afterOutput(this, sb);
    }

    /**
     * Writes the formula with each function call and reference outside function arguments replaced
     * by the code the encoder gives it, which becomes the node's UUID.
     */
    public void outputEncodeExpr(StringBuffer sb, Function<Expression, String> encoder) {
        // A top node that is a call or reference is encoded too, and no hooks run. Function
        // arguments are not visited, since the whole call becomes one code.
        write(sb, PLAIN, false, encoder);
    }

    /**
     * Writes this node; nested tells a node inside an operation; a non-null encoder replaces
     * function calls and references by codes.
     */
    protected abstract void write(StringBuffer sb, ICustomerFormat format, boolean nested, Function<Expression, String> encoder);

    /** Writes a child node with the format's hooks around it. */
    protected static void writeChild(Expression child, StringBuffer sb, ICustomerFormat format, Function<Expression, String> encoder) {
        // Hooks are skipped under an encoder, so their text never mixes into the encoded formula.
        if (encoder == null) {
            format.beforeOutput(child, sb);
        }
        child.write(sb, format, true, encoder);
        if (encoder == null) {
            format.afterOutput(child, sb);
        }
    }

    /** Writes a function call or reference: as a code when encoding, as its value when the format asks. */
    protected final boolean writeFunctional(StringBuffer sb, ICustomerFormat format, boolean nested, Function<Expression, String> encoder) {
        if (encoder != null) {
            String code = encoder.apply(this);
            // Each encoding overwrites the node's previous UUID.
            setUUID(code);
            sb.append(code);
            return true;
        }
        // Only nested nodes: the top-level node always writes its own formula text.
        if (nested && format.isOutputValueExpress()) {
            format.outputValueOnNestExpress(this, sb);
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        // PLAIN and no encoder: the plain formula text, with UUIDs left unchanged.
        write(sb, PLAIN, false, null);
        return sb.toString();
    }
}
