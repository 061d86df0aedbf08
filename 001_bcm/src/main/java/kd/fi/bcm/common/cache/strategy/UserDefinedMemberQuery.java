/*
 * Member query for user-defined dimension trees, optionally limited to one dimension number given
 * at construction. It adds assostoremem and baldirection as node properties.
 */
package kd.fi.bcm.common.cache.strategy;

import java.util.Arrays;
import java.util.List;

import kd.bos.orm.query.QFilter;

import org.apache.commons.lang3.StringUtils;

/**
 * 自定义成员树
 *
 */
public class UserDefinedMemberQuery extends AbstractMemberQuery {

   private String dimNum;

    public UserDefinedMemberQuery(String dimNum){
        this.dimNum = dimNum;
    }

    @Override
    public String getEntityName() {
        return "bcm_userdefinedmembertree";
    }

    @Override
    public void addQFilter(QFilter filter) {
        // With a null or empty dimNum, no dimension filter is added and every user-defined
        // dimension of the model is read.
        if (StringUtils.isNotEmpty(dimNum)) {
            filter.and(new QFilter("dimension.number", "=", dimNum));
        }
    }

    @Override
    protected List<String> getProperties() {
        return Arrays.asList("assostoremem", "baldirection");
    }
}
