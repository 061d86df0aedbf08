/*
 * Each constant pairs the code written in expressions with a constructor of its model and the
 * fully qualified name of its calculation class. newFormula passes the constant's name() to the
 * constructor, so a model class shared by several codes still knows which formula it holds. Each
 * code here equals its constant's name, so the model name matches the written code exactly. The
 * calculation class is loaded by reflection only in newCalculateHandle, and a null class name
 * means the formula has no calculation here. getByCode scans all constants, comparing upper-cased
 * codes.
 */
package kd.fi.bcm.business.formula.model;

import java.util.Locale;
import java.util.function.Function;

import kd.fi.bcm.business.formula.calculate.ICalculateHandle;
import kd.fi.bcm.business.formula.calculate.XGetColSum;
import kd.fi.bcm.business.formula.model.adjust.ADJFormula;
import kd.fi.bcm.business.formula.model.adjust.GetJLEntryFormula;
import kd.fi.bcm.business.formula.model.fidm.VDmExFormula;
import kd.fi.bcm.business.formula.model.fidm.VDmvFormula;
import kd.fi.bcm.business.formula.model.chk.XFormula;
import kd.fi.bcm.business.formula.model.excelformula.AreaRefFormula;
import kd.fi.bcm.business.formula.model.excelformula.ExcelFormula;
import kd.fi.bcm.business.formula.model.excelformula.IFFormula;
import kd.fi.bcm.business.formula.model.excelformula.ROUNDFormula;
import kd.fi.bcm.business.formula.model.excelformula.ReferenceFormula;
import kd.fi.bcm.business.formula.model.innertrade.DvbFormula;
import kd.fi.bcm.business.formula.model.innertrade.LyvFormula;
import kd.fi.bcm.business.formula.model.innertrade.MfFormula;
import kd.fi.bcm.business.formula.model.innertrade.PnFormula;
import kd.fi.bcm.business.formula.model.inv.DEspFormula;
import kd.fi.bcm.business.formula.model.inv.EspFormula;
import kd.fi.bcm.business.formula.model.inv.GevFormula;
import kd.fi.bcm.business.formula.model.inv.InvFormula;
import kd.fi.bcm.business.formula.model.inv.InvShareFormula;
import kd.fi.bcm.business.formula.model.inv.Inv_SpecExprFormula;
import kd.fi.bcm.business.formula.model.inv.PFormula;

/**
 * The formulas the calculation knows: the name written in expressions (matched in any case), the
 * model that holds a call and the class calculating its batches (made when needed, so a
 * calculation's own dependencies are only needed when its formula is used). The constant's name is
 * the model's name.
 */
public enum FormulaEnum {

