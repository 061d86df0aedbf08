/*
 * Models a report template as a keyed map of header values plus five lists of dimension entries,
 * which the constructor creates empty. loadDynaObj2SimpleModel fills the header and four of the
 * lists from a loaded template and hands each entry to its loader, with this model as owner.
 * genImmutableModel also adds the report data, the spread JSON and the area ranges, then freezes
 * all five lists. The inherited genDynamicObject writes the lists back as rows of the entries of
 * the same names.
 */
package kd.fi.bcm.business.template.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * A report template (bcm_templateentity) with its dimension entries: viewpoint, page, page
 * property and filter dimensions, and the row and column dimensions of its areas.
 */
public class TemplateModel extends DynaEntityObject {

    private static final long serialVersionUID = 1L;

    /**
     * These are the keys of the entry lists. genDynamicObject uses the key as the entry name when
     * an entry model has no data entity number of its own.
     */
    private static final String PAGE_ENTRY = "pagemembentry";
    private static final String VIEWPOINT_ENTRY = "viewpointmembentry";
    private static final String FILTER_ENTRY = "filtermembentry";
    private static final String PAGEPROP_ENTRY = "pagepropentry";
    private static final String AREARANGE_ENTRY = "arearangeentry";

    /** 模板状态 */
    public enum TplStatus {
        DISABLE("0"), ENABLE("1");

        private final String statuValue;

        TplStatus(String statuValue) {
            this.statuValue = statuValue;
        }

        public String getStatuValue() {
            return statuValue;
        }

        /**
         * Matches by stored code. An unknown or null code gives null rather than an error.
         */
        public static TplStatus of(String value) {
            for (TplStatus s : values()) {
                if (s.statuValue.equals(value)) {
                    return s;
                }
            }
            return null;
        }
    }

    /** 模板用途：编制或查询 */
    public enum UsageEnum {
        WEAVE("1"), QUERY("2");

        private final String statuValue;

        UsageEnum(String statuValue) {
            this.statuValue = statuValue;
        }

        public String getStatuValue() {
            return statuValue;
        }
    }

    public TemplateModel() {
        setDataEntityNumber("bcm_templateentity");
        // The lists are created here so the getters below never return null for a new model.
        put(PAGE_ENTRY, new ArrayList<PageDimensionEntry>());
        put(VIEWPOINT_ENTRY, new ArrayList<ViewPointDimensionEntry>());
        put(FILTER_ENTRY, new ArrayList<FilterDimensionEntry>());
        put(PAGEPROP_ENTRY, new ArrayList<PageDimPropEntry>());
        put(AREARANGE_ENTRY, new ArrayList<AreaRangeEntry>());
    }

    /**
     * The fields a simple model is loaded from: the header and the viewpoint, page and filter
     * entries.
     */
    public static String getSimpleModelSeleter() {
        // A load with only these fields is enough for loadDynaObj2SimpleModel. genImmutableModel
        // also reads data, spreadjson and arearangeentry, which are not listed here.
        return "id,number,name,model,templatecatalog,templatetype,group,versionnumber,status,usage,savebydim,"
                + "effectivedate,expiringdate,sequence,accountreclass,"
                + "pagemembentry.pagedimension,pagemembentry.pagemembid,pagemembentry.membbound,"
                + "viewpointmembentry.viewdimension,viewpointmembentry.viewmembid,"
                + "filtermembentry.filterdimension,filtermembentry.filtermembid,filtermembentry.filtermembound,"
                + "filtermembentry.filtermemproperty,"
                + "pagepropentry.pagepropdimension,pagepropentry.pagepropmembid,pagepropentry.pagepropmembound";
    }

    /**
     * A whole model of a loaded template, its report data and areas included; its entry lists can
     * not be changed.
     */
    public static TemplateModel genImmutableModel(DynamicObject dyna) {
        TemplateModel model = new TemplateModel();
        // All lists are filled before the loop below wraps them, because adding to a wrapped list
        // throws UnsupportedOperationException.
        model.loadDynaObj2SimpleModel(dyna);
        model.setRptData(dyna.getString("data"));
        model.setRptSpreadJson(dyna.getString("spreadjson"));
        model.getAreaRangeEntries().addAll(new AreaRangeEntry(model).loadDynaObject(
                dyna.getDynamicObjectCollection(AREARANGE_ENTRY), () -> model));
        for (String entry : new String[] {PAGE_ENTRY, VIEWPOINT_ENTRY, FILTER_ENTRY, PAGEPROP_ENTRY, AREARANGE_ENTRY}) {
            // Only the lists are wrapped. Header values can still be changed with put, and each
            // wrapped list is a view over the same ArrayList.
            model.put(entry, Collections.unmodifiableList((List<?>) model.get(entry)));
        }
        return model;
    }

