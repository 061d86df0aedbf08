/*
 * Answers external data queries on bcm_extmulorg, where a requested organization can stand for its
 * merge children. getFilter runs while populate builds its query: it expands each non-leaf
 * requested organization into its children and records the requested organizations and the
 * parent-to-children map in instance fields. populate then emits summed rows for each recorded
 * parent, labeled with the parent number. These are followed by rows of directly requested
 * organizations that are not expanded parents, which are grouped and summed only when the query
 * asks for it. The fields are filled during the query call, so the later filtering and aggregation
 * must follow it.
 */
package kd.fi.bcm.business.extdata.special;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.extdata.ExtDataQueryService;
import kd.fi.bcm.business.extdata.ExtDataServiceHelper;
import kd.fi.bcm.business.extdata.sql.EDResultSet;
import kd.fi.bcm.business.extdata.sql.EDResultSetMetaData;
import kd.fi.bcm.business.extdata.sql.EDRow;
import kd.fi.bcm.business.extdata.sql.EdQueryComInfo;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;

public class ExtMultiOrgQueryService extends ExtDataQueryService {

    /**
     * Maps a requested non-leaf organization number to the merge children that replace it in the
     * query; filled by getOrgFilter.
     */
    private Map<String, Set<String>> orgToChilds = new HashMap<>();

    /**
     * Every organization number the caller asked for, before expansion; used to keep only directly
     * requested rows.
     */
    private Set<String> oriOrg = new HashSet<>();

    /**
     * Column name of the organization in the queried rows, stripped out when parents aggregate.
     */
    private static final String ENTITYSIGNFORDB = "entity";

    @Override
    public EDRow[] populate(EDResultSetMetaData metaData, EdQueryComInfo edQueryComInfo) {
        this.metaData = metaData;
        checkQueryInfo(edQueryComInfo);
        // getFilter is evaluated here as an argument, after getSelectCols, and fills orgToChilds
        // and oriOrg, which packUnLeafOrgRow and the filter below rely on.
        DataSet ds = QueryServiceHelper.queryDataSet("bcm_extmulorg", getExtendEntity(edQueryComInfo), getSelectCols(edQueryComInfo, false), new QFilter[]{getFilter(edQueryComInfo)}, null);
        List<EDRow> edRows = new ArrayList<>();

        String[] extselects = edQueryComInfo.getExtselects();
        Map<String, String> fieldMappedForCols = null;
        if (extselects != null) {
            fieldMappedForCols = edQueryComInfo.getFieldMappedForCols(extselects);
        }
        String[] dimselects = edQueryComInfo.getDimselects();
        Map<String, String> fieldMappedForDims = null;
        if (dimselects != null) {
            fieldMappedForDims = edQueryComInfo.getFieldMappedForDims(dimselects);
        }
        Set<String> groupby = new HashSet<>();
        List<String> sumfelds = new ArrayList<>();
        // The empty groupby and sumfelds are passed to fixGroupAndSumFileld, then used both for
        // parent aggregation and for the final sum.
        fixGroupAndSumFileld(edQueryComInfo, groupby, sumfelds);

        // Parent rows are appended to edRows first, so they come before the other rows in the
        // result.
        packUnLeafOrgRow(edQueryComInfo, ds, edRows, fieldMappedForCols, fieldMappedForDims, groupby, sumfelds);

        // 过滤不匹配的entity
        ds = ds.filter(new FilterFunction() {

            @Override
            public boolean test(Row row) {
                String onum = row.getString(ENTITYSIGNFORDB);
                // Example: request A (children A1, A2) and leaf B; A1 and A2 rows were already
                // summed under A, so only B rows pass, unless A1 was also requested directly.
                return !orgToChilds.containsKey(onum) && oriOrg.contains(onum);
            }
        });

        // 构建groupby汇总
        if (edQueryComInfo.isNeedSum()) {
            ds = groupAndSum(ds, groupby, sumfelds);
        }


        for (Row row : ds) {
            EDRow edrow = getEdRow(edQueryComInfo, fieldMappedForCols, fieldMappedForDims, row);
            edRows.add(edrow);
        }
        return edRows.toArray(new EDRow[0]);
    }

