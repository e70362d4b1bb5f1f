/*
 * Shows one HTML document in a WebView, picked by a URL and title that earlier screens leave in
 * private files, and adds stats reporting and an optional banner ad. onCreate reads those files
 * and either opens an external link in the browser, starts a download, or shows a cached copy. A
 * download runs on an AsyncTask that writes its result into retour_DownloadTask, while a
 * one-second one-shot timer repeatedly posts to a main-thread Handler to poll that field. Once
 * content arrives, it is displayed, cached with its save time in minutes, and reused until the
 * validity delay in duree_validite_cache.ini runs out.
 */
package com.quadevel.motsflechesmelanges;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

public class DisplayDocumentHtml2 extends AppCompatActivity
{
    private WebView mWebView = null;

    ImageView    document;
    WebView      document_webview;
    AdView       mAdView;

    String nm_zone;
    String nm_categorie;
    String nm_souscategorie;
    String nm_document;

    String nom_doc;
    String note_doc;
    String url_doc;

    String doc_demande;

    /**
     * Shared between the download thread and the main-thread poll: "" means still pending,
     * "NO_CONNECT" means failure, and any other value is the downloaded HTML.
     */
    volatile String retour_DownloadTask = "";      // Indique si le téléchargement du fichier est terminé
    /**
     * Every download reads exactly this many characters, one per byte, so content past 50000 bytes
     * is cut off.
     */
    public int  max_size_download  = 50000;        // Taille max d'un contenu lu sur internet
    public static final String TAG = "Network Connect";

    /**
     * Counts the polls made while no result is present; the polling itself does not stop on this
     * count.
     */
    int     nb_lectures_donnees = 0;
    /**
     * Cache of remote_ini.ini filled on first use; while the file is empty or missing, each lookup
     * reads the file again.
     */
    String  contenu_brut_fichier_remote_ini = "";

