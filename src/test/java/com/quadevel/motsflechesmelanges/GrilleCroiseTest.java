/*
 * Plays the crossword screen through its cells and on-screen keyboard, then checks the grid file
 * croise_demo_<n>.txt, its status file, toasts, sound and letter colours. The grid file lists rows
 * separated by "|": the number row and column are written as #, a # inside the grid marks a cell
 * that takes no letter, empty cells are spaces, and "" stands for a cleared grid. Cells are tapped
 * by column, row and board size counted with the numbers, 4 for the 3 x 3 grid and 5 for the 4 x 3
 * one, and keys are pressed by their id suffix.
 */
package com.quadevel.motsflechesmelanges;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.TextView;

import com.quadevel.motsflechesmelanges.host.Host;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** GrilleCroise, opened from line 5 (3 x 3) and line 6 (4 x 3) of Niveau4; row 1 and column 1 are the numbers. */
public class GrilleCroiseTest extends Grilles {

    private String definition() {
        // Text of the clue line, read after tapping a number cell.
        return ((TextView) host.view("texte_ligne_definition")).getText().toString();
    }

    @Test
    public void grilleJoueeDepuisSplashJusquAuBravoPuisVerrouillee() {
        niveau4ParSplash();
        GrilleCroise grille = ligne(5, GrilleCroise.class);
        assertEquals("Mots croisés 1", grille.getTitle().toString());
        // The opening message and a visible keyboard come first.
        assertEquals(chaine(R.string.texte_ouverture_grille_croisee), derniereBulle());
        assertTrue(clavierVisible());
        // (1,3) is the number cell of the second letter row, so the clue reads Ligne 2.
        toucher(1, 3, 4);
        assertEquals("Ligne 2 : Initiale de Rémi. Initiale de Tom", definition());

        toucher(2, 2, 4);
        touche("L0_3");
        taper("OSE");
        toucher(2, 3, 4);
        taper("R");
        toucher(4, 3, 4);
        taper("T");
        // Row 2 holds OSE, R and T sit in row 3 on both sides of the # cell, and row 4 is still
        // empty.
        assertEquals("####|#OSE|#R#T|#   |", Host.read("croise_demo_1.txt"));
        assertEquals("encours", Host.read("status_croise_demo_1.txt"));

        rouvrir(5, GrilleCroise.class);
        // The R typed before the reopen is drawn in the normal letter colour, the one a correct E
        // gets below.
        assertEquals(0xFF000080, couleurLettre("R", 2, 3, 4));
        toucher(2, 4, 4);                 // starts a row word only: row mode
        taper("ETE");
        // Filling the last row completes the grid: bravo message, bravo sound and terminee status.
        assertEquals(chaine(R.string.message_bravo), derniereBulle());
        assertTrue(sonJoue(R.raw.bravo));
        assertEquals("####|#OSE|#R#T|#ETE|", Host.read("croise_demo_1.txt"));
        assertEquals("terminee", Host.read("status_croise_demo_1.txt"));

        verrouilleeALaReouverture(5, GrilleCroise.class, "croise_demo_1.txt");
    }

    @Test
    public void grilleAbsenteDuFichierDeParametresOuverteSansErreur() {
        niveau4();
        Host.write("requette_affichage_document", "20"); // no grid for it in remote_ini.ini
        // The screen must stay open when the chosen document has no grid.
        assertFalse(host.start(GrilleCroise.class).isFinishing());
    }

    @Test
    public void definitionsDesNumerosSensModesPrecedentSuivantEffacer() {
        ouvrir(6, GrilleCroise.class);
        // On the 5-wide grid (1,3) is the number of row 2 and (5,1) the number of column 4.
        toucher(1, 3, 5);
        assertEquals("Ligne 2 : Cercle. Période de douze mois", definition());
        toucher(5, 1, 5);
        assertEquals("Colonne 4 : Venu au monde", definition());
        toucher(1, 1, 5);                 // the corner has no clue
        assertEquals("Colonne 4 : Venu au monde", definition());

        toucher(4, 2, 5);                 // starts a column word only: column mode
        taper("LA");
        touche("L0_6");
        taper("X");
        toucher(2, 4, 5);                 // starts a row word only: row mode
        touche("L0_7");
        taper("I");
        touche("L0_6");
        touche("L3_8");                   // erase, the cursor stays
        // After the erase row 4 is empty again, and column 4 holds L and X.
        assertEquals("#####|#  L#|# #X |#    |", Host.read("croise_demo_2.txt"));
        taper("Z");
        touche("L0_4");                   // letter mode: the cursor stays
        // Both letters go to one cell, so C replaces Q.
        taper("QC");
        toucher(2, 2, 5);                 // starts both words, both empty: letter mode
        touche("L0_5");
        taper("SOLV");                    // the column ends at the edge: V goes nowhere
        toucher(5, 3, 5);
        toucher(2, 5, 5);                 // below the grid: no cell chosen
        taper("K");
        // Column 2 holds S, O and L from the SOLV run, and no K appears because the tap below the
        // grid chose no cell.
        assertEquals("#####|#S L#|#O#X |#LZC |", Host.read("croise_demo_2.txt"));
    }

