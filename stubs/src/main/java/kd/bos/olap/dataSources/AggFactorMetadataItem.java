// Stand-in for the host platform's OLAP aggregation factor: a child member and the weight it adds
// to its parent with (1 adds, -1 subtracts, 0 leaves it out).
package kd.bos.olap.dataSources;

public class AggFactorMetadataItem {

    private final String member;

    private final double factor;

    public AggFactorMetadataItem(String member, double factor) {
        this.member = member;
        this.factor = factor;
    }

    public String getMember() {
        return member;
    }

    public double getFactor() {
        return factor;
    }

    @Override
    public String toString() {
        return member + "*" + factor;
    }
}
