/*
 * Wraps an OLAP reader together with the query description and connection that produced it, so
 * MDResultSet.populate or populates can read its rows and filter them. The constructor seeds an
 * MDDataChecker with the single-valued filters on the common dimensions. Callers set the
 * include-null, number-only and lazy-filter options before population reads them.
 */
package kd.fi.bcm.business.sql;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapDataReader;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.fi.bcm.common.PresetConstant;

/**
 * OLAP查询结果集的包装
 * 
 *
 */
public class CellSetResultSet {
	private SelectCommandInfo queryInfo;
	private OlapDataReader cs;
	private boolean isIncludeNull = false;
	private boolean isOnlyNumber = false;
	private OlapConnection conn = null;
	private MDDataChecker dataChecker = null;

	private String modelNum = null;
	/**
	 * Only filters on these five preset dimensions feed the checker's default members.
	 */
	private final static Set<String> commDimKeys = Sets.newHashSet(PresetConstant.PROCESS_DIM, PresetConstant.ENTITY_DIM, PresetConstant.FY_DIM, PresetConstant.PERIOD_DIM, PresetConstant.SCENE_DIM);

	/**
	 * Keyed by column name; population keeps a row only if, for every key, at least one filter in
	 * its set accepts that row's member.
	 */
	private Map<String ,Set<ISqlLazyFilter>> lazyFilters;
	
	public CellSetResultSet(String modelNum, OlapDataReader cs, SelectCommandInfo queryInfo, OlapConnection conn){
		this.cs = cs;
		this.queryInfo = queryInfo;
		this.conn = conn;
		this.modelNum = modelNum;
		this.dataChecker = new MDDataChecker();
		// A filter contributes only when it names one of commDimKeys and has exactly one value;
		// e.g. a PERIOD_DIM filter with [M1] stores PERIOD_DIM→M1, while one with [M1, M2] is left
		// out.
		dataChecker.build(container->{
			queryInfo.getFilter().forEach(f->{
				if(commDimKeys.contains(f.getName()) && f.getValues() != null && f.getValues().size()==1){
					container.put(f.getName(),f.getValues().get(0));
				}
			});
		});
	}

	public OlapConnection getConnection() {
		return conn;
	}
	
	/**
	 * Builds a new list on each call: all dimension names first, then all measure names, which is
	 * the column order the result-set metadata uses.
	 */
	public List<String> getMetaData() {
		List<String> metaDatas = new ArrayList<>();
			metaDatas.addAll(queryInfo.getDimensions());
			metaDatas.addAll(queryInfo.getMeasures());
		return metaDatas;
	}

	public OlapDataReader getOlapDataReader() {
		return this.cs;
	}

	protected String getMeasure() {
		return queryInfo.getMeasures().get(0);
	}
	protected List<String> getMeasures() {
		return queryInfo.getMeasures();
	}

	public boolean isIncludeNull() {
		return isIncludeNull;
	}

	public void setIncludeNull(boolean isIncludeNull) {
		this.isIncludeNull = isIncludeNull;
	}

	public boolean isOnlyNumber() {
		return isOnlyNumber;
	}

	public void setOnlyNumber(boolean isOnlyNumber) {
		this.isOnlyNumber = isOnlyNumber;
	}

	public String getModelNum() {
		return modelNum;
	}

	public MDDataChecker getDataChecker() {
		return dataChecker;
	}

	public Map<String, Set<ISqlLazyFilter>> getLazyFilters() {
		return lazyFilters;
	}

	public void setLazyFilters(Map<String, Set<ISqlLazyFilter>> lazyFilters) {
		this.lazyFilters = lazyFilters;
	}
}
