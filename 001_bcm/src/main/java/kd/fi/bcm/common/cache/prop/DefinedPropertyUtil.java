/*
 * Works out which member columns hold a dimension's defined property values: ten default columns,
 * extended per dimension by a limit read from the DefinedPropertyLimit configuration JSON. The
 * result is cached per dimension ID, and getSelector turns it into a query field list led by id.
 */
package kd.fi.bcm.common.cache.prop;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.fel.common.StringUtils;

public class DefinedPropertyUtil {

    public static List<String> getDefinedProperty(Long dimId) {
        List<String> defaultProperty = Lists.newArrayList("dpropertyid1", "dpropertyid2", "dpropertyid3", "dpropertyid4", "dpropertyid5", "dpropertyid6", "dpropertyid7", "dpropertyid8", "dpropertyid9", "dpropertyid10");
        // A null or 0 ID returns the ten defaults without reading the configuration or the cache.
        if (dimId == null || 0 == dimId) {
            return Collections.unmodifiableList(defaultProperty);
        }
        String dimNum = MemberReader.getDimensionNumById(dimId);
        // The dimension number is looked up before the loader is called; the list is cached under
        // the dimension ID.
        return GlobalCacheServiceHelper.getOrLoadFromCommonCache("getDefinedProperty#" + dimId, () -> {

            // 读取系统参数配置
            String jsonStr = getStringParamNoModel("DefinedPropertyLimit");
            if (StringUtils.isEmpty(jsonStr)) {
                return Collections.unmodifiableList(defaultProperty);
            }
            JSONObject jsonObject = JSONObject.parseObject(jsonStr);
            if (jsonObject != null && jsonObject.containsKey(dimNum)) {
                // Columns are added from 11 up to the limit: a limit of 13 adds dpropertyid11 to
                // dpropertyid13, giving 13 columns, while a limit of 10 or less adds nothing.
                int limit = jsonObject.getInteger(dimNum);
                // 扩展到指定大小
                for (int i = 11; i <= limit; i++) {
                    defaultProperty.add("dpropertyid" + i);
                }
            }
            return Collections.unmodifiableList(defaultProperty);
        });
    }

    public static String getSelector(Long dimId) {
        StringBuilder sb = new StringBuilder(100);
        sb.append("id,");
        // With the defaults this yields "id,dpropertyid1,...,dpropertyid10".
        sb.append(String.join(",", getDefinedProperty(dimId)));
        return sb.toString();
    }

    public static String getStringParamNoModel(String paramNum) {
        // 缓存对象.
        QFilter filter = new QFilter("number", "=", paramNum);
        DynamicObject configModel = BusinessDataServiceHelper.loadSingleFromCache("bcm_configsetting", "config", filter.toArray());
        if (configModel != null) {
            return configModel.getString("config");
        }
        // An empty string when no such setting exists, which getDefinedProperty treats as no
        // configured limits.
        return "";
    }
}
