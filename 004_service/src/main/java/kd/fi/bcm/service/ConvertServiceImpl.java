package kd.fi.bcm.service;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.fasterxml.jackson.databind.JsonNode;

import kd.fi.bcm.business.convert.util.ConvertServiceHelper;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.json.JacksonUtils;
import kd.fi.bcm.common.msservice.param.ConvertParam;

/**
 * The report conversion service (ConvertService): converts the cube data a conversion request
 * (the JSON of a ConvertParam) names, with the request's template or, without one, over all the
 * data of the fixed members; answers the JSON of the conversion's messages (the rates not found).
 */
public class ConvertServiceImpl {

    public String convert(String param) {
        ConvertParam cvtParam = readParam(param);
        // Without a templateId, the data of the fixed members is converted. Otherwise the template
        // is loaded by id and used.
        Set<String> messages = cvtParam.getTemplateId() == null ? ConvertServiceHelper.convert(cvtParam)
                : ConvertServiceHelper.convert(TemplateServiceHelper.getTemplateModelById(cvtParam.getTemplateId()), cvtParam);
        return JacksonUtils.toJson(messages);
    }

    /** The request read back from its JSON (pairs as their p1 and p2). */
    private static ConvertParam readParam(String json) {
        JsonNode node = JacksonUtils.fromJson(json, JsonNode.class);
        // A templateId that is absent or not a number reads as null, which selects the conversion
        // without a template.
        JsonNode template = node.path("templateId");
        ConvertParam param = new ConvertParam(template.isNumber() ? template.asLong() : null, idNumber(node.path("cvtCurrency")),
                idNumber(node.path("model")));
        // In fixScopeParam the pair is reversed: p1 is the member number and p2 its id. In
        // idNumber it is p1 id, p2 number.
        Iterator<Map.Entry<String, JsonNode>> fixed = node.path("fixScopeParam").fields();
        while (fixed.hasNext()) {
            Map.Entry<String, JsonNode> e = fixed.next();
            JsonNode id = e.getValue().path("p2");
            param.addFixScope(e.getKey(), e.getValue().path("p1").asText(null), id.isNumber() ? id.asLong() : null);
        }
        // scope maps each dimension to an array of member numbers, each read as text.
        Iterator<Map.Entry<String, JsonNode>> scopes = node.path("scope").fields();
        while (scopes.hasNext()) {
            Map.Entry<String, JsonNode> e = scopes.next();
            List<String> members = new ArrayList<>(e.getValue().size());
            e.getValue().forEach(m -> members.add(m.asText()));
            param.addScope(e.getKey(), members.toArray(new String[0]));
        }
        // An absent flag reads as false.
        param.setForceExec(node.path("forceExec").asBoolean(false));
        param.setNeedMonitorDataStatus(node.path("needMonitorDataStatus").asBoolean(false));
        return param;
    }

    private static Pair<Long, String> idNumber(JsonNode pair) {
        JsonNode id = pair.path("p1");
        // p1 gives null unless it is a JSON number; a missing p2 gives a null number.
        return Pair.onePair(id.isNumber() ? id.asLong() : null, pair.path("p2").asText(null));
    }
}
