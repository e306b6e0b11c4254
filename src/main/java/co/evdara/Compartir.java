/*
 * Builds an ACTION_SEND mail intent from plain strings and starts the system chooser for it from
 * the activity held in Aplicacion.activity, printing rather than throwing any failure.
 */
package co.evdara;

import android.content.Intent;
import android.net.Uri;

public class Compartir {
    /**
     * Sends a mail through Android's chooser. emails may list several addresses separated by
     * commas, semicolons or spaces; the attachment is left out when null.
     */
    public static void sendEmail(String emails, String subject, String text, Uri attachment) {
        if (emails == null) emails = "";
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        // Trimming first keeps a leading separator from yielding an empty first address; "a, b"
        // gives two addresses, while an empty string still gives one empty entry.
        intent.putExtra(Intent.EXTRA_EMAIL, emails.trim().split("[,;\\s]+"));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject == null ? "" : subject);
        intent.putExtra(Intent.EXTRA_TEXT, text == null ? "" : text);
        if (attachment != null) intent.putExtra(Intent.EXTRA_STREAM, attachment);
        try {
            // The subject doubles as the chooser title and may be null here.
            Aplicacion.activity.startActivity(Intent.createChooser(intent, subject));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
