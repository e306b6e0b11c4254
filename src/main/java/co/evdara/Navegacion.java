/*
 * Opens an address in whichever app handles ACTION_VIEW for it, started from Aplicacion.activity.
 */
package co.evdara;

import android.content.Intent;
import android.net.Uri;

public class Navegacion {
    /**
     * Opens the address in the browser. An empty address or an error is printed and ignored.
     */
    public static void openUrl(String url) {
        if (url == null || url.isEmpty()) return;
        try {
            // Uri.parse does not validate, so a missing handler surfaces as an exception caught
            // below.
            Aplicacion.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
