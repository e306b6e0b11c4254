/*
 * Wraps one static Activity, set by init, that every method here except the two locale helpers
 * uses for its resources, system services, content resolver and storage paths. Other classes also
 * read that same field for their Context, so init must run before any of them. The helpers cover
 * app folders, runtime permission requests, the clipboard, registering an audio file as the
 * default ringtone, dp and pixel conversion, and closing the app.
 */
package co.evdara;

import android.Manifest.permission;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

import co.evdara.actualizable.BuildConfig;
import co.evdara.actualizable.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class Aplicacion {
    /**
     * Shared by Archivos and Mensajes as their UI thread and Context, so it stays null until init
     * runs.
     */
    public static Activity activity;
    public static String appName, appId;
    public static int versionCode;

    /**
     * Reads the display name from resources and the package id and version from build constants,
     * all kept in the static fields.
     */
    public static void init(final Activity act) {
        activity = act;
        appName = activity.getString(R.string.app_name);
        appId = BuildConfig.APPLICATION_ID;
        versionCode = BuildConfig.VERSION_CODE;
    }

    public static String getAppDir(boolean forDownloadedFiles) {
        // True picks the app's external files folder, false its external cache folder. A subfolder
        // named by Textos.sanitizeName of the app name is appended to either one.
        String working_dir = (forDownloadedFiles ? activity.getExternalFilesDir(null) : activity.getExternalCacheDir()) + "/" + Textos.sanitizeName(appName);
        File f = new File(working_dir);
        // The folder is created on first use, so callers can write straight into the returned
        // path.
        if (!f.exists()) f.mkdirs();
        return working_dir;
    }

    /**
     * True gives the localized language name, such as "English"; false gives the lowercase code,
     * such as "en".
     */
    public static String getLanguage2(boolean displayNames) {
        return displayNames ? Locale.getDefault().getDisplayLanguage() : Locale.getDefault().getLanguage().toLowerCase();
    }

    /**
     * True gives the localized country name; false gives the code lowercased, so "US" becomes
     * "us".
     */
    public static String getCountry2(boolean displayNames) {
        return displayNames ? Locale.getDefault().getDisplayCountry() : Locale.getDefault().getCountry().toLowerCase();
    }

    /**
     * Walks the array from last to first, so the missing permissions are requested in reverse
     * order. They go out in one request with code 0, and the answer arrives later in the
     * activity's permission callback.
     */
    public static void requestPermissions(String[] permissions) {
        ArrayList<String> request_permissions = new ArrayList<String>();
        for (int i = permissions.length - 1; i >= 0; i--) {
            String p = permissions[i];

            // WRITE_SETTINGS can only be granted from the system settings screen
            if (permission.WRITE_SETTINGS.equals(p)) {
                // Below Android M nothing is opened. From M on, the settings screen opens only
                // while the app still cannot write. WRITE_SETTINGS still goes through the normal
                // check below.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(activity)) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:" + activity.getPackageName()));
                    activity.startActivity(intent);
                }
            }
            if (ActivityCompat.checkSelfPermission(activity, p) != PackageManager.PERMISSION_GRANTED) {
                request_permissions.add(p);
            }
        }

        // No request is made when every permission is already granted.
        if (request_permissions.size() > 0) {
            String[] perm = new String[request_permissions.size()];
            request_permissions.toArray(perm);
            ActivityCompat.requestPermissions(activity, perm, 0);
        }
    }

    public static void copyToClipboard(String text) {
        // A null becomes an empty clip, so the clipboard is still replaced.
        if (text == null) text = "";
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(null, text));
    }

    public static String getClipboardText() {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = clipboard.getPrimaryClip();
        // Only the first item is read. A missing clip, an empty clip or a first item without text,
        // such as a URI, all give "".
        if (clip == null || clip.getItemCount() == 0 || clip.getItemAt(0).getText() == null) return "";
        return clip.getItemAt(0).getText().toString();
    }

    /**
     * Returns false for an empty path, a missing file, a resolver error or a failed insert. The
     * permission request is not awaited, so the insert runs whatever the user answers.
     */
    public static boolean setRingtone(String path, String mime_type) {
        // Asked before the path is checked, so the prompt appears even for an invalid path.
        requestPermissions(new String[]{permission.WRITE_EXTERNAL_STORAGE, permission.WRITE_SETTINGS});
        if (path != null && path.length() > 0) {
            File k = new File(path);
            if (!k.exists()) return false;

            // Without an explicit type, derive it from the file extension
            if (mime_type == null || mime_type.length() <= 0) {
                // "/music/tone.mp3" gives "audio/mp3". With no dot, lastIndexOf returns -1 and the
                // whole path follows "audio/".
                mime_type = "audio/" + path.substring(path.lastIndexOf('.') + 1);
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.TITLE, k.getName() + " 🎧 " + Aplicacion.appName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mime_type);
            values.put(MediaStore.Audio.Media.ARTIST, Aplicacion.appName);
            values.put(MediaStore.MediaColumns.SIZE, k.length());
            // The row is flagged as a ringtone only, so it is kept out of the notification, alarm
            // and music lists.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
            values.put(MediaStore.Audio.Media.IS_ALARM, false);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            ContentResolver cr = activity.getContentResolver();

            // Picks the internal or external audio table, depending on where the path lives.
            Uri uri = MediaStore.Audio.Media.getContentUriForPath(path);

            try {
                // Remove any previous entry for the same file before inserting it again
                cr.delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
                uri = cr.insert(uri, values);
                if (uri == null) return false;
                // This needs the write-settings permission. If it is missing, the exception thrown
                // is caught below and the method returns false.
                RingtoneManager.setActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE, uri);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    public static float dpToPx(float dpValue) {
        // densityDpi / 160 is the scale: at 480 dpi, 10 dp gives 30 px.
        return dpValue * (activity.getResources().getDisplayMetrics().densityDpi / 160f);
    }

    public static float pxToDp(float pxValue) {
        // Inverse of dpToPx: at 480 dpi, 30 px gives 10 dp.
        return pxValue / (activity.getResources().getDisplayMetrics().densityDpi / 160f);
    }

    public static void closeApp() {
        // Finishes this activity and the ones below it in the task that share its affinity.
        activity.finishAffinity();
    }
}
