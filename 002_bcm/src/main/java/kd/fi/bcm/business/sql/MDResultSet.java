/*
 * Holds rows in an in-memory array and exposes them through a one-based cursor. populate or
 * populates reads a CellSetResultSet, makeup builds rows as a Cartesian product of members, and
 * merger or mergerReduce append rows from another result set. The asMap variants, getValidDim,
 * getValidDimensionComposition and getRCDimMemberMap walk the shared cursor and reset it to
 * before-first on entry and on exit, so calling them discards any position a caller was iterating
 * at. Column lookups go through MDResultSetMetaData, ordered dimensions first, then measures.
 */
package kd.fi.bcm.business.sql;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.util.CartesianUtil;
import kd.fi.bcm.spread.common.util.DateTimeUtils;
import kd.fi.bcm.spread.common.util.exception.MDQueryException;

/**
 * 结果集
 *
 *
 */
public class MDResultSet implements IMDResultSet, Serializable {
	/**
	 * Cursor convention: 0 is before the first row, 1..numRows point at rows[cursorPos-1], and
	 * numRows+1 is after the last row.
	 */
	private int cursorPos = 0;
	private int numRows = 0;
	private Row[] rows;
	private MDResultSetMetaData metaData;
	private String measure;
	private List<String> measures;
	/**
	 * Handed to every Row built here, so all rows of this set share one map keyed by MemberMeta.
	 */
	private Map<MemberMeta, MemberMeta> memberMetaDic = new HashMap<>();

	@Override
	public boolean next() {
		// Rejects positions outside 0..numRows+1, the range internalNext keeps.
		if (cursorPos < 0 || cursorPos > (numRows + 1)) {
			throw new MDQueryException("Invalid Cursor position");
		}
		return internalNext();
	}

	protected boolean internalNext() {
		boolean flag = false;
		// With numRows=2, successive calls move 0→1 (true), 1→2 (true), 2→3 (false); further calls
		// stay at 3 and keep returning false.
		if (cursorPos < numRows) {
			cursorPos++;
			flag = true;
		} else if (cursorPos == numRows) {
			cursorPos++;
			flag = false;
		}
		return flag;
	}

	@Override
	public void beforeFirst() {
		this.cursorPos = 0;
	}

	/**
	 * 填充数据和元数据
	 * 0当前固定指标，第二个开始才是正儿八经的
	 * 维度,可以出现重复的维度
	 * @param rs
	 */
	@Override
	public void populate(CellSetResultSet rs) {
		List<String> list = rs.getMetaData();
		this.metaData = new MDResultSetMetaData();
		list.forEach(c -> metaData.addColumnMeta(c));

		this.measure = rs.getMeasure();

		List<Row> rows = new ArrayList<>(10);
		// One buffer is reused for every reader row; its elements are handed to the new Row before
		// the next getValues overwrites them.
		Object[] values = new Object[rs.getMetaData().size()];
		int size;
		boolean isNotEmptyLazyFilter = !rs.getLazyFilters().isEmpty();
		while (rs.getOlapDataReader().next()) {
			rs.getOlapDataReader().getValues(values);

			// Only the first value, the measure, decides the null and number-only skips.
			if (values[0] == null && !rs.isIncludeNull()) { // 不包含空值时跳过空值
				continue;
			}
			Object v = values[0];
			if (v != null && rs.isOnlyNumber() && !isNumber(v)) {
				continue;
			}

			Row row = new Row(this.metaData,this.memberMetaDic);

			//第一个为度量指标，从第二个开始放入维度
			size = values.length;
			// The reader delivers the measure at index 0 and dimensions after it, but the Row
			// receives dimensions first and the measure last, matching the
			// dimensions-then-measures column order of the metadata.
			for (int i = 1; i < size; i++) {
				row.addColumnValue(values[i]);
			}

			Object value = values[0];
			// Measure strings with the /OADate prefix are converted through
			// DateTimeUtils.formatDateToUTC before storing.
			if (value instanceof String && String.valueOf(value).startsWith("/OADate")) {
				value = DateTimeUtils.formatDateToUTC(String.valueOf(value));
			}
			row.addMeasureValue(value);

			if (isValidated(rs.getModelNum(), row, rs.getDataChecker())) {
				//按延迟过滤器过滤
				if(isNotEmptyLazyFilter){
					// A row survives only if every lazy-filter key has at least one filter
					// accepting that row's member for the key.
					if(!rs.getLazyFilters().entrySet().stream().allMatch(entry -> entry.getValue().stream().anyMatch(f->f.filter(row.getString(entry.getKey()))))){
						continue;
					}
				}
				rows.add(row);
			}
		}

		this.rows = rows.toArray(new Row[] {});
		this.numRows = rows.size();
	}

