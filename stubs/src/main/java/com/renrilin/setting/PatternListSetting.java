// Stand-in for the agent's settings library: an OsPatternList setting given as JSON.
package com.renrilin.setting;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.renrilin.utils.OsPatternList;

public class PatternListSetting extends SettingDefinition<OsPatternList> {
	private static final Gson GSON = new Gson();

	public PatternListSetting(String name) {
		this(name, new OsPatternList());
	}

	public PatternListSetting(String name, OsPatternList defaultValue) {
		super(name, defaultValue);
	}

	public OsPatternList getValue(String json) throws SettingsValidationException {
		try {
			return GSON.fromJson(json, OsPatternList.class);
		} catch (JsonParseException e) {
			throw new SettingsValidationException("Invalid value for setting " + getName() + ": " + e.getMessage(), e);
		}
	}
}
