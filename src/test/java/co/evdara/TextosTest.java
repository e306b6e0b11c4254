/*
 * Robolectric tests for the Textos string helpers: accent stripping, name sanitizing, URL
 * encoding, clamped EditText selection, number parsing with fallbacks, joining, MD5 hex and simple
 * character checks. Every helper also takes a null or empty input and returns an empty result or
 * the fallback.
 */
package co.evdara;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TextosTest {

    @Test
    public void namesAndUrlsAreCleaned() {
        // Accents and ñ are reduced to their base letters, and null gives an empty string.
        assertEquals("cancion pequena", Textos.stripAccents("canción pequeña"));
        assertEquals("", Textos.stripAccents(null));
        // Accents are stripped, letters, digits, spaces, _ and - are kept, and everything else is
        // dropped, so the colon, ¡, ! and / all disappear.
        assertEquals("Ano 2024 Si_-", Textos.sanitizeName("Año 2024: ¡Sí!_-/"));
        assertEquals("", Textos.sanitizeName(null));
        // In form encoding a space becomes +, & and = are escaped, and ñ is sent as its two UTF-8
        // bytes %C3%B1.
        assertEquals("a+b%26c%3D%C3%B1", Textos.urlEncode("a b&c=ñ"));
        assertEquals("", Textos.urlEncode(null));
    }

    @Test
    public void selectionIsClampedToTheText() {
        EditText text = new EditText(RuntimeEnvironment.getApplication());
        text.setText("hola");
        // -2 clamps to 0 and 10 to the text length 4, and the text itself is left unchanged.
        Textos.setSelection(text, -2, 10);
        assertEquals(0, text.getSelectionStart());
        assertEquals(4, text.getSelectionEnd());
        assertEquals("hola", text.getText().toString());
    }

    @Test
    public void numbersParseOrFallBack() {
        // Spaces around the number are trimmed; text that is not a number, or null, gives the
        // fallback.
        assertEquals(12, Textos.toInt(" 12 ", 0));
        assertEquals(-1, Textos.toInt("doce", -1));
        assertEquals(-1, Textos.toInt(null, -1));
        // Each bad element takes the fallback on its own, so x becomes 9, and a null array gives
        // an empty one.
        assertArrayEquals(new int[]{1, 9, 3}, Textos.toIntArray(new String[]{"1", "x", "3"}, 9));
        assertArrayEquals(new int[]{}, Textos.toIntArray(null, 9));
        assertEquals(2.5f, Textos.toFloat("2.5", 0), 0);
        assertArrayEquals(new float[]{0.5f, 7f}, Textos.toFloatArray(new String[]{"0.5", "-"}, 7), 0);
        assertArrayEquals(new float[]{}, Textos.toFloatArray(new String[]{}, 7), 0);
        assertEquals("1, 2, 3", Textos.joinInts(new int[]{1, 2, 3}, ", "));
        // A null separator joins with nothing in between.
        assertEquals("12", Textos.joinInts(new int[]{1, 2}, null));
        assertEquals("", Textos.joinInts(null, ","));
    }

    @Test
    public void digestsAndChecks() {
        // The digest comes back as 32 lower-case hex characters.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Textos.md5("abc"));
        assertEquals("", Textos.md5(null));
        assertTrue(Textos.isEmail("ana@example.org"));
        assertFalse(Textos.isEmail("ana@"));
        assertFalse(Textos.isEmail(null));
        // Only ASCII letters and digits count, so ñ is not alphanumeric.
        assertTrue(Textos.isAlphanumeric('Z'));
        assertTrue(Textos.isAlphanumeric('5'));
        assertFalse(Textos.isAlphanumeric('ñ'));
    }
}