	public void makeup(SQLBuilder sql,List<String> carsdim) {
		List<String> list = new ArrayList<>();
		// Columns are the select fields followed by the measures; measure holds the first of them.
		List<String> dims = Arrays.asList(sql.getSelectField());
		list.addAll(dims);
		list.addAll(Arrays.asList(sql.getMeasures()));
		
		this.metaData = new MDResultSetMetaData();
		list.forEach(c -> metaData.addColumnMeta(c));
		this.measure = sql.getMeasures()[0];
		this.measures = Arrays.asList(sql.getMeasures());

		List<Row> makerows = new ArrayList<>(10);

		HashMap<String, String[]> map = new HashMap<>();
		// Filters on dimensions listed in carsdim keep all their values; for any other dimension
		// only the first value is kept, so it contributes a single member to the product.
		sql.getFilters().forEach(f->{
			if(carsdim.contains(f.p1)) {
				map.put(f.p1, f.p2);
			}else {
				String[] values = f.p2;
				map.put(f.p1, new String[] {values[0]});
			}
		});
		
		// A selected dimension with no filter expands to every member found in the member cache
		// for that dimension within the builder's cube catalog.
		for(String dim :dims) {
			if(!map.containsKey(dim)) {
				Map<String, IDNumberTreeNode> number2Node = MemberReader.getAllNodeByNumberFromCache(DimEntityNumEnum.getEntieyNumByNumber(dim), sql.getCubecatalog()).get(dim);
			map.put(dim, number2Node.keySet().toArray(new String[0]));
			}
		}
		List<String[]> mems = new ArrayList<>(dims.size());
		for(String dim :dims) {
		mems.add(map.get(dim));
		}

		// Each combination becomes one row with an empty-string measure; e.g. dims [D1, D2] with
		// two filter values for D1 and three cached members for D2 give 2×3 = 6 rows.
		List<List<String>> result = CartesianUtil.cartesianProduct(mems.toArray(new String[mems.size()][]));
		result.forEach(r->{
			Row row = new Row(this.metaData,this.memberMetaDic);
			r.forEach(row::addColumnValue);
			row.addMeasureValue("");
			makerows.add(row);
		});

		this.rows = makerows.toArray(new Row[] {});
		this.numRows = makerows.size();
	}

	/**
	 * When both indices are present, a row passes only if its process member is a relational
	 * process and its entity contains an underscore, or neither holds; a missing index passes the
	 * row.
	 */
	private boolean isValidated(Row row, int entityIndex, int processIndex) {
		if (entityIndex != -1 && processIndex != -1) {
			String entity = row.getString(PresetConstant.ENTITY_DIM);
			String process = row.getString(PresetConstant.PROCESS_DIM);
			if((OrgRelaProcessMembPool.isRelaProcess(process)&&entity.contains("_"))
					||!OrgRelaProcessMembPool.isRelaProcess(process)&&!entity.contains("_"))
				return true;
			return false;
		}
		return true;
	}

	private boolean isNumber(Object v) {

		return v == null ? false : v instanceof Number;
	}

	/**
	 * 将数据合并到自己
	 */
	@Override
	public void merger(IMDResultSet rs) {
		if (rs == null || rs.isEmpty()) {
			return;
		}
		// Rows are appended by walking rs from before-first to the end; rs is left after its last
		// row and this set's cursor is not moved.
		int rsSize = rs.getFetchSize();

		if (this.rows == null) {
			this.rows = new Row[0];
		}

		int size = this.rows.length + rsSize;
		Row[] mergerRows = new Row[size];
		System.arraycopy(this.rows, 0, mergerRows, 0, this.rows.length);

		int from = this.rows.length;

		rs.beforeFirst();
		while (rs.next()) {
			mergerRows[from++] = rs.getRow();
		}
		this.rows = mergerRows;
		this.numRows = this.rows.length;
	}

