package kd.fi.bcm.business.integrationnew.model.dataset;

/**
 * The rows of source data a provider loaded.
 */
public interface IDataSet<T> extends Iterable<T> {
}
