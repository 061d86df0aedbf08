package kd.fi.bcm.business.formula.model.external;

import kd.fi.bcm.business.formula.model.Formula;

/**
 * A formula registered by an external service, calculated by that service.
 */
public class ExternalFormula extends Formula {

    /**
     * The factory uses the other constructor, passing the registered name.
     */
    public ExternalFormula() {
        this("External");
    }

    public ExternalFormula(String name) {
        super(name);
    }
}
