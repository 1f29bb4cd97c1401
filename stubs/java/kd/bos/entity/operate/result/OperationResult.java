// Stand-in for the Kingdee Cosmic platform: the result of an operation invoked on a form (success = ran, not cancelled)
package kd.bos.entity.operate.result;

public class OperationResult {
	private boolean success;

	public OperationResult() {
	}

	public OperationResult(boolean success) {
		this.success = success;
	}

	public boolean isSuccess() {
		return success;
	}
}
