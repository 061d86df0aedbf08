package kd.fi.bcm.business.integrationnew.model.mapped;

/**
 * The target side of a mapping on one target dimension: the member data goes to ("*" takes the
 * source member, "IGNORE" drops the data).
 */
public class MappedTargetItem {

    private final long memberId;
    private final String number;
    private final MappedDimItem mappedDim;

    public MappedTargetItem(long memberId, String number, MappedDimItem mappedDim) {
        this.memberId = memberId;
        this.number = number;
        this.mappedDim = mappedDim;
    }

    public String getNumber() {
        // OlapOutput compares this with "*" exactly and with "IGNORE" ignoring case; neither is
        // written as a member.
        return number;
    }

    public MappedDimItem getMappedDim() {
        return mappedDim;
    }

    @Override
    public String toString() {
        return mappedDim + "=" + number;
    }
}
