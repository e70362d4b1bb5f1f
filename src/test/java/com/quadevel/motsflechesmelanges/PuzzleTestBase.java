package com.quadevel.motsflechesmelanges;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.quadevel.motsflechesmelanges.host.AppTest;
import com.quadevel.motsflechesmelanges.host.Host;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.shadows.ShadowAlertDialog;

/** Shared by the picture-puzzle tests: the puzzle zone of Niveau4, taps on the puzzle, the tiles drawn. */
public abstract class PuzzleTestBase extends AppTest {

    /** User files as the first start from Splash left them on Niveau4 of zone cat1/scat1/zone5. */
    private static Map<String, byte[]> apresDemarrage;

    /** Niveau4 of the puzzle zone: from Splash (Niveau1 line 1, Niveau2 line 1, Niveau3 line 5), or from the files of such a start. */
    protected Niveau4 niveau4(boolean depuisSplash) throws Exception {
        if (depuisSplash || apresDemarrage == null) {
            host.start(Splash.class);
            host.await(Niveau1.class, 30);
            host.click("textViewTitreZone1");
            host.await(Niveau2.class, 10);
            host.click("textViewTitreZone1");
            host.await(Niveau3.class, 10);
            host.click("textViewTitreZone5");
            Niveau4 n4 = host.await(Niveau4.class, 10);
            Map<String, byte[]> fichiers = new HashMap<>();
            for (File f : Host.userFile("").listFiles()) {
                try {
                    fichiers.put(f.getName(), Files.readAllBytes(f.toPath()));
                } catch (java.io.IOException enCours) { // a download's temporary file, gone meanwhile
                }
            }
            apresDemarrage = fichiers;
            return n4;
        }
        for (Map.Entry<String, byte[]> f : apresDemarrage.entrySet()) Files.write(Host.userFile(f.getKey()).toPath(), f.getValue());
        return host.start(Niveau4.class);
    }

    /** Taps line d of Niveau4 and returns the screen it opens. */
    protected <T> T ligne(int d, Class<T> ecran) {
        host.click("textViewTitreZone" + d);
        return ecran.cast(host.await(ecran.asSubclass(android.app.Activity.class), 10));
    }

    protected Bitmap image() {
        return ((BitmapDrawable) ((ImageView) host.view("mainImageView")).getDrawable()).getBitmap();
    }

    /** A finger lifted on cell (col, row) of a puzzle nc tiles wide (outside the grid for 0). */
    protected void tap(int col, int row, int nc) {
        int c = image().getWidth() / nc; // square cells
        float x = col == 0 ? -20 : (col - 0.5f) * c, y = row == 0 ? -20 : (row - 0.5f) * c;
        long t = SystemClock.uptimeMillis();
        MotionEvent up = MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0);
        host.view("mainImageView").dispatchTouchEvent(up);
        host.step();
    }

    private static final Pattern TUILE = Pattern.compile("at \\((\\d+),(\\d+)\\) with height=\\d+ and width=\\d+ taken from Rect\\((\\d+), (\\d+) - ");

    /** The tiles drawn on the puzzle's picture, as the arrangement files write them: the source tile "c,r;" of each cell, row by row. */
    protected String dessin(int nc) {
        Bitmap b = image();
        int cw = b.getWidth() / nc, ch = cw; // square cells
        Map<Integer, String> cases = new TreeMap<>();
        Matcher m = TUILE.matcher(shadowOf(b).getDescription());
        while (m.find()) {
            int dc = Integer.parseInt(m.group(1)) / cw, dl = Integer.parseInt(m.group(2)) / ch;
            cases.put(dl * nc + dc, (Integer.parseInt(m.group(3)) / cw + 1) + "," + (Integer.parseInt(m.group(4)) / ch + 1) + ";");
        }
        return String.join("", cases.values());
    }

    /** The identity arrangement of nc x nl tiles: the solved puzzle. */
    protected static String identite(int nc, int nl) {
        StringBuilder s = new StringBuilder();
        for (int r = 1; r <= nl; r++) for (int c = 1; c <= nc; c++) s.append(c).append(',').append(r).append(';');
        return s.toString();
    }

    /** Answers the dialog shown (yes or no). */
    protected void repondre(boolean oui) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(oui ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        host.step();
    }

    protected String texte(String id) {
        return ((TextView) host.view(id)).getText().toString();
    }

    protected static void assertFichier(String attendu, String nom) {
        assertEquals(nom, attendu, Host.read(nom));
    }
}
