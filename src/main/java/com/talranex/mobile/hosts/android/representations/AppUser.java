/*
 * Represents the signed-in user as an ORMLite row built from a JSON response, a plain map or a
 * MessagePack map, with the locale resolved through ApiClient.supportedLocales and a default. Each
 * parsing constructor calls clearCaches, which empties two static caches shared by all instances:
 * one maps English language names to localised names for getSpokenLangs, the other holds language
 * codes for isLangSpoken. Both caches are filled lazily on first use after a clear, so they
 * reflect the user and locale in play at that moment.
 */
package com.talranex.mobile.hosts.android.representations;

import android.text.TextUtils;

import com.talranex.mobile.hosts.android.util.ApiClient;
import com.talranex.mobile.hosts.android.util.JsonUtils;
import com.talranex.mobile.hosts.android.util.AppUtils;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.msgpack.template.Templates;
import org.msgpack.type.Value;
import org.msgpack.unpacker.Converter;

@DatabaseTable(tableName = "user")
public class AppUser extends SyncableEntity {
   private static final long serialVersionUID = 1L;
   /**
    * Filled only from the outer object's id, in the JSON constructor and in the MessagePack
    * constructor when a user key is present; otherwise it stays 0 unless setDeviceId is called.
    */
   @DatabaseField
   private long deviceId = 0;

   @DatabaseField
   private String email;
   @DatabaseField
   private String displayName;
   @DatabaseField(dataType = DataType.SERIALIZABLE)
   private Locale locale;
   @DatabaseField
   private String currencyCode;
   @DatabaseField
   private String fastAvatarUrl;
   @DatabaseField(dataType = DataType.SERIALIZABLE)
   private String[] languages;
   @DatabaseField
   private String phone;
   @DatabaseField
   private String firstName;
   @DatabaseField
   private String lastName;
   @DatabaseField
   private String status;
   @DatabaseField
   private String sessionToken;
   @DatabaseField
   private String userType;
   @DatabaseField
   private boolean propertiesManagedExternally;

   // Shared language caches, cleared whenever a user is parsed
   private static HashMap<String, String> sLangToLocalLang = null;
   /**
    * Holds Locale.getLanguage codes for the languages of whichever instance first called
    * isLangSpoken since the last clear.
    */
   private static HashSet<String> sSpokenLocales = null;

   public AppUser() {
   }

   /**
    * Expects an outer object holding a user object plus id and session_token. Keys read with
    * getString, getLong or getJSONArray are required and throw JSONException when absent, while
    * those read through getStringOrNull are optional. propertiesManagedExternally is not read
    * here, so it stays false.
    */
   public AppUser(String jsonString) throws JSONException {
      clearCaches();
      JSONObject jsonObject = new JSONObject(jsonString);
      JSONObject userObject = jsonObject.getJSONObject("user");
      setServerId(userObject.getLong("id"));
      setCreatedAt(AppUtils.parseDate(JsonUtils.getStringOrNull(userObject, "created_at")));
      setUpdatedAt(AppUtils.parseDate(JsonUtils.getStringOrNull(userObject, "updated_at")));
      displayName = userObject.getString("display_name");
      userType = userObject.getString("user_type");
      locale = getLocaleFromString(JsonUtils.getStringOrNull(userObject, "locale"));
      currencyCode = userObject.getString("currency_code");
      fastAvatarUrl = JsonUtils.getStringOrNull(userObject, "fast_avatar_url");
      languages = JsonUtils.toStringArray(userObject.getJSONArray("languages"));
      email = userObject.getString("email");
      phone = JsonUtils.getStringOrNull(userObject, "phone");
      firstName = JsonUtils.getStringOrNull(userObject, "first_name");
      lastName = JsonUtils.getStringOrNull(userObject, "last_name");
      status = JsonUtils.getStringOrNull(userObject, "status");
      // deviceId and sessionToken come from the outer object, while the user object's own id went
      // to setServerId.
      deviceId = jsonObject.getLong("id");
      sessionToken = jsonObject.getString("session_token");
   }

