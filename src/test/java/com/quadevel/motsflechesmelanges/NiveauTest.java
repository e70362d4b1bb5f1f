/*
 * Tests Niveau1, Niveau2 and Niveau3 started from Splash on the sample index, through demarrer.
 * Entries passed to demarrer come before the stored index and win, so one test can blank out a
 * header or message or raise app_version. Taps are checked in two ways. tap and tapOn return the
 * activity asked for while the current screen stays. click and clickOn let the host show the next
 * screen. Each level writes its position into the requette_affichage files before opening a
 * screen, and the tests read these files to check the path. Direct documents write their url, name
 * and note instead, which direct joins.
 */
package com.quadevel.motsflechesmelanges;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.quadevel.motsflechesmelanges.host.Host;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Niveau1, Niveau2 and Niveau3 reached from Splash on the sample index. */
public class NiveauTest extends IndexEchantillon {

    /**
     * The sample index's welcome message, expected unchanged on all three levels.
     */
    private static final String BIENVENUE = "Bienvenue dans les mots fléchés mélangés !\nTouchez ce message pour en savoir plus.";

    @Test
    public void listesEntetesEtMessageDesTroisNiveaux() {
        Niveau1 n1 = demarrer("");
        assertEquals("Mots fléchés mélangés", n1.getTitle().toString());
        assertEquals("Grilles", text("textViewTitreZone1"));
        assertEquals("Fléchés, croisés, mêlés, sudokus et puzzles", text("textViewNoteZone1"));
        assertEquals(0xFF000080, ((TextView) host.view("textViewTitreZone1")).getCurrentTextColor());
        assertEquals(0xFF808080, ((TextView) host.view("textViewNoteZone1")).getCurrentTextColor());
        assertEquals(0x80006400, ((TextView) host.view("textViewTitreZone6")).getCurrentTextColor());
        assertNotNull(((ImageView) host.view("imageBout1")).getDrawable());
        assertNull(((ImageView) host.view("imageBout3")).getDrawable());
        assertEquals("Archives", text("textViewTitreZone11"));
        assertFalse(hidden(11));
        for (int i = 12; i <= 20; i++) assertTrue("ligne " + i, hidden(i));
        // header: "£" back to ";", the title size at 80 %, written to entete.html and loaded
        double titres = Integer.parseInt(Host.read("taille_caracteres_titres.ini"));
        // Worked size: with a title size of 30, Math.round(30 * 0.8) = 24, printed as "24.0px".
        assertEquals("<html><body style=\"margin:0;font-size:" + (double) Math.round(titres * 0.8) + "px;color:navy\"><b>Mots fléchés mélangés</b></body></html>", Host.read("entete.html"));
        assertEquals("file:///" + Host.userFile("entete.html"), shadowOf((WebView) host.view("webviewEntete")).getLastLoadedUrl());
        assertEquals(BIENVENUE, text("textViewMessage"));
        // Tapping the message asks for the web page it links to.
        Intent web = tap("textViewMessage");
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://www.editeur.example/docs/accueil.html", web.getDataString());

        host.click("textViewTitreZone1");
        Niveau2 n2 = host.await(Niveau2.class, 5);
        assertEquals("1", Host.read("requette_affichage_categorie"));
        assertEquals("Grilles", n2.getTitle().toString());
        // The statistics line starts with the volume 12345 followed by the category name;
        // host.until polls for it within the limit.
        assertTrue(host.until(() -> server.stats.stream().anyMatch(s -> s.startsWith("Apli=12345_Grilles_or_")), 5)); // the category named once
        assertEquals("Grilles 5 x 5", text("textViewNoteZone2")); // [[note_cat1_scat1]]
        assertTrue(hidden(4));
        double textes = Integer.parseInt(Host.read("taille_caracteres_textes.ini"));
        assertEquals("<html><body style=\"font-size:" + (double) Math.round(textes * 0.8) + "px\">Choisissez un niveau</body></html>", Host.read("entete.html"));
        assertEquals(BIENVENUE, text("textViewMessage"));

        // The line's image opens the same screen as its title.
        host.click("imageBout1");
        Niveau3 n3 = host.await(Niveau3.class, 5);
        assertEquals("1", Host.read("requette_affichage_souscategorie"));
        assertEquals("Grilles faciles", n3.getTitle().toString());
        // This header carries no style, so no size is added to it.
        assertEquals("<html><body>Série facile</body></html>", Host.read("entete.html"));
        assertEquals("Les grilles faciles se jouent sans aide.", text("textViewTitreZone2"));
        assertTrue(hidden(6));
        assertNull(tap("textViewTitreZone2")); // paragraphe
        host.click("textViewTitreZone1");
        host.await(Niveau4.class, 5);
        // Each level writes its own file, so the zone goes to requette_affichage_zone and the
        // category and subcategory files are left as the earlier taps set them.
        assertEquals("1", Host.read("requette_affichage_zone"));
    }