	/**
	 * 合并到自己
	 * @param rs 需要合并的结果集
	 */
	@Override
	public void mergerReduce(IMDResultSet rs) {
		// Both sides are flattened with asMap into member|member|... keys, so only cells whose key
		// this set lacks are added and existing rows keep their values.
		Map<String, Object> selfMap = asMap();
		Map<String, Object> otherMap = rs.asMap();

		//去掉自身已有的键，只合并新增的数据
		otherMap.keySet().removeAll(selfMap.keySet());

		if (otherMap.isEmpty()) {
			return;
		}

		int size = this.rows.length + otherMap.size();
		Row[] mergerRows = new Row[size];
		System.arraycopy(this.rows, 0, mergerRows, 0, this.rows.length);

		int from = this.rows.length;
		Row temp;
		for (Map.Entry<String, Object> entry : otherMap.entrySet()) {
			temp = new Row(this.metaData,this.memberMetaDic);
			// New rows are rebuilt from the key text: e.g. key A01|M1 with value 5 gives column
			// values A01 and M1 followed by measure 5, so dimension values come back as strings
			// rather than their original objects.
			for (String memb : entry.getKey().split("\\|")) {
				temp.addColumnValue(memb);
			}
			temp.addMeasureValue(entry.getValue());
			mergerRows[from++] = temp;
		}

		this.rows = mergerRows;
		this.numRows = this.rows.length;
		//重置rs游标
		rs.beforeFirst();
	}

	/**
	 * 获取本次查询结果维度里面的维度的有效值
	 * @return Map,key为维度，值为维度成员值的集合
	 */
	public Map<String, Set<String>> getValidDim() {
		Map<String, Set<String>> kvMap = new HashMap<>(16);
		beforeFirst();
		while(next()){
			this.metaData.getMetaDatas().forEach(m->{
				if ( ! m.getMdName().equals(this.measure)) {
					if (!kvMap.containsKey(m.getMdName())) {
						kvMap.put(m.getMdName(),new HashSet<>());
					}
					// String.valueOf turns a null member into the text null.
					kvMap.get(m.getMdName()).add(String.valueOf(this.getCurrRow().getOriginalValue(m.getMdName())));
				}
			});
		}
		beforeFirst();
		return kvMap;

	}

	/**
	 * 获取去重后维度组合
	 * @param dimensionNubmers 维度标识
	 * @param shortNumber2Number 维度标识到列名的映射
	 * @return 形如"维度.成员"的维度组合集合
	 */
	public Set<List<String>> getValidDimensionComposition(Set<String> dimensionNubmers, Map<String, String> shortNumber2Number){
		// Each row yields a list of dim.member strings in column order, covering only columns that
		// a requested dimension maps to; e.g. E→Entity with an Entity value A01 gives [E.A01]. The
		// set removes duplicate combinations.
		Set<List<String>> dimensionCompositions = new HashSet<>(16);
		beforeFirst();
		while(next()){
			List<String> singleDimensionComposition = new ArrayList<>();
			this.metaData.getMetaDatas().forEach(m->{
				for (String dim : dimensionNubmers) {
					if ( m.getMdName().equals(shortNumber2Number.get(dim))) {
						singleDimensionComposition.add(String.format("%s.%s", dim , this.getCurrRow().getString(m.getMdName())));
						break;
					}
				}
			});
			dimensionCompositions.add(singleDimensionComposition);
		}
		beforeFirst();
		return dimensionCompositions;
	}


	/**
	 * 将结果集转换为 key:value 对象
	 */
	@Override
	public Map<String, Object> asMap() {
		Map<String, Object> kvMap = new HashMap<>(16);

		this.beforeFirst();
		List<String> keys = new ArrayList<>(this.metaData.getMetaDatas().size());
		// When two rows produce the same dimension key, the later row's measure overwrites the
		// earlier one.
		while(this.next()){
			keys.clear();

			this.metaData.getMetaDatas().forEach(m->{
				if ( ! m.getMdName().equals(this.measure)) {
					//生成维度唯一键
					keys.add(this.getCurrRow().getString(m.getMdName()));
				}
			});

			//Cube 唯一键 ,值
			kvMap.put(String.join("|", keys), this.getCurrRow().getOriginalValue(this.measure));
		}

		this.beforeFirst();
		return kvMap;
	}

