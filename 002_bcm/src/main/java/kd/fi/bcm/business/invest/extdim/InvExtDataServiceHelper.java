/*
 * Static entry points for querying, saving and deleting investment extension data. Every save
 * first runs cvtRelationType, which rewrites a known relation code to its type value or checks
 * that the number exists in the model, and throws KDBizException otherwise. The list save also
 * resolves existing row ids: getCalValueTable loads, and caches per thread, a table from extension
 * member and relation key to row id, and updateExtDataId copies a matching id onto each column.
 * Both sides build their keys with packRelaKeyEid, so the argument order must stay the same.
 */
package kd.fi.bcm.business.invest.extdim;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.extdata.sql.EDColumn;
import kd.fi.bcm.business.extdata.sql.EdQueryComInfo;
import kd.fi.bcm.business.invest.extdim.model.InvEDResultSet;
import kd.fi.bcm.business.invest.extdim.model.InvEDSaveComInfo;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.constant.invest.invlimsheet.InvExtDataConstant;
import kd.fi.bcm.common.constant.invest.sharerela.InvRelationTypeConstant;
import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;

import org.apache.commons.lang.StringUtils;

public class InvExtDataServiceHelper {
    public static InvEDResultSet queryData(EdQueryComInfo edCommandInfo) {
        InvEDResultSet re = new InvEDResultSet();
        re.populate(edCommandInfo);
        return re;
    }

    /**
     * The single-record save validates the relation type but does not look up existing row ids.
     */
    public static Object[] saveData(InvEDSaveComInfo saveComInfo) {
        cvtRelationType(saveComInfo);
        InvExtDataSaveService extDataSaveService = new InvExtDataSaveService();
        return extDataSaveService.saveData(saveComInfo);
    }

    private static void cvtRelationType(InvEDSaveComInfo saveComInfo) {
        //校验持股关系类型
        String relationType = saveComInfo.getRelationType();
        String categorized = saveComInfo.getCategorized();
        StringBuilder msgSb = new StringBuilder();
        // The error is raised only when both values are blank; if just one is blank the else
        // branch runs.
        if (StringUtils.isBlank(relationType) && StringUtils.isBlank(categorized)) {
            msgSb.append(ResManager.loadKDString("股比类型或类型分类不能为空！", "InvExtDataServiceHelper_1", "fi-bcm-business", new Object[0]));
        } else {
            Map<String, InvRelaTypeEnum> code2InvRelaTypeEnum = InvRelationTypeConstant.getCode2InvRelaTypeEnum();
            // A known relation code under the relation category is replaced by the enum's type
            // value. Any other input is looked up as a change-type number in the model, whatever
            // its category.
            if (code2InvRelaTypeEnum.containsKey(relationType) && InvRelationTypeConstant.CatalogEnum.relation.getCode().equals(categorized)) {
                saveComInfo.setRelationType(code2InvRelaTypeEnum.get(relationType).getType());
            } else {
                Long modelId = MemberReader.findModelIdByNum(saveComInfo.getModelNum());
                QFilter qFilter = new QFilter("model", "=", modelId);
                qFilter.and("number", "=", relationType);
                qFilter.and("categorized", "=", InvRelationTypeConstant.CatalogEnum.change_type.getCode());
                if (!QueryServiceHelper.exists("bcm_invrelatype", new QFilter[]{qFilter})) {
                    msgSb.append(String.format(ResManager.loadKDString("当前体系不包含%s股比类型!", "InvExtDataServiceHelper_2", "fi-bcm-business", new Object[0]), relationType));
                }
            }
        }
        // Messages are gathered first and thrown together as one KDBizException.
        if (!StringUtils.isBlank(msgSb.toString())) {
            throw new KDBizException(msgSb.toString());
        }
    }

    public static Object[] saveData(List<InvEDSaveComInfo> saveComInfos) {
        // Each info is validated and has its ids resolved before the batch save, so an exception
        // on any info stops the call before anything is saved.
        saveComInfos.stream().forEach(saveComInfo -> {
            cvtRelationType(saveComInfo);
            updateExtDataId(saveComInfo, getCalValueTable(saveComInfo));
        });
        InvExtDataSaveService extDataSaveService = new InvExtDataSaveService();
        return extDataSaveService.saveData(saveComInfos);
    }

