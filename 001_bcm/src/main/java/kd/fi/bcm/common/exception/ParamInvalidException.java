/*
 * CustomException subtype that carries a message and reports error code "003" from getCode.
 */
package kd.fi.bcm.common.exception;

public class ParamInvalidException extends CustomException {

	public ParamInvalidException(String message) {
		super(message);
	}

	@Override
	public String getCode() {
		return "003";
	}
}
