// Stand-in for the Kingdee Cosmic platform: QFilter, a condition on an entity path (= != <> > >= < <= in, not in, like, ftlike, is null, is not null) joined with and/or.
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class QFilter implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String property;
	private final String cp;
	private final Object value;
	private final List<QFilterNest> nests = new ArrayList<>();

	public QFilter(String property, String cp, Object value) {
		this.property = property == null ? null : property.trim();
		this.cp = cp == null ? "=" : cp.trim().toLowerCase().replaceAll("\\s+", " ");
		this.value = value;
	}

	public String getProperty() {
		return property;
	}

	public String getCP() {
		return cp;
	}

	public Object getValue() {
		return value;
	}

	public QFilter and(QFilter filter) {
		if (filter != null) {
			nests.add(new QFilterNest("and", filter));
		}
		return this;
	}

	public QFilter and(String property, String cp, Object value) {
		return and(new QFilter(property, cp, value));
	}

	public QFilter or(QFilter filter) {
		if (filter != null) {
			nests.add(new QFilterNest("or", filter));
		}
		return this;
	}

	public List<QFilterNest> getNests(boolean includeChildren) {
		return Collections.unmodifiableList(nests);
	}

	public QFilter[] toArray() {
		return new QFilter[] {this};
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(property).append(' ').append(cp);
		if (!cp.contains("null")) {
			sb.append(' ').append(valueText(value));
		}
		String s = sb.toString();
		for (QFilterNest n : nests) {
			s = "(" + s + " " + n.getOp() + " " + n.getFilter() + ")";
		}
		return s;
	}

	private static String valueText(Object v) {
		if (v instanceof String) {
			return "'" + v + "'";
		}
		if (v instanceof Collection) {
			return "(" + ((Collection<?>) v).size() + " values)";
		}
		if (v instanceof Object[]) {
			return Arrays.toString((Object[]) v);
		}
		return String.valueOf(v);
	}

	/** An and/or link to a further filter. */
	public static class QFilterNest implements Serializable {
		private static final long serialVersionUID = 1L;
		private final String op;
		private final QFilter filter;

		public QFilterNest(String op, QFilter filter) {
			this.op = op;
			this.filter = filter;
		}

		public String getOp() {
			return op;
		}

		public QFilter getFilter() {
			return filter;
		}
	}
}
