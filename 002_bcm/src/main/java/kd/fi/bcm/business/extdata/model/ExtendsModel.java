/*
 * Builds an in-memory view of one extension data model from its stored row, its extension-field
 * rows and its dimension rows. The Long constructor loads these rows itself and passes them to
 * initData. The field rows and dimension rows are both filtered by extmodelid and ordered by
 * sequence. initData can also be called directly with rows read elsewhere. It turns each row with
 * a reference into an ExtFieldEntry or a dimension FieldEntry. getFieldEntry merges the two lists
 * into one sequence-ordered list, and getFieldEntryByNumber searches that merged list.
 */
package kd.fi.bcm.business.extdata.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.template.model.Dimension;

/**
 * An extension data model (bcm_extendsmodel): its group and its fields, the dimension fields
 * (bcm_extmodeldim) and the extension fields (bcm_extmodelfield), in their sequence.
 */
public class ExtendsModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;
    private String number;
    private String name;
    private long modelId;
    private String modelShowNumber;
    private boolean enable;
    private String extendsGroupNumber;
    private String extendsGroupType;
    /**
     * A live list: the getter returns this instance, and initData clears and refills it.
     */
    private final List<ExtFieldEntry> extFieldEntry = new ArrayList<>();
    private final List<FieldEntry> dimFieldEntry = new ArrayList<>();

    public ExtendsModel() {
    }

    /**
     * Reads the model of the id with its fields.
     */
    public ExtendsModel(Long id) {
        DynamicObject model = BusinessDataServiceHelper.loadSingle(id, "bcm_extendsmodel");
        // When no row exists, only the id is set. The other fields keep their defaults (null
        // number, modelId 0, empty lists), so the caller gets an empty model rather than an
        // exception.
        if (model == null) {
            this.id = id;
            return;
        }
        List<DynamicObject> fields = new ArrayList<>();
        // Loading ordered by sequence keeps the entries in sequence order within each list, even
        // before getFieldEntry sorts them.
        Collections.addAll(fields, BusinessDataServiceHelper.load("bcm_extmodelfield", "id,extmodelid,extfield,sequence,isnecessary,uniquecheck",
                new QFilter[]{new QFilter("extmodelid", "=", id)}, "sequence"));
        List<DynamicObject> dims = new ArrayList<>();
        Collections.addAll(dims, BusinessDataServiceHelper.load("bcm_extmodeldim", "id,extmodelid,dimension,sequence,isnecessary,uniquecheck",
                new QFilter[]{new QFilter("extmodelid", "=", id)}, "sequence"));
        initData(model, fields, dims);
    }

    /**
     * Fills the model from its row and its field rows.
     */
    public void initData(DynamicObject extendsmodel, List<DynamicObject> fields, List<DynamicObject> dims) {
        this.id = extendsmodel.getLong("id");
        this.number = extendsmodel.getString("number");
        this.name = extendsmodel.getString("name");
        DynamicObject model = extendsmodel.getDynamicObject("model");
        // The model property may come back as a reference object or as a bare id. Without the
        // object, the raw id is read and the show number stays null until getModelShowNumber
        // queries it.
        this.modelId = model == null ? extendsmodel.getLong("model") : model.getLong("id");
        this.modelShowNumber = model == null ? null : model.getString("shownumber");
        this.enable = extendsmodel.getBoolean("enable");
        DynamicObject group = extendsmodel.getDynamicObject("extendsgroup");
        if (group != null) {
            this.extendsGroupNumber = group.getString("number");
            this.extendsGroupType = group.getString("grouptype");
        }
        // Clearing first means a second call replaces the entries instead of appending duplicates.
        extFieldEntry.clear();
        for (DynamicObject f : fields) {
            DynamicObject member = f.getDynamicObject("extfield");
            // Rows whose extfield reference is null are skipped, so the entry list can be shorter
            // than the rows passed in.
            if (member == null) {
                continue;
            }
            ExtField field = new ExtField();
            field.setId(member.getLong("id"));
            field.setNumber(member.getString("number"));
            field.setName(member.getString("name"));
            field.setMapped(member.getString("fieldmapped"));
            field.setDataType(member.getString("datatype"));
            // The enumitem property may not have been loaded, so it is read only when present. A
            // missing property or a null reference gives an enum item id of 0.
            DynamicObject enumItem = member.containsProperty("enumitem") ? member.getDynamicObject("enumitem") : null;
            field.setEnumItemId(enumItem == null ? 0L : enumItem.getLong("id"));
            extFieldEntry.add(new ExtFieldEntry(field, f.getBoolean("isnecessary"), f.getBoolean("uniquecheck"), f.getInt("sequence")));
        }
        dimFieldEntry.clear();
        for (DynamicObject d : dims) {
            DynamicObject dimension = d.getDynamicObject("dimension");
            if (dimension == null) {
                continue;
            }
            Dimension dim = new Dimension();
            dim.setId(dimension.getLong("id"));
            dim.setNumber(dimension.getString("number"));
            dim.setName(dimension.getString("name"));
            dim.setShortNumber(dimension.getString("shortnumber"));
            dim.setFieldmapped(dimension.getString("fieldmapped"));
            dim.setMemberEntityNumber(dimension.getString("membermodel"));
            dimFieldEntry.add(FieldEntry.ofDimension(dim, d.getBoolean("isnecessary"), d.getBoolean("uniquecheck"), d.getInt("sequence")));
        }
    }

    public long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public long getModelId() {
        return modelId;
    }

    public String getModelShowNumber() {
        // The lookup runs only while the show number is unknown and a model id exists. If no
        // bcm_model row matches, the value stays null, and every later call queries again.
        if (modelShowNumber == null && modelId != 0L) {
            DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "shownumber", new QFilter[]{new QFilter("id", "=", modelId)});
            modelShowNumber = model == null ? null : model.getString("shownumber");
        }
        return modelShowNumber;
    }

    /** "1" when the model is enabled, "0" otherwise. */
    public String getEnable() {
        return enable ? "1" : "0";
    }

    public String getExtendsGroupNumber() {
        return extendsGroupNumber;
    }

    public String getExtendsGroupType() {
        return extendsGroupType;
    }

    public List<ExtFieldEntry> getExtFieldEntry() {
        return extFieldEntry;
    }

    public List<FieldEntry> getDimFieldEntry() {
        return dimFieldEntry;
    }

    /**
     * All fields, dimension and extension ones, by sequence.
     */
    public List<FieldEntry> getFieldEntry() {
        // Dimension entries are copied first, and List.sort is stable. So on equal sequences a
        // dimension field precedes an extension field; for example, a dimension at 3 and an
        // extension field at 3 stay in that order.
        List<FieldEntry> all = new ArrayList<>(dimFieldEntry);
        all.addAll(extFieldEntry);
        all.sort(Comparator.comparingInt(FieldEntry::getSequence));
        return all;
    }

    /**
     * The field of the number, null when the model has none.
     */
    public FieldEntry getFieldEntryByNumber(String number) {
        // The merged list is rebuilt on every call. If two fields share a number, the one with the
        // lower sequence is returned.
        for (FieldEntry entry : getFieldEntry()) {
            if (entry.getNumber().equals(number)) {
                return entry;
            }
        }
        return null;
    }
}
