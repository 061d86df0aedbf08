package kd.fi.bcm.business.integrationnew.service;

/**
 * An integration run over source data of the given kind.
 */
public interface IIntegrateService<T> {

    /**
     * Runs the integration once; T is the kind of source data it works on.
     */
    void execute();
}
