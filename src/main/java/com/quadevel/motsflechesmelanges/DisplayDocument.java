/*
 * Shows one image document picked by four identifiers stored in local files, and handles zoom,
 * rotation and refresh of that image. The identifiers form a key suffix used to look up the
 * document's name, note and URL in the cached remote ini text. Time placeholders in the URL are
 * replaced with UTC stamps before use. The image is downloaded into a per-document cache file when
 * the cached copy is older than a configured number of minutes, or when the user refreshes. Each
 * redraw decodes that file, scales it to the current width, rotates it by the saved per-document
 * preference and puts it in the image view. The activity also records usage statistics for a
 * background service and may add a banner ad.
 */
package com.quadevel.motsflechesmelanges;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Keeps the current width and rotation of the displayed document and a lock that stops two
 * downloads of it from running at once.
 */
public class DisplayDocument extends AppCompatActivity {

    private WebView mWebView = null;
    ProgressBar progress;

    ImageButton butzoomplus;
    ImageButton butzoommoins;
    ImageButton butrotplus;
    ImageButton butrotmoins;
    ImageButton butrefresh;

    /**
     * Image view that shows the scaled and rotated bitmap; tapping it repeats the last zoom step.
     */
    ImageView document;

    /**
     * Category, subcategory, zone and document identifiers, read from local request files in
     * onCreate; a missing file gives an empty string.
     */
    String nm_categorie;
    String nm_souscategorie;
    String nm_zone;
    String nm_document;

    /**
     * Key suffix for this document, for example "_cat3_scat1_zone2_doc5" when the four identifiers
     * are 3, 1, 2 and 5. It is appended to remote ini key names and to the names of the cache,
     * timestamp and rotation-preference files.
     */
    String doc_demande;

    /**
     * Target width in pixels of the scaled bitmap. Zoom changes it in steps of 100, and the height
     * follows from the image's aspect ratio.
     */
    int largeur_document = 1000;
    /**
     * Rotation in degrees. The rotate buttons and the saved preference only ever set it to 0, 90,
     * 180 or 270.
     */
    float rotation = 0;
    /**
     * Set just before a download task starts and cleared in onPostExecute. While it is true,
     * Refresh ignores taps.
     */
    boolean blocage_reactualisation = false;

    String nom_doc;
    String note_doc;
    String url_doc;

    /**
     * Either "zoom_plus" or "zoom_moins"; ClickDocument uses it to choose what a tap on the image
     * does.
     */
    String derniere_action_sur_doc = "";
    /**
     * Lazily loaded copy of remote_ini.ini. An empty value means "not loaded yet", so an empty or
     * missing file is read again on every lookup.
     */
    String contenu_brut_fichier_remote_ini = "";

    AdView mAdView;

    /**
     * Creates the banner only once, because later calls see a non-null mAdView. The banner is
     * created only if all three checks pass: the stored pro key is absent, ads are not turned off
     * in the options file, and the remote banner type mentions "google".
     */
    public void Pub() {
        if (mAdView == null) {
            boolean pub_ok = true;
            //tester si la version pro à été installée
            String verif_propro = LectureFichier("pro_version_valide.ini");
            // This is a substring test, so the pro file only needs to contain the key text
            // somewhere.
            if (verif_propro.contains(getString(R.string.pro_version_key).toString())) {
                pub_ok = false;
            }
            //tester si la publicité a été desactivée à partir des options
            if (LectureFichier("status_affichage_pub.ini").contains("nopub")) {
                pub_ok = false;
            }
            //tester si les publicités de Google sont active via le Remote ini
            if (!LectureStringRemoteParametre("type_banniere_tete").contains("google")) {
                pub_ok = false;
            }
            if (pub_ok) {
                mAdView = new AdView(this);
                // A remote id_banniere value overrides the ad unit id from resources; an empty or
                // missing value falls back to the resource.
                if (LectureStringRemoteParametre("id_banniere").isEmpty()){
                    mAdView.setAdUnitId(getString(R.string.banner_ad_unit_id));
                }
                else
                {
                    mAdView.setAdUnitId(LectureStringRemoteParametre("id_banniere"));
                }
                mAdView.setAdSize(AdSize.SMART_BANNER);
                LinearLayout layout = (LinearLayout) findViewById(R.id.admoblayout);
                layout.addView(mAdView);
                // Create the ad request.
                AdRequest adRequest = new AdRequest.Builder().build();
                mAdView.loadAd(adRequest);
            }
        }
    }

