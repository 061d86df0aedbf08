package kd.fi.bcm.business.formula.model;

import java.util.Locale;
import java.util.function.Function;
import java.util.function.Supplier;

import kd.fi.bcm.business.formula.calculate.ICalculateHandle;
import kd.fi.bcm.business.formula.calculate.ReferenceCalculate;
import kd.fi.bcm.business.formula.calculate.XGetColSum;
import kd.fi.bcm.business.formula.calculate.XGetColSumCalculate;
import kd.fi.bcm.business.formula.calculate.adjust.ADJCalculate;
import kd.fi.bcm.business.formula.calculate.chk.LENCalculate;
import kd.fi.bcm.business.formula.calculate.chk.XCalculate;
import kd.fi.bcm.business.formula.calculate.excelformula.ExcelFunctionCalculate;
import kd.fi.bcm.business.formula.calculate.innertrade.DvbCalculate;
import kd.fi.bcm.business.formula.calculate.innertrade.LyvCalculate;
import kd.fi.bcm.business.formula.calculate.innertrade.MfCalculate;
import kd.fi.bcm.business.formula.calculate.innertrade.PnCalculate;
import kd.fi.bcm.business.formula.calculate.inv.BnCalculate;
import kd.fi.bcm.business.formula.calculate.inv.DEspCalculate;
import kd.fi.bcm.business.formula.calculate.inv.EspCalculate;
import kd.fi.bcm.business.formula.calculate.inv.GetInvActCalculate;
import kd.fi.bcm.business.formula.calculate.inv.GetInvPerCalculate;
import kd.fi.bcm.business.formula.calculate.inv.GevCalculate;
import kd.fi.bcm.business.formula.calculate.inv.InvCalculate;
import kd.fi.bcm.business.formula.calculate.inv.InvShareCalculate;
import kd.fi.bcm.business.formula.calculate.inv.InvSpecExprCalculate;
import kd.fi.bcm.business.formula.calculate.inv.PCalculate;
import kd.fi.bcm.business.formula.model.adjust.ADJFormula;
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
 * model that holds a call and the calculation of its batches. The constant's name is the model's
 * name.
 */
public enum FormulaEnum {

    V("V", VFormula::new, null),
    VDm("VDm", VDmFormula::new, null),
    ExcRate("ExcRate", ExcRateFormula::new, null),
    GetDimAttr("GetDimAttr", GetDimAttrFormula::new, null),
    Period("Period", PeriodFormula::new, null),
    Ref("Ref", RefFormula::new, null),
    ADJ("ADJ", ADJFormula::new, ADJCalculate::new),
    Bn("Bn", ADJFormula::new, BnCalculate::new),
    X("X", XFormula::new, XCalculate::new),
    XGetColSum("XGetColSum", XGetColSum::new, XGetColSumCalculate::new),
    Dvb("Dvb", DvbFormula::new, DvbCalculate::new),
    Lyv("Lyv", LyvFormula::new, LyvCalculate::new),
    Mf("Mf", MfFormula::new, MfCalculate::new),
    Pn("Pn", PnFormula::new, PnCalculate::new),
    Gev("Gev", GevFormula::new, GevCalculate::new),
    P("P", PFormula::new, PCalculate::new),
    Inv("Inv", InvFormula::new, InvCalculate::new),
    Esp("Esp", EspFormula::new, EspCalculate::new),
    DEsp("DEsp", DEspFormula::new, DEspCalculate::new),
    InvShare("InvShare", InvShareFormula::new, InvShareCalculate::new),
    GetInvAct("GetInvAct", InvShareFormula::new, GetInvActCalculate::new),
    GetInvPer("GetInvPer", InvShareFormula::new, GetInvPerCalculate::new),
    Inv_SpecExpr("Inv_SpecExpr", Inv_SpecExprFormula::new, InvSpecExprCalculate::new),
    CELLREF("CELLREF", ReferenceFormula::new, ReferenceCalculate::new),
    AreaRef("AreaRef", AreaRefFormula::new, ReferenceCalculate::new),
    IF("IF", IFFormula::new, ExcelFunctionCalculate::new),
    ROUND("ROUND", ROUNDFormula::new, ExcelFunctionCalculate::new),
    SUM("SUM", ExcelFormula::new, ExcelFunctionCalculate::new),
    ABS("ABS", ExcelFormula::new, ExcelFunctionCalculate::new),
    MAX("MAX", ExcelFormula::new, ExcelFunctionCalculate::new),
    MIN("MIN", ExcelFormula::new, ExcelFunctionCalculate::new),
    AVERAGE("AVERAGE", ExcelFormula::new, ExcelFunctionCalculate::new),
    LEN("LEN", ExcelFormula::new, LENCalculate::new);

    private final String code;
    private final Function<String, IFormula> model;
    private final Supplier<? extends ICalculateHandle<?>> calculate;

    FormulaEnum(String code, Function<String, IFormula> model, Supplier<? extends ICalculateHandle<?>> calculate) {
        this.code = code;
        this.model = model;
        this.calculate = calculate;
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
        return model.apply(name());
    }

    /**
     * A new calculation of this formula's batches, null when the formula is not calculated here.
     */
    public ICalculateHandle<?> newCalculateHandle() {
        return calculate == null ? null : calculate.get();
    }

    /**
     * The formula of a name in any case, null when unknown.
     */
    public static FormulaEnum getByCode(String code) {
        if (code == null) {
            return null;
        }
        String upper = code.toUpperCase(Locale.ENGLISH);
        for (FormulaEnum e : values()) {
            if (e.code.toUpperCase(Locale.ENGLISH).equals(upper)) {
                return e;
            }
        }
        return null;
    }
}
