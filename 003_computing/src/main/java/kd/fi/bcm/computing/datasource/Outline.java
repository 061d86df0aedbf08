/*
 * Implements IOutline for the model named by the connection's catalog, resolving dimensions and
 * members through MemberReader by that model number. The connection and model number are fixed at
 * creation. The context, builtin and executor are plain mutable slots that stay null until their
 * setters run. Node lookups return null instead of throwing, and each call builds a new node
 * object.
 */
package kd.fi.bcm.computing.datasource;

import java.util.Map;

import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.metadata.MetadataTypes;
import kd.bos.script.ScriptExecutor;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.computing.ComputingContext;
import kd.fi.bcm.computing.ScriptBuiltin;

/**
 * 连接所指体系（多维模型的 Catalog 即体系编码）的大纲：维度和成员取自体系的成员树。
 */
public class Outline implements IOutline {

    private final OlapConnection olapConnection;

    private final String modelNum;

    private ComputingContext computingContext;

    private ScriptBuiltin builtin;

    private ScriptExecutor scriptExecutor;

    private Outline(OlapConnection olapConnection) {
        this.olapConnection = olapConnection;
        this.modelNum = olapConnection.getCatalog();
    }

    public static Outline create(OlapConnection olapConnection) {
        return new Outline(olapConnection);
    }

    @Override
    public String getModelNum() {
        return modelNum;
    }

    @Override
    public OlapConnection getOlapConnection() {
        return olapConnection;
    }

    @Override
    public ComputingContext getComputingContext() {
        return computingContext;
    }

    @Override
    public void setComputingContext(ComputingContext computingContext) {
        this.computingContext = computingContext;
    }

    @Override
    public ScriptBuiltin getBuiltin() {
        return builtin;
    }

    @Override
    public void setBuiltin(ScriptBuiltin builtin) {
        this.builtin = builtin;
    }

    @Override
    public ScriptExecutor getScriptExecutor() {
        return scriptExecutor;
    }

    @Override
    public void setScriptExecutor(ScriptExecutor scriptExecutor) {
        this.scriptExecutor = scriptExecutor;
    }

    @Override
    public OutlineNode tryGetNode(String name) {
        if (name == null || name.trim().isEmpty()) {
            return null;
        }
        int at = name.indexOf('@');
        int sep = at > 0 ? at : name.indexOf('.');
        // A separator at position 0, as in ".X", counts as none, so the whole name is tried as a
        // dimension.
        if (sep > 0) {
            String dim = dimensionOf(name.substring(0, sep).trim());
            return dim == null ? null : getAggNode(dim, name.substring(sep + 1).trim());
        }
        String dim = dimensionOf(name.trim());
        // A dimension node uses the dimension number both as its dimension and as its own number.
        return dim == null ? null : new OutlineNode(MetadataTypes.Dimension, dim, dim, MemberReader.getDimensionIdByNum(modelNum, dim));
    }

    @Override
    public OutlineNode getAggNode(String dimensionNumber, String memberNumber) {
        IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNum, dimensionNumber, memberNumber);
        // Both markers of a failed lookup become null for callers.
        if (node == null || node == IDNumberTreeNode.NotFoundTreeNode) {
            return null;
        }
        return new OutlineNode(MetadataTypes.Member, dimensionNumber, node.getNumber(), node.getId());
    }

    @Override
    public ExtOutlineNode tryGetExtendNode(String number) {
        String extDim = DimEntityNumEnum.EXTENDS.getNumber();
        Long extDimId = MemberReader.getDimensionIdByNum(modelNum, extDim);
        // A model without the extension dimension has no extension nodes at all, whatever number
        // is asked for.
        if (extDimId == null || extDimId == 0L) {
            return null;
        }
        // The extension dimension's own number returns the dimension itself; any other number is
        // looked up as an extension field.
        if (extDim.equals(number)) {
            return new ExtOutlineNode(MetadataTypes.Dimension, extDim, extDim, extDimId);
        }
        return getExtAggNode(number, modelNum);
    }

    @Override
    public ExtOutlineNode getExtAggNode(String number, String modelNum) {
        String extDim = DimEntityNumEnum.EXTENDS.getNumber();
        // Uses the modelNum argument, not this outline's field, so it can resolve fields of
        // another model.
        IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNum, extDim, number);
        if (node == null || node == IDNumberTreeNode.NotFoundTreeNode) {
            return null;
        }
        return new ExtOutlineNode(MetadataTypes.Member, extDim, node.getNumber(), node.getId());
    }

    /**
     * The dimension number of a dimension number or short number of the model; null for neither.
     */
    private String dimensionOf(String name) {
        Map<String, String> short2Number = MemberReader.getDimensionShortNumber2NumberMap(modelNum);
        // A name that is already a dimension number is returned as it is. Otherwise it is treated
        // as a short number: a known short number X gives its dimension number, and an unknown
        // name gives null.
        if (short2Number.containsValue(name)) {
            return name;
        }
        return short2Number.get(name);
    }
}
