/*
 * Drives the picture browser that builds a personal puzzle, through Robolectric and the shared
 * host: each test opens it from row 3 of Niveau4, reads list rows by view id, and checks both the
 * screen and the small text and picture files kept in user storage. Row ids follow one scheme:
 * ligne0 holds the current folder, ligne1 and ligne12 the page buttons, and ligne2 to ligne11 the
 * entries, with the imageBout and textViewNoteZone views numbered the same way. The camera-folder
 * tests rely on that folder holding chat.png, fleur.jpg and a Vacances folder, and the created
 * puzzle's files are all named around REF.
 */
package com.quadevel.motsflechesmelanges;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import com.quadevel.motsflechesmelanges.host.Host;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileBrowserPuzzleTest extends PuzzleTestBase {

    /**
     * Reference of the personal slot opened from Niveau4 row 3; the checked file names are built
     * from it, such as REF + ".tmp" for the thumbnail that row shows.
     */
    static final String REF = "puzzle_perso_1";
    /**
     * Camera folder under the storage root read from the EXTERNAL_STORAGE environment variable;
     * the browser shows it in ligne0 when the photos box is checked.
     */
    static final String CAMERA = System.getenv("EXTERNAL_STORAGE") + "/DCIM/Camera";

    /**
     * Gives each test a fresh folder, removed afterwards, for pictures copied outside the camera
     * folder.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The rows 2..11 of the list, as shown. */
    private List<String> liste() {
        // Ten entries make a page; rows past the last entry read as empty strings, which the tests
        // count to tell how many entries a page holds.
        List<String> l = new ArrayList<>();
        for (int i = 2; i < 12; i++) l.add(texte("ligne" + i));
        return l;
    }

    private void choisir(String nom) {
        // A list index maps back to its row id by adding 2, so index 0 is ligne2 and index 9 is
        // ligne11; a name that is not on the page shown fails with the page content in the
        // message.
        int i = liste().indexOf(nom);
        assertTrue(nom + " in " + liste(), i >= 0);
        host.click("ligne" + (i + 2));
    }

    private void pieces(String n) {
        ((EditText) host.view("editTextNbPieces")).setText(n);
        // The host steps after typing so the recomputed columns x rows text is on screen before
        // the next check.
        host.step();
    }

    private Bitmap bitmap(String id) {
        Drawable d = ((ImageView) host.view(id)).getDrawable();
        // Null both for an empty view and for a drawable that is not a BitmapDrawable, since
        // instanceof is false for null; callers read null as no picture.
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
    }

    private static int[] taille(String fichier) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        // Decodes the whole file with default options and returns {width, height}; the file must
        // decode to a bitmap for the sizes to be read.
        Bitmap b = BitmapFactory.decodeFile(Host.userFile(fichier).getAbsolutePath(), o);
        return new int[] {b.getWidth(), b.getHeight()};
    }

    private static String miniature(String chemin) {
        // Slashes and dots are dropped and spaces become underscores, in that order, so "/x/my
        // pic.png" gives "cache_miniature_xmy_picpng.tmp".
        return "cache_miniature_" + chemin.replace("/", "").replace(".", "").replace(" ", "_") + ".tmp";
    }

    /** Create pressed: true if the puzzle was made and Niveau4 shown again. */
    private boolean creer() {
        // The browser is captured before the click so that success means a different activity took
        // over and it is a Niveau4; staying on the browser past the 1.5 limit gives false.
        Activity fbp = host.current();
        host.click("buttoncreerpuzzle");
        return host.until(() -> host.current() != fbp && host.current() instanceof Niveau4, 1.5);
    }

    @Test
    public void personalPuzzle_createdFromACameraPicture_playedThenDeleted() throws Exception {
        niveau4(true);
        ligne(3, FileBrowserPuzzle.class);
        // The browser stores the slot it is filling here; the file is emptied once the puzzle is
        // made.
        assertFichier(REF, "file_browser_puzzle_a_creer.txt");
        // the storage's camera folder, "photos" checked: two pictures and a folder, pages up and down
        assertEquals(CAMERA, texte("ligne0"));
        assertTrue(((CheckBox) host.view("checkBoxImages")).isChecked());
        List<String> l = liste();
        // Exactly three non-empty rows, the two pictures and the folder, so nothing else in the
        // camera folder is listed.
        assertTrue(l.toString(), l.containsAll(List.of("chat", "fleur", "Vacances")) && l.stream().filter(s -> !s.isEmpty()).count() == 3);
        assertEquals("Page précédente", texte("ligne1"));
        assertEquals("Page suivante", texte("ligne12"));
        // thumbnails, made in the background and cached
        String chat = "ligne" + (l.indexOf("chat") + 2);
        // Thumbnails are written to the cache in the background, so the test polls, with a limit
        // of 8, until both cache files are non-empty before reading the row's image.
        assertTrue(host.until(() -> Host.userFile(miniature(CAMERA + "/chat.png")).length() > 0 && Host.userFile(miniature(CAMERA + "/fleur.jpg")).length() > 0, 8));
        host.rest(0.3);
        assertEquals(235, bitmap(chat.replace("ligne", "imageBout")).getWidth());

        choisir("chat");
        assertEquals("chat", texte("nom_image"));
        // No count is typed, so the count in the field is used; it is saved as 50 below, and
        // floor(sqrt(50)) = 7 columns with 5 rows for this picture.
        assertEquals("7x5", texte("textviewnblignescolonnes"));
        assertTrue(creer());
        // The full picture and the thumbnail are separate files of different widths; the tile
        // counts and the status each get their own file, and the slot request is cleared.
        assertEquals(522, taille("puzzle_document_illustration_" + REF + ".tmp")[0]);
        assertEquals(130, taille(REF + ".tmp")[0]);
        assertFichier("7", "nb_colonnes_imposes_" + REF + ".txt");
        assertFichier("5", "nb_lignes_imposes_" + REF + ".txt");
        assertFichier("oui", "status_puzzl_perso_cree_" + REF + ".txt");
        assertFichier("50", "memo_last_valeur_nombres_pieces.txt");
        assertFichier("", "file_browser_puzzle_a_creer.txt");

        // back on Niveau4: the line shows the thumbnail and opens the puzzle, 7 x 5 tiles of that picture
        assertEquals(Host.userFile(REF + ".tmp").getAbsolutePath(), shadowOf(bitmap("imageBout3")).getCreatedFromPath());
        GraphicPuzzle gp = ligne(3, GraphicPuzzle.class);
        assertEquals("Mon puzzle", gp.getTitle().toString());
        assertEquals(identite(7, 5), dessin(7));
        // The shadow's description of the drawn picture names its source file, tying the board to
        // this puzzle's stored picture.
        assertTrue(shadowOf(image()).getDescription().contains("puzzle_document_illustration_" + REF + ".tmp"));
        // A personal puzzle uses its stored files only: server.requests holds no URL under
        // /puzzles/.
        assertTrue(server.requests.stream().noneMatch(u -> u.contains("/puzzles/")));

        // delete: the files are emptied, the line opens the browser again
        host.menu("menu_spprimer_puzzle");
        repondre(true);
        host.await(Niveau4.class, 5);
        for (String f : List.of("puzzle_document_illustration_" + REF + ".tmp", REF + ".tmp", "nb_colonnes_imposes_" + REF + ".txt",
                "nb_lignes_imposes_" + REF + ".txt", "status_puzzl_perso_cree_" + REF + ".txt", "puzzle_" + REF + ".txt")) {
            // File.length is 0 both for an emptied file and for a missing one, so either outcome
            // passes.
            assertEquals(f, 0, Host.userFile(f).length());
        }
        // The row's image is either gone or no longer decoded from the thumbnail file.
        assertTrue(bitmap("imageBout3") == null || !Host.userFile(REF + ".tmp").getAbsolutePath().equals(shadowOf(bitmap("imageBout3")).getCreatedFromPath()));
        // With the files emptied, row 3 opens the browser again and asks for the same slot.
        ligne(3, FileBrowserPuzzle.class);
        assertFichier(REF, "file_browser_puzzle_a_creer.txt");
    }

    @Test
    public void tenAPage_pageDownAndUp() throws Exception {
        File dossier = tmp.newFolder("photos");
        // Twelve copies of the camera picture, named p01 to p12 so that they sort in order.
        for (int i = 1; i <= 12; i++) Files.copy(new File(CAMERA, "chat.png").toPath(), new File(dossier, String.format("p%02d.png", i)).toPath());
        // This text file is not among the twelve names listed, since "notes" would sort before
        // "p01" and fail the first-name check.
        Files.write(new File(dossier, "notes.txt").toPath(), "pas une image".getBytes());
        niveau4(false);
        // Both settings are written before opening, so the browser starts in the temporary folder
        // with the photos box unchecked.
        Host.write("memo_browser_last_directory.ini", dossier.getAbsolutePath());
        Host.write("browser_ouverture_images.ini", "non");
        ligne(3, FileBrowserPuzzle.class);
        assertEquals(dossier.getAbsolutePath(), texte("ligne0"));
        assertFalse(((CheckBox) host.view("checkBoxImages")).isChecked());
        List<String> page1 = liste();
        // A full first page: all ten rows are filled.
        assertFalse(page1.toString(), page1.contains(""));
        host.click("ligne12");
        List<String> page2 = liste();
        // Twelve names over pages of ten leave two names on page 2 and eight empty rows.
        assertEquals(page2.toString(), 2, page2.stream().filter(s -> !s.isEmpty()).count());
        List<String> toutes = new ArrayList<>(page1);
        toutes.addAll(page2.subList(0, 2));
        // Sorting the ten plus two names must put p01 first and p12 last.
        toutes.sort(null);
        assertEquals("p01", toutes.get(0));
        assertEquals("p12", toutes.get(11));
        // no page after the last one, and not before the first
        host.click("ligne12");
        assertEquals(page2, liste());
        host.click("ligne1");
        assertEquals(page1, liste());
        host.click("ligne1");
        assertEquals(page1, liste());
    }

    @Test
    public void foldersTheLastOneRemembered_andThePhotosCheckBox() throws Exception {
        niveau4(false);
        ligne(3, FileBrowserPuzzle.class);
        // Row number of the Vacances entry, for its note view, by the index + 2 rule.
        int v = liste().indexOf("Vacances") + 2;
        // The note counts the folder's content; plage, shown below, is its only entry.
        assertTrue(texte("textViewNoteZone" + v).startsWith("Contenu : 0 dossier 1 fichier"));
        choisir("Vacances");
        assertEquals(CAMERA + "/Vacances", texte("ligne0"));
        assertEquals("plage", texte("ligne2"));
        // Entering a folder saves it as the last directory.
        assertFichier(CAMERA + "/Vacances", "memo_browser_last_directory.ini");
        // row 0: back where we came from, then up one folder
        host.click("ligne0");
        assertEquals(CAMERA, texte("ligne0"));
        host.click("ligne0");
        // The parent shows the camera folder as its first entry.
        assertEquals(System.getenv("EXTERNAL_STORAGE") + "/DCIM", texte("ligne0"));
        assertEquals("Camera", liste().get(0));
        // "photos" unchecked: stays, and the next opening starts in the last folder
        host.click("checkBoxImages");
        // Toggling the box saves non at once without moving the browser.
        assertFichier("non", "browser_ouverture_images.ini");
        assertEquals(System.getenv("EXTERNAL_STORAGE") + "/DCIM", texte("ligne0"));
        // Finishing and stepping closes the browser before row 3 opens a fresh one, which starts
        // in the saved folder.
        host.current().finish();
        host.step();
        ligne(3, FileBrowserPuzzle.class);
        assertEquals(System.getenv("EXTERNAL_STORAGE") + "/DCIM", texte("ligne0"));
        // checked: straight to the camera folder
        host.click("checkBoxImages");
        // Checking the box saves oui and jumps to the camera folder, even from DCIM.
        assertFichier("oui", "browser_ouverture_images.ini");
        assertEquals(CAMERA, texte("ligne0"));
    }

    @Test
    public void pieceCountDecidesTheTiles_emptyOrZeroCreatesNothing() throws Exception {
        niveau4(false);
        FileBrowserPuzzle fbp = ligne(3, FileBrowserPuzzle.class);
        // an empty count when the picture is chosen: 0 x 0, nothing is created
        pieces("");
        choisir("fleur");
        assertEquals("0x0", texte("textviewnblignescolonnes"));
        assertFalse(creer());
        pieces("0");
        assertEquals("0x0", texte("textviewnblignescolonnes"));
        assertFalse(creer());
        // columns = floor(sqrt(n)), rows = columns / (width / height): too few pieces for a row creates nothing
        choisir("chat");
        pieces("3");
        // Three pieces give floor(sqrt(3)) = 1 column, and 1 divided by chat's width-to-height
        // ratio gives 0 rows, so creation is refused.
        assertEquals("1x0", texte("textviewnblignescolonnes"));
        assertFalse(creer());
        pieces("12");
        // Twelve pieces give 3 columns and 2 rows for chat.
        assertEquals("3x2", texte("textviewnblignescolonnes"));
        choisir("fleur");
        // Same count with fleur: its stored picture is 522 x 696 (checked below), so 3 / (522 /
        // 696) = 4 rows.
        assertEquals("3x4", texte("textviewnblignescolonnes"));
        // After three refused creations the same browser instance is still current and no status
        // was written.
        assertSame(fbp, host.current());
        assertFichier("", "status_puzzl_perso_cree_" + REF + ".txt");

        assertTrue(creer());
        assertFichier("3", "nb_colonnes_imposes_" + REF + ".txt");
        assertFichier("4", "nb_lignes_imposes_" + REF + ".txt");
        // The typed count is remembered for the next opening.
        assertFichier("12", "memo_last_valeur_nombres_pieces.txt");
        assertEquals(List.of(522, 696), List.of(taille("puzzle_document_illustration_" + REF + ".tmp")[0], taille("puzzle_document_illustration_" + REF + ".tmp")[1]));
        ligne(3, GraphicPuzzle.class);
        assertEquals(identite(3, 4), dessin(3));
    }
}
