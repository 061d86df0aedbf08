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

/** Upgrade services run from the start on data. */
class UpgradeServicesTest {

    /**
     * Enum items: model 1 has items under dimensions 5 and 6, model 2 has one. Rule 1 already has
     * internal id 5. Difference entities belong to models of report type 1, 2 and 4, and entity 11
     * already has a scenario config. Catalog 51 (type "2") holds schemes 61 and 62, catalog 52
     * (type "1") holds 63.
     */
    private static final String DATA = "{\"context\":{\"userId\":\"1001\"},"
            + "\"entities\":{\"bcm_model\":[{\"id\":1,\"number\":\"CM1\",\"reporttype\":\"1\"},{\"id\":2,\"number\":\"RPT1\",\"reporttype\":\"2\"},"
            + "{\"id\":3,\"number\":\"EB1\",\"reporttype\":\"4\"}],"
            + "\"bcm_enumitem\":[{\"id\":9,\"model\":1,\"dimension\":5},{\"id\":7,\"model\":1,\"dimension\":5},"
            + "{\"id\":12,\"model\":1,\"dimension\":6},{\"id\":3,\"model\":2,\"dimension\":8}],"
            + "\"bcm_isscheme\":[{\"id\":61,\"schemecatalogid\":51},{\"id\":62,\"schemecatalogid\":51},{\"id\":63,\"schemecatalogid\":52}],"
            + "\"bcm_isgroupmap\":[{\"id\":71,\"schemeid\":61,\"level\":2,\"order\":35},{\"id\":72,\"schemeid\":62,\"level\":1,\"order\":4},"
            + "{\"id\":73,\"schemeid\":63,\"level\":1,\"order\":5}]},"
            + "\"tables\":{\"t_bcm_schemecatalog\":[{\"fid\":51,\"ftype\":\"2\"},{\"fid\":52,\"ftype\":\"1\"}],"
            + "\"t_bcm_bizrule\":[{\"fid\":1,\"finternalid\":5},{\"fid\":2,\"finternalid\":0},{\"fid\":3,\"finternalid\":0}],"
            + "\"t_bcm_convertdiffentity\":[{\"fid\":11,\"fmodelid\":1,\"fscenarioid\":100},{\"fid\":21,\"fmodelid\":2,\"fscenarioid\":200},"
            + "{\"fid\":31,\"fmodelid\":3,\"fscenarioid\":300}],"
            + "\"t_bcm_applyscenarioconfig\":[{\"fid\":11,\"fentryid\":99,\"fseq\":0,\"fisexcept\":\"0\",\"fscenarioid\":100,\"fscope\":\"10\"}]}}";

    /**
     * The TreeMap sorts rows by key so toString gives a stable string to compare. A repeated key
     * keeps the last row read.
     */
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
        // The services run one after another on the same booted data, and each assertion checks
        // only the table its service writes.
        Start.boot(DATA);

        // enum items are numbered per model, by dimension and then id
        assertEquals(Boolean.TRUE, ((Map<?, ?>) Start.run("upgrade", EnumItemSeqUpgradeService.class.getName())).get("success"));
        // Numbering restarts per model, so model 2's item 3 gets 1. Within model 1 it runs across
        // dimensions: 7 and 9 (dimension 5) get 1 and 2, and 12 (dimension 6) gets 3.
        assertEquals("{3=1, 7=1, 9=2, 12=3}", column("select fid, fseq from t_bcm_enumitem", "fid", "fseq").toString());

        // rules without an internal id get the next free ones
        Start.run("upgrade", RuleInternalIdUpgradeService.class.getName());
        // Id 5 is taken, so rules 2 and 3 get 6 and 7 in fid order.
        assertEquals("{1=5, 2=6, 3=7}", column("select fid, finternalid from t_bcm_bizrule", "fid", "finternalid").toString());

