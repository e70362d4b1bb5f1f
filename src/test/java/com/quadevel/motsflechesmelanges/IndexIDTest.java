/*
 * Tests a start in which Splash opens IndexID under a shadow that sets num_volume to "00000". A
 * blank entry is refused with a toast, no file is written and the screen stays open. A padded id
 * is trimmed and stored in external_index_impose.ini, then IndexID finishes and Splash resumes.
 * Splash then loads that id's settings from the server and reaches Niveau1, skipping a resource
 * the server lacks.
 */
package com.quadevel.motsflechesmelanges;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import com.quadevel.motsflechesmelanges.host.AppTest;
import com.quadevel.motsflechesmelanges.host.Host;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** IndexID, opened by Splash in a build whose num_volume is "00000" (ShadowNumVolumeVariable). */
@Config(shadows = ShadowNumVolumeVariable.class)
public class IndexIDTest extends AppTest {

    /**
     * Fills the field and taps the button as a user would, so the tap handler does the trimming
     * and checks.
     */
    private void saisir(String id) {
        ((EditText) host.view("editTextIndexID")).setText(id);
        host.click("buttonIndexID");
    }

    @Test
    public void splashOuvreIndexIDQuiRefuseLeVideEtFaitChargerLIndexSaisi() {
        // The cast on the next line requires IndexID to be the current screen once Depart.lancer
        // returns.
        Depart.lancer(host);
        IndexID ecran = (IndexID) host.current();
        assertFalse(Host.userFile("remote_ini.ini").exists()); // Splash did nothing else
        assertFalse(Host.userFile("info_bulles_aide.ini").exists());

        // Spaces alone count as empty input.
        saisir("   ");
        assertEquals("Saisissez l'identifiant de l'index.", ShadowToast.getTextOfLatestToast());
        assertFalse(Host.userFile("external_index_impose.ini").exists());
        assertTrue(host.current() == ecran && !ecran.isFinishing());

        // The surrounding spaces are dropped before storing: " 54321 " is written as "54321".
        saisir(" 54321 ");
        assertEquals("54321", Host.read("external_index_impose.ini"));
        assertTrue(ecran.isFinishing());
        assertTrue(host.current() instanceof Splash);
        Niveau1 n1 = host.await(Niveau1.class, 30);
        assertTrue(ShadowToast.showedToast("Index externe impose : 54321")); // MyService1
        assertTrue(server.requests.contains("http://www.editeur.example/applications_remote_settings/54321.txt"));
        // The id typed ends up in the loaded index as DEMO-54321.
        assertTrue(Host.read("remote_ini.ini").contains("<id_index> = DEMO-54321;"));
        assertEquals("Index 54321", ((TextView) n1.findViewById(R.id.textViewTitreZone1)).getText().toString());
        // Counts IndexID in every screen the host showed, so a second opening after Splash resumed
        // would fail here.
        assertEquals(1, host.shown.stream().filter(a -> a instanceof IndexID).count());
        // its resource absente.png is not on the server: no file, and Splash went on
        assertTrue(Host.userFile("cat1.png").exists());
        assertFalse(Host.userFile("absente.png").exists());
        assertTrue(server.requests.contains("http://www.editeur.example/ressources/absente.png"));
        // The statistics line carries the volume 00000 set by the shadow; host.until polls for it
        // within the given limit.
        assertTrue(host.until(() -> server.stats.stream().anyMatch(s -> s.startsWith("Apli=00000_INIT_")), 5));
    }
}
