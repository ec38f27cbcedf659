package com.renrilin.detect;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Holds an org setting's binary file name whitelist; the static fromJson does the parsing and does
 * not touch the instance field.
 */
public final class BinaryWhiteList {

	ImmutableList<String> binaryWhiteList = ImmutableList.copyOf(new ArrayList<String>());
	
	static final String BINARY_NAMES = "binaryFileNames";
	
	/**
	 * Converts the binaryFileNames array of the given json into a simple list.
	 * 
	 * @param json
	 * 					an org setting value in json format
	 * @return the binary file names, or an empty list if {@code json} is null or empty
	 * @throws IllegalArgumentException if the json has no binaryFileNames array
	 */
	public static ImmutableList<String> fromJson(String json) {
		if (Strings.isNullOrEmpty(json)) {
			return ImmutableList.of();
		}

		JsonElement rootElement = new JsonParser().parse(json);

		// Throws IllegalStateException if the root is not a JSON object, e.g. a bare array.
		JsonObject rootObject = rootElement.getAsJsonObject();
		JsonArray whiteListArray = rootObject.getAsJsonArray(BINARY_NAMES);
		if (whiteListArray != null) {
			// Each element must be a JSON primitive; a nested object or array makes getAsString
			// throw.
			return ImmutableList.copyOf(IntStream.range(0, whiteListArray.size())
				.mapToObj(i -> whiteListArray.get(i).getAsString())
				.collect(Collectors.toList()));
		}
		else {
			// An empty binaryFileNames array yields an empty list, but a missing key is treated as
			// malformed input.
			throw new IllegalArgumentException("Invalid Json. No whitelist found.");
		}
	}

}
