/*
 * Exercises the tile-swap puzzle screen opened from Niveau4 rows 1 and 2, two puzzles whose
 * pictures are fetched over the network. Boards are compared as strings of "column,row;" entries
 * in board order, both as written to puzzle_<ref>.txt and as read back from the drawing with
 * dessin, and solving always brings them to identite(columns, rows). The tests follow the screen's
 * timeline: picture download, an optional preview of the solved board, then the saved start, swaps
 * made by two taps, a .txt1 copy of the board before the last swap, and a terminee status that
 * locks the board.
 */
package com.quadevel.motsflechesmelanges;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.quadevel.motsflechesmelanges.host.Host;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

public class GraphicPuzzleTest extends PuzzleTestBase {

    /**
     * Puzzle references used in the file names: phare has a 2 x 2 board and a preview, voilier a 3
     * x 4 board and none.
     */
    static final String PHARE = "puzzle_phare", VOILIER = "puzzle_voilier";
    /**
     * Imposed start of phare: only the first two tiles are out of place, so one swap solves it.
     */
    static final String PHARE_DEPART = "2,1;1,1;1,2;2,2;";

    private GraphicPuzzle ouvrir(int d, String ref) {
        GraphicPuzzle gp = ligne(d, GraphicPuzzle.class);
        // Polls, with a limit of 10, until the downloaded picture file is non-empty, then rests
        // 0.3 so the tiles can be drawn; on a reopen with the picture already stored the poll
        // passes at once.
        assertTrue("picture downloaded", host.until(() -> Host.userFile("puzzle_document_illustration_" + ref + ".tmp").length() > 0, 10));
        host.rest(0.3);
        return gp;
    }

