/*
 * Shows one image document full screen, with zoom, rotation and refresh controls, a stats ping and
 * an optional ad banner. The document's name, note and URL are read from files in the private
 * "fichiers_utilisateur" directory, and those files double as a key/value store for every setting
 * and cache entry used here. The URL is turned into a key, doc_demande. That key names the cached
 * image, its download timestamp and its saved rotation. ChargementDocument decides whether to
 * start a DownloadDocument task, and DessinImage redraws from the cached file scaled to
 * largeur_document and turned by rotation. The zoom, rotate and refresh buttons change that state
 * and call DessinImage again.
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
import java.util.Timer;
import java.util.TimerTask;

/**
 * Keeps the view references, the current display width and angle, and a refresh lock. File-backed
 * settings are not held in fields but reread through LectureFichier each time they are needed.
 */
public class DisplayDocument2 extends AppCompatActivity {

    ProgressBar progress;
    ImageButton butzoomplus;
    ImageButton butzoommoins;
    ImageButton butrotmoins;
    ImageButton butrotplus;
    ImageButton butrefresh;
    ImageView document;

    String nm_categorie;
    String nm_souscategorie;
    String nm_zone;
    String nm_document;
    String note_doc;
    String nom_doc;
    String url_doc;

    private WebView mWebView = null;

    /**
     * Target width in pixels of the scaled image, before rotation. It starts at 1000 and moves in
     * steps of 100 through ZoomPlus and ZoomMoins, within bounds tied to the screen width.
     */
    int largeur_document = 1000;
    /**
     * Angle in degrees. The rotation methods and DessinImage keep it at 0, 90, 180 or 270.
     */
    float rotation = 0;
    /**
     * True while a DownloadDocument task runs. Refresh ignores taps until onPostExecute sets it
     * back to false.
     */
    boolean blocage_reactualisation = false;


    /**
     * Last zoom direction, which ClickDocument replays when the image is tapped. onCreate sets it
     * to "zoom_plus", so the first tap zooms in.
     */
    String derniere_action_sur_doc = "";
    /**
     * Raw text of remote_ini.ini, loaded on first use by LectureStringRemoteParametre. While it is
     * empty, the file is read again on every call.
     */
    String contenu_brut_fichier_remote_ini = "";
    AdView mAdView;

    /**
     * Cache key for the current document. It keeps this placeholder when no URL file exists, so
     * every opening without a URL shares the same cache, timestamp and rotation files.
     */
    String doc_demande = "xxxxxxx";


    /**
     * Adds the banner at most once, because of the null check. All three tests must pass: the pro
     * key must be absent from pro_version_valide.ini, "nopub" absent from
     * status_affichage_pub.ini, and the remote type_banniere_tete value must contain "google".
     */
    public void Pub() {
        if (mAdView == null) {
            boolean pub_ok = true;
            String str_status_version = LectureFichier("pro_version_valide.ini");
            if (str_status_version.contains(getString(R.string.pro_version_key).toString())) { pub_ok = false; }
            String str_status_affiche_pub = LectureFichier("status_affichage_pub.ini");
            if (str_status_affiche_pub.contains("nopub")) { pub_ok = false; }
            String str_status_parametre = LectureStringRemoteParametre("type_banniere_tete");
            if (!str_status_parametre.contains("google")) { pub_ok = false; }
            if (pub_ok) {
                // Create the banner, add it to the layout and load a request.
                mAdView = new AdView(this);
                // A non-empty remote id_banniere value takes precedence over the ad unit id in the
                // string resources.
                if (LectureStringRemoteParametre("id_banniere").isEmpty()) {
                    mAdView.setAdUnitId(getString(R.string.banner_ad_unit_id));
                } else {
                    mAdView.setAdUnitId(LectureStringRemoteParametre("id_banniere"));
                }
                mAdView.setAdSize(AdSize.SMART_BANNER);
                LinearLayout layout = (LinearLayout)findViewById(R.id.admoblayout);
                layout.addView(mAdView);
                AdRequest adRequest = new AdRequest.Builder().build();
                mAdView.loadAd(adRequest);
            }
        }
    }

