/*
 * Member query for the audit trial tree, adding assostoremem and datasource as node properties.
 */
package kd.fi.bcm.common.cache.strategy;

import java.util.Arrays;
import java.util.List;

/**
 * 稽核事项成员树
 *
 */
public class AudittrialMemberQuery extends AbstractMemberQuery {

    @Override
    public String getEntityName() {
        return "bcm_audittrialmembertree";
    }

    @Override
    public List<String> getProperties() {
        return Arrays.asList("assostoremem", "datasource");
    }

}
