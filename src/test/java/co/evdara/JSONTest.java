/*
 * Tests that the JSON helpers never throw: bad text, a missing key, a value of the wrong type or
 * an index out of range all yield an empty object or array, or the given default.
 */
package co.evdara;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JSONTest {

    @Test
    public void parseGivesAnEmptyObjectForBadText() {
        assertEquals(0, JSON.parse(null).length());
        // Malformed text gives an empty object rather than an exception.
        assertEquals(0, JSON.parse("{vs:").length());
        assertEquals(2, JSON.parse("{\"vs\": 2, \"rp\": \"/a.zip\"}").length());
    }

    @Test
    public void gettersFallBackOnMissingKeysAndWrongTypes() {
        JSONObject json = JSON.parse("{\"vs\": 2, \"l\": [{\"a\": 1}, 5], \"o\": {\"b\": \"c\"}}");
        // A number is read as its text when a string is asked for.
        assertEquals("2", JSON.getStringOr(json, "vs", ""));
        assertEquals("no", JSON.getStringOr(json, "rp", "no"));
        JSONArray list = JSON.getArrayOr(json, "l");
        assertEquals(2, list.length());
        assertEquals(0, JSON.getArrayOr(json, "vs").length());
        assertEquals("c", JSON.getStringOr(JSON.getObjectOr(json, "o"), "b", ""));
        assertEquals(0, JSON.getObjectOr(json, "l").length());
        assertEquals(1, JSON.getObjectAt(list, 0).length());
        // Index 1 holds 5, not an object, and index 5 is past the end; both give an empty object.
        assertEquals(0, JSON.getObjectAt(list, 1).length());
        assertEquals(0, JSON.getObjectAt(list, 5).length());
    }
}
