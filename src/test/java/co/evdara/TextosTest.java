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
        assertEquals("cancion pequena", Textos.nt("canción pequeña"));
        assertEquals("", Textos.nt(null));
        assertEquals("Ano 2024 Si_-", Textos.sanitizeName("Año 2024: ¡Sí!_-/"));
        assertEquals("", Textos.sanitizeName(null));
        assertEquals("a+b%26c%3D%C3%B1", Textos.tu("a b&c=ñ"));
        assertEquals("", Textos.tu(null));
    }

    @Test
    public void selectionIsClampedToTheText() {
        EditText text = new EditText(RuntimeEnvironment.getApplication());
        text.setText("hola");
        Textos.ste(text, -2, 10);
        assertEquals(0, text.getSelectionStart());
        assertEquals(4, text.getSelectionEnd());
        assertEquals("hola", text.getText().toString());
    }

    @Test
    public void numbersParseOrFallBack() {
        assertEquals(12, Textos.ci(" 12 ", 0));
        assertEquals(-1, Textos.ci("doce", -1));
        assertEquals(-1, Textos.ci(null, -1));
        assertArrayEquals(new int[]{1, 9, 3}, Textos.cli(new String[]{"1", "x", "3"}, 9));
        assertArrayEquals(new int[]{}, Textos.cli(null, 9));
        assertEquals(2.5f, Textos.cf("2.5", 0), 0);
        assertArrayEquals(new float[]{0.5f, 7f}, Textos.clf(new String[]{"0.5", "-"}, 7), 0);
        assertArrayEquals(new float[]{}, Textos.clf(new String[]{}, 7), 0);
        assertEquals("1, 2, 3", Textos.tli(new int[]{1, 2, 3}, ", "));
        assertEquals("12", Textos.tli(new int[]{1, 2}, null));
        assertEquals("", Textos.tli(null, ","));
    }

    @Test
    public void digestsAndChecks() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Textos.md5("abc"));
        assertEquals("", Textos.md5(null));
        assertTrue(Textos.ve("ana@example.org"));
        assertFalse(Textos.ve("ana@"));
        assertFalse(Textos.ve(null));
        assertTrue(Textos.an('Z'));
        assertTrue(Textos.an('5'));
        assertFalse(Textos.an('ñ'));
    }
}
