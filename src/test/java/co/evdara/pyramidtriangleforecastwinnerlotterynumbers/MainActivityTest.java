/*
 * Robolectric tests for how MainActivity installs and updates its web package. On start, the
 * activity unpacks the bundled package into aplicacion under the app's external files folder,
 * records its version in a version file, and loads html/index.html into the pagina WebView. A zip
 * left there as paquete replaces the page at the next start, and a recorded version below the
 * bundled one brings the bundle back. One test serves a newer zip over HTTP and lets the main
 * looper run what the download posts. Disk state carries over between start() calls within a test.
 */
package co.evdara.pyramidtriangleforecastwinnerlotterynumbers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import co.evdara.Archivos;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import updateserver.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String APP_ID = "co.evdara.pyramidtriangleforecastwinnerlotterynumbers";

    /**
     * A loopback port these tests never serve, so update checks in tests without a server find
     * nothing.
     */
    String baseUrl = "http://127.0.0.1:9";

    MainActivity start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        // baseUrl is set on the built activity before setup, so the create and resume steps
        // already see the test's address.
        controller.get().baseUrl = baseUrl;
        return controller.setup().get();
    }

    static String appDir(MainActivity activity) {
        // The install folder lives under the app-named folder in the external files dir and
        // outlives each activity.
        return activity.getExternalFilesDir(null) + "/Pyramid Triangle Forecast Winner Lottery Numbers/aplicacion";
    }

    static String loaded(MainActivity activity) {
        // URL of the last loadUrl on the pagina WebView.
        return shadowOf((WebView) activity.findViewById(R.id.pagina)).getLastLoadedUrl();
    }

    /**
     * Writes a zip holding a single index.html with the given text, the same layout as the
     * packages the app installs.
     */
    static void zip(File file, String index) throws Exception {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            out.putNextEntry(new ZipEntry("index.html"));
            out.write(index.getBytes("UTF-8"));
        }
    }

    /** Lets the main looper run what the background downloads post, until done or the time is up. */
    static void runPosts(long millis, BooleanSupplier done) throws InterruptedException {
        // Polls every 50 ms, idling the main looper and then checking done, until millis pass; it
        // returns without failing on timeout, leaving the caller's asserts to report.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
        }
    }

    @Test
    public void startUnpacksTheBundledPackageAndLoadsIt() {
        MainActivity activity = start();
        String app = appDir(activity);
        // A first start unpacks the bundle and records its version as 1.
        assertTrue(new File(app + "/html/index.html").isFile());
        assertEquals("1", Archivos.readText(app + "/version"));
        assertEquals("file://" + app + "/html/index.html", loaded(activity));
        // The start also hands the page its index path and folder, the package name, 1008, the app
        // title and baseUrl as variables.
        assertEquals(app + "/html/index.html", activity.pages.getVariable("rpg"));
        assertEquals(app + "/html", activity.pages.getVariable("rpg0"));
        assertEquals(APP_ID, activity.pages.getVariable("ap"));
        assertEquals("1008", activity.pages.getVariable("vs"));
        assertEquals("Pyramid Triangle Forecast Winner Lottery Numbers", activity.pages.getVariable("nb"));
        assertEquals(baseUrl, activity.pages.getVariable("rs"));
    }

    @Test
    public void downloadedPackageReplacesThePageAndANewerBundleReplacesThat() throws Exception {
        String app = appDir(start());
        // Leaving a zip named paquete and recording version 2 mimics a finished download.
        zip(new File(app + "/paquete"), "v2");
        Archivos.writeText(app + "/version", "2");

        // The next start unpacks paquete over html, deletes it, and loads the new index.
        MainActivity second = start();
        assertEquals("v2", Archivos.readText(app + "/html/index.html"));
        assertFalse(new File(app + "/paquete").exists());
        assertEquals("file://" + app + "/html/index.html", loaded(second));

        // A recorded version below the bundled one (1) gives the bundled package back
        Archivos.writeText(app + "/version", "0");
        start();
        // The bundled index is recognised by its <html> tag, unlike the downloaded v2.
        assertTrue(Archivos.readText(app + "/html/index.html").contains("<html>"));
        assertEquals("1", Archivos.readText(app + "/version"));
    }

    @Test
    public void backKeyRunsThePageHandlersAndLeavesOnlyWithSv() {
        MainActivity activity = start();
        WebView page = activity.findViewById(R.id.pagina);
        // These name the page functions the back key calls; an empty sv keeps the activity open.
        activity.pages.setVariable("hvt", "atras");
        activity.pages.setVariable("hsl", "salir");
        activity.pages.setVariable("sv", "");
        // With sv empty, back only runs atras() in the page.
        activity.onBackPressed();
        assertEquals("atras()", shadowOf(page).getLastEvaluatedJavascript());
        assertFalse(activity.isFinishing());

        activity.pages.setVariable("sv", "1");
        // With sv set to 1, back runs salir(), logs onBackPressed under StartAppAd and finishes
        // the activity.
        activity.onBackPressed();
        assertEquals("salir()", shadowOf(page).getLastEvaluatedJavascript());
        assertEquals("onBackPressed", ShadowLog.getLogsForTag("StartAppAd").get(0).msg);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void updateCheckDownloadsANewerPackageForTheNextStart() throws Exception {
        File folder = Files.createTempDirectory("paquetes").toFile();
        new File(folder, APP_ID).mkdirs();
        File newer = new File(folder, APP_ID + "/2.zip");
        zip(newer, "v2");
        // Port 0 lets the system choose a free port, which is read back into baseUrl before the
        // activity starts.
        HttpServer server = UpdateServer.start(0, folder);
        try {
            baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
            MainActivity activity = start();
            String app = appDir(activity);
            // With the page in use gone, the finished download closes the app
            Archivos.deleteFile(app + "/html");
            // Advancing the main looper 10 seconds runs anything scheduled in that time; runPosts
            // then waits for the download thread's posts.
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS);
            runPosts(10000, () -> Archivos.readText(app + "/version").equals("2"));
            assertEquals("2", Archivos.readText(app + "/version"));
            // The saved paquete is byte for byte the served 2.zip.
            assertArrayEquals(Files.readAllBytes(newer.toPath()), Files.readAllBytes(new File(app + "/paquete").toPath()));
            assertTrue(activity.isFinishing());

            // The next start installs paquete, so the page now shows v2.
            MainActivity second = start();
            assertEquals("file://" + app + "/html/index.html", loaded(second));
            assertEquals("v2", Archivos.readText(app + "/html/index.html"));

            // Version 2 is in use now: nothing newer is fetched
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS);
            // Waiting 2 seconds with nothing to stop early gives a download the chance to appear;
            // none must.
            runPosts(2000, () -> false);
            assertFalse(new File(app + "/paquete").exists());
        } finally {
            // stop(0) closes the server without waiting for open exchanges.
            server.stop(0);
        }
    }
}
