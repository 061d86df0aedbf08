/*
 * Carries one integration request (the target model, scenario, year, period and currency, the
 * organisation and scheme pairs, and free parameters) and turns it into JSON and back. The setters
 * and getters fill and read the fields. toJson writes each (id, number) pair as an object with
 * "id" and "number" keys, and fromJson rebuilds a new entity from that text, so a field left null
 * comes back as null. Both directions share the two private pair helpers, which must stay
 * symmetric.
 */
package kd.fi.bcm.business.integrationnew.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.bcm.common.Pair;

/**
 * An integration request: the target model, scenario, year, period and currency, the
 * (organisation, scheme) pairs to integrate, and free parameters of the request. It travels through
 * the message queue as JSON (toJson / fromJson); parameter values that are enums travel as their
 * names.
 */
public class IntegrateEntity {

    private Pair<Long, String> model;
    private Pair<Long, String> scene;
    private Pair<Long, String> year;
    private Pair<Long, String> period;
    private Pair<Long, String> currency;
    /**
     * Each entry holds the organisation (id, number) in p1 and the scheme (id, number) in p2, kept
     * in the order they were added.
     */
    private final List<Pair<Pair<Long, String>, Pair<Long, String>>> orgSchemePairs = new ArrayList<>();
    /**
     * A LinkedHashMap keeps the insertion order, so the order of the keys in the JSON matches the
     * order of the put calls.
     */
    private final Map<String, Object> customParams = new LinkedHashMap<>();

    public void setModel(Long id, String number) {
        model = Pair.onePair(id, number);
    }

    public void setScene(Long id, String number) {
        scene = Pair.onePair(id, number);
    }

    public void setYear(Long id, String number) {
        year = Pair.onePair(id, number);
    }

    public void setPeriod(Long id, String number) {
        period = Pair.onePair(id, number);
    }

    public void setCurrency(Long id, String number) {
        currency = Pair.onePair(id, number);
    }

    public Pair<Long, String> getModel() {
        return model;
    }

    public Pair<Long, String> getScene() {
        return scene;
    }

    public Pair<Long, String> getYear() {
        return year;
    }

    public Pair<Long, String> getPeriod() {
        return period;
    }

    public Pair<Long, String> getCurrency() {
        return currency;
    }

    public void addOrgSchemePair(Long orgId, String orgNum, Long schemeId, String schemeNum) {
        orgSchemePairs.add(Pair.onePair(Pair.onePair(orgId, orgNum), Pair.onePair(schemeId, schemeNum)));
    }

    /** The (organisation, scheme) pairs, in the order they were added. */
    public List<Pair<Pair<Long, String>, Pair<Long, String>>> getOrgSchemePairs() {
        // Returns the field itself, so a caller that changes the list changes this entity and what
        // toJson writes.
        return orgSchemePairs;
    }

    public void putCustomParam(String key, Object value) {
        // An enum is stored as its name, so it can be written to JSON as a string. A caller reads
        // it back as a String, not as the enum, and must look the constant up by that name.
        customParams.put(key, value instanceof Enum ? ((Enum<?>) value).name() : value);
    }

    public Object getCustomParam(String key) {
        return customParams.get(key);
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public String toJson() {
        // Passing true makes the object keep its key order, so the top-level keys come out in the
        // order they are put.
        JSONObject json = new JSONObject(true);
        json.put("model", pair(model));
        json.put("scene", pair(scene));
        json.put("year", pair(year));
        json.put("period", pair(period));
        json.put("currency", pair(currency));
        JSONArray pairs = new JSONArray();
        for (Pair<Pair<Long, String>, Pair<Long, String>> p : orgSchemePairs) {
            JSONObject one = new JSONObject(true);
            one.put("org", pair(p.p1));
            one.put("scheme", pair(p.p2));
            pairs.add(one);
        }
        json.put("orgSchemePairs", pairs);
        // The map is written as it is, so every value must be something fastjson can serialise.
        json.put("customParams", customParams);
        return json.toJSONString();
    }

    public static IntegrateEntity fromJson(String text) {
        JSONObject json = JSON.parseObject(text);
        IntegrateEntity entity = new IntegrateEntity();
        entity.model = pair(json.getJSONObject("model"));
        entity.scene = pair(json.getJSONObject("scene"));
        entity.year = pair(json.getJSONObject("year"));
        entity.period = pair(json.getJSONObject("period"));
        entity.currency = pair(json.getJSONObject("currency"));
        // With no "orgSchemePairs" key, the list stays empty.
        JSONArray pairs = json.getJSONArray("orgSchemePairs");
        if (pairs != null) {
            for (int i = 0; i < pairs.size(); i++) {
                JSONObject one = pairs.getJSONObject(i);
                // An element without "org" or "scheme" adds a pair with null on that side.
                entity.orgSchemePairs.add(Pair.onePair(pair(one.getJSONObject("org")), pair(one.getJSONObject("scheme"))));
            }
        }
        JSONObject params = json.getJSONObject("customParams");
        if (params != null) {
            // After parsing, nested values come back as fastjson types (JSONObject, JSONArray,
            // numbers as parsed), not as the objects that were put.
            entity.customParams.putAll(params);
        }
        return entity;
    }

    /**
     * A null pair becomes null. By default fastjson leaves null values out of the text, and
     * fromJson reads the missing key as null again.
     */
    private static JSONObject pair(Pair<Long, String> p) {
        if (p == null) {
            return null;
        }
        JSONObject json = new JSONObject(true);
        json.put("id", p.p1);
        json.put("number", p.p2);
        return json;
    }

    private static Pair<Long, String> pair(JSONObject json) {
        // A missing "id" or "number" gives null in that half of the pair.
        return json == null ? null : Pair.onePair(json.getLong("id"), json.getString("number"));
    }
}
