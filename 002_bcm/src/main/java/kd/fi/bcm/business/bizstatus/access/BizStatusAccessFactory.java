package kd.fi.bcm.business.bizstatus.access;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.business.bizstatus.model.BizStatusContext;

/**
 * Makes the editability rules of a judgement, in the order they are asked, and tells their codes.
 */
public class BizStatusAccessFactory {

    /**
     * Static methods only.
     */
    private BizStatusAccessFactory() {
    }

    /**
     * The code a locked cell gets: 0 editable, else the code of the first rule that locked it.
     */
    public enum StatusCodeEnum {
        /**
         * Codes of the rules are their positions among the rules; 0 means editable.
         */
        Editable(0),
        MemberSelfControl(1),
        InputMemberControl(2),
        NoPermControl(3),
        RedirectMemberAccess(4);

        private final int code;

        StatusCodeEnum(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    public static IBizStatusAccess create(StatusCodeEnum code, BizStatusContext ctx) {
        switch (code) {
            case MemberSelfControl:
                return new NotDetailedLabelBizAccess(ctx);
            case InputMemberControl:
                return new InputMemberAccess(ctx);
            case NoPermControl:
                return new NoPermAccess(ctx);
            case RedirectMemberAccess:
                return new RedirectMemberAccess(ctx);
            default:
                // Editable has no rule and ends here.
                throw new IllegalArgumentException("no rule for status code " + code);
        }
    }

    /**
     * All rules of a judgement: member self (summary and label members), input member
     * combinations, member permission, and the redirect rule that judges the others again through
     * redirected members.
     */
    public static List<IBizStatusAccess> createAll(BizStatusContext ctx) {
        List<IBizStatusAccess> list = new ArrayList<>(4);
        list.add(create(StatusCodeEnum.MemberSelfControl, ctx));
        list.add(create(StatusCodeEnum.InputMemberControl, ctx));
        list.add(create(StatusCodeEnum.NoPermControl, ctx));
        // The redirect rule gets a copy of the three rules made before it is added, so it never
        // holds itself.
        IBizStatusAccess redirect = create(StatusCodeEnum.RedirectMemberAccess, ctx);
        redirect.addOtherAccess(new ArrayList<>(list));
        // Added last, so it is asked only after the other rules have let the combination pass.
        list.add(redirect);
        return list;
    }
}
