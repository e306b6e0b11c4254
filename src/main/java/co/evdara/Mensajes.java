package co.evdara;

import android.widget.Toast;

public class Mensajes {
    /**
     * Created on the first non-empty message and reused by every later call.
     */
    static Toast toast;

    public static void showToast(String text) {
        if (text == null || text.isEmpty()) return;
        // One shared toast, so a new message replaces the one on screen
        if (toast == null) toast = Toast.makeText(Aplicacion.activity.getApplicationContext(), "", Toast.LENGTH_SHORT);
        toast.setText(text);
        toast.show();
    }

}
