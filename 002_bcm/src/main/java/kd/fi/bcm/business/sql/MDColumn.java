/*
 * Pairs a result-set column name with its zero-based position, as assigned by
 * MDResultSetMetaData.addColumnMeta; toString prints both.
 */
package kd.fi.bcm.business.sql;

import java.io.Serializable;

/**
 * 结果集的列信息
 * 
 *
 */
public class MDColumn implements Serializable{
	private String name;
	private int colIndex;
	
	
	public MDColumn(String name,int colIndex){
		this.name = name;
		this.colIndex = colIndex;
	}
	
	public String getMdName(){
		return name;
	}
	
	public int getColIndex(){
		return colIndex;
	}

	@Override
	public String toString() {
		return String.format("idx:%d name:%s", colIndex,name);
	}

	
}
