/*
 * Robolectric tests for the Archivos file helpers, all working under a prueba folder in the
 * activity's files dir. They cover directory creation and file search, renaming with a full target
 * path, writing a bitmap as PNG to the default cache location, and unzipping an archive built in
 * memory. The archive includes an entry that tries to climb out of the target folder, and a folder
 * entry that checks the optional .nomedia marker.
 */
package co.evdara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import co.evdara.pyramidtriangleforecastwinnerlotterynumbers.MainActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ArchivosTest {
    String dir;

    @Before
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dir = activity.getFilesDir() + "/prueba";
    }

    @Test
    public void findFileMatchesPlainFilesOnly() {
        // The directory is named like a file: it is created once, a second call returns false
        // because it exists, and findFile skips it since only plain files match.
        assertTrue(Archivos.createDirectory(dir + "/a/index.html"));
        assertFalse(Archivos.createDirectory(dir + "/a/index.html"));
        assertEquals("", Archivos.findFile("index.html", dir));
        Archivos.writeText(dir + "/b/c/index.html", "x");
        // The search descends into subfolders and returns the full path of the plain file it
        // finds; an empty name gives "".
        assertEquals(dir + "/b/c/index.html", Archivos.findFile("index.html", dir));
        assertEquals("", Archivos.findFile("", dir));
    }

    @Test
    public void renameTakesTheNewNameAsAPath() {
        // readText gives the lines joined by newline with no final newline, which is why b.txt
        // reads back without it.
        Archivos.writeText(dir + "/a.txt", "uno\ndos\n");
        // An empty target is refused; the target is a whole path, not just a new file name.
        assertFalse(Archivos.renameFile(dir + "/a.txt", ""));
        assertTrue(Archivos.renameFile(dir + "/a.txt", dir + "/b.txt"));
        assertEquals("uno\ndos", Archivos.readText(dir + "/b.txt"));
        assertFalse(Archivos.fileExists(dir + "/a.txt"));
    }

    @Test
    public void saveBitmapDefaultsToTheCacheDir() {
        // A null bitmap gives null; an empty path falls back to the app's cache dir and a file
        // named after the app with .png.
        assertNull(Archivos.saveBitmap("", null));
        File saved = Archivos.saveBitmap("", Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888));
        assertEquals(Aplicacion.getAppDir(false) + "/Pyramid Triangle Forecast Winner Lottery Numbers.png", saved.getPath());
        // Decoding the file and finding height 3 shows the 4 by 3 bitmap was written as a readable
        // image.
        assertEquals(3, BitmapFactory.decodeFile(saved.getPath()).getHeight());
    }

    @Test
    public void unzipSkipsEntriesOutsideAndHidesFoldersWhenAsked() throws Exception {
        // The archive holds a name that climbs out with ../, a folder entry, and a file inside
        // that folder.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("../fuera.txt"));
            zip.write('x');
            zip.putNextEntry(new ZipEntry("img/"));
            zip.putNextEntry(new ZipEntry("img/a.txt"));
            zip.write('a');
        }
        // The ../ entry would land at dir/fuera.txt; it is skipped, yet unzip still returns true,
        // and with true img gets a .nomedia marker.
        assertTrue(Archivos.unzip(new ByteArrayInputStream(bytes.toByteArray()), dir + "/z", true));
        assertFalse(new File(dir + "/fuera.txt").exists());
        assertEquals("a", Archivos.readText(dir + "/z/img/a.txt"));
        assertTrue(new File(dir + "/z/img/.nomedia").exists());

        // With false, the same archive unpacks with no marker written.
        assertTrue(Archivos.unzip(new ByteArrayInputStream(bytes.toByteArray()), dir + "/v", false));
        assertFalse(new File(dir + "/v/img/.nomedia").exists());
        // A null stream gives false.
        assertFalse(Archivos.unzip(null, dir + "/n", true));
    }
}
