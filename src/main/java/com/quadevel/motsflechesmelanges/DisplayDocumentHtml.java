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

public class DisplayDocumentHtml extends AppCompatActivity {

    ImageView document;
    WebView document_webview;
    String nm_categorie;
    String nm_souscategorie;
    String nm_zone;
    String nm_document;

    String doc_demande; //identifiant unique pour document demande

    String nom_doc;
    String note_doc;
    String url_doc;

    private WebView mWebView = null;

    //pub banniere
    AdView mAdView;
    public void Pub() {
        //est ce que la pub est activée ?
        if (mAdView == null) //si déjà pas affichée
        {
            boolean pub_ok = true;
            if (LectureFichier("pro_version_valide.ini").contains(getString(R.string.pro_version_key).toString())) //version payée ?
                pub_ok = false;
            if (LectureFichier("status_affichage_pub.ini").contains("nopub")) //pub désactivée ?
                pub_ok = false;
            if (!LectureStringRemoteParametre("type_banniere_tete").contains("google")) //est ce que banniere google portail ?
                pub_ok = false;

            if (pub_ok) {
                // Gestion des pubs
                mAdView = new AdView(this);
                if (LectureStringRemoteParametre("id_banniere").isEmpty()) //si remote paramètre id banniere vide, on utilise celle par défaut
                    mAdView.setAdUnitId(getString(R.string.banner_ad_unit_id));
                else
                    mAdView.setAdUnitId(LectureStringRemoteParametre("id_banniere"));
                mAdView.setAdSize(AdSize.SMART_BANNER);
                LinearLayout layout = (LinearLayout)findViewById(R.id.admoblayout);
                layout.addView(mAdView);
                AdRequest adRequest = new AdRequest.Builder()
                        .build();
                mAdView.loadAd(adRequest);
            }

        }
    }



    //bannières Pub
    @Override
    public void onResume() {
        super.onResume();
        if (mAdView != null)
            mAdView.resume();
    }

    @Override
    public void onPause() {
        if (mAdView != null)
            mAdView.pause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (mAdView != null)
            mAdView.destroy();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_display_document_html);

        SetOrientation();

        document_webview = (WebView) findViewById(R.id.webview1);

        nm_categorie = LectureFichier("requette_affichage_categorie");
        nm_souscategorie = LectureFichier("requette_affichage_souscategorie");
        nm_zone = LectureFichier("requette_affichage_zone");
        nm_document = LectureFichier("requette_affichage_document");

        doc_demande = "_cat" + nm_categorie + "_scat" + nm_souscategorie + "_zone" + nm_zone + "_doc" + nm_document;

        //nom du document dans le titre
        nom_doc = LectureStringRemoteParametre("nom" + doc_demande);
        note_doc = LectureStringRemoteParametre("note" + doc_demande);
        url_doc = LectureStringRemoteParametre("url" + doc_demande);

        if (!note_doc.isEmpty())
            setTitle(nom_doc +" (" + note_doc + ")");
        else
            setTitle(nom_doc);


        if (LectureFichier("status_debug.ini").contentEquals("debug"))
            setTitle("DisplayDocumentHtml");

        if (url_doc.contains("(external_link)")) //cas si url pointe vers un lien, on appelle l'url formaté sans le tag external link
        {
            String url  = url_doc.replace("(external_link)","");
            AccesURL(url);
            finish(); //on ferme l'activité
        }
        else
        {

            if(BesoinTelecharger() && (ConnexionOK() || LectureFichier("cache_document_" + doc_demande + ".tmp").isEmpty())) { //si besoin de télécharger le doc
                SendRequette(url_doc);
            }else { //sinon on charge le cache
                String contenu_cache = LectureFichier("cache_document_" + doc_demande + ".tmp").replace("{{br}}","\n"); //ajout des fin de ligne contenue dans cache
                WebSettings settings = document_webview.getSettings();
                settings.setDefaultTextEncodingName("utf-8");
                settings.setJavaScriptEnabled(true);
                settings.setAppCacheEnabled(true);
                document_webview.loadDataWithBaseURL(null, CorrectionUTF8(contenu_cache), "text/html", "utf-8", null); //on met contenu dans WebView
            }
        }
        EnvoiStats();

