package com.melrelix.motorsports.content.subaru;

import android.content.res.Resources;
import android.util.Log;

import com.melrelix.motorsports.R;
import com.melrelix.motorsports.SubaruApplication;

import fi.solnotec.log.Logger;
import fi.solnotec.util.FastDateParser;

import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parser capable of reading the JSON format provided by the website servers.
 * 
 * This class should be flexible enough to handle different formats of the JSON content and different locales.
 */
public class SubaruJSONParser {

  private static final String TAG = "SubaruJSONParser";

  /**
   * Progress is reported in steps out of 50, so each step is 2 percent.
   */
  public static final int PARSING_PROGRESS_MAX = 50;

  /** Separator between branch names in configured keys */
  protected static final Character BRANCH_CHAR = '.';

  /**
   * Callback interface for tracking progress when updating the content list
   */
  public interface UpdateListener {
    /**
     * Called during parsing to notify the current progress
     * 
     * @param newProgress
     * @param max
     */
    public void onSubaruJSONParsingProgress(int newProgress, int max);
  }

  /**
   * Keys to feed in the configuration HashMap as parameters
   */
  public enum ConfigKey {
    KEYSET, // Mandatory: matching set of data keys, required
    DATEFORMAT, // Mandatory: date format
    LOCALE; // Mandatory: date parsing
  }

  private Map<ConfigKey, Object> mConf = null;
  private SimpleDateFormat mSlowDateParser = null;
  private FastDateParser mFastDateParser = null;
  private int mFastDateParserFailureCount = 0;

  // / CONSTRUCTOR ///

  public SubaruJSONParser(Map<ConfigKey, Object> config) {
    super();

    // The map is kept by reference and read again later: KEYSET on every parse, and DATEFORMAT and
    // LOCALE when the slow parser is created. It must not be null.
    mConf = config;

    final String dateFormat = (String) mConf.get(ConfigKey.DATEFORMAT);
    final Locale locale = (Locale) mConf.get(ConfigKey.LOCALE);
    if (dateFormat != null) {
      if (locale != null) {
        mFastDateParser = new FastDateParser(dateFormat, locale);
        if (!mFastDateParser.isValid()) {
          Logger.logE(TAG, "Could not create a FastDateParser of format string '" + dateFormat + "'");
          mFastDateParser = null;
          // -1 marks that initialization failed, as opposed to a count of parse failures. The
          // check after the loop relies on this sign. The counter is never reset, so later parse
          // calls report cumulative totals.
          mFastDateParserFailureCount = -1;
        }
      } else {
        Logger.logE(TAG, "No locale for parsing Date. Include the locale in parsing configuration with key LOCALE'");
      }
    } else {
      Logger.logE(TAG,
          "No format string for parsing Date. Include the date format string in parsing configuration with key DATEFORMAT'");
    }
  }

  // / PUBLIC METHODS ///

