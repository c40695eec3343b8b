package com.fentetec.mobile.sdk.model

import androidx.annotation.Keep
import com.fentetec.mobile.sdk.internal.notification.ArrayValue
import com.fentetec.mobile.sdk.internal.notification.AttributeValue
import com.fentetec.mobile.sdk.internal.notification.DateValue
import com.fentetec.mobile.sdk.internal.notification.ScalarValue
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.ArrayList
import java.util.Date
import java.util.HashMap

/**
 * An AttributeMap encapsulates key/value pairs.
 */
class AttributeMap {

  /**
   * Every put replaces whatever was stored under the key, whatever its type.
   */
  internal val attributes: HashMap<String, AttributeValue> = HashMap()

  /**
   * Retrieve  the merge rule to apply to this map.
   * @return the merge rule (RULE_UPDATE if not previously set)
   */
  var mergeRules: Int = RULE_UPDATE
    set(mergeRule) {
      // Only the two companion constants are accepted; any other value throws and keeps the
      // previous rule.
      if (mergeRule != RULE_REPLACE && mergeRule != RULE_UPDATE) {
        throw IllegalArgumentException("Merge Rule must be RULE_UPDATE or RULE_REPLACE")
      }
      field = mergeRule
    }

  /**
   * Internal constructor which should not be accessed by any code that is external to the SDK.
   */
  internal constructor(jsonAttributes: JSONObject?) : this() {
    // A null JSON object leaves the map empty.
    jsonAttributes ?: return

    val keys = jsonAttributes.keys()
    while (keys.hasNext()) {
      val key = keys.next()
      try {
        // JSONObject.NULL, nested objects and other types match no branch and are skipped without
        // an error.
        val value = jsonAttributes.get(key)
        when (value) {
          is String -> {
            putString(key, value)
          }
          is Int, is Long -> {
            // Long values are narrowed to Int, so anything outside the Int range wraps: 3000000000
            // is stored as -1294967296.
            putInt(key, (value as Number).toInt())
          }
          is Float, is Double -> {
            // Doubles are narrowed to Float, so a value like 0.1 keeps only about seven
            // significant digits.
            putFloat(key, (value as Number).toFloat())
          }
          is Boolean -> {
            putBoolean(key, value)
          }
          is JSONArray -> {
            // putJsonArray reads element 0 to choose the element type, so empty arrays are never
            // stored.
            if (value.length() > 0) {
              putJsonArray(key, value)
            }
          }
        }
      } catch (e: JSONException) {
        // Values that can't be read are skipped
      }
    }
  }

  /**
   * Creates an empty map.
   */
  constructor() { }

  // The type of the first element decides how the whole array is read
  private fun putJsonArray(key: String, array: JSONArray): Unit = with(array[0]) {
    // Only String, number and Boolean first elements are handled; arrays starting with null, an
    // object or a nested array are dropped without storing anything.
    when (this) {
      is String -> {
        val stringArray = ArrayList<String>()
        for (i in 0 until array.length()) {
          // getString also accepts later numbers and booleans and stores their text, so a mixed
          // array that starts with a String is kept whole.
          stringArray.add(array.getString(i))
        }
        putStringArray(key, stringArray)
      }
      is Int, is Long -> {
        val intArray = ArrayList<Int>()
        for (i in 0 until array.length()) {
          // A later element that cannot be read as an int throws JSONException, which the
          // constructor catches, so the whole key is skipped rather than stored partly.
          intArray.add(array.getInt(i))
        }
        putIntArray(key, intArray)
      }
      is Float, is Double -> {
        val floatArray = ArrayList<Float>()
        for (i in 0 until array.length()) {
          // Every element is read as a double first, so integers later in the array become floats,
          // e.g. 2 is stored as 2.0.
          floatArray.add(array.getDouble(i).toFloat())
        }
        putFloatArray(key, floatArray)
      }
      is Boolean -> {
        val booleanArray = ArrayList<Boolean>()
        for (i in 0 until array.length()) {
          booleanArray.add(array.getBoolean(i))
        }
        putBooleanArray(key, booleanArray)
      }
    }
  }