    /**
     * Loads the header and the viewpoint, page, page property and filter entries.
     */
    public void loadDynaObj2SimpleModel(DynamicObject dyna) {
        setId(dyna.getLong("id"));
        setNumber(dyna.getString("number"));
        setName(dyna.getString("name"));
        DynamicObject model = dyna.getDynamicObject("model");
        // A missing model or catalog reference is kept as id 0, not null, so getModelId reads 0.
        setModelId(model == null ? 0L : model.getLong("id"));
        DynamicObject catalog = dyna.getDynamicObject("templatecatalog");
        put("templatecatalog", catalog == null ? 0L : catalog.getLong("id"));
        String type = dyna.getString("templatetype");
        // Text such as "3" is stored as Integer 3. Null or empty text is stored as null, and
        // getTemplateType returns it as it is.
        put("templatetype", type == null || type.isEmpty() ? null : Integer.valueOf(type));
        put("group", dyna.getLong("group"));
        put("versionnumber", dyna.getBigDecimal("versionnumber"));
        put("status", dyna.getString("status"));
        put("usage", dyna.getString("usage"));
        put("savebydim", dyna.getBoolean("savebydim"));
        put("effectivedate", dyna.getDate("effectivedate"));
        put("expiringdate", dyna.getDate("expiringdate"));
        put("sequence", dyna.getInt("sequence"));
        put("accountreclass", dyna.getInt("accountreclass"));
        // Each loader gets this model as owner through the supplier. Its entries are appended to
        // the constructor's lists, so the method expects lists that are still empty.
        getPageDimensionEntries().addAll(new PageDimensionEntry(this).loadDynaObject(
                dyna.getDynamicObjectCollection(PAGE_ENTRY), () -> this));
        getViewPointDimensionEntries().addAll(new ViewPointDimensionEntry(this).loadDynaObject(
                dyna.getDynamicObjectCollection(VIEWPOINT_ENTRY), () -> this));
        DynamicObjectCollection filters = dyna.getDynamicObjectCollection(FILTER_ENTRY);
        getFilterDimensionEntries().addAll(new FilterDimensionEntry(this).loadDynaObject(filters, () -> this));
        getPagePropEntries().addAll(new PageDimPropEntry(this).loadDynaObject(
                dyna.getDynamicObjectCollection(PAGEPROP_ENTRY), () -> this));
    }

    public long getModelId() {
        // When the key holds nothing this returns 0; otherwise it casts the stored Long.
        return get("model", 0L);
    }

    public void setModelId(long modelId) {
        put("model", modelId);
    }

    public long getGroup() {
        return get("group", 0L);
    }

    /** 科目重分类, as its stored code ("0" none). */
    public String getAccountreclass() {
        Object v = get("accountreclass");
        // A missing value and empty text both read as "0"; a stored int 2 reads as "2".
        return v == null || v.toString().isEmpty() ? "0" : v.toString();
    }

    public Integer getTemplateType() {
        return (Integer) get("templatetype");
    }

    public TplStatus getStatus() {
        // Returns null when status is unset or holds an unknown code.
        return TplStatus.of((String) get("status"));
    }

    public String getUsage() {
        return (String) get("usage");
    }

    /** 是否按维度保存数据 */
    public boolean isSaveByDim() {
        // Only a stored Boolean true counts; a missing value reads as false.
        return Boolean.TRUE.equals(get("savebydim"));
    }

    public String getRptData() {
        return (String) get("data");
    }

    public void setRptData(String data) {
        put("data", data);
    }

    public String getRptSpreadJson() {
        return (String) get("spreadjson");
    }

    public void setRptSpreadJson(String spreadJson) {
        put("spreadjson", spreadJson);
    }

    @SuppressWarnings("unchecked")
    public List<PageDimensionEntry> getPageDimensionEntries() {
        return (List<PageDimensionEntry>) get(PAGE_ENTRY);
    }

    @SuppressWarnings("unchecked")
    public List<ViewPointDimensionEntry> getViewPointDimensionEntries() {
        return (List<ViewPointDimensionEntry>) get(VIEWPOINT_ENTRY);
    }

    @SuppressWarnings("unchecked")
    public List<FilterDimensionEntry> getFilterDimensionEntries() {
        return (List<FilterDimensionEntry>) get(FILTER_ENTRY);
    }

    @SuppressWarnings("unchecked")
    public List<PageDimPropEntry> getPagePropEntries() {
        return (List<PageDimPropEntry>) get(PAGEPROP_ENTRY);
    }

    @SuppressWarnings("unchecked")
    public List<AreaRangeEntry> getAreaRangeEntries() {
        return (List<AreaRangeEntry>) get(AREARANGE_ENTRY);
    }

    @Override
    protected boolean isIncludeField(Object key) {
        // model and templatecatalog hold ids of referenced objects, so they skip the plain copy.
        // genDynamicObject then writes the stored id to the reference field.
        return super.isIncludeField(key) || "model".equals(key) || "templatecatalog".equals(key);
    }
}
