/*
 * Static text and number helpers: accent stripping and name cleanup, URL encoding, bounded
 * EditText selection, parsing with fallbacks, joining, MD5 hex digests and character checks. Every
 * method is independent and holds no state.
 */
package co.evdara;

import android.text.Editable;
import android.util.Patterns;
import android.widget.EditText;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.Normalizer;

public class Textos {
    public static String stripAccents(String s) {
        if (s == null) return "";
        // NFD splits an accented letter into its base letter plus a combining mark, and the mark
        // is then dropped as non-ASCII. For example, "Café" becomes "Cafe". Non-ASCII characters
        // with no ASCII base are removed entirely.
        return Normalizer
                .normalize(s, Normalizer.Form.NFD)
                .replaceAll("[^\\p{ASCII}]", "");
    }

    public static String sanitizeName(String name) {
        if (name == null) return "";
        // After accents are stripped, only ASCII letters, digits, spaces, underscores and hyphens
        // remain.
        return stripAccents(name).replaceAll("[^a-zA-Z0-9 _-]", "");
    }

    public static String urlEncode(String input) {
        if (input == null) return "";
        String s = "";
        try {
            // Uses form encoding, so a space becomes "+". Returns "" if encoding fails.
            s = URLEncoder.encode(input, "UTF-8");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return s;
    }

    public static void setSelection(EditText text, int start, int end) {
        Editable e = text.getText();
        // Both ends are clamped to 0..length separately. A start after the end is not reordered.
        if (start < 0) start = 0;
        if (start > e.length()) start = e.length();
        if (end < 0) end = 0;
        if (end > e.length()) end = e.length();
        // Rewrites the first character in place before setting the selection.
        if (e.length() > 0) e.replace(0, 1, e.subSequence(0, 1), 0, 1);
        text.setSelection(start, end);
    }

    public static int toInt(String in, int or) {
        try {
            // Leading and trailing spaces are allowed. A null input or non-numeric text returns
            // the fallback instead of throwing.
            return Integer.parseInt(in.trim());
        }
        catch (Exception e) {
            return or;
        }
    }

    public static int[] toIntArray(String[] in, int or) {
        // Null or empty input gives an empty array. Otherwise each element is parsed on its own,
        // and failures take the fallback.
        if (in == null || in.length <= 0) return new int[] { };
        int[] out = new int[in.length];
        for (int i = in.length - 1; i >= 0; i--) out[i] = toInt(in[i], or);
        return out;
    }

    public static float toFloat(String in, float or) {
        try {
            return Float.parseFloat(in.trim());
        }
        catch (Exception e) {
            return or;
        }
    }

    public static float[] toFloatArray(String[] in, int or) {
        if (in == null || in.length <= 0) return new float[] { };
        float[] out = new float[in.length];
        for (int i = in.length - 1; i >= 0; i--) out[i] = toFloat(in[i], or);
        return out;
    }

    public static String joinInts(int[] in, String with) {
        if (in == null || in.length <= 0) return "";
        if (with == null) with = "";
        StringBuilder b = new StringBuilder();
        b.append(in[0]);
        for (int i = 1; i < in.length; i++) {
            b.append(with);
            b.append(in[i]);
        }
        return b.toString();
    }

    public static String md5(String in) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(in.getBytes());
            byte[] bs = md.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : bs) {
                // Masking with 0xff turns a signed byte into 0..255, and padding keeps two digits
                // per byte. For example, byte 10 becomes "a" and then "0a", so the digest is
                // always 32 hex characters.
                String s = Integer.toHexString(b & 0xff);
                while (s.length() < 2) s = "0" + s;
                sb.append(s);
            }
            return sb.toString();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // A null input, or a missing MD5 algorithm, ends here and returns "".
        return "";
    }

    public static boolean isEmail(String address) {
        if (address == null || address.length() <= 0) return false;
        // matches() requires the whole string to be an address, not just part of it.
        return Patterns.EMAIL_ADDRESS.matcher(address).matches();
    }

    public static boolean isAlphanumeric(char que) {
        // Accepts only ASCII letters and digits, so accented letters return false.
        return ((que >= 'a' && que <= 'z') || (que >= 'A' && que <= 'Z') || (que >= '0' && que <= '9'));
    }
}
