/*
 * Drives the Options screen, opened from the first list screen's menu, and checks what each
 * control writes to the user files: keyboard type, help bubbles and sounds, cache duration, cache
 * clearing, reset, and the diagnostic console. Each test starts with options(), which reaches
 * Niveau1 through Depart.niveau1 and then taps the menu item. vue and texte look views up by
 * resource name on a given activity, so a held Options screen can still be read or driven after
 * another screen comes on top. coche reads from whatever screen is current. The console tests must
 * send the password before any other command is accepted.
 */
package com.quadevel.motsflechesmelanges;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.quadevel.motsflechesmelanges.host.AppTest;
import com.quadevel.motsflechesmelanges.host.Host;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Options, opened as the app opens it: menu item menu_options of the first list screen. */
public class OptionsTest extends AppTest {


    /**
     * Needs the app already on Niveau1, which Depart.niveau1 provides, before the menu item can be
     * tapped; await gives the new Options screen a limit of 5.
     */
    private Options options() {
        Depart.niveau1(host);
        host.menu("menu_options");
        return host.await(Options.class, 5);
    }

    /**
     * Casts the view to TextView, so the id name must belong to a text view, a button or an edit
     * field.
     */
    private static String texte(Activity a, String idName) {
        return ((TextView) vue(a, idName)).getText().toString();
    }

    /**
     * Turns an id name into its resource id through getIdentifier on the activity's own package,
     * so tests can name views as plain strings.
     */
    private static View vue(Activity a, String idName) {
        return a.findViewById(a.getResources().getIdentifier(idName, "id", a.getPackageName()));
    }

    /**
     * Reads the box on the current screen through host.view, unlike vue, which targets a given
     * activity.
     */
    private boolean coche(String idName) {
        return ((CheckBox) host.view(idName)).isChecked();
    }

    /** Types in the console field of that Options screen (even if another screen is now on top) and taps the button. */
    private void commande(Options o, String saisie) {
        ((EditText) vue(o, "editText1")).setText(saisie);
        // host.step lets the work posted by the click run before the caller checks files or texts.
        vue(o, "button1").performClick();
        host.step();
    }

