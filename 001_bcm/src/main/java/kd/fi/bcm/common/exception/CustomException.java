/*
 * Checked base exception extending Throwable directly; getCode returns an empty string unless a
 * subclass overrides it.
 */
package kd.fi.bcm.common.exception;

public class CustomException extends Throwable {
	public CustomException(String message) {
		super(message);
	}
	
	public String getCode(){
		return "";
	}
}
