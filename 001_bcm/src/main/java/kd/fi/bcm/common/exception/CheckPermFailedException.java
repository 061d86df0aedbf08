/*
 * CustomException subtype that carries a message and reports error code "002" from getCode.
 */
package kd.fi.bcm.common.exception;

public class CheckPermFailedException extends CustomException {
	public CheckPermFailedException(String message) {
		super(message);
	}
	
	@Override
	public String getCode() {
		return "002";
	}
}
