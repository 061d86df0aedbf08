package kd.fi.bcm.business.template.model;

/**
 * A model object that stands for a row of an entry of its owner's entity; the row's place in the
 * entry is its seq.
 */
public class DynaEntryObject extends DynaEntityObject {

    private static final long serialVersionUID = 1L;

    public int getSeq() {
        Object seq = get("seq");
        // A seq not yet set reads as 0. Any Number is accepted, since loaded values need not be
        // Integer.
        return seq == null ? 0 : ((Number) seq).intValue();
    }

    public void setSeq(int seq) {
        put("seq", seq);
    }
}
