/*
 * Entity members are updated or created in batches: each method takes a model number and a JSON
 * array of DTOs and returns a result map. Both methods follow the same path: parse the JSON,
 * switch the current user to the first DTO's applicant when one is given, check permission on the
 * model through validParam, then pass the list to MemberServiceHelper. Failures come back as
 * success=false with an errorMsg, while an empty map means no error was recorded.
 */
package kd.fi.bcm.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.fi.bcm.business.dimension.api.CreateEntityDTO;
import kd.fi.bcm.business.dimension.api.UpdateEntityDTO;
import kd.fi.bcm.business.dimension.helper.MemberServiceHelper;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ThrowableHelper;

public class EntityMemberMsServiceImpl extends AbstractMsService implements EntityMemberMsService{

    /**
     * Shared by both methods; startWatch at entry is paired with infoEnd only on the normal exit
     * path, since early returns skip it.
     */
    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(EntityMemberMsServiceImpl.class);

    @Override
    public Map<String, Object> batchUpdateEntity(String modelNum, String paramJson) {
        log.startWatch();
        Map<String,Object> result = new HashMap<>(16);
        List<UpdateEntityDTO> params = null;
        try {
            // The anonymous TypeReference keeps the generic element type, so fastjson builds
            // UpdateEntityDTO objects rather than plain JSON objects.
            params = JSON.parseObject(paramJson, new TypeReference<List<UpdateEntityDTO>>() {});
        }catch (Exception ex){
            log.error("parse object fail."+ ThrowableHelper.toString(ex));
            result.put("success",false);
            result.put("errorMsg","paramJson parse fail."+ThrowableHelper.toString(ex));
            return result;
        }
        try {
            // Only the first DTO's applicant is applied to the whole batch; an empty list makes
            // get(0) throw, and the catch below turns that into an error result.
            Long userId = params.get(0).getApplicantId();
            if(userId!=null&&userId!=0L) {
                resetCurrentUser(userId);
            }
            // Replaces the result map; it is empty when the permission check passes, so a
            // successful call returns an empty map with no success key.
            result = validParam(modelNum);
            if(!result.isEmpty()) {
                return result;
            }
            MemberServiceHelper.batchUpdateEntity(modelNum,params);
        } catch (Exception ex) {
            log.error("batch create entity fail." + ex.getMessage());
            // An exception whose message is exactly "ROLLBACK" leaves result untouched, so the
            // caller gets the same empty map as on success.
            if (!"ROLLBACK".equals(ex.getMessage())) {
                result.put("errorMsg", ex.getMessage());
                result.put("success", false);
            }
        }
        log.infoEnd("batch create entity end.");
        return result;
    }

    @Override
    public Map<String, Object> batchCreateEntity(String modelNum, String paramJson) {
        log.startWatch();
        Map<String,Object> result = new HashMap<>(16);
        List<CreateEntityDTO> params = null;
        try {
            params = JSON.parseObject(paramJson, new TypeReference<List<CreateEntityDTO>>() {});
        }catch (Exception ex){
            log.error("parse object fail."+ ThrowableHelper.toString(ex));
            result.put("success",false);
            result.put("errorMsg","paramJson parse fail."+ThrowableHelper.toString(ex));
            return result;
        }
        try {
            // As in batchUpdateEntity, the first DTO's applicant sets the user for the whole
            // batch.
            Long userId = params.get(0).getApplicantId();
            if(userId!=null&&userId!=0L) {
                resetCurrentUser(userId);
            }
            result = validParam(modelNum);
            if(!result.isEmpty()) {
                return result;
            }
            MemberServiceHelper.batchCreateEntity(modelNum,params);
        } catch (Exception ex) {
            log.error("batch create entity fail." + ex.getMessage());
            if (!"ROLLBACK".equals(ex.getMessage())) {
                result.put("errorMsg", ex.getMessage());
                result.put("success", false);
            }
        }
        log.infoEnd("batch create entity end.");
        return result;
    }

    /**
     * A present Optional from validModelPerm carries the error text and yields errorMsg plus
     * success=false; an absent one yields an empty map, which callers read as a pass.
     */
    private Map<String,Object> validParam(String modelNum){
        Map<String,Object> result=new HashMap<>(16);
        Optional<String> perm = validModelPerm(modelNum);
        if(perm.isPresent()) {
            result.put("errorMsg", perm.get());
            result.put("success", false);
        }
        return result;
    }
}
