/*
 * Keeps templates of the common model whose status matches the enable flag; a null flag turns the
 * filter off.
 */
package kd.fi.bcm.business.papertemplate.filterchain.filter;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.papertemplate.filterchain.AbstractPaperFilter;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * 启用禁用标记过滤
 *
 */
public class StatusFilter extends AbstractPaperFilter {
    private Boolean enable;

    public StatusFilter(Boolean enable){
        this.enable = enable;
    }

    @Override
    public Set<Long> doFilter(Set<Long> tmplIds) {
        // With a null flag the input set is returned as is, and no query runs.
        if(getEnable() != null) {
            QFBuilder qf = new QFBuilder();
            qf.add("model", "=", getCommonParam().getModelId());
            qf.add("id", "in", tmplIds);
            //启用禁用限制
            if(getEnable()!=null){
                // true maps to status "1" and false to "0"; ids without that status, or outside
                // the model, are dropped.
                qf.add("status", "=", getEnable() ? "1" : "0");
            }
            return QueryServiceHelper.query("bcm_papertemplate","id", qf.toArray()).stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
        }
        return tmplIds;
    }

    public Boolean getEnable() {
        return enable;
    }
}