    /**
     * Lifecycle calls are passed to the ad view only when Pub actually created one.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mAdView != null) {
            mAdView.resume();
        }
    }
    @Override
    public void onPause() {
        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
    }
    @Override
    public void onDestroy() {
        if (mAdView != null) {
            mAdView.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_display_document);
        // Applies the remote orientation request before the views are set up and any drawing is
        // done.
        SetOrientation();

        //Initialiser la progressBar et la rendre invisible
        progress = (ProgressBar) findViewById(R.id.progress);
        progress.setVisibility(View.INVISIBLE);

        butzoomplus = (ImageButton) findViewById(R.id.butzoomplus);
        butzoomplus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ZoomPlus();
            }
        });
        butzoommoins = (ImageButton) findViewById(R.id.butzoommoins);
        butzoommoins.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ZoomMoins();
            }
        });
        butrotplus = (ImageButton) findViewById(R.id.butrotateD);
        butrotplus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RotationD();
            }
        });
        butrotmoins = (ImageButton) findViewById(R.id.butrotateG);
        butrotmoins.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RotationG();
            }
        });
        butrefresh = (ImageButton) findViewById(R.id.butupdate);
        butrefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Refresh();
            }
        });

        document = (ImageView) findViewById(R.id.dcoument);
        document.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClickDocument();
            }
        });

        nm_categorie = LectureFichier("requette_affichage_categorie");
        nm_souscategorie = LectureFichier("requette_affichage_souscategorie");
        nm_zone = LectureFichier("requette_affichage_zone");
        nm_document = LectureFichier("requette_affichage_document");

        // Every per-document lookup and cache file name below depends on this suffix, so the
        // identifiers must be read first.
        doc_demande = "_cat" + nm_categorie + "_scat" + nm_souscategorie + "_zone" + nm_zone + "_doc" + nm_document;
        // Lookups may use a language-suffixed key instead, when the remote ini contains one (see
        // LectureStringRemoteParametre).
        nom_doc = LectureStringRemoteParametre("nom" + doc_demande);
        note_doc = LectureStringRemoteParametre("note" + doc_demande);
        url_doc = LectureStringRemoteParametre("url" + doc_demande);

        // Replaces the placeholder with the stamp of the previous UTC hour, in the form
        // yyyyMMddHH00.
        if (url_doc.contains("{{HIMAWARI}}")) {
            String himawari = HIMAWARI();
            url_doc = url_doc.replace("{{HIMAWARI}}", himawari);
        }
        if (url_doc.contains("{{SAT24}}")) {
            // Tries offsets 0 to 239 hours. A matched marker is removed, and {{SAT24}} is replaced
            // with the 3-hour slot stamp shifted by that offset. Example: at 10:40 UTC,
            // "x/{{SAT24}}{{H+6}}.jpg" becomes "x/yyyyMMdd1500.jpg", because the slot is 9 and
            // 9+6=15. After the first match the {{SAT24}} placeholder is gone, so later matching
            // markers are only removed.
            if (url_doc.contains("{{H+")) {
                for (int i = 0; i < 240; i++) {
                    String recherche = "{{H+";
                    recherche += String.valueOf(i);
                    recherche += "}}";
                    if (url_doc.contains(recherche)) {
                        url_doc = url_doc.replace(recherche, "");
                        url_doc = url_doc.replace("{{SAT24}}", SAT24(i));
                    }
                }
            }
            // Same as the hourly case, but counted in days: a {{J+2}} marker shifts the slot stamp
            // by 2*24=48 hours.
            if (url_doc.contains("{{J+")) {
                for (int i = 0; i < 100; i++) {
                    String recherche = "{{J+";
                    recherche += String.valueOf(i);
                    recherche += "}}";
                    if (url_doc.contains(recherche)) {
                        url_doc = url_doc.replace(recherche, "");
                        url_doc = url_doc.replace("{{SAT24}}", SAT24(i * 24));
                    }
                }
            }
        }
        // The title shows the note in parentheses only when the remote ini gives a non-empty note.
        if (!note_doc.isEmpty()) {
            setTitle(nom_doc + " (" + note_doc + ")");
        } else {
            setTitle(nom_doc);
        }
        // The debug flag file must contain exactly "debug" to replace the title with the activity
        // name.
        if (LectureFichier("status_debug.ini").contentEquals("debug")) {
            setTitle("DisplayDocument");
        }

        //charger le document
        ChargementDocument(false);
        //afficher l'image
        DessinImage();

        //initialise l'action par défault sur click sur le document
        derniere_action_sur_doc = "zoom_plus";

        //envoi des stats
        EnvoiStats();

        // The ad is set up last, after the title, the document load, the first draw and the
        // statistics send.
        Pub();
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    /**
     * Nothing is recorded or sent when no network is connected. The line is built as
     * "Apli=<volume>_Doc:_<name>_or:<v|h>", written to ligne_parametres_stats, and then the
     * statistics service is started.
     */
    public void EnvoiStats() {
        if (ConnexionOK()) {
            //Ecriture dans le fichier texte qui contiens le nom du dernier document afficher, à placer dans le nom de fichier afin de donnes des statistiques d'utilisations par document
            String parametre = "Apli=" + getString(R.string.num_volume);
            LectureStringRemoteParametre("id_index");
            parametre += "_Doc:";
            // The document name is reduced to letters, digits, '=' and '_' before it goes into the
            // line.
            parametre += "_" + MiseEnFormeStringStats(nom_doc);
            //ajout des preference d'orientation ecran
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int largeur_ecran = metrics.widthPixels;
            int hauteur_ecran = metrics.heightPixels;
            // Orientation comes from the current display metrics: "h" only when the width is
            // strictly greater than the height, so a square screen counts as "v".
            String orientation = "v";
            if (largeur_ecran > hauteur_ecran) {
                orientation = "h";
            }
            parametre += "_or:" + orientation;
            //Mise en forme final pour le lien final
            parametre = parametre.replace("/", "|").replace(" - ", "-").replace(" :", ":").replace(" ", "_");
            //Ecriture en local de la ligne des paramètres
            EcritureFichier("ligne_parametres_stats", parametre);
            //envoi des stats via le service
            startService(new Intent(this, ServiceEnvoiStats.class));
        }
    }

