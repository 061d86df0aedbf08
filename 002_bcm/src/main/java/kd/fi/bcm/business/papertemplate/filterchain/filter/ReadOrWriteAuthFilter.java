/*
 * Removes templates the user may not access, in two passes. First, the query drops templates whose
 * catalog the user has no permission on. Then templates with no permission of their own are
 * dropped from what remains. An administrator of the model skips both passes and gets the input
 * back unchanged.
 */
package kd.fi.bcm.business.papertemplate.filterchain.filter;

import com.google.common.collect.ArrayListMultimap;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.papertemplate.filterchain.AbstractPaperFilter;
import kd.fi.bcm.business.papertemplate.filterchain.PaperFilterParam;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * 读写权限过滤：排除所属分类或样表本身无权限的样表
 */
public class ReadOrWriteAuthFilter extends AbstractPaperFilter {
    /**
     * The user whose catalog and template permissions are looked up; it is passed to the
     * permission helper as a string.
     */
    private Long userId;

    public ReadOrWriteAuthFilter(Long userId){
        this.userId = userId;
    }

    @Override
    public Set<Long> doFilter(Set<Long> tmplIds) {
        PaperFilterParam param = getCommonParam();
        if (PermissionServiceImpl.getInstance(param.getModelId()).isAdmin()) {
            //管理员跳过校验
            return tmplIds;
        }
        ArrayListMultimap<String, Long> catalogPerm = PermClassEntityHelper.getPermissionMapBatch("bcm_papertemplatecatalog", String.valueOf(getCommonParam().getModelId()), String.valueOf(userId));
        QFBuilder qf = new QFBuilder();
        qf.add(new QFilter("model", "=", getCommonParam().getModelId()));
        qf.add(new QFilter("id", "in", tmplIds));
        //无权限分类过滤
        qf.add(new QFilter("templatecatalog", "not in", catalogPerm.get(PermClassEntityHelper.PermClassEnum.NOPERM.getValue())));
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_papertemplate","id", qf.toArray());
        // When no template survives the catalog pass, an empty set is returned without the second
        // permission lookup.
        if(doc==null || doc.isEmpty()) {
            return new HashSet<>(16);
        }
        List<Long> ids = doc.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
        ArrayListMultimap<String, Long> tmplPerm = PermClassEntityHelper.getPermissionMapBatch("bcm_papertemplate", String.valueOf(getCommonParam().getModelId()), String.valueOf(userId), ids);
        // Example: for input {1,2,3}, if template 3 sits in a no-permission catalog, ids is [1,2];
        // if template 2 is in this no-permission list, the result is {1}.
        List<Long> noPermIds = tmplPerm.get(PermClassEntityHelper.PermClassEnum.NOPERM.getValue());
        //有权限的模板id集合
        return ids.stream().filter(e -> !noPermIds.contains(e)).collect(Collectors.toSet());
    }

}
