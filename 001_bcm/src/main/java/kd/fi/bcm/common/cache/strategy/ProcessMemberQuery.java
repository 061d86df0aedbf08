/*
 * Member query for the process tree, adding only the assostoremem property when it is nonzero.
 */
package kd.fi.bcm.common.cache.strategy;

import java.util.Collections;
import java.util.List;

/**
 * 流程维度
 */
public class ProcessMemberQuery extends AbstractMemberQuery {

    @Override
    public String getEntityName() {
        return "bcm_processmembertree";
    }

    @Override
    public List<String> getProperties() {
        return Collections.singletonList("assostoremem");
    }
}
