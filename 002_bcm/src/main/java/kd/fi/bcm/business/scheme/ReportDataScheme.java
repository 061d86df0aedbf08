/*
 * Holds a report data scheme whose details map each dimension number to one member, stored as
 * serializable SimpleIDNumberTreeNode values. Stored detail rows are resolved to tree nodes
 * through the thread-cached member tree. toDy writes them back as rows of dimension id and member
 * id in a new bcm_reportdata_custseting object. getSchemeDetails instead reloads each member as a
 * DynamicObject with the SELECT fields, and caches each lookup on the current thread.
 */
package kd.fi.bcm.business.scheme;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;

public class ReportDataScheme extends AbstractScheme implements Serializable{

    /**
     * These are the fields queryDynamicObjectById loads for each member.
     */
    public static final String SELECT = "id,number,name,dimension,dimension.id,dimension.number";

    public ReportDataScheme(long model, String number, String name, boolean issys, String schemeType,
            DynamicObjectCollection schemedetailDys) {
        super(model, number, name, issys, schemeType);
        this.initSchemeDetailsByData(schemedetailDys);
    }

    private void initSchemeDetailsByData(final DynamicObjectCollection schemedetailDys) {
        this.initSchemeDetails(schemedetailDys);
    }

    public ReportDataScheme(long model, DynamicObject dy) {
        super(model, dy.getString("number"), dy.getString("name"), dy.getBoolean("issystem"),
                dy.getString("schemetype"));
        this.initSchemeDetailsByData(dy.getDynamicObjectCollection("detail"));
    }
    
    private String getModelNum() {
        // The key joins the class name and the model id, so resolving many detail rows on one
        // thread looks up the model number only once.
        return (String) ThreadCache.get(String.join("_", "ReportDataScheme", getModel() + ""), ()->{
            return MemberReader.findModelNumberById(getModel());
        });
    }

    @Override
    protected void initSchemeDetails(DynamicObjectCollection schemedetailDys) {
        if(schemedetailDys == null) {
            return;
        }
        // Details are built only when none exist yet. A second call with other rows keeps the
        // first result, and a null collection changes nothing.
        if(schemeDetails == null) {
            schemeDetails = new HashMap<>(16);
            for(DynamicObject detail : schemedetailDys) {
                String dimNum = detail.getString("dimension.number");
                long memId = detail.getLong("dimensionmember");
                // If a dimension number appears in two rows, the member from the later row wins.
                schemeDetails.put(dimNum, covert2Simple(BcmThreadCache.findNodeById(getModelNum(), dimNum, memId)));
            }
        }
    }

    @Override
    public Map getSchemeDetails() {
        if(schemeDetails == null) {
            schemeDetails = new HashMap<String, SimpleIDNumberTreeNode>();
        }
        return convertIDNumberTreeNode2Dyna(schemeDetails);
    }
    
    @Override
    public void appendSchemeDetail(String key, Object node) {
        if(schemeDetails == null) {
            schemeDetails = new HashMap<String, SimpleIDNumberTreeNode>();
        }
        if(node instanceof IDNumberTreeNode) {
            schemeDetails.put(key, covert2Simple((IDNumberTreeNode) node));
        }
    }
    
    /**
     * Returns the live stored map from dimension number to SimpleIDNumberTreeNode, which toDy
     * reads.
     */
    public Map getTreeNodeSchemeDetails() {
        if(schemeDetails == null) {
            schemeDetails = new HashMap<String, SimpleIDNumberTreeNode>();
        }
        return schemeDetails;
    }
    
    public static Map<String, DynamicObject> convertIDNumberTreeNode2Dyna(Map<String, SimpleIDNumberTreeNode> map){
        Map<String, DynamicObject> details = new HashMap<>(16);
        if(map == null) {
            return details;
        }
        map.forEach((k, v)->details.put(k, queryDynamicObjectById(v)));
        return details;
    }
    
    public static DynamicObject queryDynamicObjectById(SimpleIDNumberTreeNode node) {
        // The key joins the dimension number, member number and id, so each member is loaded from
        // its dimension's entity at most once per thread.
        return (DynamicObject) ThreadCache.get(
            String.join("_", "queryDynamicObjectById", node.getDimNum(), node.getNumber(), node.getId() + ""), () -> {
                return BusinessDataServiceHelper.loadSingle(DimEntityNumEnum.getEntieyNumByNumber(node.getDimNum()),
                    ReportDataScheme.SELECT, new QFilter[] {new QFilter("id", "=", node.getId())});
            });
    }
    
    /**
     * Copies the node and only its direct parent. The parent copy is given a null parent, so any
     * ancestors beyond one level are not kept.
     */
    public static SimpleIDNumberTreeNode covert2Simple(IDNumberTreeNode node) {
        SimpleIDNumberTreeNode parent = null;
        IDNumberTreeNode treeNode = node.getParent();
        if(treeNode != null) {
            parent = new SimpleIDNumberTreeNode(treeNode.getId(), treeNode.getNumber(), treeNode.getDimNumber(), treeNode.getName(), treeNode.getModelId(), null, treeNode.isLeaf());
        }
        return new SimpleIDNumberTreeNode(node.getId(), node.getNumber(), node.getDimNumber(), node.getName(), node.getModelId(), parent, node.isLeaf());
    }

    @Override
    public DynamicObject toDy(final SchemeContext schemeContext) {
        DynamicObject reportdata = BusinessDataServiceHelper.newDynamicObject("bcm_reportdata_custseting");
        reportdata.set("number", getNumber());
        reportdata.set("name", getName());
        reportdata.set("model", getModel());
        // issystem is stored as the string "1" or "0".
        reportdata.set("issystem", isIssys()?"1":"0");
        reportdata.set("sequence", getSeq());
        reportdata.set("schemetype", getSchemeType());
        DynamicObjectCollection details = reportdata.getDynamicObjectCollection("detail");
        
        getTreeNodeSchemeDetails().forEach((dimnumber, v)->{
            if(v != null) {
                DynamicObject det = details.addNew();
                // The dimension id comes from the passed context, so every dimension number in the
                // details must be found there.
                det.set("dimension", schemeContext.getDimensionByNumber(dimnumber.toString()).getId());
                det.set("dimensionmember", ((SimpleIDNumberTreeNode)v).getId());
            }
        });
        return reportdata;
    }
}
