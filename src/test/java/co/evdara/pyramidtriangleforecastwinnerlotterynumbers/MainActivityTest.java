package co.evdara.pyramidtriangleforecastwinnerlotterynumbers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import co.evdara.Archivos;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startUnpacksTheBundledPackageAndLoadsIt() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String app = activity.getExternalFilesDir(null) + "/Pyramid Triangle Forecast Winner Lottery Numbers/aplicacion";
        assertTrue(new File(app + "/html/index.html").isFile());
        assertEquals("1", Archivos.readText(app + "/version"));
        WebView page = activity.findViewById(R.id.pagina);
        assertEquals("file://" + app + "/html/index.html", shadowOf(page).getLastLoadedUrl());
        assertEquals(app + "/html/index.html", activity.pages.tv("rpg"));
        assertEquals("co.evdara.pyramidtriangleforecastwinnerlotterynumbers", activity.pages.tv("ap"));
        assertEquals("1008", activity.pages.tv("vs"));
        assertEquals("Pyramid Triangle Forecast Winner Lottery Numbers", activity.pages.tv("nb"));
    }
}
