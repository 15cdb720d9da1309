package com.talranex.mobile.hosts.android.representations;

import com.talranex.mobile.hosts.android.util.AppUtils;

import java.io.Serializable;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.msgpack.type.Value;

/**
 * A translated text together with its source and target languages.
 */
public class Translation implements Serializable {
	
	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = -3729533854192477648L;
	
	/**
	 * Stores text that is subject of translation and translate action
	 */
	private String translatedText;
	
	/**
	 * Language of the original text
	 */
	private String originalLanguage;
	
	/**
	 * Outputted language translation done to
	 */
	private String translatedLanguage;

    /**
     * Construct from JSON.
     * @param json the JSON text.
     */
	public Translation(String json) throws JSONException {
        // "content" and "locale" are required; getString throws JSONException when either is
        // missing. "original_locale" is optional and leaves originalLanguage null.
        JSONObject jsonObject = new JSONObject(json);
		this.translatedText = jsonObject.getString("content");
		this.translatedLanguage = jsonObject.getString("locale");
		if(jsonObject.has("original_locale"))
			this.originalLanguage = jsonObject.getString("original_locale");
	}

    /**
     * Construct from MessagePack.
     * @param map MessagePack structure.
     */
	public Translation(Map<String, Value> map) {
		this.translatedText = AppUtils.toText(map.get("content"));
		this.translatedLanguage = AppUtils.toText(map.get("locale"));
		this.originalLanguage = AppUtils.toText(map.get("original_locale"));
	}

	/**
	 * Getter for translatedText field
	 * 
	 * @return translatedText
	 */
	public String getTranslatedText() {
		return translatedText;
	}

	/**
	 * Getter for originalLanguage field
	 * 
	 * @return originalLanguage
	 */
	public String getOriginalLanguage() {
		return originalLanguage;
	}

	/**
	 * Getter for translatedLanguage field
	 * 
	 * @return translatedLanguage
	 */
	public String getTranslatedLanguage() {
		return translatedLanguage;
	}

	/**
	 * return status for changing translatedText to be original review text
	 * 
	 * @return is it translated or not boolean
	 */
	public boolean isTranslated() {
		// False when the original language is unknown or equals the target. For example, "de" to
		// "en" is translated, but "en" to "en" is not.
		return (originalLanguage != null && !originalLanguage.equals(translatedLanguage));
	}
}
