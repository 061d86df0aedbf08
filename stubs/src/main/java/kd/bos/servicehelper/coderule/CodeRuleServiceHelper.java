// Stand-in for the host platform's coding rule helper.
package kd.bos.servicehelper.coderule;

import java.util.List;

import kd.bos.coderule.CodeRuleServiceImpl;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {

    private static final ICodeRuleService SERVICE = new CodeRuleServiceImpl();

    private CodeRuleServiceHelper() {
    }

    public static ICodeRuleService getCodeRuleService() {
        return SERVICE;
    }

    public static List<String> getNumbers(String entityId, List<DynamicObject> objects) {
        return SERVICE.getNumbers(entityId, objects);
    }
}
