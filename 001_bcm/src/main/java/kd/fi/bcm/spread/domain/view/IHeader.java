/*
 * Gives any header a sparse list of HeadObject addressed by index, where slots may be null. get
 * can grow the list and fill an empty slot on request, and both iterators skip null slots and
 * stamp each object with its current position. The defaults add to and set on whatever getObjects
 * returns, so it must hand back the same mutable list on every call.
 */
package kd.fi.bcm.spread.domain.view;

import java.util.List;
import java.util.function.Consumer;

import kd.fi.bcm.spread.model.HeadObject;

public interface IHeader {
	
	 List<HeadObject> getObjects();
	 
	 /**
	  * 获取指定位置的HeadObject
	  * @param index
	  * @param isCreated 内部不存在，是否需要创建
	  * @return  HeadObject
	  */
	 default HeadObject get(int index,boolean isCreated) {
		 if(getObjects().size()<index+1) {//如果集合大小维度成员数还小，则补全动作
			 if(!isCreated) {
				 return null;
			 }
			 // Pads with nulls until index is valid: with size 2 and index 4, addnum is 2, the
			 // loop adds 3 nulls and the size becomes 5.
			 int addnum=index-getObjects().size();
			 for(int i=0;i<=addnum;i++) {
				 getObjects().add(null);
			 }
		 }
		 
		  HeadObject obj=getObjects().get(index);//将相应位置的表头信息取出
		  
		  if(obj==null) {//如果没有表头信息，则自动new一个，添加到相应位置
			  if(!isCreated) {
				  return null;
			  }
			  obj=new HeadObject();
			  getObjects().set(index, obj);
		  }
		  
		  // The index is reset on every access because insertHead and remove shift the positions
		  // of later objects.
		  obj.setIndex(index);
		  
		  return obj;
	}
	 
	 default void iteratorObjects(Consumer<HeadObject> consumer) {
		 int index=0;
		 for(HeadObject head : getObjects()) {
			 if(head!=null) {
				 head.setIndex(index);
				 consumer.accept(head);
			 }
			 index++;
		 }
	 }
	 
	 default void iteratorObjects(int start,int end,Consumer<HeadObject> consumer) {
		 List<HeadObject> objects=getObjects();
		 int allSize=objects.size();
         // Returns without calling the consumer when start exceeds the size or end is not a
         // valid index.
         if(allSize<start || allSize<=end) {
        	return;
         }
		 for(int i=start;i<=end;i++) {
   		  HeadObject headObject=objects.get(i);
			 if(headObject!=null) {
				 headObject.setIndex(i);
				 consumer.accept(headObject);
			 }
		 }
	 }
	 
	 /**
	  * 在i的位置插入一个空位，i位置原来的对象向后移
	  * @param i
	  */
	 default void insertHead(int i) {
		  // First grows the list to at least i+1 slots so that add(i, null) is in range. For
		  // example, size 3 and insertHead(5) pad to 6 slots and then insert at 5, giving 7.
		  this.get(i, true);
		  getObjects().add(i, null);
	 }
	 
	 default HeadObject remove(int i) {
		 return getObjects().remove(i);
	 }
}
