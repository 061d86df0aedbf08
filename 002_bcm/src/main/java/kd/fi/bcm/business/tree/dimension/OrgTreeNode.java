/*
 * Holds one organization tree node keyed by the id string, adding number, storage type, display
 * name and an edit-status string to the base node. A child counter is kept in step with the base
 * child list by overriding addChild, removeChild and removeAll, so getChildSize can answer without
 * walking the children.
 */
package kd.fi.bcm.business.tree.dimension;

import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.common.cache.IDNumberTreeNode;

/**
 * @description 组织树节点，key:id字符串，显示名,number
 * 可由IDNumberTreeNode构造
 */

public class OrgTreeNode extends AbstractTreeNode<Object>{
	
	private static final long serialVersionUID = 1L;
	private String number;
	private String storagetype; // 存储类型
	private String  finalname; // 显示名
    /**
     * Counts addChild calls minus successful removals; removeAll sets it back to 0.
     */
    private int childsize  = 0;

	private String reportEditStatus;

	public OrgTreeNode(String entityId,String entityName) {
		super(entityId, entityName);
	}
	
	public OrgTreeNode(String entityId,String entityName,String number) {
		super(entityId, entityName);
		this.number = number;
	}
	
	public OrgTreeNode(String entityId,String entityName,String number,String storagetype,String finalname) {
		super(entityId, entityName);
		this.number = number;
		this.storagetype = storagetype;
		this.finalname = finalname;
	}
	
	/**
	 * The node id becomes the key string, finalname serves both as the base display name and as
	 * finalname, and storagetype takes the storage type's OIndex.
	 */
	public OrgTreeNode(IDNumberTreeNode normalNode, String finalname) {
		this(String.valueOf(normalNode.getId()), finalname, normalNode.getNumber(), normalNode.getStorageType().getOIndex(), finalname);
	}
	
	public String getNumber() {
		return number;
	}
	
    public void setNumber(String number) {
		this.number = number;
	}

    
	public String getStoragetype() {
		return storagetype;
	}

	public void setStoragetype(String storagetype) {
		this.storagetype = storagetype;
	}

	public String getFinalname() {
		return finalname;
	}

	public void setFinalname(String finalname) {
		this.finalname = finalname;
	}


	public int getChildSize(){
	    return this.childsize;
    }

    @Override
    public void addChild(ITreeNode<Object> child) {
        super.addChild(child);
        this.childsize++;
    }

    @Override
    public boolean removeChild(ITreeNode<Object> child) {
        // The count drops only when the base reports a removal, so removing a child that is not
        // present leaves it unchanged.
        boolean isremove =  super.removeChild(child);
        if(isremove){
            this.childsize--;
        }
        return isremove;
    }

    @Override
    public boolean removeAll(){
	    this.childsize = 0;
        return super.removeAll();
    }

	public String getReportEditStatus() {
		return reportEditStatus;
	}

	public void setReportEditStatus(String reportEditStatus) {
		this.reportEditStatus = reportEditStatus;
	}
}
