/*
 * Narrows templates to those linked to the given scenario through PaperTemplateHelper. When the
 * scenario is null, it also adds templates whose group has no scenario row and whose catalog long
 * number starts with the common type's catalog prefix. The SQL pass only adds ids that are already
 * in the input.
 */
package kd.fi.bcm.business.papertemplate.filterchain.filter;

import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.fi.bcm.business.papertemplate.PaperTemplateHelper;
import kd.fi.bcm.business.papertemplate.filterchain.AbstractPaperFilter;
import kd.fi.bcm.business.papertemplate.filterchain.PaperFilterParam;

/**
 * 场景过滤器
 *
 */
public class SceneFilter extends AbstractPaperFilter {
    private Long sceneId;

    public SceneFilter(Long sceneId){
        this.sceneId = sceneId;
    }

    @Override
    public Set<Long> doFilter(Set<Long> tmplIds) {
        PaperFilterParam commonParam = getCommonParam();
        //已关联场景样表
        Set<Long> effectIds = PaperTemplateHelper.findTmplIdsByScene(commonParam.getModelId(), commonParam.getType(), getSceneId(), tmplIds);
        // effectIds is the set returned by the helper and is added to directly, so it is also the
        // set returned.
        if(getSceneId()==null){
            //场景为空时，补充分组未关联任何场景的样表
            String sql = "select a.fid as fid" +
                " from t_bcm_papertemplate a  left join t_bcm_tmplscenario b on a.fmodelid = b.fmodelid and a.fgroupid = b.fgroupid" +
                "  left join t_bcm_papertplcatalog c on a.fmodelid = c.fmodelid and a.ftemplatecatalog  = c.fid" +
                " where b.fid is null and c.flongnumber like '" + commonParam.getType().getCatalogLongNumber() + "%'";
            DataSet ds = DB.queryDataSet("init_bcm_tmplscenario_date", DBRoute.of("bcm"), sql, null);
            // The try/finally closes the data set even when reading a row fails.
            try {
            while (ds != null && ds.hasNext()) {
                Row row = ds.next();
                Long tmplId = row.getLong("fid");
                if(tmplIds.contains(tmplId)) {
                    effectIds.add(tmplId);
                }
            }
            } finally {
                if (ds != null) {
                    ds.close();
                }
            }
        }
        return effectIds;
    }

    public Long getSceneId() {
        return sceneId;
    }
}