    /**
     * Works in three passes. First, separators are normalised and spaces become '_'. Next, the
     * lowercase French accents listed here are folded to plain letters. Last, any character other
     * than a-z, A-Z, 0-9 or '=' becomes '_'. Example: "Météo / Nord" becomes "Météo_|_Nord", then
     * "Meteo_|_Nord", then "Meteo___Nord". Uppercase accented letters are not folded, so they also
     * become '_'.
     */
    public String MiseEnFormeStringStats(String txt) {
        String ligne = txt;
        ligne = ligne.replace("/", "|").replace(" - ", "-").replace(" :", ":").replace(" ", "_");
        ligne = ligne.replace("é", "e").replace("è", "e").replace("ê", "e");
        ligne = ligne.replace("à", "a").replace("â", "a");
        ligne = ligne.replace("ï", "i").replace("î", "i");
        ligne = ligne.replace("ô", "o").replace("ö", "o");
        ligne = ligne.replace("û", "u").replace("ü", "u").replace("ù", "u");
        ligne = ligne.replace("ç", "c");
        ligne = ligne.replace("°", "o");
        String ret = "";
        for (int i = 0; i < ligne.length(); i++) {
            boolean nochange = false;
            if (ligne.charAt(i) == '=') {
                nochange = true;
            }
            if (ligne.charAt(i) >= 'a' && ligne.charAt(i) <= 'z') {
                nochange = true;
            }
            if (ligne.charAt(i) >= 'A' && ligne.charAt(i) <= 'Z') {
                nochange = true;
            }
            if (ligne.charAt(i) >= '0' && ligne.charAt(i) <= '9') {
                nochange = true;
            }
            if (nochange) {
                ret += ligne.charAt(i);
            } else {
                ret += "_";
            }
        }
        return ret;
    }

    //Temps UTC au entier
    public int GetStrUTCHeure() {
        // Formats the current time with pattern "HH" in GMT and parses it, giving 0 to 23.
        int int_ret = 0;
        DateFormat df = new SimpleDateFormat("HH");
        df.setTimeZone(TimeZone.getTimeZone("gmt"));
        String gmtTime = df.format(new Date());
        if (!gmtTime.isEmpty()) {
            int_ret = Integer.parseInt(gmtTime);
        }
        return int_ret;
    }

    public int GetStrUTCJour() {
        // Current UTC day of month, 1 to 31.
        int int_ret = 0;
        DateFormat df = new SimpleDateFormat("dd");
        df.setTimeZone(TimeZone.getTimeZone("gmt"));
        String gmtTime = df.format(new Date());
        if (!gmtTime.isEmpty()) {
            int_ret = Integer.parseInt(gmtTime);
        }
        return int_ret;
    }

    public int GetStrUTCMois() {
        // Current UTC month, 1 to 12, with January as 1.
        int int_ret = 0;
        DateFormat df = new SimpleDateFormat("MM");
        df.setTimeZone(TimeZone.getTimeZone("gmt"));
        String gmtTime = df.format(new Date());
        if (!gmtTime.isEmpty()) {
            int_ret = Integer.parseInt(gmtTime);
        }
        return int_ret;
    }

    public int GetStrUTCAns() {
        // Current UTC four-digit year.
        int int_ret = 0;
        DateFormat df = new SimpleDateFormat("yyyy");
        df.setTimeZone(TimeZone.getTimeZone("gmt"));
        String gmtTime = df.format(new Date());
        if (!gmtTime.isEmpty()) {
            int_ret = Integer.parseInt(gmtTime);
        }
        return int_ret;
    }

    //horodatage UTC de l'heure précédente au format yyyyMMddHH00
    public String HIMAWARI() {
        // Builds a 12-character stamp for one hour before now. At 14:05 UTC this gives date
        // followed by "1300". At 00:xx UTC the hour wraps to 23, and the date is taken from a UTC
        // calendar moved back one hour, so day, month and year roll back together.
        int ans = GetStrUTCAns();
        int mois = GetStrUTCMois();
        int jour = GetStrUTCJour();
        int heure = GetStrUTCHeure();
        heure--;
        if (heure < 0) {
            heure += 24;
            Calendar veille = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            veille.add(Calendar.HOUR_OF_DAY, -1);
            ans = veille.get(Calendar.YEAR);
            mois = veille.get(Calendar.MONTH) + 1;
            jour = veille.get(Calendar.DAY_OF_MONTH);
        }
        String str_ans = String.valueOf(ans);
        String str_mois = String.valueOf(mois);
        // Month, day and hour are left-padded to two digits so the stamp always has fixed width.
        if (str_mois.length() < 2) {
            str_mois = "0" + str_mois;//2 chiffres
        }
        String str_jour = String.valueOf(jour);
        if (str_jour.length() < 2) {
            str_jour = "0" + str_jour;//2 chiffres
        }
        String str_heure = String.valueOf(heure);
        if (str_heure.length() < 2) {
            str_heure = "0" + str_heure;//2 chiffres
        }
        String ret = str_ans + str_mois + str_jour + str_heure + "00";
        return ret;
    }

    //horodatage UTC arrondi à la tranche de 3 heures, décalé de t_plus heures
    public String SAT24(int t_plus) {
        GetStrUTCAns();
        GetStrUTCMois();
        GetStrUTCJour();
        // Rounds the UTC hour down to the start of its 3-hour slot, which is the same as heure -
        // heure % 3. Example: 10 gives 9 and 23 gives 21.
        int heure = GetStrUTCHeure();
        if ((heure == 0) || (heure == 1) || (heure == 2)) {
            heure = 0;
        }
        if ((heure == 3) || (heure == 4) || (heure == 5)) {
            heure = 3;
        }
        if ((heure == 6) || (heure == 7) || (heure == 8)) {
            heure = 6;
        }
        if ((heure == 9) || (heure == 10) || (heure == 11)) {
            heure = 9;
        }
        if ((heure == 12) || (heure == 13) || (heure == 14)) {
            heure = 12;
        }
        if ((heure == 15) || (heure == 16) || (heure == 17)) {
            heure = 15;
        }
        if ((heure == 18) || (heure == 19) || (heure == 20)) {
            heure = 18;
        }
        if ((heure == 21) || (heure == 22) || (heure == 23)) {
            heure = 21;
        }
        // Starts from now in UTC, sets the hour to 0, then adds the slot hour and t_plus.
        // Calendar.add carries past midnight into the following days and months. Minutes are not
        // reset, but the pattern prints a literal "00" in their place. Example: at 22:15 with
        // t_plus 48, the result is two days later at "2100".
        TimeZone timeZone = TimeZone.getTimeZone("UTC");
        Calendar calendar = Calendar.getInstance(timeZone);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHH00", Locale.US);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.add(Calendar.HOUR, heure);
        calendar.add(Calendar.HOUR, t_plus);
        simpleDateFormat.setTimeZone(timeZone);
        String result = simpleDateFormat.format(calendar.getTime());
        return result;
    }

