/*
 * Holds one template dimension as a keyed entity of type bcm_dimension, with each property stored
 * under a string key through put and get and read back with a String cast. It can be copied from a
 * spread-model IDimension. When saved, it writes itself out as a one-row collection with a
 * sequence number taken from a shared counter.
 */
package kd.fi.bcm.business.template.model;

import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.spread.model.IDimension;

/**
 * 模板维度
 */
public class Dimension extends DynaEntityObject {
	private static final long serialVersionUID = 1L;

	public Dimension(){
		setDataEntityNumber("bcm_dimension");
	}
	
	/**
	 * Calls the no-argument constructor first so the entity number is set before the name, number
	 * and member entity number are copied in.
	 */
	public Dimension(IDimension dim, String entityNumber) {
		this();
		this.setName(dim.getName());
		this.setNumber(dim.getNumber());
		put("memberEntityNumber", entityNumber);
	}

	public void setModelId(String modelId){
		put("modelId", modelId);
	}
	
	public String getModelId(){
		return (String)get("modelId");
	}
	
	public void setShortNumber(String shortNumber){
		put("shortNumber", shortNumber);
	}
	
	public String getShortNumber(){
		return (String)get("shortNumber");
	}
	
	public void setMemberEntityNumber(String memberEntityNumber){
		put("memberEntityNumber", memberEntityNumber);
	}
	
	public String getMemberEntityNumber(){
		return (String)get("memberEntityNumber");
	}
	
	public void setFieldmapped(String fieldmapped){
		put("fieldmapped", fieldmapped);
	}
	
	public String getFieldmapped(){
		return (String)get("fieldmapped");
	}
	

	/**
	 * Returns exactly one row: the converted object with spreaddimension set to 0 and seq taken
	 * from the shared counter, which then advances by one for the next entity written.
	 */
	@Override
	protected DynamicObjectCollection genDynamicObjectCollection(DynamicObject parent, AtomicInteger incrementer) {
		DynamicObject dyna = convert2SimpleDynamicObject();
		DynamicObjectCollection coll = new DynamicObjectCollection(dyna.getDynamicObjectType(), parent);
		dyna.set("spreaddimension", 0L);
		dyna.set("seq", incrementer.getAndIncrement());
		coll.add(dyna);
		return coll;
	}
}
