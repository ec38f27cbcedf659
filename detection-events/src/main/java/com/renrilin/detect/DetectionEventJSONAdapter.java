package com.renrilin.detect;

import com.google.common.base.Preconditions;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.util.List;
import java.util.TreeMap;

/**
 * A collection of static methods for converting between a DetectionEvent and a JSON string. Note that these
 * objects could contain a DetectionFile or a list of DetectionFile objects in the 'files' attribute.
 */
public final class DetectionEventJSONAdapter {
	private static final String FILES_KEY = "files";
	private static final TreeMap<Double, Gson> gsonByVersion = new TreeMap<>();
	// java.io.File is closed to reflection on Java 17, so its {"path": ...} form is written by hand.
	private static final JsonSerializer<File> FILE_TO_JSON = (file, type, context) -> {
		JsonObject json = new JsonObject();
		json.addProperty("path", file.getPath());
		return json;
	};
	private static final JsonDeserializer<File> FILE_FROM_JSON =
			(json, type, context) -> new File(json.getAsJsonObject().get("path").getAsString());

	/**
	 * Create a DetectionEvent by a JSON string. We assume that the serialized object contains an attribute
	 * called 'version' that states the version of this type (see {@link DetectionEventVersions}) - this
	 * will be used to deserialize the input string into the correct class version. Additionally, the
	 * string contains an 'eventType' value so that we know which Java class to deserialize to.
	 *
	 * @param json
	 * 		The json string to parse to a DetectionEvent
	 * @param validateEvent
	 * 		Whether to validate the parsed event
	 *
	 * @return
	 * 		A DetectionEvent object - the concrete class of this object depends on the serialized string.
	 */
	public static DetectionEvent fromJson(final String json, boolean validateEvent) {
		// All parse, version and eventType failures are rethrown as IllegalArgumentException so
		// callers handle one exception type.
		Preconditions.checkArgument(json != null, "json is null");

		final JsonParser parser = new JsonParser();
		JsonObject jsonObject;

		try {
			jsonObject = (JsonObject) parser.parse(json);
		} catch (JsonParseException | ClassCastException parseEx) {
			throw new IllegalArgumentException(String.format("Given JSON string is invalid: %s", parseEx.getMessage()));
		}

		JsonElement versionObj = jsonObject.get("version");
		// The exact class check rejects JSON null, objects and arrays as the version.
		if (versionObj == null || versionObj.getClass() != JsonPrimitive.class) {
			throw new IllegalArgumentException("Given Json string does not contain a version value");
		}

		Double version;

		try {
			// A non-numeric string version throws NumberFormatException, which this catch does not
			// cover.
			version = versionObj.getAsDouble();
		} catch (ClassCastException castEx) {
			throw new IllegalArgumentException(String.format("Given Json string has an illegal version value: %s", castEx.getMessage()));
		}

		JsonElement eventObj = jsonObject.get("eventType");
		if (eventObj == null || eventObj.getClass() != JsonPrimitive.class) {
			throw new IllegalArgumentException("Given Json string does not contain an eventType value");
		}

		DetectionEventType eventType;

		try {
			String eventTypeString = eventObj.getAsString();
			// The name must match an enum constant exactly, including case.
			eventType = DetectionEventType.valueOf(eventTypeString);
		} catch (ClassCastException | IllegalArgumentException ex) {
			throw new IllegalArgumentException(String.format("Given Json string has an illegal eventType value: %s", ex.getMessage()));
		}

		// The version limits which @Since fields Gson reads, so older payloads ignore newer
		// fields.
		Gson gson = getOrCreateGsonForVersion(version);
		DetectionEvent event = null;

		try {
			event = gson.fromJson(json, eventType.getDetectionEventClass());
		} catch (JsonSyntaxException jsonEx) {
			throw new IllegalArgumentException(String.format("Failed to convert the given Json string to a DetectionEvent: %s", jsonEx.getMessage()));
		}

		if (validateEvent)
		{
			// Gson returns null for input such as "null", but that input already failed the
			// earlier cast.
			event.validate();
		}
		return event;
	}

	/**
	 * Create a JSON String to represent a DetectionEvent object. Note that this removes the 'files'
	 * attribute, which contains DetectionFile data, from the output.
	 *
	 * @param event
	 * 		The DetectionEvent to convert into a JSON format
	 *
	 * @return
	 * 		A JSON string representing the given DetectionEvent object without its 'files' attribute
	 */
	public static String toJsonInternal(final DetectionEvent event) {
		Preconditions.checkArgument(event != null, "event is null");

		final Gson gson = getOrCreateGsonForVersion(event.getVersion());
		final JsonElement eventJson = gson.toJsonTree(event);

		// The files are removed after serialization, so the returned string has the event fields
		// without the potentially large file list.
		eventJson.getAsJsonObject().remove(FILES_KEY);
		return gson.toJson(eventJson);
	}

	/**
	 * Create a JSON String to represent a DetectionEvent that is version specific and leaves out
	 * attributes from the DetectionEvent that are not in the version, via the Gson version.
	 *
	 * @param event
	 * 		The DetectionEvent to return in JSON format.
	 *
	 * @return A JSON string representing the given DetectionEvent version.
	 */
	public static String toJson(final DetectionEvent event) {
		Preconditions.checkArgument(event != null, "event is null");

		final Gson gson = getOrCreateGsonForVersion(event.getVersion());
		return gson.toJson(event);
	}

	/**
	 * Convert the list of {@link DetectionFile}s to JSON in a version specific way and
	 * return the length of the JSON only.
	 * 
	 * @param files the list of files to measure the size of.
	 * @param version the version to encode the list of files by
	 * @return the length of the JSON string for the given files
	 */
	public static int getJsonSize(final List<DetectionFile> files, final double version) {
		Preconditions.checkArgument(files != null, "event is null");

		final Gson gson = getOrCreateGsonForVersion(version);
		// Measures characters rather than bytes, so non-ASCII names give a count smaller than the
		// UTF-8 size.
		return gson.toJson(files).length();
	}
	
	private static Gson getOrCreateGsonForVersion(double version) {
		Gson gson;

		// A shared TreeMap is not thread-safe, so both lookup and insert happen under its lock;
		// each version builds only one Gson.
		synchronized(gsonByVersion) {
			gson = gsonByVersion.get(version);

			if (gson == null) {
				gson = new GsonBuilder().setVersion(version).registerTypeAdapter(File.class, FILE_TO_JSON)
						.registerTypeAdapter(File.class, FILE_FROM_JSON).create();
				gsonByVersion.put(version, gson);
			}
		}

		return gson;
	}
}