    // *********************************************************************************************
    //                                   FONCTIONS PUBLICITES
    // *********************************************************************************************
    public void Pub()
    {
        // The null check keeps repeated calls from adding a second banner to the layout.
        if (mAdView == null)
        {
            boolean pub_ok = true;

            // Ads are skipped when any of three conditions holds: the pro key is found in
            // pro_version_valide.ini, status_affichage_pub.ini contains "nopub", or the remote
            // type_banniere_tete value does not mention google.
            if (LectureFichier("pro_version_valide.ini").contains(getString(R.string.pro_version_key).toString())) pub_ok = false;

            if (LectureFichier("status_affichage_pub.ini").contains("nopub")) pub_ok = false;

            if (!this.LectureStringRemoteParametre("type_banniere_tete").contains("google"))     pub_ok = false;

            if (pub_ok)
            {
                mAdView = new AdView(this);
                // A non-empty remote id_banniere overrides the ad unit id from resources.
                if (LectureStringRemoteParametre("id_banniere").isEmpty())
                {
                    mAdView.setAdUnitId(this.getString(R.string.banner_ad_unit_id));
                }
                else
                {
                    mAdView.setAdUnitId(LectureStringRemoteParametre("id_banniere"));
                }
                mAdView.setAdSize(AdSize.SMART_BANNER);

                LinearLayout layout = (LinearLayout) findViewById(R.id.admoblayout);
                layout.addView(mAdView);

                AdRequest adRequest = new AdRequest.Builder().build();
                mAdView.loadAd(adRequest);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The ad view exists only if Pub created it, so each lifecycle hook checks for null before
        // forwarding to it.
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

    // *********************************************************************************************
    //                                  FONCTION APPELEE AU LANCEMENT
    // *********************************************************************************************
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_display_document_html2);

        SetOrientation();

        //Appel des éléments graphiques de la page
        document_webview = (WebView) this.findViewById(R.id.webview1);

        //Lecture des paramètres utiles pour le fonctionnement de cette page
        nom_doc = LectureFichier("requette_affichage_nom_doc");
        // Each file is empty when absent, so an empty url_doc leaves doc_demande null and cache
        // file names then contain "null".
        note_doc = LectureFichier("requette_affichage_note_doc");
        url_doc = LectureFichier("requette_affichage_url_doc");

        // Sécurité
        if (!url_doc.isEmpty()) doc_demande = this.GetNmTempFromUrl(url_doc);   // Création d'un nom de fichier temporaire à partir de l'url

        //Affichage du titre en fonction des paramètres
        if (!note_doc.isEmpty())
        {
            this.setTitle(nom_doc + " (" + note_doc + ")");
        } else
        {
            setTitle(nom_doc);
        }

        // Debug mode replaces the document title set just above with the activity name.
        if (LectureFichier("status_debug.ini").contentEquals("debug"))
            setTitle("DisplayDocumentHtml2");       //Affiche le nom de la page en titre pour faciliter le développement

        // A URL marked "(external_link)" has the marker stripped and goes to the browser; finish()
        // does not return early, so EnvoiStats and Pub below still run.
        if (url_doc.contains("(external_link)"))
        {
            // Affichage d'un lien externer
            String url = url_doc.replace("(external_link)", "");
            this.AccesURL(url);
            this.finish();
        } else
        {
            // Downloads when the cache has expired, unless the device is offline and a cached copy
            // exists; in that case the stale copy is shown. Offline with no cache still calls
            // SendRequette, which just records NO_CONNECT and shows nothing.
            if (BesoinTelecharger() && (this.ConnexionOK() || LectureFichier("cache_document_" + doc_demande + ".tmp").isEmpty()))
            {
                // Doit-on télécharger le document ?
                this.SendRequette(url_doc);
            }
            else
            {
                // Affichage du code html en cache
                String contenu_cache = LectureFichier("cache_document_" + doc_demande + ".tmp");
                // LectureFichier drops line breaks, so the cache stores them as {{br}} and they
                // are restored here before display.
                contenu_cache = contenu_cache.replace("{{br}}", "\n");
                WebSettings webSettings = document_webview.getSettings();
                webSettings.setDefaultTextEncodingName("utf-8");
                webSettings.setJavaScriptEnabled(true); //set javascript on
                webSettings.setAppCacheEnabled(true);
                document_webview.loadDataWithBaseURL(null, CorrectionUTF8(contenu_cache), "text/html", "utf-8", null);
            }
        }

        EnvoiStats();
        Pub();
    }

    /**
     * Builds one stats line like "Apli=<volume>_Doc:_<name>_or:v", stores it in
     * ligne_parametres_stats and starts ServiceEnvoiStats; offline, nothing is written or started.
     */
    public void EnvoiStats()
    {
        if (this.ConnexionOK())
        {
            String parametre = "Apli=" + getString(R.string.num_volume);
            String id_index = this.LectureStringRemoteParametre("id_index");

            String page = "_Doc:";
            parametre += page;
            page = "_" + this.MiseEnFormeStringStats(nom_doc);
            parametre += page;

            // Lecture de l'orientation de l'écran
            DisplayMetrics metrics = new DisplayMetrics();
            this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int screenWidth = metrics.widthPixels;
            int screenHeight = metrics.heightPixels;

            String orientation;
            // Orientation is inferred from the current pixel sizes, not from the requested
            // orientation; a square screen counts as "v".
            if (screenWidth > screenHeight) {
                orientation = "h";
            } else {
                orientation = "v";
            }

            parametre += "_or:" + orientation;

            // Applies the same separator rewrites as MiseEnFormeStringStats to the whole line, so
            // the "_Doc:" and "_or:" colons stay while spaces become underscores.
            parametre = parametre.replace("/", "|").replace(" - ", "-").replace(" :", ":").replace(" ", "_");

            EcritureFichier("ligne_parametres_stats", parametre);
            Intent i = new Intent(this, ServiceEnvoiStats.class);
            this.startService(i);
        }
    }

    /**
     * Turns a title into letters, digits and '=' only. For example, "Grille n°3 - été" becomes
     * "Grille_n°3-été" after the separator rewrites and "Grille_no3-ete" after accent folding, and
     * then the filter turns '-' into '_', giving "Grille_no3_ete".
     */
    public String MiseEnFormeStringStats(String txt)
    {
        String ligne = txt;
        ligne = ligne.replace("/", "|").replace(" - ", "-").replace(" :", ":").replace(" ", "_");
        ligne = ligne.replace("é","e");
        ligne = ligne.replace("è","e");
        ligne = ligne.replace("ê","e");
        ligne = ligne.replace("à","a");
        ligne = ligne.replace("â","a");
        ligne = ligne.replace("ï","i");
        ligne = ligne.replace("î","i");
        ligne = ligne.replace("ô","o");
        ligne = ligne.replace("ö","o");
        ligne = ligne.replace("û","u");
        ligne = ligne.replace("ü","u");
        ligne = ligne.replace("ù","u");
        ligne = ligne.replace("ç","c");
        ligne = ligne.replace("°","o");
        // Any character not in the allowed set, including accented ones not folded above and '_'
        // or '-', comes out as a single '_', so the length stays the same.
        String ret = "";
        // On garde que les caractères autorisés
        for(int i=0;i<ligne.length();i++)
        {
            boolean nochange = false;
            if (ligne.charAt(i) == '=') nochange = true;
            if ((ligne.charAt(i) >= 'a') && (ligne.charAt(i) <= 'z')) nochange = true;
            if ((ligne.charAt(i) >= 'A') && (ligne.charAt(i) <= 'Z')) nochange = true;
            if ((ligne.charAt(i) >= '0') && (ligne.charAt(i) <= '9')) nochange = true;
            if (nochange)
            {
                ret += ligne.charAt(i);
            }
            else
            {
                ret += "_";
            }
        }
        return ret;
    }

    public String GetNmTempFromUrl(String url)
    {
        String ret = url;
        ret = ret.replace("http://","_");
        ret = ret.replace(".","_");
        ret = ret.replace("+","_");
        ret = ret.replace("-","_");
        ret = ret.replace("\\","_");
        ret = ret.replace("/","_");
        ret = ret.replace(":","_");
        ret = ret.replace("*","_");
        ret = ret.replace("?","_");
        ret = ret.replace("\"","_");
        ret = ret.replace("<","_");
        ret = ret.replace(">","_");
        ret = ret.replace("|","_");
        ret = ret.replace("#","_");
        ret = ret.replace("£","_");
        ret = ret.replace("$","_");
        ret = ret.replace("[","_");
        ret = ret.replace("]","_");
        ret = ret.replace("(","_");
        ret = ret.replace(")","_");
        ret = ret.replace("{","_");
        ret = ret.replace("}","_");
        ret = ret.replace("&","_");
        ret = ret.replace("%","_");
        ret = ret.replace("~","_");
        ret = ret.replace("!","_");
        ret = ret.replace(";","_");
        return ret;
    }

    /**
     * Compares the cache age in minutes with the validity delay. For example, saved at minute
     * 1000, now 1060 and a validity of "30" gives an age of 60, which is at least 30, so the
     * result is true.
     */
    public boolean BesoinTelecharger()
    {
        // Vérification : est-ce qu'une version est téléchargée
        String str_time_cache = LectureFichier("time_save_cache_document_" + doc_demande + ".txt");
        // With no timestamp file the save time is 0, so the age equals the whole current minute
        // count and a download is required.
        int int_time_cache = 0;
        if (!str_time_cache.isEmpty()) int_time_cache = Integer.parseInt(str_time_cache);
        int age_cache = this.GetTimeNowMinutes() - int_time_cache;

        String str_param_age_cache = LectureFichier("duree_validite_cache" + ".ini");
        int int_param_age_cache = 0;
        // An empty validity file gives 0, which makes every cache count as expired whenever the
        // age is not negative. Non-numeric text in either file makes parseInt throw.
        if (!str_param_age_cache.isEmpty()) int_param_age_cache = Integer.parseInt(str_param_age_cache);

        return (age_cache >= int_param_age_cache);  // True si le délai de validité du télélechargement est dépassé
    }

    public void SetOrientation()
    {
        //Gestion de l'orientation de la page à l'affichage de la page
        String orientation = this.LectureStringRemoteParametre("orientation");
        // Only "portrait" and "paysage" lock the orientation; any other remote value leaves the
        // system default.
        if (orientation.contentEquals("portrait")) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);}
        if (orientation.contentEquals("paysage")) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);}
    }

    // *********************************************************************************************
    //                        FONCTIONS APPELEES A L'ACTIVATION DE LA PAGE DE MENU
    // *********************************************************************************************
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_accueil, menu);
        return true;
    }

    // *********************************************************************************************
    //                         FONCTIONS APPELEES AU CHOIX D'UNE OPTION DU MENU
    // *********************************************************************************************
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.menu_options:
                Intent i = new Intent(this, Options.class);
                this.startActivity(i);
                return true;
            case R.menu.menu_accueil:
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // *********************************************************************************************
    //                                 FONCTIONS DE TELECHARGEMENT
    // *********************************************************************************************
    /** Appel ASynchrone, fonction principale. */
    private void SendRequette(String requette)
    {
        // Lance la tache de téléchargement des données
        this.retour_DownloadTask = "";   // Initialise la variable qui indique que la tache de téléchargement est terminée.
        // The timer is started only when a task was launched; offline, the NO_CONNECT marker is
        // set directly and no polling occurs.
        if (this.ConnexionOK())
        {
            // The first poll runs one second later and, as long as no result is present, schedules
            // another one-second check.
            new DownloadTask().execute(requette);

            // Lancer le timer qui vérifie si le téléchargement des données est terminé
            this.StartTimerLectureDonnees(1000, 0);
        } else {
            this.retour_DownloadTask = "NO_CONNECT";
        }
    }

    private String LectureStringRemoteParametre(String _nm_valeur)
    {
        // Lecture d'un paramètre distant
        // _nm_valeur : nom du paramètre à chercher
        // Retourne le paramètre demandé. Retourne chaine videen cas d'erreur

        String nm_valeur = _nm_valeur;

        // The raw remote file is read once and kept in the field for later lookups.
        if (contenu_brut_fichier_remote_ini.isEmpty())
        {
            contenu_brut_fichier_remote_ini = LectureFichier("remote_ini.ini");
        }

        // Si une version nm_valeur_language existe, on l'utilise à la place de nm_valeur
        if (contenu_brut_fichier_remote_ini.contains("<" + nm_valeur + "_" + this.getString(R.string.language) + "> = ")) nm_valeur = nm_valeur + "_" + this.getString(R.string.language);

        String valeur = "";

        // Début de la recherche
        if (contenu_brut_fichier_remote_ini.contentEquals(""))
        {
            return "";
        }
        // An empty parameter name returns the whole raw file content.
        if (nm_valeur.contentEquals(""))
        {
            return contenu_brut_fichier_remote_ini;
        } else
        {
            // Entries have the form "<name> = value;". For example, "<orientation> = portrait;"
            // yields "portrait". A ';' must follow the value, since the substring is cut at the
            // first ';' after it.
            String recherche = "<" + nm_valeur + "> = ";
            if (!contenu_brut_fichier_remote_ini.contains(recherche))      //Paramètre absent
            {
                return "";
            } else
            {
                // Only the first occurrence of the key is used.
                int index1 = contenu_brut_fichier_remote_ini.indexOf(recherche, 0) + recherche.length();
                int index2 = contenu_brut_fichier_remote_ini.indexOf(";", index1);
                valeur = contenu_brut_fichier_remote_ini.substring(index1, index2).replace("{{br}}", "\n").replace("{{BR}}", "\n");
            }
        }
        return valeur;
    }

    /**
     * Returns 0 both when the parameter is absent and when its text is not a valid integer.
     */
    private int LectureIntRemoteParametreParametre(String nm_valeur)
    {
        // Lecture d'un paramètre distant au format Integer
        // Retourne le paramètre demandé. Retourne zéro en cas d'erreur.
        int intvaleur = 0;

        // Lecture du paramètre au format string
        String stringvaleur = this.LectureStringRemoteParametre(nm_valeur);

        // Conversion en format int
        if (!stringvaleur.contentEquals(""))
        {
            try
            {
                intvaleur = Integer.parseInt(stringvaleur);
            }
            catch(Exception e)
            {
                // Ne rien faire. Conserve la valeur par défaut
            }
        }
        return intvaleur;
    }

    /**
     * Writes through a FileOutputStream in the private "fichiers_utilisateur" directory, so
     * existing content is replaced rather than appended. Errors are printed and swallowed.
     */
    private void EcritureFichier(String nomFichier, String monText)
    {
        BufferedWriter monFichier = null;
        try {
            // Chemin du fichier
            File dir = this.getDir("fichiers_utilisateur", Context.MODE_PRIVATE);
            File newfile = new File(dir.getAbsolutePath()+ File.separator + nomFichier);
            newfile.createNewFile();
            monFichier = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(newfile)));
            monFichier.write(monText);
        } catch (Exception e)
        {
            e.printStackTrace();
        } finally
        {
            if (monFichier != null)
                try {
                    monFichier.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
    }

    /**
     * Reads line by line and joins the lines without separators. A missing file or a read error
     * yields "", which callers treat as "not set".
     */
    private String LectureFichier(String nomFichier)
    {
        String monText = "";
        BufferedReader input = null;
        File dir = this.getDir("fichiers_utilisateur", Context.MODE_PRIVATE);
        File newfile = new File(dir.getAbsolutePath() + File.separator +nomFichier);

        // Cas ou le fichier existe
        if (newfile.exists())
        {
            try
            {
                input = new BufferedReader(new InputStreamReader(new FileInputStream(newfile)));
                String line;
                StringBuffer buffer = new StringBuffer();
                while ((line = input.readLine()) != null) {buffer.append(line);}
                monText = buffer.toString();
            } catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                if (input != null)
                {
                    try
                    {
                        input.close();
                    } catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
        return monText;
    }

    /**
     * Shows a centered long toast with yellow text when help bubbles are set to "oui" in
     * info_bulles_aide.ini, or always when force is true.
     */
    private void InfoBulle(String message,boolean force)
    {
        // Affichage d'une info bulle si l'option est activée en paramètre
        if ((LectureFichier("info_bulles_aide" + ".ini").contentEquals("oui")) || (force))
        {
            Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            TextView text = (TextView) toast.getView().findViewById(android.R.id.message);
            text.setTextColor(Color.YELLOW);
            toast.show();
        }
    }

    public void MessageBox(String message, String titre)
    {
        // The OK button only dismisses the dialog.
        new AlertDialog.Builder(this).setTitle(titre).setMessage(message).setPositiveButton(
                "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        return;
                    }
                }).show();
    }

    /**
     * Opens the URL with an ACTION_VIEW intent; offline, it always shows the "not connected" toast
     * instead.
     */
    public void AccesURL(String url)
    {
        // Affichage de la page en appelant le navigateur
        // Ne fonctionne que si le téléphone est connecté à internet
        if (this.ConnexionOK())
        {
            Intent i = new Intent(Intent.ACTION_VIEW);
            Uri u = Uri.parse(url);
            i.setData(u);
            startActivity(i);
        }
        else
        {
            this.InfoBulle(this.getString(R.string.message_non_connecte), true);
        }
    }

    /**
     * Returns true as soon as any network reports CONNECTED, and false when the manager or the
     * list is missing.
     */
    public boolean ConnexionOK()
    {
        // Vérification de la connexion
        ConnectivityManager connec = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connec != null)
        {
            NetworkInfo[] netInfo = connec.getAllNetworkInfo();

            if (netInfo != null)
            {
                for (int i = 0; i < netInfo.length; i++)
                {
                    if (netInfo[i].getState() == NetworkInfo.State.CONNECTED)
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private class DownloadTask extends AsyncTask<String, Void, String>
    {
        @Override
        protected String doInBackground(String... urls) {
            // urls comes from the execute() call: urls[0] is the url.
            String reponse = "NO_CONNECT";
            try
            {
                reponse = loadFromNetwork(urls[0]);
            } catch (IOException e)
            {
            }
            return reponse;
        }

        // onPostExecute logs the results of the AsyncTask.
        @Override
        protected void onPostExecute(String result)
        {
            // The result is only logged here; display is done by the polling timer through
            // retour_DownloadTask.
            Log.i(TAG, result);
        }
    }
    /**
     * Reads exactly max_size_download single bytes and maps each to one char, so UTF-8 accents
     * arrive as two chars such as "Ã©", which CorrectionUTF8 repairs at display time.
     */
    private String loadFromNetwork(String urlString) throws IOException
    {
        InputStream stream = null;
        String str = "";
        char[] buffeur = new char[max_size_download];
        try
        {
            stream = downloadUrl(urlString);    //Lecture du fichier
            char tmp;

            for(int i = 0;i < max_size_download;i++)
            {
                // After end of stream, read() returns -1, which casts to char 0xFFFF. It fails the
                // 1..255 test below and is stored as a space, as is a zero byte.
                tmp = (char)stream.read();
                if ((tmp <= 255) && (tmp >= 1))
                {
                    buffeur[i] = tmp;
                } else
                {
                    buffeur[i] = ' ';
                }
            }
            str = new String(buffeur);       //Récupèration du fichier dans une chaine de caractères

            // Collapses the trailing padding and any runs of spaces, repeating until none remain.
            // For example, three spaces become two on the first pass and one on the second.
            while(str.contains("  "))
            {
                str = str.replace("  ", " ");
            }       //Bidouille pour supprimer les caractères inutiles
            // Publishing the full string through the volatile field is what ends the polling loop.
            this.retour_DownloadTask = str;
        } finally
        {
            // An exception leaves str empty, so the marker is set to NO_CONNECT here, which keeps
            // the poller from waiting indefinitely.
            if (str.isEmpty()) this.retour_DownloadTask = "NO_CONNECT";
            if (stream != null)
            {
                stream.close();   // Fermeture du flux
            }
        }
        return str;
    }
    private InputStream downloadUrl(String urlString) throws IOException
    {
        //Recherche le fichier sur internet
        URL url = new URL(urlString);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // The read timeout is 20 s and the connect timeout 15 s; exceeding them throws an
        // IOException that turns into NO_CONNECT.
        conn.setReadTimeout(20000 /* milliseconds */);
        conn.setConnectTimeout(15000 /* milliseconds */);
        conn.setRequestMethod("GET");
        conn.setDoInput(true);
        conn.connect();
        InputStream stream = conn.getInputStream();
        return stream;
    }

    /**
     * A time_repet of 0 schedules a single run that cancels its own Timer thread; other values
     * repeat until cancelled. This class only uses the single-run form.
     */
    public void StartTimerLectureDonnees(long time_initial,long time_repet)
    {
        //Timer
        final Timer myTimer = new Timer();
        if (time_repet == 0)
        {
            myTimer.schedule(new TimerTask() {             // Cas où il n'y a pas de répétition du timer
                @Override
                public void run() {
                    OnTimerLectureDonnees();
                    myTimer.cancel();
                }

            }, time_initial);
        }
        else
        {
            myTimer.schedule(new TimerTask() {             // Cas où il y a une répétition du timer
                @Override
                public void run() {
                    OnTimerLectureDonnees();
                }

            }, time_initial, time_repet);
        }
    }

    /**
     * Runs on the Timer thread, so it only posts work to the Handler, keeping WebView and file
     * access on the main thread.
     */
    private void OnTimerLectureDonnees()
    {
        // Lancement du Timer
        // Lors du lancement du timer, lancement du handler
        handlerLectureDonnees.post(new Runnable() {
            @Override
            public void run() {
                // Contenu du handler
                FonctionTimerLectureDonnees();      // Lancement d'une fonction appelée tous les xxx ms
            }
        });

    }
    /**
     * Created while the activity instance is being built, so it is bound to that thread's looper,
     * which is the main thread, and its posts run there.
     */
    final Handler handlerLectureDonnees = new Handler();

    public void FonctionTimerLectureDonnees()
    {
        // SI on n'a pas encore la réponse
        if (this.retour_DownloadTask.equals(""))
        {
            // Each empty poll schedules a fresh one-second timer, so checks continue every second
            // until the download task fills the field.
            this.nb_lectures_donnees += 1;
            if (this.nb_lectures_donnees > 10)
            {
                // Erreur : on n'a pas pu lire les données sur internet
            }
            this.StartTimerLectureDonnees(1000,0);
        } else
        {
            // Si on a lu les données
            if (!this.retour_DownloadTask.contentEquals("NO_CONNECT"))
            {
                // Affichage
                String code_html;
                code_html = retour_DownloadTask;

                //Affichage du code HTML dans la WebView
                WebSettings webSettings = document_webview.getSettings();
                webSettings.setDefaultTextEncodingName("utf-8");
                webSettings.setJavaScriptEnabled(true); //set javascript on
                webSettings.setAppCacheEnabled(true);
                document_webview.loadDataWithBaseURL(null, CorrectionUTF8(code_html), "text/html", "utf-8", null);

                // Enregistrement du contenu du fichier distant
                this.EcritureFichier("cache_document_" + doc_demande + ".tmp",retour_DownloadTask.replace("\n","{{br}}"));
                // The save time is stored in minutes to match GetTimeNowMinutes in
                // BesoinTelecharger.
                this.EcritureFichier("time_save_cache_document_" + doc_demande + ".txt", String.valueOf(this.GetTimeNowMinutes()));
            }
        }
    }

    /**
     * Repairs text whose UTF-8 bytes were read as single chars. Four common pairs are replaced
     * first; then any 'Ã' (0xC3) followed by a char from 0x80 to 0xBF is merged by adding 0x40, so
     * "Ã" + 0xA0 becomes 0xE0, which is 'à'.
     */
    public String CorrectionUTF8(String txt)
    {
        //Correction des caractères accentués sur utf-8
        String htcode = txt;
        htcode = htcode.replace("\u00c3\u00a9", "é");
        htcode = htcode.replace("\u00c3\u00a8", "è");
        htcode = htcode.replace("\u00c3\u00a7", "ç");
        htcode = htcode.replace("\u00c3\u00aa", "ê");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < htcode.length(); i++)
        {
            char c = htcode.charAt(i);
            if (c == '\u00c3' && i + 1 < htcode.length() && htcode.charAt(i + 1) >= '\u0080' && htcode.charAt(i + 1) <= '\u00bf')
            {
                // The pre-increment consumes the second char, so the pair produces one output
                // char.
                c = (char) (htcode.charAt(++i) + 0x40);
            }
            sb.append(c);
        }
        htcode = sb.toString();
        // Removes the UTF-8 byte order mark, whose three bytes appear as these three chars when
        // read one per byte.
        htcode = htcode.replace("ï»¿","");       //Suppression du marqueur BOM
        return htcode;
    }

    public int GetTimeNowMinutes()
    {
        // Minutes since the epoch fit easily in an int, unlike milliseconds.
        Long tsnow = System.currentTimeMillis() / 60000;
        int now = tsnow.intValue();
        return now;
    }

    /**
     * An empty record becomes "_niveau4". The line is sent only if it differs from the last one
     * stored in ligne_parametres_stats, so the same page isn't reported twice in a row.
     */
    public void EnvoiEnregistrement(String enregistrement)
    {
        // Envoi des statistiques de lecture
        if (this.ConnexionOK())
        {
            String parametre = "Apli=" + getString(R.string.num_volume);
            String page = "_" + enregistrement;
            if (!page.contentEquals("_")) { parametre += page;} else { parametre += "_niveau4" ;}
            // Unlike MiseEnFormeStringStats, this folds only é, è and à and keeps any other
            // characters.
            parametre = parametre.replace("/","|").replace(" - ", "-").replace(" :",":").replace(" ","_").replace("é","e").replace("è","e").replace("à","a");
            if (!LectureFichier("ligne_parametres_stats").contentEquals(parametre))      // Evite d'envoyer deux fois les mêmes données
            {
                EcritureFichier("ligne_parametres_stats", parametre);
                Intent i = new Intent(this, ServiceEnvoiStats.class);
                this.startService(i);
            }
        }
    }

    /**
     * Returns 0 when the text is not a valid integer, including an empty string; a null argument
     * also throws NumberFormatException, so it yields 0 too.
     */
    public int ConvertStringToInt(String str)
    {
        // Conversion String => int
        // Si erreur de conversion : retourne 0
        int myNum = 0;
        try
        {
            myNum = Integer.parseInt(str);
        } catch (NumberFormatException nfe)
        {
            // Tant pis. On garde par défaut.
        }
        return myNum;
    }

}
