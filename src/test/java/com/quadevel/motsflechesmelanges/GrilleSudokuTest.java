/*
 * Robolectric tests that play sudokus by touching the 9 x 9 grid image and clicking keypad
 * buttons, then read back the player's grid, pencil marks and status through Host. While playing,
 * the saved grid holds nine rows of nine characters, each ended by "|", with a blank for every
 * cell the player has not filled. Pencil marks go to <ref>_draft.txt, one comma-terminated field
 * per cell. Letter sudokus use the same keys as digit ones. L2_5 erases, L2_6 undoes, and L2_7
 * switches pencil mode, its label showing the symbols in entry mode and X in pencil mode.
 * Finishing the grid or revealing the solution locks it until it is erased.
 */
package com.quadevel.motsflechesmelanges;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.ImageView;

import com.quadevel.motsflechesmelanges.host.AppTest;
import com.quadevel.motsflechesmelanges.host.Host;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Sudokus (zone cat1/scat1/zone4, documents 4 and 5 with digits, 6 and 7 with letters), opened from Niveau4. */
public class GrilleSudokuTest extends AppTest {

    /**
     * One empty saved row: nine blanks and the "|" that ends it.
     */
    private static final String VIDE = "         |";

    /** Splash, then Niveau1 line 1, Niveau2 line 1, Niveau3 line 4 (the zone's list), as a user goes. */
    private void listeDepuisSplash() {
        host.start(Splash.class);
        host.await(Niveau1.class, 30);
        host.click("textViewTitreZone1");
        host.await(Niveau2.class, 10);
        host.click("textViewTitreZone1");
        host.await(Niveau3.class, 10);
        host.click("textViewTitreZone4");
        host.await(Niveau4.class, 10);
    }

    /** The index loaded once by Splash, then the zone's list started as Niveau3 starts it. */
    private void liste() {
        host.start(Splash.class);
        host.await(Niveau1.class, 30);
        // Writing these keys lets Niveau4 open straight on zone 4 of category 1, subcategory 1,
        // skipping the taps on Niveau1 to Niveau3.
        Host.write("requette_affichage_categorie", "1");
        Host.write("requette_affichage_souscategorie", "1");
        Host.write("requette_affichage_zone", "4");
        host.start(Niveau4.class);
        host.await(Niveau4.class, 10);
    }

    private GrilleSudoku ouvrir(int doc) {
        host.click("textViewTitreZone" + doc);
        return host.await(GrilleSudoku.class, 10);
    }

    private GrilleSudoku rouvrir(int doc) {
        host.current().onBackPressed();
        host.await(Niveau4.class, 10);
        return ouvrir(doc);
    }

    /** A finger lifted on cell (column, row) of the 9 x 9 grid image. */
    private void tap(int colonne, int ligne) {
        ImageView image = (ImageView) host.view("mainImageView");
        // The grid is 9 x 9, so the cell side is a ninth of the drawable's width, and the touch
        // lands at the cell centre.
        int cote = image.getDrawable().getIntrinsicWidth() / 9;
        float x = (colonne - 1) * cote + cote / 2f, y = (ligne - 1) * cote + cote / 2f;
        long t = SystemClock.uptimeMillis();
        image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        host.step();
    }

    /** The key of a digit 1-9 or of a letter A-I (same keys). */
    private static String idTouche(char c) {
        // Digits and letters map to the same index, so '3' and 'C' both give 3 and key
        // but_CHI_L1_4. Indexes 1 to 6 sit on row 1 from key 2 and indexes 7 to 9 on row 2 from
        // key 2, so '8' gives but_CHI_L2_3.
        int n = Character.isDigit(c) ? c - '0' : c - 'A' + 1;
        return n <= 6 ? "but_CHI_L1_" + (n + 1) : "but_CHI_L2_" + (n - 5);
    }

    private void touches(String suite) {
        for (char c : suite.toCharArray()) host.click(idTouche(c));
    }

    private void entrer(int colonne, int ligne, String suite) {
        tap(colonne, ligne);
        touches(suite);
    }

    private static String grilleSauvee(String ref) {
        return Host.read(ref + ".txt");
    }

