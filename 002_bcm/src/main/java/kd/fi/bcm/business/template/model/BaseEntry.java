package kd.fi.bcm.business.template.model;

/**
 * An entry of a report template that belongs to one dimension (page, viewpoint, filter, page
 * property, row and column dimensions).
 */
public class BaseEntry extends DynaEntryObject {

    private static final long serialVersionUID = 1L;

    /**
     * The template the entry belongs to, fixed at construction.
     */
    private TemplateModel template;

    public BaseEntry(TemplateModel template) {
        this.template = template;
    }

    public TemplateModel getTemplate() {
        return template;
    }

    public Dimension getDimension() {
        // Null when no dimension has been set.
        return (Dimension) get("dimension");
    }

    public void setDimension(Dimension dimension) {
        put("dimension", dimension);
    }

    public Member getMember() {
        // Member is a DynaEntityObject, so genDynamicObject writes this field as the member's id.
        return (Member) get("member");
    }

    public void setMember(Member member) {
        put("member", member);
    }
}
