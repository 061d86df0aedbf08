/*
 * Checks report template lookups over one booted model. It covers which templates a catalog or a
 * group holds, and which version of a numbered template is shown in the tree or in force for a
 * given period. It also covers the model read for a template, moving templates between catalogs,
 * and the catalog tree that the builder writes into a page cache. Versions of one template share a
 * group and a number, and the period asked for decides which version applies.
 */
package kd.fi.bcm.business.template;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import host.Start;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.report.cache.NoPluginCache;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.spread.common.TemplateConstant;

/** Report templates - the catalog tree, versions in force, loading and moving. */
class TemplateJobTest {

    /**
     * Catalog C1 (01) holds C11 (01.01); C2 (02) sits beside it, and ADJ has catalog type 1. BS
     * has version 1 (id 11, until 2023-06-30, with page member M_M01) and version 2 (id 12, from
     * 2023-07-01), both in group 11. PL sits in C11 and CF in C2. Catalog sequences are C1 1, C2
     * 2, C11 3 and ADJ 4.
     */
    private static final String DATA = "{\"context\":{\"userId\":\"1001\"},\"entities\":{"
            + "\"bcm_model\":[{\"id\":1,\"number\":\"M1\"}],"
            + "\"bcm_dimension\":[{\"id\":101,\"number\":\"Period\",\"model\":1,\"membermodel\":\"bcm_periodmembertree\",\"dseq\":1},"
            + "{\"id\":102,\"number\":\"Year\",\"model\":1,\"membermodel\":\"bcm_fymembertree\",\"dseq\":2}],"
            + "\"bcm_fymembertree\":[{\"id\":3001,\"number\":\"FY2023\",\"model\":1,\"dimension\":102,\"level\":1}],"
            + "\"bcm_periodmembertree\":["
            + "{\"id\":2001,\"number\":\"M_M01\",\"model\":1,\"dimension\":101,\"level\":1,\"dseq\":1,\"effmonth\":1,\"effday\":1,\"expmonth\":1,\"expday\":31},"
            + "{\"id\":2008,\"number\":\"M_M08\",\"model\":1,\"dimension\":101,\"level\":1,\"dseq\":8,\"effmonth\":8,\"effday\":1,\"expmonth\":8,\"expday\":31}],"
            + "\"bcm_templatecatalog\":[{\"id\":501,\"number\":\"C1\",\"model\":1,\"longnumber\":\"01\",\"catalogtype\":\"0\",\"sequence\":1},"
            + "{\"id\":502,\"number\":\"C11\",\"model\":1,\"longnumber\":\"01.01\",\"parent\":501,\"catalogtype\":\"0\",\"isleaf\":true,\"sequence\":3},"
            + "{\"id\":503,\"number\":\"C2\",\"model\":1,\"longnumber\":\"02\",\"catalogtype\":\"0\",\"isleaf\":true,\"sequence\":2},"
            + "{\"id\":504,\"number\":\"ADJ\",\"model\":1,\"longnumber\":\"03\",\"catalogtype\":\"1\",\"isleaf\":true,\"sequence\":4}],"
            + "\"bcm_templateentity\":["
            + "{\"id\":11,\"number\":\"BS\",\"name\":\"Balance\",\"model\":1,\"templatecatalog\":501,\"templatetype\":\"0\",\"group\":11,"
            + "\"versionnumber\":1,\"status\":\"1\",\"effectivedate\":\"2023-01-01\",\"expiringdate\":\"2023-06-30\","
            + "\"pagemembentry\":[{\"pagedimension\":101,\"pagemembid\":2001,\"membbound\":10}]},"
            + "{\"id\":12,\"number\":\"BS\",\"name\":\"Balance\",\"model\":1,\"templatecatalog\":501,\"templatetype\":\"0\",\"group\":11,"
            + "\"versionnumber\":2,\"status\":\"1\",\"effectivedate\":\"2023-07-01\"},"
            + "{\"id\":21,\"number\":\"PL\",\"model\":1,\"templatecatalog\":502,\"templatetype\":\"1\",\"group\":21,\"versionnumber\":1,\"status\":\"1\"},"
            + "{\"id\":31,\"number\":\"CF\",\"model\":1,\"templatecatalog\":503,\"templatetype\":\"0\",\"group\":31,\"versionnumber\":1,\"status\":\"0\"}]}}";

