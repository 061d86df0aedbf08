package kd.fi.bcm.business.template.model;

import java.util.function.Supplier;

/**
 * Builds model objects from loaded data; the supplier gives the owner the built objects belong to.
 *
 * @param <T> the loaded data
 * @param <R> the built model objects
 * @param <M> the owner
 */
public interface ILoader<T, R, M> {

    /**
     * The supplier is called as needed; AreaRangeEntry calls it once per row.
     */
    R loadDynaObject(T t, Supplier<M> ownerSupplier);
}