    /**
     * mAdView stays null when Pub declined to create a banner, so every lifecycle forward checks
     * for null first.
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
        // The banner is paused before the activity's own pause runs.
        if (mAdView != null) {
                   mAdView.pause();
        }
        super.onPause();
            }

    @Override
    public void onDestroy() {
        // The banner is destroyed before super.onDestroy so it is released while the activity is
        // still valid.
        if (mAdView != null) {
                   mAdView.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views must be bound before ChargementDocument runs, because it touches progress and
        // butrefresh.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_display_document2);

        // The requested orientation is applied before any drawing, since the zoom bounds depend on
        // the screen width and height.
        SetOrientation();

        progress = (ProgressBar) findViewById(R.id.progress);
        progress.setVisibility(View.INVISIBLE);

        butzoomplus = (ImageButton) findViewById(R.id.butzoomplus);
        butzoomplus.setOnClickListener(new ImageButton.OnClickListener() {
            public void onClick(View v) {
                ZoomPlus();
            }
        });

        butzoommoins = (ImageButton) findViewById(R.id.butzoommoins);
        butzoommoins.setOnClickListener(new ImageButton.OnClickListener() {
            public void onClick(View v) {
                ZoomMoins();
            }
        });

        butrotplus = (ImageButton) findViewById(R.id.butrotateD);
        butrotplus.setOnClickListener(new ImageButton.OnClickListener() {
            public void onClick(View v) {
                RotationD();
            }
        });

        butrotmoins = (ImageButton) findViewById(R.id.butrotateG);
        butrotmoins.setOnClickListener(new ImageButton.OnClickListener() {
            public void onClick(View v) {
                RotationG();
            }
        });

        butrefresh = (ImageButton) findViewById(R.id.butupdate);
        butrefresh.setOnClickListener(new ImageButton.OnClickListener() {
            public void onClick(View v) {
                Refresh();
            }
        });

        document = (ImageView) findViewById(R.id.dcoument);
        document.setOnClickListener(new ImageView.OnClickListener() {
            public void onClick(View v) {
                ClickDocument();
            }
        });

        // These request files are read as they are found. A missing file yields an empty string,
        // which gives an empty title and leaves doc_demande at its placeholder.
        nom_doc = LectureFichier("requette_affichage_nom_doc");
        note_doc = LectureFichier("requette_affichage_note_doc");
        url_doc = LectureFichier("requette_affichage_url_doc");

        if (!url_doc.isEmpty()) { doc_demande = GetNmTempFromUrl(url_doc); }

        if (!note_doc.isEmpty()) {
            setTitle(nom_doc + " (" + note_doc + ")");
        } else {
            setTitle(nom_doc);
        }

        String status_debug = LectureFichier("status_debug.ini");
        // In debug mode the document title is replaced by the class name.
        if (status_debug.contentEquals("debug")) {
            setTitle("DisplayDocument2");
        }

        // false means a cached copy is kept if it is young enough. The DessinImage call that
        // follows draws a second time, since ChargementDocument already ends with one.
        ChargementDocument(false);
        DessinImage();
        derniere_action_sur_doc = "zoom_plus";

        EnvoiStats();
        Pub();

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Builds "Apli=<volume>_Doc:_<name>_or:<h|v>", stores it in ligne_parametres_stats and starts
     * ServiceEnvoiStats. The intent carries no extras, so the file is how the line is handed over.
     * Nothing happens without a connection.
     */
    public void EnvoiStats(){
        if (ConnexionOK()) {
            String parametre = "Apli=" + getString(R.string.num_volume);
            LectureStringRemoteParametre("id_index");
            parametre = parametre + "_Doc:";
            parametre = parametre + "_" + MiseEnFormeStringStats(nom_doc);
            DisplayMetrics displaymetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            int largeur_ecran = displaymetrics.widthPixels;
            int hauteur_ecran = displaymetrics.heightPixels;
            String orientation;
            // The orientation letter comes from the current pixel size of the display, not from
            // the orientation requested in SetOrientation.
            if(largeur_ecran>hauteur_ecran) { orientation = "h"; } else { orientation = "v"; }
            parametre = parametre + "_or:" + orientation;
            parametre = parametre.replace("/", "|");
            parametre = parametre.replace(" - ", "-");
            parametre = parametre.replace(" :", ":");
            parametre = parametre.replace(" ", "_");
            EcritureFichier ("ligne_parametres_stats", parametre);
            Intent telecharger_fichiers = new Intent(this, ServiceEnvoiStats.class);
            startService(telecharger_fichiers);
        }
    }

