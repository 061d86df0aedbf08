package kd.fi.bcm.business.formula.register;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * What one external service registers: its catalogs, its service and its formula definitions
 * (maps with "number", "name", "catalog", "param"...).
 */
public class ExternalFormulaConfig {

    private List<ExternalFormulaCatlog> catlogs = new ArrayList<>();
    private ExternalFormulaServiceConfig serviceConfig;
    private List<Map> formulas = new ArrayList<>();

    public List<ExternalFormulaCatlog> getCatlogs() {
        return catlogs;
    }

    public void setCatlogs(List<ExternalFormulaCatlog> catlogs) {
        // Null becomes an empty list, so lookups never meet a null list.
        this.catlogs = catlogs == null ? new ArrayList<>() : catlogs;
    }

    public ExternalFormulaServiceConfig getServiceConfig() {
        return serviceConfig;
    }

    public void setServiceConfig(ExternalFormulaServiceConfig serviceConfig) {
        this.serviceConfig = serviceConfig;
    }

    public List<Map> getFormulas() {
        return formulas;
    }

    public void setFormulas(List<Map> formulas) {
        // Null becomes an empty list, so getFormulaByName can loop without a check.
        this.formulas = formulas == null ? new ArrayList<>() : formulas;
    }

    /**
     * Whether a formula of that number (in any case) is defined.
     */
    public boolean containsFormula(String formulaName) {
        return getFormulaByName(formulaName) != null;
    }

    /**
     * The definition of the formula of that number (in any case), null when none.
     */
    public Map getFormulaByName(String formulaName) {
        // A null name matches nothing.
        if (formulaName == null) {
            return null;
        }
        // Definitions are searched in list order, so the first whose number matches in any case
        // wins.
        for (Map formula : formulas) {
            Object number = formula.get("number");
            // A definition without a number is skipped.
            if (number != null && formulaName.equalsIgnoreCase(number.toString())) {
                return formula;
            }
        }
        return null;
    }
}