  /**
   * Removes all key value pairs from the map.
   */
  fun clear() {
    attributes.clear()
  }

  /**
   * Returns true if this map contains the specified attribute name.
   * @return true if a attribute with the name specified by
   * [attributeName][key]
   * is present in the map
   */
  fun containsKey(key: String?): Boolean = attributes.containsKey(key)

  /**
   * Get the [Object][Any] associated with a key.
   * @param key String attribute key.
   * @return The [Object][Any] or null if there is no matching key.
   */
  fun get(key: String): Any? = attributes[key]?.value

  /**
   * Get a [Boolean] value from this map.
   * @param key      String attribute key
   * @param defValue Boolean value to return if there is not value already in the map stored under
   * the [key]
   * @return A Boolean value or [defValue] if there is no boolean stored in the map under
   * [key].
   */
  fun getBoolean(key: String, defValue: Boolean): Boolean = with(attributes[key]?.value) {
    // Typed getters never convert between types: a key stored with putInt returns defValue from
    // getFloat.
    if (this is Boolean) this else defValue
  }

  /**
   * Get a [Boolean] array from this map.
   * @param key String attribute key
   * @return A Boolean array or null if there is no Boolean array in the map under
   * [key].
   */
  fun getBooleanArray(key: String): ArrayList<Boolean>? = with(attributes[key]?.value) {
    // Returns a new list holding only the Boolean elements, so an array of another type yields an
    // empty list, not null; changing the result does not change the map.
    if (this is ArrayList<*>) {
      val array = ArrayList<Boolean>()
      this.filterIsInstanceTo<Boolean, ArrayList<Boolean>>(array)
      return array
    }
    return null
  }

  /**
   * Get a [Date] value from this map.
   * @param key String attribute key
   * @return A Date value or null if there is no date stored in the map under
   * [key].
   */
  fun getDate(key: String): Date? = with(attributes[key]?.value) {
    if (this is Date) this else null
  }

  /**
   * Get a [Date] Array from this map.
   * @param key String attribute key
   * @return A Date array or null if there is no date array stored in the map under
   * [key].
   */
  fun getDateArray(key: String): ArrayList<Date>? = with(attributes[key]?.value) {
    // Same filtering as the other array getters: non-Date elements are dropped from the returned
    // copy.
    if (this is ArrayList<*>) {
      val array = ArrayList<Date>()
      this.filterIsInstanceTo<Date, ArrayList<Date>>(array)
      return array
    }
    return null
  }

  /**
   * Get a [Float] value from this map.
   * @param key String attribute key
   * @param defValue Float value to return if there is not value already in the map stored under
   * the [key]
   * @return A Float value or [defValue] if there is no float stored in the map under
   * [key]
   */
  fun getFloat(key: String, defValue: Float): Float = with(attributes[key]?.value) {
    if (this is Float) this else defValue
  }

  /**
   * Get a [Float] array from this map.
   * @param key String attribute key
   * @return A Float array or null if there is no float array stored in the map under
   * [key].
   */
  fun getFloatArray(key: String): ArrayList<Float>? = with(attributes[key]?.value) {
    if (this is ArrayList<*>) {
      val array = ArrayList<Float>()
      this.filterIsInstanceTo<Float, ArrayList<Float>>(array)
      return array
    }
    return null
  }

  /**
   * Get a [Int] value from this map.
   * @param key String attribute key
   * @param defValue Int value to return if there is not value already in the map stored under
   * the [key]
   * @return A Int value or [defValue] if there is no int stored in the map under
   * [key].
   */
  fun getInt(key: String, defValue: Int) : Int = with(attributes[key]?.value) {
    if (this is Int) this else defValue
  }

