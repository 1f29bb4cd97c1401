// Stand-in for the Kingdee Cosmic platform: business exception.
package kd.bos.exception;

public class KDBizException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public KDBizException(String message) {
		super(message);
	}

	public KDBizException(String message, Throwable cause) {
		super(message, cause);
	}
}
