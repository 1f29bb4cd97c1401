// Stand-in for the Kingdee Cosmic platform: the small expression evaluator of DataSet filter and select.
package kd.bos.algo;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.List;

/**
 * Expressions of {@code filter} and computed {@code select} items: field names (dots kept, e.g.
 * {@code billentry.amount}), numbers, 'texts', null, true/false, + - * /, comparisons
 * (= == != <> > >= < <=, numbers by value), and/or/not (also && || !), is null / is not null, parentheses.
 * A select item may end with an alias: {@code expr alias} or {@code expr as alias}.
 */
public final class AlgoExpression {

	private final String text;
	private final Node root;
	private final String alias;

	private AlgoExpression(String text, Node root, String alias) {
		this.text = text;
		this.root = root;
		this.alias = alias;
	}

	/** Parses a whole expression. */
	public static AlgoExpression parse(String text) {
		Parser p = new Parser(text);
		Node n = p.parseExpr();
		if (p.peek() != null) {
			throw p.error("unexpected '" + p.peek().text + "'");
		}
		return new AlgoExpression(text.trim(), n, null);
	}

	/** Parses a select item: an expression with an optional alias ({@code expr [as] alias}). */
	public static AlgoExpression parseSelectItem(String item) {
		Parser p = new Parser(item);
		Node n = p.parseExpr();
		int exprEnd = p.peek() == null ? item.length() : p.peek().pos;
		String alias = null;
		Token t = p.peek();
		if (t != null && t.type == T_IDENT && t.text.equalsIgnoreCase("as")) {
			p.next();
			t = p.peek();
		}
		if (t != null) {
			if (t.type != T_IDENT) {
				throw p.error("alias expected, found '" + t.text + "'");
			}
			alias = p.next().text;
			if (p.peek() != null) {
				throw p.error("unexpected '" + p.peek().text + "'");
			}
		}
		String exprText = alias == null ? item.trim() : item.substring(0, exprEnd).trim();
		return new AlgoExpression(exprText, n, alias);
	}

	public String getText() {
		return text;
	}

	/** The column name the item gives: its alias, else the field name or expression as written. */
	public String getOutputName() {
		return alias != null ? alias : text;
	}

	public String getFieldName() {
		return root instanceof FieldNode ? ((FieldNode) root).name : null;
	}

	public Object evaluate(RowMeta meta, Object[] values) {
		return root.eval(meta, values);
	}

	/** Evaluates as a condition: null and false are false. */
	public boolean test(RowMeta meta, Object[] values) {
		return truth(root.eval(meta, values));
	}

	/** Fails early when a field named by the expression is not in the meta. */
	public void check(RowMeta meta) {
		root.check(meta);
	}

	@Override
	public String toString() {
		return alias == null ? text : text + " as " + alias;
	}

	static boolean truth(Object v) {
		if (v == null) {
			return false;
		}
		if (v instanceof Boolean) {
			return (Boolean) v;
		}
		if (v instanceof Number) {
			return AlgoValues.toBigDecimal(v).signum() != 0;
		}
		return Boolean.TRUE.equals(AlgoValues.toBoolean(v));
	}

	// ---------------------------------------------------------------- nodes

	private abstract static class Node {
		abstract Object eval(RowMeta meta, Object[] values);

		void check(RowMeta meta) {
		}
	}

	private static final class Literal extends Node {
		final Object value;

		Literal(Object value) {
			this.value = value;
		}

		@Override
		Object eval(RowMeta meta, Object[] values) {
			return value;
		}
	}

	private static final class FieldNode extends Node {
		final String name;
		private RowMeta lastMeta;
		private int lastIndex;

		FieldNode(String name) {
			this.name = name;
		}

		@Override
		Object eval(RowMeta meta, Object[] values) {
			if (meta != lastMeta) {
				lastIndex = meta.getFieldIndex(name);
				lastMeta = meta;
			}
			return values[lastIndex];
		}

		@Override
		void check(RowMeta meta) {
			meta.getFieldIndex(name);
		}
	}

	private static final class Unary extends Node {
		final String op;
		final Node operand;

		Unary(String op, Node operand) {
			this.op = op;
			this.operand = operand;
		}

		@Override
		Object eval(RowMeta meta, Object[] values) {
			Object v = operand.eval(meta, values);
			if ("not".equals(op)) {
				return !truth(v);
			}
			if (v == null) {
				return null;
			}
			if (AlgoValues.isIntegral(v)) {
				return -((Number) v).longValue();
			}
			return AlgoValues.toBigDecimal(v).negate();
		}

		@Override
		void check(RowMeta meta) {
			operand.check(meta);
		}
	}

	private static final class IsNull extends Node {
		final Node operand;
		final boolean negate;

		IsNull(Node operand, boolean negate) {
			this.operand = operand;
			this.negate = negate;
		}

		@Override
		Object eval(RowMeta meta, Object[] values) {
			return (operand.eval(meta, values) == null) != negate;
		}

