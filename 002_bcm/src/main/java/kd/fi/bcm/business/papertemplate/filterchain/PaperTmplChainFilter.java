/*
 * Runs an ordered chain of AbstractPaperFilter steps, feeding each step's output into the next.
 * The constructor creates one PaperFilterParam, and addFilter hands that same object to every
 * filter, so a change through any filter's getCommonParam is seen by all. addFilter also notes
 * whether an incremental filter was added, which changes how doFilter treats empty sets.
 */
package kd.fi.bcm.business.papertemplate.filterchain;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.papertemplate.PaperTemplateHelper;
import kd.fi.bcm.common.enums.papertemplate.PaperTemplateTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;

public class PaperTmplChainFilter {
	
	/**
	 * 公共参数
	 */
	private PaperFilterParam param;
	
	/**
	 * 是否有增量过滤器
	 */
	private boolean isHaveAddFilter = false;
	
	/**
	 * 过滤器链
	 */
	private List<AbstractPaperFilter> filterList = new ArrayList<>();
	
	public Set<Long> doFilter(Set<Long> filterTmpIds) {
		// A null or empty start is replaced by every template id of the model within the type's
		// catalogs.
		if (param.isTmpIdsEmptyToAll() && CollectionUtils.isEmpty(filterTmpIds)) {
			filterTmpIds = getTmplIds();
		}
		// Without incremental filters, empty input is returned as is, possibly null, and no filter
		// runs.
		if (!isHaveAddFilter && CollectionUtils.isEmpty(filterTmpIds)) {
			return filterTmpIds;
		}
		// Filters run in the order added. Example with an incremental A then an ordinary B on
		// empty input: A returns {1,2}, then B filters {1,2}. If A returned empty, B would be
		// skipped and the empty set returned.
		for (AbstractPaperFilter filter : filterList) {
			//增量加载，当前过滤器为不可增量加载过滤器 且 当前过滤器的输入数据为空
			if (isHaveAddFilter && !filter.isAddFilter() && CollectionUtils.isEmpty(filterTmpIds)) {
				//直接使用上个过滤器的结果继续过滤
				continue;
			}
			filterTmpIds = filter.doFilter(filterTmpIds);
			//非增量加载，当前过滤结果为空，跳出循环
			if (!isHaveAddFilter && CollectionUtils.isEmpty(filterTmpIds)) {
				return filterTmpIds;
			}
		}
		return filterTmpIds;
	}
	
	/**
	 * 添加过滤器
	 * @param filter
	 */
	public PaperTmplChainFilter addFilter(AbstractPaperFilter filter) {
		filter.setCommonParam(this.param);
		// The flag only ever turns on; clearFilter leaves it set.
		if (!isHaveAddFilter() && filter.isAddFilter()) {
			this.isHaveAddFilter = true;
		}
		filterList.add(filter);
		return this;
	}
	
	/**
	 * 清空所有过滤器
	 */
	public void clearFilter() {
		// Removes the filters but keeps the shared parameters and the incremental flag.
		filterList.clear();
	}

	public PaperTmplChainFilter(Long modelId, PaperTemplateTypeEnum type) {
		this.param = new PaperFilterParam(modelId, type);
	}

	public PaperTmplChainFilter(Long modelId, PaperTemplateTypeEnum type, boolean tmpIdsEmptyToAll) {
		this.param = new PaperFilterParam(modelId, type, tmpIdsEmptyToAll);
	}

	/**
	 * Template ids of the model limited to the catalogs PaperTemplateHelper finds for the type.
	 * Used only to widen empty input.
	 */
	private Set<Long> getTmplIds() {
		QFBuilder qf = new QFBuilder();
		qf.add("model", "=",param.getModelId());
		qf.and(new QFilter("templatecatalog", "in", PaperTemplateHelper.findTmpCatalogIds(param.getModelId(), param.getType())));
		return QueryServiceHelper.query("bcm_papertemplate","id", qf.toArray())
				.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
	}

	public boolean isHaveAddFilter() {
		return isHaveAddFilter;
	}
}
