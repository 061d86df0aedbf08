/*
 * Member query for the my-company tree, adding only the assostoremem property when it is nonzero.
 */
package kd.fi.bcm.common.cache.strategy;

import java.util.Collections;
import java.util.List;

/**
 * 我的公司成员树
 */
public class MyEntityMemberQuery extends AbstractMemberQuery {

    @Override
    public List<String> getProperties() {
        return Collections.singletonList("assostoremem");
    }

    @Override
    public String getEntityName() {
        return "bcm_mycompanymembertree";
    }
}