    /**
     * Maps the listed lowercase French accented letters and the degree sign to ASCII, then turns
     * every character that is not an ASCII letter, digit or '=' into '_'. Example: "Niveau 2 -
     * été" becomes "Niveau 2-été", then "Niveau_2-ete", then "Niveau_2_ete". Uppercase accented
     * letters have no mapping and become '_'.
     */
    public String MiseEnFormeStringStats(String txt){
        String ligne = txt;
        ligne = ligne.replace("/", "|");
        ligne = ligne.replace(" - ", "-");
        ligne = ligne.replace(" :", ":");
        ligne = ligne.replace(" ", "_");
        ligne = ligne.replace("é", "e");
        ligne = ligne.replace("è", "e");
        ligne = ligne.replace("ê", "e");
        ligne = ligne.replace("à", "a");
        ligne = ligne.replace("â", "a");
        ligne = ligne.replace("ï", "i");
        ligne = ligne.replace("î", "i");
        ligne = ligne.replace("ô", "o");
        ligne = ligne.replace("ö", "o");
        ligne = ligne.replace("û", "u");
        ligne = ligne.replace("ü", "u");
        ligne = ligne.replace("ù", "u");
        ligne = ligne.replace("ç", "c");
        ligne = ligne.replace("°", "o");
        String ret = "";
        // Filtering character by character: anything left outside a-z, A-Z, 0-9 and '=' becomes
        // '_'.
        for(int c=0;c<ligne.length();c++){

            boolean nochange = false;
            if( ligne.charAt(c)=='=') {nochange=true;}
            if( ligne.charAt(c)>='a' && ligne.charAt(c)<='z') {nochange=true;}
            if( ligne.charAt(c)>='A' && ligne.charAt(c)<='Z') {nochange=true;}
            if( ligne.charAt(c)>='0' && ligne.charAt(c)<='9') {nochange=true;}
            if( nochange ) {ret = ret + ligne.charAt(c);} else {ret=ret+"_";}
        }
        return ret;
    }

    public String GetNmTempFromUrl(String url) {
        String ret = url;
        ret=ret.replace("http://", "_");
        ret=ret.replace(".", "_");
        ret=ret.replace("+", "_");
        ret=ret.replace("-", "_");
        ret=ret.replace("\\", "_");
        ret=ret.replace("/", "_");
        ret=ret.replace(":", "_");
        ret=ret.replace("*", "_");
        ret=ret.replace("?", "_");
        ret=ret.replace("\"", "_");
        ret=ret.replace("<", "_");
        ret=ret.replace(">", "_");
        ret=ret.replace("|", "_");
        ret=ret.replace("#", "_");
        ret=ret.replace("£", "_");
        ret=ret.replace("$", "_");
        ret=ret.replace("[", "_");
        ret=ret.replace("]", "_");
        ret=ret.replace("(", "_");
        ret=ret.replace(")", "_");
        ret=ret.replace("{", "_");
        ret=ret.replace("}", "_");
        ret=ret.replace("&", "_");
        ret=ret.replace("%", "_");
        ret=ret.replace("~", "_");
        ret=ret.replace("!", "_");
        ret=ret.replace(";", "_");
        return ret;
    }

