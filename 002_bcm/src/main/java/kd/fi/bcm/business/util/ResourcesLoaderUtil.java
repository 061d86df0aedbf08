package kd.fi.bcm.business.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.formula.register.FormulaConfig;
import kd.fi.bcm.business.model.formula.Formula;

/**
 * 资源加载: JSON lists shipped with the program (the formula configuration).
 */
public class ResourcesLoaderUtil {

    private ResourcesLoaderUtil() {
    }

    /** The maps of a JSON array resource on the class path; empty when there is none. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static List<Map> getMapListFromResources(String path) {
        List<Map> list = new ArrayList<>();
        // Try-with-resources closes the stream on every path, including the early return.
        try (InputStream in = ResourcesLoaderUtil.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                return list;
            }
            // The resource is read as UTF-8 and must be a single JSON array.
            JSONArray array = JSON.parseArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (Object o : array) {
                // Entries that are not JSON objects are skipped.
                if (o instanceof Map) {
                    list.add((Map) o);
                }
            }
        } catch (IOException e) {
            // Only the message is carried over; the IOException itself is not kept as the cause.
            throw new KDBizException(e.getMessage());
        }
        return list;
    }

    /** The formula of the number (case not minded) in the formula lists; null when none has it. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static Formula getFormulaByNumber(String number) {
        // The lists are searched in this order, and the first number matching in any of them wins.
        for (String path : new String[] {FormulaConfig.formula_list_path, FormulaConfig.formula_inv_list_path,
                FormulaConfig.formula_rptinv_list_path, FormulaConfig.formula_comadjust_path}) {
            for (Map m : getMapListFromResources(path)) {
                Object n = m.get("number");
                // number must not be null. Both sides are lower-cased with Locale.ENGLISH.
                if (n != null && n.toString().toLowerCase(Locale.ENGLISH).equals(number.toLowerCase(Locale.ENGLISH))) {
                    // The map is turned back into JSON so fastjson can bind it to Formula.
                    Formula f = JSON.parseObject(JSON.toJSONString(m), Formula.class);
                    // A missing param becomes an empty list, so callers can iterate it without a
                    // null check.
                    if (f.getParam() == null) {
                        f.setParam(new ArrayList<>());
                    }
                    return f;
                }
            }
        }
        return null;
    }
}
