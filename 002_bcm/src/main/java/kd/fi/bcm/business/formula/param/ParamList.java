package kd.fi.bcm.business.formula.param;

import java.util.ArrayList;
import java.util.Collection;
import java.util.stream.Collectors;

/**
 * The parameters of a formula in their order.
 */
public class ParamList extends ArrayList<ParamItem> {

    private static final long serialVersionUID = 1L;

    public ParamList() {
        super();
    }

    public ParamList(Collection<ParamItem> items) {
        super(items);
    }

    /**
     * The parameters as written in a formula text, joined by ",".
     */
    public String toExpressString() {
        // An empty list gives "". For example, the text A and the number 2 give "A",2.
        return this.stream().map(ParamItem::toExpressString).collect(Collectors.joining(","));
    }
}
