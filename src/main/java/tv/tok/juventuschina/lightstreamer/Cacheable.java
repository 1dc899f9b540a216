/*
 * Defines the contract for objects that store themselves as JSON, plus static helpers that write
 * and read their fields. A writer stamps a version with putVersion and then puts each field. A
 * reader calls checkVersion first and then reads each field; an absent key gives zero, false or
 * null. Nested arrays of Cacheable objects are written by having each element fill its own fresh
 * JSONObject. They are read back through a CacheableCreator that the element class exposes as a
 * static CACHEABLE_CREATOR field, found by reflection.
 */
package tv.tok.juventuschina.lightstreamer;

import java.lang.reflect.Field;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

interface Cacheable {
  /**
   * Implementations fill an object the caller supplies, so the caller decides whether it becomes a
   * file, an array element or a nested value.
   */
  void writeToJson(JSONObject json) throws JSONException;


  static class JsonFields {

    static void putVersion(JSONObject json, int version) throws JSONException {
      json.put("_version", version);
    }


    /**
     * Both a missing key and a different number raise JSONException before any field is read; for
     * example, data stamped 1 and read with an expected version of 2 is rejected.
     */
    static void checkVersion(JSONObject json, int version) throws JSONException {
      if (!json.has("_version")) {
        throw new JSONException("missing _version property");
      }
      if (json.getInt("_version") != version) {
        throw new JSONException("incompatible version");
      }
    }


    static void putInt(JSONObject json, String name, int value) throws JSONException {
      json.put(name, value);
    }


    static void putLong(JSONObject json, String name, long value) throws JSONException {
      json.put(name, value);
    }


    static void putBoolean(JSONObject json, String name, boolean value) throws JSONException {
      json.put(name, value);
    }


    /**
     * Null is skipped rather than stored, so the key stays absent and getString returns null for
     * it, which keeps null intact across a round trip.
     */
    static void putString(JSONObject json, String name, String value) throws JSONException {
      if (value != null) {
        json.put(name, value);
      }
    }


    /**
     * Stored as epoch milliseconds from getTime; getDate rebuilds the Date from that number.
     */
    static void putDate(JSONObject json, String name, Date value) throws JSONException {
      if (value != null) {
        json.put(name, value.getTime());
      }
    }


    /**
     * A null array writes no key, which getEntries reads back as null; an empty array writes an
     * empty JSON array, which reads back as a zero-length array.
     */
    static void putEntries(JSONObject json, String name, Cacheable[] entries) throws JSONException {
      if (entries != null) {
        JSONArray jsonEntries = new JSONArray();

        for (Cacheable entry : entries) {
          JSONObject jsonEntry = new JSONObject();
          entry.writeToJson(jsonEntry);
          jsonEntries.put(jsonEntry);
        }

        json.put(name, jsonEntries);
      }
    }


    static void putStrings(JSONObject json, String name, String[] values) throws JSONException {
      if (values != null) {
        JSONArray jsonValues = new JSONArray();

        for (String value : values) {
          jsonValues.put(value);
        }

        json.put(name, jsonValues);
      }
    }


    /**
     * An absent key gives 0, but a present key whose value is not numeric still throws
     * JSONException.
     */
    static int getInt(JSONObject json, String name) throws JSONException {
      return json.has(name) ? json.getInt(name) : 0;
    }


    static long getLong(JSONObject json, String name) throws JSONException {
      return json.has(name) ? json.getLong(name) : 0L;
    }


    static boolean getBoolean(JSONObject json, String name) throws JSONException {
      return json.has(name) ? json.getBoolean(name) : false;
    }


    static String getString(JSONObject json, String name) throws JSONException {
      return json.has(name) ? json.getString(name) : null;
    }


    static Date getDate(JSONObject json, String name) throws JSONException {
      return json.has(name) ? new Date(json.getLong(name)) : null;
    }


    static String[] getStrings(JSONObject json, String name) throws JSONException {
      String[] values = null;

      if (json.has(name)) {
        JSONArray jsonValues = json.getJSONArray(name);
        int count = jsonValues.length();

        values = new String[count];

        for (int ind = 0; ind < count; ind++) {
          values[ind] = jsonValues.getString(ind);
        }
      }

      return values;
    }


    static <T extends Cacheable> T[] getEntries(JSONObject json, String name, Class<T> entryClass)
      throws JSONException {
      T[] entries = null;

      if (json.has(name)) {
        @SuppressWarnings("unchecked")
        Cacheable.CacheableCreator<T> creator = Cacheable.CacheableCreator.creatorFor(entryClass);

        JSONArray jsonEntries = json.getJSONArray(name);
        int count = jsonEntries.length();

        // A generic array of T cannot be allocated directly, so the creator supplies one of the
        // concrete element type and also builds each element.
        entries = creator.createArray(count);

        for (int ind = 0; ind < count; ind++) {
          JSONObject jsonEntry = jsonEntries.getJSONObject(ind);
          entries[ind] = creator.create(jsonEntry);
        }
      }

      return entries;
    }
  }


  /**
   * Element classes supply a subclass instance so generic code can allocate typed arrays and build
   * objects from JSON without knowing the concrete class.
   */
  abstract static class CacheableCreator<T extends Cacheable> {

    // looks up the class's static CACHEABLE_CREATOR field by reflection
    @SuppressWarnings("unchecked")
    static <T> CacheableCreator creatorFor(Class<T> cls) {
      try {
        // getDeclaredField finds only a field declared by cls itself, not an inherited one, and
        // get(null) reads it as a static field; any failure is rethrown as an unchecked
        // RuntimeException rather than a JSONException.
        Field field = cls.getDeclaredField("CACHEABLE_CREATOR");
        return (CacheableCreator) field.get(null);
      } catch (Exception exc) {
        throw new RuntimeException(exc);
      }
    }


    abstract T create(JSONObject json) throws JSONException;


    abstract T[] createArray(int count);
  }
}
