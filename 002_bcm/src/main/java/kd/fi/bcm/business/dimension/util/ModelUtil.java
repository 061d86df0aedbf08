package kd.fi.bcm.business.dimension.util;

import kd.bos.form.IFormView;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;

/**
 * The application a page belongs to.
 */
public class ModelUtil {

    private ModelUtil() {
    }

    /**
     * The application of the view: the app the view (or the nearest view it was opened from) was
     * shown in, by its app number; CM when none of them names one.
     */
    public static ApplicationTypeEnum queryApp(IFormView view) {
        IFormView v = view;
        // Walks up through the parent views. The first view whose show parameter has a non-empty
        // app id decides the result, so a page opened from another page takes that page's app.
        while (v != null) {
            String appId = v.getFormShowParameter() == null ? null : v.getFormShowParameter().getAppId();
            if (appId != null && !appId.isEmpty()) {
                return ApplicationTypeEnum.getEnumByNumber(appId);
            }
            v = v.getParentView();
        }
        return ApplicationTypeEnum.CM;
    }
}
