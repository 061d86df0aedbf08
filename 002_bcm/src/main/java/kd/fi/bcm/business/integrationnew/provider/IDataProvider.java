package kd.fi.bcm.business.integrationnew.provider;

/**
 * Loads the source data of an integration run.
 */
public interface IDataProvider<T> {

    /**
     * Gives the run's source data in one piece; T is the data set type, such as IDataSet<IRow>.
     */
    T loadData();
}
