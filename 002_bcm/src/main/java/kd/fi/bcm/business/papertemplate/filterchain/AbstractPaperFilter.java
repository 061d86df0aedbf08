/*
 * Base for one step of PaperTmplChainFilter. The chain injects the shared parameters through
 * setCommonParam, then passes each step the ids left by the previous step.
 */
package kd.fi.bcm.business.papertemplate.filterchain;

import java.util.Set;

public abstract class AbstractPaperFilter {
	
	/**
	 * 公共参数
	 */
	private PaperFilterParam commonParam;

	/**
	 * 过滤器执行方法
	 * @param filterTmpIds 上个过滤器过滤之后的模板id集合
	 * @return
	 */
	public abstract Set<Long> doFilter(Set<Long> filterTmpIds);

	public PaperFilterParam getCommonParam() {
		return commonParam;
	}

	public void setCommonParam(PaperFilterParam commonParam) {
		this.commonParam = commonParam;
	}

	/**
	 * 是否是增量加载过滤器
	 * @return
	 */
	public boolean isAddFilter(){
		// Returns false by default. A subclass that returns true is incremental, and the chain
		// runs it even when its input is empty.
		return false;
	}
}