    /**
     * Clicks a button of the most recent AlertDialog; bouton is one of the AlertDialog.BUTTON_
     * constants, and the step lets its handler run.
     */
    private void dialogue(int bouton) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(bouton).performClick();
        host.step();
    }

    /**
     * Matches the full URL exactly, so the settings path must equal the requested one.
     */
    private boolean demande(String url) {
        return server.requests.contains("http://www.editeur.example/applications_remote_settings/" + url);
    }

    @Test
    public void clavierEcritLeTypeEtRevientAuPremierEcran() {
        // A tap on qwerty stores the type, switches both boxes on the held screen o, and restarts
        // the app through Splash.
        options();
        assertTrue(coche("azerty")); // Splash's default for the FR language
        assertFalse(coche("qwerty"));
        Options o = (Options) host.current();
        host.click("qwerty");
        assertEquals("qwerty", Host.read("type_clavier.ini"));
        assertTrue(((CheckBox) vue(o, "qwerty")).isChecked());
        assertFalse(((CheckBox) vue(o, "azerty")).isChecked());
        // Splash "instantanee": the first screen opens at once, without the splash wait
        assertTrue(host.current() instanceof Niveau1);
        // The screen shown just before Niveau1 is Splash, so the order is Options, then Splash,
        // then the list screen.
        assertTrue(host.shown.get(host.shown.size() - 2) instanceof Splash);
        // The instant-start request file is empty once Splash has used it.
        assertEquals("", Host.read("requette_spash_demarrage"));
    }

    @Test
    public void bullesSonsEtLigneDeVersion() {
        options();
        // The version line joins the app name, its version and the engine number.
        assertEquals("Mots fléchés mélangés version 1 moteur 2.4", texte(host.current(), "textView134"));
        assertTrue(coche("checkBox2"));
        assertTrue(coche("checkBoxsons"));
        // Each tap flips the box and writes the new state, "non" here and "oui" on the second tap
        // below.
        host.click("checkBox2");
        host.click("checkBoxsons");
        assertEquals("non", Host.read("info_bulles_aide.ini"));
        assertEquals("non", Host.read("sons.ini"));
        host.menu("menu_options"); // a new Options screen shows the stored choices
        assertFalse(coche("checkBox2"));
        assertFalse(coche("checkBoxsons"));
        host.click("checkBox2");
        host.click("checkBoxsons");
        assertEquals("oui", Host.read("info_bulles_aide.ini"));
        assertEquals("oui", Host.read("sons.ini"));
    }

    @Test
    public void dureeDeValiditeDuCacheEnHeures() {
        Options o = options();
        EditText champ = (EditText) host.view("editTextDurreValiditeCache");
        // Worked example: the stored 120 minutes over 60 shows as 2 hours.
        assertEquals("2", champ.getText().toString()); // Splash's default 120, shown / 60
        champ.setText("3");
        host.click("buttonvalidvaliditecache");
        // Saving converts hours to minutes: 3 × 60 = 180 is stored, the field keeps 3, and a Saved
        // toast appears.
        assertEquals("180", Host.read("duree_validite_cache.ini"));
        assertEquals("3", champ.getText().toString());
        assertEquals(o.getString(R.string.Saved), ShadowToast.getTextOfLatestToast());
        // An empty field stores nothing, and the field goes back to the last saved value.
        champ.setText("");
        host.click("buttonvalidvaliditecache");
        assertEquals("180", Host.read("duree_validite_cache.ini"));
        assertEquals("3", champ.getText().toString());
        // too large for an int, or once in seconds: nothing stored
        for (String trop : new String[] {"99999999999", "36000000"}) {
            champ.setText(trop);
            host.click("buttonvalidvaliditecache");
            assertEquals("180", Host.read("duree_validite_cache.ini"));
        }
    }

    @Test
    public void viderLeCacheOuiNon() {
        Options o = options();
        // Two files named with the cache_ start are written so the test can see which files the
        // clearing removes.
        Host.write("cache_document_essai.txt", "texte");
        Host.write("cache_miniature_essai.png", "image");
        host.click("buttonvidecache");
        assertEquals(o.getString(R.string.message_demande_confirm_vider_cache),
                org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Answering no leaves the files in place and the Options screen open.
        dialogue(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(Host.userFile("cache_document_essai.txt").exists());
        assertTrue(host.current() instanceof Options);
        host.click("buttonvidecache");
        dialogue(AlertDialog.BUTTON_POSITIVE);
        assertFalse(Host.userFile("cache_document_essai.txt").exists());
        assertFalse(Host.userFile("cache_miniature_essai.png").exists());
        // The downloaded index and the resource picture survive the clearing; only the two cache
        // files written above are removed.
        assertTrue(Host.userFile("remote_ini.ini").exists());
        assertTrue(Host.userFile("cat1.png").exists());
        assertEquals(o.getString(R.string.message_cache_vide), ShadowToast.getTextOfLatestToast());
        // After clearing, Splash restarts and reaches the first list screen again.
        assertTrue(host.current() instanceof Splash);
        host.await(Niveau1.class, 10);
    }

    @Test
    public void reinitialiserOuiNon() {
        Options o = options();
        host.click("buttonreinitialiser");
        // Answering no keeps the settings file couleur_lettres.ini.
        dialogue(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(Host.userFile("couleur_lettres.ini").exists());
        // The connection counter and the install file are read before the reset so they can be
        // compared after it.
        int connexions = Integer.parseInt(Host.read("compteur_connexions_on.dat"));
        String install = Host.read("install_12345.dat");
        host.click("buttonreinitialiser");
        dialogue(AlertDialog.BUTTON_POSITIVE);
        assertEquals(o.getString(R.string.message_appli_reinitialisee), ShadowToast.getTextOfLatestToast());
        // Splash started on a clean folder: the kept counters go on, the rest is gone or made again by default
        assertTrue(host.current() instanceof Splash);
        assertFalse(Host.userFile("couleur_lettres.ini").exists());
        assertFalse(Host.userFile("cat1.png").exists());
        assertTrue(Host.read("remote_ini.ini").contains("<id_index> = DEFAUT;"));
        // The counter goes on by one because the new Splash start counts itself, and the install
        // file is unchanged.
        assertEquals(connexions + 1, Integer.parseInt(Host.read("compteur_connexions_on.dat")));
        assertEquals(install, Host.read("install_12345.dat"));
        assertTrue(Host.userFile("util_12345.dat").exists());
        // After Niveau1 is reached, the default index has been replaced by the downloaded one.
        host.await(Niveau1.class, 30);
        assertTrue(Host.read("remote_ini.ini").contains("<id_index> = DEMO-0001;"));
    }

    @Test
    public void consoleMotDePasseEtCommandesDeFichiers() {
        Options o = options();
        // The console field stays hidden until button1 is tapped; after that tap, button1 sends
        // what is typed.
        assertEquals(View.INVISIBLE, host.view("editText1").getVisibility());
        host.click("button1");
        assertEquals(View.VISIBLE, host.view("editText1").getVisibility());
        assertEquals("Enter diagnostic password", texte(o, "textViewDebug"));
        assertEquals("Send", texte(o, "button1"));

        // A wrong password gives an "Acces denied" toast and leaves the prompt in place.
        commande(o, "mauvais");
        assertEquals("Acces denied", ShadowToast.getTextOfLatestToast());
        commande(o, "LIST"); // still refused: no command before the password
        assertEquals("Acces denied", ShadowToast.getTextOfLatestToast());
        assertEquals("Enter diagnostic password", texte(o, "textViewDebug"));

        commande(o, "suriname"); // the password of Options.java, upper-cased by the code
        assertTrue(texte(o, "textViewDebug").contains("CODE_INDEX : 12345"));
        assertTrue(texte(o, "textViewDebug").contains("ID_INDEX : DEMO-0001"));
        // An accepted command empties the input field.
        assertEquals("", texte(o, "editText1"));

        // SAVE takes a name and a content separated by semicolons; with only a name, a "Format
        // incorrect" dialog appears and the file is kept.
        commande(o, "SAVE;essai.txt;bonjour");
        assertEquals("bonjour", Host.read("essai.txt"));
        commande(o, "SAVE;essai.txt");
        assertTrue(org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Format incorrect"));
        assertEquals("bonjour", Host.read("essai.txt"));
        commande(o, "OPEN;essai.txt");
        assertEquals("bonjour", texte(o, "textViewDebug"));
        // The command is accepted in lower case; the listing shows each file name, a blank line,
        // then its content, with a fixed label for pictures.
        commande(o, "list");
        String liste = texte(o, "textViewDebug");
        assertTrue(liste.contains("essai.txt\n\nbonjour"));
        assertTrue(liste.contains("remote_ini.ini\n\nINDEX"));
        assertTrue(liste.contains("cat1.png\n\nFICHIER GRAPHIQUE."));
        // DEL empties the debug text.
        commande(o, "DEL");
        assertEquals("", texte(o, "textViewDebug"));
        // NOPUB and PUB store the ad setting in lower case.
        commande(o, "NOPUB");
        assertEquals("nopub", Host.read("status_affichage_pub.ini"));
        commande(o, "PUB");
        assertEquals("pub", Host.read("status_affichage_pub.ini"));
        commande(o, "INDEX");
        // INDEX shows the stored index with a blank line between entries.
        assertTrue(texte(o, "textViewDebug").contains("<id_index> = DEMO-0001;\n\n<code_index>"));
        // No console command here leaves the held Options screen.
        assertTrue(host.current() == o);
    }

    @Test
    public void consoleDebugExitEtChangementDIndex() {
        Options o = options();
        host.click("button1");
        commande(o, "SURINAME");

        // Asks for the 12345_debug.txt index; since nothing is served for it, the download time
        // stays "0".
        commande(o, "DEBUG"); // debug mode, then Splash reloads the index from its _debug file
        assertEquals("debug", Host.read("status_debug.ini"));
        assertTrue(host.until(() -> demande("12345_debug.txt"), 10));
        assertEquals("0", Host.read("time_last_download_index.txt")); // nothing served: nothing stored

        // EXIT stores "non", and the normal index 12345.txt is downloaded again, which sets a
        // non-zero download time.
        commande(o, "EXIT");
        assertEquals("non", Host.read("status_debug.ini"));
        assertTrue(host.until(() -> !Host.read("time_last_download_index.txt").equals("0"), 10));
        assertTrue(demande("12345.txt"));

        // CH_INDEX= stores the number, and the restart ends on Niveau1 titled with that index once
        // 54321.txt has been asked for.
        commande(o, "CH_INDEX=54321"); // reset, then the index 54321 is imposed
        assertEquals("54321", Host.read("external_index_impose.ini"));
        assertTrue(host.until(() -> host.current() instanceof Niveau1
                && texte(host.current(), "textViewTitreZone1").equals("Index 54321"), 30));
        assertTrue(demande("54321.txt"));
        // the screens opened on the index 12345 (this Options among them) fetch its banners again
        host.until(() -> Host.userFile("banniere_haut.png").exists() && Host.userFile("banniere_bas.png").exists(), 10);
    }
}
