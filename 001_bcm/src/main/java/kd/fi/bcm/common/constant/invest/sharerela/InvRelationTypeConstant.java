package kd.fi.bcm.common.constant.invest.sharerela;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;

/**
 * Constants of ownership relation types (invrelatypebase): their categories, and the preset
 * relation types by code.
 */
public class InvRelationTypeConstant {

    private InvRelationTypeConstant() {
    }

    /** Categories of a relation type: an ownership relation, or a change type. */
    public enum CatalogEnum {
        /**
         * Codes are texts, so compare them with equals.
         */
        relation("1"),
        change_type("2");

        private final String code;

        CatalogEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    /** The preset relation types by their code, in their order. */
    public static Map<String, InvRelaTypeEnum> getCode2InvRelaTypeEnum() {
        // LinkedHashMap keeps InvRelaTypeEnum declaration order. A later constant with a repeated
        // type code replaces the value but keeps the first position. The map is new each call and
        // unmodifiable.
        Map<String, InvRelaTypeEnum> map = new LinkedHashMap<>(8);
        for (InvRelaTypeEnum e : InvRelaTypeEnum.values()) {
            map.put(e.getType(), e);
        }
        return Collections.unmodifiableMap(map);
    }
}