    public void SetOrientation() {
        // Only "portrait" and "paysage" change the orientation. Any other value, including an
        // empty one, leaves the system default.
        String orientation=LectureStringRemoteParametre("orientation");
        if (orientation.contentEquals("portrait")) { setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); }
        if (orientation.contentEquals("paysage")) { setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); }
    }

    //gestion du menu actionbar

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_accueil, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Options entry opens the settings screen. Unhandled items go to the superclass, whose
        // result is returned.
        boolean retour = true;
        switch (item.getItemId()) {


            case R.id.menu_options:
                Intent intent1 = new Intent(this, Options.class);
                startActivity (intent1);
                break;

            case R.menu.menu_accueil:
                break;
            default:
                retour = super.onOptionsItemSelected(item);
                break;
        }
        return retour;
    }

    //gestion du document

    private void ChargementDocument(boolean no_cache) {
            // true forces a download, which is the refresh path. false uses the cache unless it is
            // too old.
            if (no_cache) {
                if (ConnexionOK()) {
                    // The refresh button is locked and the spinner shown before the task starts,
                    // and onPostExecute undoes both. Without the lock, repeated taps could start
                    // overlapping downloads into the same file.
                    blocage_reactualisation = true;
                    DessinBoutonRefreshDesactive(false);
                    progress.setVisibility(View.VISIBLE);
                    new DownloadDocument().execute(url_doc);
                } else {
                    InfoBulle(getString(R.string.message_non_connecte), false);
                }
            } else {
                // The timestamp is in minutes since the epoch. A missing file counts as 0, which
                // makes the age huge and forces a download.
                String str_time_cache = LectureFichier("time_save_cache_document_" + doc_demande + ".txt");
                int int_time_cache = 0;
                if (!str_time_cache.isEmpty()) { int_time_cache = Integer.parseInt(str_time_cache); }
                int age_cache = GetTimeNowMinutes() - int_time_cache;
                String str_param_age_cache = LectureFichier("duree_validite_cache.ini");
                int int_param_age_cache = 0;
                // A missing validity file counts as 0, so with a connection every opening
                // downloads again, since the age is always at least 0. Example: saved 1000, now
                // 1030, validity 60 gives age 30, which is less than 60, so the cache is kept.
                if (!str_param_age_cache.isEmpty()) { int_param_age_cache = Integer.parseInt(str_param_age_cache); }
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
        // Draws whatever is cached right away. When the asynchronous download finishes,
        // onPostExecute redraws with the new file.
        DessinImage();
    }

    private void DessinImage() {
        // Reloads the saved angle on every redraw. An unrecognized value leaves the current
        // rotation unchanged.
        String str_orientation = LectureFichier("preference_affichage_document_" + doc_demande + ".txt");
        if(str_orientation.contentEquals("")) {rotation = 0;}
        if(str_orientation.contentEquals("0")) {rotation = 0;}
        if(str_orientation.contentEquals("90")) {rotation = 90;}
        if(str_orientation.contentEquals("180")) {rotation = 180;}
        if(str_orientation.contentEquals("270")) {rotation = 270;}
        File dirtest = getDir("fichiers_utilisateur", Context.MODE_PRIVATE);
        File filetest = new File(dirtest.getAbsolutePath() + File.separator + "cache_document_" + doc_demande + ".tmp");
        // With no cached file yet, the current image stays as it is.
        if (filetest.exists()) {
            File dir = getDir("fichiers_utilisateur", Context.MODE_PRIVATE);
            Bitmap bit = BitmapFactory.decodeFile(dir.getAbsolutePath() + File.separator + "cache_document_" + doc_demande + ".tmp");
            // A file that cannot be decoded as a bitmap leaves the view untouched.
            if (bit == null) { return; }
            // Aspect ratio as a truncated integer percentage. Example: an 800x1200 image gives
            // 150, so a width of 1000 asks for a height of 1500. A 1000x1333 image gives 133 and
            // loses the fraction.
            int rapport = bit.getHeight() * 100 / bit.getWidth();
            Bitmap bit1 = getResizedBitmap(bit, largeur_document, largeur_document * rapport / 100);
            // getResizedBitmap returns null after it has already zoomed out, and ZoomMoins redraws
            // by itself, so stopping here avoids drawing twice.
            if (bit1 == null) { return; }
            Bitmap bit2 = RotateBitmap(bit1);
            int largeur = bit2.getWidth();
            int hauteur = bit2.getHeight();
            LinearLayout layoutdoc = (LinearLayout) findViewById(R.id.layoutdoc);
            // The layout minimums use the unrotated size, while the ImageView limits below use the
            // rotated bitmap, whose width and height are swapped at 90 and 270.
            layoutdoc.setMinimumWidth(largeur_document);
            layoutdoc.setMinimumHeight(largeur_document * rapport / 100);
            document.setMaxHeight(hauteur);
            document.setMaxWidth(largeur);
            document.setImageBitmap(bit2);
        }
    }

    private void ZoomPlus() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int largeur_ecran = displaymetrics.widthPixels;
        int hauteur_ecran = displaymetrics.heightPixels;
        boolean test_ok;
        // In portrait the width may grow to 4 screen widths, in landscape to 2. Example: on a 1080
        // px portrait screen the maximum is 4320.
        if (largeur_ecran < hauteur_ecran) {
            if (largeur_document + 100 <= largeur_ecran * 4) {test_ok = true;} else {test_ok = false;}
        } else {
            if (largeur_document + 100 <= largeur_ecran * 2) {test_ok = true;} else {test_ok = false;}
        }
        if (test_ok) {
            largeur_document = largeur_document + 100;
            DessinImage();
            // Set after DessinImage, so it overrides a "zoom_moins" written by a ZoomMoins call
            // made inside getResizedBitmap.
            derniere_action_sur_doc = "zoom_plus";
        }
    }
    private void ZoomMoins() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int largeur_ecran = displaymetrics.widthPixels;
        int hauteur_ecran = displaymetrics.heightPixels;
        boolean test_ok;
        // The lower bound is one screen width in portrait and half a screen width in landscape.
        // Example: on a 1080 px portrait screen, 1000 - 100 = 900 is below 1080, so zooming out
        // from the starting width is refused.
        if (largeur_ecran < hauteur_ecran) {
            if (largeur_document - 100 >= largeur_ecran) {test_ok = true;} else {test_ok = false;}
        } else {
            if (largeur_document - 100 >= largeur_ecran / 2) {test_ok = true;} else {test_ok = false;}
        }
        if (test_ok) {
            largeur_document = largeur_document - 100;
            DessinImage();
            derniere_action_sur_doc = "zoom_moins";
        }
    }

    private void RotationD() {
        // Cycles 0, 90, 180, 270, then back to 0.
        rotation = rotation + 90;
        if (rotation > 270) { rotation = 0; }
        // Saved before the redraw because DessinImage reloads the angle from this file; in the
        // other order the old angle would come back.
        EnregistrementPreferenceDocument();
        DessinImage();
    }

    private void RotationG() {
        rotation = rotation - 90;
        // Going below 0 wraps to 270, keeping the angle within the four allowed values.
        if (rotation < 0) { rotation = 270; }
        EnregistrementPreferenceDocument();
        DessinImage();
    }

    private void Refresh() {
        // Taps are ignored during a download. The offline message is forced even when help
        // tooltips are turned off.
        if (!blocage_reactualisation) {
            if (!ConnexionOK()) {
                InfoBulle(getString(R.string.message_non_connecte), true);
            } else {
                ChargementDocument(true);
            }
        }
    }

    private void EnregistrementPreferenceDocument() {
        // Any rotation other than the four right angles is stored as "0".
        String str_rotation = "0";
        if(rotation==0) {str_rotation = "0";}
        if(rotation==90) {str_rotation = "90";}
        if(rotation==180) {str_rotation = "180";}
        if(rotation==270) {str_rotation = "270";}
        EcritureFichier("preference_affichage_document_" + doc_demande + ".txt",str_rotation);
    }

    private void ClickDocument() {
        // Repeats the last zoom direction. An empty or other value does nothing.
        if (derniere_action_sur_doc.contentEquals("zoom_plus")) {ZoomPlus();}
        if (derniere_action_sur_doc.contentEquals("zoom_moins")) {ZoomMoins();}
    }

    /**
     * Looks up "<name> = value;" in the raw remote_ini.ini text and returns the text up to the
     * next ';'. A language-suffixed key "<name_lang> = " is preferred when present. An empty name
     * returns the whole content, and a missing key or file returns "". Example: "<orientation> =
     * portrait;" gives "portrait".
     */
    private String LectureStringRemoteParametre(String nm_valeur_demande) {
        String nm_valeur = nm_valeur_demande;
        String retour = "";
        if (contenu_brut_fichier_remote_ini.isEmpty()) {
            contenu_brut_fichier_remote_ini = LectureFichier("remote_ini.ini");
        }
        // The exact "<name_lang> = " pattern, including the spaces around '=', is what the lookup
        // matches, so entries formatted differently are not found.
        if (contenu_brut_fichier_remote_ini.contains("<" + nm_valeur + "_" + getString(R.string.language) + "> = ")) {nm_valeur = nm_valeur + "_" + getString(R.string.language);}
        if (contenu_brut_fichier_remote_ini.contentEquals("")) {
            retour = "";
        } else if (nm_valeur.contentEquals("")) {
            retour = contenu_brut_fichier_remote_ini;
        } else {
            String recherche = "<" + nm_valeur + "> = ";
            if (!contenu_brut_fichier_remote_ini.contains(recherche)) {
                retour = "";
            } else {
                int index1 = contenu_brut_fichier_remote_ini.indexOf(recherche, 0) + recherche.length();
                int index2 = contenu_brut_fichier_remote_ini.indexOf(";", index1);
                retour = contenu_brut_fichier_remote_ini.substring(index1, index2);
                // "{{br}}" and "{{BR}}" stand for line breaks, which LectureFichier drops when it
                // reads the file.
                retour = retour.replace("{{br}}","\n");
                retour = retour.replace("{{BR}}","\n");
            }
        }
        return retour;
    }

    /**
     * Returns 0 when the parameter is missing, empty or not an integer.
     */
    private int LectureIntRemoteParametreParametre(String nm_valeur) {
        int intvaleur = 0;
        String stringvaleur = LectureStringRemoteParametre(nm_valeur);
        if(!stringvaleur.contentEquals("")) {
            try {
                intvaleur = Integer.parseInt(stringvaleur);
            } catch (Exception e) {
            }
        }
        return intvaleur;
    }

    /**
     * Replaces the whole file content, since the stream is opened without append, using the
     * platform default charset. Errors are only printed, so callers cannot tell a write failed.
     */
    private void EcritureFichier (String nomFichier, String monText) {
        BufferedWriter sortie = null;
        try {
            File dir = getDir("fichiers_utilisateur", Context.MODE_PRIVATE);
            File newfile = new File( dir.getAbsolutePath() + File.separator + nomFichier );
            newfile.createNewFile();
            sortie = new BufferedWriter( new OutputStreamWriter( new FileOutputStream(newfile) ) );
            sortie.write(monText);
        } catch (Exception e){
            e.printStackTrace();
        } finally {
            if(sortie!=null) { try { sortie.close(); } catch (IOException e) { e.printStackTrace(); } }
        }
    }

    /**
     * Returns "" when the file is missing or unreadable. Lines are joined with no separator, so
     * line breaks never reach callers, and the key/value parsing above relies on ';' instead.
     */
    private String LectureFichier (String nomFichier) {
        String monText = "";
        File dir = getDir("fichiers_utilisateur", Context.MODE_PRIVATE);
        File newfile = new File( dir.getAbsolutePath() + File.separator + nomFichier );
        if (newfile.exists()) {
            BufferedReader entree = null;
            try {
                entree = new BufferedReader( new InputStreamReader( new FileInputStream( newfile ) ) );
                StringBuffer buffer = new StringBuffer();
                String line;
                while ((line = entree.readLine()) != null) {
                    buffer.append(line);
                }
                monText = buffer.toString();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (entree != null) {
                    try {
                        entree.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return monText;
    }

    private void InfoBulle(String message, boolean force) {
        // Shown only when info_bulles_aide.ini holds exactly "oui", or when force is true. The
        // toast is long, centered and uses yellow text.
        if (LectureFichier("info_bulles_aide.ini").contentEquals("oui") || force) {
            Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            TextView v = (TextView) toast.getView().findViewById(android.R.id.message);
            v.setTextColor(Color.YELLOW);
            toast.show();
        }
    }

    public void MessageBox(String message, String titre) {
        // A simple dialog whose single OK button only dismisses it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog alertDialog = builder.setTitle(titre).setMessage(message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show();
    }

    public void AccesURL (String url) {
        // Hands the URL to whatever external app handles ACTION_VIEW. When offline it shows a
        // forced message instead.
        if (ConnexionOK()) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            Uri u = Uri.parse(url);
            i.setData(u);
            startActivity(i); //démarre une nouvelle instance du navigateur
        } else {
            InfoBulle(getString(R.string.message_non_connecte), true);
        }

    }

    /**
     * True as soon as any network reported by the system is in the CONNECTED state, false
     * otherwise or when the service is unavailable.
     */
    public boolean ConnexionOK() {
        ConnectivityManager conMgr = (ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if(conMgr!=null){
            NetworkInfo[] netInfo = conMgr.getAllNetworkInfo();
            if(netInfo!=null){
                for(int i=0; i<netInfo.length; i++){
                    if(netInfo[i].getState()== NetworkInfo.State.CONNECTED){return true;}
                }
            }
        }
        return false;
    }

    /**
     * true enables the button with its normal icon. false disables it and shows the greyed icon.
     */
    public void DessinBoutonRefreshDesactive (boolean enabled) {
        if (enabled) {
            butrefresh.setEnabled(true);
            butrefresh.setImageResource(R.drawable.refrech);
        }
        else
        {
            butrefresh.setEnabled(false);
            butrefresh.setImageResource(R.drawable.refrechdesact);
        }
    }

    public int GetTimeNowMinutes () {
        // Whole minutes since the Unix epoch, cast to int. Cache ages are the difference between
        // two of these values.
        Long tsnow = (long) System.currentTimeMillis()/(60*1000);
        int now = (int)tsnow.intValue();
        return now;
    }

    /**
     * Scales bm to the requested size. When the requested area is more than 3 times the screen
     * area, it first tries ZoomMoins. Example: on a 1080x1920 screen the limit is 6,220,800, so
     * 2000x3000 is drawn while 2100x3150 triggers a zoom out.
     */
    public  Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int w_ecran = displaymetrics.widthPixels;
        int h_ecran = displaymetrics.heightPixels;
        int s_ecran = w_ecran*h_ecran;
        int s_demande = newWidth*newHeight;

        // A square request is made one pixel shorter before the scale factors are computed.
        if (newHeight == newWidth) { newHeight = newHeight - 1; }
        int width = bm.getWidth();
        int height = bm.getHeight();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        if (s_demande>s_ecran*3) {
            int largeur_avant = largeur_document;
            ZoomMoins();
            // If ZoomMoins did shrink the width, it has already redrawn at that width, so the
            // source is freed and null tells DessinImage to stop. If ZoomMoins refused, drawing
            // continues at the requested size.
            if (largeur_document != largeur_avant) { bm.recycle(); return null; }
        }
        // CREATE A MATRIX FOR THE MANIPULATION
        Matrix matrix = new Matrix();
        // RESIZE THE BIT MAP
        matrix.postScale(scaleWidth, scaleHeight);
        // RECREATE THE NEW BITMAP
        Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
        // The source is recycled only when createBitmap returned a new object, because it can
        // return the same instance.
        if (resizedBitmap != bm) { bm.recycle(); }
        return resizedBitmap;
    }

    /**
     * Rotates by the rotation field around the origin. createBitmap shifts the result into
     * positive coordinates, so at 90 and 270 the width and height swap.
     */
    public Bitmap RotateBitmap(Bitmap bm) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        Matrix matrix = new Matrix();
        matrix.setRotate(rotation);
        Bitmap rotateBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
        if (rotateBitmap != bm) { bm.recycle(); }
        return rotateBitmap;
    }

    /**
     * Draws a fixed red test string, size 40, at (30, 30) onto the given bitmap and returns that
     * same object. Canvas needs the bitmap to be mutable.
     */
    public Bitmap DessinTexteSurBitmap(Bitmap bm) {
        String txt = "essai texte";
        Canvas canvas = new Canvas(bm);
        Paint paint = new Paint (Paint.ANTI_ALIAS_FLAG);
        canvas.drawBitmap(bm, 0, 0, paint);
        TextPaint textPaint = new TextPaint ();
        textPaint.setAntiAlias( true );
        textPaint.setTextSize( 40 );
        textPaint.setColor( 0xffff0000 );
        canvas.drawText( txt, 30, 30, textPaint );
        return bm;
    }

    public Bitmap ZoomBitmap(Bitmap bm,int pourcentscale) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        float scaleWidth = 20;
        float scaleHeight = 20;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
        bm.recycle();
        return resizedBitmap;    }

    /**
     * Created together with the activity on the main thread, so Runnables posted to it run on the
     * UI thread.
     */
    final Handler handlerTimerDownload = new Handler();

    /**
     * Times are in milliseconds. A repeat of 0 runs once after the initial delay, anything else
     * repeats at that interval. Each call creates a new Timer that is not kept in a field.
     */
    public void StartTimerDownload (long time_initial, long time_repet) {
        Timer myTimer = new Timer();
        if (time_repet==0) {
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

    private void OnTimerDownload() {
        // TimerTask runs on the timer's own thread, so the work is posted back to the UI thread
        // through the handler.
        handlerTimerDownload.post(new Runnable() {
            public void run() {
                TelechargementFichiersGraphiques();
            }
        }
        );
    }

    /**
     * Requests the top and bottom banner images named in remote_ini. Pairs with an empty URL or
     * file name are skipped by DownloadFile.
     */
    public void TelechargementFichiersGraphiques() {
        String url_to_download;
        String nm_fich;
        url_to_download = LectureStringRemoteParametre("banniere_sup_url");
        nm_fich = LectureStringRemoteParametre("banniere_sup_fichier");
        DownloadFile(url_to_download, nm_fich, false);
        url_to_download = LectureStringRemoteParametre("banniere_inf_url");
        nm_fich = LectureStringRemoteParametre("banniere_inf_fichier");
        DownloadFile(url_to_download, nm_fich, false);
    }

    public void DownloadFile(String url_to_download, String nm_fich, boolean force) {
        // Runs only when the target file is missing or force is set. The
        // "downloadservice1_occupation" file acts as a one-slot lock, and a missing lock file
        // reads as "" and blocks the download.
        if (!url_to_download.isEmpty() && !nm_fich.isEmpty()) {
            File dirtest = getDir("fichiers_utilisateur", Context.MODE_PRIVATE);
            File filetest = new File(dirtest.getAbsolutePath() + File.separator + nm_fich);
            if (!filetest.exists() || force) {
                if (LectureFichier("downloadservice1_occupation").contentEquals("libre")) {
                    // The slot is marked busy and the URL and file name are written before the
                    // service starts, since the intent carries none of them.
                    EcritureFichier("downloadservice1_occupation", "occupe");
                    EcritureFichier("downloadservice1_url_to_download", url_to_download);
                    EcritureFichier("downloadservice1_nm_fichier", nm_fich);
                    Intent telecharger_fichiers = new Intent(this, DownloadService1.class);
                    startService(telecharger_fichiers);
                }
            }
        }
    }

    public void EnvoiEnregistrement(String enregistrement){
        if (ConnexionOK()) {
            String parametre = "Apli=" + getString(R.string.num_volume);
            String page = "_" + enregistrement;
            // An empty recording name is reported as "_niveau4".
            if (!page.contentEquals("_")) { parametre = parametre + page; } else { parametre = parametre + "_niveau4"; }
            parametre = parametre.replace("/", "|");
            parametre = parametre.replace(" - ", "-");
            parametre = parametre.replace(" :", ":");
            parametre = parametre.replace(" ", "_");
            parametre = parametre.replace("é", "e");
            parametre = parametre.replace("è", "e");
            parametre = parametre.replace("à", "a");
            // Sends only when the line differs from the last one stored, so identical consecutive
            // events are not sent twice.
            if (!LectureFichier("ligne_parametres_stats").contentEquals(parametre)) {
                EcritureFichier("ligne_parametres_stats", parametre);
                Intent telecharger_fichiers = new Intent(this, ServiceEnvoiStats.class);
                startService(telecharger_fichiers);
            }
        }
    }

    /**
     * Returns 0 for null or any non-integer text, because Integer.parseInt throws
     * NumberFormatException in both cases.
     */
    public int ConvertStringToInt (String str) {
        int myNum = 0;
            try {
                myNum = Integer.parseInt(str);
            } catch(NumberFormatException nfe) { }
        return myNum;
    }

    /**
     * An inner class, so it writes to the cache named by the activity's current doc_demande and
     * calls back into the activity's methods.
     */
    class DownloadDocument extends AsyncTask<String, String, String> {

        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before the download. The tooltip appears only when help
            // tooltips are turned on.
            InfoBulle(getString(R.string.demarrage_telechargement), false);
        }

        @Override
        protected String doInBackground(String... f_url) {
            int count;
            InputStream input = null;
            OutputStream output = null;
            try {
                URL url = new URL(f_url[0]);
                URLConnection conection = url.openConnection();
                conection.connect();
                // Progress is the share of bytes received against the reported content length, in
                // percent.
                int lenghtOfFile = conection.getContentLength();
                input = new BufferedInputStream(url.openStream(), 8192);
                File dir = getDir("fichiers_utilisateur", Context.MODE_PRIVATE);
                output = new FileOutputStream(dir.getAbsolutePath() + File.separator + "cache_document_"+doc_demande+".tmp");
                byte data[] = new byte[1024];
                long total = 0;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    publishProgress("" + (int) ((total * 100) / lenghtOfFile));
                    output.write(data, 0, count);
                }
                output.flush();
                output.close();
                input.close();
                // A non-null result tells onPostExecute to record the download time.
                return f_url[0];
            } catch (Exception e) {
                Log.e("Error: ", String.valueOf(e.getMessage()));
            } finally {
                if (output != null) { try { output.close(); } catch (IOException e) { e.printStackTrace(); } }
                if (input != null) { try { input.close(); } catch (IOException e) { e.printStackTrace(); } }
            }
            return null;
        }

         protected void onPostExecute(String file_url) {

            // Back on the UI thread: redraws from the new file, then releases the refresh lock,
            // the button and the spinner.
            File dir = getDir("fichiers_utilisateur", Context.MODE_PRIVATE);
            String s;
            s = dir.getAbsolutePath() + File.separator +  "cache_document_"+doc_demande+".tmp";
            DessinImage();

            blocage_reactualisation = false;
            DessinBoutonRefreshDesactive(true);
            progress.setVisibility(View.INVISIBLE);

            // The timestamp is written only after success, so a failed download counts as stale
            // and is retried on the next opening.
            if (file_url != null) {
                EcritureFichier("time_save_cache_document_"+doc_demande+".txt", String.valueOf(GetTimeNowMinutes()));
            }
         }

    }
}
