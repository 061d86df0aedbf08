/*
 * Keeps the ordered column list of a result set plus a name-to-index map, so lookups by name need
 * no scan.
 */
package kd.fi.bcm.business.sql;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 结果集的元数据信息
 * 
 *
 */
public class MDResultSetMetaData implements Serializable {
	private List<MDColumn> colMetaDatas = new ArrayList<>();

	/**
	 * 列名到列索引的映射
	 */
	private Map<String, Integer> snapshot = new HashMap<>();

	/**
	 * The index is taken before the add, so the third column gets 2 both in the map and in its
	 * MDColumn. A repeated name overwrites its map entry, so getColIndex returns the last index
	 * while getColumnMeta's scan returns the first column.
	 */
	public boolean addColumnMeta(String colName) {
		//记录列名对应的索引，避免按列名遍历查找

		snapshot.put(colName, colMetaDatas.size()) ;
		return colMetaDatas.add(new MDColumn(colName, colMetaDatas.size()));
	}

	public MDColumn getColumnMeta(String colName) {
		for (MDColumn md : colMetaDatas) {
			if (colName.equals(md.getMdName())) {
				return md;
			}
		}

		// Unlike getColIndex, which returns -1, a missing name raises an exception here.
		throw new RuntimeException("not found column " + colName);
	}

	public int getColIndex(String colName) {
		return snapshot.containsKey(colName) ? snapshot.get(colName) : -1;
	}

	public String getColName(int index) {
		return colMetaDatas.get(index).getMdName();
	}

	public List<MDColumn> getMetaDatas(){
		return this.colMetaDatas;
	}

	public int getColumCount() {
		return colMetaDatas.size();
	}

	@Override
	public String toString() {
		return Arrays.toString(colMetaDatas.toArray());
	}

}
