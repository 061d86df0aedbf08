package kd.fi.bcm.business.invest.service;

import com.alibaba.fastjson.JSONObject;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

/**
 * 合并结构参数校验器
 */
public class InvMergeStructValidator<T> implements InvValidator {

    /**
     * The type argument is not checked on assignment; getKey only reads DynamicObject or
     * JSONObject entities and returns null for anything else.
     */
    private T entity;

    @Override
    public void setEntity(Object data) {
        this.entity = (T) data;
    }

    /**
     * Returns the formatted message when the value is missing and null when present, which
     * InvValidateHelper treats as passing.
     */
    public String notNull(String key, String propName) {
        Object o = getKey(this.entity, key);
        if (Objects.isNull(o)) {
            String msg = ResManager.loadKDString("%1$s为空，请重新录入。", "InvMergeStructValidator_1", "fi-bcm-business", new Object[0]);
            return String.format(msg, propName);
        }
        return null;
    }

    private Object getKey(T entity, String key) {
        if (entity instanceof DynamicObject) {
            // For a DynamicObject the whole key, dots included, is passed to get in one call.
            return ((DynamicObject) entity).get(key);
        }
        if (entity instanceof JSONObject) {
            // A dotted key walks nested JSON objects, e.g. "a.b" reads get("a") then get("b") on
            // that object.
            String[] split = key.split("\\.");
            JSONObject jsonObject = (JSONObject) entity;
            for (String s : split) {
                Object step = jsonObject.get(s);
                // The walk stops at the first non-object value, so for "a.b.c" a string under "a"
                // is returned as the result; a path ending on an object returns that object.
                if (!(step instanceof JSONObject)) {
                    return step;
                }
                jsonObject = (JSONObject) step;
            }
            return jsonObject;
        }
        return null;
    }

}
