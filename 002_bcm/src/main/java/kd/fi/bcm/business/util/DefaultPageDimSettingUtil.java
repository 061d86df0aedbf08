package kd.fi.bcm.business.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.template.model.FilterDimMember;
import kd.fi.bcm.business.template.model.FilterDimensionEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * The members a template's filter dimensions take when a report is not open to choose them.
 */
public class DefaultPageDimSettingUtil {

    private DefaultPageDimSettingUtil() {
    }

    /**
     * Filter dimension number to member id: the first member the template sets for each filter
     * dimension, the organisation for an Entity filter dimension, then the given choices (may be
     * null) over them. A filter dimension with no member is left out.
     */
    public static Map<String, Long> getFilterDimSetting(long modelId, long templateId, long orgId, Map<String, Long> chosen) {
        Map<String, Long> result = new HashMap<>(8);
        TemplateModel template = TemplateServiceHelper.getTemplateModelById(templateId);
        List<FilterDimensionEntry> entries = template == null ? null : template.getFilterDimensionEntries();
        if (entries != null) {
            for (FilterDimensionEntry entry : entries) {
                if (entry.getDimension() == null) {
                    continue;
                }
                String dimNum = entry.getDimension().getNumber();
                // An orgId of 0 means no organisation was given, so an Entity filter dimension
                // then falls back to the template's own first member.
                if (DimTypesEnum.ENTITY.getNumber().equals(dimNum) && orgId != 0L) {
                    result.put(dimNum, orgId);
                    continue;
                }
                List<FilterDimMember> members = entry.getMembers();
                // Only the first member counts, and an id of 0 is taken as unset.
                if (members != null && !members.isEmpty() && members.get(0).getId() != 0L) {
                    result.put(dimNum, members.get(0).getId());
                }
            }
        }
        if (chosen != null) {
            // The choices go in last, so they override both the template and the organisation.
            // They may also add dimensions the template has no filter for.
            result.putAll(chosen);
        }
        return result;
    }
}
