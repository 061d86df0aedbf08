/*
 * One row of a paper template's "dimscope" entry. It holds a dimension or extended-field id,
 * member, property, fixed-value and display settings, and sits in a map under keys that match the
 * stored column names. loadDynaObject turns stored rows into entries linked to a supplied
 * template, and genDynamicObjectCollection turns one entry back into a row.
 */
package kd.fi.bcm.business.papertemplate;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.business.template.model.DynaEntryObject;
import kd.fi.bcm.business.template.model.ILoader;

/**
 * 模板维度字段范围设置
 */
public class PaperTemplateDimFieldScopeEntry extends DynaEntryObject
        implements ILoader<DynamicObjectCollection, List<PaperTemplateDimFieldScopeEntry>, CommonPaperTemplateModel> {

    private static final long serialVersionUID = -3135214185087204286L;

    public PaperTemplateDimFieldScopeEntry() {
        // Both constructors give the entity number "bcm_papertemplate.dimscope", so rows resolve
        // against the dimscope entry of bcm_papertemplate.
        setDataEntityNumber("bcm_papertemplate" + "." + "dimscope");
    }

    /**
     * Links the entry to its owning template under the "template" key.
     */
    public PaperTemplateDimFieldScopeEntry(CommonPaperTemplateModel template) {
        put("template", template);
        setDataEntityNumber("bcm_papertemplate" + "." + "dimscope");
    }

    public CommonPaperTemplateModel getTemplate() {
        return (CommonPaperTemplateModel) get("template");
    }

    public void setTemplate(CommonPaperTemplateModel template) {
        put("template", template);
    }

    @Override
    protected DynamicObjectCollection genDynamicObjectCollection(DynamicObject parent, AtomicInteger incrementer) {
        // This first object is used only to obtain the row type for the collection; it is then
        // replaced by a fresh row.
        DynamicObject dyna = convert2SimpleDynamicObject();
        DynamicObjectCollection coll = new DynamicObjectCollection(dyna.getDynamicObjectType(), parent);

        dyna = newSimpleDynamicObject();
        dyna.set("dimension", getDimension());
        dyna.set("memberid", getMemberid());
        dyna.set("extendfield", getExtendFieldId());
        dyna.set("propertyid", getPropertyid());
        dyna.set("isfix", isFix());
        dyna.set("fixvalueid", getFixvalueid());
        dyna.set("displaymode", getDisplaymode());
        dyna.set("scope", getScope());
        dyna.set("seq", getSeq());
        // The collection always holds exactly one row, built from this entry's own values.
        coll.add(dyna);
        return coll;
    }

    public Integer getScope() {
        return (Integer) get("scope");
    }

    public void setScope(Integer scope) {
        put("scope", scope);
    }

    public String getDisplaymode() {
        return (String) get("displaymode");
    }

    public void setDisplaymode(String displaymode) {
        put("displaymode", displaymode);
    }

    public Long getFixvalueid() {
        return (Long) get("fixvalueid");
    }

    public void setFixvalueid(Long fixvalueid) {
        put("fixvalueid", fixvalueid);
    }

    public Boolean isFix() {
        return (Boolean) get("isfix");
    }

    public void setIsFix(Boolean isfix) {
        put("isfix", isfix);
    }

    public Long getPropertyid() {
        return (Long) get("propertyid");
    }

    public void setPropertyid(Long propertyid) {
        put("propertyid", propertyid);
    }

    public Long getMemberid() {
        return (Long) get("memberid");
    }

    public void setMemberid(Long memberid) {
        put("memberid", memberid);
    }

    public Long getDimension() {
        return (Long) get("dimension");
    }

    public void setDimension(Long dimensionId) {
        put("dimension", dimensionId);
    }

    public Long getExtendFieldId() {
        return (Long) get("extendfield");
    }

    public void setExtendFieldId(Long extendFiledId) {
        put("extendfield", extendFiledId);
    }
    /**
     * One entry is built for each stored row, and each one takes its template from the supplier.
     */
    @Override
    public List<PaperTemplateDimFieldScopeEntry> loadDynaObject(DynamicObjectCollection t,
            Supplier<CommonPaperTemplateModel> s) {
        List<PaperTemplateDimFieldScopeEntry> entries = new ArrayList<PaperTemplateDimFieldScopeEntry>();
        for (DynamicObject o : t) {
            PaperTemplateDimFieldScopeEntry entry = new PaperTemplateDimFieldScopeEntry(s.get());
            entry.setId(o.getLong("id"));

            // Stored dimension and extendfield are references, so their ".id" is read, while the
            // entry keeps the bare id under "dimension" and "extendfield".
            entry.setDimension(o.getLong("dimension.id"));
            entry.setExtendFieldId(o.getLong("extendfield.id"));
            entry.setMemberid(o.getLong("memberid"));
            entry.setPropertyid(o.getLong("propertyid"));
            entry.setIsFix(o.getBoolean("isfix"));
            entry.setDisplaymode(o.getString("displaymode"));
            entry.setFixvalueid(o.getLong("fixvalueid"));
            entry.setScope(o.getInt("scope"));
            // The row's seq is kept so genDynamicObjectCollection can write it back.
            entry.setSeq(o.getInt("seq"));
            entries.add(entry);
        }
        return entries;
    }

    @Override
    protected boolean isIncludeField(Object key) {
        // Adds these keys to those the parent class already includes; any key not listed or
        // accepted by the parent is excluded.
        return super.isIncludeField(key) || "dimension".equals(key) || "memberid".equals(key) || "membernum".equals(key)
                || "isfix".equals(key) || "displaymode".equals(key) || "fixvalueid".equals(key) || "scope".equals(key) || "seq".equals(key) || "extendfield".equals(key);
    }
}
