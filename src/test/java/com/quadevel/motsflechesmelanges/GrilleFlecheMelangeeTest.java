/*
 * Robolectric tests that play the mixed arrow-word grid through cell taps, keyboard keys and menu
 * items, then check what the grid wrote through Host: the letters, the player's clue layout and
 * the status. Clue cells start in a shuffled layout and are exchanged two taps at a time. A grid
 * is finished only when every letter and every clue position match, as the third test shows with
 * right letters but swapped clues. The files outlive the activity, so rouvrir checks that
 * progress, and the lock put on a finished grid, survive reopening.
 */
package com.quadevel.motsflechesmelanges;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.quadevel.motsflechesmelanges.host.Host;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** GrilleFlecheMelangee, opened from line 3 (clues only) and line 4 (clues and one word) of Niveau4. */
public class GrilleFlecheMelangeeTest extends Grilles {

    /**
     * The player's clue file for grid 2 once solved, whether by play or through the solution menu;
     * its entries have the shape of the definitions field injected in the third test, with "#" in
     * place of "$".
     */
    static final String SOLUTION_2 = "#1|1|2|Pas doux|Copine|BD|DB|#1|3|2|Choisi|Concis|B|DB|#3|1|2|A perdu sa femme|Terre isolee|BD|D|#";

    @Test
    public void grilleJoueeDepuisSplashJusquAuBravoPuisVerrouillee() {
        niveau4ParSplash();
        GrilleFlecheMelangee grille = ligne(4, GrilleFlecheMelangee.class);
        assertEquals("Fléchés mélangés 2", grille.getTitle().toString());
        assertFalse(clavierVisible());
        // In toucher and caseDe the last argument is the grid's column count: 4 here, and 3 for
        // the grid injected in the third test. At the start the clue Copine sits at column 3, row
        // 1.
        assertArrayEquals(new int[] {3, 1}, caseDe("Copine", 4));

        // Each pair of taps exchanges two clue cells: first (1,1) with (1,3), then (1,1) with
        // (3,1), which brings Copine from (3,1) to (1,1).
        toucher(1, 1, 4);
        toucher(1, 3, 4);
        toucher(1, 1, 4);
        toucher(3, 1, 4);
        assertArrayEquals(new int[] {1, 1}, caseDe("Copine", 4));
        // Touching a letter cell brings up the keyboard, which stayed hidden while only clue cells
        // were touched.
        toucher(1, 4, 4);
        assertTrue(clavierVisible());
        taper("VE");

        // Reopening reloads the grid from its files, so the moved clue and the typed VE must still
        // be there.
        rouvrir(4, GrilleFlecheMelangee.class);
        assertArrayEquals(new int[] {1, 1}, caseDe("Copine", 4));
        toucher(3, 4, 4);
        // L0_3 sets row mode, so U and F go rightward from (3,4) and complete VEUF in row 4.
        touche("L0_3");
        taper("UF");
        assertEquals(chaine(R.string.message_bravo), derniereBulle());
        assertTrue(sonJoue(R.raw.bravo));
        // Each row ends with "|", and clue cells are saved as "#".
        assertEquals("#A#B|AMER|#ILE|VEUF|", Host.read("melange_demo_2.txt"));
        assertEquals(SOLUTION_2, Host.read("definitions_utilisateur_melange_demo_2.txt"));
        assertEquals("terminee", Host.read("status_melange_demo_2.txt"));

        int bulles = ShadowToast.shownToastCount();
        // Reopening a finished grid shows exactly one bubble, the lock message, and later swaps
        // leave the clue file unchanged.
        rouvrir(4, GrilleFlecheMelangee.class);
        assertEquals(bulles + 1, ShadowToast.shownToastCount());
        assertEquals(chaine(R.string.message_grille_verrouillee), derniereBulle());
        toucher(1, 1, 4);
        toucher(3, 1, 4);
        assertEquals(SOLUTION_2, Host.read("definitions_utilisateur_melange_demo_2.txt"));
    }

    @Test
    public void grilleAbsenteDuFichierDeParametresOuverteSansErreur() {
        niveau4();
        Host.write("requette_affichage_document", "20"); // no grid for it in remote_ini.ini
        // The activity must stay open even though document 20 has no entry to build a grid from.
        assertFalse(host.start(GrilleFlecheMelangee.class).isFinishing());
    }

