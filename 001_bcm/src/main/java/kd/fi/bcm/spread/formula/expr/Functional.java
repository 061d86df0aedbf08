package kd.fi.bcm.spread.formula.expr;

/**
 * A node that yields a value of its own: a function call, a cell reference or an area reference.
 */
public interface Functional {
}
