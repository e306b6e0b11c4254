/*
 * Manages a list of WebViews as numbered pages and exposes them to page scripts through a bridge
 * object named "_" that is injected into every view. Script calls land in JsBridge, which moves to
 * the UI thread for anything that touches a WebView and then calls the outer methods; those
 * methods act on the page at currentIndex. Console messages from every page pass through
 * dispatchConsole, which feeds an optional listener and runs regex-matched script handlers in the
 * main view. The page list, the current index, the variables, the Java functions and the pattern
 * lists all live in this one object and are used from both the bridge thread and the UI thread.
 */
package co.evdara;

import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.Base64;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class Paginas {
    public ConsoleCallback consoleCallback;
    /**
     * Pages in display order. Scripts number them from 1, while Java code indexes them from 0.
     */
    public ArrayList<WebView> webViews = new ArrayList<>();
    /**
     * Zero-based index of the page that navigation, scrolling, user agent, capture and default
     * script execution act on.
     */
    public int currentIndex;
    /**
     * Receives every pattern handler call from dispatchConsole, whichever page produced the
     * message. It stays set even if its page is closed.
     */
    public WebView mainWebView;
    HashMap<String, String> variables = new HashMap<>();
    HashMap<String, JavaFunction> functions = new HashMap<>();
    /**
     * patternSources, patterns and patternFunctions are parallel lists. Entry i of each describes
     * the same registration, so they must always be added to and removed from together.
     */
    ArrayList<String> patternSources = new ArrayList<>();
    ArrayList<Pattern> patterns = new ArrayList<>();
    ArrayList<String> patternFunctions = new ArrayList<>();

    /**
     * Registers the given view as the first page, so it gets the bridge and clients like any added
     * page.
     */
    public Paginas(WebView v) {
        mainWebView = v;
        addWebView(mainWebView, -1);
    }

    public WebView addPage(int index) {
        WebView nv = new WebView(Aplicacion.activity);
        addWebView(nv, index);
        return nv;
    }

    /**
     * An index outside 0..size appends the view; otherwise it is inserted there. Either way the
     * new view becomes current. For example, with 2 pages, index 1 inserts between them and
     * currentIndex becomes 1.
     */
    public void addWebView(final WebView wv, int index) {
        if (wv == null) return;
        if (index < 0 || index > webViews.size()) webViews.add(wv);
        else webViews.add(index, wv);
        currentIndex = webViews.indexOf(wv);
        WebSettings s = wv.getSettings();
        s.setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) s.setMediaPlaybackRequiresUserGesture(false);
        wv.addJavascriptInterface(new JsBridge(), jsName);
        wv.setWebChromeClient(new WebChromeClient() {
            public boolean onConsoleMessage(ConsoleMessage m) {
                // The page number is looked up when each message arrives rather than captured at
                // creation, so it stays correct after pages are inserted or closed. The line is
                // formatted like "LEVEL/pg2/ln14:\tsource\tmessage".
                int p = webViews.indexOf(wv) + 1;
                int l = m.lineNumber();
                String src = m.sourceId();
                if (src == null) src = "";
                dispatchConsole(m.messageLevel().toString()+"/pg"+p+"/ln"+l+":\t"+(src.isEmpty() ? "" : (src + "\t"))+m.message());
                return super.onConsoleMessage(m);
            }

            public boolean onJsAlert(WebView v, String url, String message, JsResult result) {
                // Alerts and finished loads are reported by logging into the current page. Because
                // that logging goes through console.log, these reports also reach dispatchConsole
                // and the pattern handlers.
                logToConsole("ALERT: " + message);
                return super.onJsAlert(v, url, message, result);
            }
        });
        wv.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView v, String url) {
                super.onPageFinished(v, url);
                logToConsole("URL: " + url);
            }
        });
    }

    /**
     * The argument is zero-based: below -1 closes every page, -1 closes the current one, and
     * 0..size-1 closes that page. If the list ends up empty, a fresh page is added; the last step
     * clamps currentIndex back into range.
     */
    public void closePage(int index) {
        if (index < -1 ) webViews.clear();
        else if (index < 0) webViews.remove(currentIndex);
        else if (index < webViews.size()) {
            webViews.remove(index);
            // Keeps the same page current when one before it is removed. For example, with 3 pages
            // and current 2, closing index 1 leaves current at 1, which is still the same view.
            if (index < currentIndex) currentIndex -= 1;
        }
        // addPage sets currentIndex to the new page's position, so after clearing every page,
        // current becomes 0.
        if (webViews.size() <= 0) addPage(-1);
        if (currentIndex >= webViews.size()) currentIndex -= 1;
    }

    /**
     * Aliases are matched case-insensitively. "default" becomes the empty string, and any other
     * text is used verbatim as the user-agent string. The change applies only to the current page.
     */
    public void setUserAgent(String agent) {
        if (agent == null) agent = "";
        String l = agent.toLowerCase();
        agent =
                (l.equals("default")) ? ("") :
                (l.equals("iexplorer")) ? ("Mozilla/5.0 (MSIE 10.0; Windows NT 6.1; Trident/5.0)") :
                (l.equals("firefox")) ? ("Mozilla/5.0 (Windows NT 6.1; WOW64; rv:33.0) Gecko/20120101 Firefox/33.0") :
                (l.equals("chrome")) ? ("Mozilla/5.0 (Windows NT 10.0; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/47.0.2526.73 Safari/537.36") :
                (l.equals("opera")) ? ("Opera/9.80 (Windows NT 6.0) Presto/2.12.388 Version/12.14") :
                (l.equals("safari")) ? ("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_9_3) AppleWebKit/537.75.14 (KHTML, like Gecko) Version/7.0.3 Safari/7046A194A") :
                (l.equals("android")) ? ("Mozilla/5.0 (Linux; Android 4.4.2; Nexus 4 Build/KOT49H) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/34.0.1847.114 Mobile Safari/537.36") :
                (l.equals("iphone")) ? ("Mozilla/5.0 (iPhone; CPU iPhone OS 6_0 like Mac OS X) AppleWebKit/536.26 (KHTML, like Gecko) Version/6.0 Mobile/10A5376e Safari/8536.25") :
                (l.equals("ipad")) ? ("Mozilla/5.0 (iPad; CPU OS 6_0 like Mac OS X) AppleWebKit/536.26 (KHTML, like Gecko) Version/6.0 Mobile/10A5376e Safari/8536.25") :
                (l.equals("winphone")) ? ("Mozilla/5.0 (compatible; MSIE 10.0; Windows Phone 8.0; Trident/6.0; IEMobile/10.0; ARM; Touch; NOKIA; Lumia 920)") :
                agent;
        webViews.get(currentIndex).getSettings().setUserAgentString(agent);
    }

    public void clearHistoryAndCache() {
        WebView wv = webViews.get(currentIndex);
        // Cache and history are cleared only for the current page. Cookies are held by the
        // CookieManager singleton, so the removal below affects every page.
        wv.clearCache(true);
        wv.clearHistory();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        }
        else {
            // On older APIs, CookieSyncManager is used to push the cookie removal to storage,
            // while newer APIs flush CookieManager directly.
            CookieSyncManager csm = CookieSyncManager.createInstance(wv.getContext());
            csm.startSync();
            CookieManager c = CookieManager.getInstance();
            c.removeAllCookie();
            c.removeSessionCookie();
            csm.stopSync();
            csm.sync();
        }
    }

    public void loadUrl(String url) {
        if (url != null && !url.isEmpty()) webViews.get(currentIndex).loadUrl(url);
    }

    public void goBackOrForward(int steps) {
        webViews.get(currentIndex).goBackOrForward(steps);
    }

    public void reloadPage() {
        executeJs("window.location.reload(true)", -1);
    }

    /**
     * An out-of-range index, including -1, falls back to the current page.
     */
    public void executeJs(String code, int index) {
        if (index < 0 || index >= webViews.size()) index = currentIndex;
        executeJsIn(code, webViews.get(index));
    }

    public void executeJsIn(String code, final WebView v) {
        if (code == null || code.isEmpty() || v == null) return;
        // On newer platforms evaluateJavascript runs the code without navigating; older ones run
        // it as a javascript: URL. Any result is discarded in both cases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) v.evaluateJavascript(code, null);
        else v.loadUrl("javascript:" + code);
    }

    // Forwards a console message to the listener and calls the JS functions whose patterns match it.
    void dispatchConsole(String message) {
        if (message == null) message = "";
        if (consoleCallback != null) consoleCallback.onMessage(message);
        // Every matching handler runs, not just the first. Each handler receives the full
        // formatted line as a quoted JS string, for example handler("LOG/pg1/ln3:\thello").
        for (int i = patternSources.size() - 1; i >= 0; i--) {
            Pattern p = patterns.get(i);
            Matcher m = p.matcher(message);
            if (m.find()) executeJsIn(patternFunctions.get(i) + "(" + JSONObject.quote(message) + ")", mainWebView);
        }
    }

    /**
     * Empty or null keys are ignored, and a null value is stored as the empty string. getVariable
     * likewise returns "" both for missing keys and for stored empty values.
     */
    public void setVariable(String key, String value) {
        if (key == null || key.isEmpty()) return;
        if (value == null) value = "";
        variables.put(key, value);
    }

    public String getVariable(String key) {
        if (key == null || key.isEmpty()) return "";
        String v = variables.get(key);
        if (v == null) v = "";
        return v;
    }

    public void setFunction(String key, JavaFunction function) {
        if (key == null || key.isEmpty()) return;
        if (function == null) return;
        functions.put(key, function);
    }

    /**
     * Returns "" when no function is registered under the key. Otherwise the function's own result
     * is returned unchanged, and the arguments string is passed through as is.
     */
    public String callFunction(String key, String arguments) {
        if (key == null || key.isEmpty()) return "";
        JavaFunction function = functions.get(key);
        if (function == null) return "";
        return function.run(arguments);
    }

    static final String helpText =
            "JavaScript Interface methods: _.help() shows help in console; " +
                    "_.log(text) sends message to console; " +
                    "_.show(text) shows message in screen; " +
                    "_.set(variable, text) assigns text to variable; " +
                    "_.get(variable) returns text from variable; " +
                    "_.act(javascript) executes JavaScript; " +
                    "_.call(function, arguments) invokes registered Java function with arguments; " +
                    "_.on(regex, function) calls JS function when console message matches regular expression; " +
                    "_.off(regex) stops matching regular expression; " +
                    "_.grant(permission) asks user to grant permission; " +
                    "_.open(url) opens page from URL; " +
                    "_.reopen(steps) reopens page in history (…-1/1…); " +
                    "_.reload() reloads current page; " +
                    "_.page() returns current page index; " +
                    "_.count() returns page count; " +
                    "_.add(page) inserts or adds page (1…/<1); " +
                    "_.select(page) switches to page (1…); " +
                    "_.close(page) closes page, current or all (1…/0/<0); " +
                    "_.agent(string) emulates browser or default " +
                    "(user-agent string/default), aliases: " +
                    "iexplorer/firefox/chrome/opera/safari/iphone/ipad/android/winphone; " +
                    "_.forget() cleans up history and cache; " +
                    "_.scroll(direction) scrolls page " +
                    "(down/up/bottom/top/); " +
                    "_.browse(url) opens page in browser; " +
                    "_.send(emails, subject, text) sends message; " +
                    "_.exists(path) checks if path exists; " +
                    "_.save(path, text) saves text to path; " +
                    "_.load(path) loads text from path; " +
                    "_.play(path) play audio from path; " +
                    "_.quote(text) encodes text as JS string; " +
                    "_.capture() captures screenshot as image/png;base64; " +
                    "_.ringtone(path, mime) set ringtone from path; " +
                    "";
    /**
     * Name under which JsBridge appears in each page's script scope, so script calls look like
     * _.log(text).
     */
    static final String jsName = "_";

    /**
     * Methods that touch a WebView post their work to the UI thread and return at once. Those that
     * only read or write fields (set, get, call, on, off, page, count, select) run directly on the
     * calling thread.
     */
    class JsBridge {
        @JavascriptInterface
        public void help() {
            Aplicacion.activity.runOnUiThread(new Runnable() {
                public void run() {
                    logHelp();
                }
            });
        }

        @JavascriptInterface
        public void log(final String text) {
            Aplicacion.activity.runOnUiThread(new Runnable() {
                public void run() {
                    logToConsole(text);
                }
            });
        }

        @JavascriptInterface
        public void show(final String text) {
            Aplicacion.activity.runOnUiThread(new Runnable() {
                public void run() {
                    Mensajes.showToast(text);
                }
            });
        }

        @JavascriptInterface
        public void set(String name, String value) {
            setVariable(name, value);
        }

        @JavascriptInterface
        public String get(String name) {
            return getVariable(name);
        }

        @JavascriptInterface
        public void act(final String javascript) {
            Aplicacion.activity.runOnUiThread(new Runnable() {
                public void run() {
                    executeJs(javascript, -1);
                }
            });
        }

        @JavascriptInterface
        public String call(String fname, String args) {
            return callFunction(fname, args);
        }

        @JavascriptInterface
        public void on(String pattern, String fname) {
            addPattern(pattern, fname);
        }

        @JavascriptInterface
        public void off(String pattern) {
            removePattern(pattern);
        }

        @JavascriptInterface
        public void grant(String perm) {
            Aplicacion.requestPermissions(new String[] { perm });
        }

        @JavascriptInterface
        public void open(final String url) {
            Aplicacion.activity.runOnUiThread(new Runnable() {
                public void run() {
                    loadUrl(url);
                }
            });
        }

        @JavascriptInterface
        public void reopen(final int steps) {
            Aplicacion.activity.runOnUiThread(new Runnable() {
                public void run() {
                    goBackOrForward(steps);
                }
            });
        }

        @JavascriptInterface
        public void reload() {
            Aplicacion.activity.runOnUiThread(new Runnable() {
                public void run() {
                    reloadPage();
                }
            });
        }

        @JavascriptInterface
        public int page() {
            // Converts the zero-based index to the one-based page number that scripts use.
            return currentIndex + 1;
        }

        @JavascriptInterface
        public int count() {
            return webViews.size();
        }

        @JavascriptInterface
        public void add(final int page) {
            Aplicacion.activity.runOnUiThread(new Runnable() {
                public void run() {
                    // A page number of 0 or less becomes a negative index, which appends. Numbers
                    // 1..count+1 insert at that position, and larger ones also append.
                    addPage(page - 1);
                }
            });
        }

        @JavascriptInterface
        public int select(int page) {
            // Out-of-range page numbers leave the current page unchanged. The return value is the
            // zero-based index, not the one-based number that page() returns.
            page = page - 1;
            if (page >= 0 && page < webViews.size()) currentIndex = page;
            return currentIndex;
        }

        @JavascriptInterface
        public int close(final int page) {
            // Runs closePage on the UI thread and blocks until it finishes, so the returned index
            // reflects the new page list. For example, close(0) passes -1 and closes the current
            // page.
            FutureTask<Integer> closing = new FutureTask<>(new Callable<Integer>() {
                public Integer call() {
                    closePage(page - 1);
                    return currentIndex;
                }
            });
            Aplicacion.activity.runOnUiThread(closing);
            try {
                return closing.get();
            }
            catch (Exception e) {
                e.printStackTrace();
                return currentIndex;
            }
        }

        @JavascriptInterface
        public void agent(final String agent) {
            Aplicacion.activity.runOnUiThread(new Runnable() {
                public void run() {
                    setUserAgent(agent);
                }
            });
        }

        @JavascriptInterface
        public void forget() {
            Aplicacion.activity.runOnUiThread(new Runnable() {
                public void run() {
                    clearHistoryAndCache();
                }
            });
        }

        @JavascriptInterface
        public void scroll(final String direction) {
            Aplicacion.activity.runOnUiThread(new Runnable() {
                public void run() {
                    scrollPage(direction);
                }
            });
        }

        @JavascriptInterface
        public void browse(String url) {
            Navegacion.openUrl(url);
        }

        @JavascriptInterface
        public void send(String emails, String subject, String text) {
            Compartir.sendEmail(emails, subject, text, null);
        }

        @JavascriptInterface
        public boolean exists(String path) {
            return Archivos.fileExists(path);
        }

        @JavascriptInterface
        public void save(String path, String content) {
            Archivos.writeText(path, content);
        }

        @JavascriptInterface
        public String load(String path) {
            return Archivos.readText(path);
        }

        @JavascriptInterface
        public void play(String path) {
            playAudio(path);
        }

        @JavascriptInterface
        public String quote(String text) {
            return JSONObject.quote(text);
        }

        @JavascriptInterface
        public String capture() {
            // The screenshot is PNG-encoded, so the quality argument of 0 has no effect, and the
            // result is returned as a data URL. A missing bitmap yields "".
            Bitmap b = Capturas.captureWebView(webViews.get(currentIndex));
            if (b == null) return "";
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            b.compress(Bitmap.CompressFormat.PNG, 0, baos);
            return "data:image/png;base64," +
                    Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
        }

        @JavascriptInterface
        public boolean ringtone(String path, String mime) {
            return Aplicacion.setRingtone(path, mime);
        }
    }

    public void logHelp() {
        // Sends the help text through logToConsole, so it also passes through dispatchConsole and
        // any matching patterns.
        logToConsole(helpText.replace("\n", "\\n"));
    }

    public void logToConsole(String message) {
        if (message == null || message.isEmpty()) return;
        // Quoting the message as a JSON string keeps quotes, backslashes and line breaks from
        // breaking the generated call.
        executeJs("console.log(" + JSONObject.quote(message) + ")", -1);
    }

    public void addPattern(String pattern, String function) {
        if (pattern == null || pattern.isEmpty() || function == null || function.isEmpty()) return;
        // Compiling first means an invalid regex throws before any list is changed, so the three
        // lists never fall out of step.
        Pattern compiled = Pattern.compile(pattern);
        patternSources.add(pattern);
        patterns.add(compiled);
        patternFunctions.add(function);
    }

    public void removePattern(String pattern) {
        if (pattern == null || pattern.isEmpty()) return;
        // Only the first registration with exactly this source text is removed. A regex registered
        // twice needs two off calls.
        int i = patternSources.indexOf(pattern);
        if (i < 0) return;
        patternSources.remove(i);
        patterns.remove(i);
        patternFunctions.remove(i);
    }

    public void scrollPage(String direction) {
        WebView v = webViews.get(currentIndex);
        if (direction != null && direction.length() > 0) {
            // Directions are matched by prefix, so "downward" counts as "down". Unknown non-empty
            // text does nothing, while null or empty scrolls down one page.
            if (direction.startsWith("down")) v.pageDown(false);
            else if (direction.startsWith("up")) v.pageUp(false);
            else if (direction.startsWith("bottom")) v.pageDown(true);
            else if (direction.startsWith("top")) v.pageUp(true);
        }
        else v.pageDown(false);
    }

    public void playAudio(String path) {
        MediaPlayer p = new MediaPlayer();
        try {
            p.setDataSource(path);
            // Preparation is synchronous, so a bad path fails here and the player is released in
            // the catch block. A successful player releases itself once playback completes.
            p.prepare();
            p.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            p.start();
        }
        catch (Exception e) {
            e.printStackTrace();
            p.release();
        }
    }

    public interface ConsoleCallback {
        void onMessage(String message);
    }

    public interface JavaFunction {
        String run(String arguments);
    }
}