    @Test
    public void clavierQwertyPuisAbcdefChoisiDansLesOptions() {
        niveau4();
        Host.write("type_clavier.ini", "qwerty");
        ligne(5, GrilleCroise.class);
        // With the qwerty setting the first key of the first row shows Q.
        assertEquals("Q", ((Button) host.view("but_VERT_L1_1")).getText().toString());
        toucher(3, 2, 4);
        touche("L2_1");
        // Key L2_1 typed A at (3,2).
        assertEquals("####|# A |# # |#   |", Host.read("croise_demo_1.txt"));

        Host.write("type_clavier.ini", "abcdef");
        rouvrir(5, GrilleCroise.class);
        // The setting is read on opening, so after the reopen the same key id L2_1 shows and types
        // K.
        assertEquals("K", ((Button) host.view("but_VERT_L2_1")).getText().toString());
        toucher(4, 4, 4);
        touche("L2_1");
        assertEquals("####|# A |# # |#  K|", Host.read("croise_demo_1.txt"));
    }

    @Test
    public void zoomClavierErreursEffacerEtSolution() {
        ouvrir(5, GrilleCroise.class);
        zoomParTouchesEtMenu();
        // Key L3_9 hides the keyboard; the menu item then toggles it and swaps its title.
        touche("L3_9");
        assertFalse(clavierVisible());
        assertEquals(chaine(R.string.menu_afficher_clavier), titreMenu("menu_afficher_clavier"));
        host.menu("menu_afficher_clavier");
        assertTrue(clavierVisible());
        assertEquals(chaine(R.string.menu_masquer_clavier), titreMenu("menu_afficher_clavier"));
        host.menu("menu_afficher_clavier");
        assertFalse(clavierVisible());
        toucher(3, 2, 4);                 // a letter cell shows the keyboard again
        assertTrue(clavierVisible());

        taper("Z");
        toucher(4, 2, 4);
        taper("E");
        host.menu("menu_montrer_erreurs");
        assertEquals(chaine(R.string.menu_hide_errors), titreMenu("menu_montrer_erreurs"));
        // With errors shown the wrong Z gets a different colour from the correct E; hiding errors
        // gives Z the normal colour back.
        assertEquals(0xFFFF0000, couleurLettre("Z", 3, 2, 4));
        assertEquals(0xFF000080, couleurLettre("E", 4, 2, 4));
        host.menu("menu_montrer_erreurs");
        assertEquals(0xFF000080, couleurLettre("Z", 3, 2, 4));
        host.menu("menu_effacer_erreurs");
        // Clearing errors removes only the wrong Z.
        assertEquals("####|#  E|# # |#   |", Host.read("croise_demo_1.txt"));

        host.menu("menu_effacer_grille");
        repondre(R.string.menu_effacer_grille, false);
        assertEquals("####|#  E|# # |#   |", Host.read("croise_demo_1.txt"));
        host.menu("menu_effacer_grille");
        repondre(R.string.menu_effacer_grille, true);
        assertEquals("", Host.read("croise_demo_1.txt"));
        assertEquals("effacee", Host.read("status_croise_demo_1.txt"));
        // The cleared grid draws nothing at (4,2), so its colour reads 0.
        assertEquals(0, couleurLettre("E", 4, 2, 4));

        host.menu("menu_afficher_solution");
        repondre(R.string.menu_afficher_solution, false);
        assertEquals("", Host.read("croise_demo_1.txt"));
        // Toast count taken before solving, to show that solving from the menu adds no toast.
        int bulles = ShadowToast.shownToastCount();
        host.menu("menu_afficher_solution");
        repondre(R.string.menu_afficher_solution, true);
        assertEquals("####|#OSE|#R#T|#ETE|", Host.read("croise_demo_1.txt"));
        assertEquals("terminee", Host.read("status_croise_demo_1.txt"));
        assertEquals(bulles, ShadowToast.shownToastCount());
        // The last dialog is kept so that the next menu call can be shown to open no new one.
        android.app.Dialog solution = ShadowAlertDialog.getLatestDialog();
        host.menu("menu_afficher_solution");                  // locked: no second offer
        assertEquals(solution, ShadowAlertDialog.getLatestDialog());
        taper("E");
        // Typing into the locked grid only shows the locked message.
        assertEquals(chaine(R.string.message_grille_verrouillee), derniereBulle());
    }
}
