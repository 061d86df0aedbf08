package kd.fi.bcm.service;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.express.ExpressStatus;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * The formula service (CalculateMsService): calculates formulas (the JSON of a map of formulas by
 * key) in the context the arguments give (the JSON of a map: the model's display number "model",
 * "fy", "period" and "scenariod"); answers the JSON of a map by the same keys, each the value "v"
 * and whether the formula "failed" (then "v" is its error).
 */
public class CalculateMsServiceImpl {

    @SuppressWarnings("unchecked")
    public String calculateFormulas(String formulasJson, String argsJson) {
        Map<String, Object> formulas = ObjectSerialUtil.parseObject(formulasJson, Map.class);
        Map<String, Object> args = ObjectSerialUtil.parseObject(argsJson, Map.class);
        Map<String, Object> results = new LinkedHashMap<>(16);
        // Null or empty formulas answer an empty JSON map without looking up the model.
        if (formulas == null || formulas.isEmpty()) {
            return ObjectSerialUtil.toJson(results);
        }
        String showNumber = text(args, "model");
        Long modelId = MemberReader.findModelIdByShowNum(showNumber);
        // An id of 0 means no model has this display number, and the display number is then used
        // as the cube number.
        String cube = modelId == 0L ? showNumber : MemberReader.findModelNumberById(modelId);
        CalculateService service = new CalculateService(new CalContext(cube, null, text(args, "fy"), text(args, "period"),
                text(args, "scenariod"), null));
        Map<String, ExpressStatus> statuses = new LinkedHashMap<>(formulas.size());
        // All formulas are registered before the single batchCalculate. Evaluating them one by one
        // before that would miss the batch. The LinkedHashMaps keep the caller's key order in the
        // answer.
        formulas.forEach((key, formula) -> statuses.put(key, service.addCalculateExpress(String.valueOf(formula))));
        service.batchCalculate();
        statuses.forEach((key, status) -> {
            Object value;
            // One failing formula does not stop the others. Its message becomes "v", with failed
            // true.
            try {
                value = service.evalExpress(status);
            } catch (Exception e) {
                value = e;
            }
            Map<String, Object> result = new HashMap<>(2);
            boolean failed = value instanceof Exception;
            result.put("v", failed ? ((Exception) value).getMessage() : value);
            result.put("failed", failed);
            results.put(key, result);
        });
        return ObjectSerialUtil.toJson(results);
    }

    private static String text(Map<String, Object> args, String key) {
        Object v = args == null ? null : args.get(key);
        // Missing arguments give null to the context.
        return v == null ? null : v.toString();
    }
}
