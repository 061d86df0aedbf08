package kd.fi.bcm.business.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import host.Start;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;

/** Job 42: upgrade services run from the start on data. */
class UpgradeServicesTest {

    private static final String DATA = "{\"context\":{\"userId\":\"1001\"},"
            + "\"entities\":{\"bcm_model\":[{\"id\":1,\"number\":\"CM1\",\"reporttype\":\"1\"},{\"id\":2,\"number\":\"RPT1\",\"reporttype\":\"2\"},"
            + "{\"id\":3,\"number\":\"EB1\",\"reporttype\":\"4\"}],"
            + "\"bcm_enumitem\":[{\"id\":9,\"model\":1,\"dimension\":5},{\"id\":7,\"model\":1,\"dimension\":5},"
            + "{\"id\":12,\"model\":1,\"dimension\":6},{\"id\":3,\"model\":2,\"dimension\":8}]},"
            + "\"tables\":{"
            + "\"t_bcm_bizrule\":[{\"fid\":1,\"finternalid\":5},{\"fid\":2,\"finternalid\":0},{\"fid\":3,\"finternalid\":0}],"
            + "\"t_bcm_convertdiffentity\":[{\"fid\":11,\"fmodelid\":1,\"fscenarioid\":100},{\"fid\":21,\"fmodelid\":2,\"fscenarioid\":200},"
            + "{\"fid\":31,\"fmodelid\":3,\"fscenarioid\":300}],"
            + "\"t_bcm_applyscenarioconfig\":[{\"fid\":11,\"fentryid\":99,\"fseq\":0,\"fisexcept\":\"0\",\"fscenarioid\":100,\"fscope\":\"10\"}]}}";

    private static Map<Long, Object> column(String sql, String key, String value) {
        Map<Long, Object> result = new TreeMap<>();
        DataSet ds = DB.queryDataSet("test", DBRoute.of("bcm"), sql);
        while (ds.hasNext()) {
            Row row = ds.next();
            result.put(row.getLong(key), row.get(value));
        }
        return result;
    }

    @Test
    void upgradesRunOnData() throws Exception {
        Start.boot(DATA);

        // enum items are numbered per model, by dimension and then id
        assertEquals(Boolean.TRUE, ((Map<?, ?>) Start.run("upgrade", EnumItemSeqUpgradeService.class.getName())).get("success"));
        assertEquals("{3=1, 7=1, 9=2, 12=3}", column("select fid, fseq from t_bcm_enumitem", "fid", "fseq").toString());

        // rules without an internal id get the next free ones
        Start.run("upgrade", RuleInternalIdUpgradeService.class.getName());
        assertEquals("{1=5, 2=6, 3=7}", column("select fid, finternalid from t_bcm_bizrule", "fid", "finternalid").toString());

        // difference entities of consolidation and report models without a scenario config get their own
        // scenario; the one configured already and the one of another kind of model are left alone
        Start.run("upgrade", ConvertDiffScenesUpgradeService.class.getName());
        assertEquals("{11=100, 21=200}", column("select fid, fscenarioid from t_bcm_applyscenarioconfig", "fid", "fscenarioid").toString());
        Start.run("upgrade", ConvertDiffScenesUpgradeService.class.getName());
        assertEquals(2, column("select fentryid, fid from t_bcm_applyscenarioconfig", "fentryid", "fid").size());

        // the application cache is cleared
        AppCacheServiceHelper.put("upgrade_probe", "x");
        Start.run("upgrade", ClearAppCacheUpgradeService.class.getName());
        assertNull(AppCacheServiceHelper.get("upgrade_probe"));
    }
}
