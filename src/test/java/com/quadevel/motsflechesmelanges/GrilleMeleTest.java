/*
 * Robolectric tests that play word searches by sending touch events to the grid image, then read
 * back the word list shown above it, the hidden-word text and the files written through Host. A
 * word is found by tapping its first cell and then its last; a found word leaves the list and is
 * saved as "column-row,column-row;" in the _traits_grille file. Once every word is found, the
 * stage file reads mot_cache, and the remaining cells, tapped one by one, spell the hidden word.
 * Spelling it right finishes the grid and locks it until it is erased.
 */
package com.quadevel.motsflechesmelanges;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quadevel.motsflechesmelanges.host.AppTest;
import com.quadevel.motsflechesmelanges.host.Host;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Word searches (zone cat1/scat1/zone4, documents 1 to 3 of the sample index), opened from Niveau4. */
public class GrilleMeleTest extends AppTest {

    /** Splash, then Niveau1 line 1, Niveau2 line 1, Niveau3 line 4 (the zone's list), as a user goes. */
    private Niveau4 listeDepuisSplash() {
        host.start(Splash.class);
        host.await(Niveau1.class, 30);
        host.click("textViewTitreZone1");
        host.await(Niveau2.class, 10);
        host.click("textViewTitreZone1");
        host.await(Niveau3.class, 10);
        host.click("textViewTitreZone4");
        return host.await(Niveau4.class, 10);
    }

    /** The index loaded once by Splash, then the zone's list started as Niveau3 starts it. */
    private Niveau4 liste() {
        host.start(Splash.class);
        host.await(Niveau1.class, 30);
        // Writing the category, subcategory and zone keys lets Niveau4 open straight on zone 4 of
        // category 1, subcategory 1, the list that listeDepuisSplash reaches by taps.
        Host.write("requette_affichage_categorie", "1");
        Host.write("requette_affichage_souscategorie", "1");
        Host.write("requette_affichage_zone", "4");
        host.start(Niveau4.class);
        return host.await(Niveau4.class, 10);
    }

    private GrilleMele ouvrir(int doc) {
        // Row n of the zone's list opens document n, so the row id carries the document number.
        host.click("textViewTitreZone" + doc);
        return host.await(GrilleMele.class, 10);
    }

    private GrilleMele rouvrir(int doc) {
        // Going back to the list and in again makes the grid rebuild its state from its files.
        host.current().onBackPressed();
        host.await(Niveau4.class, 10);
        return ouvrir(doc);
    }

    /** A finger lifted on cell (column, row) of the grid image, given the number of columns. */
    private void tap(int nbCol, int colonne, int ligne) {
        ImageView image = (ImageView) host.view("mainImageView");
        // The cell side is the drawable's intrinsic width divided by the column count, and the
        // touch goes to the cell centre. With a 440-pixel image and 11 columns the side is 40, so
        // cell (11,1) is touched at (420, 20).
        int cote = image.getDrawable().getIntrinsicWidth() / nbCol;
        float x = (colonne - 1) * cote + cote / 2f, y = (ligne - 1) * cote + cote / 2f;
        long t = SystemClock.uptimeMillis();
        // Both events share the down time t, as parts of one gesture; step then lets the grid
        // handle the lifted finger.
        image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        host.step();
    }

    private void mot(int nbCol, int c1, int l1, int c2, int l2) {
        // First letter, then last letter: this order gives the direction the word must run in.
        tap(nbCol, c1, l1);
        tap(nbCol, c2, l2);
    }

    private String texte(String id) {
        return ((TextView) host.view(id)).getText().toString();
    }

    /** The words left, as shown above the grid. */
    private String mots() {
        return texte("texte_ligne_definition").trim();
    }