        // difference entities of consolidation and report models without a scenario config get their own
        // scenario; the one configured already and the one of another kind of model are left alone
        Start.run("upgrade", ConvertDiffScenesUpgradeService.class.getName());
        // Entity 21 (report type 2) gets a config on its own scenario 200. Entity 31 (type 4) gets
        // none, and 11 keeps its row.
        assertEquals("{11=100, 21=200}", column("select fid, fscenarioid from t_bcm_applyscenarioconfig", "fid", "fscenarioid").toString());
        // A second run must add nothing. Rows are counted by entry id, so a duplicate entry would
        // raise the size above 2.
        Start.run("upgrade", ConvertDiffScenesUpgradeService.class.getName());
        assertEquals(2, column("select fentryid, fid from t_bcm_applyscenarioconfig", "fentryid", "fid").size());

        // mappings of schemes in a catalog of type 2 are numbered by level, then order; the other scheme's stay
        Start.run("upgrade", DiMemberMappingSeqUpgradeService.class.getName());
        // fseq = level × 10000 + order: 2 × 10000 + 35 = 20035 and 1 × 10000 + 4 = 10004. Scheme
        // 63's mapping is in a type-"1" catalog and keeps 0.
        assertEquals("{71=20035, 72=10004, 73=0}", column("select fid, fseq from t_bcm_isgroupmap", "fid", "fseq").toString());

        // the application cache is cleared
        AppCacheServiceHelper.put("upgrade_probe", "x");
        Start.run("upgrade", ClearAppCacheUpgradeService.class.getName());
        assertNull(AppCacheServiceHelper.get("upgrade_probe"));
    }

    @Test
    void schemesOfScenesCompaniesOfTemplatesAndRuleHelpAreUpgraded() throws Exception {
        // Scheme 32 is the rate scheme and 33 has node type "0". Scene 502 already has a scheme
        // row, and scene 501 has none.
        Start.boot("{\"entities\":{\"bcm_model\":[{\"id\":1,\"number\":\"M1\"}],"
                + "\"bcm_cslscheme\":[{\"id\":31,\"number\":\"CS1\",\"model\":1,\"nodetype\":\"1\"},"
                + "{\"id\":32,\"number\":\"DefaultRateScheme\",\"model\":1,\"nodetype\":\"1\"},{\"id\":33,\"number\":\"CS0\",\"model\":1,\"nodetype\":\"0\"}],"
                + "\"bcm_scenemembertree\":[{\"id\":501,\"model\":1,\"level\":2},{\"id\":502,\"model\":1,\"level\":2}],"
                + "\"bcm_mycompanymembertree\":[{\"id\":81,\"number\":\"MCNone\",\"model\":1}],"
                + "\"bcm_invelimtemplatebase\":[{\"id\":41,\"model\":1,\"invelimtplentry\":[{\"id\":411,\"cbmycompany\":\"3\",\"cbintercompany\":\"1\"}]}]},"
                + "\"tables\":{\"t_bcm_scenecslscheme\":[{\"fpkid\":9,\"fid\":502,\"fbasedataid\":33}],"
                + "\"t_bcm_rulehelperitem\":[{\"fid\":1712424584646497280,\"fcontent\":\"old\",\"fcatalogid\":1,\"fmodifydate\":\"2024-01-01\"},{\"fid\":5,\"fcontent\":\"other\",\"fcatalogid\":1}]}}");

        // a detail scene without a scheme gets the model's schemes but the rate scheme and the folders
        Start.run("upgrade", SceneCslschemeUpgradeService.class.getName());
        // Scene 501 receives only 31. Scene 502 keeps its single existing row and gains none.
        assertEquals("{501=31, 502=33}", column("select fid, fbasedataid from t_bcm_scenecslscheme", "fid", "fbasedataid").toString());

        // my company of kind 3 is the model's MCNone member, intercompany of kind 1 member 32
        Start.run("upgrade", InvTemplateMcAndIcUpgradeService.class.getName());
        // Both ids are joined into one string so a single comparison checks the pair.
        assertEquals("{411=81|32}", column("select fentryid, concat(fmycompanyid, '|', fintercompanyid) c from t_bcm_invelimtplentry",
                "fentryid", "c").toString());

        // the help item the resource names gets its content and catalog
        Start.run("upgrade", RuleHelpItemUpgradeService.class.getName());
        // Item 5 is left as it was, and only the item the resource names is rewritten.
        assertEquals("{5=other|1, 1712424584646497280=|1712257449265731584}", column(
                "select fid, concat(fcontent, '|', fcatalogid) c from t_bcm_rulehelperitem", "fid", "c").toString());
    }
}
