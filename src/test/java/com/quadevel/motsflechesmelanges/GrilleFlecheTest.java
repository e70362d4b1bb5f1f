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
        assertTrue(clavierVisible());

        toucher(2, 2, 4);
        touche("L0_3");
        taper("AMI");
        toucher(2, 3, 4);
        taper("MER");
        assertEquals("####|#AMI|#MER|#   |", Host.read("fleche_demo_1.txt"));
        assertEquals("encours", Host.read("status_fleche_demo_1.txt"));

        rouvrir(1, GrilleFleche.class);
        assertEquals(0xFF000080, couleurLettre("E", 3, 3, 4));
        toucher(2, 4, 4);
        taper("IRA");
        assertEquals(chaine(R.string.message_bravo), derniereBulle());
        assertTrue(sonJoue(R.raw.bravo));
        assertEquals("####|#AMI|#MER|#IRA|", Host.read("fleche_demo_1.txt"));
        assertEquals("terminee", Host.read("status_fleche_demo_1.txt"));

        int bulles = ShadowToast.shownToastCount();
        rouvrir(1, GrilleFleche.class);
        assertEquals(bulles + 1, ShadowToast.shownToastCount());
        assertEquals(chaine(R.string.message_grille_verrouillee), derniereBulle());
        toucher(2, 2, 4);
        taper("Z");
        assertEquals(bulles + 2, ShadowToast.shownToastCount());
        assertEquals("####|#AMI|#MER|#IRA|", Host.read("fleche_demo_1.txt"));
    }
}
