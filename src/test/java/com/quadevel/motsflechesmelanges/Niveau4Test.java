package com.quadevel.motsflechesmelanges;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.quadevel.motsflechesmelanges.host.Host;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/** Niveau4: the documents of a zone, reached from Splash, and the viewer each one needs. */
public class Niveau4Test extends IndexEchantillon {

    @Test
    public void documentsDeLaZoneDepuisSplash() {
        // No extra entries, so the zone is shown exactly as the sample index defines it.
        Niveau4 n4 = zone1("");
        assertEquals("Série 1", n4.getTitle().toString());
        assertEquals("Index des mots", text("textViewTitreZone1"));
        assertEquals("Tous les mots des grilles", text("textViewNoteZone1"));
        assertEquals("Règles du jeu", text("textViewTitreZone2"));
        // ARGB values: 0xFF8B0000 is an opaque dark red, and 0x80808080 a grey at half alpha.
        assertEquals(0xFF8B0000, ((TextView) host.view("textViewTitreZone2")).getCurrentTextColor());
        assertEquals(0x80808080, ((TextView) host.view("textViewNoteZone2")).getCurrentTextColor());
        assertNotNull(((ImageView) host.view("imageBout2")).getDrawable());
        assertEquals("", text("textViewNoteZone3"));
        assertEquals("Carte", text("textViewTitreZone7"));
        // hidden needs both the document layout and the separator layout of a line to be empty,
        // which holds for each line from 10 to 20.
        for (int i = 10; i <= 20; i++) assertTrue("ligne " + i, hidden(i));
        double textes = Integer.parseInt(Host.read("taille_caracteres_textes.ini"));
        // The header size is the text size setting times 0.8, rounded, then printed as a double:
        // with 20 it is Math.round(16.0) = 16, written as "16.0px".
        assertEquals("<html><body style=\"font-size:" + (double) Math.round(textes * 0.8) + "px\">Documents de la série 1</body></html>", Host.read("entete.html"));
        assertEquals("file:///" + Host.userFile("entete.html"), shadowOf((WebView) host.view("webviewEntete")).getLastLoadedUrl());
        assertTrue(text("textViewMessage").startsWith("Bienvenue"));
        assertEquals("http://www.editeur.example/docs/accueil.html", tap("textViewMessage").getDataString());

        // A paragraph line starts nothing and sets no document in requette_affichage_document.
        assertNull(tap("textViewTitreZone8")); // paragraphe
        assertEquals("", Host.read("requette_affichage_document"));
        // Category 1, subcategory 2 is the Niveau3 titled Difficiles.
        host.click("textViewTitreZone9"); // saut 1,2
        assertEquals("Difficiles", host.await(Niveau3.class, 5).getTitle().toString());
    }

    @Test
    public void sansTitreNiEnteteLaZoneGardeSonNomPuisLAppli() {
        // Both blank entries come first and win, so the title falls back to the zone name and no
        // header view is added.
        zone1("<titre_cat1_scat1_zone1> = ;<entete_cat1_scat1_zone1_doc0> = ;");
        assertEquals("Série 1", host.current().getTitle().toString()); // nom_cat1_scat1_zone1
        assertEquals(0, ((android.view.ViewGroup) host.view("layoutEntete")).getChildCount());
        demarrer("");
        Host.write("requette_affichage_zone", "9");
        host.start(Niveau4.class);
        assertEquals("Mots fléchés mélangés", host.current().getTitle().toString());
        assertTrue(hidden(1));
    }

    @Test
    public void laVisionneuseDeChaqueDocument() throws Exception {
        Files.copy(Paths.get(CONTENT.getPath(), "www.editeur.example/docs/photo.png"), Host.userFile("perso_t.tmp").toPath());
        Host.write("perso_u.tmp", "");
        String p = "_cat1_scat1_zone1_doc";
        StringBuilder grilles = new StringBuilder();
        // One grid per document from 10 to 16, fields separated by "£"; the last spec has no type
        // and opens GrilleFleche.
        String[] types = {"type=fleche", "type=fleche_melangee", "type=croise", "type=mele", "type=sudoku", "type=puzzle", "nb_col=5"};
        for (int i = 0; i < types.length; i++) {
            grilles.append("<nom" + p + (10 + i) + "> = G" + i + ";<grille" + p + (10 + i) + "> = " + types[i] + "£nb_ligne=5£;");
        }
        Niveau4 n4 = zone1(grilles
                + "<nom" + p + "17> = Perso;<ref_grille" + p + "17> = perso_t;<grille" + p + "17> = nb_col=3£type=conf_puzzle£;"
                + "<nom" + p + "18> = Perso 2;<ref_grille" + p + "18> = perso_u;<grille" + p + "18> = type=conf_puzzle£;<url" + p + "18> = http://www.editeur.example/docs/page.html;"
                + "<nom" + p + "19> = Appli;<url" + p + "19> = {{external_app}}com.example.autreappli;"
                + "<nom" + p + "20> = Court;<url" + p + "20> = a.txt;");
        // Expected class for documents 1 to 18, index d - 1; null means the tap starts nothing, as
        // for paragraph 8 and jump 9.
        String[] attendu = {"DisplayDocumentTexte", "DisplayDocumentTexte", "DisplayDocumentTexte", "DisplayDocumentHtml", "DisplayDocumentHtml",
            "DisplayDocument", "DisplayDocument", null, null, "GrilleFleche", "GrilleFlecheMelangee", "GrilleCroise", "GrilleMele",
            "GrilleSudoku", "GraphicPuzzle", "GrilleFleche", "FileBrowserPuzzle", "FileBrowserPuzzle"};
        for (int d = 1; d <= attendu.length; d++) {
            if (d == 9) continue; // saut, tested above
            assertEquals("document " + d, attendu[d - 1], cls(tap("textViewTitreZone" + d)));
            // Each document that opens writes its path category, subcategory, zone, document, for
            // example "1,1,1,12".
            if (attendu[d - 1] != null) assertEquals("1,1,1," + d, requette());
        }
        assertEquals("perso_u", Host.read("file_browser_puzzle_a_creer.txt"));
        // No application is installed for the package, so the {{external_app}} line opens its
        // store page instead.
        Intent store = tap("imageBout19");
        assertEquals("market://details?id=com.example.autreappli", store.getDataString());
        assertNull(tap("textViewTitreZone20")); // url shorter than 7 characters
        // the personal puzzle made: its thumbnail on the line, the line opens GraphicPuzzle
        assertNotNull(((ImageView) host.view("imageBout17")).getDrawable());
        assertNull(((ImageView) host.view("imageBout18")).getDrawable());
        Host.write("file_browser_puzzle_a_creer.txt", "");
        Host.write("status_puzzl_perso_cree_perso_t.txt", "oui");
        // a later screen moved the files: the line still opens the document it shows
        Host.write("requette_affichage_souscategorie", "2");
        assertEquals("GraphicPuzzle", cls(tap("imageBout17")));
        // The tap writes the line's own path again, replacing the subcategory 2 written just
        // before.
        assertEquals("1,1,1,17", requette());
        // Opening the created puzzle leaves the file emptied above unchanged.
        assertEquals("", Host.read("file_browser_puzzle_a_creer.txt"));
    }

    /**
     * Joins the four path files with commas, for example "1,1,1,17".
     */
    private static String requette() {
        return Host.read("requette_affichage_categorie") + "," + Host.read("requette_affichage_souscategorie") + ","
                + Host.read("requette_affichage_zone") + "," + Host.read("requette_affichage_document");
    }
}
