/*
 * Re-saves every report data set custom setting record whose id is not 0. Only the name field is
 * loaded, each name is written back as is, and the whole array is saved in one transaction. A
 * failure rolls that transaction back and is logged, but the method still returns success.
 */
package kd.fi.bcm.business.upgrade;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 重新加载报表数据集的名称并再次保存
 */
public class RptDataSetUpgradeService  extends BcmUpgradeService{
    @Override
    public Map<String, Object> upgrade() {
        QFilter filter = new QFilter("id", "!=", 0L);
        DynamicObject[] dys = BusinessDataServiceHelper.load("bcm_reportdata_custseting","name",filter.toArray());
        if (dys != null) {
            try (TXHandle tx = TX.required("RptDataSetUpgradeService")) {
                try {
                    // Each name is set to its current value, so the stored data is unchanged when
                    // the records are saved.
                    for (DynamicObject dy : dys) {
                        String name = dy.getString("name");
                        dy.set("name",name);
                    }
                    SaveServiceHelper.save(dys);
                }catch (Exception ex){
                    tx.markRollback();
                    log.error(ex);
                }
            }
        }
        return success();
    }
}
