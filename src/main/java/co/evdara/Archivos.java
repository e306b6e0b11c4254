/*
 * File and network helpers built on java.io and URLConnection. Most failures are caught and
 * printed, then reported as "", null, false or partial text rather than thrown. The two network
 * methods copy data on a new thread and hand the result back on the UI thread through
 * Aplicacion.activity, which therefore must be set first. Zip extraction writes only inside its
 * target folder, and recursive search and delete walk folder trees depth first.
 */
package co.evdara;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Archivos {
    /**
     * No success flag is passed, so the caller has to check the saved file itself.
     */
    public interface DownloadCallback {
        void onComplete();
    }
    public interface TextCallback {
        void onText(String text);
    }

    public static boolean fileExists(String path) {
        if (path == null || path.isEmpty()) return false;
        return new File(path).exists();
    }

    public static String findFile(String name, String dir) {
        if (name == null || name.isEmpty() || dir == null || dir.isEmpty()) return "";
        File f = findFileRecursive(name, new File(dir));
        return f == null ? "" : f.getAbsolutePath();
    }

    /**
     * Depth first, in the order listFiles returns. Only files are compared by name, so a folder
     * with the wanted name is never returned. Unreadable folders give a null listing and are
     * skipped.
     */
    static File findFileRecursive(String name, File dir) {
        if (name == null || name.isEmpty() || dir == null) return null;
        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (files != null) for (File dd : files) {
                File res = findFileRecursive(name, dd);
                if (res != null) return res;
            }
        }
        else if (dir.getName().equals(name)) return dir;
        return null;
    }

    public static boolean renameFile(String filePath, String newPath) {
        if (filePath == null || filePath.isEmpty() || newPath == null || newPath.isEmpty()) return false;
        // newPath is not resolved against filePath's folder.
        File from = new File(filePath), to = new File(newPath);
        return from.renameTo(to);
    }

    /**
     * Returns false when the folder already exists, as well as on failure.
     */
    public static boolean createDirectory(String path) {
        File dir = new File(path);
        return dir.mkdirs();
    }

    public static void writeText(String filename, String text) {
        if (filename == null || filename.isEmpty()) return;
        if (text == null) text = "";
        try {
            File k = new File(filename);
            // Missing parent folders are created so the writer can open the file; an existing file
            // is overwritten.
            k.getParentFile().mkdirs();
            PrintWriter out = new PrintWriter(filename, "UTF-8");
            try { out.write(text); }
            finally { out.close(); }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static File saveBitmap(String filename, android.graphics.Bitmap bmp) {
        if (bmp == null) return null;
        // With no name given, the file goes to the cache app folder under one fixed name, so each
        // such call overwrites the previous image.
        if (filename == null || filename.isEmpty()) filename = Aplicacion.getAppDir(false) + "/" + Textos.sanitizeName(Aplicacion.appName) + ".png";
        try {
            File k = new File(filename);
            FileOutputStream out = new FileOutputStream(k);
            try {
                // PNG is lossless, so the quality argument 0 is ignored.
                bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 0, out);
                out.flush();
            }
            finally {
                out.close();
            }
            return k;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Lines are joined with '\n' and the final line break is dropped, so "a\r\nb\n" reads as
     * "a\nb". On an error, the text read so far is returned.
     */
    public static String readText(String filename) {
        if (filename == null || filename.isEmpty()) return "";
        StringBuilder b = new StringBuilder();
        try {
            BufferedReader reader = new BufferedReader(new FileReader(filename));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (b.length() > 0) b.append('\n');
                    b.append(line);
                }
            } finally { reader.close(); }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return b.toString();
    }

    /**
     * Unlike readText, a '\n' follows every line, including the last. On a failure the callback
     * receives whatever text was read, possibly "".
     */
    public static void readTextAsync(final String url, final TextCallback callback) {
        if (url == null || url.isEmpty()) return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final StringBuilder text = new StringBuilder();
                try {

                    URL aurl = new URL(url);
                    URLConnection ucon = aurl.openConnection();
                    // No request body is sent, so the connection is a plain download.
                    ucon.setDoOutput(false);
                    ucon.connect();

                    InputStreamReader reader = new InputStreamReader(ucon.getInputStream(), "UTF-8");
                    BufferedReader buffer = new BufferedReader(reader);

                    try {
                        String line;
                        while ((line = buffer.readLine()) != null) {
                            text.append(line).append('\n');
                        }
                    } finally {
                        buffer.close();
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The callback always runs on the UI thread, even after a failure
                if (callback != null)
                    Aplicacion.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onText(text.toString());
                        }
                    });
            }
        }).start();
    }

    /**
     * savePath is the output file itself. The callback runs on the UI
     * thread whether or not the download succeeded.
     */
    public static void downloadFile(final String fileURL, final String savePath, final DownloadCallback callback) {
        if (fileURL == null || fileURL.isEmpty()) return;
        if (savePath == null || savePath.isEmpty()) return;

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    URL url = new URL(fileURL);
                    URLConnection ucon = url.openConnection();
                    ucon.setDoOutput(false);
                    ucon.connect();

                    // Buffered with 8 KB, then copied in 1 KB chunks until read returns -1.
                    InputStream input = new BufferedInputStream(ucon.getInputStream(), 8192);
                    OutputStream output = new FileOutputStream(savePath);
                    try {
                        byte data[] = new byte[1024];
                        int count;
                        while ((count = input.read(data)) != -1) {
                            output.write(data, 0, count);
                        }
                        output.flush();
                    } finally {
                        output.close();
                        input.close();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (callback != null)
                    Aplicacion.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onComplete();
                        }
                    });
            }
        }).start();
    }

    public static void deleteFile(String path) {
        if (path == null || path.isEmpty()) return;
        File k = new File(path);
        deleteRecursive(k);
    }

    /**
     * Children are deleted first, because File.delete fails on a non-empty folder. Only the
     * top-level result is returned, and a missing file counts as deleted.
     */
    static boolean deleteRecursive(File file) {
        if (file == null || !file.exists()) return true;

        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) for (File k : files) {
                deleteRecursive(k);
            }
        }
        return file.delete();
    }

    /**
     * Returns true once the stream ends, even if some entries were skipped. Closing the zip stream
     * also closes the caller's inputStream.
     */
    public static boolean unzip(InputStream inputStream, String targetDirectory, boolean hideFromGallery) {
        try {
            final ZipInputStream zis = new ZipInputStream(new BufferedInputStream(inputStream));
            try {
                final File base = new File(targetDirectory, "");
                ZipEntry entry;
                int size;
                byte[] buffer = new byte[8 * 1024];
                while ((entry = zis.getNextEntry()) != null) {
                    File f = new File(targetDirectory, entry.getName());
                    // An entry such as "../x.txt" resolves outside the target folder and is
                    // skipped.
                    if (!isInside(base, f)) continue;
                    File dir = entry.isDirectory() ? f : f.getParentFile();
                    // An entry whose folder cannot be created is skipped instead of failing the
                    // whole extraction.
                    if (!dir.isDirectory() && !dir.mkdirs()) continue;
                    if (entry.isDirectory()) {
                        // A .nomedia file keeps the media scanner out of the folder
                        if (hideFromGallery) {
                            writeText(dir.getAbsolutePath() + "/.nomedia", "");
                        }
                        continue;
                    }

                    final FileOutputStream output = new FileOutputStream(f);
                    try {
                        // read returns -1 at the end of the current entry, not of the archive, so
                        // each file gets only its own bytes.
                        while ((size = zis.read(buffer)) != -1) {
                            output.write(buffer, 0, size);
                        }
                    } finally {
                        output.close();
                    }
                }
                return true;
            } finally {
                zis.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private static boolean isInside(File base, File f) throws IOException {
        String b = base.getCanonicalPath();
        String p = f.getCanonicalPath();
        if (p.equals(b)) return true;
        // Canonical paths resolve ".." and symlinks. The added separator keeps "/data/out2" from
        // counting as inside "/data/out".
        return p.startsWith(b.endsWith(File.separator) ? b : b + File.separator);
    }
}