  /**
   * Parse a JSON object into an Array of items using the predefined configuration.
   * 
   * Calling the method with null argument will always return null.
   * 
   * @param jObj
   *          the jsonObject from where to parse
   * @param listener
   *          callback object to notify during progress, can be left out (null)
   * @return a list of parsed items
   */
  public ArrayList<SubaruItem> parse(JSONObject jObj, UpdateListener listener) {
    ArrayList<SubaruItem> subiList = null;
    // A null input returns null rather than an empty list.
    if (jObj == null) {
      Logger.logE(TAG, "No parseable JSON content available");
    } else {
      final Class<?> keyset = (Class<?>) mConf.get(ConfigKey.KEYSET);
      // This is only a capacity hint from the top-level key count. It is not the number of items.
      final int subaruItemCountEstimate = jObj.length();
      subiList = new ArrayList<SubaruItem>(subaruItemCountEstimate);
      // Locate the root object holding the items
      final JSONObject itemRoot = getJSONObjectForField(keyset, SubaruKeys.KeyID.ITEM_ROOT, jObj, null);
      // The item type is determined from the title of the top-level jcr:content
      String jsonTitleString = "";
      final JSONObject jcrContent = jObj.optJSONObject("jcr:content");
      if (jcrContent != null) {
        // Locale.US keeps the lower-casing independent of the device locale, so type matching does
        // not change with the user's language.
        jsonTitleString = jcrContent.optString("jcr:title").toLowerCase(Locale.US);
      }
      final SubaruItem.Type itemType = SubaruItem.Type.fromJsonTitle(jsonTitleString);

      if (itemRoot != null) {
        int progress = 0;
        final int progressMax = itemRoot.length();
        int nextProgressPercentile = 0;
        if (listener != null) {
          // Only send updates at a 2-percent resolution.
          // Send progress percentile of parsing however
          listener.onSubaruJSONParsingProgress(progress, PARSING_PROGRESS_MAX);
        }

        // Loop through all the branches under the root for metadata
        // We expect everything else (except for reserved items) to be objects
        Iterator<String> iter = itemRoot.keys();
        while (iter.hasNext()) {
          String key = iter.next();
          try {
            final Object symbol = itemRoot.get(key);
            if (symbol instanceof JSONObject) {
              JSONObject jItem = (JSONObject) symbol;
              // This is an identity comparison with the top-level jcr:content. It only matches
              // when the item root holds that same object, for example when ITEM_ROOT maps to an
              // empty key and the root is jObj itself.
              if (jItem == jcrContent) {
                // The jcr:content branch is not an item and does not count as progress
                continue;
              }
              SubaruItem subi = createItem(itemType, keyset, jItem);
              if (subi != null) {
                subi.setID(key);
                if (!subi.hasUID()) {
                  // No UID, for whatever reason. Gets populated as category.root.id
                  subi.setUID(jsonTitleString + BRANCH_CHAR + getKey(keyset, SubaruKeys.KeyID.ITEM_ROOT) + BRANCH_CHAR
                      + key);
                }
                subiList.add(subi);
              }
            } // root item type check
          } catch (JSONException e) {
            Logger.logE(TAG, "Problem with JSON in key "+key);
          } catch (Exception e) {
            Logger.logE(TAG, "Problem with parser configuration "+ConfigKey.KEYSET.toString());
            Logger.logE(TAG, Log.getStackTraceString(e));
          }
          progress++;
          // Progress is scaled to 0..PARSING_PROGRESS_MAX, and the listener only hears about a
          // step when it changes. For example, 200 keys give one call every 4 items. Non-object
          // keys and failed items still count. A jcr:content entry is counted in progressMax but
          // skipped by continue, so the final value can stop at 49 (100 * 50 / 101).
          final int progressPercentile = progress * PARSING_PROGRESS_MAX / progressMax;
          if (listener != null && progressPercentile != nextProgressPercentile) {
            listener.onSubaruJSONParsingProgress(progressPercentile, PARSING_PROGRESS_MAX);
            nextProgressPercentile = progressPercentile;
          }
        }
      } else {
        // Type exists, but items do not
        Logger.logW(TAG, "Could not locate item root object");
      }
      
      // Reported once per parse call. The count includes failures from earlier calls on this
      // instance.
      if (mFastDateParserFailureCount != 0) {
        if(mFastDateParserFailureCount > 0) {
          Logger.logW(TAG, "Fast date parser failed "+mFastDateParserFailureCount+" times");
        } else {
          Logger.logW(TAG, "Fast date parser could not be initialized properly");
        }
      }
      
      // Adding local movie URL articles if the type is ARTICLE
      if (itemType == SubaruItem.Type.ARTICLE) {
        // Added after the loop, so these articles are not counted in the progress reports and skip
        // all item validation.
        ArrayList<SubaruItem> fakeArticles = SubaruApplication.getInstance().createFakeArticlesForLocalMovies();
        subiList.addAll(fakeArticles);
      }
    }
    return subiList;
  }