    @Test
    public void definitionsSeulementEchangeesParPairesAnnulablesClavierBloque() {
        ouvrir(3, GrilleFlecheMelangee.class);
        toucher(2, 2, 4);                 // all letters given: no keyboard
        // With every letter given, even the menu item does not bring the keyboard up.
        host.menu("menu_afficher_clavier");
        assertFalse(clavierVisible());

        // Read before the taps, so the test can check that the double tap leaves the clue file
        // untouched.
        String depart = Host.read("definitions_utilisateur_melange_demo_1.txt");
        toucher(4, 1, 4);
        toucher(4, 1, 4);                 // the same cell twice: nothing moves
        assertEquals(depart, Host.read("definitions_utilisateur_melange_demo_1.txt"));
        assertArrayEquals(new int[] {4, 1}, caseDe("Possessif", 4));
        // The double tap cancelled the pick, so this pair starts fresh and moves Possessif to
        // (1,4).
        toucher(4, 1, 4);
        toucher(1, 4, 4);
        assertArrayEquals(new int[] {1, 4}, caseDe("Possessif", 4));
        // One swap is still left, so there is no bravo yet.
        assertNotEquals("terminee", Host.read("status_melange_demo_1.txt"));
        assertFalse(sonJoue(R.raw.bravo));

        // This last swap puts every clue in place and finishes the grid.
        toucher(2, 1, 4);
        toucher(1, 2, 4);
        assertEquals(chaine(R.string.message_bravo), derniereBulle());
        assertTrue(sonJoue(R.raw.bravo));
        assertEquals("terminee", Host.read("status_melange_demo_1.txt"));
        String fin = Host.read("definitions_utilisateur_melange_demo_1.txt");
        toucher(2, 1, 4);                 // locked
        toucher(1, 2, 4);
        assertEquals(fin, Host.read("definitions_utilisateur_melange_demo_1.txt"));
    }

    @Test
    public void modesPrecedentSuivantEffacerEtFinQuandLettresEtDefinitionsJustes() {
        // Before the grid opens, the doc4 entry of remote_ini.ini is replaced up to its ";".
        // Fields are split by £, and each \\$ in the replaceFirst replacement yields a literal $,
        // since a bare $ there would be read as a group reference. The grid has one clue row and
        // the letter rows AMI and SEL.
        niveau4();
        // a grid with a column word in column 1: AMI / SEL, columns AS, ME, IL; two clues exchanged
        Host.write("remote_ini.ini", Host.read("remote_ini.ini").replaceFirst("<grille_cat1_scat1_zone3_doc4> = [^;]*;",
                "<grille_cat1_scat1_zone3_doc4> = type=fleche_melangee\u00a3nb_col=3\u00a3nb_ligne=3\u00a3grille=\\$\\$\\$|AMI|SEL|\u00a3grilledepart=\\$\\$\\$|___|___|"
                + "\u00a3definitions=\\$1|1|2|Ami|As|BD|B|\\$1|2|1|Pronom|B|\\$1|3|1|Ile|B|\\$\u00a3definitionsmelangees=\\$1|1|2|Ami|As|BD|B|\\$1|3|1|Pronom|B|\\$1|2|1|Ile|B|\\$;"));
        ligne(4, GrilleFlecheMelangee.class);
        toucher(1, 2, 3);                 // starts both words, both empty: letter mode
        // L0_5 sets column mode: A goes to (1,2) and the cursor moves down to (1,3). L0_6 brings
        // it back up, so B replaces A and S lands at (1,3).
        touche("L0_5");
        taper("A");
        touche("L0_6");                   // back up column 1
        taper("BS");
        assertEquals("###|B  |S  |", Host.read("melange_demo_2.txt"));
        toucher(1, 2, 3);                 // next cell right empty, below filled: row mode
        // In row mode, AMI overwrites B at (1,2) and fills row 2.
        taper("AMI");
        toucher(2, 2, 3);                 // starts a column word only
        // L0_7 moves the cursor down to (2,3), so E lands under M.
        touche("L0_7");
        taper("E");
        toucher(3, 3, 3);
        // X fills (3,3), the last cell, and L has nowhere to go. The erase key L3_8 then clears X,
        // where the cursor stays.
        taper("XL");
        touche("L3_8");
        assertEquals("###|AMI|SE |", Host.read("melange_demo_2.txt"));
        toucher(3, 3, 3);
        toucher(2, 4, 3);                 // below the grid: no cell chosen
        // K is written nowhere, not even in (3,3), the cell chosen before.
        taper("K");
        toucher(3, 3, 3);
        taper("L");
        // Every letter is now right, yet the grid is not finished while Pronom and Ile stay
        // swapped.
        assertNotEquals("terminee", Host.read("status_melange_demo_2.txt"));
        // Exchanging the clues at (2,1) and (3,1) restores their order and finishes the grid.
        toucher(2, 1, 3);
        toucher(3, 1, 3);
        assertEquals(chaine(R.string.message_bravo), derniereBulle());
        assertEquals("terminee", Host.read("status_melange_demo_2.txt"));
    }