    private static DataSet groupAndSum(DataSet ds, Set<String> groupby, List<String> sumfelds) {
        // An empty key set is passed as null; each sum field is written back under its own name.
        GroupbyDataSet gds = ds.groupBy(groupby.isEmpty() ? null : groupby.toArray(new String[0]));
        if (!sumfelds.isEmpty()) {
            for (String sumfeld : sumfelds) {
                gds = gds.sum(sumfeld, sumfeld);
            }
        }
        ds = gds.finish();
        return ds;
    }

    // 非末级组织：按下级组织汇总后以该组织编码输出
    private void packUnLeafOrgRow(EdQueryComInfo edQueryComInfo, DataSet ds, List<EDRow> edRows, Map<String, String> mfc, Map<String, String> mfd, Set<String> groupby, List<String> sumfelds) {

        // Works on a copy so removing the entity key leaves the caller's groupby intact for the
        // final sum.
        groupby = new HashSet<>(groupby);
        String select = getSelectCols(edQueryComInfo, false);
        // Entity is stripped with its trailing comma first, then alone for when it is the last
        // column, so children aggregate across organizations.
        select = select.replace(ENTITYSIGNFORDB + ",", "");
        select = select.replace(ENTITYSIGNFORDB, "");
        groupby.remove(ENTITYSIGNFORDB);
        for (Map.Entry<String, Set<String>> org : orgToChilds.entrySet()) {
            String orgnum = org.getKey();
            Set<String> childs = org.getValue();
            // Each parent filters its own copy, leaving ds usable for the next parent and for the
            // remaining rows in populate.
            DataSet newds = ds.copy();
            newds = newds.filter(new FilterFunction() {
                @Override
                public boolean test(Row row) {
                    return childs.contains(row.getString(ENTITYSIGNFORDB));
                }
            });
            newds = newds.select(select);
            newds = groupAndSum(newds, groupby, sumfelds);
            for (Row row : newds) {
                // The callback writes the parent number into the Entity column and returns false
                // for every other column.
                EDRow edrow = getEdRow(edQueryComInfo, mfc, mfd, row, (edRow, s) -> {
                    if (DimTypesEnum.ENTITY.getNumber().equals(s)) {
                        edRow.addValue(orgnum);
                        return true;
                    }
                    return false;
                });
                edRows.add(edrow);
            }
        }
    }

    private void checkQueryInfo(EdQueryComInfo cI) {
        // Any of the seven dimensions missing from the filter throws before the query is built.
        if (!cI.getDimFilter().containsKey(DimTypesEnum.SCENARIO.getNumber()) || !cI.getDimFilter().containsKey(DimTypesEnum.YEAR.getNumber()) || !cI.getDimFilter().containsKey(DimTypesEnum.PERIOD.getNumber()) || !cI.getDimFilter().containsKey(DimTypesEnum.ENTITY.getNumber()) || !cI.getDimFilter().containsKey(DimTypesEnum.CURRENCY.getNumber())
            || !cI.getDimFilter().containsKey(DimTypesEnum.PROCESS.getNumber()) || !cI.getDimFilter().containsKey(DimTypesEnum.AUDITTRIAL.getNumber())) {
            throw new KDBizException("EdCommandInfo dimfilter is Incomplete.");
        }
        // Process and AuditTrail may each carry only one value; a second value throws.
        if (cI.getDimFilter().get(DimTypesEnum.PROCESS.getNumber()).length > 1 || cI.getDimFilter().get(DimTypesEnum.AUDITTRIAL.getNumber()).length > 1) {
            throw new KDBizException("EdCommandInfo dimfilter is Overflow.");

        }

    }