    /** Pencil marks of a cell, from the comma-terminated fields of <ref>_draft.txt. */
    private static String marques(String ref, int colonne, int ligne) {
        // The -1 limit keeps empty fields, so a cell without marks still holds its place; cell
        // (3,2) is field (2-1)*9+3-1 = 11.
        String[] champs = Host.read(ref + "_draft.txt").split(",", -1);
        int i = (ligne - 1) * 9 + colonne - 1;
        // A cleared draft file splits into a single empty field, so every cell then reads "".
        return i < champs.length ? champs[i] : "";
    }

    private String label(String id) {
        return ((Button) host.view(id)).getText().toString();
    }

    private void repondre(boolean oui) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(oui ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        host.step();
    }

    @Test
    public void sudokuChiffresJoueDepuisSplashJusquaVerrouillage() {
        listeDepuisSplash();
        GrilleSudoku grille = ouvrir(4);
        assertEquals("Sudoku 1", grille.getTitle().toString());
        // In entry mode, the pencil key shows the digits "123".
        assertEquals("123", label("but_CHI_L2_7"));

        // The givens fill the rest, so these three entries complete the puzzle.
        entrer(5, 5, "9");
        entrer(1, 1, "1");
        assertEquals("encours", Host.read("status_sudoku_chiffres_1.txt"));
        entrer(9, 9, "8");
        assertEquals(grille.getString(R.string.message_bravo), ShadowToast.getTextOfLatestToast());
        assertEquals("terminee", Host.read("status_sudoku_chiffres_1.txt"));
        // The saved grid holds only the entries: 1 at the start of row 1, 9 at the centre of row 5
        // and 8 at the end of row 9.
        String fini = "1        |" + VIDE + VIDE + VIDE + "    9    |" + VIDE + VIDE + VIDE + "        8|";
        assertEquals(fini, grilleSauvee("sudoku_chiffres_1"));
        // After the reset, the latest toast can only come from pressing 5 on the finished grid.
        ShadowToast.reset();
        touches("5");
        assertEquals(grille.getString(R.string.message_grille_verrouillee), ShadowToast.getTextOfLatestToast());

        grille = rouvrir(4);
        assertEquals(grille.getString(R.string.message_grille_verrouillee), ShadowToast.getTextOfLatestToast());
        entrer(1, 1, "2");
        // Erase and undo are refused as well, and the saved grid stays the same.
        host.click("but_CHI_L2_5");
        host.click("but_CHI_L2_6");
        assertEquals(fini, grilleSauvee("sudoku_chiffres_1"));
        assertEquals("terminee", Host.read("status_sudoku_chiffres_1.txt"));
    }

    @Test
    public void grilleAbsenteDuFichierDeParametresOuverteSansErreur() {
        liste();
        Host.write("requette_affichage_document", "20"); // no grid for it in remote_ini.ini
        assertFalse(host.start(GrilleSudoku.class).isFinishing());
    }

    @Test
    public void sudokuLettresSeJoueAvecLesLettresAaI() {
        liste();
        GrilleSudoku grille = ouvrir(6);
        assertEquals("Sudoku lettres 1", grille.getTitle().toString());
        assertEquals("A", label("but_CHI_L1_2"));
        assertEquals("I", label("but_CHI_L2_4"));
        assertEquals("ABC", label("but_CHI_L2_7"));

        host.click("but_CHI_L2_7");
        // In pencil mode, D then B are stored in sorted order, as "BD".
        entrer(2, 1, "DB");
        assertEquals("BD", marques("sudoku_lettres_1", 2, 1));
        host.click("but_CHI_L2_7");
        // Back in entry mode, B becomes the cell's entry and its marks are cleared.
        touches("B");
        assertEquals("", marques("sudoku_lettres_1", 2, 1));
        entrer(4, 2, "G");
        entrer(7, 6, "E");
        entrer(3, 9, "B");
        // These four entries complete this grid.
        assertEquals(" B       |   G     |" + VIDE + VIDE + VIDE + "      E  |" + VIDE + VIDE + "  B      |", grilleSauvee("sudoku_lettres_1"));
        assertEquals(grille.getString(R.string.message_bravo), ShadowToast.getTextOfLatestToast());
        assertEquals("terminee", Host.read("status_sudoku_lettres_1.txt"));
    }

