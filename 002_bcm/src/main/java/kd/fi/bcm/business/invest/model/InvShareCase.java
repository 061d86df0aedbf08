package kd.fi.bcm.business.invest.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.common.collect.ArrayListMultimap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.enums.PermEnum;

/**
 * 权益方案 (bcm_invsharecase): a case the shareholdings of a model are kept under, with the users it
 * is open to (its scope) and the current user's permission on it.
 */
public class InvShareCase {
    public static final String ENTITY_ID = "bcm_invsharecase";
    public static final String ID = "id";
    public static final String NUMBER = "number";
    public static final String NAME = "name";
    public static final String MODEL = "model";
    public static final String SCOPE = "scope";
    public static final String MODIFIER = "modifier";

    /**
     * This order is also the select list of genCommSelectFields.
     */
    public static final String[] ALL_FIELD = {ID, NUMBER, NAME, MODEL, SCOPE, MODIFIER};

    /** Who may use a case: every user, its last modifier only, or the users of its permission class. */
    public enum ScopeEnum {
        ALL_USER("1"), SELF("2"), PERM_CLASS("3");

        private final String value;

        ScopeEnum(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    private final Map<String, Object> dataMap = new HashMap<>(8);
    private PermEnum permEnum;

    /**
     * A case read from a query or a loaded object; references (model, modifier) are kept by id.
     */
    public InvShareCase(DynamicObject dynamicObject) {
        for (String field : ALL_FIELD) {
            // Fields missing from the object's type are skipped. Without id, getId throws a
            // NullPointerException on unboxing.
            if (!dynamicObject.getDynamicObjectType().getProperties().containsKey(field)) {
                continue;
            }
            Object value = dynamicObject.get(field);
            // References are kept as their primary key, so MODEL and MODIFIER hold ids.
            dataMap.put(field, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
        }
    }

    /**
     * The case of the object with the current user's permission on it.
     */
    public static InvShareCase genEntityBy(DynamicObject dynamicObject) {
        InvShareCase shareCase = new InvShareCase(dynamicObject);
        // The permission is worked out once, for the user current at creation.
        shareCase.permEnum = shareCase.resolvePerm(RequestContext.get().getCurrUserId());
        return shareCase;
    }

    /**
     * The fields a query of cases selects.
     */
    public static String genCommSelectFields() {
        return String.join(",", ALL_FIELD);
    }

    public long getId() {
        return ((Number) dataMap.get(ID)).longValue();
    }

    /**
     * The current user's permission on the case; null for a case not read through genEntityBy.
     */
    public PermEnum getPermEnum() {
        return permEnum;
    }

    private PermEnum resolvePerm(long userId) {
        Object model = dataMap.get(MODEL);
        // Root permission on the model gives read-write whatever the scope.
        if (model != null && MemberPermHelper.ifUserHasRootPermByModel(userId, String.valueOf(model))) {
            return PermEnum.READWRITE;
        }
        // A missing scope becomes "null", which matches no value and falls through to the
        // permission class.
        String scope = String.valueOf(dataMap.get(SCOPE));
        if (ScopeEnum.ALL_USER.getValue().equals(scope)) {
            return PermEnum.READWRITE;
        }
        if (ScopeEnum.SELF.getValue().equals(scope)) {
            Object modifier = dataMap.get(MODIFIER);
            return modifier != null && ((Number) modifier).longValue() == userId ? PermEnum.READWRITE : PermEnum.NOPERM;
        }
        // Any other scope, "3" or unknown, is decided by the permission class of this case.
        ArrayListMultimap<String, Long> perm = PermClassEntityHelper.getPermissionMapBatch(ENTITY_ID, String.valueOf(model),
                String.valueOf(userId), java.util.Collections.singletonList(getId()));
        List<Long> noPerm = perm.get(PermClassEntityHelper.PermClassEnum.NOPERM.getValue());
        if (noPerm.contains(getId())) {
            return PermEnum.NOPERM;
        }
        List<Long> readOnly = perm.get(PermClassEntityHelper.PermClassEnum.READONLY.getValue());
        // Neither listed as no-permission nor as read-only means read-write.
        return readOnly.contains(getId()) ? PermEnum.READONLY : PermEnum.READWRITE;
    }
}
