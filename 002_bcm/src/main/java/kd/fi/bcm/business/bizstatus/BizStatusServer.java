package kd.fi.bcm.business.bizstatus;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.bizstatus.access.BizStatusAccessFactory;
import kd.fi.bcm.business.bizstatus.access.BizStatusAccessFactory.StatusCodeEnum;
import kd.fi.bcm.business.bizstatus.access.IBizStatusAccess;
import kd.fi.bcm.business.bizstatus.model.BizStatusContext;

/**
 * Judges whether cells may be entered: each combination of members goes through the rules in
 * turn and gets the code of the first rule that locks it, or 0.
 */
public class BizStatusServer {

    /** Codes of the rules that judge again when a member of the combination is redirected. */
    public static final List<Integer> hasRedirectMember = Collections.unmodifiableList(
            Arrays.asList(StatusCodeEnum.MemberSelfControl.getCode(), StatusCodeEnum.InputMemberControl.getCode()));

    private final List<IBizStatusAccess> accesses;

    public BizStatusServer(BizStatusContext ctx) {
        this.accesses = BizStatusAccessFactory.createAll(ctx);
    }

    public int getStatusCode(Map<String, String> comb) {
        for (IBizStatusAccess access : accesses) {
            if (access.checkSingle(comb)) {
                return access.getStatusCode();
            }
        }
        return StatusCodeEnum.Editable.getCode();
    }

    public boolean isEditable(Map<String, String> comb) {
        return getStatusCode(comb) == StatusCodeEnum.Editable.getCode();
    }
}
