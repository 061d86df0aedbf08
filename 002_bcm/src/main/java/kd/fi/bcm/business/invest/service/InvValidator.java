/*
 * Receives the object that later validation checks read from.
 */
package kd.fi.bcm.business.invest.service;

public interface InvValidator<T> {

    void setEntity(T data);
}