	@Override
	public Map<String, Object> asMap(String joinSign, List<String> selectDims) {
		Map<String, Object> kvMap = new HashMap<>(16);

		this.beforeFirst();
		List<String> keys = new ArrayList<>(selectDims.size());
		while(this.next()){
			keys.clear();
			// Keys follow the order of selectDims joined by joinSign; duplicate keys also keep the
			// last row.
			selectDims.forEach(s->keys.add(this.getCurrRow().getString(s)));

			//唯一键 ,值
			kvMap.put(String.join(joinSign, keys), this.getCurrRow().getOriginalValue(this.measure));
		}

		this.beforeFirst();
		return kvMap;
	}

	public void transVirtrual2RealEntity() {
		// getColIndex is checked first because getColumnMeta throws when the column is absent.
		int index = this.metaData.getColIndex(PresetConstant.ENTITY_DIM);
		if (index == -1) {
			return;
		}
		MDColumn colum = this.metaData.getColumnMeta(PresetConstant.ENTITY_DIM);
		String entity = null;
		for (Row row : this.rows) {
			entity = row.getString(colum.getMdName());
			// An entity such as P1_E1 is replaced by the text between the first and second
			// underscore, here E1.
			if (entity.contains("_")) {
				row.replaceColumnValue(colum.getColIndex(), entity.split("_")[1]);
			}
		}
	}

	/**
	 * 按维度收集结果集中出现的去重成员。
	 *
	 * @param selectDims 需要收集的维度
	 * @return key为维度，值为成员编码列表
	 */
	public Map<String, List<String>> getRCDimMemberMap(List<String> selectDims) {
		Map<String, List<String>> exitDataMap = new HashMap<>(16);
		this.beforeFirst();
		while(this.next()){
			selectDims.forEach(s->{
				// Members are deduplicated with List.contains, which keeps first-seen order at a
				// linear cost per check.
				if(exitDataMap.get(s) == null) {
					exitDataMap.put(s, new ArrayList<>(16));
				}
				String memNum = this.getCurrRow().getString(s);
				if(! exitDataMap.get(s).contains(memNum)) {
					exitDataMap.get(s).add(memNum);
				}
			});
		}
		this.beforeFirst();
		return exitDataMap;
	}

	@Override
	public int getFetchSize() {
		return this.rows == null ? 0 : this.rows.length;
	}

	@Override
	public String getString(String colName) {
		checkCursor();
		return getCurrRow().getString(colName);
	}

	@Override
	public Object getOriginalValue(String colName) {
		checkCursor();
		return getCurrRow().getOriginalValue(colName);
	}

	@Override
	public Date getDate(String colName) {
		checkCursor();
		return getCurrRow().getDate(colName);
	}

	@Override
	public BigDecimal getBigDecimal(String colName) {
		checkCursor();
		return getCurrRow().getBigDecimal(colName);
	}

	@Override
	public int getInt(String colName) {
		checkCursor();
		return getCurrRow().getInt(colName);
	}

	protected void checkCursor() {
		// Position checks apply only when numRows > 0.
		if (isAfterLast() || isBeforeFirst()) {
			throw new MDQueryException("Invalid cursor position");
		}
	}

	private Row getCurrRow() {

		// Relies on the one-based cursor: position 1 maps to rows[0].
		return this.rows[this.cursorPos - 1];
	}

	private boolean isAfterLast() {
		return cursorPos == (numRows + 1) && numRows > 0;
	}

	private boolean isBeforeFirst() {
		return cursorPos == 0 && numRows > 0;
	}

	@Override
	public Row getRow() {
		return getCurrRow();
	}

	public int getCount() {
		return numRows;
	}

	@Override
	public MDResultSetMetaData getMetaData() {
		return this.metaData;
	}

	@Override
	public void close() {
		this.rows = null;
	}