  /**
   * Get a [Int] array from this map.
   * @param key String attribute key
   * @return An Int array or null if there is no int array stored in the map under
   * [key].
   */
  fun getIntArray(key: String): ArrayList<Int>? = with(attributes[key]?.value) {
    if (this is ArrayList<*>) {
      val array = ArrayList<Int>()
      this.filterIsInstanceTo<Int, ArrayList<Int>>(array)
      return array
    }
    return null
  }

  /**
   * Get a [String] value from this map.
   * @param key String attribute key
   * @return A String value or null if there is no string stored in the map under
   * [key].
   */
  fun getString(key: String) : String? = with(attributes[key]?.value) {
    if (this is String) this else null
  }

  /**
   * Get a [String] array from this map.
   * @param key String attribute key
   * @return A String array or null if there is no string array stored in the map under
   * [key].
   */
  fun getStringArray(key: String): ArrayList<String>? = with(attributes[key]?.value) {
    if (this is ArrayList<*>) {
      val array = ArrayList<String>()
      this.filterIsInstanceTo<String, ArrayList<String>>(array)
      return array
    }
    return null
  }

  /**
   * Returns true if this map contains no key/value pairs.
   * @return true if this map contains no attributes.
   */
  fun isEmpty() = attributes.isEmpty()

  /**
   * Returns a list of all the keys in the attribute map.
   */
  fun keySet() = attributes.keys

  /**
   * Add a boolean to the map.
   * @param key name of the boolean
   * @param value boolean value
   */
  fun putBoolean(key: String, value: Boolean) {
    attributes[key] = ScalarValue("boolean", value)
  }

  /**
   * Add a boolean array to the map.
   * @param key name of the map
   * @param array A Boolean array
   */
  fun putBooleanArray(key: String, array: ArrayList<Boolean>?) {
    attributes[key] = ArrayValue("boolean", array)
  }

  /**
   * Add a date to the map.
   * @param key name of the date
   * @param value A Date value
   */
  fun putDate(key: String, value: Date?) {
    attributes[key] = DateValue(value)
  }

  /**
   * Add a date array to the map.
   * @param key name of the dates
   * @param array An ArrayList of dates.
   */
  fun putDateArray(key: String, array: ArrayList<Date>?) {
    attributes[key] = ArrayValue("date", array)
  }

  /**
   * Add a float to the map.
   * @param key name of the float
   * @param value float value
   */
  fun putFloat(key: String, value: Float) {
    attributes[key] = ScalarValue("float", value)
  }

  /**
   * Add a float array to the map.
   * @param key name of the float array
   * @param array A Float array.
   */
  fun putFloatArray(key: String, array: ArrayList<Float>?) {
    attributes[key] = ArrayValue("float", array)
  }

  /**
   * Add an integer to the map.
   * @param key name of the int
   * @param value int value
   */
  fun putInt(key: String, value: Int) {
    attributes[key] = ScalarValue("integer", value)
  }

  /**
   * Add a integer array to the map.
   * @param key name of the int array
   * @param array A Int array.
   */
  fun putIntArray(key: String, array: ArrayList<Int>?) {
    attributes[key] = ArrayValue("integer", array)
  }

  /**
   * Add an String to the map.
   * @param key name of the String
   * @param value String value
   */
  fun putString(key: String, value: String) {
    attributes[key] = ScalarValue("string", value)
  }

  /**
   * Add a String array to the map.
   * @param key name of the string array
   * @param array A string array.
   */
  fun putStringArray(key: String, array: ArrayList<String>?) {
    attributes[key] = ArrayValue("string", array)
  }

  /**
   * Removes the specified attribute from the map.
   * @param key  The key of the attribute to remove.
   */
  fun remove(key: String) {
    attributes.remove(key)
  }

  /**
   * Returns the number of attributes (key/value pairs) in the map.
   */
  fun size(): Int {
    return attributes.size
  }

  @Keep
  companion object {
    const val RULE_UPDATE = 1
    const val RULE_REPLACE = 2
  }
}