  /**
   * Parse an item object into a SubaruItem.
   * 
   * @param jItem
   *          the jsonObject from where to parse the item
   * @return a parsed item, or null if the item is skipped
   */
  protected SubaruItem createItem( SubaruItem.Type itemType, Class<?> keyset, JSONObject jItem) {
    // Checks run in this order and return null to skip the item: UID, then either title, then
    // cover image, then gallery for cars. Everything after them is optional.
    SubaruItem subi = new SubaruItem(itemType);
    // Try to get jcr:content object if it exists. Lookups in it will be prefixed with "jcr:content."
    final JSONObject jcrContent = jItem.optJSONObject("jcr:content");
    
    final String uuidKey = getKey(keyset, SubaruKeys.KeyID.UUID);
    // If the keyset declares no UUID field, items are accepted without a UID check.
    if (uuidKey != null) {
      subi.setUID( (String) getValueForKey(uuidKey, jItem, jcrContent));
      if (!subi.hasUID()) {
        Logger.logW(TAG, "Found an item without UUID, skipping. Type = " + itemType.getJsonTitle());
        return null;
      }
    }
    subi.setTitle((String) getValueForField(keyset, SubaruKeys.KeyID.TITLE, jItem, jcrContent));
    subi.setTitle2((String) getValueForField(keyset, SubaruKeys.KeyID.TITLE2, jItem, jcrContent));
    if (!subi.hasTitle() && !subi.hasTitle2()) {
      Logger.logW(TAG, "Found an item without title, skipping. Type = " + itemType.getJsonTitle() + ", UUID = "
          + (subi.getUID() != null ? subi.getUID() : "null"));
      return null;
    }
    
    final Resources res = SubaruApplication.getInstance().getApplicationContext().getResources();
    // Read once per item. When false, sponsors use the cover URL from the JSON unchanged.
    final boolean useHiResSponsorImages = res.getBoolean(R.bool.use_hires_sponsor_images);
    if (useHiResSponsorImages) {
      // Change the image urls for sponsor only.
      if (subi.getItemType() == SubaruItem.Type.SPONSOR) {
        final String coverUrl = (String) getValueForField(keyset, SubaruKeys.KeyID.IMAGE_URL, jItem, jcrContent);
        if (coverUrl == null) {
          Logger.logW(TAG, "Found an item without cover image, skipping. Type = " + itemType.getJsonTitle() + ", UUID = "
              + (subi.getUID() != null ? subi.getUID() : "null"));
          return null;
        }
        // The file name is taken after the last '/', or the whole URL if there is none. Every
        // "300" in it is replaced, so "logo_300.png" becomes "logo_1200.png" and "300x300.jpg"
        // becomes "1200x1200.jpg".
        final String fileName = coverUrl.substring(coverUrl.lastIndexOf('/') + 1, coverUrl.length());
        final String finalFilenameString = fileName.replace("300", "1200");
        final String hiresCoverUrl = res.getString(R.string.sponsor_hires_url) + finalFilenameString;
        subi.setCoverImagePath(hiresCoverUrl);
      } else {
        subi.setCoverImagePath((String) getValueForField(keyset, SubaruKeys.KeyID.IMAGE_URL, jItem, jcrContent));
        if (!subi.hasCoverImagePath()) {
          Logger.logW(TAG, "Found an item without cover image, skipping. Type = " + itemType.getJsonTitle() + ", UUID = "
              + (subi.getUID() != null ? subi.getUID() : "null"));
          return null;
        }
      }
    } else {
      subi.setCoverImagePath((String) getValueForField(keyset, SubaruKeys.KeyID.IMAGE_URL, jItem, jcrContent));
      if (!subi.hasCoverImagePath()) {
        Logger.logW(TAG, "Found an item without cover image, skipping. Type = " + itemType.getJsonTitle() + ", UUID = "
            + (subi.getUID() != null ? subi.getUID() : "null"));
        return null;
      }
    }


    subi.setGalleryXMLPath((String) getValueForField(keyset, SubaruKeys.KeyID.GALLERY_XML_PATH, jItem, jcrContent));
    // The gallery path is read for every type, but only cars are rejected without one.
    if (itemType == SubaruItem.Type.CAR && !subi.hasGalleryXMLPath()) {
      // Cars without a gallery are filtered out
      Logger.logW(TAG, "Encountered a car without a gallery component, ignoring it");
      return null;
    }
    subi.addYoutubeURL( (String) getValueForField(keyset, SubaruKeys.KeyID.YOUTUBE_URL, jItem, jcrContent));
    
    subi.add360VideoURL( (String) getValueForField(keyset, SubaruKeys.KeyID.VIDEO_360_URL, jItem, jcrContent));

    subi.setCreationDate(parseDateFast((String) getValueForField(keyset, SubaruKeys.KeyID.CREATION_DATE, jItem,
        jcrContent)));
    subi.setModificationDate(parseDateFast((String) getValueForField(keyset, SubaruKeys.KeyID.MODIFICATION_DATE, jItem,
        jcrContent)));
    subi.setPostDate(parseDateFast((String) getValueForField(keyset, SubaruKeys.KeyID.POST_DATE, jItem, jcrContent)));
    subi.setEventStartDate(parseDateFast((String) getValueForField(keyset, SubaruKeys.KeyID.EVENT_START_DATE, jItem,
        jcrContent)));
    subi.setEventEndDate(parseDateFast((String) getValueForField(keyset, SubaruKeys.KeyID.EVENT_END_DATE, jItem,
        jcrContent)));
    subi.setEventLocationCity((String) getValueForField(keyset, SubaruKeys.KeyID.EVENT_LOCATION_CITY, jItem,
        jcrContent));
    subi.setEventLocationState((String) getValueForField(keyset, SubaruKeys.KeyID.EVENT_LOCATION_STATE, jItem,
        jcrContent));
    subi.setEventLocationCountry((String) getValueForField(keyset, SubaruKeys.KeyID.EVENT_LOCATION_COUNTRY, jItem,
        jcrContent));
    subi.setSummary((String) getValueForField(keyset, SubaruKeys.KeyID.SUMMARY, jItem, jcrContent));
    subi.setDescription((String) getValueForField(keyset, SubaruKeys.KeyID.DESCRIPTION, jItem, jcrContent));
    subi.setSpecs((String) getValueForField(keyset, SubaruKeys.KeyID.SPECS, jItem, jcrContent));
    {
      Object field = getValueForField(keyset, SubaruKeys.KeyID.URIS, jItem, jcrContent);
      ArrayList<String> uriList = new ArrayList<String>();
      // Accepts either an array or a single string. Any other type, or a missing value, leaves an
      // empty list.
      if (field instanceof JSONArray) {
        JSONArray jUris = (JSONArray) field;
        for (int i = 0; i < jUris.length(); i++) {
          String uri = jUris.optString(i);
          if (uri != null) {
            uriList.add(uri);
          }
        }
      } else if (field instanceof String){
        String uri = (String) field;
        uriList.add(uri);
      }
      subi.setURIs(uriList);
    }
    {
      Object field = getValueForField(keyset, SubaruKeys.KeyID.TAGS, jItem, jcrContent);
      if (field instanceof JSONArray) {
        JSONArray jTags = (JSONArray) field;
        for (int i = 0; i < jTags.length(); i++) {
          String tag = jTags.optString(i);
          if (tag != null) {
            subi.addTag(tag);
          }
        }
      } else if (field instanceof String) {
        String tag = (String) field;
        subi.addTag(tag);
      }
    }
    {
      Object field = getValueForField(keyset, SubaruKeys.KeyID.RELATED_TAGS, jItem, jcrContent);
      if(field instanceof String) {
        String relatedTags = (String) field;
        // The value is split on commas without trimming, so "a, b" gives "a" and " b". Trailing
        // empty entries are dropped by String.split.
        subi.setRelatedTags(relatedTags.split(","));
      } else if (field != null){
        Logger.logW(TAG, "Related tags was not a String, but "+field.getClass().getName());
      }
    }

    // Only non-driver items fall back to the deprecated count keys. For drivers, a missing count
    // stays 0.
    if (itemType != SubaruItem.Type.DRIVER) {
      subi.setImageCount(parseInteger(getValueForField(keyset, SubaruKeys.KeyID.IMAGE_COUNT, jItem, jcrContent),
          // Fall back to the deprecated key
          getValueForField(keyset, SubaruKeys.KeyID.IMAGE_COUNT_DEPRECATED, jItem, jcrContent)));
      subi.setVideoCount(parseInteger(getValueForField(keyset, SubaruKeys.KeyID.VIDEO_COUNT, jItem, jcrContent),
          // Ditto
          getValueForField(keyset, SubaruKeys.KeyID.VIDEO_COUNT_DEPRECATED, jItem, jcrContent)));
    } else {
      subi.setImageCount(parseInteger(getValueForField(keyset, SubaruKeys.KeyID.IMAGE_COUNT, jItem, jcrContent), null));
      subi.setVideoCount(parseInteger(getValueForField(keyset, SubaruKeys.KeyID.VIDEO_COUNT, jItem, jcrContent), null));
    }
    subi.setRacerNumber(parseInteger(getValueForField(keyset, SubaruKeys.KeyID.RACER_NUMBER, jItem, jcrContent), null));
    subi.setCarInfo( (String) getValueForField(keyset, SubaruKeys.KeyID.CAR_INFO, jItem, jcrContent));

    return subi;
  }