    @Test
    public void sansEnteteNiMessageLaListeResteSeule() {
        // An empty entete_cat0 leaves no header view and an empty entete.html; "vide" for both
        // message keys leaves the text empty and the tap without effect.
        demarrer("<entete_cat0> = ;<message_accueil> = vide;<url_message_accueil> = vide;");
        assertEquals(0, ((android.view.ViewGroup) host.view("layoutEntete")).getChildCount());
        assertEquals("", text("textViewMessage"));
        assertNull(tap("textViewMessage"));
        assertEquals("", Host.read("entete.html"));
    }

    @Test
    public void messageDeMiseAJourQuandLIndexEstPlusRecent() {
        // An app_version of 2 placed first makes the index newer, and the update message replaces
        // the welcome on every level.
        demarrer("<app_version> = 2;");
        String maj = "Une nouvelle version est disponible : touchez ici.";
        assertEquals(maj, text("textViewMessage"));
        Intent store = tap("textViewMessage");
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.quadevel.motsflechesmelanges", store.getDataString());
        // The same message and store link are checked again on Niveau2, then on Niveau3.
        host.click("textViewTitreZone1");
        assertEquals(maj, text("textViewMessage"));
        assertEquals("market://details?id=com.quadevel.motsflechesmelanges", tap("textViewMessage").getDataString());
        host.click("textViewTitreZone1");
        host.await(Niveau3.class, 5);
        assertEquals(maj, text("textViewMessage"));
        assertEquals("market://details?id=com.quadevel.motsflechesmelanges", tap("textViewMessage").getDataString());
    }