	@Override
	public boolean isEmpty() {
		return this.rows == null || this.rows.length == 0;
	}

	/**
	 * Wraps a member value whose equality and hash come from its toString text, so for example
	 * Integer 1 and String 1 are equal and null equals the empty string.
	 */
	public static class MemberMeta implements Serializable{
		private Object val;

		MemberMeta(Object o) {
			this.val = o;
		}

		Object get() {
			return val;
		}

		@Override
		public int hashCode() {
			return toString().hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			if (obj instanceof MemberMeta) {
				MemberMeta oth = (MemberMeta) obj;
				return oth.toString().equals(this.toString());
			}
			return super.equals(obj);
		}

		@Override
		public String toString() {
			return val == null ? "" : val.toString();
		}

	}

	public Row[] getRows() {
		return rows;
	}

	/**
	 * 将结果集转换为 key:value 对象
	 */
	public Map<String, Object> asMultiMeasureMap() {
		Map<String, Object> kvMap = new HashMap<>(16);

		this.beforeFirst();
		List<String> keys = new ArrayList<>(this.metaData.getMetaDatas().size());
		while(this.next()){
			keys.clear();

			// Columns named in measures are left out of the key; every measure value of the row is
			// collected into a list in the order of measures.
			this.metaData.getMetaDatas().forEach(m->{
				if ( ! measures.contains(m.getMdName())) {
					//生成维度唯一键
					keys.add(this.getCurrRow().getString(m.getMdName()));
				}
			});


			List<Object> values = new ArrayList<>(16);
			measures.forEach(m->values.add(this.getCurrRow().getOriginalValue(m)));
			//Cube 唯一键 | 值
			kvMap.put(String.join("|", keys), values);
		}

		this.beforeFirst();
		return kvMap;
	}

	/**
	 *  填充数据和元数据
	 *  0-n个固定指标，第n+1个开始才是报表物理维度
	 * @param rs
	 */
	public void populates(CellSetResultSet rs) {
		// Unlike populate, the first measures.size() reader values are measures and the rest are
		// dimensions; e.g. with two measures, values [m1, m2, d1, d2] give a Row of d1, d2, m1,
		// m2.
		List<String> list = rs.getMetaData();
		this.metaData = new MDResultSetMetaData();
		list.forEach(c -> metaData.addColumnMeta(c));
		this.measures = rs.getMeasures();

		List<Row> rows = new ArrayList<>(10);
		Object[] values = new Object[rs.getMetaData().size()];
		int size;
		boolean isNotEmptyLazyFilter = !rs.getLazyFilters().isEmpty();

		while (rs.getOlapDataReader().next()) {
			rs.getOlapDataReader().getValues(values);

			// The null and number-only skips still look only at the first measure.
			if (values[0] == null && !rs.isIncludeNull()) { // 不包含空值时跳过空值
				continue;
			}
			Object v = values[0];
			if (v != null && rs.isOnlyNumber() && !isNumber(v)) {
				continue;
			}

			Row row = new Row(this.metaData,this.memberMetaDic);

			//前n个为度量指标，从第n个开始放入维度
			int i = this.measures.size();
			size = values.length;
			for (; i < size; i++) {
				row.addColumnValue(values[i]);
			}

			for (int i1 = 0; i1 < this.measures.size(); i1++){
				Object value = values[i1];
				// The /OADate conversion applies only to the measure whose name is the FIELD_MONEY
				// field.
				if (Objects.equals(measures.get(i1), FacTabFieldDefEnum.FIELD_MONEY.getField()) && value instanceof String && String.valueOf(value).startsWith("/OADate")) {
					value = DateTimeUtils.formatDateToUTC(String.valueOf(value));
				}
				row.addMeasureValue(value);
			}

			if (isValidated(rs.getModelNum(), row, rs.getDataChecker())) {
				//按延迟过滤器过滤
				if(isNotEmptyLazyFilter){
					if(!rs.getLazyFilters().entrySet().stream().allMatch(entry -> entry.getValue().stream().anyMatch(f->f.filter(row.getString(entry.getKey()))))){
						continue;
					}
				}
				rows.add(row);
			}
		}

		this.rows = rows.toArray(new Row[] {});
		this.numRows = rows.size();
	}
}
