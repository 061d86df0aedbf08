/*
 * Starts the integration service flow linked to a scheme and waits for it to end. callServiceFlow
 * builds an ordered input list from the scheme's parameter entries. Where a parameter name matches
 * a target dimension, getMappingParams supplies that dimension's value map from the filter map.
 * The service parameter may be appended at the end. The flow is started through the isc
 * IscFlowService, and its state is polled every five seconds. The call returns a timing-and-output
 * text on Complete and throws on Failed, Terminated or a missing state.
 */
package kd.fi.bcm.business.integration.di.service;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.bcm.business.integration.di.model.DimMappingFilter;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;

import org.apache.commons.lang3.time.StopWatch;

/**
 * @description:  服务流程相关服务
 */
public class DIServiceFlowService {
    /**
     * Milliseconds to sleep between state polls; the loop ends only on Complete, Failed,
     * Terminated, a missing state or an interruption.
     */
    private final static int SLEEP_TIME = 5000;   //休眠时间
    private final static Log log = LogFactory.getLog(DIServiceFlowService.class);
    private DynamicObject scheme;
    /**
     * Only the values are read: getMappingParams walks every filter's cell info and groups
     * original values by target dimension.
     */
    private Map<String, List<DimMappingFilter>> filterMap;
    /**
     * Sent as the last input, only when it is not null and the global isSendServiceParam switch is
     * on.
     */
    private String serviceParam;

    public DIServiceFlowService(DynamicObject scheme, Map<String, List<DimMappingFilter>> filterMap, String serviceParam) {
        this.scheme = scheme;
        this.filterMap = filterMap;
        this.serviceParam = serviceParam;
    }

