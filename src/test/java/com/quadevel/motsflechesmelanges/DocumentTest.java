/*
 * Checks the document viewers opened from a zone of Niveau4, which zone1 reaches with extra index
 * lines added to the sample. Documents are picked by number: ouvrir clicks textViewTitreZone plus
 * that number, and the viewer's files are named from the prefix P and the same number. The tests
 * cover download, cache, offline display, the word index built from the zone's grids, external
 * links, image zoom and rotation, and URLs built from the current UTC time. demandes counts
 * requests whose URL contains a given part.
 */
package com.quadevel.motsflechesmelanges;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.webkit.WebView;
import android.widget.ImageView;

import com.quadevel.motsflechesmelanges.host.Host;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

/** The documents of a zone opened from Niveau4: DisplayDocumentTexte, DisplayDocumentHtml, DisplayDocument. */
public class DocumentTest extends IndexEchantillon {

    /**
     * Key prefix of zone 1 in category 1, subcategory 1; document 2, for example, is cached in
     * cache_document__cat1_scat1_zone1_doc2.tmp.
     */
    private static final String P = "_cat1_scat1_zone1_doc";
    private static final String REGLES = "RÈGLES DU JEU\nÉcrivez chaque mot dans les cases indiquées par la flèche.\nBonne chance !\n ";

    @Test
    public void texteTelechargeAfficheMisEnCacheHorsConnexion() {
        zone1("");
        Activity doc = ouvrir(2, DisplayDocumentTexte.class);
        assertEquals("Règles du jeu (Texte)", doc.getTitle().toString());
        assertTrue(host.until(() -> REGLES.equals(text("textViewContenu")), 10));
        assertEquals(REGLES.replace("\n", "{{br}}"), Host.read("cache_document_" + P + "2.tmp"));
        assertTrue(Host.read("time_save_cache_document_" + P + "2.txt").length() > 1);
        retour();
        ouvrir(2, DisplayDocumentTexte.class);
        assertEquals(REGLES, text("textViewContenu"));
        // The second opening read the cache, so regles.txt was still requested only once.
        assertEquals(1, demandes("regles.txt"));
        retour();
        Host.write("time_save_cache_document_" + P + "2.txt", "0");
        ouvrir(2, DisplayDocumentTexte.class);
        assertTrue(host.until(() -> demandes("regles.txt") == 2 && Host.read("time_save_cache_document_" + P + "2.txt").length() > 1, 10));
        retour();
        offline();
        ouvrir(2, DisplayDocumentTexte.class);
        assertEquals(REGLES, text("textViewContenu"));
        retour();
        assertEquals("Astuces", ouvrir(3, DisplayDocumentTexte.class).getTitle().toString()); // empty note: no brackets
        host.rest(1.5);
        assertEquals("", text("textViewContenu"));
        assertEquals(0, demandes("astuces.txt"));
    }

    @Test
    public void indexDesMotsDesGrillesDeLIndex() {
        // Grids 10 and 11 give the index words between angle brackets in definitions, separated by
        // $.
        zone1("<grille" + P + "10> = type=fleche£nb_col=4£definitions=x<CHAT>$y<RAT>$z<OS>£fin=1;"
                + "<grille" + P + "11> = definitions=<ZEBRE>$<ANE>$<Q>£;");
        Activity doc = ouvrir(1, DisplayDocumentTexte.class);
        assertEquals("Index des mots (Tous les mots des grilles)", doc.getTitle().toString());
        // The index shows groups of words separated by blank lines.
        List<String> groupes = Arrays.asList(text("textViewContenu").split("\n\n"));
        int os = groupe(groupes, "OS");
        int ane = groupe(groupes, "ANE");
        // The groups run by word length: OS first, ANE with RAT, then CHAT, then ZEBRE.
        assertTrue(os >= 0 && os < ane && ane == groupe(groupes, "RAT") && ane < groupe(groupes, "CHAT") && groupe(groupes, "CHAT") < groupe(groupes, "ZEBRE"));
        assertTrue(groupes.get(ane).indexOf("ANE ") < groupes.get(ane).indexOf("RAT "));
        // The one-letter word Q appears in no group.
        assertEquals(-1, groupe(groupes, "Q"));
        host.rest(1.5);
        // The index is built from the grids in the index, so no request for it is made.
        assertTrue(server.requests.stream().noneMatch(u -> u.contains("index_des_mots")));
    }

