// Stand-in for the host platform's coding rule service: numbers for new objects of an entity.
package kd.bos.coderule.api;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public interface ICodeRuleService {

    /** Whether the entity has a coding rule (for the object and organisation given). */
    boolean isExist(String entityId, DynamicObject object, String orgId);

    /** The next numbers of the entity's coding rule, one for each object. */
    List<String> getNumbers(String entityId, List<DynamicObject> objects);
}
