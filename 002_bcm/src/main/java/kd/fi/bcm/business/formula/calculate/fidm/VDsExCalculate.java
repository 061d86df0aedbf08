package kd.fi.bcm.business.formula.calculate.fidm;

/**
 * VDSEX: the extension data value of a disclosure data set; its parameters and calculation are
 * those of VDMEX (model, extension data model, dimensions, fields), under its own formula name.
 */
public class VDsExCalculate extends VDmExCalculate {
}