    public void SetOrientation() {
        // Only the exact values "portrait" and "paysage" force an orientation; any other value
        // leaves the default in place.
        String orientation = LectureStringRemoteParametre("orientation");
        if (orientation.contentEquals("portrait")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        if (orientation.contentEquals("paysage")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_accueil, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        switch (id) {
            // Opens the Options activity from the menu.
            case R.id.menu_options:
                //appelle la vue "Options"
                Intent intent1 = new Intent(this, Options.class);
                startActivity(intent1);
                return true;

            case R.menu.menu_accueil:
                return true;

        }

        return super.onOptionsItemSelected(item);
    }

    /*_______________________________________________________________________________________________
    CHARGEMENT ET AFFICHAGE DU DOCUMENT
    _________________________________________________________________________________________________
    _________________________________________________________________________________________________*/
    private void ChargementDocument(boolean no_cache) {
        //no_cache permets la réactualisation du document
        //si no_cache est à faux, il n'y a re-téléchargement que si le document à été conservé plus de x minutes (paramètre duree_validite_cache.ini)
        if (no_cache) {
            // A forced load needs a connection. When offline, only a non-forced toast is shown,
            // which appears only if help bubbles are enabled.
            if (ConnexionOK()) {
                // The lock and the disabled refresh button are set before the task starts;
                // onPostExecute releases both.
                blocage_reactualisation = true;
                DessinBoutonRefreshDesactive(false);
                progress.setVisibility(View.VISIBLE);
                new DownloadDocument().execute(url_doc);

            } else {
                InfoBulle(getString(R.string.message_non_connecte), false);
            }

        } else {
            // The timestamp file holds the minute count from GetTimeNowMinutes saved after the
            // last successful download. A missing file counts as 0, which makes the cache look
            // very old. Text that is not a number makes parseInt throw.
            String str_time_cache = LectureFichier("time_save_cache_document_" + doc_demande + ".txt");
            int int_time_cache = 0;
            if (!str_time_cache.isEmpty()) {
                int_time_cache = Integer.parseInt(str_time_cache);
            }
            int age_cache = GetTimeNowMinutes() - int_time_cache;
            // Cache lifetime in minutes. Example: saved at minute 1000, now 1030, lifetime 60
            // gives age 30, which is below 60, so the cached image is kept without a download. A
            // missing lifetime file counts as 0, so every non-forced load downloads again.
            String str_param_age_cache = LectureFichier("duree_validite_cache.ini");
            int int_param_age_cache = 0;
            if (!str_param_age_cache.isEmpty()) {
                int_param_age_cache = Integer.parseInt(str_param_age_cache);
            }
            if (age_cache >= int_param_age_cache) {
                if (ConnexionOK()) {
                    blocage_reactualisation = true;
                    DessinBoutonRefreshDesactive(false);
                    progress.setVisibility(View.VISIBLE);
                    new DownloadDocument().execute(url_doc);
                } else {
                    InfoBulle(getString(R.string.message_non_connecte), false);
                }
            }
        }
        // Draws whatever cache file exists right now. A download started above finishes later and
        // redraws from onPostExecute.
        DessinImage();
    }

    /**
     * Redraw pipeline: reload the saved rotation, decode the cache file, scale it to
     * largeur_document, rotate it, and show it. If there is no cache file, or decoding fails, the
     * view keeps its current image.
     */
    private void DessinImage() {
        //rotation
        String str_orientation = LectureFichier("preference_affichage_document_" + doc_demande + ".txt");
        // An empty or unrecognised preference leaves rotation at 0 or at its current value; only
        // the four listed strings change it.
        if (str_orientation.contentEquals("")) {
            rotation = 0;
        }
        if (str_orientation.contentEquals("0")) {
            rotation = 0;
        }
        if (str_orientation.contentEquals("90")) {
            rotation = 90;
        }
        if (str_orientation.contentEquals("180")) {
            rotation = 180;
        }
        if (str_orientation.contentEquals("270")) {
            rotation = 270;
        }
        File dirtest = DisplayDocument.this.getDir("fichiers_utilisateur", Context.MODE_PRIVATE);
        File filetest = new File(dirtest.getAbsolutePath() + File.separator + "cache_document_" + doc_demande + ".tmp");
        if (filetest.exists()) {
            File dir = DisplayDocument.this.getDir("fichiers_utilisateur", Context.MODE_PRIVATE);
            String s = dir.getAbsolutePath() + File.separator + "cache_document_" + doc_demande + ".tmp";
            Bitmap bit = BitmapFactory.decodeFile(s);
            if (bit == null) {
                return;
            }
            //redimensionner
            int rapport = bit.getHeight() * 100 / bit.getWidth();
            Bitmap bit1 = getResizedBitmap(bit, largeur_document, largeur_document * rapport / 100);
            // Null means getResizedBitmap shrank largeur_document through ZoomMoins, and ZoomMoins
            // has already redrawn at the smaller width, so this call just stops.
            if (bit1 == null) {
                return;
            }
            //rotation
            Bitmap bit2 = RotateBitmap(bit1);
            // These are measured after rotation, so at 90 or 270 degrees width and height are
            // swapped compared with the scaled bitmap.
            int largeur = bit2.getWidth();
            int hauteur = bit2.getHeight();
            LinearLayout layoutdoc = (LinearLayout) findViewById(R.id.layoutdoc);
            // The layout minimum uses the unrotated scaled size, not the rotated size.
            layoutdoc.setMinimumWidth(largeur_document);
            layoutdoc.setMinimumHeight(largeur_document * rapport / 100);
            document.setMaxHeight(hauteur);
            document.setMaxWidth(largeur);
            document.setImageBitmap(bit2);
        }
    }

    /**
     * There is no upper limit here. The area cap in getResizedBitmap may undo this step through
     * ZoomMoins. The last action is set after the redraw, so it stays "zoom_plus" even when the
     * step was undone.
     */
    private void ZoomPlus() {
        largeur_document += 100;
        DessinImage();
        derniere_action_sur_doc = "zoom_plus";
    }

    /**
     * Width can only go down by 100 while it stays at or above a floor. In portrait the floor is
     * the screen width; in landscape it is half the screen width. Example: on a 1080x1920 portrait
     * screen, 1180 can go to 1080, but 1080 cannot go to 980. When the step is refused, nothing is
     * redrawn and the last action is left unchanged.
     */
    private void ZoomMoins() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int largeur_ecran = metrics.widthPixels;
        int hauteur_ecran = metrics.heightPixels;
        if (largeur_ecran < hauteur_ecran) {//écran vertical non limité par la hauteur
            if (largeur_document - 100 >= largeur_ecran) {//ne pas descendre en dessous de la largeur de l'écran
                largeur_document -= 100;
                DessinImage();
                derniere_action_sur_doc = "zoom_moins";
            }
        } else {
            if (largeur_document - 100 >= largeur_ecran / 2) {//ne pas descendre en dessous de la moitié largeur de l'écran
                largeur_document -= 100;
                DessinImage();
                derniere_action_sur_doc = "zoom_moins";
            }
        }

    }

    /**
     * Cycles 0, 90, 180, 270, then back to 0. The preference must be saved before DessinImage,
     * because DessinImage reloads rotation from that file and would otherwise restore the old
     * value.
     */
    private void RotationD() {
        rotation += 90;
        if (rotation > 270) {
            rotation = 0;
        }
        EnregistrementPreferenceDocument();
        DessinImage();
    }

    /**
     * Reverse cycle, where 0 goes to 270. It is saved before redrawing for the same reason as in
     * RotationD.
     */
    private void RotationG() {
        rotation -= 90;
        if (rotation < 0) {
            rotation = 270;
        }
        EnregistrementPreferenceDocument();
        DessinImage();
    }

    /**
     * Taps are ignored while a download runs. When offline, the message is forced so it shows even
     * with help bubbles turned off.
     */
    private void Refresh() {
        //empécher le double lancement d'un téléchargement
        if (!blocage_reactualisation) {
            if (!ConnexionOK()) {
                InfoBulle(getString(R.string.message_non_connecte), true);
            } else {
                ChargementDocument(true);
            }
        }
    }

    /**
     * Writes the rotation as one of "0", "90", "180" or "270" to the per-document file that
     * DessinImage reads; any other value is saved as "0".
     */
    private void EnregistrementPreferenceDocument() {
        String str_rotation = "0";
        if (rotation == 0) {
            str_rotation = "0";
        }
        if (rotation == 90) {
            str_rotation = "90";
        }
        if (rotation == 180) {
            str_rotation = "180";
        }
        if (rotation == 270) {
            str_rotation = "270";
        }
        EcritureFichier("preference_affichage_document_" + doc_demande + ".txt", str_rotation);
    }

    /*_______________________________________________________________________________________________
    GESTION DU DOCUMENT VIA L'ECOUTEUR
    _________________________________________________________________________________________________
    _________________________________________________________________________________________________*/
    private void ClickDocument() {
        // A tap repeats the last successful zoom direction, starting with zoom in as set in
        // onCreate.
        if (derniere_action_sur_doc.contentEquals("zoom_plus")) {
            ZoomPlus();
        }
        if (derniere_action_sur_doc.contentEquals("zoom_moins")) {
            ZoomMoins();
        }
    }

    /*_______________________________________________________________________________________________
    LECTURE DE PREFERENCE RANSCRITES DANS LE FICHIER REMOTE INI
    _________________________________________________________________________________________________
    _________________________________________________________________________________________________*/
    private String LectureStringRemoteParametre(String _nm_valeur) {
        /*voici le format attendu du fichier remote.ini :
        <pages> = 6 ;
        <nom_page1> = page1 ;
        */
        String nm_valeur = _nm_valeur;
        // The file is read only while the cached text is still empty.
        if (contenu_brut_fichier_remote_ini.isEmpty()) {
            contenu_brut_fichier_remote_ini = LectureFichier("remote_ini.ini");
        }

        // Prefers a localized entry. For a language string L, if "<key_L> = " exists in the text,
        // that entry is looked up instead of "<key> = ".
        if (contenu_brut_fichier_remote_ini.contains("<" + nm_valeur + "_" + getString(R.string.language) + "> = ")) {
            nm_valeur = nm_valeur + "_" + getString(R.string.language);
        }

        String s = "";
        //si le contenu du fichier est vide, si nom_valeur est vide la retourner le contenu du fichier remote.ini
        if (contenu_brut_fichier_remote_ini.contentEquals("")) {
            s = "";
        } else if (nm_valeur.contentEquals("")) {
            s = contenu_brut_fichier_remote_ini;
        } else {
            // Returns the text between the first "<key> = " and the next ';', with no trimming.
            // For the entry "<nom_page1> = page1 ;" the result is "page1 ", including the trailing
            // space.
            String recherche = "<" + nm_valeur + "> = ";
            if (!contenu_brut_fichier_remote_ini.contains(recherche)) {
                s = "";
            } else {
                int index1 = contenu_brut_fichier_remote_ini.indexOf(recherche, 0) + recherche.length();
                int index2 = contenu_brut_fichier_remote_ini.indexOf(";", index1);
                s = contenu_brut_fichier_remote_ini.substring(index1, index2);
                // LectureFichier joins lines with nothing between them, so {{br}} and {{BR}}
                // markers are how a value gets its line breaks.
                s = s.replace("{{br}}", "\n").replace("{{BR}}", "\n");
            }
        }
        return s;
    }

    /**
     * Returns 0 when the key is missing or its value is not a number that parseInt accepts.
     */
    private int LectureIntRemoteParametreParametre(String nm_valeur) {
        int intvaleur = 0;
        String stringvaleur = LectureStringRemoteParametre(nm_valeur);
        if (!stringvaleur.contentEquals("")) {
            try {
                intvaleur = Integer.parseInt(stringvaleur);
            } catch (Exception ex) {
            }
        }
        return intvaleur;
    }
    /*_______________________________________________________________________________________________
    GESTION DE FICHIERS INTERNES
_________________________________________________________________________________________________*/

    private void EcritureFichier(String nomFichier, String monText) {
        // FileOutputStream without append replaces the whole file each time. Errors are printed
        // and otherwise ignored, so the caller cannot tell that a write failed.
        BufferedWriter fichierSortie = null;
        try {
            //Creation du fichier ecrit dans /data/data/package.name/app_SubDirName
            File dir = DisplayDocument.this.getDir("fichiers_utilisateur", Context.MODE_PRIVATE);
            File newfile = new File(dir.getAbsolutePath() + File.separator + nomFichier);
            //creation du fichier
            newfile.createNewFile();
            //Ecriture du fichier
            fichierSortie = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(newfile)));
            fichierSortie.write(monText);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fichierSortie != null)
                try {
                    fichierSortie.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
    }