    private Set<String> getOrgFilter(EdQueryComInfo edQueryComInfo) {
        // The merge flag is read as a string and must equal "true"; any other value, including
        // null, leaves organizations unexpanded.
        boolean isPart = Boolean.TRUE.toString().equals(edQueryComInfo.getGroupObject().getString("isparticipmerge")) ? true : false;
        Set<String> orgNums = new HashSet<>();
        String[] oriOrgs = edQueryComInfo.getDimFilter().get(DimTypesEnum.ENTITY.getNumber());
        for (String orgnum : oriOrgs) {
            oriOrg.add(orgnum);
            if (!isPart) {
                orgNums.add(orgnum);
            } else {
                // In merge groups each organization is looked up in the entity tree: a leaf is
                // queried as itself, and a non-leaf is replaced by its merge children and recorded
                // as a parent.
                IDNumberTreeNode node = MemberReader.findEntityMemberByNum(edQueryComInfo.getModelNum(), orgnum);
                if (node.isLeaf()) {
                    orgNums.add(orgnum);
                } else {
                    Set<String> childs = getAllChildMergeOrg(edQueryComInfo, orgnum, node);
                    orgNums.addAll(childs);
                    orgToChilds.put(orgnum, childs);
                }
            }

        }
        return orgNums;
    }

    private QFilter getFilter(EdQueryComInfo cI) {
        // The base filter restricts rows to the query's show number and data model.
        QFilter qFilter = new QFilter("modelnumber", "=", cI.getShowNumber()).and("datamodel", "=", cI.getDatamodel());
        Map<String, String[]> dimFilter = cI.getDimFilter();
        // The mapping is taken before Entity is removed, so the Entity field name is still there
        // for the in clause below.
        Map<String, String> fieldMappedForDims = cI.getFieldMappedForDims(dimFilter.keySet().toArray(new String[0]));
        resetFilterByProcessAndAuditTrail(dimFilter, fieldMappedForDims, cI);
        // Must run before the remove, because it reads the requested Entity values.
        Set<String> orgFilter = getOrgFilter(cI);
        // Entity is dropped so setDimfilter does not filter on the unexpanded numbers; the
        // expanded set is applied with an in clause instead.
        dimFilter.remove(DimTypesEnum.ENTITY.getNumber());
        setDimfilter(cI, qFilter, dimFilter, fieldMappedForDims, true);

        qFilter.and(fieldMappedForDims.get(DimTypesEnum.ENTITY.getNumber()), "in", orgFilter);

        finallyFilter(cI, qFilter);
        return qFilter;
    }

    /**
     * Manual run with a hard-coded query: one Process and one AuditTrail value satisfy
     * checkQueryInfo, and each row prints its dimension values, then its extension values,
     * separated by spaces.
     */
    public static void main(String[] args) {
        EdQueryComInfo edQueryComInfo = new EdQueryComInfo("cqhH2", "cqh", "c01");
        edQueryComInfo.addDimFilter("Entity", "1111111", "qszz");
        edQueryComInfo.addDimFilter("Process", "Rpt");
        edQueryComInfo.addDimFilter("AuditTrail", "ATTotal");
        edQueryComInfo.addDimFilter("Year", "FY2024");
        edQueryComInfo.addDimFilter("Period", "M_M05");
        edQueryComInfo.addDimFilter("Scenario", "MRpt");
        edQueryComInfo.addDimFilter("Currency", "CNY");
        edQueryComInfo.setDimselects(new String[]{"Account", "Entity"});
        edQueryComInfo.setExtselects(new String[]{"ct01", "ct02", "cn01", "cn02"});
        edQueryComInfo.setMultiOrg(true);
        EDResultSet rs = ExtDataServiceHelper.queryData(edQueryComInfo);

        rs.iteratorRows(row -> {
            StringBuilder ab = new StringBuilder();
            for (String dim : edQueryComInfo.getDimselects()) {
                ab.append(row.getString(dim));
                ab.append(" ");
            }
            for (String dim : edQueryComInfo.getExtselects()) {
                ab.append(row.getString(dim));
                ab.append(" ");
            }
            System.out.println(ab);
        });
    }

}
