// Stand-in for the agent's properties library: a delimited list property.
package com.renrilin.utils.properties;

import com.google.common.base.Splitter;

import java.util.List;

/**
 * Splits on commas, trimming items and dropping empty ones.
 */
public final class StringListProperty extends BaseProperty<List<String>> {
	private final Splitter splitter;

	private StringListProperty(char delimiter) {
		splitter = Splitter.on(delimiter).trimResults().omitEmptyStrings();
	}

	public static StringListProperty usingCommaDelimiter() { return new StringListProperty(','); }

	@Override
	public List<String> getValue() { return splitter.splitToList(getRawValue()); }
}