    /**
     * 调用服务流程
     */
    public String callServiceFlow() {
        // A scheme with no service flow has nothing to run, so an empty string is returned instead
        // of an error.
        DynamicObject serviceFlow = scheme.getDynamicObject("serviceflow");
        if (serviceFlow == null) {
            return "";
        }
        String name = serviceFlow.getString("name");
        if (!serviceFlow.getBoolean("enable")) {
             throw new KDBizException(ResManager.loadKDString("服务流程[%s]未启用",
                     "XExtendIntegrationService_0", "fi-bcm-business", new Object[]{name}));
        }
        List<Object> inputs = new ArrayList<>();
        DynamicObjectCollection methodParams = scheme.getDynamicObjectCollection("entryentity");
        if (methodParams != null && !methodParams.isEmpty()) {
            // Entries whose flowparam order is zero or negative are not flow inputs and are
            // dropped before sorting.
            methodParams.removeIf(e -> e.getInt("flowparam") <= 0);
        }
        if (methodParams != null && !methodParams.isEmpty()) {
            // LinkedHashMap keeps the sorted order, which becomes the positional order of the
            // inputs; a repeated param name keeps its first position but takes the last default
            // value.
            Map<String, Object> defaultValue = new LinkedHashMap<>(16);
            // Ascending by flowparam, e.g. entries numbered 3, 1, 2 are sent in order 1, 2, 3.
            methodParams.sort(Comparator.comparingInt(o -> o.getInt("flowparam")));
            for (DynamicObject methodParam : methodParams) {
                defaultValue.put(methodParam.getString("paramname"), methodParam.getString("defaultvalue"));
            }
            Map<String, Map<String, List<String>>> mappingParams = getMappingParams();
            // Each parameter becomes one input: the dimension value map when the name equals a
            // target dimension, otherwise a map {"in": [default value]}.
            defaultValue.forEach((paramName, v) -> {
                Map<String, List<String>> mappingParam = mappingParams.get(paramName);
                if (mappingParam == null) {
                    Map<String, List<String>> item1 = new HashMap<>(16);
                    // An entry with no default value is sent as an empty string.
                    item1.put("in", Lists.newArrayList(v == null ? "" : v.toString()));
                    inputs.add(item1);
                } else {
                    inputs.add(mappingParam);
                }
            });
        }
        if (serviceParam != null && ConfigServiceHelper.getGlobalBoolParam("isSendServiceParam")) {
            Map<String, List<String>> item = new HashMap<>(16);
            item.put("in", Lists.newArrayList(serviceParam));
            inputs.add(item);
        }
        StopWatch sw = new StopWatch();
        sw.start();
        long id;
        // With no inputs, only the flow number is passed; otherwise the input list goes as a
        // second argument. The returned id identifies the running instance for getState.
        if (inputs.isEmpty()) {
            id = (Long) DispatchServiceHelper.invokeBizService("isc", "iscb", "IscFlowService", "start", new Object[]{serviceFlow.getString("number")});
        } else {
            id = (Long) DispatchServiceHelper.invokeBizService("isc", "iscb", "IscFlowService", "start", new Object[]{serviceFlow.getString("number"), inputs});
        }
        log.info("DIImportDataService callServiceFlow: " + name + " param: " + inputs);

        while (true) {
            Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("isc", "iscb", "IscFlowService", "getState", new Object[]{id});
            // A reply without a state cannot be classified, so the whole reply is put into the
            // error message.
            if (!result.containsKey("state") || result.get("state") == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("服务流程[%1$s]执行失败：%2$s",
                        "XExtendIntegrationService_2", "fi-bcm-business",
                        new Object[0]), name, result));

            }
            String state = (String) result.get("state");
            if ("Failed".equals(state)) {
                throw new KDBizException(String.format(ResManager.loadKDString("服务流程[%1$s]执行失败：%2$s",
                        "XExtendIntegrationService_2", "fi-bcm-business",
                        new Object[0]), name, result.get("output")));
            } else if ("Complete".equals(state)) {
                // The split records elapsed time from start to completion, including every
                // five-second sleep.
                sw.split();
                //服务流程执行耗时及传递参数
                String spendTime = String.format(ResManager.loadKDString("服务流程执行耗时:%1$s，传递参数：%2$s",
                        "XExtendIntegrationService_6", "fi-bcm-business",
                        new Object[0]), new Object[]{sw.toSplitString(), SerializationUtils.toJsonString(inputs)});
                //服务流程执行结果
                String output = String.format(ResManager.loadKDString("服务流程执行结果：%s",
                        "XExtendIntegrationService_7", "fi-bcm-business",
                        new Object[0]), new Object[]{result.get("output")});
                // The result is two lines: the timing with the JSON of the inputs, then the flow
                // output.
                StringBuilder sb = new StringBuilder();
                sb.append(spendTime).append("\n").append(output);
                sw.stop();
                log.info("DIImportDataService callServiceFlow: " + name + " res: " + result);
                return sb.toString();
            } else {
                // Terminated means the flow was withdrawn; every other state is treated as still
                // running and polled again after the sleep.
                if ("Terminated".equals(state)) {
                    throw new KDBizException(String.format(ResManager.loadKDString("服务流程[%s]已撤销",
                            "XExtendIntegrationService_4", "fi-bcm-business",
                            new Object[0]), name));
                }
                try {
                    Thread.sleep(SLEEP_TIME);
                } catch (InterruptedException e) {
                    // An interruption during the wait is turned into a business exception with the
                    // interruption message.
                    throw new KDBizException(e.getMessage());
                }
            }
        }
    }

    /**
     * Builds target dimension -> key -> list of values across all filters and cells. For example,
     * two cells targeting "Entity" with original values {in: A} and {in: B} give Entity -> {in:
     * [A, B]}; repeated values are kept.
     */
    private Map<String, Map<String, List<String>>> getMappingParams() {
        Map<String, Map<String, List<String>>> result = new HashMap<>(16);
        filterMap.forEach((k, v) -> {
            v.forEach((dimMappingFilter) -> {
                dimMappingFilter.getCellInfo().forEach((f) -> {
                    String targetDim = f.getTargetDim();
                    // Creates the inner map the first time a target dimension is seen, so the get
                    // on the next line returns that map and never null.
                    result.computeIfAbsent(targetDim, m -> new HashMap<>());
                    Map<String, List<String>> temp = result.get(targetDim);
                    f.getOriginalValue().forEach((key, value) -> {
                        // When the key already exists, the remapping function appends the value to
                        // the stored list in place and returns it, so lists grow instead of being
                        // replaced.
                        temp.merge(key, Lists.newArrayList(value), (v1, v2) -> {
                            List<String> cellValue = temp.get(key);
                            cellValue.add(value);
                            return cellValue;
                        });
                    });
                });

            });
        });
        return result;
    }
}
