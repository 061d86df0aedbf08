package kd.fi.bcm.business.formula.calculate.external;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.formula.calculate.AbstractCalculate;
import kd.fi.bcm.business.formula.dispatch.DispatchParams;
import kd.fi.bcm.business.formula.dispatch.FormulaConstants;
import kd.fi.bcm.business.formula.model.Formula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.formula.register.ExternalFormulaLoader;
import kd.fi.bcm.business.formula.register.ExternalFormulaServiceConfig;
import kd.fi.bcm.common.msservice.MsServiceHelper;

/**
 * Calculates formulas registered by an external service: one call of the service's batch method
 * (its single method when it has none) with all formulas of the batch, each by its code with its
 * parameter values, and the context's org, currency, year and period; in a collect calculation also
 * the ledger members the floating dimensions take (ref_param, ledger dimension to members). The
 * service answers a list of {"id": code, "v": value} (or a map code to value); the value of a
 * floating formula is a map of its floating members joined by "|" to values.
 */
public class ExternalCalculate extends AbstractCalculate<Formula> {

    @Override
    protected void initFormula() {
        // the parameters are sent as they are
    }

    @Override
    protected void execCalculate(List<Formula> formulas) {
        if (formulas.isEmpty()) {
            return;
        }
        // Every formula of the batch is taken to share the first one's name, so one service config
        // serves them all.
        String name = formulas.get(0).getName();
        ExternalFormulaServiceConfig service = ExternalFormulaLoader.getInstance().getFormulaServiceConfig(name);
        DispatchParams params = new DispatchParams(name);
        Map<String, Formula> byCode = new HashMap<>(formulas.size());
        for (Formula f : formulas) {
            List<Object> values = new ArrayList<>(f.getParamList().size());
            for (ParamItem item : f.getParamList()) {
                Object p = item.getParam();
                // Numbers and booleans are sent as values; any other parameter is sent as its
                // text.
                values.add(p instanceof BigDecimal || p instanceof Number || p instanceof Boolean ? p : item.toString());
            }
            params.addFormulaParam(f.getUUID(), values);
            // The UUID is the code the answer refers back to. With a duplicate UUID, only the last
            // formula is kept and answered.
            byCode.put(f.getUUID(), f);
        }
        params.addCommonParam(commonParam());
        Object refParam = _ctx.getProperty("is_calc_collect_ref_param");
        if (refParam instanceof Map) {
            // Unchecked: the property must map ledger dimension numbers to sets of member numbers.
            params.addRefParam((Map<String, Set<String>>) refParam);
        }
        String method = StringUtils.isNotEmpty(service.getBatchMethod()) ? service.getBatchMethod() : service.getMethod();
        Object answer;
        // With a class path, the service is reached through that class; otherwise it is reached by
        // service name.
        if (StringUtils.isNotEmpty(service.getClazzPath())) {
            answer = MsServiceHelper.invokeBizServiceByGivenClassPath(service.getCloudId(), service.getAppId(),
                    service.getClazzPath(), service.getService(), method, params.toJson());
        } else {
            answer = MsServiceHelper.invokeService(service.getCloudId(), service.getAppId(), service.getService(), method,
                    params.toJson());
        }
        fillResults(answer, byCode);
    }

    private Map<String, Object> commonParam() {
        Map<String, Object> common = new HashMap<>(8);
        common.put(FormulaConstants.F_ORG, _ctx.getOrg());
        common.put(FormulaConstants.F_Currency, _ctx.getCurrency());
        common.put(FormulaConstants.F_FY, _ctx.getYear());
        common.put(FormulaConstants.F_PERIOD, _ctx.getPeriod());
        common.put(FormulaConstants.F_COMMON_DIMENSION, _ctx.getCommonDimension());
        common.put("model", _ctx.getCubeNumber());
        common.put("scenario", _ctx.getScenario());
        return common;
    }

    private void fillResults(Object answer, Map<String, Formula> byCode) {
        // A string answer is parsed as JSON. Any other answer is read as already parsed.
        Object parsed = answer instanceof String ? JSON.parse((String) answer) : answer;
        if (parsed instanceof List) {
            for (Object row : (List<?>) parsed) {
                if (row instanceof Map) {
                    // Removing a formula marks it answered, so a repeated code fills only its
                    // first row.
                    Formula f = byCode.remove(String.valueOf(((Map<?, ?>) row).get(FormulaConstants.F_ID)));
                    if (f != null) {
                        f.fillBack(number(((Map<?, ?>) row).get(FormulaConstants.F_VAL)));
                    }
                }
            }
        } else if (parsed instanceof Map) {
            ((Map<?, ?>) parsed).forEach((code, value) -> {
                Formula f = byCode.remove(String.valueOf(code));
                if (f != null) {
                    f.fillBack(number(value));
                }
            });
        }
        // Every formula the answer did not name gets a failure, so each formula ends with either a
        // value or a failure.
        byCode.values().forEach(f -> f.setException(new RuntimeException(String.format(
                ResManager.loadKDString("公式%s的服务没有返回结果。", "ExternalCalculate_0", "fi-bcm-business", new Object[0]), f))));
    }

    private static Object number(Object v) {
        if (v instanceof BigDecimal || !(v instanceof Number)) {
            return v;
        }
        // A number that is not a BigDecimal, e.g. Integer 5, becomes BigDecimal 5 via its text.
        // Texts, maps and null stay as they are.
        return new BigDecimal(v.toString());
    }
}