    private void finApercu(String ref, String attendu) {
        // Waits, limit 7, until the start is saved and the drawing has left the solved 2 x 2
        // board; both are needed because the preview draws the solved board before anything is
        // saved.
        assertTrue("preview ends", host.until(() -> Host.read("puzzle_" + ref + ".txt").equals(attendu) && !dessin(2).equals(identite(2, 2)), 7));
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private int son(GraphicPuzzle gp) throws Exception {
        // Reads the private mPlayer field by reflection, so renaming that field breaks this
        // helper; the result is the resource id of the sound while the player is STARTED, else 0.
        java.lang.reflect.Field f = GraphicPuzzle.class.getDeclaredField("mPlayer");
        f.setAccessible(true);
        ShadowMediaPlayer mp = shadowOf((MediaPlayer) f.get(gp));
        return mp.getState() == ShadowMediaPlayer.State.STARTED ? mp.getSourceResId() : 0;
    }

    private long telechargements(String image) {
        // Counts exact matches of the picture URL among the recorded requests, so a count
        // unchanged across an opening means no new download.
        return server.requests.stream().filter(u -> u.equals("http://www.editeur.example/puzzles/" + image)).count();
    }

    @Test
    public void downloadedPuzzle_previewThenImposedStart_twoTapsSolveIt() throws Exception {
        niveau4(true);
        GraphicPuzzle gp = ouvrir(1, PHARE);
        assertEquals("Le phare", gp.getTitle().toString());
        assertTrue(telechargements("phare.png") > 0);
        // the preview: the whole picture, 2 x 2 tiles in place, nothing saved yet
        assertEquals(identite(2, 2), dessin(2));
        // While the preview shows, the board file is still empty.
        assertFichier("", "puzzle_" + PHARE + ".txt");
        // then the imposed start, drawn and saved
        finApercu(PHARE, PHARE_DEPART);
        assertEquals(PHARE_DEPART, dessin(2));

        // Taps (1,1) and (2,1) are board positions 0 and 1; swapping them turns 2,1;1,1;1,2;2,2;
        // into the solved order.
        tap(1, 1, 2);
        tap(2, 1, 2);
        assertEquals(identite(2, 2), dessin(2));
        assertFichier(identite(2, 2), "puzzle_" + PHARE + ".txt");
        // The .txt1 file keeps the board as it was before the last swap.
        assertFichier(PHARE_DEPART, "puzzle_" + PHARE + ".txt1");
        assertFichier("terminee", "status_" + PHARE + ".txt");
        assertEquals(gp.getString(R.string.message_bravo_puzzle), toast());
        assertEquals(R.raw.bravo, son(gp));
        // locked: a further swap is refused and says so
        tap(1, 2, 2);
        tap(2, 2, 2);
        assertFichier(identite(2, 2), "puzzle_" + PHARE + ".txt");
        assertEquals(gp.getString(R.string.message_puzzle_verrouillee), toast());
    }

    @Test
    public void noPreviewPuzzle_randomStart_swapSavedUndoneAndRestoredOnReopen() throws Exception {
        niveau4(false);
        ouvrir(2, VOILIER);
        // no preview at all: the shuffled tiles at once, a permutation of the 3 x 4 tiles, saved
        String depart = Host.read("puzzle_" + VOILIER + ".txt");
        assertEquals(depart, dessin(3));
        String[] tuiles = depart.split(";"), toutes = identite(3, 4).split(";");
        // Sorting both entry lists and comparing them shows the start holds each of the 12 tiles
        // exactly once.
        Arrays.sort(tuiles);
        Arrays.sort(toutes);
        assertEquals(Arrays.asList(toutes), Arrays.asList(tuiles));
        assertNotEquals(identite(3, 4), depart);
        // Downloads so far, compared again after the reopen below.
        long telecharge = telechargements("voilier.png");

        tap(1, 1, 3);
        // Cell (3,4) is the last of 12, index 11: the swap moves t[11] to the front and t[0] to
        // the end, with t[1] to t[10] unchanged, which is how echange is built.
        tap(3, 4, 3);
        String[] t = depart.split(";");
        String echange = t[11] + ";" + String.join(";", Arrays.copyOfRange(t, 1, 11)) + ";" + t[0] + ";";
        assertFichier(echange, "puzzle_" + VOILIER + ".txt");
        assertFichier(depart, "puzzle_" + VOILIER + ".txt1");
        assertFichier("encours", "status_" + VOILIER + ".txt");
        assertEquals(echange, dessin(3));
        // the preview is forbidden, also on demand
        host.click("butrotateD");
        assertEquals(echange, dessin(3));

        host.current().finish();
        host.step();
        ouvrir(2, VOILIER);
        assertEquals(echange, dessin(3));
        assertEquals("picture kept, not downloaded again", telecharge, telechargements("voilier.png"));
        // undo: back to the start
        host.click("butrotateG");
        assertFichier(depart, "puzzle_" + VOILIER + ".txt");
        assertEquals(depart, dessin(3));
    }

    @Test
    public void previewOnDemand_zoom_andMenuItems() throws Exception {
        niveau4(false);
        GraphicPuzzle gp = ouvrir(1, PHARE);
        finApercu(PHARE, PHARE_DEPART);
        // preview on demand, back by itself after 3 s; zoom and the menu wait while it shows
        host.click("butrotateD");
        assertEquals(identite(2, 2), dessin(2));
        // During the preview, zoom and the solution menu are ignored: the width stays 320 and no
        // dialog appears.
        host.click("butzoomplus");
        host.menu("menu_afficher_solution");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(320, image().getWidth());
        finApercu(PHARE, PHARE_DEPART);
        // Once the start is back, butzoomplus doubles the width and butzoommoins halves it: 320 to
        // 640 and back.
        host.click("butzoomplus");
        assertEquals(640, image().getWidth());
        assertEquals(PHARE_DEPART, dessin(2));
        host.click("butzoommoins");
        assertEquals(320, image().getWidth());

        // show the solution: No keeps the puzzle, Yes solves and locks it
        host.menu("menu_afficher_solution");
        // Answering No to the confirmation keeps the start in the board file.
        repondre(false);
        assertFichier(PHARE_DEPART, "puzzle_" + PHARE + ".txt");
        host.menu("menu_afficher_solution");
        repondre(true);
        assertFichier(identite(2, 2), "puzzle_" + PHARE + ".txt");
        assertFichier("terminee", "status_" + PHARE + ".txt");
        assertEquals(identite(2, 2), dessin(2));
        // Solving from the menu also locks the board, as the locked message shows.
        assertEquals(gp.getString(R.string.message_puzzle_verrouillee), toast());
        // "delete" belongs to personal puzzles only
        ShadowAlertDialog.reset();
        host.menu("menu_spprimer_puzzle");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(Host.userFile("puzzle_document_illustration_" + PHARE + ".tmp").length() > 0);

        // locked on reopen, saying so after the preview
        gp.finish();
        host.step();
        // Toasts are cleared so that only a message from the reopened screen counts.
        ShadowToast.reset();
        ouvrir(1, PHARE);
        // The locked message appears once the preview has ended on the solved board; limit 7.
        assertTrue(host.until(() -> gp.getString(R.string.message_puzzle_verrouillee).equals(toast()) && dessin(2).equals(identite(2, 2)), 7));
        // A swap is refused while the board is locked.
        tap(1, 1, 2);
        tap(2, 1, 2);
        assertFichier(identite(2, 2), "puzzle_" + PHARE + ".txt");

        // shuffle again: back to the imposed start, unlocked
        host.menu("menu_effacer_grille");
        // Yes to the shuffle question writes back the imposed start and effacee, which unlocks the
        // board.
        repondre(true);
        assertFichier(PHARE_DEPART, "puzzle_" + PHARE + ".txt");
        assertFichier("effacee", "status_" + PHARE + ".txt");
        assertEquals(PHARE_DEPART, dessin(2));
        tap(1, 2, 2);
        tap(2, 2, 2);
        // Positions 2 and 3 of the start swapped: 1,2 and 2,2 trade places.
        assertFichier("2,1;1,1;2,2;1,2;", "puzzle_" + PHARE + ".txt");

        host.menu("menu_fleche_options");
        host.await(Options.class, 5);
    }

    @Test
    public void tapsDuringFirstPreviewAndOutsideTheGrid() throws Exception {
        niveau4(false);
        ouvrir(1, PHARE);
        // first opening: two taps during the preview change nothing
        tap(1, 1, 2);
        tap(2, 1, 2);
        assertEquals(identite(2, 2), dessin(2));
        assertFichier("", "puzzle_" + PHARE + ".txt");
        finApercu(PHARE, PHARE_DEPART);
        // a tap outside the grid after a first tile cancels it
        tap(1, 1, 2);
        // Cell (0,0) lies outside the 2 x 2 board and cancels the pending first tile, so the file
        // still holds the start.
        tap(0, 0, 2);
        assertFichier(PHARE_DEPART, "puzzle_" + PHARE + ".txt");
        tap(1, 2, 2);
        tap(2, 2, 2);
        assertFichier("2,1;1,1;2,2;1,2;", "puzzle_" + PHARE + ".txt");
        assertEquals("2,1;1,1;2,2;1,2;", dessin(2));
        assertFalse(Host.read("status_" + PHARE + ".txt").equals("terminee"));
    }

    @Test
    public void documentWithoutGrid_opensWithoutThrowing() throws Exception {
        niveau4(false);
        Host.write("requette_affichage_document", "20"); // no entry for it in the index
        // The screen must stay open rather than finish when its document has no index entry.
        assertFalse(host.start(GraphicPuzzle.class).isFinishing());
    }

    @Test
    public void offline_noPictureNoTiles_downloadedAtTheNextOpeningOnline() throws Exception {
        niveau4(false);
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] reseaux = cm.getAllNetworkInfo();
        // Every network the manager reports is replaced by a disconnected copy; the original infos
        // stay in reseaux and are put back before the second opening.
        for (NetworkInfo n : reseaux) {
            shadowOf(cm).setNetworkInfo(n.getType(), ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, n.getType(), 0, true, NetworkInfo.State.DISCONNECTED));
        }
        ligne(2, GraphicPuzzle.class);
        host.rest(0.5);
        // Offline there is no request, no picture file and no visible progress view.
        assertEquals(0, telechargements("voilier.png"));
        assertFalse(Host.userFile("puzzle_document_illustration_" + VOILIER + ".tmp").exists());
        assertEquals(View.INVISIBLE, host.view("progress").getVisibility());
        String depart = Host.read("puzzle_" + VOILIER + ".txt");
        // A start is still saved: 12 entries of four characters each, such as "1,2;", make 48.
        assertEquals(12 * 4, depart.length());
        assertEquals("no tile without the picture", "", dessin(3));

        host.current().finish();
        host.step();
        for (NetworkInfo n : reseaux) shadowOf(cm).setNetworkInfo(n.getType(), n);
        ouvrir(2, VOILIER);
        // Back online, the picture is downloaded and the start saved offline is drawn unchanged.
        assertEquals(depart, dessin(3));
    }
}
