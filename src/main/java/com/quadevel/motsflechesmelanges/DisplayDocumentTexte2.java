/*
 * Shows a text document whose name, note and URL were left in private files, either from a local
 * cached copy or by downloading it. onCreate reads those files and derives a cache key from the
 * URL. BesoinTelecharger then compares the cache's minute timestamp with a configured validity,
 * which decides between reading the cache and calling SendRequette. A download runs on an
 * AsyncTask that puts its text in retour_DownloadTask, while a one-shot Timer, re-armed every
 * second, polls that field on the main thread and then shows the text and rewrites the cache and
 * its timestamp. Settings come from "<name> = value;" entries in remote_ini.ini, and banner ads
 * and usage stats are set up from them.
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

public class DisplayDocumentTexte2 extends AppCompatActivity
{
    private WebView mWebView = null;
    /**
     * Cache key for the document, derived from the URL by GetNmTempFromUrl; it keeps this default
     * when the URL file is empty.
     */
    String doc_demande = "xxxxxxx";
    /**
     * Written by the download's background thread and read on the main thread, hence volatile; ""
     * means pending, "NO_CONNECT" means failure, anything else is the document text.
     */
    volatile String retour_DownloadTask = "";
    /**
     * Exact number of characters loadFromNetwork reads and the size of its buffer, whatever the
     * real length of the response.
     */
    public int max_size_download = 500000;
    int nb_lectures_donnees = 0;
    /**
     * Raw text of remote_ini.ini, loaded on first use and reloaded only while it is still empty.
     */
    String contenu_brut_fichier_remote_ini = "";
    TextView document_textview;
    String  nom_doc, note_doc,url_doc;
    ImageView document;
    String nm_zone,nm_categorie,nm_souscategorie,nm_document;
    AdView mAdView;

    /**
     * A banner is created only when none exists yet, the pro-version file lacks the pro key,
     * status_affichage_pub.ini has no "nopub", and the remote type_banniere_tete contains
     * "google"; otherwise nothing changes.
     */
    public void Pub()
    {
        if (mAdView == null)
        {
            boolean pub_ok = true;
            String contenu = "";

            String status_pro_version = LectureFichier("pro_version_valide.ini");

            if (status_pro_version.contains(getString(R.string.pro_version_key).toString()))
                pub_ok = false;

            contenu = LectureFichier("status_affichage_pub.ini");
            if (contenu.contains("nopub"))
                pub_ok = false;

            if (! LectureStringRemoteParametre("type_banniere_tete").contains("google"))
                pub_ok = false;

            if (pub_ok)
            {
                mAdView = new AdView(this);
                // An empty remote id_banniere falls back to the unit id from resources.
                if (LectureStringRemoteParametre("id_banniere").isEmpty())
                    mAdView.setAdUnitId(getString(R.string.banner_ad_unit_id));
                else
                    mAdView.setAdUnitId(LectureStringRemoteParametre("id_banniere"));

                mAdView.setAdSize(AdSize.SMART_BANNER);
                // Needs the admoblayout view from the content layout, so Pub must run after
                // setContentView.
                LinearLayout layout = (LinearLayout)findViewById (R.id.admoblayout);
                layout.addView(mAdView);
                AdRequest adRequest = new AdRequest.Builder().build();
                mAdView.loadAd(adRequest);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // mAdView stays null when Pub decided not to show an ad, so every lifecycle forward checks
        // for null.
        if (mAdView != null) mAdView.resume();
    }
    @Override
    public void onPause()
    {
        if (mAdView != null) mAdView.pause();
        super.onPause();
    }
    @Override
    public void onDestroy()
    {
        if (mAdView != null) mAdView.destroy();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_display_document_texte2);

        // Pub is called again at the end of onCreate; once a banner exists that second call does
        // nothing.
        Pub();
        SetOrientation();

        document_textview = (TextView) findViewById(R.id.textViewContenu);

        // On lit le contenu du fichier temporaire
        nom_doc = (String) LectureFichier("requette_affichage_nom_doc");
        note_doc = (String) LectureFichier("requette_affichage_note_doc");
        url_doc = (String) LectureFichier("requette_affichage_url_doc");
        // With an empty URL, doc_demande keeps its default, so all such documents share one cache
        // file.
        if (!url_doc.isEmpty())
            doc_demande = GetNmTempFromUrl(url_doc);

        // Titre de la fenetre
        if (!note_doc.isEmpty()) setTitle(nom_doc + " (" + note_doc + ")");
        else setTitle(nom_doc);
        // The debug title replaces the document title only when the file content is exactly
        // "debug".
        String status_debug = LectureFichier("status_debug.ini");
        if (status_debug.contentEquals("debug"))
            setTitle("DisplayDocumentTexte2");

        // Si il est necessaire de telecharger, on fait la demande serveur
        if (BesoinTelecharger() && (ConnexionOK() || LectureFichier("cache_document_" + doc_demande + ".tmp").isEmpty())) SendRequette(url_doc);
        else // Sinon, on lit dans le cache
        {
            // Reached when the cache is still valid, or when it has expired while offline and the
            // cache is not empty; when it has expired offline with an empty cache, SendRequette
            // only records NO_CONNECT and the view stays blank.
            String contenu_cache = LectureFichier("cache_document_" + doc_demande + ".tmp");
            // LectureFichier drops line breaks, so the cache stores them as {{br}} and they are
            // restored here.
            contenu_cache = contenu_cache.replace("{{br}}","\n");
            document_textview.setText(contenu_cache);
        }

        // Stats and the banner both need the document name and the layout, which are ready by this
        // point.
        EnvoiStats();
        Pub();
    }


    /**
     * Builds one line such as "Apli=<num>_Doc:_Cafe_Noir_or:v" and writes it to
     * ligne_parametres_stats before starting ServiceEnvoiStats; when offline, nothing is written
     * or started.
     */
    public void EnvoiStats()
    {
        if (ConnexionOK()==true)
        {
            String parametre = "Apli=" + getString(R.string.num_volume);
            String id_index = LectureStringRemoteParametre("id_index");

            // Document
            parametre += "_Doc:";
            parametre += "_" + MiseEnFormeStringStats(nom_doc);

            // orientation
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int largeur_ecran = metrics.widthPixels;
            int hauteur_ecran = metrics.heightPixels;
            String orientation = "";
            // Landscape is width strictly greater than height, so a square screen counts as "v".
            if (largeur_ecran > hauteur_ecran)
                orientation = "h"; else orientation = "v";
            parametre += "_or:" + orientation;

            // The colon after "Doc" and "or" survives this pass, while the name itself has already
            // been reduced by MiseEnFormeStringStats.
            parametre = parametre.replace("/","|").replace(" - ","-").replace(" :",":").replace(" ","_");

            // Ecriture de la chaine de parametres
            EcritureFichier("ligne_parametres_stats", parametre);

            // Envoi des stats
            Intent service = new Intent(this, ServiceEnvoiStats.class);
            this.startService(service);
        }
    }

    /**
     * Keeps only ASCII letters, digits and '=' after folding common accents; for example "Café -
     * Noir" becomes "Café-Noir", then "Cafe-Noir", and finally "Cafe_Noir" because '-' is not
     * kept.
     */
    public String MiseEnFormeStringStats(String txt)
    {
        // Remplace les accents puis tout caractere special par "_"
        String ligne = txt;

        ligne = ligne.replace("/","|").replace(" - ","-").replace(" :",":").replace(" ","_").replace("\u00e9", "e").replace("\u00e8", "e").replace("\u00ea", "e").replace("\u00e0", "a");
        ligne = ligne.replace("\u00e2", "a").replace("\u00ef", "i").replace("\u00ee", "i").replace("\u00f4", "o").replace("\u00f6", "o").replace("\u00fb", "u").replace("\u00fc", "u").replace("\u00f9", "u").replace("\u00e7", "c").replace("\u00b0", "o");

        String ret = "";
        for (int i=0; i< ligne.length(); i++)
        {
            boolean nochange = false;
            if (ligne.charAt(i) == '=') nochange = true;
            if ((ligne.charAt(i) >= 'a') && (ligne.charAt(i) <= 'z')) nochange = true;
            if ((ligne.charAt(i) >= 'A') && (ligne.charAt(i) <= 'Z')) nochange = true;
            if ((ligne.charAt(i) >= '0') && (ligne.charAt(i) <= '9')) nochange = true;

            if (nochange)
                ret += ligne.charAt(i); else ret += "_";
        }

        return ret;
    }


    public String GetNmTempFromUrl(String url)
    {
        String ret = url;
        ret = ret.replace("http://","_").replace(".","_").replace("+","_").replace("-","_").replace("\\","_").replace("/","_").replace(":","_");
        ret = ret.replace("*","_").replace("?","_").replace("\"","_").replace("<","_").replace(">","_").replace("|","_");
        ret = ret.replace("#","_").replace("\u00a3","_").replace("$","_").replace("[","_").replace("]","_").replace("(","_").replace(")","_");
        ret = ret.replace("{","_").replace("}","_").replace("&","_").replace("%","_").replace("~","_").replace("!","_").replace(";","_");
        return ret ;
    }

    /**
     * The age is in whole minutes; a missing timestamp counts as minute 0, so the age is huge, and
     * a missing validity counts as 0, so any age of 0 or more asks for a download.
     */
    public boolean BesoinTelecharger()
    {
        // Lecture de la date de realisation du cache
        int age_cache;
        String str_time_cache = LectureFichier("time_save_cache_document_" + doc_demande + ".txt");
        int int_time_cache = 0; if (str_time_cache.isEmpty() == false) int_time_cache = Integer.parseInt(str_time_cache);
        age_cache = GetTimeNowMinutes() - int_time_cache;

        // Lecture de la validite du cache (en minutes)
        String str_param_age_cache = LectureFichier("duree_validite_cache.ini");
        int int_param_age_cache = 0; if (str_param_age_cache.isEmpty()==false) int_param_age_cache = Integer.parseInt(str_param_age_cache);

        // With validity 60 and a cache saved at minute 1000, minute 1059 gives age 59 and keeps
        // the cache, while minute 1060 gives age 60 and downloads again.
        if (age_cache >= int_param_age_cache)
            return true;
        return false;
    }


    public void SetOrientation()
    {
        // Only the exact values "portrait" and "paysage" lock the orientation; any other value
        // leaves the system default.
        String orientation = LectureStringRemoteParametre("orientation");
        if (orientation.contentEquals("portrait"))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        if (orientation.contentEquals("paysage"))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }



    // Creation du menu d'options
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_accueil, menu);
        return true;
    }

    // Actions de la barre des options
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean retour = true;
        Intent Activite_a_lancer ;
        // The options item opens the Options screen; any unmatched id is passed to the superclass
        // for its result.
        switch (item.getItemId())
        {
            case R.id.menu_options:
                Activite_a_lancer = new Intent(this,Options.class);
                startActivity(Activite_a_lancer); // Lancement de l'activite
                break;

            case R.menu.menu_accueil:
                break;

            default:
                retour = super.onOptionsItemSelected(item);
        }
        return retour;
    }


    // SendRequette : Envoi de la requette en asynchrone
    private void SendRequette(String requette)
    {
        // retour_DownloadTask is reset before the task starts so the first poll sees the pending
        // state and not an earlier result.
        if (ConnexionOK() == true)
        {
            retour_DownloadTask = "";
            new DownloadTask().execute(requette);
            // One-shot poll after one second; each pending poll arms the next one.
            StartTimerLectureDonnees(1000, 0);
        }
        else
            retour_DownloadTask = "NO_CONNECT";
    }

    /**
     * Finds "<name> = value;" in remote_ini.ini; when a language-suffixed key such as
     * "<orientation_fr> = " exists, it is used in place of the plain key.
     */
    private String LectureStringRemoteParametre(String _nm_valeur)
    {
        String nm_valeur = _nm_valeur;
        String retour = "";

        if (contenu_brut_fichier_remote_ini == null || contenu_brut_fichier_remote_ini.isEmpty())
            contenu_brut_fichier_remote_ini = LectureFichier("remote_ini.ini");

        // transformation du parametre en fonction de la langue
        if (contenu_brut_fichier_remote_ini.contains("<" + nm_valeur + "_" + getString(R.string.language) + "> = "))
            nm_valeur += "_" + getString(R.string.language);


        int index1, index2;
        String str_debut, str_fin;

        // An empty file gives "", an empty name returns the whole file, and a key not found gives
        // "".
        if (contenu_brut_fichier_remote_ini.contentEquals("")) retour = "";
        else if (nm_valeur.contentEquals("")) retour = contenu_brut_fichier_remote_ini;
        else if (contenu_brut_fichier_remote_ini.contains("<" + nm_valeur + "> = "))
        {
            // recherche index 1
            str_debut = "<" + nm_valeur + "> = ";
            index1 = contenu_brut_fichier_remote_ini.indexOf(str_debut, 0);
            index1 += str_debut.length();
            // recherche index 2
            str_fin = ";";
            // The value ends at the first ';' after the key, so "<orientation> = portrait;" yields
            // "portrait"; {{br}} and {{BR}} become line breaks.
            index2 = contenu_brut_fichier_remote_ini.indexOf(str_fin, index1);
            retour = contenu_brut_fichier_remote_ini.substring(index1, index2);
            retour = retour.replace("{{br}}","\n").replace("{{BR}}","\n");
        }
        return retour;
    }

    /**
     * Returns 0 for a missing value as well as for one that is not an integer.
     */
    private int LectureIntRemoteParametreParametre(String nm_valeur)
    {
        int intvaleur = 0;
        String stringvaleur = "";

        stringvaleur = LectureStringRemoteParametre(nm_valeur);
        if (stringvaleur.contentEquals("") == false)
        {
            try
            {
                intvaleur = Integer.parseInt(stringvaleur);
            }
            catch (Exception ex)
            {
            }
        }
        return intvaleur;
    }

    /**
     * Ecriture dans un fichier perso de l'utilisateur
     */
    private void EcritureFichier(String nomFichier, String monText)
    {
        try
        {
            BufferedWriter fw = null;

            try
            {
                // All private files live in the app directory "fichiers_utilisateur"; a
                // FileOutputStream opened without append replaces any previous content.
                File dir = getDir("fichiers_utilisateur", Context.MODE_PRIVATE);
                File newfile = new File(dir.getAbsolutePath() + File.separator + nomFichier);
                newfile.createNewFile();
                fw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(newfile)));
                fw.write(monText);
            } catch (Exception e)
            {
                // Write errors are only printed, so callers cannot tell whether the file was
                // saved.
                e.printStackTrace();
            } finally
            {

                if (fw != null)
                {
                    try
                    {
                        fw.close();
                    } catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e)
        {
        }
    }

    /**
     * Recuperation du contenu d'un fichier perso de l'utilisateur
     */
    private String LectureFichier(String nomFichier)
    {
        // A missing file gives "", and so does a read error, because monText is assigned only
        // after the loop ends; lines are joined with no separator.
        BufferedReader br = null;
        String monText = "";

        File dir = getDir("fichiers_utilisateur", Context.MODE_PRIVATE);
        File newfile = new File(dir.getAbsolutePath() + File.separator + nomFichier);
        if (newfile.exists())
        {
            try
            {
                br = new BufferedReader(new InputStreamReader(new FileInputStream(newfile)));
                String line;
                StringBuffer buf = new StringBuffer();
                while ((line = br.readLine()) != null)
                    buf.append(line);
                monText = buf.toString();
            } catch (Exception e)
            {
                e.printStackTrace();
            } finally
            {
                if (br != null)
                {
                    try
                    {
                        br.close();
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
     * Edition et affichage d'une information bulle
     */
    private void InfoBulle(String message, boolean force)
    {
        // The toast shows when info_bulles_aide.ini holds exactly "oui" or when force is true.
        if ((LectureFichier("info_bulles_aide.ini").contentEquals("oui") || (force == true)))
        {
            Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            TextView v = (TextView) toast.getView().findViewById(android.R.id.message);
            v.setTextColor(Color.YELLOW);
            toast.show();
        }
    }

    /**
     * Boite de dialogue dont on precise le message et le titre de la fenetre
     */
    public void MessageBox(String message, String titre)
    {
        // The OK button has an empty handler, so it only closes the dialog.
        new AlertDialog.Builder(this)
                .setTitle(titre)
                .setMessage(message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                })
                .show();
    }


    /**
     * Acces a une URL
     */
    public void AccesURL(String url)
    {
        // When offline, the URL is not opened; a forced toast explains why.
        if (ConnexionOK())
        {
            Intent i = new Intent(Intent.ACTION_VIEW);
            Uri u = Uri.parse(url);
            i.setData(u);
            startActivity(i);
        } else
        {
            InfoBulle(getString(R.string.message_non_connecte), true);
        }
    }

    /**
     * Returns true as soon as any network reported by the system is in the CONNECTED state.
     */
    public boolean ConnexionOK()
    {
        ConnectivityManager connectivity = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null)
        {
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null) for (int i = 0; i < info.length; i++)
                if (info[i].getState() == NetworkInfo.State.CONNECTED)
                    return true;
        }
        return false;
    }


    /**
     * Runs loadFromNetwork off the main thread; the result reaches the screen through
     * retour_DownloadTask and the poll timer, not through onPostExecute.
     */
    private class DownloadTask extends AsyncTask<String, Void, String>
    {
        @Override
        protected String doInBackground(String... urls)
        {
            // params comes from the execute() call: params[0] is the url.
            try
            {
                return loadFromNetwork(urls[0]);
            } catch (IOException e)
            {
                // The same marker is also set in loadFromNetwork's finally block, so the poller
                // stops even when the connection fails.
                return "NO_CONNECT";
            }
        }

        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(String result)
        {
            // Only logs the text; showing it is left to FonctionTimerLectureDonnees.
            Log.i(TAG, result);
        }
    }

    public static final String TAG = "Network Connect";

    /**
     * Reads max_size_download bytes one at a time, mapping each to a char; the end of the stream
     * (-1 cast to 0xFFFF) and zero bytes both become spaces.
     */
    private String loadFromNetwork(String urlString) throws IOException
    {
        InputStream stream = null;
        String str = "";
        char[] buffer;

        try
        {
            stream = downloadUrl(urlString);
            buffer = new char[max_size_download];

            // Lecture du flux
            for (int i = 0; i < max_size_download; i++)
            {
                char tmp = (char) stream.read();
                if (((int) tmp > 255) || ((int) tmp < 1))
                    buffer[i] = ' ';
                else
                    buffer[i] = tmp;
            }
            // Runs of spaces, including the end-of-stream padding, are collapsed until no double
            // space is left, so a short document ends with at most one space.
            str = new String(buffer);

            //Nettoyage de la chaine
            while (str.contains("  "))
                str = str.replace("  ", " ");

        } finally
        {
            if (stream != null) stream.close();
            // Set in finally, so an exception leaves str empty and the poller receives
            // "NO_CONNECT"; a success publishes the cleaned text.
            retour_DownloadTask = str.isEmpty() ? "NO_CONNECT" : str;
        }
        return str;
    }


    // Reception du flux
    private InputStream downloadUrl(String urlString) throws IOException
    {
        URL url = new URL(urlString);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // Read timeout of 20 s and connect timeout of 15 s bound how long the background task can
        // block.
        conn.setReadTimeout(20000 /* milliseconds */);
        conn.setConnectTimeout(15000 /* milliseconds */);
        conn.setRequestMethod("GET");
        conn.setDoInput(true);
        conn.connect();
        InputStream stream = conn.getInputStream();
        return stream;
    }

    // Gestion du timer de recuperation des donnees
    final Handler handlerLectureDonnees = new Handler();

    /**
     * A repeat of 0 gives a one-shot timer that cancels itself after firing; any other value
     * repeats every time_repet ms.
     */
    public void StartTimerLectureDonnees(long time_initial, long time_repet)
    {
        final Timer timerLectureDonnees = new Timer();
        if (time_repet == 0)
            timerLectureDonnees.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    timerLectureDonnees.cancel();
                    OnTimerLectureDonnees();
                }
            }, time_initial);
        else
            timerLectureDonnees.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    OnTimerLectureDonnees();
                }
            }, time_initial, time_repet);
    }

    private void OnTimerLectureDonnees()
    {
        // Timer tasks run on the timer's own thread, so the work is posted to the Handler created
        // with the activity, which runs it on the main thread where views can be touched.
        handlerLectureDonnees.post(new Runnable()
        {
            public void run()
            {
                FonctionTimerLectureDonnees();
            }
        });
    }

    /**
     * Pending re-arms a one-second poll, a real text is shown and cached, and "NO_CONNECT" does
     * nothing, which ends the polling.
     */
    public void FonctionTimerLectureDonnees()
    {
        if (retour_DownloadTask.equals(""))
        {
            nb_lectures_donnees++;
            if (nb_lectures_donnees > 10)
            {
            }
            StartTimerLectureDonnees(1000, 0);
        }
        else if (retour_DownloadTask.contentEquals("NO_CONNECT") == false)
        {
            // Affichage du resultat
            document_textview.setText(retour_DownloadTask);

            // Sauvegarde dans le cache
            EcritureFichier("cache_document_" + doc_demande + ".tmp", retour_DownloadTask.replace("\n","{{br}}"));
            // Saves the timestamp in minutes, which BesoinTelecharger later reads as the cache
            // date, after the text has been cached with line breaks encoded as {{br}}.
            EcritureFichier("time_save_cache_document_" + doc_demande + ".txt",String.valueOf(GetTimeNowMinutes()));
        }
    }


    public int GetTimeNowMinutes()
    {
        // Minutes since the epoch; dividing by 60000 first keeps the value small enough for an
        // int.
        Long tsnow = System.currentTimeMillis() / 60000;
        int now = tsnow.intValue();
        return now;
    }

    /**
     * An empty argument leaves page as "_", which is replaced by "_niveau4".
     */
    public void EnvoiEnregistrement(String enregistrement)
    {
        if (ConnexionOK())
        {
            String parametre = "Apli=" + getString(R.string.num_volume);
            String page = "_" + enregistrement;

            if (page.contentEquals("_") == false)
                parametre += page;
            else
                // Numero de page non definie
                parametre += "_" + "niveau4";


            // The service is started only when this line differs from the one already stored, so
            // repeating the same record sends nothing.
            parametre = parametre.replace("/","|").replace(" - ","-").replace(" :",":").replace(" ","_").replace("\u00e9", "e").replace("\u00e8", "e").replace("\u00e0", "a");

            // On n'envoie que si les parametres sont differents de ceux du fichier
            if (LectureFichier("ligne_parametres_stats").contentEquals(parametre) == false)
            {
                // Ecriture de la chaine de parametres
                EcritureFichier("ligne_parametres_stats", parametre);

                // Envoi des stats
                Intent service = new Intent(this, ServiceEnvoiStats.class);
                this.startService(service);
            }
        }
    }

    /**
     * Any string that does not parse, including an empty one, gives 0.
     */
    public int ConvertStringToInt(String str)
    {
        int myNum = 0;
        try
        {
            myNum = Integer.parseInt(str);
        } catch (NumberFormatException nfe)
        {
        }
        return myNum;
    }

}