   /**
    * Reads a flat map whose values are already Java types, so each cast throws ClassCastException
    * on another type. languages stays null when the key is absent, and deviceId, sessionToken and
    * propertiesManagedExternally keep their defaults.
    */
   public AppUser(Map<String, Object> map) throws JSONException {
      super(map);
      clearCaches();
      displayName = (String) map.get("display_name");
      userType = (String) map.get("user_type");
      locale = getLocaleFromString((String) map.get("locale"));
      currencyCode = (String) map.get("currency_code");
      fastAvatarUrl = (String) map.get("fast_avatar_url");

      @SuppressWarnings("unchecked")
      List<String> langsList = (List<String>) map.get("languages");
      if (langsList != null) {
         languages = langsList.toArray(new String[langsList.size()]);
      }

      email = (String) map.get("email");
      phone = (String) map.get("phone");

      firstName = (String) map.get("first_name");

      lastName = (String) map.get("last_name");
      status = (String) map.get("status");
   }

   /**
    * Accepts either a wrapper map with a user entry plus outer id and session_token, or the user
    * fields directly at the top level, in which case deviceId and sessionToken keep their
    * defaults.
    */
   public AppUser(Map<String, Value> map, boolean usefulValueIsNotHereYet) {
      clearCaches();
      Map<String, Value> userInfo = null;
      if (map.containsKey("user")) {
         // If we have a "user" key, parse that hash
         try {
            // The nested MapValue is converted into a String-keyed map of Values so parseMapValue
            // can read it the same way as the flat form.
            userInfo = new Converter(map.get("user").asMapValue()).read(Templates.tMap(Templates.TString, Templates.TValue));
         } catch (Exception e) {
         }
         parseMapValue(userInfo);
         // Device id and session token come from the outer map
         deviceId = AppUtils.toLong(map.get("id"));
         sessionToken = AppUtils.toText(map.get("session_token"));
      } else {
         parseMapValue(map);
      }
   }

   /**
    * id and created_at are read directly, so both must be present as an integer and a raw string;
    * a missing key gives null and the call on it throws NullPointerException. The remaining fields
    * go through AppUtils helpers.
    */
   private void parseMapValue(Map<String, Value> userInfo) {
      setServerId(userInfo.get("id").asIntegerValue().longValue());

      setCreatedAt(AppUtils.parseDate(userInfo.get("created_at").asRawValue().getString()));
      setUpdatedAt(AppUtils.parseDate(AppUtils.toText(userInfo.get("updated_at"))));

      displayName = AppUtils.toText(userInfo.get("display_name"));
      userType = AppUtils.toText(userInfo.get("user_type"));
      locale = getLocaleFromString(AppUtils.toText(userInfo.get("locale")));
      currencyCode = AppUtils.toText(userInfo.get("currency_code"));
      fastAvatarUrl = AppUtils.toText(userInfo.get("fast_avatar_url"));

      languages = AppUtils.toStringArray(userInfo.get("languages"));

      email = AppUtils.toText(userInfo.get("email"));
      phone = AppUtils.toText(userInfo.get("phone"));

      firstName = AppUtils.toText(userInfo.get("first_name"));

      lastName = AppUtils.toText(userInfo.get("last_name"));
      status = AppUtils.toText(userInfo.get("status"));

      this.propertiesManagedExternally = AppUtils.toBoolean(userInfo.get("properties_managed_externally"));
   }

   /**
    * A code not found in ApiClient.supportedLocales falls back to ApiClient.defaultLocale().
    */
   private Locale getLocaleFromString(String localeString) {
      Locale localeObj = ApiClient.supportedLocales.get(localeString);
      if (localeObj == null) {
         localeObj = ApiClient.defaultLocale();
      }
      return localeObj;
   }

   /**
    * Only the user types ghost and host may use the app; a null userType returns false because
    * equals is called on the literals.
    */
   public boolean canUseApplication() {
      return "ghost".equals(userType) || "host".equals(userType);
   }

   public long getDeviceId() {
      return deviceId;
   }

   public void setDeviceId(long deviceId) {
      this.deviceId = deviceId;
   }

   public String getSessionToken() {
      return sessionToken;
   }

   public void setSessionToken(String sessionToken) {
      this.sessionToken = sessionToken;
   }

   public String getUserType() {
      return userType;
   }

