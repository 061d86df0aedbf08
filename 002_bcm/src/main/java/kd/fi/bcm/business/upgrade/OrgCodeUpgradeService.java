/*
 * Rewrites the stored organization code of entity members in t_bcm_structofent using the
 * 18-character unified social credit code of the base-data organization with the same number.
 * Candidate members are read first. Their numbers are then looked up in t_org_org in chunks. A
 * member is updated only when its stored code equals the last nine characters of that credit code;
 * the new value is characters 8–16. The updates run in batches inside one transaction.
 */
package kd.fi.bcm.business.upgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 组织机构代码升级服务
 */
public class OrgCodeUpgradeService extends BcmUpgradeService {
    @Override
    public Map<String, Object> upgrade(){
        List<Pair<String, String>> orgs = new ArrayList<>(128);
        // Candidates are limited to members with a non-blank code, fissysmember 2 and a storage
        // type other than '3'.
        String sql = "select fid, fnumber, forgcode from t_bcm_structofent where forgcode != ' ' and fissysmember = 2 and fstoragetype != '3'";
        DBRoute BCM_DB_Router = DBRoute.of("bcm");
        DB.query(BCM_DB_Router, sql, rs -> {
            while (rs.next()) {
                orgs.add(Pair.of(rs.getString("fnumber"), rs.getString("forgcode")));
            }
            return orgs;
        });
        if (orgs.size() > 0) {
            List<String> orgNums = orgs.stream().map(x -> x.getLeft()).collect(Collectors.toList());
            List<String> inParams = new ArrayList<>(10);
            StringBuilder sb = new StringBuilder();
            // Numbers are quoted with any single quote doubled, and a chunk closes after index 998
            // and then after every further 998. Each IN list therefore stays under 1000 items; for
            // example, 2500 numbers give chunks of 999, 998 and 503. The trailing comma is cut
            // before each chunk is stored.
            for (int i = 0; i < orgNums.size(); i++) {
                sb.append("'");
                sb.append(orgNums.get(i).replace("'", "''"));
                sb.append("'");
                sb.append(",");
                if(i != 0 && i % 998 == 0){
                    inParams.add(sb.replace(sb.length() - 1, sb.length(), "").toString());
                    sb = new StringBuilder();
                }
            }
            if (sb.length() > 0) {
                inParams.add(sb.replace(sb.length() - 1, sb.length(), "").toString());
            }
            List<Pair<String, String>> baseOrgs = new ArrayList<>(128);
            for (String inParam : inParams) {
                String sqlBase = "select fnumber, funiformsocialcreditcode from t_org_org where fnumber in (" + inParam + ") and funiformsocialcreditcode != ' '";
                DB.query(DBRoute.basedata, sqlBase, rs -> {
                    while (rs.next()) {
                        String uniformCode = rs.getString("funiformsocialcreditcode");
                        // Only 18-character codes are kept, because the substrings below assume
                        // that length.
                        if (uniformCode.length() == 18) {
                            Pair<String, String> pair = Pair.of(rs.getString("fnumber"), uniformCode);
                            baseOrgs.add(pair);
                        }
                    }
                    return baseOrgs;
                });
            }
            if (baseOrgs.size() > 0) {
                Map<String, String> result = new HashMap<>(128);
                for (Pair<String, String> baseOrg : baseOrgs) {
                    String orgNum = baseOrg.getLeft();
                    String uniformCode = baseOrg.getRight();
                    // For a code c0..c17, the old code is c9..c17 and the new code is c8..c16. The
                    // new value is written only if some candidate with this number still holds the
                    // old value. A number seen more than once simply overwrites the same map
                    // entry.
                    String oldOrgCode = uniformCode.substring(uniformCode.length() - 9);
                    String newOrgCode = uniformCode.substring(8, 17);
                    if (orgs.stream().anyMatch(x -> x.getLeft().equals(orgNum) && x.getRight().equals(oldOrgCode))) {
                        result.put(orgNum, newOrgCode);
                    }
                }
                if (result.size() > 0) {
                    // The update matches on fnumber alone, so every t_bcm_structofent row with
                    // that number receives the new code.
                    String upSql = "update t_bcm_structofent set forgcode = ? where fnumber = ?";
                    try (TXHandle tx = TX.required("OrgCodeUpgradeService")) {
                        try {
                            Iterator<Map.Entry<String, String>> iterator = result.entrySet().iterator();
                            List<Object[]> params = new ArrayList<>(128);
                            while (iterator.hasNext()) {
                                Map.Entry<String, String> next = iterator.next();
                                params.add(new String[]{next.getValue(), next.getKey()});
                                // Statements are flushed every 1000 rows, and the remainder is
                                // flushed after the loop.
                                if (params.size() == 1000) {
                                    DB.executeBatch(DBRoute.of("bcm"), upSql, params);
                                    params.clear();
                                }
                            }
                            if (params.size() > 0) {
                                DB.executeBatch(DBRoute.of("bcm"), upSql, params);
                            }
                        } catch (Exception ex) {
                            // A failed batch rolls back every update of this transaction, but the
                            // exception is not rethrown, so super.upgrade() still runs.
                            tx.markRollback();
                        }
                    }
                }
            }
        }
        return super.upgrade();
    }
}