		@Override
		void check(RowMeta meta) {
			operand.check(meta);
		}
	}

	private static final class Binary extends Node {
		final String op;
		final Node left;
		final Node right;

		Binary(String op, Node left, Node right) {
			this.op = op;
			this.left = left;
			this.right = right;
		}

		@Override
		void check(RowMeta meta) {
			left.check(meta);
			right.check(meta);
		}

		@Override
		Object eval(RowMeta meta, Object[] values) {
			switch (op) {
			case "and":
				return truth(left.eval(meta, values)) && truth(right.eval(meta, values));
			case "or":
				return truth(left.eval(meta, values)) || truth(right.eval(meta, values));
			default:
				break;
			}
			Object a = left.eval(meta, values);
			Object b = right.eval(meta, values);
			switch (op) {
			case "=":
				return AlgoValues.valueEquals(a, b);
			case "!=":
				return !AlgoValues.valueEquals(a, b);
			case "<":
				return a != null && b != null && AlgoValues.compare(a, b) < 0;
			case "<=":
				return a != null && b != null && AlgoValues.compare(a, b) <= 0;
			case ">":
				return a != null && b != null && AlgoValues.compare(a, b) > 0;
			case ">=":
				return a != null && b != null && AlgoValues.compare(a, b) >= 0;
			default:
				return arithmetic(a, b);
			}
		}

		private Object arithmetic(Object a, Object b) {
			if ("+".equals(op) && (a instanceof String || b instanceof String)) {
				return String.valueOf(a == null ? "" : a) + (b == null ? "" : b);
			}
			if (a == null || b == null) {
				return null;
			}
			if (AlgoValues.isIntegral(a) && AlgoValues.isIntegral(b) && !"/".equals(op)) {
				long x = ((Number) a).longValue();
				long y = ((Number) b).longValue();
				switch (op) {
				case "+":
					return x + y;
				case "-":
					return x - y;
				default:
					return x * y;
				}
			}
			BigDecimal x = AlgoValues.toBigDecimal(a);
			BigDecimal y = AlgoValues.toBigDecimal(b);
			switch (op) {
			case "+":
				return x.add(y);
			case "-":
				return x.subtract(y);
			case "*":
				return x.multiply(y);
			default:
				if (y.signum() == 0) {
					return null;
				}
				return x.divide(y, MathContext.DECIMAL128);
			}
		}
	}

	// ---------------------------------------------------------------- tokens and parser

	private static final int T_IDENT = 1;
	private static final int T_NUMBER = 2;
	private static final int T_STRING = 3;
	private static final int T_OP = 4;

	private static final class Token {
		final int type;
		final String text;
		final int pos;

		Token(int type, String text, int pos) {
			this.type = type;
			this.text = text;
			this.pos = pos;
		}

		boolean isWord(String w) {
			return type == T_IDENT && text.equalsIgnoreCase(w);
		}

		boolean isOp(String o) {
			return type == T_OP && text.equals(o);
		}
	}

	private static final class Parser {
		final String src;
		final List<Token> tokens = new ArrayList<>();
		int index;

		Parser(String src) {
			if (src == null || src.trim().isEmpty()) {
				throw new IllegalArgumentException("Empty expression");
			}
			this.src = src;
			tokenize();
		}

		IllegalArgumentException error(String msg) {
			return new IllegalArgumentException("Cannot parse expression \"" + src + "\": " + msg);
		}

