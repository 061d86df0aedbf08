// Stand-in for the host platform's OLAP aggregation term: a member and its operator (+, -, *, /;
// ~ and ^ leave it out); as a script value, a member reference.
package kd.bos.olap.dataSources;

public class AggPair {

    private final String member;

    private final String oprt;

    public AggPair(String member, String oprt) {
        this.member = member;
        this.oprt = oprt;
    }

    public String getMember() {
        return member;
    }

    public String getOprt() {
        return oprt;
    }

    @Override
    public String toString() {
        return member;
    }
}
