package kd.fi.bcm.business.dimension.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;

/**
 * 维度服务: the dimensions of a model, their member entities, members and scene periods.
 */
public class DimensionServiceHelper {

    private DimensionServiceHelper() {
    }

    /**
     * Whether the model eliminates on EJE alone (CM02): its process dimension has no detail
     * elimination member such as EICA.
     */
    public static boolean isCM02Model(long modelId) {
        // CM02 is decided only by the absence of member EICA in the process dimension. The
        // comparison is by identity with the shared NotFoundTreeNode.
        String modelNum = MemberReader.findModelNumberById(modelId);
        return MemberReader.findMemberByNumber(modelNum, DimEntityNumEnum.PROCESS.getNumber(), "EICA")
                == IDNumberTreeNode.NotFoundTreeNode;
    }

    /**
     * 维度成员实体: the member entity of a dimension number; the user-defined member entity for a
     * dimension that is not preset.
     */
    public static String getDimMembEntityNumByDimNum(String dimNum) {
        return DimEntityNumEnum.getEntieyNumByNumber(dimNum);
    }

    /**
     * The numbers of the model's dimensions in their order.
     */
    public static List<String> getDimensionNumListByModel(long modelId) {
        // A new list of the cached keys, so callers may change it. The order is the key order of
        // the cached map.
        return new ArrayList<>(MemberReader.getDimDyoByModelId(modelId).keySet());
    }

    /**
     * id, number and name of the model's member of the entity with the number; null if none.
     */
    public static DynamicObject queryMemberNameByNumber(String entity, long modelId, String number) {
        return QueryServiceHelper.queryOne(entity, "id,number,name",
                new QFilter[] {new QFilter("model", QCP.equals, modelId), new QFilter("number", QCP.equals, number)});
    }

    /**
     * The id of the model's object of the entity with the number; 0 if none.
     */
    public static long getIdByNum(String entity, long modelId, String number) {
        // The number filter is combined with the model filter, so equal numbers in other models
        // are not matched.
        DynamicObject dy = QueryServiceHelper.queryOne(entity, "id",
                new QFilter[] {new QFilter("model", QCP.equals, modelId), new QFilter("number", QCP.equals, number)});
        // 0 stands for "not found", so a caller cannot tell it apart from an id of 0.
        return dy == null ? 0L : dy.getLong("id");
    }

    /**
     * Whether the model has the MyCompany dimension.
     */
    public static boolean existsMyCompanyDim(long modelId) {
        return MemberReader.getDimDyoByModelId(modelId).containsKey(DimEntityNumEnum.MYCOMPANY.getNumber());
    }

    /**
     * 情景期间: the periods of a scenario of the model (rows with fbasedataid); null when the model
     * has no such scenario.
     */
    public static DynamicObjectCollection getScenePeriod(long modelId, long sceneId) {
        DynamicObject scene = BusinessDataServiceHelper.loadSingle("bcm_scenemembertree", "id,model,sceneperiod",
                new QFilter[] {new QFilter("id", QCP.equals, sceneId), new QFilter("model", QCP.equals, modelId)});
        // Null means the scene is not the model's. A scene of the model with no periods gives its
        // collection as loaded instead.
        return scene == null ? null : scene.getDynamicObjectCollection("sceneperiod");
    }

    /**
     * The period numbers of each scenario of the model, by scenario number; scenarios without
     * periods are left out.
     */
    public static Map<String, List<String>> getScenePeriodMap(long modelId) {
        Map<String, List<String>> map = new LinkedHashMap<>();
        // One row per scene and period, with the period number aliased as pnumber.
        QueryServiceHelper.query("bcm_scenemembertree", "number,sceneperiod.fbasedataid.number pnumber",
                new QFilter[] {new QFilter("model", QCP.equals, modelId)}).forEach(row -> {
                    String period = row.getString("pnumber");
                    // Rows with no period number are skipped, so a scene without periods gets no
                    // key.
                    if (period != null && !period.isEmpty()) {
                        // Periods are appended in row order; a repeated period number would be
                        // listed twice.
                        map.computeIfAbsent(row.getString("number"), k -> new ArrayList<>()).add(period);
                    }
                });
        return map;
    }
}
