package kd.fi.bcm.business.olap;

/**
 * Gives the member related to a member (e.g. an org's member with its parent, a relative period's
 * real period), and the point it is related at.
 */
public interface IRelaMembSupplier<K, V> {

    /**
     * Relates one member. The getters below name the point it is related at.
     */
    V access(K member);

    String getModelNumber();

    String getCurrentScenario();

    String getCurrentYear();

    String getCurrentPeriod();
}
