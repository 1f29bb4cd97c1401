// Stand-in for the Kingdee Cosmic platform: called when an AlgoX session's commit ends.
package kd.bos.algox;

public interface JobSessionCallBack {

	void onFinished();

	void onFailed(Throwable cause);
}
