package com.quadevel.motsflechesmelanges;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.webkit.WebView;
import android.widget.ImageView;

import com.quadevel.motsflechesmelanges.host.Host;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The direct documents of the list levels: DisplayDocumentTexte2, DisplayDocumentHtml2, DisplayDocument2. */
public class DocumentDirectTest extends IndexEchantillon {

    private static final String AIDE = "http://www.editeur.example/docs/aide.txt";
    /**
     * The exact text the viewer is expected to show, trailing newline and space included, since
     * the checks compare whole strings.
     */
    private static final String AIDE_TEXTE = "AIDE\nTouchez une catégorie pour l'ouvrir, puis une grille pour la jouer.\nLes réglages sont dans le menu Options.\n ";

    @Test
    public void texteTelechargeAfficheMisEnCacheEtRecharge() {
        demarrer("");
        Activity doc = ouvrir("textViewTitreZone2", DisplayDocumentTexte2.class);
        assertEquals("Aide (Règles du jeu (texte))", doc.getTitle().toString());
        assertTrue(host.until(() -> text("textViewContenu").equals(AIDE_TEXTE), 10)); // Latin-1 bytes read as they are
        // The cache keeps the text on one line, each newline written as {{br}}.
        assertEquals(AIDE_TEXTE.replace("\n", "{{br}}"), Host.read("cache_document__www_editeur_example_docs_aide_txt.tmp"));
        assertEquals(1, demandes(AIDE));
        // menuOptions reads the activity started by the menu item, so this also checks that the
        // menu works from this viewer.
        assertEquals("Options", menuOptions());
        // reopened within duree_validite_cache.ini: the cache, nothing asked
        retour();
        ouvrir("textViewTitreZone2", DisplayDocumentTexte2.class);
        assertEquals(AIDE_TEXTE, text("textViewContenu"));
        assertEquals(1, demandes(AIDE));
        // the cache is out of date: downloaded again
        retour();
        // A save time of "0" makes the cache as old as the clock itself, so the next opening
        // treats it as out of date.
        Host.write("time_save_cache_document__www_editeur_example_docs_aide_txt.txt", "0");
        ouvrir("textViewTitreZone2", DisplayDocumentTexte2.class);
        // A save time longer than one character shows it was rewritten after "0", i.e. the new
        // download was stored.
        assertTrue(host.until(() -> demandes(AIDE) == 2 && Host.read("time_save_cache_document__www_editeur_example_docs_aide_txt.txt").length() > 1, 10));
    }

    @Test
    public void texteHorsConnexionAvecOuSansCache() {
        // The first opening fills the cache while online; the rest of the test runs offline.
        demarrer("");
        ouvrir("textViewTitreZone2", DisplayDocumentTexte2.class);
        assertTrue(host.until(() -> text("textViewContenu").equals(AIDE_TEXTE), 10));
        retour();
        offline();
        ouvrir("textViewTitreZone2", DisplayDocumentTexte2.class);
        assertEquals(AIDE_TEXTE, text("textViewContenu"));
        retour();
        ouvrir("textViewTitreZone5", DisplayDocumentTexte2.class);
        // Document 5 was never cached, so after the pause it must show nothing and must not have
        // been requested.
        host.rest(1.5);
        assertEquals("", text("textViewContenu"));
        assertEquals(0, demandes("http://www.editeur.example/docs/nouveautes.txt"));
    }

    @Test
    public void pageWebTelechargeeAfficheeMiseEnCache() {
        demarrer("");
        Activity doc = ouvrir("textViewTitreZone6", DisplayDocumentHtml2.class);
        assertEquals("Actualités (Page web)", doc.getTitle().toString());
        String page = "<html><body><h1>Actualités</h1><p>Nouvelles grilles chaque lundi.</p></body></html>\n ";
        assertTrue(host.until(() -> page.equals(chargee()), 10));
        assertEquals(page.replace("\n", "{{br}}"), Host.read("cache_document__www_editeur_example_docs_actualites_php.tmp"));
        assertEquals("Options", menuOptions());
        retour();
        ouvrir("textViewTitreZone6", DisplayDocumentHtml2.class);
        assertEquals(page, chargee());
        assertEquals(1, demandes("http://www.editeur.example/docs/actualites.php"));
        retour();
        Host.write("time_save_cache_document__www_editeur_example_docs_actualites_php.txt", "0");
        ouvrir("textViewTitreZone6", DisplayDocumentHtml2.class);
        assertTrue(host.until(() -> demandes("http://www.editeur.example/docs/actualites.php") == 2 && page.equals(chargee()), 10));
        // offline: the fresh cache is shown; without a cache nothing is
        retour();
        offline();
        ouvrir("textViewTitreZone6", DisplayDocumentHtml2.class);
        assertEquals(page, chargee());
        retour();
        Host.write("time_save_cache_document__www_editeur_example_docs_actualites_php.txt", "0"); // out of date: still shown
        DisplayDocumentHtml2 doc2 = (DisplayDocumentHtml2) ouvrir("textViewTitreZone6", DisplayDocumentHtml2.class);
        assertEquals(page, chargee());
        assertEquals("Côté île où l'on goûte ça", doc2.CorrectionUTF8("C\u00c3\u00b4t\u00c3\u00a9 \u00c3\u00aele o\u00c3\u00b9 l'on go\u00c3\u00bbte \u00c3\u00a7a"));
        retour();
        // Another list is opened here, and its document 3 was never cached, so offline the web
        // view gets no data at all.
        host.click("textViewTitreZone1");
        ouvrir("textViewTitreZone3", DisplayDocumentHtml2.class);
        host.rest(1.5);
        assertNull(shadowOf((WebView) host.view("webview1")).getLastLoadDataWithBaseURL());
    }

