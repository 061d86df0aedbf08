/*
 * CustomException subtype that carries a message and reports error code "001" from getCode.
 */
package kd.fi.bcm.common.exception;

public class ModelNotExitException extends CustomException {
	public ModelNotExitException(String message) {
		super(message);
	}

	@Override
	public String getCode() {
		return "001";
	}
}
