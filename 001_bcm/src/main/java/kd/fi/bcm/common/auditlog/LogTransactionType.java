/*
 * A serializable holder for one audit-log operation category: its key, the name shown for it, and
 * the list of form (entity) names grouped under it. The list starts empty, and the setter keeps it
 * non-null.
 */
package kd.fi.bcm.common.auditlog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 审计日志的操作分类：键、显示名与归入该类的表单（实体）
 */
public class LogTransactionType implements Serializable {

    private static final long serialVersionUID = 1L;

    private String key;
    private String showName;
    private List<String> metaEntities = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getShowName() {
        return showName;
    }

    public void setShowName(String showName) {
        this.showName = showName;
    }

    public List<String> getMetaEntities() {
        return metaEntities;
    }

    public void setMetaEntities(List<String> metaEntities) {
        // Null becomes a new empty list, so getMetaEntities never returns null. A non-null list is
        // kept as passed, so the caller's later changes to it show here.
        this.metaEntities = metaEntities == null ? new ArrayList<>() : metaEntities;
    }
}
