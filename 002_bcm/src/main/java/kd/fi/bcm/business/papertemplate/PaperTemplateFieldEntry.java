/*
 * Turns the rows of a paper template's field entry into entry objects that each point back to
 * their template. loadDynaObject builds one entry per loaded row, takes the template from the
 * supplier for each, and copies the row's id, seq, the extension-model field's id and number, then
 * whichever plain fields the row carries.
 */
package kd.fi.bcm.business.papertemplate;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.business.template.model.DynaEntryObject;
import kd.fi.bcm.business.template.model.ILoader;

/**
 * 模板字段: a field of the extension model a paper template shows (entry papertemplatefield of
 * bcm_papertemplate), with its formula and flags.
 */
public class PaperTemplateFieldEntry extends DynaEntryObject
        implements ILoader<DynamicObjectCollection, List<PaperTemplateFieldEntry>, CommonPaperTemplateModel> {

    private static final long serialVersionUID = 1L;

    /**
     * Copied as they stand, each only when the loaded row has that property, so a row queried with
     * fewer fields just leaves those keys unset.
     */
    private static final String[] PLAIN_FIELDS = {"formula", "formulaname", "formulades", "executeseq", "ismerge", "isunique", "isrequest"};

    public PaperTemplateFieldEntry(CommonPaperTemplateModel template) {
        put("template", template);
        setDataEntityNumber("bcm_papertemplate.papertemplatefield");
    }

    /** The number of the extension-model field the entry shows. */
    public String getExtModelFieldNumber() {
        return (String) get("extmodelfieldnumber");
    }

    @Override
    public List<PaperTemplateFieldEntry> loadDynaObject(DynamicObjectCollection t, Supplier<CommonPaperTemplateModel> s) {
        // A null collection gives an empty list, never null, so callers can iterate the result
        // directly.
        List<PaperTemplateFieldEntry> entries = new ArrayList<>(t == null ? 0 : t.size());
        if (t == null) {
            return entries;
        }
        for (DynamicObject o : t) {
            // The supplier is called once per row, so it decides whether all entries share one
            // template object or get separate ones.
            PaperTemplateFieldEntry entry = new PaperTemplateFieldEntry(s.get());
            entry.setId(o.getLong("id"));
            entry.setSeq(o.getInt("seq"));
            entry.put("extmodelfield", o.getLong("extmodelfield.id"));
            // Stored flat under its own key so getExtModelFieldNumber can read it without loading
            // the referenced field.
            entry.put("extmodelfieldnumber", o.getString("extmodelfield.number"));
            for (String field : PLAIN_FIELDS) {
                if (o.containsProperty(field)) {
                    entry.put(field, o.get(field));
                }
            }
            entries.add(entry);
        }
        return entries;
    }
}
