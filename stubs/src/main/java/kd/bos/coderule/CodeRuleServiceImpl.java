// Stand-in for the host platform's coding rule service. A rule is a row of bos_coderule: the
// entity, a prefix and the length of the serial after it; each number takes the next serial,
// which the row keeps.
package kd.bos.coderule;

import java.util.ArrayList;
import java.util.List;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CodeRuleServiceImpl implements ICodeRuleService {

    private static DynamicObject rule(String entityId) {
        return BusinessDataServiceHelper.loadSingle("bos_coderule", "billentity,prefix,serial,seriallength",
                new QFilter[] {new QFilter("billentity", QCP.equals, entityId)});
    }

    @Override
    public boolean isExist(String entityId, DynamicObject object, String orgId) {
        // The object and organisation are ignored here; the host platform finds the rule that
        // applies to them.
        return rule(entityId) != null;
    }

    @Override
    public List<String> getNumbers(String entityId, List<DynamicObject> objects) {
        synchronized (CodeRuleServiceImpl.class) {
            DynamicObject rule = rule(entityId);
            List<String> numbers = new ArrayList<>(objects.size());
            if (rule == null) {
                objects.forEach(o -> numbers.add(null));
                return numbers;
            }
            String prefix = rule.getString("prefix") == null ? "" : rule.getString("prefix");
            int length = rule.getInt("seriallength");
            long serial = rule.getLong("serial");
            for (int i = 0; i < objects.size(); i++) {
                serial++;
                String s = Long.toString(serial);
                StringBuilder sb = new StringBuilder(prefix);
                for (int k = s.length(); k < length; k++) {
                    sb.append('0');
                }
                numbers.add(sb.append(s).toString());
            }
            rule.set("serial", serial);
            SaveServiceHelper.save(new DynamicObject[] {rule});
            return numbers;
        }
    }
}
