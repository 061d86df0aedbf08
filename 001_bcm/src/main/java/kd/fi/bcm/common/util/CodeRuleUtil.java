/*
 * Wraps the platform code-rule service and draws numbers for new objects of an entity in one
 * batch.
 */
package kd.fi.bcm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

/**
 * 编码规则
 */
public class CodeRuleUtil {

    private CodeRuleUtil() {
    }

    public static ICodeRuleService getCodeRuleService() {
        return CodeRuleServiceHelper.getCodeRuleService();
    }

    /**
     * 按实体的编码规则一次取 count 个编码
     *
     * @param property 编码字段（新对象上不预先填写）
     */
    public static String[] batchGetCodeRuleNumbers(String entityName, String property, int count) {
        // One blank object per wanted number; count 0 gives an empty result, and a negative count
        // fails at the list constructor.
        List<DynamicObject> objects = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entityName);
            // Cleared only where the entity has that property, so each object reaches the service
            // with no number of its own.
            if (obj.containsProperty(property)) {
                obj.set(property, null);
            }
            objects.add(obj);
        }
        return getCodeRuleService().getNumbers(entityName, objects).toArray(new String[0]);
    }
}