    /**
     * Returns the file's lines joined with no separator, so "a\nb" is read as "ab". A missing
     * file, or an error while reading, gives "", because monText is only set after the loop
     * finishes.
     */
    private String LectureFichier(String nomFichier) {

        String monText = "";
        File dir = DisplayDocument.this.getDir("fichiers_utilisateur", Context.MODE_PRIVATE);
        File newfile = new File(dir.getAbsolutePath() + File.separator + nomFichier);
        if (newfile.exists()) {
            BufferedReader fichierEntree = null;
            try {
                fichierEntree = new BufferedReader(new InputStreamReader(
                        new FileInputStream(newfile)));
                StringBuffer studio = new StringBuffer();
                while (true) {
                    //lire lignes
                    String line = fichierEntree.readLine();
                    if (line == null) {
                        break;
                    }
                    studio.append(line);
                }
                monText = studio.toString();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (fichierEntree != null) {
                    try {
                        fichierEntree.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return monText;
    }

    /*_______________________________________________________________________________________________
    MESSAGES ET CONNEXION
    _________________________________________________________________________________________________
    _________________________________________________________________________________________________*/
    private void InfoBulle(String message, boolean force) {
        // The toast appears when the help file contains exactly "oui", or when force is true.
        if (LectureFichier("info_bulles_aide.ini").contentEquals("oui") || force) {
            Toast toast = Toast.makeText(DisplayDocument.this, message, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            TextView v = (TextView) toast.getView().findViewById(android.R.id.message);
            v.setTextColor(Color.YELLOW);
            toast.show();
        }
    }

    /**
     * Shows a modal dialog whose OK button only closes it.
     */
    public void MessageBox(String message, String titre) {
        //Code permettant d'afficher una fenêtre avec le message passé en paramètre
        new AlertDialog.Builder(this)
                .setTitle(titre)
                .setMessage(message)
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                //just close
                            }
                        }
                ).show();
    }

    /**
     * Opens the URL in whatever app handles ACTION_VIEW, or shows a forced offline message.
     */
    public void AccesURL(String url) {
        //teste si le périphérique est connecté
        if (ConnexionOK()) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            Uri u = Uri.parse(url);
            i.setData(u);
            startActivity(i);
        }else{
            InfoBulle(getString(R.string.message_non_connecte), true);
        }
    }

    /**
     * True as soon as any network reported by the connectivity service is in the CONNECTED state;
     * false if none is, or if the service or its list is null.
     */
    public boolean ConnexionOK() {
        ConnectivityManager connectivity = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null) {
                for (int i = 0; i < info.length; i++) {
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * The argument decides the state: true enables the button with the normal icon, false disables
     * it with the greyed icon.
     */
    public void DessinBoutonRefreshDesactive(boolean enabled) {
        if (enabled) {
            //picto bouton "normal"
            butrefresh.setEnabled(true);
            butrefresh.setImageResource(R.drawable.refrech);
        } else {
            //picto bouton "désactivé"
            butrefresh.setEnabled(false);
            butrefresh.setImageResource(R.drawable.refrechdesact);
        }
    }

    /**
     * Whole minutes since the epoch. This fits in an int for thousands of years, and it is the
     * unit shared by the cache timestamp and the cache lifetime.
     */
    public int GetTimeNowMinutes() {
        //Temps actuel en minute
        Long tsnow = System.currentTimeMillis() / 60000;
        int now = tsnow.intValue();
        return now;
    }

    /*_______________________________________________________________________________________________
    GESTION DES IMAGES NATIVE
_________________________________________________________________________________________________*/
    public Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) {
        //determination de la taille de l'écran
        DisplayMetrics metrics = new DisplayMetrics();
        // Caps the requested area at three times the screen area. Example: a 1080x1920 screen
        // gives a cap of 6,220,800 pixels. A request of 3000x2250 (6,750,000 pixels) is over the
        // cap, so ZoomMoins runs. If it really reduced the width, it has already redrawn, so the
        // source is recycled and null is returned. If ZoomMoins refused because the width is at
        // its floor, scaling goes ahead at the requested size.
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int w_ecran = metrics.widthPixels;
        int h_ecran = metrics.heightPixels;
        int s_ecran = w_ecran * h_ecran;
        int s_demande = newWidth * newHeight;
        // A square request is made one pixel shorter, so 500x500 becomes 500x499. The area check
        // above uses the size before this change.
        if (newHeight == newWidth) {
            newHeight = newHeight - 1;
        }
        int width = bm.getWidth();
        int height = bm.getHeight();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        if (s_demande > s_ecran * 3) {//limite à 3 fois la taille de l'écran
            int largeur_avant = largeur_document;
            ZoomMoins();
            if (largeur_document != largeur_avant) {
                bm.recycle();
                return null;
            }
        }
        // create a matrix for the manipulation
        Matrix matrix = new Matrix();
        // resize the bit map
        matrix.postScale(scaleWidth, scaleHeight);
        // recreate the new Bitmap
        Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
        // createBitmap can return the source itself when nothing changes, so the source is
        // recycled only when a new bitmap was made.
        if (resizedBitmap != bm) {
            bm.recycle();
        }
        return resizedBitmap;
    }

    /**
     * Rotates by the current rotation field. At 0 degrees createBitmap can return the same bitmap,
     * so the source is recycled only if a new one was created.
     */
    public Bitmap RotateBitmap(Bitmap bm) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        Matrix matrix = new Matrix();
        // rotate the bit map
        matrix.setRotate(rotation);
        // recreate the new Bitmap
        Bitmap rotateBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
        if (rotateBitmap != bm) {
            bm.recycle();
        }
        return rotateBitmap;
    }

    /**
     * Draws the fixed red text "essai texte" at size 40, near the top-left, directly onto the
     * given bitmap and returns it. The Canvas needs a mutable bitmap.
     */
    public Bitmap DessinTexteSurBitmap(Bitmap bm) {
        String txt = "essai texte";
        Bitmap bitmap = bm;
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawBitmap(bm, 0, 0, paint);
        TextPaint textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(40);
        textPaint.setColor(Color.RED);
        canvas.drawText(txt, 30, 30, textPaint);
        return bitmap;
    }

    /**
     * Scales both axes by a fixed factor of 20 and always recycles the input bitmap.
     */
    public Bitmap ZoomBitmap(Bitmap bm, int pourcentscale) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        float scaleWidth = 20;
        float scaleHeight = 20;
        // create a matrix for the manipulation
        Matrix matrix = new Matrix();
        // resize the bit map
        matrix.postScale(scaleWidth, scaleHeight);
        // recreate the new Bitmap
        Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
        bm.recycle();
        return resizedBitmap;
    }

