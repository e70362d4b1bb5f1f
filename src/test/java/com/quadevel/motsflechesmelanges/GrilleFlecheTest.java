/*
 * Robolectric tests that play the plain arrow-word grid from the Niveau4 list through cell taps,
 * on-screen keys and menu items, then check the grid file and status file read through Host. Rows
 * are saved one per "|", with "#" for clue cells and spaces for empty letters. Going by the
 * traces, L0_3 to L0_7 choose row mode, letter mode, column mode, previous and next; L3_8 erases
 * and L3_9 hides the keyboard. Settings such as the keyboard layout and the enlarged-clue timing
 * are files written before the grid opens. A finished or revealed grid is locked until it is
 * erased.
 */
package com.quadevel.motsflechesmelanges;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quadevel.motsflechesmelanges.host.Host;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** GrilleFleche, opened from line 1 (Fléchés 1) and line 2 (Fléchés 2) of Niveau4. */
public class GrilleFlecheTest extends Grilles {

    @Test
    public void grilleJoueeDepuisSplashJusquAuBravoPuisVerrouillee() {
        niveau4ParSplash();
        GrilleFleche grille = ligne(1, GrilleFleche.class);
        assertEquals("Fléchés 1", grille.getTitle().toString());
        // The plain grid opens with the keyboard already showing.
        assertTrue(clavierVisible());

        toucher(2, 2, 4);
        // Row mode, so AMI fills row 2 rightward from (2,2).
        touche("L0_3");
        taper("AMI");
        toucher(2, 3, 4);
        taper("MER");
        assertEquals("####|#AMI|#MER|#   |", Host.read("fleche_demo_1.txt"));
        assertEquals("encours", Host.read("status_fleche_demo_1.txt"));

        rouvrir(1, GrilleFleche.class);
        // Reopening reloads the saved letters; E is drawn dark blue, the colour of an entered
        // letter while errors are not shown.
        assertEquals(0xFF000080, couleurLettre("E", 3, 3, 4));
        toucher(2, 4, 4);
        // IRA completes the last row and finishes the grid.
        taper("IRA");
        assertEquals(chaine(R.string.message_bravo), derniereBulle());
        assertTrue(sonJoue(R.raw.bravo));
        assertEquals("####|#AMI|#MER|#IRA|", Host.read("fleche_demo_1.txt"));
        assertEquals("terminee", Host.read("status_fleche_demo_1.txt"));

        // The Grilles helper checks that the finished grid is locked once reopened.
        verrouilleeALaReouverture(1, GrilleFleche.class, "fleche_demo_1.txt");
    }

    @Test
    public void grilleAbsenteDuFichierDeParametresOuverteSansErreur() {
        niveau4();
        Host.write("requette_affichage_document", "20"); // no grid for it in remote_ini.ini
        // The activity must stay open even though document 20 has no grid entry.
        assertFalse(host.start(GrilleFleche.class).isFinishing());
    }

    @Test
    public void caseChoisieSensAutomatiqueModesPrecedentSuivantEffacer() {
        ouvrir(2, GrilleFleche.class);
        toucher(2, 1, 4);                 // starts only a column word: column mode
        taper("AM");
        toucher(1, 2, 4);                 // starts only a row word: row mode
        // From (1,2), two next keys reach (3,2). E goes there and the cursor moves on to (4,2).
        // Two previous keys bring it back to (2,2), where Z overwrites the M typed in column mode,
        // and the erase then clears E at (3,2).
        touche("L0_7");
        touche("L0_7");
        taper("E");
        touche("L0_6");
        touche("L0_6");
        taper("Z");
        touche("L3_8");                   // erase, the cursor stays
        assertEquals("#A# | Z  |#   |    |", Host.read("fleche_demo_2.txt"));
        taper("E");
        touche("L0_4");                   // letter mode: the cursor stays
        // In letter mode, R overwrites Q at (4,2) instead of moving on.
        taper("QR");
        touche("L0_7");
        touche("L0_5");                   // column mode
        taper("RE");
        touche("L0_6");
        taper("X");
        touche("L0_7");
        taper("FG");                      // the word ends at the edge: G goes nowhere
        toucher(4, 3, 4);
        toucher(2, 5, 4);                 // below the grid: no cell chosen
        // K, typed after a tap below the grid, lands nowhere, not even in (4,3).
        taper("K");
        assertEquals("#A# | ZER|#  X|   F|", Host.read("fleche_demo_2.txt"));
    }

    @Test
    public void clavierQwertyPuisAbcdefChoisiDansLesOptions() {
        niveau4();
        Host.write("type_clavier.ini", "qwerty");
        ligne(1, GrilleFleche.class);
        // With the qwerty setting, the first key of row 1 reads Q.
        assertEquals("Q", ((android.widget.Button) host.view("but_VERT_L1_1")).getText().toString());
        toucher(2, 2, 4);                 // starts a row and a column word, both empty: letter mode
        touche("L2_1");
        // In letter mode the cursor stays, so the W on key L1_2 overwrites the letter from L2_1.
        touche("L1_2");
        assertEquals("####|#W  |#   |#   |", Host.read("fleche_demo_1.txt"));

        // The layout file is read again when the grid reopens: under abcdef, key L2_1 reads K.
        Host.write("type_clavier.ini", "abcdef");
        rouvrir(1, GrilleFleche.class);
        assertEquals("K", ((android.widget.Button) host.view("but_VERT_L2_1")).getText().toString());
        toucher(3, 3, 4);
        touche("L2_1");
        assertEquals("####|#W  |# K |#   |", Host.read("fleche_demo_1.txt"));
    }

