/*
 * upgrade gives every investment sheet template whose spreadtype is null or blank the FLOAT_COL
 * code and saves them all at once. loadInvSheetTemplates is shared with the process upgrade. It
 * first finds the catalogs whose long number starts with the investment elimination catalog's long
 * number, then loads the templates filed in those catalogs with only the fields the caller names.
 */
package kd.fi.bcm.business.upgrade;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.constant.invest.invsheet.InvSheetTemplateConstant;
import kd.fi.bcm.common.enums.papertemplate.PaperTemplateTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * 投资底稿模板升级: investment sheet templates saved before they had a float direction float
 * across columns, the only layout they had.
 */
public class InvSheetTemplateUpgradeService extends BcmUpgradeService {

    @Override
    public Map<String, Object> upgrade() {
        List<DynamicObject> changed = new ArrayList<>();
        for (DynamicObject template : loadInvSheetTemplates("id,spreadtype")) {
            String spreadType = template.getString(InvSheetTemplateConstant.SPREAD_TYPE);
            // Text made only of spaces counts as empty, so " " is also set to FLOAT_COL.
            if (spreadType == null || spreadType.trim().isEmpty()) {
                template.set(InvSheetTemplateConstant.SPREAD_TYPE, InvSheetTemplateConstant.SpreadTypeEnum.FLOAT_COL.getCode());
                changed.add(template);
            }
        }
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
        return success();
    }

    /** The investment sheet templates of the investment elimination catalogs, with the fields. */
    static DynamicObject[] loadInvSheetTemplates(String fields) {
        // The "like" filter with a trailing "%" matches the catalog itself and every catalog
        // beneath it by long number prefix.
        Object[] ids = QueryServiceHelper.query("bcm_papertemplatecatalog", "id",
                new QFBuilder("longnumber", "like", PaperTemplateTypeEnum.INVELIM.getCatalogLongNumber() + "%").toArray())
                .stream().map(d -> d.getLong("id")).toArray();
        // With no catalog there is no template to load, so the second query is skipped and an
        // empty array is returned.
        if (ids.length == 0) {
            return new DynamicObject[0];
        }
        // Only the listed fields are loaded, so a caller must name every field it reads or sets on
        // the templates.
        return BusinessDataServiceHelper.load(InvSheetTemplateConstant.ENTITY_TYPE, fields, new QFBuilder("templatecatalog", "in", ids).toArray());
    }
}
