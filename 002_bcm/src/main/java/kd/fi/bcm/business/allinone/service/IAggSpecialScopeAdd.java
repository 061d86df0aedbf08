package kd.fi.bcm.business.allinone.service;

import kd.fi.bcm.business.script.AggScriptBuilder;

/**
 * Adds the dimension scopes particular to one aggregation on top of the run's common scope.
 */
@FunctionalInterface
public interface IAggSpecialScopeAdd {

    /**
     * Called with the builder after the common scope is in it. It adds to the builder and returns
     * nothing.
     */
    void addScope(AggScriptBuilder ss);
}
