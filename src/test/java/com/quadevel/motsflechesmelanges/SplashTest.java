/*
 * Checks Splash start-ups against the test server: the first online start with its downloads and
 * statistics line, the choice of first screen from the stored index, an offline start followed by
 * an online one, a second start that downloads nothing, banner downloads, and the free and pro
 * variants. demande matches exact request URLs. unParUn steps the host while checking that a
 * second download starts only after the first file exists. compte counts the service starts that
 * the host records, and reseau sets the state of every network.
 */
package com.quadevel.motsflechesmelanges;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.quadevel.motsflechesmelanges.host.AppTest;
import com.quadevel.motsflechesmelanges.host.Host;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

public class SplashTest extends AppTest {


    /**
     * Prefix joined to each path in demande and unParUn.
     */
    private static final String SITE = "http://www.editeur.example/";

    private String titre1() {
        return ((TextView) host.view("textViewTitreZone1")).getText().toString();
    }

    private boolean demande(String chemin) {
        return server.requests.contains(SITE + chemin);
    }

    /**
     * Wraps the checked IOException so the helper can be used inside assertion expressions.
     */
    private static byte[] octets(File f) {
        try {
            return Files.readAllBytes(f.toPath());
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The downloaded file has the stand-in's bytes. */
    private static void telecharge(String chemin, String nom) {
        // Compares bytes with the served file kept under CONTENT for the same path.
        assertArrayEquals(octets(new File(CONTENT, "www.editeur.example/" + chemin)), octets(Host.userFile(nom)));
    }

    /** Steps until the condition holds; fails if the second file was asked for before the first one was complete. */
    private boolean unParUn(String premier, String fichierPremier, String second, BooleanSupplier fin) {
        // A one-element array, because the lambda may only capture effectively final locals; it is
        // set if, at any step, the second file was asked for while the first file did not yet
        // exist.
        boolean[] ensemble = {false};
        boolean ok = host.until(() -> {
            if (demande(second) && !Host.userFile(fichierPremier).exists()) ensemble[0] = true;
            return fin.getAsBoolean();
        }, 30);
        assertFalse("both downloads at once", ensemble[0]);
        // The first file must also have been requested before the second.
        assertTrue(server.requests.indexOf(SITE + premier) < server.requests.indexOf(SITE + second));
        return ok;
    }

    /**
     * Counts every recorded start of that service class, so a service run twice counts 2.
     */
    private long compte(Class<?> service) {
        return host.servicesRun.stream().filter(service::equals).count();
    }

    /**
     * True when admoblayout holds an AdView as its first child.
     */
    private boolean adView(Activity a) {
        ViewGroup pub = a.findViewById(R.id.admoblayout);
        return pub.getChildCount() > 0 && pub.getChildAt(0) instanceof AdView;
    }

    /**
     * Polls the statistics lines for up to 5 for one that starts with debut.
     */
    private boolean statistique(String debut) {
        return host.until(() -> server.stats.stream().anyMatch(s -> s.startsWith(debut)), 5);
    }

    /**
     * Replaces the NetworkInfo of every type that getAllNetworkInfo reports, with a detailed state
     * that matches the given state.
     */
    private void reseau(NetworkInfo.State etat) {
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (NetworkInfo info : cm.getAllNetworkInfo()) {
            shadowOf(cm).setNetworkInfo(info.getType(), ShadowNetworkInfo.newInstance(
                    etat == NetworkInfo.State.CONNECTED ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                    info.getType(), info.getSubtype(), true, etat));
        }
    }

    @Test
    public void premierDemarrageEnLigne() {
        host.start(Splash.class);
        assertTrue(unParUn("ressources/cat1.png", "cat1.png", "ressources/cat2.png", () -> host.current() instanceof Niveau1));
        assertTrue(host.shown.stream().noneMatch(a -> a instanceof IndexID)); // num_volume 12345
        // default settings files
        assertEquals("oui", Host.read("info_bulles_aide.ini"));
        assertEquals("oui", Host.read("sons.ini"));
        assertEquals("120", Host.read("duree_validite_cache.ini"));
        assertEquals("1440", Host.read("duree_validite_index.ini"));
        assertEquals("azerty", Host.read("type_clavier.ini"));
        assertTrue(Integer.parseInt(Host.read("taille_caracteres_titres.ini")) > 0);
        // the index of num_volume, downloaded by MyService1 (comments and DEBUT/FIN removed)
        assertEquals(1, compte(MyService1.class));
        assertTrue(demande("applications_remote_settings/12345.txt"));
        String index = Host.read("remote_ini.ini");
        assertTrue(index.contains("<id_index> = DEMO-0001;<code_index> = 12345;"));
        assertFalse(index.contains("<DEBUT>") || index.contains("====="));
        // The time file holds minutes since the epoch, currentTimeMillis / 60000, so the download
        // is at most one minute old.
        assertTrue(System.currentTimeMillis() / 60000 - Long.parseLong(Host.read("time_last_download_index.txt")) <= 1);
        // the resources, one at a time through DownloadServiceMulti
        assertEquals(2, compte(DownloadServiceMulti.class));
        telecharge("ressources/cat1.png", "cat1.png");
        telecharge("ressources/cat2.png", "cat2.png");
        assertEquals("libre", Host.read("downloadservicemulti_occupation"));
        // parametres_imposes, then the statistics line and the first list screen
        assertEquals("#FF000080", Host.read("couleur_lettres.ini"));
        assertTrue(statistique("Apli=12345_INIT_Device:"));
        assertTrue(server.stats.stream().anyMatch(s -> s.contains("_INDEX:12345-DEMO-0001_off:0_on:1_")));
        // 320 / 160 = 2 in = 50.8 mm and 470 / 160 × 25.4 = 74.6 mm appear as 50 and 74, so the
        // millimetres are truncated.
        assertTrue(server.stats.stream().anyMatch(s -> s.contains("_scr:320px_x_470px_50mm_x_74mm_"))); // 320 x 470 px at 160 dpi
        assertEquals("1", Host.read("requette_affichage_categorie"));
        assertEquals("Grilles", titre1());
    }

    @Test
    public void niveauDemarrageEtNomsChoisissentLePremierEcran() {
        // Traced: level 4 or 2 opens that screen and writes document "1"; an empty level with both
        // names opens Niveau1; a sub-category name alone opens Niveau2; no name at all opens
        // Niveau3.
        String[][] cas = { // remote_ini.ini, first screen, requette_affichage_document written
            {"<niveau_demarrage> = 4;<nom_cat1> = A;", "Niveau4", "1"},
            {"<niveau_demarrage> = 2;<nom_cat1> = A;", "Niveau2", "1"},
            {"<niveau_demarrage> = ;<nom_cat1> = A;<nom_cat1_scat1> = B;", "Niveau1", ""},
            {"<nom_cat1_scat1> = B;", "Niveau2", ""},
            {"<id_index> = X;", "Niveau3", ""},
        };
        for (String[] c : cas) {
            Host.write("remote_ini.ini", c[0]);
            // Emptied before each start so that each case sees only what its own start wrote.
            Host.write("requette_affichage_document", "");
            Host.write("requette_spash_demarrage", "instantanee"); // as Options and the saut "0" restart it
            Depart.lancer(host);
            assertEquals(c[0], c[1], host.current().getClass().getSimpleName());
            assertEquals("1", Host.read("requette_affichage_categorie"));
            assertEquals(c[0], c[2], Host.read("requette_affichage_document"));
        }
    }

    @Test
    public void demarrageHorsLigneAvecLIndexParDefautPuisEnLigne() {
        // Offline: the default index is written, a not-connected toast is shown, MyService1 never
        // runs, and only the offline counter moves.
        reseau(NetworkInfo.State.DISCONNECTED);
        Splash splash = host.start(Splash.class);
        assertTrue(Host.read("remote_ini.ini").startsWith("<id_index> = DEFAUT;"));
        assertEquals(splash.getString(R.string.message_non_connecte), ShadowToast.getTextOfLatestToast());
        assertEquals(0, compte(MyService1.class));
        host.await(Niveau1.class, 70); // Splash waits up to 58 s for a real index
        assertEquals("Aucune grille chargée", titre1());
        assertEquals("1", Host.read("compteur_connexions_off.dat"));
        assertTrue(server.requests.isEmpty() && server.stats.isEmpty());

        // Back online, a new start fetches the index, and the first title becomes "Grilles".
        reseau(NetworkInfo.State.CONNECTED);
        host.start(Splash.class);
        assertTrue(host.until(() -> host.current() instanceof Niveau1 && titre1().equals("Grilles"), 30));
        assertTrue(demande("applications_remote_settings/12345.txt"));
    }

    @Test
    public void secondDemarrageSansTelechargementPuisRechargementDepuisOptions() {
        Niveau1 premier = Depart.niveau1(host);
        // Lets the first start's background work finish, so the counts taken next are a stable
        // baseline.
        host.rest(1.5);
        int services = host.servicesRun.size();
        int demandes = server.requests.size();
        host.start(Splash.class);
        assertNotSame(premier, host.await(Niveau1.class, 10));
        // On the second start, the only service that runs is the statistics sender, and neither
        // the index nor a resource is requested again.
        assertTrue(host.servicesRun.subList(services, host.servicesRun.size()).stream()
                .allMatch(s -> s == ServiceEnvoiStats.class));
        assertTrue(server.requests.subList(demandes, server.requests.size()).stream()
                .noneMatch(u -> u.contains("applications_remote_settings") || u.contains("ressources")));

        host.menu("menu_options");
        // The index button in Options restarts Splash, which downloads the index again and records
        // a download time.
        host.click("buttonindex");
        assertTrue(host.current() instanceof Splash);
        assertTrue(host.until(() -> demande("applications_remote_settings/12345.txt")
                && !Host.read("time_last_download_index.txt").equals("0"), 10));
        host.await(Niveau1.class, 15);
    }

    @Test
    public void bannieresTelechargeesUneParUneParDownloadService1() {
        Depart.niveau1(host);
        unParUn("pub/haut.png", "banniere_haut.png", "pub/bas.png",
                () -> Host.userFile("banniere_haut.png").exists() && Host.userFile("banniere_bas.png").exists());
        telecharge("pub/haut.png", "banniere_haut.png");
        telecharge("pub/bas.png", "banniere_bas.png");
        // The request list is the failure message, to show what was asked for.
        assertEquals(server.requests + "", 2, compte(DownloadService1.class));
        assertTrue(host.until(() -> Host.read("downloadservice1_occupation").equals("libre"), 5));
        // a missing banner waits while the lock is taken, then is downloaded again
        Host.write("downloadservice1_occupation", "occupe");
        assertTrue(Host.userFile("banniere_bas.png").delete());
        host.rest(1.5);
        assertEquals(2, compte(DownloadService1.class));
        Host.write("downloadservice1_occupation", "libre");
        assertTrue(host.until(() -> Host.userFile("banniere_bas.png").exists(), 5));
        assertEquals(3, compte(DownloadService1.class));
    }

    @Test
    public void versionGratuiteSansLicence() {
        // Without the pro package, the licence file holds "null", the index keeps the Google
        // banner and the free-version message, an AdView is shown, and the statistics line has no
        // PRO mark.
        Niveau1 n1 = Depart.premierDemarrage(host);
        assertEquals("null", Host.read("pro_version_valide.ini"));
        String index = Host.read("remote_ini.ini");
        assertTrue(index.contains("<type_banniere_tete> = google;") && index.contains("<message_pro> = Version gratuite;"));
        assertFalse(index.contains("aucune") || index.contains("Merci"));
        assertTrue(adView(n1));
        assertTrue(statistique("Apli=12345_INIT_Device:"));
    }

    @Test
    public void versionProAvecLaLicenceInstallee() {
        // Installs a pro package whose Licence activity answers the launcher intent, which is what
        // the start-up looks for.
        String pro = "com.quadevel.motsflechesmelanges.pro";
        PackageInfo paquet = new PackageInfo();
        paquet.packageName = pro;
        paquet.applicationInfo = new ApplicationInfo();
        paquet.applicationInfo.packageName = pro;
        ComponentName licence = new ComponentName(pro, pro + ".Licence");
        shadowOf(host.app.getPackageManager()).installPackage(paquet);
        shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(licence);
        IntentFilter lanceur = new IntentFilter(Intent.ACTION_MAIN);
        lanceur.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(licence, lanceur);

        Niveau1 n1 = Depart.premierDemarrage(host);
        // With that package, the pro key is stored, the banner type becomes "aucune", no AdView is
        // added, and the statistics line carries _PRO_.
        assertEquals(n1.getString(R.string.pro_version_key), Host.read("pro_version_valide.ini"));
        String index = Host.read("remote_ini.ini");
        assertTrue(index.contains("<type_banniere_tete> = aucune;") && index.contains("<message_pro> = Merci pour votre licence !;"));
        assertFalse(index.contains("google") || index.contains("gratuite"));
        assertFalse(adView(n1));
        assertTrue(statistique("Apli=12345_PRO__INIT_Device:"));
    }
}