        Pub();
    }//fin oncreate

    public void EnvoiStats() //envoi des paramètres de stats au service d'envoi
    {
        //Param stats
        if (ConnexionOK())
        {
            String parametre = "Apli=" + getString(R.string.num_volume);
            LectureStringRemoteParametre("id_index");

            String page = "_Doc:";
            page += "_" +MiseEnFormeStringStats(nom_doc); //mots clés à analyser !!!

            parametre= parametre+page;

            //fin parametres
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int largeur_ecran = metrics.widthPixels;
            int hauteur_ecran = metrics.heightPixels;

            String orientation = "h";
            if (largeur_ecran > hauteur_ecran)
                orientation = "h";
            else
                orientation = "v";

            parametre += "_or:" + orientation;

            parametre = parametre.replace("/","|").replace(" - ","-").replace(" :",":").replace(" ","_"); //rustines suppression des caractères gênants

            EcritureFichier("ligne_parametres_stats",parametre);

            Intent intentservice = new Intent(this, ServiceEnvoiStats.class) ;
            startService(intentservice);
        }//fin connectivité internet
    }

    public String MiseEnFormeStringStats(String txt)
    {
        String ligne = txt;
        ligne = ligne.replace("/","|").replace(" - ","-").replace(" :",":").replace(" ","_")
                .replace("é","e").replace("è","e").replace("ê","e").replace("à","a").replace("â","a")
                .replace("ï","i").replace("î","i").replace("ô","o").replace("ö","o").replace("û","u").replace("ü","u").replace("ù","u").replace("ç","c")
                .replace("°","o");//rustines suppression des caractères gênants

        String ret = "";
        for (int i = 0; i < ligne.length(); i++)
        {
            boolean nochange = false;
            if (ligne.charAt(i) == '=')
                nochange = true;
            if (ligne.charAt(i) >= 'a' && ligne.charAt(i) <= 'z') //minuscule
                nochange = true;
            if (ligne.charAt(i) >= 'A' && ligne.charAt(i) <= 'Z') //majuscule
                nochange = true;
            if (ligne.charAt(i) >= '0' && ligne.charAt(i) <= '9') //chiffre
                nochange = true;

            if (nochange)
                ret = ret + ligne.charAt(i);
            else
                ret = ret + "_";
        }
        return ret;
    }

    //fonction qui dit si on a besoin d'aller chercher le document
    public boolean BesoinTelecharger()
    {
        //lecture des cache
        String str_time_cache = LectureFichier("time_save_cache_document_" + doc_demande + ".txt");
        int int_time_cache = 0;
        if (!str_time_cache.isEmpty())
        {
            int_time_cache = Integer.parseInt(str_time_cache);
        }
        int age_cache = GetTimeNowMinutes() - int_time_cache;

        //lecture parametre de validite
        String str_param_age_cache = LectureFichier("duree_validite_cache.ini");
        int int_param_age_cache = 0;
        if (!str_param_age_cache.isEmpty())
        {
            int_param_age_cache = Integer.parseInt(str_param_age_cache);
        }

        //si depassement, c'est qu'il faut aller requeter

        return (age_cache >= int_param_age_cache);
    }

    public void SetOrientation() {
        //orientation paysage/portrait décidée dans orientation du remote.ini
        String orientation = LectureStringRemoteParametre("orientation");
        if (orientation.contentEquals("portrait"))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        if (orientation.contentEquals("paysage"))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }


    //gestion menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_accueil, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        // Handle item selection
        switch (item.getItemId())
        {
            case R.id.menu_options:
                Intent intentparam = new Intent(this, Options.class) ;
                startActivity(intentparam);
                break;

            case R.menu.menu_accueil:

                break;

            default:
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }//fin gestion menu



    //envoi une requette avec DownloadTask
    volatile String retour_DownloadTask = ""; //contenu downloadé, ou NO_CONNECT si échec

    private class DownloadTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... urls) {

            // urls comes from the execute() call: urls[0] is the url.
            String ret = "NO_CONNECT";
            try {
                ret = loadFromNetwork(urls[0]);
            } catch (IOException e) {

            }
            return ret;
        }
        // onPostExecute logs the results of the AsyncTask.
        @Override
        protected void onPostExecute(String result) {

            Log.i(TAG, result);
        }


    }

    public static final String TAG = "Network Connect";

    public int max_size_download = 50000; //taille max d'un document downloadé



    private void SendRequette(String requette)
    {
        if (ConnexionOK())
        {
            retour_DownloadTask = "";
            new DownloadTask().execute(requette); //envoi de la requette http
            StartTimerLectureDonnees(1000,0);
        }
        else
        {
            retour_DownloadTask = "NO_CONNECT";
        }
    }

    private String LectureStringRemoteParametre(String _nm_valeur)
    {
        String nm_valeur = _nm_valeur; //pour ne pas écraser l'argument

        //ajout de la langue
        if (contenu_brut_fichier_remote_ini.isEmpty())
            contenu_brut_fichier_remote_ini = LectureFichier("remote_ini.ini");

        if (contenu_brut_fichier_remote_ini.contains("<"+ nm_valeur + "_" + getString(R.string.language) + "> = "))
        {
            nm_valeur+= "_" + getString(R.string.language);
        }

        //ligne remote_ini
        String result;
        if (contenu_brut_fichier_remote_ini.contentEquals(""))
            result = "";
        else
        {
            if (nm_valeur.contentEquals(""))
                result = contenu_brut_fichier_remote_ini;
            else
            {
                String recherche = "<" + nm_valeur + "> = ";
                if (!contenu_brut_fichier_remote_ini.contains(recherche))
                    result = "";
                else //valeur entre la balise et le ';' suivant
                {
                    String ligne = "";
                    int index1 = contenu_brut_fichier_remote_ini.indexOf(recherche, 0) + recherche.length();
                    int index2 = contenu_brut_fichier_remote_ini.indexOf(";", index1);

                    ligne = contenu_brut_fichier_remote_ini.substring(index1,index2);
                    result = ligne.replace("{{br}}","\n").replace("{{BR}}","\n");
                }
            }
        }
        return result;
    }

    private int LectureIntRemoteParametreParametre(String nm_valeur)
    {
        int intvaleur = 0;
        String stringvaleur = LectureStringRemoteParametre(nm_valeur);
        if (!stringvaleur.contentEquals(""))
            try {
                intvaleur = Integer.parseInt(stringvaleur);
            }
            catch (Exception e) {/* gestion de l’exception */}
        return intvaleur;
    }


    private void EcritureFichier(String nomFichier, String monText)
    {
        BufferedWriter writer = null;

        try
        {
            //Fichier stocke sur la memoire interne de l'appareil Android

            File dir = getDir("fichiers_utilisateur", MODE_PRIVATE); //repertoire interne ou le fichier sera stocké
            File newfile = new File(dir.getAbsolutePath() + File.separator + nomFichier);
            newfile.createNewFile(); //Creation du fichier

            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(newfile))); // flux d'écriture dans le fichier

            writer.write(monText);

        }catch(Exception e){e.printStackTrace();}//fin catch
        finally{if(writer != null){try{ writer.close(); }catch(IOException e){e.printStackTrace();}}}//fin bloc
    }//fin bloc enregistrer dans un fichier

    //fonction de lecture du fichier
    private String LectureFichier (String nomFichier)
    {
        String monText = ""; //variable de retour txt
        //Fichier stocke sur la memoire interne de l'appareil Android
        File dir = getDir("fichiers_utilisateur", MODE_PRIVATE); //repertoire interne ou le fichier est stocké
        File newfile = new File(dir.getAbsolutePath() + File.separator + nomFichier);
        if (newfile.exists())
        {
            BufferedReader input = null;
            try {
                input = new BufferedReader(new InputStreamReader(new FileInputStream(newfile))); //on va lire dans newfile
                StringBuffer buffer = new StringBuffer(); //creer un buffer string
                String line = "";
                while ((line = input.readLine()) != null)  //lecture ligne par ligne
                {
                    buffer.append(line); //les fins de ligne ne sont pas conservées
                }//fin while
                monText = buffer.toString(); //ajoute au txt buffer
            }
            catch (Exception e) {e.printStackTrace();}
            finally{if(input != null){try {  input.close(); }catch(IOException e){e.printStackTrace();}}}//fin bloc
        }//fin si fichier existe
        return monText;
    }//fin fonction lecture de fichier


    private void InfoBulle(String message, boolean force)
    {
        if (LectureFichier("info_bulles_aide.ini").contentEquals("oui") || force) //l'argument force permet d'afficher la bulle même si l'aide est désactivée
        {
            Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            TextView v = (TextView) toast.getView().findViewById(android.R.id.message); //texte du toast
            v.setTextColor(Color.YELLOW); //couleur texte
            toast.show();
        }
    }

    public void MessageBox(String message, String titre) {
        new AlertDialog.Builder(this)
                .setTitle(titre)
                .setMessage(message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which)
                    {

                    }
                })
                .show();
    }

    public void AccesURL(String url)
    {
        if (ConnexionOK())
        {
            Intent i = new Intent(Intent.ACTION_VIEW); //action a réaliser
            Uri u = Uri.parse(url);
            i.setData(u);
            startActivity(i);
        }
        else
        {
            InfoBulle(getString(R.string.message_non_connecte), true);
        }
    }

    public boolean ConnexionOK()
    {
        boolean ret = false;
        ConnectivityManager connMgr = (ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connMgr != null)
        {
            NetworkInfo[] netInfo = connMgr.getAllNetworkInfo();
            if (netInfo != null)
            {
                for (int i=0; i<netInfo.length; i++) //on teste les réseaux jusqu'a trouver un activé
                {
                    if (netInfo[i].getState() == NetworkInfo.State.CONNECTED)
                    {
                        ret = true; //connecté !!!
                        break; //on arrete le for
                    }
                }//fin for
            }//fin netInfo != null
        }//fin connMgr != null
        return ret;
    }//fin fonction ConnexionOK


    // Given a string representation of a URL, downloads its content as text.
    private String loadFromNetwork(String urlString) throws IOException {
        InputStream stream = null;
        String str = "NO_CONNECT";

        try {
            stream = downloadUrl(urlString); //on recoit requette demandée

            //parse page
            char[] buffer = new char[max_size_download]; //buffer de lecture
            for (int i = 0; i < max_size_download; i++){
                char tmp = (char) stream.read();
                if (tmp <= 255 && tmp >= 1)
                    buffer[i] = tmp;
                else
                    buffer[i] = ' '; //on élimine caractere unicode bloquant et la fin de flux
            }

            str = new String(buffer);

            while (str.contains("  ")){ //on réduit les espaces multiples
                str = str.replace("  ", " ");
            }

        }
        finally {
            if (stream != null)
                stream.close();
            retour_DownloadTask = str;
        }
        return str;
    }

    // Given a string representation of a URL, sets up a connection and gets an input stream.
    private InputStream downloadUrl(String urlString) throws IOException {
        URL url = new URL(urlString);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection(); //défini qu'on est dans httpurlconnection
        conn.setReadTimeout(20000 /* milliseconds */); //20s timeout à partir duquel on déclenche l'exception
        conn.setConnectTimeout(15000); /* milliseconds */
        conn.setRequestMethod("GET"); //le contenu de la page demandée va etre récupéré avec la méthode get
        conn.setDoInput(true);

        conn.connect(); //connecte

        InputStream stream = conn.getInputStream(); //on récup le flux d'entrée
        return stream;
    }


    int nb_lectures_donnees = 0;
    public void StartTimerLectureDonnees(long time_initial, long time_repet)
    {
        final Timer myTimer = new Timer();
        if (time_repet==0) //cas ponctuel
            myTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    myTimer.cancel();
                    OnTimerLectureDonnees();
                }
            }, time_initial);
        else //cas cyclique
            myTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    OnTimerLectureDonnees();
                }
            }, time_initial, time_repet);
    }

    final Handler handlerLectureDonnees = new Handler();
    private void OnTimerLectureDonnees() {
        handlerLectureDonnees.post(new Runnable() {
            public void run() {
                FonctionTimerLectureDonnees();
            }
        });
    }

    String contenu_brut_fichier_remote_ini = "";

    public void FonctionTimerLectureDonnees()
    {
        if (retour_DownloadTask.equals(""))
        {
            nb_lectures_donnees ++;
            if (nb_lectures_donnees>10) //si on a fait 10 essais (ex 10s)
            {

            }
            StartTimerLectureDonnees(1000,0);
        }
        else
        {
            if (! retour_DownloadTask.contentEquals("NO_CONNECT")) //si ok, on a downloadé contenu page
            {


                WebSettings settings = document_webview.getSettings();
                settings.setDefaultTextEncodingName("utf-8");
                settings.setJavaScriptEnabled(true);
                settings.setAppCacheEnabled(true);
                document_webview.loadDataWithBaseURL(null, CorrectionUTF8(retour_DownloadTask), "text/html", "utf-8", null); //on met ça dans le webview
                //dans un fichier cache
                EcritureFichier("cache_document_" + doc_demande + ".tmp",retour_DownloadTask.replace("\n","{{br}}")); //ajout de la fin de ligne codée avant écriture dans cache
                EcritureFichier("time_save_cache_document_" + doc_demande + ".txt",String.valueOf(GetTimeNowMinutes()));
            }

        }
    }

    public String CorrectionUTF8(String txt)
    {
        String htcode = txt;

        htcode = htcode.replace("\u00c3\u00a9","\u00e9").replace("\u00c3\u00a8","\u00e8").replace("\u00c3\u00a7","\u00e7").replace("\u00c3\u00aa","\u00ea").replace("\u00ef\u00bb\u00bf",""); //correction encodage
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < htcode.length(); i++) {
            char c = htcode.charAt(i);
            if (c == '\u00c3' && i + 1 < htcode.length() && htcode.charAt(i + 1) >= '\u0080' && htcode.charAt(i + 1) <= '\u00bf') {
                c = (char) (htcode.charAt(++i) + 0x40); //lettre accentuée codée sur deux octets
            }
            sb.append(c);
        }
        htcode = sb.toString();
        return htcode;
    }

    public int GetTimeNowMinutes()
    {
        Long tsnow = System.currentTimeMillis()/60000;
        int now = tsnow.intValue();
        return now;
    }

    public void EnvoiEnregistrement(String enregistrement) //envoi des paramètres de stats au service d'envoi
    {
        //Param stats
        if (ConnexionOK())
        {
            String parametre = "Apli=" + getString(R.string.num_volume);
            String page = "_" + enregistrement; //mots clés à analyser !!!
            if (!page.contentEquals("_"))
                parametre+= page;
            else
                parametre+= "_niveau4";

            //fin parametres
            parametre = parametre.replace("/","|").replace(" - ","-").replace(" :",":").replace(" ","_"); //rustines suppression des caractères gênants
            parametre = parametre.replace("é","e").replace("è","e").replace("à","a");//on élimine les accents

            Boolean param_identiques = LectureFichier("ligne_parametres_stats").contentEquals(parametre);
            if (!param_identiques) //si paramètres passe n'a pas déjà été envoyée
            {
                EcritureFichier("ligne_parametres_stats",parametre);
                Intent intentservice = new Intent(this, ServiceEnvoiStats.class) ;
                startService(intentservice);
            }
        }//fin connectivité internet
    }

    public int ConvertStringToInt(String str)
    {
        int myNum = 0;
        try
        {
            myNum = Integer.parseInt(str);
        }catch(NumberFormatException nfe){}
        return myNum;
    }

}
