/*
 * Serializable parameters shared by every filter in one chain: the model id, the paper template
 * type, and whether an empty starting id set should be widened to all the model's templates of
 * that type.
 */
package kd.fi.bcm.business.papertemplate.filterchain;

import java.io.Serializable;

import kd.fi.bcm.common.enums.papertemplate.PaperTemplateTypeEnum;

public class PaperFilterParam implements Serializable {

	private static final long serialVersionUID = -258510272254561031L;

	/**
	 * 模型id
	 */
	private Long modelId;
	
	/**
	 * 底稿类型
	 */
	private PaperTemplateTypeEnum type;

	/**
	 * 当过滤器初始没有输入模板，且isTmpIdsEmptyToAll为true时
	 * 查询会获取所有模板id参与第一个过滤器
	 */
	private boolean tmpIdsEmptyToAll = false;

	/**
	 * This constructor leaves tmpIdsEmptyToAll false, so empty input stays empty unless the setter
	 * is called.
	 */
	public PaperFilterParam(Long modelId, PaperTemplateTypeEnum type) {
		this.modelId = modelId;
		this.type = type;
	}

	/**
	 * Lets the chain request that empty starting input be replaced by all matching templates.
	 */
	public PaperFilterParam(Long modelId, PaperTemplateTypeEnum type, boolean tmpIdsEmptyToAll) {
		this.modelId = modelId;
		this.type = type;
		this.tmpIdsEmptyToAll = tmpIdsEmptyToAll;
	}

	public boolean isTmpIdsEmptyToAll() {
		return tmpIdsEmptyToAll;
	}

	public void setTmpIdsEmptyToAll(boolean tmpIdsEmptyToAll) {
		this.tmpIdsEmptyToAll = tmpIdsEmptyToAll;
	}

	public Long getModelId() {
		return modelId;
	}

	public void setModelId(Long modelId) {
		this.modelId = modelId;
	}

	public PaperTemplateTypeEnum getType() {
		return type;
	}

	public void setType(PaperTemplateTypeEnum type) {
		this.type = type;
	}
	
	
}
