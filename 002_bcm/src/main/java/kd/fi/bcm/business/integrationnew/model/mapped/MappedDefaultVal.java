package kd.fi.bcm.business.integrationnew.model.mapped;

/**
 * A default member of a mapped dimension: the member data falls to when the mapping leaves the
 * dimension open (a target default), or the members source data must have (a source default).
 */
public class MappedDefaultVal {

    private final long memberId;
    private final String number;

    public MappedDefaultVal(long memberId, String number) {
        this.memberId = memberId;
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    @Override
    public String toString() {
        // Shows only the number, so a list of defaults prints as its member numbers.
        return number;
    }
}
