package com.quadevel.motsflechesmelanges;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.quadevel.motsflechesmelanges.host.AppTest;
import com.quadevel.motsflechesmelanges.host.Host;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.junit.Before;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas.TextHistoryEvent;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * What the word-grid tests share: the way to a grid of zone cat1/scat1/zone3 (Splash, then the
 * list screens, then Niveau4), taps on the grid image, keys of the portrait keyboard, and what
 * the screen shows (texts drawn into the grid image, toasts, dialogs, sounds).
 */
@Config(shadows = Grilles.ShadowCanvasTexte.class)
public abstract class Grilles extends AppTest {

    /** Canvas of the legacy graphics mode that can be found again from its bitmap, for its drawn texts. */
    @Implements(Canvas.class)
    public static class ShadowCanvasTexte extends ShadowLegacyCanvas {
        static final Map<Bitmap, ShadowCanvasTexte> PAR_BITMAP = new WeakHashMap<>();

        @Override
        @Implementation
        protected void __constructor__(Bitmap bitmap) {
            super.__constructor__(bitmap);
            PAR_BITMAP.put(bitmap, this);
        }
    }

    /** The files Splash leaves in fichiers_utilisateur, kept from the first walk from Splash. */
    private static Map<String, byte[]> apresSplash;
    protected final List<DataSource> sons = new ArrayList<>();

