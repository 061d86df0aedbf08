/*
 * Member query for the extended dimension structure. It selects longnumber, parent.number and
 * simplename but not aggoprt, and getAgg always returns an empty string, so these nodes carry no
 * aggregation.
 */
package kd.fi.bcm.common.cache.strategy;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 扩展维度成员树
 */
public class ExtendsMemberQuery extends AbstractMemberQuery {

    @Override
    public List<String> getProperties() {
        return Arrays.asList("fieldmapped", "grouptype", "isparticipmerge", "isaccountoffset", "exchange");
    }

    @Override
    public String getEntityName() {
        return "bcm_structofextend";
    }

    @Override
    public String getSelectFields() {
        String selectFields = "id,number,longnumber,name,dimension.number,dimension,model,level,parent,parent.number,copyfrom,dseq,storagetype,isleaf,simplename,issysmember";
        if (!getProperties().isEmpty()) {
            selectFields += "," + String.join(",", getProperties());
        }
        return selectFields;
    }

    @Override
    public String getAgg(DynamicObject obj) {
        return "";
    }
}