   public String getCurrencyCode() {
      return currencyCode;
   }

   public Locale getLocale() {
      return locale;
   }

   public String getEmail() {
      return email;
   }

   public String getDisplayName() {
      return displayName;
   }

   public String getFastAvatarUrl() {
      return fastAvatarUrl;
   }

   public String[] getLanguages() {
      return languages;
   }

   public String getPhone() {
      return phone;
   }

   public String getFirstName() {
      return firstName;
   }

   public String getLastName() {
      return lastName;
   }

   public String getStatus() {
      return status;
   }

   /**
    * First X and last Y give "X Y"; only a last name Y gives Y; only a first name, or neither,
    * gives displayName.
    */
   public String getFullName() {
      if (!TextUtils.isEmpty(firstName) && !TextUtils.isEmpty(lastName)) {
         return firstName + " " + lastName;
      } else if (!TextUtils.isEmpty(lastName)) {
         return lastName;
      }
      // Fall back to the display name
      return displayName;
   }

   public boolean arePropertiesManagedExternally() {
      return propertiesManagedExternally;
   }

   /**
    * Builds the map once, keyed by each available locale's language name in English with the name
    * in localeToMatch as value; later calls reuse it even with another localeToMatch until
    * clearCaches runs. German with a French locale gives allemand, while a name with no entry is
    * returned unchanged. Static synchronization guards the lazy build.
    */
   public static synchronized String getLocalisedStringFromLanguage(String language, Locale localeToMatch) {
      if (sLangToLocalLang == null) {
         Locale allLocales[] = Locale.getAvailableLocales();
         sLangToLocalLang = new HashMap<String, String>(allLocales.length);
         for (Locale locale : allLocales) {
            sLangToLocalLang.put(locale.getDisplayLanguage(Locale.US), locale.getDisplayLanguage(localeToMatch));
         }
      }

      String localisedLanguage = sLangToLocalLang.get(language);
      if (localisedLanguage != null) {
         language = localisedLanguage;
      }
      return language;
   }

   /**
    * Each name is localised to the user's locale and followed by a comma and a space, and the two
    * deleteCharAt calls strip the final pair. English and Spanish under an English locale give
    * "English, Spanish"; null or empty languages give an empty string.
    */
   public String getSpokenLangs() {
      StringBuilder builder = new StringBuilder();
      if (languages != null && languages.length > 0) {
         for (String language : languages) {
            // The languages come in English so we need to translate them to the local
            // language
            String localisedLang = getLocalisedStringFromLanguage(language, getLocale());
            builder.append(localisedLang).append(", ");
         }
         builder.deleteCharAt(builder.length() - 1);
         builder.deleteCharAt(builder.length() - 1);
      }
      return builder.toString();
   }

   /**
    * lang must be a code of the kind Locale.getLanguage returns, not an English name. On first use
    * each of the user's language names, plus the English name of the user's locale, is matched to
    * the first available locale with that English display language and then removed, so each name
    * adds at most one code. With languages French and an English locale the set becomes fr and en,
    * so isLangSpoken of fr is true.
    */
   public synchronized boolean isLangSpoken(String lang) {
      if (sSpokenLocales == null) {
         Locale allLocales[] = Locale.getAvailableLocales();
         sSpokenLocales = new HashSet<String>((languages != null) ? languages.length + 1 : 4);
         Locale userLocale = getLocale();
         HashSet<String> toLookFor = new HashSet<String>();
         if (getLanguages() != null) {
            toLookFor.addAll(Arrays.asList(getLanguages()));
         }
         toLookFor.add(userLocale.getDisplayLanguage(Locale.US));

         for (Locale locale : allLocales) {
            String displayLang = locale.getDisplayLanguage(Locale.US);
            if (toLookFor.contains(displayLang)) {
               sSpokenLocales.add(locale.getLanguage());
               toLookFor.remove(displayLang);
            }
         }
      }

      return sSpokenLocales.contains(lang);
   }

   /**
    * Drops both static caches so the next lookup rebuilds them for the user just parsed.
    */
   private synchronized void clearCaches() {
      sSpokenLocales = null;
      sLangToLocalLang = null;
   }
}