    private void repondre(boolean oui) {
        // Clicks Yes or No on the latest confirmation, then steps so the answer takes effect.
        ShadowAlertDialog.getLatestAlertDialog().getButton(oui ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        host.step();
    }

    @Test
    public void motsMelesJoueDepuisSplashJusquaVerrouillage() {
        listeDepuisSplash();
        GrilleMele grille = ouvrir(1);
        assertEquals("Mots mêlés 1", grille.getTitle().toString());
        assertEquals("CHAT OURS LION COLA", mots());

        // Row 1 from (1,1) to (4,1) is CHAT.
        mot(4, 1, 1, 4, 1);
        assertEquals("OURS LION COLA", mots());
        mot(4, 4, 2, 1, 2); // OURS tapped from its last letter: not the word's direction
        assertEquals("OURS LION COLA", mots());
        mot(4, 1, 2, 4, 2);
        mot(4, 1, 3, 4, 3);
        // Column 1 from top to bottom is COLA. With all four words found, the line shows the
        // hidden-word notice and its clue.
        mot(4, 1, 1, 1, 4);
        assertEquals(grille.getString(R.string.tout_barre_avec_def_mot_cache) + " Partie tendre du pain", texte("texte_ligne_definition"));
        assertEquals("mot_cache", Host.read("exemple_mele_1_stade_avancement.txt"));

        tap(4, 2, 4);
        // The same cell tapped twice gives MM, and the erase button drops the last letter.
        tap(4, 2, 4);
        assertEquals("MM", texte("textMotscache"));
        host.click("imageButtonEfface");
        assertEquals("M", texte("textMotscache"));
        // (2,4), (3,4) and (4,4) spell MIE, the hidden word, which finishes the grid.
        tap(4, 3, 4);
        tap(4, 4, 4);
        assertEquals("MIE", texte("textMotscache"));
        assertEquals(grille.getString(R.string.message_bravo), ShadowToast.getTextOfLatestToast());
        assertEquals("terminee", Host.read("status_exemple_mele_1.txt"));
        // The reversed OURS attempt is absent; only the four words found are recorded, in the
        // order found.
        assertEquals("1-1,4-1;1-2,4-2;1-3,4-3;1-1,1-4;", Host.read("exemple_mele_1_traits_grille.txt"));

        grille = rouvrir(1);
        // Reopening shows the lock bubble, and neither taps nor the erase button change the hidden
        // word any more.
        assertEquals(grille.getString(R.string.message_grille_verrouillee), ShadowToast.getTextOfLatestToast());
        tap(4, 2, 4);
        assertEquals("MIE", texte("textMotscache"));
        host.click("imageButtonEfface");
        assertEquals("MIE", texte("textMotscache"));
        assertEquals("MIE", Host.read("exemple_mele_1_mot_cache.txt"));
    }

    @Test
    public void grilleAbsenteDuFichierDeParametresOuverteSansErreur() {
        liste();
        Host.write("requette_affichage_document", "20"); // no grid for it in remote_ini.ini
        assertFalse(host.start(GrilleMele.class).isFinishing());
    }

    @Test
    public void afficherLaSolutionPuisEffacerLaGrille() {
        liste();
        GrilleMele grille = ouvrir(2);
        // Tapped right to left from (5,2) to (3,2), RAT counts, so in this grid it runs that way.
        mot(5, 5, 2, 3, 2);
        assertEquals("PORTE PAIN NEZ", mots());

        host.menu("menu_afficher_solution");
        repondre(false);
        assertEquals("encours", Host.read("status_exemple_mele_2.txt"));
        host.menu("menu_afficher_solution");
        repondre(true);
        assertEquals("terminee", Host.read("status_exemple_mele_2.txt"));
        // After the solution every word has its line, in list order, with RAT still as tapped, and
        // the hidden word BALLON is shown.
        assertEquals("1-1,5-1;5-2,3-2;1-1,1-4;2-2,4-4;", Host.read("exemple_mele_2_traits_grille.txt"));
        assertEquals(grille.getString(R.string.texte_grille_terminee), texte("texte_ligne_definition"));
        assertEquals("BALLON", texte("textMotscache"));
        host.click("imageButtonEfface"); // the revealed grid is locked
        assertEquals("BALLON", texte("textMotscache"));
        ShadowAlertDialog.reset();
        // The reset means any new dialog would be seen; a locked grid offers none.
        host.menu("menu_afficher_solution");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        host.menu("menu_effacer_grille");
        repondre(false);
        assertEquals("BALLON", texte("textMotscache"));
        host.menu("menu_effacer_grille");
        repondre(true);
        assertEquals("effacee", Host.read("status_exemple_mele_2.txt"));
        // A confirmed erase empties the found lines, brings every word back and clears the hidden
        // word.
        assertEquals("", Host.read("exemple_mele_2_traits_grille.txt"));
        assertEquals("PORTE RAT PAIN NEZ", mots());
        assertEquals("", texte("textMotscache"));
        // The diagonal from (2,2) to (4,4) is NEZ.
        mot(5, 2, 2, 4, 4); // playable again
        assertEquals("PORTE RAT PAIN", mots());

        grille = rouvrir(2);
        // Reopening keeps the word found after the erase.
        assertEquals("PORTE RAT PAIN", mots());
        assertEquals("2-2,4-4;", Host.read("exemple_mele_2_traits_grille.txt"));
    }

    /** Eleven columns: 1-1,4-1 is not 11-1,4-1, and cell 1-2 is not cell 11-2. */
    @Test
    public void grilleDeOnzeColonnesMotsEtCasesEntieres() {
        liste();
        ouvrir(3);
        // Tapped from column 11 back to column 4, a word lying right to left in row 1 is found,
        // leaving CHAT and LAPIN.
        mot(11, 11, 1, 4, 1);
        assertEquals("CHAT LAPIN", mots());
        mot(11, 1, 1, 4, 1);
        assertEquals("LAPIN", mots());
        // LAPIN, the last word, runs from (1,2) to (5,2); with every word found, the stage moves
        // on to the hidden word.
        mot(11, 1, 2, 5, 2);
        assertEquals("11-1,4-1;1-1,4-1;1-2,5-2;", Host.read("exemple_mele_3_traits_grille.txt"));
        assertEquals("mot_cache", Host.read("exemple_mele_3_stade_avancement.txt"));

        tap(11, 1, 2); // not a cell of the hidden word
        assertEquals("", texte("textMotscache"));
        // Cells (6,2) to (11,2), tapped left to right, spell SOLEIL and finish the grid.
        for (int c = 6; c <= 11; c++) tap(11, c, 2);
        assertEquals("SOLEIL", texte("textMotscache"));
        assertEquals("terminee", Host.read("status_exemple_mele_3.txt"));
    }

    @Test
    public void motDejaTrouveEtCasesHorsMotCache() {
        liste();
        ouvrir(1);
        mot(4, 1, 1, 4, 1);
        mot(4, 1, 1, 4, 1); // found twice: counted once
        assertEquals("1-1,4-1;", Host.read("exemple_mele_1_traits_grille.txt"));
        mot(4, 1, 1, 2, 2); // no word there
        assertEquals("1-1,4-1;", Host.read("exemple_mele_1_traits_grille.txt"));
        // Neither the repeated stroke nor the empty one changes the status.
        assertEquals("encours", Host.read("status_exemple_mele_1.txt"));
        mot(4, 1, 2, 4, 2);
        mot(4, 1, 3, 4, 3);
        mot(4, 1, 1, 1, 4);
        tap(4, 1, 1); // leftover cells only
        host.click("imageButtonEfface"); // nothing to delete
        // Leftover cells are taken in the order tapped: (4,4) then (3,4) gives EI, which is not
        // the hidden word, so the grid stays unfinished.
        tap(4, 4, 4);
        tap(4, 3, 4);
        assertEquals("EI", texte("textMotscache"));
        assertFalse("terminee".equals(Host.read("status_exemple_mele_1.txt")));
        // The words file ends with the hidden word's clue.
        assertTrue(Host.read("exemple_mele_1_liste_mots.txt").endsWith("Partie tendre du pain"));
    }
}
