/*
 * Hosts a web page held in an app directory and bridges it to native features. On creation it
 * chooses between the bundled package, a downloaded package waiting to be unpacked, and the pages
 * already installed, then loads the installed index.html. The page gets named variables and Java
 * functions for showing ads, toggling banners and sharing. Console messages and back presses go to
 * JavaScript functions whose names the page stores in hrc, hvt and hsl. Ten seconds after start it
 * asks the server for a newer package version and downloads it, and the next onCreate unpacks it.
 * The version file links these runs.
 */
package co.evdara.pyramidtriangleforecastwinnerlotterynumbers;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import co.evdara.Aplicacion;
import co.evdara.Archivos;
import co.evdara.JSON;
import co.evdara.Paginas;
import co.evdara.Textos;

import com.robertsimoes.shareable.Shareable;
import com.startapp.android.publish.ads.banner.Banner;
import com.startapp.android.publish.adsCommon.Ad;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;
import com.startapp.android.publish.adsCommon.adListeners.AdEventListener;

import java.io.File;
import java.io.FileInputStream;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * Prefix for the update query and for any package path the server returns starting with "/".
     */
    String baseUrl = "https://apps.example";
    /**
     * Set in onCreate; onBackPressed and every callback read it, so they rely on onCreate having
     * run first.
     */
    Paginas pages;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Aplicacion.init(this);
        Aplicacion.requestPermissions(new String[]{"android.permission.INTERNET"});
        // Root for the html folder, the version file and the pending package; the .nomedia file
        // keeps the Android media scanner out of it.
        String directorioApp = Aplicacion.getAppDir(true)+"/aplicacion";
        Archivos.createDirectory(directorioApp);
        Archivos.writeText(directorioApp + "/.nomedia", "");

        final String htmlPath = directorioApp + "/html";
        final String versionPath = directorioApp + "/version";
        final String packagePath = directorioApp + "/paquete";

        // Both versions fall back to 0 when missing or unparseable. For example, bundled 5 against
        // stored 3 means the app itself ships newer pages, so all downloaded state is discarded
        // and the index.html check below reinstalls the bundled zip.
        int versionPaquete = Textos.toInt(getString(R.string.versionPaquete), 0);
        int versionDescargada = Textos.toInt(Archivos.readText(versionPath), 0);

        if (versionPaquete > versionDescargada) {
            Archivos.deleteFile(htmlPath);
            Archivos.deleteFile(versionPath);
            Archivos.deleteFile(packagePath);
        } else if (Archivos.fileExists(packagePath)) {
            try {
                String htmlTemporal = Aplicacion.getAppDir(false)+"/aplicacion/html";
                if (Archivos.unzip(new FileInputStream(packagePath), htmlTemporal, true)) {
                    Archivos.deleteFile(htmlPath);
                    Archivos.renameFile(htmlTemporal, htmlPath);
                }
                Archivos.deleteFile(htmlTemporal);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Removed whether or not unpacking worked, so the same package is not reprocessed on
            // every start.
            Archivos.deleteFile(packagePath);
        }

        // An empty result means no installed page exists, either on first run, after the version
        // reset above, or if the html folder holds no index.html; the bundled raw package is then
        // extracted and its version recorded.
        String paginaPrincipal = Archivos.findFile("index.html", htmlPath);
        if (paginaPrincipal.isEmpty()) {
            Archivos.deleteFile(htmlPath);
            Archivos.deleteFile(versionPath);
            Archivos.unzip(getResources().openRawResource(R.raw.paquete), htmlPath, true);
            Archivos.writeText(versionPath, versionPaquete + "");
            paginaPrincipal = Archivos.findFile("index.html", htmlPath);
            // Keeps the later update check comparing against what is actually installed.
            versionDescargada = versionPaquete;
        }
        // Final copies so the anonymous callbacks below can capture them.
        final String rutaPagina = paginaPrincipal;
        final int versionInstalada = versionDescargada;

        // Both banners start hidden; only the page's ma and oa calls change them.
        StartAppSDK.init(this, getString(R.string.startapp), true);
        StartAppSDK.setUserConsent (this, "pas", System.currentTimeMillis(), true);

        setContentView(R.layout.activity_main);
        ((Banner)findViewById(R.id.startapp1)).hideBanner();
        ((Banner)findViewById(R.id.startapp2)).hideBanner();

        pages = new Paginas(findViewById(R.id.pagina));
        // Each console message is passed to the JavaScript function named in hrc. JSONObject.quote
        // escapes quotes and newlines so the message cannot break the call. While hrc is empty,
        // which is its initial value, messages are dropped.
        pages.consoleCallback = new Paginas.ConsoleCallback() {
            @Override
            public void onMessage(String mensaje) {
                String jsConsola = pages.getVariable("hrc");
                if (!jsConsola.isEmpty()) {
                    pages.executeJsIn(jsConsola + "(" + JSONObject.quote(mensaje) + ")", pages.mainWebView);
                }
            }
        };

        // Values the page can read: rpg0 is the folder holding index.html. hrc, hvt and hsl start
        // empty so no handler runs until the page names one. sv starts as "1", so back presses
        // close the activity by default.
        pages.setVariable("ap", Aplicacion.appId);
        pages.setVariable("vs", Aplicacion.versionCode + "");
        pages.setVariable("nb", getString(R.string.app_name));
        pages.setVariable("pb", getString(R.string.publicador));
        pages.setVariable("td", getString(R.string.tienda));
        pages.setVariable("rp", Aplicacion.getAppDir(true));
        pages.setVariable("rt", Aplicacion.getAppDir(false));
        pages.setVariable("rpg", rutaPagina);
        pages.setVariable("rpg0", new File(rutaPagina).getParent());
        pages.setVariable("rs", baseUrl);
        pages.setVariable("lg", Aplicacion.getLanguage2(false));
        pages.setVariable("rg", Aplicacion.getCountry2(false));
        pages.setVariable("sv", "1");
        pages.setVariable("hrc", "");
        pages.setVariable("hvt", "");
        pages.setVariable("hsl", "");

        // Always answers "1".
        pages.setFunction("ia", new Paginas.JavaFunction() {
            @Override
            public String run(String parametros) {
                return "1";
            }
        });
        // "rta" and "rtb" show one of the two banners, posted to the UI thread because views must
        // change there. "pt" shows an ad at once. Other codes pick a mode, and unknown codes keep
        // AUTOMATIC. The ad is loaded and shown when it arrives, and load failures are ignored.
        // The result is "1" in every case.
        pages.setFunction("ma", new Paginas.JavaFunction() {
            @Override
            public String run(String parametros) {
                StartAppAd.AdMode modo = StartAppAd.AdMode.AUTOMATIC;
                switch (parametros) {
                    case "rta":
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((Banner) findViewById(R.id.startapp1)).showBanner();
                            }
                        });
                        return "1";
                    case "rtb":
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((Banner) findViewById(R.id.startapp2)).showBanner();
                            }
                        });
                        return "1";
                    case "pt":
                        StartAppAd.showAd(Aplicacion.activity);
                        return "1";
                    case "pg":
                        modo = StartAppAd.AdMode.FULLPAGE;
                        break;
                    case "mr":
                        modo = StartAppAd.AdMode.OFFERWALL;
                        break;
                    case "vd":
                        modo = StartAppAd.AdMode.VIDEO;
                        break;
                    case "vdr":
                        modo = StartAppAd.AdMode.REWARDED_VIDEO;
                        break;
                    default:
                        break;
                }

                final StartAppAd saa = new StartAppAd(Aplicacion.activity);
                saa.loadAd(modo, new AdEventListener() {
                    @Override
                    public void onReceiveAd(Ad ad) {
                        saa.showAd();
                    }

                    @Override
                    public void onFailedToReceiveAd(Ad ad) {
                    }

                });
                return "1";
            }
        });
        // Hides the matching banner on the UI thread; any other argument does nothing but still
        // returns "1".
        pages.setFunction("oa", new Paginas.JavaFunction() {
            @Override
            public String run(String parametros) {
                switch (parametros) {
                    case "rta":
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((Banner) findViewById(R.id.startapp1)).hideBanner();
                            }
                        });
                        return "1";
                    case "rtb":
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((Banner) findViewById(R.id.startapp2)).hideBanner();
                            }
                        });
                        return "1";
                    default:
                        break;
                }
                return "1";
            }
        });

        // Expects JSON with keys m, r, ri and rs; missing keys become empty strings. For example
        // {"m":"hi","rs":"tt"} shares "hi" on channel 2 with no url or image. An unknown rs leaves
        // channel 0.
        pages.setFunction("c", new Paginas.JavaFunction() {
            @Override
            public String run(String parametros) {
                JSONObject json = JSON.parse(parametros);
                String mensaje = JSON.getStringOr(json, "m", "");
                String enlace = JSON.getStringOr(json, "r", "");
                String enlaceImagen = JSON.getStringOr(json, "ri", "");
                String redSocial = JSON.getStringOr(json, "rs", "");
                // Canal numérico que recibe Shareable.Builder.socialChannel
                int canalSocial = 0;
                switch (redSocial) {
                    case "fb":
                        canalSocial = 1;
                        break;
                    case "tt":
                        canalSocial = 2;
                        break;
                    case "tb":
                        canalSocial = 3;
                        break;
                    case "li":
                        canalSocial = 4;
                        break;
                    case "gp":
                        canalSocial = 5;
                        break;
                    case "rd":
                        canalSocial = 6;
                        break;
                    case "ms":
                        canalSocial = 7;
                        break;
                    case "em":
                        canalSocial = 8;
                        break;
                    default:
                        break;
                }
                Shareable.Builder constructor = new Shareable.Builder(Aplicacion.activity).message(mensaje).socialChannel(canalSocial);
                if (enlace != null && enlace.length() > 0) {
                    constructor.url(enlace);
                }
                if (enlaceImagen != null && enlaceImagen.length() > 0) {
                    constructor.image(Uri.parse(enlaceImagen));
                }
                constructor.build().share();
                return "1";
            }
        });

        // If even the bundled package lacked index.html, nothing loads here; a finished update
        // download then closes the app.
        if (Archivos.fileExists(rutaPagina)) {
            pages.loadUrl("file://" + rutaPagina);
        }

        // Runs 10000 ms after creation, off the startup path.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Archivos.readTextAsync(baseUrl + "/$/aplicaciones/toma-aplicacion.php?ap=" + Textos.urlEncode(Aplicacion.appId), new Archivos.TextCallback() {
                    @Override
                    public void onText(String respuesta) {
                        JSONObject actualizacion = JSON.parse(respuesta);
                        // For example, a server "vs" of "9" against installed 8 starts a download.
                        // A missing or unparseable value becomes 0 and stops here.
                        final int versionPaquete = Textos.toInt(JSON.getStringOr(actualizacion, "vs", ""), 0);
                        if (versionPaquete <= versionInstalada) {
                            return;
                        }
                        String rutaPaquete = JSON.getStringOr(actualizacion, "rp", "");
                        // A path starting with "/" is resolved against baseUrl; anything else is
                        // used as a full address.
                        String direccionPaquete = rutaPaquete.startsWith("/")? baseUrl + rutaPaquete : rutaPaquete;
                        Archivos.downloadFile(direccionPaquete, packagePath, new Archivos.DownloadCallback() {
                            @Override
                            public void onComplete() {
                                // The version is recorded only once the download completes;
                                // unpacking waits for the next onCreate. With no page currently
                                // shown, the app closes so that a restart installs the download.
                                Archivos.writeText(versionPath, versionPaquete + "");
                                if (!Archivos.fileExists(rutaPagina)) {
                                    Aplicacion.closeApp();
                                }
                            }
                        });
                    }
                });
            }
        }, 10000);

    }

    /**
     * hvt is called on every press. The activity only closes while sv is non-empty, after hsl runs
     * and the ad SDK's back hook fires. A page that clears sv keeps the activity open and can
     * handle back itself through hvt.
     */
    @Override
    public void onBackPressed() {
        String jsVueltaTras = pages.getVariable("hvt");
        if (!jsVueltaTras.isEmpty()) {
            pages.executeJs(jsVueltaTras + "()", 0);
        }
        if (!pages.getVariable("sv").isEmpty()) {
            String jsSalir = pages.getVariable("hsl");
            if (!jsSalir.isEmpty()) {
                pages.executeJs(jsSalir + "()", 0);
            }
            StartAppAd.onBackPressed(Aplicacion.activity);
            super.onBackPressed();
        }
    }
}
