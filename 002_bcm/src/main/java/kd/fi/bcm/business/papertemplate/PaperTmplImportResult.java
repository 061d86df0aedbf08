/*
 * Serializable holder for the outcome of a paper-template import, sorting PaperTmplImportInfo
 * entries into three lists: succeeded, waiting to be changed, and failed. Each list stays null
 * until its setter is called, and the getters hand back the stored list itself rather than a copy.
 */
package kd.fi.bcm.business.papertemplate;

import java.io.Serializable;
import java.util.List;

public class PaperTmplImportResult implements Serializable {

	private static final long serialVersionUID = -6958385346158677464L;
	
	/**
	 * 成功模板
	 */
	private List<PaperTmplImportInfo> successTmpls;
	
	/**
	 * 待变更模板
	 */
	private List<PaperTmplImportInfo> needUpdateTmpls;

	/**
	 * 处理失败的模板
	 */
	private List<PaperTmplImportInfo> failTmpls;


	public List<PaperTmplImportInfo> getSuccessTmpls() {
		return successTmpls;
	}

	public void setSuccessTmpls(List<PaperTmplImportInfo> successTmpls) {
		this.successTmpls = successTmpls;
	}

	public List<PaperTmplImportInfo> getNeedUpdateTmpls() {
		return needUpdateTmpls;
	}

	public void setNeedUpdateTmpls(List<PaperTmplImportInfo> needUpdateTmpls) {
		this.needUpdateTmpls = needUpdateTmpls;
	}

	public List<PaperTmplImportInfo> getFailTmpls() {
		return failTmpls;
	}

	public void setFailTmpls(List<PaperTmplImportInfo> failTmpls) {
		this.failTmpls = failTmpls;
	}
}