  /**
   * We are quite interested in using integer values for storing image and video counts, but we can't afford type failures in
   * JSON parsing. Define exactly two parameters.
   * 
   * @param integerRepresentations
   * @return Value of the first argument that is an Integer or a parseable String, 0 if there is none
   */
  private int parseInteger(Object... integerRepresentations) {
    // The first argument that is an Integer or a parseable String wins. An unparseable String
    // falls through to the next argument. Other types such as Long or Double are ignored. So
    // ("abc", 5) gives 5, and (null, null) gives 0.
    int returnValue = 0;
    for (Object obj : integerRepresentations) {
      if(obj != null) {
        if (obj instanceof String) {
          try {
            // Test if the instance is String, and use that
            returnValue = Integer.parseInt(obj.toString());
            break;
          } catch (NumberFormatException e) {
           Logger.logW(TAG, "Could not parse integer: "+obj.toString());
          }
        } else if (obj instanceof Integer) {
          returnValue = (Integer) obj;
          break;
        }
      }
    }
    return returnValue;
    
    
  }

  /**
   * Query the key value from the configuration keyset.
   */
  protected String getKey(Class<?> keyset, SubaruKeys.KeyID keyId) {
    String key = null;
    try {
      // The keyset must declare a static field named exactly like the KeyID constant. A missing
      // field silently yields null, which the lookups treat as "no value". toString() lets the
      // field hold either a String or an enum.
      Field field = keyset.getDeclaredField(keyId.name());
      Object keyObj = field.get(null);
      if (keyObj != null) {
        key = keyObj.toString();
      } else {
        Logger.logE(TAG, "Could not get key object in '" + keyset.getName() + "' for field '" + keyId.name() + "'");
      }
    } catch (NoSuchFieldException e) {
      // This piece of info is frivolous

    } catch (IllegalAccessException e) {
      Logger.logE(TAG, Log.getStackTraceString(e));
    }
    return key;
  }

