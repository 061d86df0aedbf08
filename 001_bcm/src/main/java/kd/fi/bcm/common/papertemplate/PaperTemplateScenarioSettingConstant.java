package kd.fi.bcm.common.papertemplate;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * Constants of the scenario settings of paper templates.
 */
public class PaperTemplateScenarioSettingConstant {

    private PaperTemplateScenarioSettingConstant() {
    }

    /** Whether a setting line makes the template apply to its members or excepts them (isexcept). */
    public enum ExceptEnum {
        /**
         * The codes "0" and "1" are what isexcept stores, so they must stay as they are when
         * constants are renamed.
         */
        APPLICABLE("0", new MultiLangEnumBridge("适用", "PaperTemplateScenarioSettingConstant_1", "fi-bcm-common")),
        NOT_APPLICABLE("1", new MultiLangEnumBridge("例外", "PaperTemplateScenarioSettingConstant_2", "fi-bcm-common"));

        private final String code;
        private final MultiLangEnumBridge name;

        ExceptEnum(String code, MultiLangEnumBridge name) {
            this.code = code;
            this.name = name;
        }

        public String getCode() {
            return code;
        }

        public String getName() {
            // Loaded on each call, so the text follows the current language.
            return name.loadKDString();
        }

        /** The kind of a stored code; null for an unknown code. */
        public static ExceptEnum getExcepByCode(String code) {
            for (ExceptEnum e : values()) {
                // A null code matches nothing and gives null.
                if (e.code.equals(code)) {
                    return e;
                }
            }
            return null;
        }
    }
}