    @Test
    public void zoomClavierErreursEffacerEtSolution() {
        ouvrir(4, GrilleFlecheMelangee.class);
        // Unlike the plain arrow-word grid, this one opens with the keyboard hidden.
        assertFalse(clavierVisible());
        assertEquals(chaine(R.string.menu_afficher_clavier), titreMenu("menu_afficher_clavier"));
        host.menu("menu_afficher_clavier");
        assertTrue(clavierVisible());
        // The same menu item toggles the keyboard, and its title follows the state.
        assertEquals(chaine(R.string.menu_masquer_clavier), titreMenu("menu_afficher_clavier"));
        zoomParTouchesEtMenu();
        touche("L3_9");
        assertFalse(clavierVisible());
        // After L3_9 hides the keyboard, a tap on a letter cell shows it again.
        toucher(1, 4, 4);
        assertTrue(clavierVisible());
        // Row 4 should read VEUF, so V is right and X is wrong.
        taper("VX");
        host.menu("menu_montrer_erreurs");
        assertEquals(chaine(R.string.menu_hide_errors), titreMenu("menu_montrer_erreurs"));
        // While errors are shown, the wrong letter is drawn opaque red and the right one dark
        // blue. Turning the display off draws X dark blue again.
        assertEquals(0xFFFF0000, couleurLettre("X", 2, 4, 4));
        assertEquals(0xFF000080, couleurLettre("V", 1, 4, 4));
        host.menu("menu_montrer_erreurs");
        assertEquals(0xFF000080, couleurLettre("X", 2, 4, 4));
        host.menu("menu_effacer_erreurs");
        // Erasing errors removes X only and keeps V.
        assertEquals("#A#B|AMER|#ILE|V   |", Host.read("melange_demo_2.txt"));

        toucher(1, 1, 4);
        toucher(1, 3, 4);
        // Moving Terre to (1,3) lets the test see the grid erase reset the clue layout.
        assertArrayEquals(new int[] {1, 3}, caseDe("Terre", 4));
        host.menu("menu_effacer_grille");
        // A declined confirmation leaves the grid as it was.
        repondre(R.string.menu_effacer_grille, false);
        assertEquals("#A#B|AMER|#ILE|V   |", Host.read("melange_demo_2.txt"));
        host.menu("menu_effacer_grille");
        repondre(R.string.menu_effacer_grille, true);
        // A confirmed erase empties both files, sets the status to effacee, stops drawing V and
        // puts Terre back at (1,1).
        assertEquals("", Host.read("melange_demo_2.txt"));
        assertEquals("", Host.read("definitions_utilisateur_melange_demo_2.txt"));
        assertEquals("effacee", Host.read("status_melange_demo_2.txt"));
        assertEquals(0, couleurLettre("V", 1, 4, 4));
        assertArrayEquals(new int[] {1, 1}, caseDe("Terre", 4));

        host.menu("menu_afficher_solution");
        repondre(R.string.menu_afficher_solution, false);
        assertEquals("", Host.read("melange_demo_2.txt"));
        int bulles = ShadowToast.shownToastCount();
        host.menu("menu_afficher_solution");
        repondre(R.string.menu_afficher_solution, true);
        // Accepting fills both letters and clues with the solution, and the unchanged toast count
        // shows that no bubble appears.
        assertEquals("#A#B|AMER|#ILE|VEUF|", Host.read("melange_demo_2.txt"));
        assertEquals(SOLUTION_2, Host.read("definitions_utilisateur_melange_demo_2.txt"));
        assertEquals("terminee", Host.read("status_melange_demo_2.txt"));
        assertArrayEquals(new int[] {1, 1}, caseDe("Copine", 4));
        assertEquals(bulles, ShadowToast.shownToastCount());
        host.menu("menu_afficher_clavier");
        // A grid filled by the solution is locked just like one solved by play.
        taper("E");
        assertEquals(chaine(R.string.message_grille_verrouillee), derniereBulle());
    }
}
