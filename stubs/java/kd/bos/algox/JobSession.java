// Stand-in for the Kingdee Cosmic platform: an AlgoX session; commit writes its outputs at once, then calls back.
package kd.bos.algox;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class JobSession {
	private final List<Object[]> outputs = new ArrayList<>();

	/** The input is serialized as AlgoX ships it when the job is submitted, and read when the session commits. */
	public DataSetX fromInput(Input input) {
		try (ObjectOutputStream out = new ObjectOutputStream(new ByteArrayOutputStream())) {
			out.writeObject(input);
		} catch (IOException e) {
			throw new IllegalStateException("stand-in: AlgoX input not serializable", e);
		}
		return new DataSetX(this, input.getRowMeta(), () -> {
			List<Object[]> rows = new ArrayList<>();
			for (Iterator<RowX> it = input.read(); it.hasNext();) {
				rows.add(it.next().values());
			}
			return rows;
		});
	}

	void addOutput(DataSetX dataSet, Output output) {
		outputs.add(new Object[] { dataSet, output });
	}

	/** Runs the whole job now, in this thread (computing the data sets and writing the outputs), then calls back. */
	public void asyncCommit(int timeout, int waitTime, TimeUnit unit, JobSessionCallBack callBack) {
		try {
			for (Object[] item : outputs) {
				Output output = (Output) item[1];
				output.open();
				for (Object[] values : ((DataSetX) item[0]).rows()) {
					output.write(new RowX(values));
				}
				output.close();
			}
		} catch (RuntimeException e) {
			callBack.onFailed(e);
			return;
		} finally {
			outputs.clear();
		}
		callBack.onFinished();
	}
}
