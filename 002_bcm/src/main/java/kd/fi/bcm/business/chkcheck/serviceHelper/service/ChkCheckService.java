package kd.fi.bcm.business.chkcheck.serviceHelper.service;

import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.common.enums.chkcheck.CheckResultenum;

/**
 * Runs the check formulas (勾稽) of the context of a calculation service and stores their reports.
 */
public interface ChkCheckService {

    /**
     * Everything checked comes from the given service's context.
     */
    CheckResultenum check(CalculateService service);
}