  /**
   * Get the JSONObject stored underneath the predefined key of the given KeySet enum
   * 
   * @param fieldEnum
   *          Enum from the configuration KeySet that defines the data field matching key that is used
   * @param jObj
   *          The JSONObject where the value is queried
   * @param jcrFallback
   *          if fieldEnum starts with "jcr:content.", we seek the key from JSONObject jcrFallback. This matches a subtag in
   *          JSON
   * @return the JSONObject stored in the config key, or null if it is missing or not a JSONObject
   */
  protected JSONObject getJSONObjectForField(Class<?> keyset, SubaruKeys.KeyID fieldEnum, JSONObject jObj,
      JSONObject jcrFallback) {
    Object obj = getValueForField(keyset, fieldEnum, jObj, jcrFallback);
    if (obj != null && obj instanceof JSONObject) {
      return (JSONObject) obj;
    } else {
      return null;
    }
  }

  /**
   * Get the value mapped to the key specified by KeySet enum. Return the value as a generic object profiting on JSON reflection.
   * 
   * @param keyset
   * @param fieldEnum
   * @param jObj
   * @param jcrFallback
   * @return
   */
  protected Object getValueForField(Class<?> keyset, SubaruKeys.KeyID fieldEnum, JSONObject jObj, JSONObject jcrFallback) {
    final String key = getKey(keyset, fieldEnum);
    return getValueForKey(key, jObj, jcrFallback);
  }
  