    /*_______________________________________________________________________________________________
    GESTION DES DOWNLOAD
_________________________________________________________________________________________________*/
    final Handler handlerTimerDownload = new Handler();

    /**
     * Runs OnTimerDownload on a Timer thread. A repeat of 0 means a single run after time_initial
     * milliseconds; otherwise it repeats every time_repet milliseconds.
     */
    public void StartTimerDownload(long time_initial, long time_repet) {
        //variables globales du timer
        Timer myTimer = new Timer();
        if (time_repet == 0) {
            myTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    OnTimerDownload();
                }
            }, time_initial);
        } else {
            myTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    OnTimerDownload();
                }
            }, time_initial, time_repet);
        }
    }

    private void OnTimerDownload() {//à personnaliser au besoin
        // The timer thread posts to a Handler created along with the activity, so the download
        // start runs on that Handler's thread and not on the timer thread.
        handlerTimerDownload.post(new Runnable() {
            @Override
            public void run() {
                TelechargementFichiersGraphiques();
            }
        });
    }

    /**
     * Requests the top and bottom banner files named in the remote ini, without overwriting
     * existing files.
     */
    public void TelechargementFichiersGraphiques() {//télécharge les fichiers graphiques si, et seulement si, ils n'existent pas
        DownloadFile(LectureStringRemoteParametre("banniere_sup_url"), LectureStringRemoteParametre("banniere_sup_fichier"), false);
        DownloadFile(LectureStringRemoteParametre("banniere_inf_url"), LectureStringRemoteParametre("banniere_inf_fichier"), false);
    }

    /**
     * Needs both a URL and a file name. A download is requested only when the file is absent, or
     * when force is true.
     */
    public void DownloadFile(String url_to_download, String nm_fich, boolean force) {//force permet d'écraser le fichier du même nom en local
        if (!url_to_download.isEmpty()) {//définie si le fichier possède une url en remote .ini
            if (!nm_fich.isEmpty()) {//définie si le fichier possède un nom en remote .ini
                File dirtest = DisplayDocument.this.getDir("fichiers_utilisateur", Context.MODE_PRIVATE);
                File filetest = new File(dirtest.getAbsolutePath() + File.separator + nm_fich);

                if (!filetest.exists() || force) {//si le fichier n'existe pas, ou si la forçe et activé
                    // The occupation file works as a busy flag. Only the exact value "libre" lets
                    // this call mark it "occupe" and write the URL and file name before starting
                    // DownloadService1. A missing file or any other value skips the request.
                    if (LectureFichier("downloadservice1_occupation").contentEquals("libre")) {
                        EcritureFichier("downloadservice1_occupation", "occupe");
                        EcritureFichier("downloadservice1_url_to_download", url_to_download);
                        EcritureFichier("downloadservice1_nm_fichier", nm_fich);
                        //lancement du service de téléchargement
                        startService(new Intent(this, DownloadService1.class));
                    }
                }
            }
        }
    }
    /*_______________________________________________________________________________________________
    GESTION DES SERVICES
_________________________________________________________________________________________________*/

    public void EnvoiEnregistrement(String enregistrement) {
        // Builds "Apli=<volume>_<enregistrement>". An empty argument gives "_niveau4" instead.
        if (ConnexionOK()) {
            String parametre = "Apli=" + getString(R.string.num_volume);
            String page = "_" + enregistrement;
            if (!page.contentEquals("_")) {
                parametre += page;
            } else {
                parametre += "_niveau4";
            }
            //Mise en forme final pour le lien final
            parametre = parametre.replace("/", "|").replace(" - ", "-").replace(" :", ":").replace(" ", "_").replace("é", "e").replace("è", "e").replace("à", "a");
            //si la ligne est différente de la dernière existant déjà
            if (!LectureFichier("ligne_parametres_stats").contentEquals(parametre)) {
                //Ecriture en local de la ligne des paramètres
                EcritureFichier("ligne_parametres_stats", parametre);
                //envoi des stats via le service
                startService(new Intent(this, ServiceEnvoiStats.class));
            }
        }
    }

    /**
     * Returns 0 for null or text that is not a number, because parseInt reports both with
     * NumberFormatException.
     */
    public int ConvertStringToInt(String str) {
        int myNum = 0;
        try {
            myNum = Integer.parseInt(str);
        } catch (NumberFormatException nfe) {
        }
        return myNum;
    }
    /*_______________________________________________________________________________________________
    DOWNLOAD DOCUMENT
    _________________________________________________________________________________________________
    _________________________________________________________________________________________________*/
    class DownloadDocument extends AsyncTask<String, String, String> {

        /**
         * Avant de démarrer la tâche de fond
         * Afficher le message de démarrage du téléchargement
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown only when help bubbles are enabled.
            InfoBulle(getString(R.string.demarrage_telechargement), false);
        }

        /**
         * Téléchargement
         */
        @Override
        protected String doInBackground(String... f_url) {
            int count;
            InputStream input = null;
            OutputStream output = null;
            try {
                // Runs off the UI thread and streams the URL's bytes straight into this document's
                // cache file, overwriting it.
                URL url = new URL(f_url[0]);
                URLConnection conection = url.openConnection();
                conection.connect();
                // getting file length
                int lenghtOfFile = conection.getContentLength();
                // input stream to read file - with 8k buffer
                input = new BufferedInputStream(url.openStream(), 8192);
                File dir = getDir("fichiers_utilisateur", Context.MODE_PRIVATE);// MODE_PRIVATE : les autres applications ne peuvent pas lire/écrire dans les données de l'appli
                // Output stream to write file
                output = new FileOutputStream(dir.getAbsolutePath() + File.separator + "cache_document_" + doc_demande + ".tmp");
                byte data[] = new byte[1024];
                long total = 0;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // Progress is published as a whole percentage, for example "25" after 512 of
                    // 2048 bytes.
                    publishProgress("" + (int) ((total * 100) / lenghtOfFile));
                    // writing data to file
                    output.write(data, 0, count);
                }
                // flushing output
                output.flush();
                // closing streams
                output.close();
                input.close();
                // Success returns the URL. Any exception ends in the null return below, and
                // onPostExecute uses that null to skip the timestamp.
                return f_url[0];
            } catch (Exception e) {
                Log.e("Error: ", String.valueOf(e.getMessage()));
            } finally {
                // After a successful download these closes run a second time; closing an already
                // closed stream has no effect.
                try {
                    if (output != null) output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    if (input != null) input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        /**
         * Téléchargement terminèe
         **/
        @Override
        protected void onPostExecute(String file_url) {
            //chemins d'accès aux fichiers originaux
            File dir = DisplayDocument.this.getDir("fichiers_utilisateur", Context.MODE_PRIVATE);
            String s = dir.getAbsolutePath() + File.separator + "cache_document_" + doc_demande + ".tmp";
            //charger le document
            DessinImage();
            //libéré le fait de pouvoir rafraichir le document
            blocage_reactualisation = false;
            // Runs on the UI thread whether the download succeeded or not. It redraws, unlocks
            // refresh and hides the progress bar.
            DessinBoutonRefreshDesactive(true);
            //arreter le rafraichissement graphique progress
            progress.setVisibility(View.INVISIBLE);
            //sauvegarde de la date de téléchargement
            if (file_url != null) {
                // The timestamp is saved only on success, so after a failure the next non-forced
                // load sees the old age and tries again.
                EcritureFichier("time_save_cache_document_" + doc_demande + ".txt", String.valueOf(GetTimeNowMinutes()));
            }
        }
    }

}
