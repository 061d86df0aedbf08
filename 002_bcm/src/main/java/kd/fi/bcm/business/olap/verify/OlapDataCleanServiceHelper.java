package kd.fi.bcm.business.olap.verify;

import kd.fi.bcm.business.script.run.RunScriptBuilder;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.computing.ScopeInfo;

/**
 * Clears cube data of a rule's context (the rule function clear).
 */
public class OlapDataCleanServiceHelper {

    private OlapDataCleanServiceHelper() {
    }

    /**
     * Sets to null the amounts of the org, scenario, year, period, currency and process given,
     * narrowed by the members of the scope's other dimensions (all of them without a scope); the
     * cells cleared are marked with the rule's source when it has one. The script's process
     * members EIRpt and ERAdj keep their data under IRpt and RAdj.
     */
    public static void cleanOlapData(String modelNum, String entity, String scenario, String year, String period, String currency,
            String process, ScopeInfo scope, Integer ruleInternal) {
        RunScriptBuilder run = new RunScriptBuilder(modelNum);
        if (ruleInternal != null) {
            run.setSourceEnum(ruleInternal);
        }
        // Builds the assignment v(scenario) = null and ends it before the scope is added.
        run.appendV(new PairList<String, String>().addPair(PresetConstant.SCENE_DIM, scenario));
        run.appendEqualSign();
        run.appendStr("null");
        run.endRunExpress();
        run.addDimensionScope(PresetConstant.ENTITY_DIM, entity);
        run.addDimensionScope(PresetConstant.SCENE_DIM, scenario);
        run.addDimensionScope(PresetConstant.FY_DIM, year);
        run.addDimensionScope(PresetConstant.PERIOD_DIM, period);
        run.addDimensionScope(PresetConstant.CURRENCY_DIM, currency);
        // EIRpt and ERAdj are cleared under IRpt and RAdj. Any other process, null included, is
        // used as given.
        run.addDimensionScope(PresetConstant.PROCESS_DIM, "EIRpt".equals(process) ? "IRpt" : "ERAdj".equals(process) ? "RAdj" : process);
        if (scope != null) {
            // Each scope filter narrows its dimension to the members it lists.
            scope.getFilters().forEach(f -> run.addDimensionScope(f.getName(), f.getValues().toArray(new String[0])));
        }
        // Nothing is cleared before this call.
        run.runScript();
    }
}
