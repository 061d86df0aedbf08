/*
 * Provides the list storage behind IHeader: HeadObject slots by position, plus a list of dimension
 * numbers. Both lists are created on first access, so the getters never return null, even after
 * setDimNums(null).
 */
package kd.fi.bcm.spread.domain.view;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.spread.model.HeadObject;

public class Header implements IHeader,Serializable{
	

	private static final long serialVersionUID = 1L;

	private List<HeadObject> objects;
	
	private List<String> dimNums;
	

	public List<HeadObject> getObjects() {
		if(objects==null) {
			objects=new ArrayList<>(10);
		}
		return objects;
	}

	/**
	 * Goes through the getters so that clearing works before either list exists.
	 */
	public void clear() {
		getObjects().clear();
		getDimNums().clear();
	}

	public List<String> getDimNums() {
		if(dimNums==null) {
			dimNums=new ArrayList<>(16);
		}
		return dimNums;
	}

	public void setDimNums(List<String> dimNums) {
		this.dimNums = dimNums;
	}

}
