/*
 * Holds one row of the bcm_invsharecaseset entity as a map from field name to value. The map is
 * filled either by copying the FIELDS columns from a DynamicObject or through the typed setters.
 * The typed getters cast entries back to long or Date, so they depend on the values having been
 * stored with those types. Both constructors fix the entity number to ENTITY_ID.
 */
package kd.fi.bcm.business.invest.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class InvShareCaseSet {
    public static final String ENTITY_ID = "bcm_invsharecaseset";
    public static final String ID = "id";
    public static final String MODEL = "model";
    public static final String SCENARIO = "scenario";
    public static final String SHARE_CASE = "sharecase";
    public static final String CREATOR = "creator";
    public static final String CREATE_DATE = "createdate";
    public static final String ENTIRY = "entity";
    public static final String RANGE = "range";
    public static final String DSEQ = "dseq";

    /**
     * Only these columns are copied by the DynamicObject constructor, and DSEQ is not among them.
     * ENTIRY and RANGE have no typed accessors and can be read only through get.
     */
    public static final String[] FIELDS = {ID, MODEL, ENTIRY, RANGE, SCENARIO, SHARE_CASE, CREATOR, CREATE_DATE};

    /**
     * Builds one wrapper per record in iteration order, into a list presized to the input size.
     */
    public static List<InvShareCaseSet> genInvShareCaseSet(Collection<DynamicObject> dynamicObjects) {
        List<InvShareCaseSet> list = new ArrayList<>(dynamicObjects.size());
        for (DynamicObject dynamicObject : dynamicObjects) {
            list.add(new InvShareCaseSet(dynamicObject));
        }
        return list;
    }


    /**
     * Initial capacity 6 against the eight FIELDS keys, so filling from a DynamicObject grows the
     * map once.
     */
    private Map<String, Object> dataMap = new HashMap<>(6);
    private String entityId;

    public InvShareCaseSet() {
        setDataEntityNumber(ENTITY_ID);
    }

    public Object get(String key) {
        return dataMap.get(key);
    }

    public String getDataEntityNumber() {
        return entityId;
    }

    public InvShareCaseSet(DynamicObject dynamicObject) {
        setDataEntityNumber(ENTITY_ID);
        for (String field : FIELDS) {
            dataMap.put(field, dynamicObject.get(field));
        }
    }

    /**
     * The cast unboxes a Long, so it throws NullPointerException when id was never stored and
     * ClassCastException when another type was stored. The other long getters behave the same way.
     */
    public long getId() {
        return (long)dataMap.get(ID);
    }

    public void setId(long id) {
        dataMap.put(ID, id);
    }

    public long getModel() {
        return (long)dataMap.get(MODEL);
    }

    public void setModel(long model) {
        dataMap.put(MODEL, model);
    }

    public long getScenario() {
        return (long)dataMap.get(SCENARIO);
    }

    public void setScenario(long scenario) {
        dataMap.put(SCENARIO, scenario);
    }

    public long getShareCase() {
        return (long)dataMap.get(SHARE_CASE);
    }

    public void setShareCase(long shareCase) {
        dataMap.put(SHARE_CASE, shareCase);
    }

    public long getCreator() {
        return (long)dataMap.get(CREATOR);
    }

    public void setCreator(long creator) {
        dataMap.put(CREATOR, creator);
    }

    /**
     * Returns null when no creation date was stored, and fails with ClassCastException if a
     * non-Date value was stored.
     */
    public Date getCreateDate() {
        return (Date)dataMap.get(CREATE_DATE);
    }

    public void setCreateDate(Date createDate) {
        dataMap.put(CREATE_DATE, createDate);
    }

    private void setDataEntityNumber(String entityId) {
        this.entityId = entityId;
    }
}