    @Test
    public void imageTelechargeeZoomRotationEtRafraichissement() throws Exception {
        demarrer("");
        String poster = "http://www.editeur.example/docs/poster.png";
        Activity doc = ouvrir("imageBout7", DisplayDocument2.class);
        assertEquals("Poster (Image)", doc.getTitle().toString());
        String cache = "cache_document__www_editeur_example_docs_poster_png.tmp";
        assertTrue(host.until(() -> !visible(host.view("progress")) && host.view("butupdate").isEnabled(), 10));
        // The cached file must hold exactly the bytes served under CONTENT, since the image is
        // stored unchanged.
        assertArrayEquals(Files.readAllBytes(Paths.get(CONTENT.getPath(), "www.editeur.example/docs/poster.png")), Files.readAllBytes(Host.userFile(cache).toPath()));
        assertTrue(Host.read("time_save_cache_document__www_editeur_example_docs_poster_png.txt").length() > 1);
        int largeur = largeur();
        int hauteur = ((BitmapDrawable) image().getDrawable()).getBitmap().getHeight();
        assertTrue(largeur > hauteur);
        assertEquals("Options", menuOptions());
        // zoom: - then +, a tap on the image repeats the last one
        host.click("butzoommoins");
        assertTrue(largeur() < largeur);
        int moins = largeur();
        host.click("dcoument");
        // After a zoom out, a tap on the image repeats it: one more step of 100 pixels off the
        // width.
        assertEquals(moins - 100, largeur());
        host.click("butzoomplus");
        assertEquals(moins, largeur());
        host.click("dcoument");
        // After a zoom in, the tap adds 100 pixels, so the width is 100 above the value after the
        // zoom out.
        assertEquals(moins + 100, largeur());
        // rotation, kept for this document
        host.click("butrotateD");
        // The rotation is stored per document URL as degrees: one right turn gives 90.
        assertEquals("90", Host.read("preference_affichage_document__www_editeur_example_docs_poster_png.txt"));
        assertTrue(((BitmapDrawable) image().getDrawable()).getBitmap().getHeight() > largeur());
        host.click("butrotateG");
        host.click("butrotateG");
        // Two left turns from 90 go to 0 and then wrap to 270.
        assertEquals("270", Host.read("preference_affichage_document__www_editeur_example_docs_poster_png.txt"));
        retour();
        ouvrir("imageBout7", DisplayDocument2.class);
        // Reopening reads the stored 270, so the picture is shown taller than wide again.
        assertTrue(((BitmapDrawable) image().getDrawable()).getBitmap().getHeight() > largeur());
        int avant = demandes(poster);
        // refresh downloads again whatever the cache age
        host.click("butupdate");
        assertTrue(host.until(() -> demandes(poster) > avant && host.view("butupdate").isEnabled(), 10));
        // offline: the refresh is refused with a bubble, the cache is still shown
        offline();
        host.click("butupdate");
        assertEquals(host.app.getString(R.string.message_non_connecte), ShadowToast.getTextOfLatestToast());
        retour();
        ouvrir("imageBout7", DisplayDocument2.class);
        assertNotNull(image().getDrawable());
        retour();
        // In that other list, document 2 was never downloaded: offline no picture is shown and no
        // cache file is made.
        host.click("textViewTitreZone10");
        ouvrir("textViewTitreZone2", DisplayDocument2.class);
        host.rest(1);
        assertNull(image().getDrawable());
        assertFalse(Host.userFile("cache_document__www_editeur_example_docs_affiche_png.tmp").exists());
    }

    /**
     * Clicks the view named idName and waits, through host.await, until the viewer activity is
     * shown, which it returns.
     */
    private Activity ouvrir(String idName, Class<? extends Activity> viewer) {
        host.click(idName);
        return host.await(viewer, 5);
    }

    /**
     * Finishing the viewer and stepping the host brings the list back before the next click.
     */
    private void retour() {
        host.current().finish();
        host.step();
    }

    private String menuOptions() {
        shadowOf(host.current()).clickMenuItem(R.id.menu_options);
        return cls(shadowOf(host.app).getNextStartedActivity());
    }

    /**
     * The data of the last loadDataWithBaseURL on webview1, or null when nothing was loaded.
     */
    private String chargee() {
        ShadowWebView.LoadDataWithBaseURL data = shadowOf((WebView) host.view("webview1")).getLastLoadDataWithBaseURL();
        return data == null ? null : data.data;
    }

    private ImageView image() {
        return (ImageView) host.view("dcoument");
    }

    private int largeur() {
        return ((BitmapDrawable) image().getDrawable()).getBitmap().getWidth();
    }

    /**
     * Counts requests equal to the whole URL, unlike DocumentTest, which counts URLs containing a
     * part.
     */
    private int demandes(String url) {
        return (int) server.requests.stream().filter(url::equals).count();
    }
}