    @Before
    public void ecouterSons() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sons.add(source);
            return new ShadowMediaPlayer.MediaInfo(500, 0);
        });
    }

    /** Splash, then line 1 of Niveau1, line 1 of Niveau2 and line 3 of Niveau3, as a user walks to the zone. */
    protected Niveau4 niveau4ParSplash() {
        host.start(Splash.class);
        host.await(Niveau1.class, 30);
        host.click("imageBout1");
        host.await(Niveau2.class, 10);
        host.click("imageBout1");
        host.await(Niveau3.class, 10);
        host.click("imageBout3");
        Niveau4 n4 = host.await(Niveau4.class, 10);
        apresSplash = new HashMap<>();
        for (File f : Host.userFile("x").getParentFile().listFiles()) {
            try {
                apresSplash.put(f.getName(), Files.readAllBytes(f.toPath()));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return n4;
    }

    /** Niveau4 of the zone as after one Splash start: the files Splash and the lists wrote, then Niveau4. */
    protected Niveau4 niveau4() {
        if (apresSplash == null) return niveau4ParSplash();
        for (Map.Entry<String, byte[]> f : apresSplash.entrySet()) {
            try {
                Files.write(Host.userFile(f.getKey()).toPath(), f.getValue());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return host.start(Niveau4.class);
    }

    /** Taps line doc of Niveau4 and returns the viewer it opens. */
    protected <T extends Activity> T ligne(int doc, Class<T> cls) {
        host.click("imageBout" + doc);
        return host.await(cls, 10);
    }

    protected <T extends Activity> T ouvrir(int doc, Class<T> cls) {
        niveau4();
        return ligne(doc, cls);
    }

    /** Back to Niveau4 and the same line again. */
    protected <T extends Activity> T rouvrir(int doc, Class<T> cls) {
        host.current().finish();
        host.await(Niveau4.class, 10);
        return ligne(doc, cls);
    }

    protected Bitmap image() {
        return ((BitmapDrawable) ((ImageView) host.view("mainImageView")).getDrawable()).getBitmap();
    }

    /** A tap on the cell (column, row), 1-based, of a grid nbCol cells wide filling the image width. */
    protected void toucher(int colonne, int ligne, int nbCol) {
        ImageView vue = (ImageView) host.view("mainImageView");
        float cote = image().getWidth() / (float) nbCol;
        float x = (colonne - 0.5f) * cote, y = (ligne - 0.5f) * cote;
        vue.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        vue.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        host.step();
    }

    /** A key of the portrait keyboard: "L0_3" is but_VERT_L0_3. */
    protected void touche(String cle) {
        host.click("but_VERT_" + cle);
    }

    static final String AZERTY = "AZERTYUIOPQSDFGHJKLMWXCVBN";

    /** Key of the n-th letter position (1..26) of the portrait keyboard. */
    static String cleLettre(int n) {
        return n <= 10 ? "L1_" + n : n <= 20 ? "L2_" + (n - 10) : "L3_" + (n - 19);
    }

    /** Types the letters on the azerty keyboard. */
    protected void taper(String lettres) {
        for (char c : lettres.toCharArray()) touche(cleLettre(AZERTY.indexOf(c) + 1));
    }

    protected boolean clavierVisible() {
        return ((ViewGroup) host.view("clavier_VERT")).getChildCount() > 0;
    }

    /** The texts drawn into the grid image shown, with their paint. */
    protected List<TextHistoryEvent> textes() {
        ShadowCanvasTexte canvas = ShadowCanvasTexte.PAR_BITMAP.get(image());
        List<TextHistoryEvent> out = new ArrayList<>();
        for (int i = 0; i < canvas.getTextHistoryCount(); i++) out.add(canvas.getDrawnTextEvent(i));
        return out;
    }

    /** Colour of the text drawn alone at (column, row), 0 if none. */
    protected int couleurLettre(String lettre, int colonne, int ligne, int nbCol) {
        float cote = image().getWidth() / (float) nbCol;
        for (TextHistoryEvent t : textes()) {
            if (t.text.equals(lettre) && (int) (t.x / cote) == colonne - 1 && (int) ((t.y - 1) / cote) == ligne - 1) return t.paint.getColor();
        }
        return 0;
    }

    /** The cell {column, row} where a text is drawn, in a grid nbCol cells wide. */
    protected int[] caseDe(String texte, int nbCol) {
        float cote = image().getWidth() / (float) nbCol;
        for (TextHistoryEvent t : textes()) {
            if (t.text.contains(texte)) return new int[] {(int) (t.x / cote) + 1, (int) ((t.y - 1) / cote) + 1};
        }
        return null;
    }

    protected boolean dessine(String texte) {
        for (TextHistoryEvent t : textes()) if (t.text.contains(texte)) return true;
        return false;
    }

    protected float tailleTexte(String texte) {
        for (TextHistoryEvent t : textes()) if (t.text.contains(texte)) return t.paint.getTextSize();
        return 0;
    }

    /** Title of a menu item as the menu shows it when opened. */
    protected String titreMenu(String idName) {
        RoboMenu menu = new RoboMenu(host.app);
        host.current().onCreateOptionsMenu(menu);
        host.current().onPrepareOptionsMenu(menu);
        return menu.findItem(host.app.getResources().getIdentifier(idName, "id", host.app.getPackageName())).getTitle().toString();
    }

    /** Zoom + and - by the keyboard keys, then by the menu: the grid picture doubles and halves. */
    protected void zoomParTouchesEtMenu() {
        touche("L0_2");
        assertEquals(640, image().getWidth());
        touche("L0_1");
        assertEquals(320, image().getWidth());
        host.menu("menu_zoom_plus");
        assertEquals(640, image().getWidth());
        host.menu("menu_zoom_moins");
        assertEquals(320, image().getWidth());
    }

    /** A finished grid reopened from Niveau4 says it is locked, and a typed letter changes nothing. */
    protected void verrouilleeALaReouverture(int doc, Class<? extends Activity> cls, String fichier) {
        String avant = Host.read(fichier);
        int bulles = ShadowToast.shownToastCount();
        rouvrir(doc, cls);
        assertEquals(bulles + 1, ShadowToast.shownToastCount());
        assertEquals(chaine(R.string.message_grille_verrouillee), derniereBulle());
        toucher(2, 2, 4);
        taper("Z");
        assertEquals(bulles + 2, ShadowToast.shownToastCount());
        assertEquals(avant, Host.read(fichier));
    }

    protected String chaine(int id) {
        return host.app.getString(id);
    }

    protected String derniereBulle() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Answers the confirmation dialog shown, after checking its title. */
    protected void repondre(int titre, boolean oui) {
        AlertDialog dialogue = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialogue.isShowing());
        assertEquals(chaine(titre), shadowOf(dialogue).getTitle().toString());
        dialogue.getButton(oui ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        host.step();
    }

    protected boolean sonJoue(int raw) {
        return sons.contains(DataSource.toDataSource("android.resource://" + host.app.getPackageName() + "/" + raw));
    }
}
