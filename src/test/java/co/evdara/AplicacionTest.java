/*
 * Robolectric tests for the static helpers in Aplicacion, each run after a MainActivity is set up
 * so the helpers have a live activity. Each test drives one helper and reads its effect back
 * through Android services or Robolectric shadows: clipboard text, density scaling, locale codes
 * and names, permission requests, and the app's cache folder.
 */
package co.evdara;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;

import co.evdara.pyramidtriangleforecastwinnerlotterynumbers.MainActivity;

import java.io.File;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class AplicacionTest {
    MainActivity activity;

    @Before
    public void start() {
        // setup() takes the activity through create, start and resume, and every test gets a fresh
        // one.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void clipboardKeepsTheTextAndNullAsEmpty() {
        Aplicacion.copyToClipboard("número 7");
        assertEquals("número 7", Aplicacion.getClipboardText());
        // A null copy reads back as the empty string, as does a clipboard emptied with
        // clearPrimaryClip below.
        Aplicacion.copyToClipboard(null);
        assertEquals("", Aplicacion.getClipboardText());
        activity.getSystemService(ClipboardManager.class).clearPrimaryClip();
        assertEquals("", Aplicacion.getClipboardText());
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void dpAndPxScaleByDensity() {
        // xxhdpi means a density of 3, so 10 dp is 30 px and 30 px is 10 dp.
        assertEquals(30f, Aplicacion.dpToPx(10), 0.001f);
        assertEquals(10f, Aplicacion.pxToDp(30), 0.001f);
    }

    @Test
    public void languageAndCountryAsCodesOrNames() {
        Locale.setDefault(new Locale("es", "CO"));
        assertEquals("es", Aplicacion.getLanguage2(false));
        // Codes come back in lower case, so the country CO reads as co; with true the names come
        // in the default locale's language, here Spanish.
        assertEquals("co", Aplicacion.getCountry2(false));
        assertEquals("español", Aplicacion.getLanguage2(true));
        assertEquals("Colombia", Aplicacion.getCountry2(true));
    }

    @Test
    public void onlyMissingPermissionsAreRequestedInReverseOrder() {
        // Neither permission is granted yet, so both are asked for, and the request lists them
        // last first.
        Aplicacion.requestPermissions(new String[]{"android.permission.CAMERA", "android.permission.RECORD_AUDIO"});
        String[] asked = {"android.permission.RECORD_AUDIO", "android.permission.CAMERA"};
        assertArrayEquals(asked, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        shadowOf(activity.getApplication()).grantPermissions("android.permission.CAMERA");
        // With CAMERA granted nothing is missing, so no new request is made and the last one
        // recorded is still the earlier pair.
        Aplicacion.requestPermissions(new String[]{"android.permission.CAMERA"});
        assertArrayEquals(asked, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void cacheDirIsMadeUnderTheSanitizedAppName() {
        String dir = Aplicacion.getAppDir(false);
        // The folder is named after the app's title, spaces kept, inside the external cache dir,
        // and getAppDir creates it.
        assertEquals(activity.getExternalCacheDir() + "/Pyramid Triangle Forecast Winner Lottery Numbers", dir);
        assertTrue(new File(dir).isDirectory());
    }
}