  /**
   * Depending on the actual structure of JSON, certain keys may be stored either under jcr:content, or just the normal key.
   * Use metadata for determing which path shall be used. An empty key refers to the given object itself.
   * 
   * @param key
   * @param jObj
   * @param jcrFallback
   * @return
   */
  protected Object getValueForKey(String key, JSONObject jObj, JSONObject jcrFallback) {
    Object obj = null;
    if (key == null) {
      return null;
    } else if (key.length() == 0) {
      // An empty key returns the object itself. This lets a keyset point ITEM_ROOT at the
      // top-level object.
      return jObj;
    } else {
      // Check if the key has the jcr:content -branch defined
      if (jcrFallback != null && key.startsWith("jcr:content" + BRANCH_CHAR)) {
        obj = getValueForKey(key.substring("jcr:content".length() + 1), jcrFallback, null);
      } else {
        try {
          // A dotted key walks nested objects: "a.b.c" reads jObj.a.b.c. If any intermediate value
          // is missing or not an object, the result is null.
          int branchAt = key.indexOf( (int) BRANCH_CHAR);
          if (branchAt >= 0) {
            String branchKey = key.substring(0, branchAt);
            JSONObject branch = jObj.optJSONObject(branchKey);
            if (branch != null) {
              obj = getValueForKey(key.substring(branchAt + 1), branch, null);
            }
          } else {
            obj = jObj.opt(key);
          }
        } catch (Exception e) {
          Logger.logE(TAG, "Error in parsing value for key " + key, e);
        }
      }
      return obj;
    }
  }

  protected Date parseDateFast(String dateString) {
    Date d = null;
    // A missing date string is not a failure and is not counted. Only a fast-parser miss
    // increments the counter before falling back to SimpleDateFormat.
    if(dateString == null) {
      d = null;
    } else if(mFastDateParser != null) {
      d = mFastDateParser.parse(dateString);
      if (d == null) {
        mFastDateParserFailureCount++;
        d = parseDateSlow(dateString);
      }
    } else {
      d = parseDateSlow(dateString);
    }
    return d;
  }
  
  /**
   * Parse Date in a lower-performance method that uses SimpleDateFormat instead of FastDateParser
   * 
   * @param dateString
   * @return
   */
  protected Date parseDateSlow(String dateString) {
    Date d = null;
    if (dateString != null) {
      // Created lazily on first use. If creation fails it stays null, and every later call retries
      // and logs again. SimpleDateFormat is not thread-safe, so one parser instance must not be
      // used from several threads at once.
      if (mSlowDateParser == null) {
        final String dateFormat = (String) mConf.get(ConfigKey.DATEFORMAT);
        final Locale locale = (Locale) mConf.get(ConfigKey.LOCALE);
        if (locale != null && dateFormat != null) {
          try {
            Logger.logW(TAG, "Initializing SLOW date parser: "+dateString);
            // De facto initialization of the parser
            mSlowDateParser = new SimpleDateFormat(dateFormat, locale);
          } catch (IllegalArgumentException e) {
            Logger.logE(TAG, "Failed to initialize SLOW date parser, invalid format string: "+dateFormat, e);
          }
        }
      }
      if (mSlowDateParser != null) {
        try {
          d = mSlowDateParser.parse(dateString);
        } catch(ParseException e) {
          Logger.logE(TAG, "Failed to parse date SLOW, parsing error from "+dateString, e);
        }
      } else {
        Logger.logE(TAG, "Could not parse date SLOW, format not properly defined");
      }
    }
    
    return d;
  }
}
