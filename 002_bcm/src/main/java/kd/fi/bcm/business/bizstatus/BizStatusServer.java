package kd.fi.bcm.business.bizstatus;

import java.util.ArrayList;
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

    private final BizStatusContext ctx;
    private List<IBizStatusAccess> accesses;

    public BizStatusServer(BizStatusContext ctx) {
        this.ctx = ctx;
        this.accesses = BizStatusAccessFactory.createAll(ctx);
    }

    /**
     * The codes of the combinations of one area, in their order. Each area gets its rules anew;
     * every rule is prepared and sees all the combinations before it judges the first (the member
     * rule reads the exchange-rate organisations of the area's entities at once).
     */
    public List<Integer> getStatusCodes(List<Map<String, String>> combs) {
        accesses = BizStatusAccessFactory.createAll(ctx);
        for (IBizStatusAccess access : accesses) {
            access.prePareData();
            combs.forEach(access::beforeCheckSingle);
        }
        List<Integer> codes = new ArrayList<>(combs.size());
        for (Map<String, String> comb : combs) {
            codes.add(getStatusCode(comb));
        }
        return codes;
    }

    /** The code of one combination; the combinations of an area are judged through {@link #getStatusCodes}. */
    public int getStatusCode(Map<String, String> comb) {
        for (IBizStatusAccess access : accesses) {
            if (access.checkSingle(comb)) {
                return access.getStatusCode();
            }
        }
        return StatusCodeEnum.Editable.getCode();
    }
}