    @Test
    void templatesByCatalogVersionLoadAndMove() {
        Start.boot(DATA);
        // tree: a catalog takes in the templates of its sub-catalogs, not those of a sibling
        assertEquals(new HashSet<>(Arrays.asList(11L, 12L, 21L)), new HashSet<>(TemplateUtil.getTemplateIds(1L, 501L)));
        // A single id of 11 returns both BS versions, which share group 11.
        assertEquals(new HashSet<>(Arrays.asList(11L, 12L)), new HashSet<>(TemplateUtil.getTemplateIds(11L)));

        // versions: the tree shows the highest version of each number
        List<DynamicObject> rows = new ArrayList<>(QueryServiceHelper.query("bcm_templateentity", "id,number,versionnumber", null));
        // Filters the list in place; BS version 1 (id 11) drops out because version 2 exists,
        // while PL and CF have one version each.
        TemplateUtil.filterVersionTemplateTree(rows);
        assertEquals(new HashSet<>(Arrays.asList(12L, 21L, 31L)), rows.stream().map(r -> r.getLong("id")).collect(Collectors.toSet()));

        // versions in force: January takes version 1, August version 2
        Map<Long, Long> january = TemplateUtil.getRightTplIdByVersioned(1L, 3001L, 2001L, Collections.singleton(11L), true);
        assertEquals(Long.valueOf(11L), january.get(11L));
        // M_M08 starts on 1 August, after version 1 expires, so version 2, in force from
        // 2023-07-01, is chosen: 12.
        Map<Long, Long> august = TemplateUtil.getRightTplIdByVersioned(1L, 3001L, 2008L, Collections.singleton(11L), true);
        assertEquals(Long.valueOf(12L), august.get(11L));

        // the model of a template: header, page dimension and its member
        TemplateModel bs = TemplateServiceHelper.getTemplateModelById(11L);
        assertEquals("BS", bs.getNumber());
        assertEquals(TemplateModel.TplStatus.ENABLE, bs.getStatus());
        assertEquals(1, bs.getPageDimensionEntries().size());
        assertEquals("Period", bs.getPageDimensionEntries().get(0).getDimension().getNumber());
        assertEquals(2001L, bs.getPageDimensionEntries().get(0).getMembers().get(0).getId());

        // maintenance: moving a template to another catalog is seen by a new read of its model
        assertEquals(502L, (long) TemplateServiceHelper.getTemplateModelById(21L).get("templatecatalog"));
        // Templates are chosen by number within model 1, and the target catalog id is passed as a
        // string.
        TemplateUtil.moveReportTemplate(1L, new HashSet<>(Collections.singleton("PL")), "503");
        assertEquals(503L, (long) TemplateServiceHelper.getTemplateModelById(21L).get("templatecatalog"));
        // Catalog 503 now holds PL alongside CF.
        assertEquals(new HashSet<>(Arrays.asList(21L, 31L)), new HashSet<>(TemplateUtil.getTemplateIds(1L, 503L)));
        Map<String, Long> byNumber = new HashMap<>(TemplateUtil.getTemplateNumbersByIds(new HashSet<>(Arrays.asList(21L, 31L))));
        // The map is keyed by template number, so CF looks up id 31.
        assertEquals(Long.valueOf(31L), byNumber.get("CF"));
    }

    @Test
    void catalogTreeListsReportCatalogsInSequence() {
        Start.boot(DATA);
        // The tree builder writes its output into this page cache, and the test reads it back from
        // there below.
        IPageCache cache = new NoPluginCache();
        // Model 1, an empty root node and null as the last argument.
        TemplatePermCrossUtil.buildTemplateTree(cache, 1L, new TreeNode(), null);
        // the adjustment catalog is left out; the others come in their sequence
        List<Object> ids = JSON.parseArray(cache.get(TemplateConstant.TREELIST)).stream()
                .map(n -> ((Map<?, ?>) n).get("id")).collect(Collectors.toList());
        // The flat list follows sequence, not nesting: C11 (sequence 3) comes after C2 (2) even
        // though it lies under C1. The ids come back as strings in the JSON.
        assertEquals(Arrays.asList("501", "503", "502"), ids);
    }
}
