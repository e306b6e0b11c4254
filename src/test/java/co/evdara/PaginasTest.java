/*
 * Robolectric tests for Paginas.JsBridge, the object the page reaches as the JavaScript interface
 * named _ on the pagina WebView. Each test calls bridge methods directly, or from another thread
 * through fromPage, and reads the effect back through shadows: the last script evaluated in the
 * page, the URL loaded, started activities, toasts, permission requests, media players, log lines,
 * and a local media provider. Scripts sent back to the page are compared as exact text, so the
 * expected strings pin their form, including quoting through JSONObject.quote.
 */
package co.evdara;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import co.evdara.pyramidtriangleforecastwinnerlotterynumbers.MainActivity;
import co.evdara.pyramidtriangleforecastwinnerlotterynumbers.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.PatternSyntaxException;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PaginasTest {
    MainActivity activity;
    WebView page;
    Paginas.JsBridge bridge;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        page = activity.findViewById(R.id.pagina);
        // The bridge is fetched from the WebView's shadow where it was registered as _; the cast
        // fails if something else is registered there.
        bridge = (Paginas.JsBridge) shadowOf(page).getJavascriptInterface("_");
    }

    /** Calls the bridge from another thread, as the page does, while the main looper runs. */
    void fromPage(Runnable call) {
        // The call runs on its own thread while this thread keeps idling the main looper, so any
        // work the call posts to the main thread runs and the call can finish.
        Thread t = new Thread(call);
        t.start();
        while (t.isAlive()) shadowOf(Looper.getMainLooper()).idle();
        // One more idle runs whatever was posted just before the thread ended.
        shadowOf(Looper.getMainLooper()).idle();
    }

    String lastScript() {
        // Script most recently passed to evaluateJavascript on the page, as the shadow recorded
        // it.
        return shadowOf(page).getLastEvaluatedJavascript();
    }

    @Test
    public void consoleReachesTheHandlerAndTheMatchingFunctions() {
        WebChromeClient chrome = shadowOf(page).getWebChromeClient();
        ConsoleMessage message = new ConsoleMessage("hola", "index.html", 3, ConsoleMessage.MessageLevel.LOG);
        String text = "LOG/pg1/ln3:\tindex.html\thola";
        // With hrc set, every console message is passed to the page function it names, the text
        // quoted as a JavaScript string.
        bridge.set("hrc", "consola");
        chrome.onConsoleMessage(message);
        assertEquals("consola(" + JSONObject.quote(text) + ")", lastScript());
        // on ties a regex to a function; this message matches ln3.*hola$, so atrapa receives it
        // and is the last script run, while adios matches nothing.
        bridge.on("ln3.*hola$", "atrapa");
        bridge.on("adios", "nunca");
        chrome.onConsoleMessage(message);
        assertEquals("atrapa(" + JSONObject.quote(text) + ")", lastScript());
        // off removes a pattern by its exact text, after which the message ends at consola again.
        bridge.off("ln3.*hola$");
        // An invalid regex throws from on itself, so patterns are compiled when registered.
        assertThrows(PatternSyntaxException.class, () -> bridge.on("(", "mal"));
        chrome.onConsoleMessage(message);
        assertTrue(lastScript().startsWith("consola("));

        // An alert becomes a console.log of ALERT: followed by its text.
        chrome.onJsAlert(page, "file:///index.html", "cuidado", null);
        assertEquals("console.log(\"ALERT: cuidado\")", lastScript());
        // Each finished page load logs its URL to the page console.
        shadowOf(page).getWebViewClient().onPageFinished(page, "about:blank");
        assertEquals("console.log(\"URL: about:blank\")", lastScript());
        bridge.log("hola");
        assertEquals("console.log(\"hola\")", lastScript());
        // help prints the list of bridge methods to the console, starting with _.help().
        bridge.help();
        assertTrue(lastScript().startsWith("console.log(\"JavaScript Interface methods: _.help()"));
    }

    @Test
    public void variablesToastAndScript() {
        // Variables are strings held by the bridge; an unknown name reads as empty.
        bridge.set("color", "rojo");
        assertEquals("rojo", bridge.get("color"));
        assertEquals("", bridge.get("ninguna"));
        Mensajes.toast = null;
        // show is called off the main thread, as the page calls it, and the toast is read once
        // fromPage has idled the looper.
        fromPage(() -> bridge.show("hola"));
        assertEquals("hola", ShadowToast.getTextOfLatestToast());
        // act evaluates its argument in the page unchanged.
        bridge.act("f(1)");
        assertEquals("f(1)", lastScript());
        // quote returns a JavaScript string literal, so di "hola" gains outer quotes and has its
        // inner quotes escaped.
        assertEquals("\"di \\\"hola\\\"\"", bridge.quote("di \"hola\""));
    }

    @Test
    public void pages() {
        // open loads the address into the current page's WebView.
        bridge.open("file:///a.html");
        assertEquals("file:///a.html", page.getUrl());
        // With two history entries pushed, reopen(-1) goes back to a.html and reopen(1) forward to
        // b.html.
        shadowOf(page).pushEntryToHistory("file:///a.html");
        shadowOf(page).pushEntryToHistory("file:///b.html");
        bridge.reopen(-1);
        assertEquals("file:///a.html", page.getUrl());
        bridge.reopen(1);
        assertEquals("file:///b.html", page.getUrl());
        // reload makes the page reload itself through a script.
        bridge.reload();
        assertEquals("window.location.reload(true)", lastScript());
        // agent sets a user agent by preset name, and the firefox preset carries Firefox/33.0.
        bridge.agent("firefox");
        assertTrue(page.getSettings().getUserAgentString().contains("Firefox/33.0"));
        // forget clears both the cache and the history of the page.
        bridge.forget();
        assertTrue(shadowOf(page).wasClearCacheCalled());
        assertTrue(shadowOf(page).wasClearHistoryCalled());
        // scroll only has to run without throwing here.
        bridge.scroll("bottom");

        // After add(1) there are 2 pages and page 1 is still current.
        bridge.add(1);
        assertEquals(2, bridge.count());
        assertEquals(1, bridge.page());
        // select makes page 2 current.
        bridge.select(2);
        assertEquals(2, bridge.page());
        // A position past the end does not fail: there are now 3 pages and page 3 is current.
        bridge.add(9);
        assertEquals(3, bridge.count());
        assertEquals(3, bridge.page());
        // With page 2 current, closing page 1 leaves 2 pages with page 1 current.
        bridge.select(2);
        bridge.close(1);
        assertEquals(2, bridge.count());
        assertEquals(1, bridge.page());
        // Closing page 2 leaves one page, and that is the pagina WebView, which then loads c.html.
        bridge.close(2);
        bridge.open("file:///c.html");
        assertEquals("file:///c.html", page.getUrl());
        // With one page left, close(-1) keeps the count at 1, and after it open no longer reaches
        // this WebView, which still shows c.html.
        fromPage(() -> bridge.close(-1));
        assertEquals(1, bridge.count());
        bridge.open("file:///d.html");
        assertEquals("file:///c.html", page.getUrl());
    }
    @Test
    public void browseAndSendStartTheirActivities() {
        // browse starts an ACTION_VIEW intent with the address as data, the same intent
        // Navegacion.openUrl starts.
        bridge.browse("https://example.org/a");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/a", view.getDataString());

        // send starts a chooser wrapping a mail intent, with the two addresses split at the comma
        // and space.
        bridge.send("ana@example.org, luis@example.org", "Asunto", "Texto");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"ana@example.org", "luis@example.org"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Asunto", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Texto", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void filesSaveLoadAndExist() {
        String path = activity.getFilesDir() + "/notas/a.txt";
        assertFalse(bridge.exists(path));
        // save creates the missing notas folder, and load returns the text exactly as written.
        bridge.save(path, "uno\ndos");
        assertTrue(bridge.exists(path));
        assertEquals("uno\ndos", bridge.load(path));
    }

    @Test
    public void grantRequestsPermissionsAndOpensTheSettingsForWriteSettings() {
        // An ordinary runtime permission goes to the activity's permission request.
        bridge.grant("android.permission.CAMERA");
        assertArrayEquals(new String[]{"android.permission.CAMERA"},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // As the page hands it over: a string of its own, not the interned constant
        while (shadowOf(activity).getNextStartedActivity() != null) ;
        // Activities started so far are drained first; with the WRITE_SETTINGS app-op errored,
        // grant has to open the MANAGE_WRITE_SETTINGS screen, since that permission is granted
        // there and not through a request.
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        bridge.grant(new String("android.permission.WRITE_SETTINGS"));
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void playStartsThePlayer() {
        String path = activity.getFilesDir() + "/tono.mp3";
        // Robolectric's player only prepares sources it has media info for, so the path is
        // registered with a 1000 ms duration and no preparation delay, and the listener collects
        // each player created.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        bridge.play(path);
        // The first player the bridge created is already playing after the single play call.
        assertTrue(players.get(0).isPlaying());
    }

    @Test
    public void captureGivesThePageAsPng() {
        // The page has no size yet, so the capture fails and comes back as an empty string.
        assertEquals("", bridge.capture());
        // Setting right and bottom gives the view a 120 by 80 size without a layout pass.
        page.setRight(120);
        page.setBottom(80);
        String capture = bridge.capture();
        assertTrue(capture.startsWith("data:image/png;base64,"));
        // The part after the comma is base64 PNG, and decoding it must give an image 120 pixels
        // wide.
        byte[] png = Base64.decode(capture.substring(capture.indexOf(',') + 1), Base64.DEFAULT);
        assertEquals(120, BitmapFactory.decodeByteArray(png, 0, png.length).getWidth());
    }

    /** Stands in for the device's media provider, the host's part. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Every insert is kept so the test can read the values the bridge stored.
         */
        List<ContentValues> inserted = new ArrayList<>();
        /**
         * When set, insert returns null, the way a provider reports failure.
         */
        boolean refuses;

        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) {
            if (refuses) return null;
            inserted.add(values);
            // The returned URI is the given one with the insert count appended, so the first
            // insert ends in /1.
            return ContentUris.withAppendedId(uri, inserted.size());
        }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void ringtoneInsertsTheFileAndMakesItTheRingtone() throws Exception {
        // The provider is registered under the authority media, so the bridge's MediaStore inserts
        // land here.
        MediaProvider media = Robolectric.setupContentProvider(MediaProvider.class, "media");
        File tone = new File(activity.getFilesDir(), "tono.mp3");
        // The file does not exist yet, so ringtone returns false.
        assertFalse(bridge.ringtone(tone.getPath(), ""));
        Archivos.writeText(tone.getPath(), "ID3");
        media.refuses = true;
        // With the insert refused, ringtone returns false and the system ringtone stays unset.
        assertFalse(bridge.ringtone(tone.getPath(), ""));
        assertEquals(null, Settings.System.getString(activity.getContentResolver(), Settings.System.RINGTONE));
        media.refuses = false;
        assertTrue(bridge.ringtone(tone.getPath(), ""));
        // The stored row has mime_type audio/mp3, and the URI the insert returned becomes the
        // system ringtone.
        assertEquals("audio/mp3", media.inserted.get(0).getAsString("mime_type"));
        assertEquals("content://media/internal/audio/media/1",
                Settings.System.getString(activity.getContentResolver(), Settings.System.RINGTONE));
    }
    @Test
    public void callRunsTheRegisteredJavaFunctions() {
        // call dispatches by name to functions the activity registered: ia answers 1, and an
        // unknown name gives an empty string.
        assertEquals("1", bridge.call("ia", ""));
        assertEquals("", bridge.call("zz", ""));
    }

    @Test
    public void adsShowAndHideByMode() {
        View top = activity.findViewById(R.id.startapp1), bottom = activity.findViewById(R.id.startapp2);
        // The top banner view starts hidden.
        assertEquals(View.GONE, top.getVisibility());
        // ma with rta and with rtb shows the top and bottom views; oa with rta then hides only the
        // top one.
        bridge.call("ma", "rta");
        bridge.call("ma", "rtb");
        assertEquals(View.VISIBLE, top.getVisibility());
        assertEquals(View.VISIBLE, bottom.getVisibility());
        bridge.call("oa", "rta");
        assertEquals(View.GONE, top.getVisibility());
        assertEquals(View.VISIBLE, bottom.getVisibility());

        String[] modes = {"pt", "pg", "mr", "vd", "vdr", "zz"};
        // Every mode, even the unknown zz, answers 1 and logs one showAd line under the StartAppAd
        // tag, with zz logged as AUTOMATIC.
        for (String mode : modes) assertEquals("1", bridge.call("ma", mode));
        List<String> shown = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("StartAppAd")) shown.add(item.msg);
        assertEquals(Arrays.asList("showAd", "showAd FULLPAGE", "showAd OFFERWALL", "showAd VIDEO",
                "showAd REWARDED_VIDEO", "showAd AUTOMATIC"), shown);
    }

    @Test
    public void shareGoesToTheChosenNetwork() {
        // Without rs the share goes to the system chooser, with the message and link joined by a
        // space and the image URI as the stream.
        bridge.call("c", "{\"m\": \"Mis números\", \"r\": \"https://example.org/n\", \"ri\": \"content://fotos/1\"}");
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Mis números https://example.org/n", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Uri.parse("content://fotos/1"), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // With rs set to tt, a share page is opened whose url and text parameters are
        // percent-encoded, colons and slashes included.
        bridge.call("c", "{\"m\": \"Hola\", \"r\": \"https://example.org/n\", \"rs\": \"tt\"}");
        assertEquals("https://twitter.com/intent/tweet?url=https%3A%2F%2Fexample.org%2Fn&text=Hola",
                shadowOf(activity).getNextStartedActivity().getDataString());
        // rs em gives a mailto: intent, and since r is missing the text is the message alone.
        bridge.call("c", "{\"m\": \"Hola\", \"rs\": \"em\"}");
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals("mailto:", mail.getDataString());
        assertEquals("Hola", mail.getStringExtra(Intent.EXTRA_TEXT));
    }
}