    @Test
    public void marquesAuCrayonAnnulerEtEffacer() {
        liste();
        ouvrir(5);
        String ref = "sudoku_chiffres_2";
        host.click("but_CHI_L2_7");
        assertEquals("X", label("but_CHI_L2_7"));
        // Each mark is kept once and in order, so 9, 3, 3 and 9 leave "39".
        entrer(3, 2, "9339");
        assertEquals("39", marques(ref, 3, 2));
        // 5 makes the marks 359; erase followed by 3 then removes only 3.
        touches("5");
        host.click("but_CHI_L2_5"); // several marks: the next digit is the one erased
        touches("3");
        assertEquals("59", marques(ref, 3, 2));
        tap(8, 4);
        touches("7");
        host.click("but_CHI_L2_5"); // a single mark is erased at once
        assertEquals("", marques(ref, 8, 4));

        host.click("but_CHI_L2_7");
        assertEquals("123", label("but_CHI_L2_7"));
        // An entry clears the cell's marks; the first 20 characters of the saved grid are rows 1
        // and 2.
        entrer(3, 2, "4");
        assertEquals("", marques(ref, 3, 2));
        assertEquals(VIDE + "  4      |", grilleSauvee(ref).substring(0, 20));
        tap(3, 2);
        // 5 replaces the 4, which gives undo a step to revert.
        touches("5");
        host.click("but_CHI_L2_6"); // undo: the 4 is back
        assertEquals(VIDE + "  4      |", grilleSauvee(ref).substring(0, 20));
        host.click("but_CHI_L2_6"); // undo: the 4 and its marks are gone
        assertEquals(VIDE + VIDE, grilleSauvee(ref).substring(0, 20));
        // Undoing the entry also restores the marks it had cleared.
        assertEquals("59", marques(ref, 3, 2));

        entrer(3, 2, "4");
        host.click("but_CHI_L2_5"); // erase the entry
        // Erase clears the entry just typed.
        assertEquals(VIDE + VIDE, grilleSauvee(ref).substring(0, 20));
        tap(2, 2); // a given: nothing selected
        touches("7");
        assertEquals(VIDE + VIDE, grilleSauvee(ref).substring(0, 20));
        assertEquals("encours", Host.read("status_" + ref + ".txt"));
    }

    @Test
    public void afficherLaSolutionPuisEffacerLaGrille() {
        liste();
        GrilleSudoku grille = ouvrir(7);
        // The solution of grid 2: nine rows of nine letters, each ended by "|".
        String ref = "sudoku_lettres_2", solution = "IHGFEDCBA|FEDCBAIHG|CBAIHGFED|HGFEDCBAI|EDCBAIHGF|BAIHGFEDC|GFEDCBAIH|DCBAIHGFE|AIHGFEDCB|";
        entrer(6, 1, "A");

        host.menu("menu_afficher_solution");
        repondre(false);
        // Declining keeps the single entry A at (6,1).
        assertEquals("     A   |", grilleSauvee(ref).substring(0, 10));
        host.menu("menu_afficher_solution");
        repondre(true);
        assertEquals(solution, grilleSauvee(ref));
        assertEquals("terminee", Host.read("status_" + ref + ".txt"));
        assertEquals("", Host.read(ref + ".txt1"));
        entrer(1, 5, "A"); // locked
        assertEquals(grille.getString(R.string.message_grille_verrouillee), ShadowToast.getTextOfLatestToast());
        assertEquals(solution, grilleSauvee(ref));
        ShadowAlertDialog.reset();
        // With the grid locked, the menu item opens no confirmation, as the reset makes visible.
        host.menu("menu_afficher_solution");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        grille = rouvrir(7);
        // Reopening a revealed grid also shows the lock bubble.
        assertEquals(grille.getString(R.string.message_grille_verrouillee), ShadowToast.getTextOfLatestToast());
        host.menu("menu_effacer_grille");
        repondre(false);
        assertEquals(solution, grilleSauvee(ref));
        host.menu("menu_effacer_grille");
        // A confirmed erase sets the status to effacee and empties the pencil marks.
        repondre(true);
        assertEquals("effacee", Host.read("status_" + ref + ".txt"));
        assertEquals("", Host.read(ref + "_draft.txt"));
        entrer(6, 1, "D"); // playable again, from an empty grid
        assertEquals("     D   |" + VIDE, grilleSauvee(ref).substring(0, 20));
        // In the solution, row 5 starts with E and row 8 ends with E; with D at (6,1), these
        // entries finish the grid again from its givens.
        entrer(1, 5, "E");
        entrer(9, 8, "E");
        assertEquals("terminee", Host.read("status_" + ref + ".txt"));
    }
}