		private void tokenize() {
			int i = 0;
			int n = src.length();
			while (i < n) {
				char c = src.charAt(i);
				if (Character.isWhitespace(c)) {
					i++;
				} else if (Character.isLetter(c) || c == '_' || c == '$') {
					int s = i;
					while (i < n && (Character.isLetterOrDigit(src.charAt(i)) || src.charAt(i) == '_'
							|| src.charAt(i) == '.' || src.charAt(i) == '$')) {
						i++;
					}
					tokens.add(new Token(T_IDENT, src.substring(s, i), s));
				} else if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(src.charAt(i + 1)))) {
					int s = i;
					while (i < n && (Character.isDigit(src.charAt(i)) || src.charAt(i) == '.')) {
						i++;
					}
					if (i < n && (src.charAt(i) == 'L' || src.charAt(i) == 'l')) {
						i++;
					}
					tokens.add(new Token(T_NUMBER, src.substring(s, i), s));
				} else if (c == '\'' || c == '"') {
					int s = i;
					StringBuilder sb = new StringBuilder();
					i++;
					while (true) {
						if (i >= n) {
							throw error("unterminated text");
						}
						char d = src.charAt(i);
						if (d == c) {
							if (i + 1 < n && src.charAt(i + 1) == c) {
								sb.append(c);
								i += 2;
								continue;
							}
							i++;
							break;
						}
						sb.append(d);
						i++;
					}
					tokens.add(new Token(T_STRING, sb.toString(), s));
				} else {
					String two = i + 1 < n ? src.substring(i, i + 2) : "";
					if (two.equals("!=") || two.equals("<>") || two.equals("<=") || two.equals(">=") || two.equals("==")
							|| two.equals("&&") || two.equals("||")) {
						tokens.add(new Token(T_OP, two, i));
						i += 2;
					} else if ("=<>+-*/()!".indexOf(c) >= 0) {
						tokens.add(new Token(T_OP, String.valueOf(c), i));
						i++;
					} else {
						throw error("unexpected character '" + c + "'");
					}
				}
			}
		}

		Token peek() {
			return index < tokens.size() ? tokens.get(index) : null;
		}

		Token next() {
			Token t = peek();
			if (t == null) {
				throw error("unexpected end");
			}
			index++;
			return t;
		}

		private boolean acceptWord(String w) {
			Token t = peek();
			if (t != null && t.isWord(w)) {
				next();
				return true;
			}
			return false;
		}

		private boolean acceptOp(String o) {
			Token t = peek();
			if (t != null && t.isOp(o)) {
				next();
				return true;
			}
			return false;
		}

		Node parseExpr() {
			return parseOr();
		}

		private Node parseOr() {
			Node n = parseAnd();
			while (acceptWord("or") || acceptOp("||")) {
				n = new Binary("or", n, parseAnd());
			}
			return n;
		}

		private Node parseAnd() {
			Node n = parseNot();
			while (acceptWord("and") || acceptOp("&&")) {
				n = new Binary("and", n, parseNot());
			}
			return n;
		}

		private Node parseNot() {
			if (acceptWord("not") || acceptOp("!")) {
				return new Unary("not", parseNot());
			}
			return parseComparison();
		}

		private Node parseComparison() {
			Node n = parseAdditive();
			Token t = peek();
			if (t == null) {
				return n;
			}
			if (t.isWord("is")) {
				next();
				boolean negate = acceptWord("not");
				if (!acceptWord("null")) {
					throw error("'null' expected after 'is'");
				}
				return new IsNull(n, negate);
			}
			if (t.type == T_OP) {
				String op = t.text;
				switch (op) {
				case "=":
				case "==":
					next();
					return new Binary("=", n, parseAdditive());
				case "!=":
				case "<>":
					next();
					return new Binary("!=", n, parseAdditive());
				case "<":
				case "<=":
				case ">":
				case ">=":
					next();
					return new Binary(op, n, parseAdditive());
				default:
					break;
				}
			}
			return n;
		}

		private Node parseAdditive() {
			Node n = parseMultiplicative();
			while (true) {
				if (acceptOp("+")) {
					n = new Binary("+", n, parseMultiplicative());
				} else if (acceptOp("-")) {
					n = new Binary("-", n, parseMultiplicative());
				} else {
					return n;
				}
			}
		}

		private Node parseMultiplicative() {
			Node n = parseUnary();
			while (true) {
				if (acceptOp("*")) {
					n = new Binary("*", n, parseUnary());
				} else if (acceptOp("/")) {
					n = new Binary("/", n, parseUnary());
				} else {
					return n;
				}
			}
		}

		private Node parseUnary() {
			if (acceptOp("-")) {
				return new Unary("-", parseUnary());
			}
			if (acceptOp("+")) {
				return parseUnary();
			}
			return parsePrimary();
		}

		private Node parsePrimary() {
			Token t = peek();
			if (t == null) {
				throw error("unexpected end");
			}
			if (t.isOp("(")) {
				next();
				Node n = parseOr();
				if (!acceptOp(")")) {
					throw error("')' expected");
				}
				return n;
			}
			if (t.type == T_NUMBER) {
				next();
				String s = t.text;
				if (s.endsWith("L") || s.endsWith("l")) {
					return new Literal(Long.valueOf(s.substring(0, s.length() - 1)));
				}
				if (s.indexOf('.') < 0 && s.length() < 19) {
					return new Literal(Long.valueOf(s));
				}
				return new Literal(new BigDecimal(s));
			}
			if (t.type == T_STRING) {
				next();
				return new Literal(t.text);
			}
			if (t.type == T_IDENT) {
				if (t.isWord("null")) {
					next();
					return new Literal(null);
				}
				if (t.isWord("true") || t.isWord("false")) {
					next();
					return new Literal(Boolean.valueOf(t.text.toLowerCase()));
				}
				if (t.isWord("as") || t.isWord("and") || t.isWord("or") || t.isWord("is") || t.isWord("not")) {
					throw error("unexpected '" + t.text + "'");
				}
				next();
				if (peek() != null && peek().isOp("(")) {
					// A name followed by "(" is rejected, so this stub accepts no function calls
					// in filter or select expressions, unlike the platform's DataSet expressions,
					// which accept built-in functions.
					throw error("functions are not supported: " + t.text);
				}
				return new FieldNode(t.text);
			}
			throw error("unexpected '" + t.text + "'");
		}
	}
}
