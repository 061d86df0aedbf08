package kd.fi.bcm.business.formula.calculate.ctx;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.IExternalDataProvider;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.value.ICollectResultHandle;
import kd.fi.bcm.business.formula.model.value.ICollectStableResultHandle;

/**
 * The context a calculation runs in: model, org, year, period, scenario, currency and process
 * (numbers and ids), free properties, the providers of referenced values and the hooks of the
 * calculation.
 */
public interface ICalContext {

    /**
     * The model's number; ExternalCalculate sends it to an external service as "model".
     */
    String getCubeNumber();

    long getModelId();

    /**
     * The org number. ExternalCalculate sends the number getters (org, currency, year, period,
     * scenario), not the ids, to an external service.
     */
    String getOrg();

    long getOrgId();

    String getYear();

    long getYearId();

    String getPeriod();

    long getPeriodId();

    String getScenario();

    long getScenarioId();

    String getCurrency();

    /**
     * The currency member's id, null when the context has no currency id.
     */
    Long getCurrencyId();

    String getProcess();

    /**
     * The list of process numbers. It is separate from getProcess, which gives a single process
     * number.
     */
    List<String> getProcessList();

    void setProcessList(List<String> processList);

    /**
     * Process member number to id of the model.
     */
    Map<String, Long> getBpNumber2Id();

    /**
     * Whether the context's properties were already filled for a run.
     */
    boolean isFilled();

    /**
     * Whether the calculation is for an investment sheet.
     */
    boolean isFromInvest();

    /**
     * Common assist dimensions, "dim|m1,m2|dim2|m3".
     */
    String getCommonDimension();

    void setCommonDimension(String commonDimension);

    /**
     * Free properties by key. For example, "is_calc_collect_ref_param" holds a map of ledger
     * dimension to member set, which ExternalCalculate passes on as ref_param.
     */
    Object getProperty(String key);

    /**
     * A later set under the same key replaces the earlier value for every reader of this context.
     */
    void setProperty(String key, Object value);

    CalculateService getCalculateService();

    void setCalculateService(CalculateService service);

    /**
     * Values of the nested formulas already calculated, by their code.
     */
    Map<String, Object> getNestDataProvider();

    /**
     * Replaces the whole map. Values a nested formula already filled are only found through the
     * map set here.
     */
    void setNestDataProvider(Map<String, Object> provider);

    /**
     * Values of references outside the formulas (cells, rates...).
     */
    IExternalDataProvider getExternalDataProvider();

    void setExternalDataProvider(IExternalDataProvider provider);

    /**
     * Called for each formula before it is calculated, to fill default parameters.
     */
    IFormulaHandle getDefaultParamHandle();

    void setDefaultParamHandle(IFormulaHandle handle);

    /**
     * Called for each formula when its expression is added to the calculation.
     */
    IFormulaHandle getFormulaHandle();

    void setFormulaHandle(IFormulaHandle handle);

    IFormulaHandle getVFormulaPeriodHandle();

    void setVFormulaPeriodHandle(IFormulaHandle handle);

    ICollectResultHandle getCollectResultHandle();

    void setCollectResultHandle(ICollectResultHandle handle);

    ICollectStableResultHandle getCollectStableResultHandle();

    void setCollectStableResultHandle(ICollectStableResultHandle handle);

    /**
     * True for a formula whose result is already known, which is then not calculated.
     */
    Predicate<IFormula> getCheckFormulaHandle();

    /**
     * Replaces the predicate. A formula it accepts is skipped by the calculation.
     */
    void setCheckFormulaHandle(Predicate<IFormula> handle);
}