    V("V", VFormula::new, "kd.fi.bcm.business.formula.calculate.VCalculate"),
    /**
     * The null calculation class lets a VDm model be created while FormulaCalculateFactory refuses
     * to calculate it.
     */
    VDm("VDm", VDmFormula::new, null),
    ExcRate("ExcRate", ExcRateFormula::new, "kd.fi.bcm.business.formula.calculate.ExcRateCalculate"),
    GetDimAttr("GetDimAttr", GetDimAttrFormula::new, "kd.fi.bcm.business.formula.calculate.GetDimAttrCalculate"),
    Period("Period", PeriodFormula::new, "kd.fi.bcm.business.formula.calculate.PeriodCalculate"),
    Ref("Ref", RefFormula::new, "kd.fi.bcm.business.formula.calculate.RefCalculate"),
    ADJ("ADJ", ADJFormula::new, "kd.fi.bcm.business.formula.calculate.adjust.ADJCalculate"),
    /**
     * Bn reuses the ADJ model class but has its own calculation.
     */
    Bn("Bn", ADJFormula::new, "kd.fi.bcm.business.formula.calculate.inv.BnCalculate"),
    X("X", XFormula::new, "kd.fi.bcm.business.formula.calculate.chk.XCalculate"),
    XGetColSum("XGetColSum", XGetColSum::new, "kd.fi.bcm.business.formula.calculate.XGetColSumCalculate"),
    Dvb("Dvb", DvbFormula::new, "kd.fi.bcm.business.formula.calculate.innertrade.DvbCalculate"),
    Lyv("Lyv", LyvFormula::new, "kd.fi.bcm.business.formula.calculate.innertrade.LyvCalculate"),
    Mf("Mf", MfFormula::new, "kd.fi.bcm.business.formula.calculate.innertrade.MfCalculate"),
    Pn("Pn", PnFormula::new, "kd.fi.bcm.business.formula.calculate.innertrade.PnCalculate"),
    Gev("Gev", GevFormula::new, "kd.fi.bcm.business.formula.calculate.inv.GevCalculate"),
    P("P", PFormula::new, "kd.fi.bcm.business.formula.calculate.inv.PCalculate"),
    Inv("Inv", InvFormula::new, "kd.fi.bcm.business.formula.calculate.inv.InvCalculate"),
    Esp("Esp", EspFormula::new, "kd.fi.bcm.business.formula.calculate.inv.EspCalculate"),
    DEsp("DEsp", DEspFormula::new, "kd.fi.bcm.business.formula.calculate.inv.DEspCalculate"),
    InvShare("InvShare", InvShareFormula::new, "kd.fi.bcm.business.formula.calculate.inv.InvShareCalculate"),
    /**
     * GetInvAct and GetInvPer share InvShare's model class, each with its own calculation class.
     */
    GetInvAct("GetInvAct", InvShareFormula::new, "kd.fi.bcm.business.formula.calculate.inv.GetInvActCalculate"),
    GetInvPer("GetInvPer", InvShareFormula::new, "kd.fi.bcm.business.formula.calculate.inv.GetInvPerCalculate"),
    Inv_SpecExpr("Inv_SpecExpr", Inv_SpecExprFormula::new, "kd.fi.bcm.business.formula.calculate.inv.InvSpecExprCalculate"),
    GetJLEntry("GetJLEntry", GetJLEntryFormula::new, "kd.fi.bcm.business.formula.calculate.adjust.GetJLEntryCalculate"),
    VDmv("VDmv", VDmvFormula::new, "kd.fi.bcm.business.formula.calculate.fidm.VDmvCalculate"),
    VDmEx("VDmEx", VDmExFormula::new, "kd.fi.bcm.business.formula.calculate.fidm.VDmExCalculate"),
    /**
     * VDsEx and VSDsEx are built on the VDmEx model but each names its own calculation class.
     */
    VDsEx("VDsEx", VDmExFormula::new, "kd.fi.bcm.business.formula.calculate.fidm.VDsExCalculate"),
    VSDsEx("VSDsEx", VDmExFormula::new, "kd.fi.bcm.business.formula.calculate.fidm.VSDsExCalculate"),
    /**
     * CELLREF and AreaRef share one calculation class. IF through AVERAGE share another, while LEN
     * uses its own.
     */
    CELLREF("CELLREF", ReferenceFormula::new, "kd.fi.bcm.business.formula.calculate.ReferenceCalculate"),
    AreaRef("AreaRef", AreaRefFormula::new, "kd.fi.bcm.business.formula.calculate.ReferenceCalculate"),
    IF("IF", IFFormula::new, "kd.fi.bcm.business.formula.calculate.excelformula.ExcelFunctionCalculate"),
    ROUND("ROUND", ROUNDFormula::new, "kd.fi.bcm.business.formula.calculate.excelformula.ExcelFunctionCalculate"),
    SUM("SUM", ExcelFormula::new, "kd.fi.bcm.business.formula.calculate.excelformula.ExcelFunctionCalculate"),
    ABS("ABS", ExcelFormula::new, "kd.fi.bcm.business.formula.calculate.excelformula.ExcelFunctionCalculate"),
    MAX("MAX", ExcelFormula::new, "kd.fi.bcm.business.formula.calculate.excelformula.ExcelFunctionCalculate"),
    MIN("MIN", ExcelFormula::new, "kd.fi.bcm.business.formula.calculate.excelformula.ExcelFunctionCalculate"),
    AVERAGE("AVERAGE", ExcelFormula::new, "kd.fi.bcm.business.formula.calculate.excelformula.ExcelFunctionCalculate"),
    LEN("LEN", ExcelFormula::new, "kd.fi.bcm.business.formula.calculate.chk.LENCalculate");

    private final String code;
    /**
     * Receives the constant's name(), which becomes the model's name.
     */
    private final Function<String, IFormula> model;
    /**
     * Held as a name, not a Class, so a wrong or missing class fails only when newCalculateHandle
     * is called for this formula.
     */
    private final String calculateClass;

    FormulaEnum(String code, Function<String, IFormula> model, String calculateClass) {
        this.code = code;
        this.model = model;
        this.calculateClass = calculateClass;
    }

    /**
     * The name as written in expressions.
     */
    public String getCode() {
        return code;
    }

    /**
     * A new model of a call of this formula.
     */
    public IFormula newFormula() {
        // Each call builds a new model, so calls never share parameters or results.
        return model.apply(name());
    }

    /**
     * A new calculation of this formula's batches, null when the formula is not calculated here.
     */
    public ICalculateHandle<?> newCalculateHandle() {
        if (calculateClass == null) {
            return null;
        }
        try {
            // A new handle is made on each call and needs an accessible no-argument constructor. A
            // class that does not implement ICalculateHandle fails the cast with
            // ClassCastException, which is not wrapped.
            return (ICalculateHandle<?>) Class.forName(calculateClass).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            // A missing class, a missing or inaccessible constructor, or an exception thrown by
            // the constructor all become an IllegalStateException naming the formula and the
            // class.
            throw new IllegalStateException("calculation of formula " + name() + " not available: " + calculateClass, e);
        }
    }

    /**
     * The formula of a name in any case, null when unknown.
     */
    public static FormulaEnum getByCode(String code) {
        if (code == null) {
            return null;
        }
        // Locale.ENGLISH keeps the case mapping independent of the default locale, so codes with
        // an 'i' such as "IF" or "Inv" match everywhere. For example, "vdmex" finds VDmEx.
        String upper = code.toUpperCase(Locale.ENGLISH);
        // If two codes ever matched ignoring case, the one declared first would win.
        for (FormulaEnum e : values()) {
            if (e.code.toUpperCase(Locale.ENGLISH).equals(upper)) {
                return e;
            }
        }
        return null;
    }
}
