/*
 * Checks the typed attribute map behind custom attributes. A typed getter returns a value only
 * when the stored entry has that getter's type, and array getters hand back filtered copies. Merge
 * rules accept just two values. A JSONObject is read into typed entries, and values that cannot be
 * read are dropped.
 */
package com.fentetec.mobile.sdk

import com.fentetec.mobile.sdk.model.AttributeMap
import java.util.Date
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AttributeMapTest {
    @Test
    fun typedGettersReturnOnlyTheirOwnTypeAndArraysAreFilteredCopies() {
        val map = AttributeMap()
        map.putInt("n", 3)
        map.putString("s", "x")
        map.putDate("d", Date(5000))
        map.putStringArray("a", arrayListOf("p", "q"))

        assertEquals(3, map.getInt("n", 0))
        // An int entry is not widened, so getFloat falls back to its default of 1.5f.
        assertEquals(1.5f, map.getFloat("n", 1.5f))
        assertEquals(Date(5000), map.getDate("d"))
        assertNull(map.getString("n"))
        assertEquals(arrayListOf("p", "q"), map.getStringArray("a"))
        // Asking a string array for ints filters its elements by type and gives an empty list.
        // Asking a plain int entry for an array gives null.
        assertEquals(arrayListOf<Int>(), map.getIntArray("a"))
        assertNull(map.getIntArray("n"))
        // Clearing the returned list leaves the stored array at two elements, so the getter hands
        // out a copy.
        map.getStringArray("a")!!.clear()
        assertEquals(2, map.getStringArray("a")!!.size)

        // Putting a value under an existing key replaces its type as well, so getInt now returns
        // its default.
        map.putBoolean("n", true)
        assertEquals(true, map.get("n"))
        assertEquals(0, map.getInt("n", 0))
    }

    @Test
    fun onlyTheTwoMergeRulesAreAccepted() {
        val map = AttributeMap()
        map.mergeRules = AttributeMap.RULE_REPLACE
        // Setting 3 throws and leaves RULE_REPLACE in place.
        assertThrows(IllegalArgumentException::class.java) { map.mergeRules = 3 }
        assertEquals(AttributeMap.RULE_REPLACE, map.mergeRules)
    }

    @Test
    fun jsonValuesAreReadByTypeAndUnreadableOnesSkipped() {
        val json = JSONObject(
            """{"long": 3000000000, "double": 0.5, "flag": true, "name": "n", "nothing": null, "object": {},
               "empty": [], "mixed": ["a", 1, true], "floats": [1.5, 2], "badInts": [1, "x"], "nulls": [null]}"""
        )
        val map = AttributeMap(json)

        // 3000000000 is beyond Int range and is narrowed by wrapping: 3000000000 − 4294967296 =
        // −1294967296.
        assertEquals(-1294967296, map.getInt("long", 0))
        assertEquals(0.5f, map.getFloat("double", 0f))
        assertEquals(true, map.getBoolean("flag", false))
        assertEquals("n", map.getString("name"))
        // A mixed array is read as strings, each element turned into its text.
        assertEquals(arrayListOf("a", "1", "true"), map.getStringArray("mixed"))
        // The integer 2 in a float array becomes 2.0f.
        assertEquals(arrayListOf(1.5f, 2.0f), map.getFloatArray("floats"))
        // A null, an object, an empty array, an int array holding a string and an array of nulls
        // are all left out.
        for (key in listOf("nothing", "object", "empty", "badInts", "nulls")) assertFalse(key, map.containsKey(key))
    }
}
