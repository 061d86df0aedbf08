/*
 * CustomException subtype that carries a message and reports error code "004" from getCode.
 */
package kd.fi.bcm.common.exception;

public class CheckBusinessFailedException extends CustomException {

	public CheckBusinessFailedException(String message) {
		super(message);
	}

	@Override
	public String getCode() {
		return "004";
	}

}