    @Test
    public void pageWebTelechargeeEnCacheEtLienExterne() {
        // Document 10 has a URL that starts with (external_link).
        zone1("<nom" + P + "10> = Lien;<url" + P + "10> = (external_link)http://www.editeur.example/docs/page.html;");
        Activity doc = ouvrir(4, DisplayDocumentHtml.class);
        assertEquals("Page de la série (Page web)", doc.getTitle().toString());
        String page = "<html><body><h1>Série 1</h1><p>Page de la série facile.</p></body></html>\n ";
        assertTrue(host.until(() -> page.equals(chargee()), 10));
        assertEquals(page.replace("\n", "{{br}}"), Host.read("cache_document_" + P + "4.tmp"));
        retour();
        ouvrir(4, DisplayDocumentHtml.class);
        assertEquals(page, chargee());
        assertEquals(1, demandes("page.html"));
        retour();
        ouvrir(5, DisplayDocumentHtml.class);
        // Document 5 is downloaded while online, so offline later it has a cache.
        assertTrue(host.until(() -> chargee() != null && chargee().contains("<h1>Lexique</h1>"), 10));
        retour();
        offline();
        ouvrir(4, DisplayDocumentHtml.class);
        assertEquals(page, chargee());
        // Document 5's cache is made out of date before it is opened offline.
        Host.write("time_save_cache_document_" + P + "5.txt", "0");
        retour();
        ouvrir(5, DisplayDocumentHtml.class);
        host.rest(1.5);
        assertTrue(chargee().contains("<h1>Lexique</h1>")); // an out-of-date cache is still shown offline
        retour();
        // (external_link): the page opens in the browser, the viewer closes
        Intent lien = tap("textViewTitreZone10");
        assertEquals("DisplayDocumentHtml", cls(lien));
        // Built with the tapped intent, the viewer finishes at once, whether or not a browser can
        // open.
        Activity html = Robolectric.buildActivity(DisplayDocumentHtml.class, lien).setup().get();
        assertTrue(html.isFinishing());
        assertNull(shadowOf(host.app).getNextStartedActivity()); // offline: no browser
        // With the network on, the viewer starts ACTION_VIEW on the URL without its
        // (external_link) prefix.
        shadowOf(host.app.getSystemService(android.net.ConnectivityManager.class)).setDefaultNetworkActive(true);
        Robolectric.buildActivity(DisplayDocumentHtml.class, lien).setup();
        Intent vue = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, vue.getAction());
        assertEquals("http://www.editeur.example/docs/page.html", vue.getDataString());
    }

    @Test
    public void imageZoomRotationGardeeParDocumentEtRafraichissement() {
        zone1("");
        Activity doc = ouvrir(6, DisplayDocument.class);
        assertEquals("Photo (Image)", doc.getTitle().toString());
        assertTrue(host.until(() -> !visible(host.view("progress")) && host.view("butupdate").isEnabled(), 10));
        // The photo must have been saved to a non-empty cache file.
        assertTrue(Host.userFile("cache_document_" + P + "6.tmp").length() > 0);
        assertTrue(bitmap().getWidth() > bitmap().getHeight());
        int largeur = bitmap().getWidth();
        host.click("butzoommoins");
        int moins = bitmap().getWidth();
        assertTrue(moins < largeur);
        host.click("dcoument");
        // The tap repeats the last zoom out: 100 pixels less width.
        assertEquals(moins - 100, bitmap().getWidth());
        host.click("butzoomplus");
        assertEquals(moins, bitmap().getWidth());
        host.click("butrotateG");
        // One left turn from no rotation stores 270 for document 6 only.
        assertEquals("270", Host.read("preference_affichage_document_" + P + "6.txt"));
        assertTrue(bitmap().getHeight() > bitmap().getWidth());
        retour();
        ouvrir(7, DisplayDocument.class);
        assertTrue(host.until(() -> image().getDrawable() != null, 10));
        assertTrue(bitmap().getHeight() > bitmap().getWidth()); // carte.png is upright, not turned
        host.click("butrotateD");
        host.click("butrotateD");
        // Two right turns on document 7 give 180, kept apart from document 6's 270.
        assertEquals("180", Host.read("preference_affichage_document_" + P + "7.txt"));
        retour();
        ouvrir(6, DisplayDocument.class);
        // Document 6 reopens with its own stored 270, so still taller than wide.
        assertTrue(bitmap().getHeight() > bitmap().getWidth());
        assertEquals(1, demandes("photo.png") / 2); // each download asks twice
        host.click("butupdate");
        // The refresh downloads again, bringing photo.png requests to 4.
        assertTrue(host.until(() -> demandes("photo.png") == 4 && host.view("butupdate").isEnabled(), 10));
    }

    @Test
    public void imagesSat24EtHimawariAuxHeuresUtc() {
        zone1("<nom" + P + "10> = Satellite;<url" + P + "10> = http://www.sat24.example/sat/{{SAT24}}{{H+3}}.png;"
                + "<nom" + P + "11> = Satellite demain;<url" + P + "11> = http://www.sat24.example/sat/{{SAT24}}{{J+1}}.png;"
                + "<nom" + P + "12> = Himawari;<url" + P + "12> = http://www.himawari.example/img/{{HIMAWARI}}.png;");
        // Times taken before and after the three openings, since the UTC hour may change between
        // them.
        ZonedDateTime avant = ZonedDateTime.now(ZoneOffset.UTC);
        ouvrir(10, DisplayDocument.class);
        retour();
        ouvrir(11, DisplayDocument.class);
        retour();
        ouvrir(12, DisplayDocument.class);
        ZonedDateTime apres = ZonedDateTime.now(ZoneOffset.UTC);
        assertTrue(host.until(() -> demandes("www.himawari.example") > 0 && demandes("www.sat24.example") >= 4, 10));
        for (String[] cas : new String[][] {{"3", "sat/"}, {"24", "sat/"}}) {
            String url = "";
            boolean trouve = false;
            for (ZonedDateTime t : new ZonedDateTime[] {avant, apres}) {
                // The expected slot is the start of the day plus the hour rounded down to a
                // multiple of 3, plus the offset: at 14:xx UTC with H+3, 12 + 3 gives hour 15.
                ZonedDateTime tranche = t.truncatedTo(ChronoUnit.DAYS).plusHours(t.getHour() / 3 * 3 + Integer.parseInt(cas[0]));
                url = "http://www.sat24.example/sat/" + tranche.format(DateTimeFormatter.ofPattern("yyyyMMddHH")) + "00.png";
                // Either bracketing time may give the requested URL.
                trouve |= server.requests.contains(url);
            }
            assertTrue(url + " in " + server.requests, trouve);
        }
        // Group 1 is the year and month, the day is skipped, group 2 is the hour, and the minutes
        // are 00.
        Matcher himawari = Pattern.compile("http://www\\.himawari\\.example/img/(\\d{6})\\d\\d(\\d\\d)00\\.png").matcher(
                server.requests.stream().filter(u -> u.contains("himawari")).findFirst().get());
        assertTrue(himawari.matches());
        boolean heurePrecedente = false;
        for (ZonedDateTime t : new ZonedDateTime[] {avant, apres}) {
            // The hour must be the one before the current UTC hour: at 00:xx, (0 + 23) % 24 gives
            // 23.
            heurePrecedente |= himawari.group(2).equals(String.format("%02d", (t.getHour() + 23) % 24))
                    && himawari.group(1).equals(t.format(DateTimeFormatter.ofPattern("yyyyMM")));
        }
        assertTrue(himawari.group(0), heurePrecedente);
        assertNull(image().getDrawable()); // nothing served there: no picture, no crash
    }

    /**
     * Document d's entry in the zone is the view textViewTitreZone followed by d.
     */
    private Activity ouvrir(int d, Class<? extends Activity> viewer) {
        host.click("textViewTitreZone" + d);
        return host.await(viewer, 5);
    }

    private void retour() {
        host.current().finish();
        host.step();
    }

    /**
     * Returns the first group whose words, split on spaces, include mot exactly, or -1 if none
     * does.
     */
    private static int groupe(List<String> groupes, String mot) {
        for (int i = 0; i < groupes.size(); i++) {
            if (Arrays.asList(groupes.get(i).trim().split(" ")).contains(mot)) return i;
        }
        return -1;
    }

    private String chargee() {
        ShadowWebView.LoadDataWithBaseURL data = shadowOf((WebView) host.view("webview1")).getLastLoadDataWithBaseURL();
        return data == null ? null : data.data;
    }

    private ImageView image() {
        return (ImageView) host.view("dcoument");
    }

    /**
     * Fails the test at once when no picture is shown, before reading its bitmap.
     */
    private Bitmap bitmap() {
        assertNotNull(image().getDrawable());
        return ((BitmapDrawable) image().getDrawable()).getBitmap();
    }

    /**
     * Counts requests whose URL contains part, so a file name alone is enough to match.
     */
    private int demandes(String part) {
        return (int) server.requests.stream().filter(u -> u.contains(part)).count();
    }
}
