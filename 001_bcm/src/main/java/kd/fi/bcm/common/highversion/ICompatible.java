/*
 * Single-method callback holding the code that HighVersionUtil runs and guards against
 * NoSuchMethodError.
 */
package kd.fi.bcm.common.highversion;

public interface ICompatible {
	void execute();
}
