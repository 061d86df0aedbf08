package kd.fi.bcm.business.integrationnew.output;

/**
 * Writes the values an integration run found.
 */
public interface IOutput {

    /**
     * Takes no arguments. An implementation reads its values and target from its own state, as
     * OlapOutput does from the run's context.
     */
    void output();
}
