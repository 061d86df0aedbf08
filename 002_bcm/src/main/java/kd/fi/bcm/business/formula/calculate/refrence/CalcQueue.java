package kd.fi.bcm.business.formula.calculate.refrence;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.Function;

/**
 * The value of a cell whose formula refers to cells calculated in turn: the steps are queued and
 * applied in order to the starting value when the value is asked for.
 */
public class CalcQueue {

    private final Object start;
    private final Deque<Function<Object, Object>> steps = new ArrayDeque<>(4);
    private Object value;
    private boolean done;

    public CalcQueue(Object start) {
        this.start = start;
    }

    /**
     * The starting value after all queued steps.
     */
    public Object getValue() {
        // The steps run once, on the first call. Later calls return the cached value, even when it
        // is null.
        if (!done) {
            Object v = start;
            for (Function<Object, Object> step : steps) {
                v = step.apply(v);
            }
            value = v;
            done = true;
        }
        return value;
    }
}
