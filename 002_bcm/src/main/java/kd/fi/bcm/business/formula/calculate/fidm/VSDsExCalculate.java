/*
 * Inherits every behaviour of VDsExCalculate unchanged and declares no members of its own.
 */
package kd.fi.bcm.business.formula.calculate.fidm;

public class VSDsExCalculate extends VDsExCalculate {

}
