/*
 * Member query for the account tree entity. It adds account-specific columns to the select and
 * stores them as node properties, with assostoremem kept only when nonzero.
 */
package kd.fi.bcm.common.cache.strategy;

import java.util.Arrays;
import java.util.List;

public class AccountMemberQuery extends AbstractMemberQuery {

    @Override
    public List<String> getProperties() {
        return Arrays.asList("accounttype", "drcrdirect", "exchange",
                "isparticipmerge", "accountpart.isaccountoffset","islosscarry","iscaltype",
                "entryrate","datatype", "assostoremem");
    }

    @Override
    public String getEntityName() {
        return "bcm_accountmembertree";
    }
}