    /**
     * Rebuilds the key from unit org, sharehold and invest org in the same order getCalValueTable
     * uses for unit, holding and invested company.
     */
    private static void updateExtDataId(InvEDSaveComInfo saveComInfo, Table<String, String, Object> calValueTable) {
        String ownedOrg = saveComInfo.getUnitOrg();
        String sharehold = saveComInfo.getSharehold();
        String investOrg = saveComInfo.getInvestOrg();
        String relationType = saveComInfo.getRelationType();
        String categorized = saveComInfo.getCategorized();
        EDColumn[] cols = saveComInfo.getCols();
        Arrays.stream(cols).forEach(col -> {
            String extDimName = col.getMdName();
            // The column's member name is the table row, and the relation key is the table column.
            Object id = calValueTable.get(extDimName, packRelaKeyEid(ownedOrg, sharehold, investOrg, relationType, categorized));
            // When no stored row matches, the column keeps whatever id it already had.
            if (Objects.nonNull(id))
                col.setId((Long) id);
        });
    }

    /**
     * Loads the existing ids for one show number, data model, extension group, scenario, year,
     * period and unit org. Relation type is not part of the scope, so one table serves every
     * relation of that org.
     */
    private static Table<String, String, Object> getCalValueTable(InvEDSaveComInfo saveComInfo) {
        String dataModel = saveComInfo.getDatamodel();
        String extGroup = saveComInfo.getExtGroup();
        String showNumber = saveComInfo.getShowNumber();
        String unitOrg = saveComInfo.getUnitOrg();
        Map<String, String> fixedDimMap = saveComInfo.getfixedDimension();
        String scenario = fixedDimMap.get("Scenario");
        String year = fixedDimMap.get("Year");
        String period = fixedDimMap.get("Period");
        // The cache key includes the extension group, so each group keeps its own cached table
        // within a thread.
        String key = new StringBuilder(showNumber).append("_").append(dataModel).append("_").append(extGroup).append("_").append(scenario).append("_").append(year).append("_").append(period).append("_").append(unitOrg).toString();
        // Once built for a key, the table is reused from ThreadCache for later infos with the same
        // scope in this thread.
        return (Table<String, String, Object>) ThreadCache.get(key, () -> {
            EdQueryComInfo edQueryComInfo = new EdQueryComInfo(showNumber, extGroup, dataModel);
            edQueryComInfo.setExtselects(InvExtDataConstant.getSelectField());
            edQueryComInfo.addDimFilter("Scenario", scenario);
            edQueryComInfo.addDimFilter("Year", year);
            edQueryComInfo.addDimFilter("Period", period);
            // Org is filtered by field name, while scenario, year and period go through the
            // dimension filters that are mapped to fields.
            edQueryComInfo.addFilter("org", unitOrg);
            InvEDResultSet re = queryData(edQueryComInfo);
            Table<String, String, Object> calValueTable = HashBasedTable.create();
            while (re.next()) {
                //扩展维度成员
                String extendsNumber = re.getExtendMember();
                String holdCompanyNum = re.getHoldCompany();
                String unitCompany = re.getUnitCompany();
                String invCompanyNum = re.getInvCompany();
                String relationType = re.getRelationType();
                String categorized = re.getCategorized();
                // If two rows share a member and relation key, the later row's id overwrites the
                // earlier one.
                calValueTable.put(extendsNumber, packRelaKeyEid(unitCompany, holdCompanyNum, invCompanyNum, relationType, categorized), re.getId());
            }
            re.close();
            return calValueTable;
        });
    }

    /**
     * Example: ("U","H","I","T","C") gives "U-H->I->T->C"; the unit and holder are joined by "-"
     * and the other parts by "->".
     */
    public static String packRelaKey(String unitOrg, String holder, String invest, String relationType, String categorized) {
        return String.format("%s-%s->%s->%s->%s", unitOrg, holder, invest, relationType, categorized);
    }

    /**
     * Same layout with "_eid" appended, e.g. "U-H->I->T->C_eid", which keeps the id-lookup keys
     * apart from the packRelaKey form.
     */
    public static String packRelaKeyEid(String unitOrg, String holder, String invest, String relationType, String categorized) {
        return String.format("%s-%s->%s->%s->%s_eid", unitOrg, holder, invest, relationType, categorized);
    }

    public static int deleteDataBySaveInfo(InvEDSaveComInfo saveComInfo) {
        InvExtDataSaveService extDataSaveService = new InvExtDataSaveService();
        return extDataSaveService.deleteDataBySaveInfo(saveComInfo);
    }

    public static int deleteDataBySaveInfo(Collection<Long> pkIds) {
        InvExtDataSaveService extDataSaveService = new InvExtDataSaveService();
        return extDataSaveService.deleteDataBySaveInfo(pkIds);
    }

    /**
     * True if any row of the model uses one of the listed data models; an empty list goes to the
     * "in" filter unchanged.
     */
    public static Boolean isExtModelExistData(String modelNum, List<String> extModelNums) {
        QFBuilder qb = new QFBuilder("modelnumber", "=", modelNum).add("datamodel", "in", extModelNums);
        return QueryServiceHelper.exists("bcm_extenddata_inv", qb.toArray());
    }

}