    @Test
    public void messageTouceHorsConnexionDonneLaBulle() {
        demarrer("");
        // With no active network the message tap starts nothing and only shows a toast.
        offline();
        assertNull(tap("textViewMessage"));
        assertEquals(host.app.getString(R.string.message_non_connecte), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void niveau2PrendLeTitreDeLaCategorieAffichee() {
        demarrer("");
        host.click("textViewTitreZone11");
        Niveau2 n2 = host.await(Niveau2.class, 5);
        assertEquals("11", Host.read("requette_affichage_categorie"));
        assertEquals("Grilles archivées", n2.getTitle().toString());
        assertEquals("Retour à la série 1", text("textViewTitreZone1"));
        assertNull(tap("textViewTitreZone3")); // paragraphe
        // A blank titre_cat11 placed first wins, so the title falls back to the line's name,
        // Archives.
        demarrer("<titre_cat11> = ;");
        host.click("textViewTitreZone11");
        assertEquals("Archives", host.await(Niveau2.class, 5).getTitle().toString());
    }

    @Test
    public void sautsDUnDeuxOuTroisNiveauxEtRetourAuPremierEcran() {
        Niveau1 n1 = demarrer("");
        // tapOn does not let the host show the screen asked for, so n1 stays the screen tapped for
        // each jump below.
        assertEquals("Niveau2", cls(tapOn(n1, "textViewTitreZone9")));
        assertEquals("1", Host.read("requette_affichage_categorie"));
        assertEquals("Niveau3", cls(tapOn(n1, "textViewTitreZone10")));
        assertEquals("1,2", Host.read("requette_affichage_categorie") + "," + Host.read("requette_affichage_souscategorie"));
        // Empties the subcategory so the next jump is seen to write it again as 1.
        Host.write("requette_affichage_souscategorie", "");
        assertEquals("Niveau4", cls(tapOn(n1, "imageBout4")));
        assertEquals("1,1,1", Host.read("requette_affichage_categorie") + "," + Host.read("requette_affichage_souscategorie") + "," + Host.read("requette_affichage_zone"));
        assertNull(tapOn(n1, "textViewTitreZone3")); // paragraphe

        clickOn(n1, "textViewTitreZone11");
        Host.write("requette_affichage_zone", "");
        assertEquals("Niveau4", cls(tap("textViewTitreZone1"))); // Niveau2 : saut 1,1,1
        assertEquals("1,1,1", Host.read("requette_affichage_categorie") + "," + Host.read("requette_affichage_souscategorie") + "," + Host.read("requette_affichage_zone"));

        clickOn(n1, "textViewTitreZone10");
        Niveau3 n3 = host.await(Niveau3.class, 5);
        assertEquals("Difficiles", n3.getTitle().toString());
        Host.write("requette_affichage_zone", "");
        assertEquals("Niveau4", cls(tap("textViewTitreZone1"))); // Niveau3 : saut 1,1,1
        assertEquals("1,1,1", Host.read("requette_affichage_categorie") + "," + Host.read("requette_affichage_souscategorie") + "," + Host.read("requette_affichage_zone"));
        Host.write("requette_affichage_souscategorie", "2"); // ClickZone reads c and s from the files at tap time
        // Keeps the count of screens shown before the tap, to check the next two entries: Splash,
        // then Niveau1.
        int montres = host.shown.size();
        host.click("textViewTitreZone3"); // saut 0
        assertEquals(Splash.class, host.shown.get(montres).getClass());
        assertTrue(host.shown.get(montres + 1) instanceof Niveau1);
        // The jump back to the first screen leaves requette_spash_demarrage empty.
        assertEquals("", Host.read("requette_spash_demarrage"));
    }

    @Test
    public void documentsDirectsDesTroisNiveaux() {
        Niveau1 n1 = demarrer("");
        // A direct document opens a viewer whose name ends in 2 and writes its url, name and note,
        // read back by direct.
        assertEquals("DisplayDocumentTexte2", cls(tapOn(n1, "textViewTitreZone2")));
        assertEquals("http://www.editeur.example/docs/aide.txt|Aide|Règles du jeu (texte)", direct());
        assertEquals("DisplayDocumentTexte2", cls(tapOn(n1, "textViewTitreZone5")));
        assertEquals("DisplayDocumentHtml2", cls(tapOn(n1, "textViewTitreZone6")));
        assertEquals("http://www.editeur.example/docs/actualites.php|Actualités|Page web", direct());
        assertEquals("DisplayDocument2", cls(tapOn(n1, "imageBout7")));
        assertEquals("http://www.editeur.example/docs/poster.png|Poster|Image", direct());

        host.click("textViewTitreZone1");
        assertEquals("DisplayDocumentHtml2", cls(tap("textViewTitreZone3")));
        // This document has no note, so the joined string ends with "|".
        assertEquals("http://www.editeur.example/docs/regles.html|Règles (page web)|", direct());
        host.click("textViewTitreZone2");
        host.await(Niveau3.class, 5);
        assertEquals("DisplayDocument2", cls(tap("textViewTitreZone2")));
        assertEquals("http://www.editeur.example/docs/affiche.png|Affiche de la semaine|", direct());
    }

    @Test
    public void applicationExterneOuSaPageDuMagasin() {
        Niveau1 n1 = demarrer("");
        Intent store = tapOn(n1, "textViewTitreZone8");
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.example.autreappli", store.getDataString());

        // Registers a launcher activity for the package, so the same line now starts that
        // application instead of its store page.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.autreappli";
        info.activityInfo.name = "com.example.autreappli.Accueil";
        shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.autreappli"), info);
        Intent appli = tapOn(n1, "textViewTitreZone8");
        assertEquals("com.example.autreappli", appli.getComponent().getPackageName());
        // The launch intent carries FLAG_ACTIVITY_NEW_TASK.
        assertTrue((appli.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void leMenuOuvreOptionsAChaqueNiveau() {
        demarrer("");
        for (Class<?> niveau : new Class<?>[] {Niveau2.class, Niveau3.class, Niveau4.class}) {
            shadowOf(host.current()).clickMenuItem(R.id.menu_options);
            assertEquals("Options", cls(shadowOf(host.app).getNextStartedActivity()));
            host.click("textViewTitreZone1");
            host.await(niveau.asSubclass(Activity.class), 5);
        }
        // On Niveau4 the host itself opens the menu item and Options is shown.
        host.menu("menu_options");
        host.await(Options.class, 5);
    }

    /**
     * Looks the id name up in the app resources, clicks on the given screen rather than the
     * current one, and returns the intent without stepping the host.
     */
    private Intent tapOn(Activity screen, String idName) {
        screen.findViewById(host.app.getResources().getIdentifier(idName, "id", host.app.getPackageName())).performClick();
        return shadowOf(host.app).getNextStartedActivity();
    }

    /**
     * Unlike tapOn, steps the host so the screen asked for is shown.
     */
    private void clickOn(Activity screen, String idName) {
        screen.findViewById(host.app.getResources().getIdentifier(idName, "id", host.app.getPackageName())).performClick();
        host.step();
    }

    private static String direct() {
        return Host.read("requette_affichage_url_doc") + "|" + Host.read("requette_affichage_nom_doc") + "|" + Host.read("requette_affichage_note_doc");
    }
}
