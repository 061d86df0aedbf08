/*
 * Serializable copy of a member tree node. It holds the id, number, dimension number, name, model
 * id, leaf flag and an optional parent; the constructor sets them all once and getters only read
 * them.
 */
package kd.fi.bcm.business.scheme;

import java.io.Serializable;

/**
 * 用于序列化的OBJ
 */
public class SimpleIDNumberTreeNode implements Serializable {
    
    private static final long serialVersionUID = 1L;
    /**
     * id is a boxed Long and can be null, while modelId is a primitive long.
     */
    private Long id;
    private String number;
    private String dimNum;
    private String name;
    private long modelId;
    /**
     * Null for a root. Copies made by ReportDataScheme.covert2Simple hold a parent whose own
     * parent is null.
     */
    private SimpleIDNumberTreeNode parent;
    private boolean isLeaf;

    public SimpleIDNumberTreeNode(Long id, String number, String dimNum, String name, long modelId,
            SimpleIDNumberTreeNode parent, boolean isLeaf) {
        this.id = id;
        this.number = number;
        this.dimNum = dimNum;
        this.name = name;
        this.modelId = modelId;
        this.parent = parent;
        this.isLeaf = isLeaf;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getDimNum() {
        return dimNum;
    }

    public String getName() {
        return name;
    }

    public long getModelId() {
        return modelId;
    }

    public SimpleIDNumberTreeNode getParent() {
        return parent;
    }

    public boolean isLeaf() {
        return isLeaf;
    }

}