    @Test
    public void definitionAgrandieZoomClavierEtErreurs() {
        niveau4();
        // Written before the grid opens, so the automatic return of an enlarged clue uses this
        // value.
        Host.write("tempo_retour_affichage_def.ini", "1500");
        ligne(1, GrilleFleche.class);
        // The normal size of the clue Copain, taken before any clue is tapped.
        float normale = tailleTexte("Copain");
        toucher(1, 1, 4);                 // the blank corner cell is not a clue
        assertEquals(normale, tailleTexte("Copain"), 0);
        assertTrue(clavierVisible());
        // Tapping the clue cell enlarges its text and hides the keyboard.
        toucher(2, 1, 4);
        assertTrue(tailleTexte("Copain") > normale);
        assertFalse(clavierVisible());
        toucher(1, 1, 4);                 // any tap closes the enlarged clue
        assertEquals(normale, tailleTexte("Copain"), 0);
        toucher(2, 1, 4);
        assertTrue(tailleTexte("Copain") > normale);
        // Left alone, the enlarged clue returns to its normal size within the wait.
        assertTrue(host.until(() -> tailleTexte("Copain") == normale, 5));

        assertEquals(chaine(R.string.menu_afficher_clavier), titreMenu("menu_afficher_clavier"));
        host.menu("menu_afficher_clavier");
        assertTrue(clavierVisible());
        assertEquals(chaine(R.string.menu_masquer_clavier), titreMenu("menu_afficher_clavier"));
        zoomParTouchesEtMenu();
        touche("L3_9");
        assertFalse(clavierVisible());
        toucher(2, 2, 4);                 // a letter cell shows the keyboard again
        assertTrue(clavierVisible());

        // Row 2 should read AMI, so Z at (2,2) is wrong while M at (3,2) is right.
        taper("Z");
        toucher(3, 2, 4);
        taper("M");
        host.menu("menu_montrer_erreurs");
        assertEquals(chaine(R.string.menu_hide_errors), titreMenu("menu_montrer_erreurs"));
        // While errors are shown, the wrong letter is drawn opaque red and the right one dark
        // blue.
        assertEquals(0xFFFF0000, couleurLettre("Z", 2, 2, 4));
        assertEquals(0xFF000080, couleurLettre("M", 3, 2, 4));
        host.menu("menu_montrer_erreurs");
        assertEquals(chaine(R.string.menu_show_errors), titreMenu("menu_montrer_erreurs"));
        assertEquals(0xFF000080, couleurLettre("Z", 2, 2, 4));
        host.menu("menu_effacer_erreurs");
        // Erasing errors clears Z only.
        assertEquals("####|# M |#   |#   |", Host.read("fleche_demo_1.txt"));
        // automatic return turned off: the enlarged clue stays
        Host.write("retour_auto_case_def.ini", "non");
        // The grid is closed and opened again so that the new setting applies; after the wait, the
        // clue is still enlarged.
        host.current().finish();
        host.step();
        ligne(1, GrilleFleche.class);
        toucher(2, 1, 4);
        host.rest(2);
        assertTrue(tailleTexte("Copain") > normale);
    }

    @Test
    public void effacerLaGrilleEtAfficherLaSolutionApresConfirmation() {
        ouvrir(1, GrilleFleche.class);
        toucher(2, 2, 4);
        taper("A");
        host.menu("menu_effacer_grille");
        repondre(R.string.menu_effacer_grille, false);
        // Declining keeps the typed letter.
        assertEquals("####|#A  |#   |#   |", Host.read("fleche_demo_1.txt"));
        host.menu("menu_effacer_grille");
        repondre(R.string.menu_effacer_grille, true);
        assertEquals("", Host.read("fleche_demo_1.txt"));
        assertEquals("effacee", Host.read("status_fleche_demo_1.txt"));
        // A colour of 0 means the cleared A is no longer drawn.
        assertEquals(0, couleurLettre("A", 2, 2, 4));

        host.menu("menu_afficher_solution");
        repondre(R.string.menu_afficher_solution, false);
        assertEquals("", Host.read("fleche_demo_1.txt"));
        int bulles = ShadowToast.shownToastCount();
        host.menu("menu_afficher_solution");
        repondre(R.string.menu_afficher_solution, true);
        assertEquals("####|#AMI|#MER|#IRA|", Host.read("fleche_demo_1.txt"));
        assertEquals("terminee", Host.read("status_fleche_demo_1.txt"));
        // Revealing the solution shows no bubble.
        assertEquals(bulles, ShadowToast.shownToastCount());
        // The last dialog is kept so the test can prove that the locked grid opens no new one.
        android.app.Dialog solution = org.robolectric.shadows.ShadowAlertDialog.getLatestDialog();
        host.menu("menu_afficher_solution");                  // locked: no second offer
        assertEquals(solution, org.robolectric.shadows.ShadowAlertDialog.getLatestDialog());
        taper("E");
        assertEquals(chaine(R.string.message_grille_verrouillee), derniereBulle());

        // Erasing a locked grid unlocks it, so A can be typed again.
        host.menu("menu_effacer_grille");
        repondre(R.string.menu_effacer_grille, true);
        toucher(2, 2, 4);
        taper("A");
        assertEquals("####|#A  |#   |#   |", Host.read("fleche_demo_1.txt"));
    }
}
