package kd.fi.bcm.business.allinone.service.thread;

/**
 * A piece of work handed to one of the pools of {@link ThreadPoolService}.
 */
@FunctionalInterface
public interface IRunner {

    /**
     * The work to run. It takes nothing and returns nothing.
     */
    void doRun();
}
