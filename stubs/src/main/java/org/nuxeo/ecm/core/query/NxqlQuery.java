/*
 * Stand-in for the Nuxeo Platform's NXQL engine (host of parts 001 and 002), shared by the stand-in
 * repository and the stand-in Elasticsearch index. It evaluates the subset the project writes:
 * SELECT * FROM <type|Document> WHERE a AND b ... [ORDER BY f [ASC|DESC]], with the operators
 * = != <> LIKE ILIKE STARTSWITH on quoted or integer literals.
 */
package org.nuxeo.ecm.core.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.nuxeo.ecm.core.api.ClientException;

public class NxqlQuery {

	private static final Pattern TOKEN = Pattern.compile(
			"\\s*(?:'((?:[^'\\\\]|\\\\.)*)'|\"((?:[^\"\\\\]|\\\\.)*)\"|(!=|<>|=|\\*)|(-?\\d+)(?![\\w:.])|([\\w:.\\-]+))");

	private final List<String[]> constraints = new ArrayList<String[]>();

	private final String type;

	private String orderBy;

	private boolean descending;

	private final List<String> tokens = new ArrayList<String>();

	private final List<Boolean> literals = new ArrayList<Boolean>();

	private int next;

	public NxqlQuery(String nxql) {
		Matcher matcher = TOKEN.matcher(nxql);
		int end = 0;
		while (matcher.find() && matcher.start() == end) {
			end = matcher.end();
			boolean quoted = matcher.group(1) != null || matcher.group(2) != null;
			String token = quoted ? unescape(matcher.group(1) != null ? matcher.group(1) : matcher.group(2))
					: matcher.group(3) != null ? matcher.group(3) : matcher.group(4) != null ? matcher.group(4) : matcher.group(5);
			tokens.add(token);
			literals.add(quoted || matcher.group(4) != null);
		}
		if (nxql.substring(end).trim().length() > 0) {
			throw new ClientException("Cannot parse NXQL at: " + nxql.substring(end));
		}
		expect("SELECT");
		expect("*");
		expect("FROM");
		type = take();
		if (keyword("WHERE")) {
			do {
				String name = take();
				String operator = take().toUpperCase(Locale.ROOT);
				// Only these operators, joined by AND, are accepted; OR, IN, parentheses and
				// comparisons such as < and > are rejected, unlike full NXQL.
				if (!Arrays.asList("=", "!=", "<>", "LIKE", "ILIKE", "STARTSWITH").contains(operator) || next >= tokens.size() || !literals.get(next)) {
					throw new ClientException("Unsupported NXQL condition on " + name + " in: " + nxql);
				}
				constraints.add(new String[] { name, operator, take() });
			} while (keyword("AND"));
		}
		if (keyword("ORDER")) {
			expect("BY");
			orderBy = take();
			descending = keyword("DESC");
			if (!descending) {
				keyword("ASC");
			}
		}
		if (next < tokens.size()) {
			throw new ClientException("Unexpected NXQL token '" + tokens.get(next) + "' in: " + nxql);
		}
	}

	/**
	 * The items that match, ordered, at most limit of them (all when limit is negative). The values
	 * function gives an item's value for a property or system name (ecm:...).
	 */
	public <T> List<T> select(Collection<T> items, BiFunction<T, String, Object> values, long limit) {
		List<T> result = new ArrayList<T>();
		for (T item : items) {
			if (matches(item, values)) {
				result.add(item);
			}
		}
		if (orderBy != null) {
			// Sorting compares each value's text form, so 10 sorts before 9 and dates are ordered
			// by their string forms, unlike Nuxeo's typed ordering.
			Comparator<T> order = Comparator.comparing(item -> text(values.apply(item, orderBy)),
					Comparator.nullsFirst(Comparator.<String>naturalOrder()));
			result.sort(descending ? order.reversed() : order);
		}
		return limit < 0 || result.size() <= limit ? result : result.subList(0, (int) limit);
	}

	private <T> boolean matches(T item, BiFunction<T, String, Object> values) {
		// Only an exact primary type matches, whereas NXQL's FROM with a type also matches its
		// subtypes.
		if (!"Document".equalsIgnoreCase(type) && !type.equals(values.apply(item, "ecm:primaryType"))) {
			return false;
		}
		for (String[] constraint : constraints) {
			Object value = values.apply(item, constraint[0]);
			boolean negated = "!=".equals(constraint[1]) || "<>".equals(constraint[1]);
			if (negated == test(value, constraint[0], constraint[1], constraint[2])) {
				return false;
			}
		}
		return true;
	}

	/** Whether the value (any element of a list) satisfies the positive form of the operator. */
	private static boolean test(Object value, String name, String operator, String literal) {
		if (value instanceof Collection || value instanceof Object[]) {
			Collection<?> elements = value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
			for (Object element : elements) {
				if (test(element, name, operator, literal)) {
					return true;
				}
			}
			return false;
		}
		String text = text(value);
		if (text == null) {
			return false;
		}
		// Fulltext matches when every word of the literal appears as a whole word, ignoring case,
		// with no stemming.
		if ("ecm:fulltext".equals(name)) {
			List<String> words = Arrays.asList(text.toLowerCase().split("[^\\p{L}\\p{N}]+"));
			for (String word : literal.toLowerCase().split("[^\\p{L}\\p{N}]+")) {
				if (!word.isEmpty() && !words.contains(word)) {
					return false;
				}
			}
			return true;
		}
		switch (operator) {
		case "LIKE":
			return Pattern.compile(likePattern(literal), Pattern.DOTALL).matcher(text).matches();
		case "ILIKE":
			return Pattern.compile(likePattern(literal), Pattern.DOTALL | Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE)
					.matcher(text).matches();
		case "STARTSWITH":
			return text.startsWith(literal.endsWith("/") ? literal : literal + "/");
		default:
			return text.equals(literal);
		}
	}

	private static String likePattern(String literal) {
		StringBuilder regex = new StringBuilder();
		for (char c : literal.toCharArray()) {
			regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
		}
		return regex.toString();
	}

	private static String text(Object value) {
		if (value instanceof Boolean) {
			return (Boolean) value ? "1" : "0";
		}
		return value == null ? null : value.toString();
	}

	private static String unescape(String literal) {
		return literal.replaceAll("\\\\(.)", "$1");
	}

	private String take() {
		if (next >= tokens.size()) {
			throw new ClientException("Incomplete NXQL query");
		}
		return tokens.get(next++);
	}

	private boolean keyword(String keyword) {
		if (next < tokens.size() && !literals.get(next) && keyword.equalsIgnoreCase(tokens.get(next))) {
			next++;
			return true;
		}
		return false;
	}

	private void expect(String keyword) {
		if (!keyword(keyword)) {
			throw new ClientException("Expected " + keyword + " in NXQL query");
		}
	}
}
