/*
 * Member query for the rule tree, adding only the assostoremem property when it is nonzero.
 */
package kd.fi.bcm.common.cache.strategy;

import java.util.Collections;
import java.util.List;

/***
 * 规则
 *
 */
public class RuleMemberQuery extends AbstractMemberQuery {



    @Override
    public List<String> getProperties() {
        return Collections.singletonList("assostoremem");
    }

    @Override
    public String getEntityName() {
        return "bcm_rulemembertree";
    }

}
