/*
 * Contract for turning one raw input value into a result of type T.
 */
package kd.fi.bcm.business.adjust.inputReader.handler;

public interface IInputHandler<T> {

    T resolveInputValue(Object inputValue);

}
