/*
 * Shows one text document chosen by ids stored in local files, and can also show a sorted index of
 * crossword answer words. onCreate builds a document key from those ids and looks up the title,
 * note and URL in the cached remote parameter file. It then shows a cached copy, or downloads the
 * URL on an AsyncTask while a Timer polls the shared field retour_DownloadTask once a second and
 * displays and caches the result on the UI thread. It also writes a stats line to a file and
 * starts ServiceEnvoiStats, and it adds an ad banner unless local or remote settings turn it off.
 */
package com.quadevel.motsflechesmelanges;

import android.app.Activity;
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
import android.view.View;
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class DisplayDocumentTexte extends AppCompatActivity {
    private WebView mWebView=null;
    ImageView document;
    TextView document_textview;
    String nm_categorie;
    String nm_souscategorie;
    String nm_zone;
    String nm_document;
    String doc_demande;
    String nom_doc;
    String note_doc;
    String url_doc;

    // Déclaration de la bannière
    AdView mAdView;


    /**
     * Creates the banner once, and only when all three checks pass: pro_version_valide.ini does
     * not contain the pro key, status_affichage_pub.ini does not contain "nopub", and the remote
     * type_banniere_tete value contains "google". The ad unit id comes from the remote id_banniere
     * value, or from the string resource when that value is empty.
     */
    public void Pub()
    {       // place la banniere publicitaire
        // si aucune bannière n'a encore été créée
        if(mAdView==null) {
            boolean pub_ok=true;
            if(LectureFichier("pro_version_valide.ini").contains(getString(R.string.pro_version_key).toString())) {
                pub_ok=false;
            }
            if(LectureFichier("status_affichage_pub.ini").contains("nopub")) {pub_ok=false;}

            // An absent remote parameter reads as "", so a missing type_banniere_tete also turns
            // the banner off.
            if(!LectureStringRemoteParametre("type_banniere_tete").contains("google")) {pub_ok=false;}
            if(pub_ok) {
                mAdView = new AdView(this);
                // id de la bannière : paramètre distant s'il existe, sinon la ressource
                if (LectureStringRemoteParametre("id_banniere").isEmpty()) {
                    mAdView.setAdUnitId(getString(R.string.banner_ad_unit_id));
                }
                else {
                    mAdView.setAdUnitId(LectureStringRemoteParametre("id_banniere"));
                }
            /* --- ci-dessous, changer la configuration des tailles : */
                mAdView.setAdSize(AdSize.SMART_BANNER);
                // The banner is placed inside the admoblayout container, so that view must exist
                // in activity_display_document_texte.
                LinearLayout layout = (LinearLayout) findViewById(R.id.admoblayout);
                layout.addView(mAdView);
                // Initiate a generic request to load it with an ad
                AdRequest adRequest = new AdRequest.Builder()
                                                   .build();
                mAdView.loadAd(adRequest);
            }
        }
    }

    // gestion du cycle de vide de la bannière
    @Override
    public void onResume() {
        super.onResume();
        // mAdView stays null when Pub chose not to show an ad, so each lifecycle call is guarded.
        if(mAdView!=null){mAdView.resume();}
    }

    @Override
    public void onPause() {
        if(mAdView!=null){mAdView.pause();}
        super.onPause();
    }
    /** Called before the activity is destroyed. */
    @Override
    public void onDestroy() {
        if(mAdView!=null){mAdView.destroy();}
        // Stops the polling timer and drops handler posts that are still queued, so
        // FonctionTimerLectureDonnees cannot touch the text view after the activity is gone.
        if(timerLectureDonnees!=null){timerLectureDonnees.cancel();}
        handlerLectureDonnees.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_display_document_texte);

        // Runs before the document is loaded, so a forced orientation is already set when content
        // is shown.
        SetOrientation();
        document_textview=(TextView)findViewById(R.id.textViewContenu);
        nm_categorie    =LectureFichier("requette_affichage_categorie");
        nm_souscategorie=LectureFichier("requette_affichage_souscategorie");
        nm_zone         =LectureFichier("requette_affichage_zone");
        nm_document     =LectureFichier("requette_affichage_document");
        // For example, ids 2, 1, 3 and 5 give "_cat2_scat1_zone3_doc5", and the remote keys become
        // "nom_cat2_scat1_zone3_doc5", "note_…" and "url_…".
        doc_demande="_cat"+nm_categorie+"_scat"+nm_souscategorie+"_zone"+nm_zone+"_doc"+nm_document;

        nom_doc  =LectureStringRemoteParametre("nom"+doc_demande);
        note_doc =LectureStringRemoteParametre("note"+doc_demande);
        url_doc  =LectureStringRemoteParametre("url"+doc_demande);
        // With nom "Chapitre" and note "3/5" the title reads "Chapitre (3/5)"; an empty note gives
        // just the name.
        if(!note_doc.isEmpty()) {
            setTitle(nom_doc+" ("+note_doc+")");
        }
        else {
            setTitle(nom_doc);
        }

        if(LectureFichier("status_debug.ini").contentEquals("debug")) {setTitle("DisplayDocumentTexte");}

        // The URL value "{{index_des_mots}}" is a keyword rather than an address: it shows the
        // word index built from the remote grids instead of downloading anything.
        if (!url_doc.contentEquals("{{index_des_mots}}")) {
            // Downloads when the cache is stale and either the network is up or no cache exists.
            // If the cache is stale, there is no connection and no cache, SendRequette only sets
            // NO_CONNECT and the text view stays empty.
            if (BesoinTelecharger() && (ConnexionOK() || LectureFichier("cache_document_" + doc_demande + ".tmp").isEmpty())) {
                SendRequette(url_doc);
            } else {
                String contenu_cache = LectureFichier("cache_document_" + doc_demande + ".tmp");
                // LectureFichier joins lines without separators, so line breaks are saved as
                // {{br}} and restored here.
                contenu_cache = contenu_cache.replace("{{br}}", "\n");
                document_textview.setText(contenu_cache);
            }
        }
        else
        {
            document_textview.setText(GetIndexDesMotsDuJeux());
        }


        EnvoiStats();
        // instancie la bannière publicitaire quand la page est chargée mais pas encore affichée
        Pub();
    }

    /**
     * Groups the sorted words by length, one paragraph for each length from 2 to 13 and one for 14
     * or more, with paragraphs separated by a blank line. One-letter words fall in no group and
     * are dropped. For example, "AN CHAT NID OS" gives "AN OS \n\nNID \n\nCHAT \n\n".
     */
    private String GetIndexDesMotsDuJeux() {
        String ret="";
        String liste2="";  String liste3="";  String liste4="";  String liste5="";  String liste6="";
        String liste7="";  String liste8="";  String liste9="";  String liste10=""; String liste11="";
        String liste12=""; String liste13=""; String liste14="";
        String liste_mots=GetIndexDesMotsDesGrillesFlecheesEtCRoises();
        // Sorting first keeps every length group in alphabetical order, because each loop keeps
        // the order of the array.
        liste_mots=ClassementMots(liste_mots," ");
        String[] tb_liste_mots;
        tb_liste_mots=liste_mots.split(" ");
        for(int i=0;i<tb_liste_mots.length;i++){ if(tb_liste_mots[i].length()==  2){liste2 +=tb_liste_mots[i]+" ";} }
        for(int i=0;i<tb_liste_mots.length;i++){ if(tb_liste_mots[i].length()==  3){liste3 +=tb_liste_mots[i]+" ";} }
        for(int i=0;i<tb_liste_mots.length;i++){ if(tb_liste_mots[i].length()==  4){liste4 +=tb_liste_mots[i]+" ";} }
        for(int i=0;i<tb_liste_mots.length;i++){ if(tb_liste_mots[i].length()==  5){liste5 +=tb_liste_mots[i]+" ";} }
        for(int i=0;i<tb_liste_mots.length;i++){ if(tb_liste_mots[i].length()==  6){liste6 +=tb_liste_mots[i]+" ";} }
        for(int i=0;i<tb_liste_mots.length;i++){ if(tb_liste_mots[i].length()==  7){liste7 +=tb_liste_mots[i]+" ";} }
        for(int i=0;i<tb_liste_mots.length;i++){ if(tb_liste_mots[i].length()==  8){liste8 +=tb_liste_mots[i]+" ";} }
        for(int i=0;i<tb_liste_mots.length;i++){ if(tb_liste_mots[i].length()==  9){liste9 +=tb_liste_mots[i]+" ";} }
        for(int i=0;i<tb_liste_mots.length;i++){ if(tb_liste_mots[i].length()== 10){liste10+=tb_liste_mots[i]+" ";} }
        for(int i=0;i<tb_liste_mots.length;i++){ if(tb_liste_mots[i].length()== 11){liste11+=tb_liste_mots[i]+" ";} }
        for(int i=0;i<tb_liste_mots.length;i++){ if(tb_liste_mots[i].length()== 12){liste12+=tb_liste_mots[i]+" ";} }
        for(int i=0;i<tb_liste_mots.length;i++){ if(tb_liste_mots[i].length()== 13){liste13+=tb_liste_mots[i]+" ";} }
        for(int i=0;i<tb_liste_mots.length;i++){ if(tb_liste_mots[i].length() >=14){liste14+=tb_liste_mots[i]+" ";} }
        if(!liste2.isEmpty() ) {ret=ret+liste2 ;ret=ret+"\n\n";}
        if(!liste3.isEmpty() ) {ret=ret+liste3 ;ret=ret+"\n\n";}
        if(!liste4.isEmpty() ) {ret=ret+liste4 ;ret=ret+"\n\n";}
        if(!liste5.isEmpty() ) {ret=ret+liste5 ;ret=ret+"\n\n";}
        if(!liste6.isEmpty() ) {ret=ret+liste6 ;ret=ret+"\n\n";}
        if(!liste7.isEmpty() ) {ret=ret+liste7 ;ret=ret+"\n\n";}
        if(!liste8.isEmpty() ) {ret=ret+liste8 ;ret=ret+"\n\n";}
        if(!liste9.isEmpty() ) {ret=ret+liste9 ;ret=ret+"\n\n";}
        if(!liste10.isEmpty()) {ret=ret+liste10;ret=ret+"\n\n";}
        if(!liste11.isEmpty()) {ret=ret+liste11;ret=ret+"\n\n";}
        if(!liste12.isEmpty()) {ret=ret+liste12;ret=ret+"\n\n";}
        if(!liste13.isEmpty()) {ret=ret+liste13;ret=ret+"\n\n";}
        if(!liste14.isEmpty()) {ret=ret+liste14;ret=ret+"\n\n";}
        return ret;
    }
    /**
     * Splits on the separator, sorts with natural String order (case-sensitive, by UTF-16 code
     * unit) and rejoins with a separator after each word. For example, "NID CHAT " with " " gives
     * "CHAT NID ". The separator is used as a regular expression by split, and trailing empty
     * pieces are dropped.
     */
    private String ClassementMots(String liste_mots, String separateur)
    {
        String ret="";
        String[] tb_liste_mots;
        tb_liste_mots=liste_mots.split(separateur);
        List namesList = new ArrayList();
        for(int i=0;i<tb_liste_mots.length;i++){namesList.add(tb_liste_mots[i]);}
        Collections.sort(namesList);
        for(int i=0;i<tb_liste_mots.length;i++){ret=ret+namesList.get(i); ret=ret+separateur;}
        return ret;
    }

    /**
     * Collects every answer word written as <WORD> in the definitions part of each grid in
     * remote_ini.ini. The file is split on "<grille_cat", and in each piece the text runs from
     * "definitions=" to the first "£" after it.
     */
    private String GetIndexDesMotsDesGrillesFlecheesEtCRoises()
    {
        String table_grille[]=LectureFichier("remote_ini.ini").split("<grille_cat");
        String ret="";
        for(int i=0;i<table_grille.length;i++)
        {
            int index1=table_grille[i].indexOf("definitions=");
            int index2=table_grille[i].indexOf("£",index1);
            if((index1!=-1) && (index2!=-1))
            {
                // The substring stops one character before "£". For example,
                // "definitions=x<CHAT>y<NID>£" gives "definitions=x<CHAT>y<NID", which is split on
                // ">" into "definitions=x<CHAT" and "y<NID".
                String[] table_les_def=table_grille[i].substring(index1,index2-1).split(">");
                for(int j=0;j<table_les_def.length;j++)
                {
                    // split removed the ">", so it is added back. Keeping the text from "<" onward
                    // then drops the clue text and leaves "<CHAT>" and "<NID>".
                    table_les_def[j]=table_les_def[j]+">";
                    int index3=table_les_def[j].indexOf("<");
                    if(index3!=-1){ret=ret+table_les_def[j].substring(index3);}
                }
            }
        }
        // "<CHAT><NID>" becomes "CHAT NID ", a space-separated list that ClassementMots can split.
        return ret.replace("<","").replace(">"," ");
    }

    /**
     * Builds a line such as "Apli=7_Doc:_Chapitre_1_or:v" and passes it to ServiceEnvoiStats only
     * through the file ligne_parametres_stats, because the Intent carries no extras. Nothing is
     * written or started when offline.
     */
    public void EnvoiStats(){
        if(ConnexionOK()) {
            String parametre = "Apli=" + getString(R.string.num_volume);
            LectureStringRemoteParametre("id_index");
            parametre = parametre + "_Doc:";
            parametre = parametre + "_" + MiseEnFormeStringStats(nom_doc);

            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int largeur_ecran=metrics.widthPixels;
            int hauteur_ecran=metrics.heightPixels;
            String orientation;
            // Orientation is taken from the current pixel size, so a square screen counts as "v".
            if(largeur_ecran>hauteur_ecran){orientation="h";}
            else                           {orientation="v"; }
            parametre = parametre + "_or:" + orientation;

            parametre=parametre.replace("/","|");
            parametre=parametre.replace(" - ","-");
            parametre=parametre.replace(" :",":");
            parametre=parametre.replace(" ","_");

            EcritureFichier("ligne_parametres_stats", parametre);
            startService(new Intent(this, ServiceEnvoiStats.class)); // démarre le service d'envoi de stats
        }
    }
    /**
     * Maps the listed accented letters to plain ones, then replaces every character other than
     * '=', ASCII letters and digits with '_'. This includes the '|', '-' and ':' produced by the
     * first replacements. For example, "Café / Noël" gives "Cafe_|_Noël", then "Cafe___No_l",
     * because 'ë' is not in the list.
     */
    public String MiseEnFormeStringStats(String txt) {
        String ligne=txt;
        // remplace caracteres accentués
        ligne=ligne.replace("/","|").replace(" - ","-").replace(" :",":").replace(" ","_")
                .replace("é","e").replace("è","e").replace("ê","e").replace("à","a")
                .replace("â","a").replace("ï","i").replace("î","i").replace("ô","o")
                .replace("ö","o").replace("û","u").replace("ü","u").replace("ù","u")
                .replace("ç","c").replace("°","o")
        ;
        // supprime caracteres non autorisés
        String ret="";
        for(int i=0;i<ligne.length();i++) {
            boolean nochange=false;
            if(ligne.charAt(i)=='='      ) {nochange=true;}
            if((ligne.charAt(i)>='a')&&(ligne.charAt(i)<='z')) {nochange=true;}
            if((ligne.charAt(i)>='A')&&(ligne.charAt(i)<='Z')) {nochange=true;}
            if((ligne.charAt(i)>='0')&&(ligne.charAt(i)<='9')) {nochange=true;}
            if(nochange) { ret=ret+ligne.charAt(i);}
            else         { ret=ret+"_";}
        }
        return ret;
    }
    /**
     * Returns true when the cached copy is at least duree_validite_cache.ini minutes old. For
     * example, saved at minute 1000, now 1030, validity 60: the age is 30, so the cache is used. A
     * missing time file counts as minute 0, and a missing validity counts as 0, and either one
     * makes the result true. A non-numeric value in either file throws NumberFormatException.
     */
    public boolean BesoinTelecharger()
    {
        String str_time_cache=LectureFichier("time_save_cache_document_"+doc_demande+".txt");
        int int_time_cache=0;
        if(!(str_time_cache.isEmpty())){int_time_cache=Integer.parseInt(str_time_cache);}
        int age_cache=GetTimeNowMinutes()-int_time_cache;
        String str_param_age_cache=LectureFichier("duree_validite_cache.ini");
        int int_param_age_cache=0;
        if(!(str_param_age_cache.isEmpty())){int_param_age_cache=Integer.parseInt(str_param_age_cache);}



        return (age_cache>=int_param_age_cache);
    }
    // set portrait/paysage
    public void SetOrientation()
    {
        // Any value other than "portrait" or "paysage", including an absent one, leaves the
        // orientation as the system chooses.
        String orientation= LectureStringRemoteParametre("orientation");
        if(orientation.contentEquals("portrait")){setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);}
        if(orientation.contentEquals("paysage" )){setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);}
    }
    // gestion du menu


    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action menu
        this.getMenuInflater().inflate(R.menu.menu_accueil, menu);

        return true;
    }
    /**
     * Only menu_options is handled here; it opens Options. Other ids go to the superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        // Traitement de l'appui sur l'item du menu 'Options'
        switch (item.getItemId()) {
            case R.menu.menu_accueil:
                break;
            case R.id.menu_options:
                Intent intent_page_options = new Intent(this, Options.class);
                startActivity(intent_page_options);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }
    // fin gestion du menu


    private void SendRequette(String requette)
    {
        // Clears the shared result before the task starts, so the first timer tick one second
        // later sees "" and waits rather than reading an old result.
        if(ConnexionOK()) {
            retour_DownloadTask="";
            new DownloadTask().execute(requette);
            StartTimerLectureDonnees(1000,0);
        }
        else
        {
            retour_DownloadTask="NO_CONNECT";
        }
    }
    /**
     * Holds the text of remote_ini.ini after the first read. While it is empty the file is read
     * again on every lookup.
     */
    String contenu_brut_fichier_remote_ini="";
    /**
     * Looks up a value stored as "<name> = value;" in remote_ini.ini. The entry "<name_lang> = "
     * for the app language is used in place of "<name> = " when present. The value runs to the
     * next ';', and {{br}} or {{BR}} become line breaks. For example, "<orientation> = portrait;"
     * gives "portrait". It returns "" when the file is empty or the key is absent, and the whole
     * file when the name is "". A found value with no ';' after it makes substring throw.
     */
    private String LectureStringRemoteParametre(String valeur_demandee) {
        String ret = valeur_demandee;
        String nm_valeur=valeur_demandee;
        if(contenu_brut_fichier_remote_ini.isEmpty()){contenu_brut_fichier_remote_ini=LectureFichier("remote_ini.ini");}
        if(contenu_brut_fichier_remote_ini.contains("<"+nm_valeur+"_"+ getString(R.string.language)+"> = ")){
            nm_valeur=nm_valeur+"_"+getString(R.string.language);
        }
        if (contenu_brut_fichier_remote_ini.contentEquals("")) {
            ret = "";
        } else if (nm_valeur.contentEquals("")) {
            ret = contenu_brut_fichier_remote_ini;
        } else {
            String recherche = "<" + nm_valeur + "> = ";
            if (contenu_brut_fichier_remote_ini.contains(recherche)) {
                int index1 = contenu_brut_fichier_remote_ini.indexOf(recherche, 0) + recherche.length();
                int index2 = contenu_brut_fichier_remote_ini.indexOf(";", index1);
                ret = contenu_brut_fichier_remote_ini.substring(index1, index2);
                // remplacer les mot clef pour sauts de lignes
                ret = ret.replace("{{br}}", "\n");
                ret = ret.replace("{{BR}}", "\n");
            } else {
            ret = "";
            }
        }
        return ret;
    }

    /**
     * Returns 0 when the value is absent or does not parse as an int.
     */
    private int LectureIntRemoteParametreParametre(String nm_valeur) {
        int intvaleur=0;
        String stringvaleur=LectureStringRemoteParametre(nm_valeur);
        if(!(stringvaleur.contentEquals(""))) {
            try{intvaleur = Integer.parseInt(stringvaleur);}catch(Exception e){}

        }
        return intvaleur;
    }

    /**
     * Writes into the app-private directory fichiers_utilisateur and replaces any earlier content.
     * Errors are only printed, so a failed write leaves the caller unaware.
     */
    private void EcritureFichier(String nomFichier, String monText)
    {
        BufferedWriter bufferedWriter = null;
        try{
            // on crée un nouveau flux sur le fichier du dossier privé de l'application
            File dir = getDir("fichiers_utilisateur", Activity.MODE_PRIVATE);
            File newfile = new File(dir.getAbsolutePath()+File.separator+nomFichier);
            newfile.createNewFile();
            bufferedWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(newfile)));
            bufferedWriter.write(monText);

        }catch(Exception e){
            e.printStackTrace();
        } finally
        {
            if(bufferedWriter!=null)
            {
                try {
                    bufferedWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * Returns the file from fichiers_utilisateur with all lines joined and no line breaks kept, or
     * "" when the file does not exist or reading fails. This is why callers can test a missing
     * setting with isEmpty and why the cache uses {{br}}.
     */
    private String LectureFichier(String nomFichier)
    {
        //on précise que l'on aimerait un contenu de fichier accessible uniquement à cette application.

        //nous souhaitons récupérer un fichier existant et le lire.
        //Comme en java il nous faut créer un flux avec un "BufferedReader".

        BufferedReader bufferedReader = null; String monText = "";
        File dir = getDir("fichiers_utilisateur", Activity.MODE_PRIVATE);
        File newfile = new File(dir.getAbsolutePath()+File.separator+nomFichier);
        if (newfile.exists()){
            StringBuffer buffer;
            try{
                bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(newfile)));
                buffer = new StringBuffer();
                String ligne;

                //Puis tant qu'il y a des lignes à lire, on les ajoute au tampon.
                while ((ligne = bufferedReader.readLine()) != null)
                {
                    buffer.append(ligne);
                }
                monText = buffer.toString();
            }catch(Exception e){
                e.printStackTrace();
            }finally{
                if(bufferedReader!=null){
                    try {
                        bufferedReader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return monText;
    }
    /**
     * Shows a centred toast with yellow text when the help setting equals exactly "oui", or always
     * when forced is true.
     */
    private void InfoBulle(String message, boolean forced) { //sample InfoBulle("un message...")
        if( (LectureFichier("info_bulles_aide.ini").contentEquals("oui")) || (forced)) {
            Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0); // ,0,0 => x,y
            View view = toast.getView();
            TextView text = (TextView) view.findViewById(android.R.id.message);
            text.setTextColor(Color.YELLOW);
            toast.show();
        }
    }

    public void MessageBox(String message, String Titre) {
        new AlertDialog.Builder(this)
                .setTitle(Titre)
                .setMessage(message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener(){ public void onClick(DialogInterface dialog, int which) { } })
                .show();
    }
    /**
     * Opens the URL in whatever app handles ACTION_VIEW. When offline it shows the not-connected
     * message instead.
     */
    public void AccesURL(String url) {
        if(ConnexionOK()) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            Uri u = Uri.parse(url);
            i.setData(u);
            startActivity(i);
        }
        else
        {
            InfoBulle(getString(R.string.message_non_connecte), true);
        }
    }


    /**
     * The display does not depend on onPostExecute: loadFromNetwork stores its text in
     * retour_DownloadTask, and the timer polls that field. An IOException turns into the return
     * value "NO_CONNECT" here.
     */
    private class DownloadTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {
            // urls comes from the execute() call: urls[0] is the url.
            try {
                return loadFromNetwork(urls[0]);
            } catch (IOException e) {
                return "NO_CONNECT";
            }
        }
        // onPostExecute logs the results of the AsyncTask.
        @Override
        protected void onPostExecute(String result) {
            Log.i("Network Connect", result);
        }
    }   // FIN private class DownloadTask extends AsyncTask<String, Void, String> {
    /**
     * True when at least one network reported by the system is CONNECTED. The loop does not stop
     * early, but the result is the same.
     */
    public boolean ConnexionOK() {
        boolean ret=false;
        ConnectivityManager connectivity = (ConnectivityManager)getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null) {
                for (int i = 0; i < info.length; i++) {
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        ret=true;
                    }
                }
            }
        }
        return ret;
    }
        // instanciate initialisation du timer de lecture des données
        final Handler handlerLectureDonnees = new Handler();
        /**
         * The Timer runs its tasks on a background thread. handlerLectureDonnees is created with
         * the activity, so its posts run on the main thread where views may be changed.
         * nb_lectures_donnees counts the polls that found no result yet.
         */
        Timer timerLectureDonnees = null;
        int nb_lectures_donnees = 0;

    public static final String TAG="Network Connect";

    /**
     * Exactly this many characters are read on each download, whatever the real size of the
     * response.
     */
    public int max_size_download=500000;
    /**
     * Reads one byte per character, so multi-byte text arrives as separate characters. The value
     * -1 at end of stream casts to 0xFFFF and becomes a space, as do zero bytes. Runs of spaces
     * are then collapsed. For example, a 300-byte page gives its 300 characters plus one trailing
     * space instead of 499700 padding spaces. Newlines are kept.
     */
    private String loadFromNetwork(String urlString) throws IOException{
        InputStream stream = null;
        String texte="";
        try {
            stream = downloadUrl(urlString);

            // lit max_size_download caractères; les caractères hors 1..255 (dont la fin de flux) deviennent des espaces
            char tmp=' ';
            char buffer[]=new char[max_size_download];
            for(int i=0;i<max_size_download;i++)
            {
                tmp=(char)stream.read();
                if(tmp>255 || tmp<1){tmp=' ';}
                buffer[i]=tmp;
            }
            texte=new String(buffer);

            while (texte.contains("  ")){texte=texte.replace("  "," ");}
        } finally {
            if (stream != null) {
                stream.close();
            }
            // texte is still empty only when an exception happened before the buffer was built.
            // The field then holds "NO_CONNECT" while the exception goes up to doInBackground.
            if(texte.isEmpty()){retour_DownloadTask="NO_CONNECT";}
        }
        // This assignment runs on the AsyncTask thread. It is the signal the polling timer waits
        // for.
        retour_DownloadTask=texte;
        return texte;
    }
    /**
     * Three states: "" while a download is pending, "NO_CONNECT" on failure or no network,
     * otherwise the downloaded text.
     */
    String retour_DownloadTask="";
    // Given a string representation of a URL, sets up a connection and gets an input stream.
    private InputStream downloadUrl(String urlString) throws IOException {
        URL url = new URL(urlString);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // Connecting may take up to 15 s and each read may block up to 20 s. A timeout surfaces as
        // an IOException and ends as "NO_CONNECT".
        conn.setReadTimeout(20000 /* milliseconds */);
        conn.setConnectTimeout(15000 /* milliseconds */);
        conn.setRequestMethod("GET");
        conn.setDoInput(true);
        // Starts the query
        conn.connect();
        // HttpURLConnection throws an IOException here for HTTP error statuses, so an error page
        // is never shown as the document.
        InputStream stream = conn.getInputStream();
        return stream;
    }

    // lecture des données dans un timer distinct du thread principal


    public void StartTimerLectureDonnees(long time_initial, long time_repet)
    {
        // All schedules share one Timer, which is created on first use and cancelled in onDestroy.
        if(timerLectureDonnees==null){timerLectureDonnees=new Timer();}
        Timer myTimer = timerLectureDonnees;
        // A period of 0 means one run after the delay. FonctionTimerLectureDonnees uses this to
        // re-arm itself, instead of using a repeating schedule.
        if(time_repet==0)
        {
            myTimer.schedule(new TimerTask() {
                                 @Override
                                 public void run() {
                                     OnTimerLectureDonnees();
                                 }
                             }, time_initial);
        }
        else
        {
            myTimer.schedule(new TimerTask() {
                                 @Override
                                 public void run() {
                                     OnTimerLectureDonnees();
                                 }
                             }, time_initial, time_repet);
        }
    }

    private void OnTimerLectureDonnees()
    {
        // вход не из UI потока
        // выполняем действия в UI потоке
        handlerLectureDonnees.post(new Runnable() {
            @Override
            public void run() {
                FonctionTimerLectureDonnees();
            }
        });
    }


    /**
     * While no result has arrived, it schedules another check in one second, with no limit on the
     * number of checks. Once a result arrives, a real text is shown, saved with line breaks as
     * {{br}}, and stamped with the current minute so BesoinTelecharger can measure its age.
     * "NO_CONNECT" leaves the view and the cache unchanged.
     */
    public void FonctionTimerLectureDonnees()
    {
        if(retour_DownloadTask.equals(""))
        {
            nb_lectures_donnees++;
            if(nb_lectures_donnees>10)
            {
            }
            StartTimerLectureDonnees(1000,0);
        }
        else
        {
            if(!retour_DownloadTask.contentEquals("NO_CONNECT")) {
                document_textview.setText(retour_DownloadTask);
                String cache_document=retour_DownloadTask;
                cache_document=cache_document.replace("\n","{{br}}");
                EcritureFichier("cache_document_"+doc_demande+".tmp",cache_document);
                EcritureFichier("time_save_cache_document_"+doc_demande+".txt",String.valueOf(GetTimeNowMinutes()));
            }
        }
    }
    /**
     * Whole minutes since the Unix epoch. This is the same unit as the saved cache time and
     * duree_validite_cache.ini.
     */
    public int GetTimeNowMinutes() {
        Long tsnow = System.currentTimeMillis()/60000;
        int now=tsnow.intValue();
        return now;
    }

    /**
     * Builds "Apli=<num>_<enregistrement>", using "_niveau4" when the record is empty. It rewrites
     * ligne_parametres_stats and starts the stats service only when the line differs from the one
     * already stored, so sending the same record twice starts the service once.
     */
    public void EnvoiEnregistrement(String enregistrement) {
        if(ConnexionOK()) {
            String parametre = "Apli=" + getString(R.string.num_volume);
            String page = "_" + enregistrement;
            if (!(page.contentEquals("_"))) {
                parametre = parametre + page;
            } else {
                parametre = parametre + "_niveau4";
            }
            parametre=parametre.replace("/","|");
            parametre=parametre.replace(" - ","-");
            parametre=parametre.replace(" :",":");
            parametre=parametre.replace(" ","_");
            parametre=parametre.replace("é","e");
            parametre=parametre.replace("è","e");
            parametre=parametre.replace("à","a");
            // si ligne_parametres_stats doit changer
            if(!(LectureFichier("ligne_parametres_stats").contentEquals(parametre))){
                // change fichier ligne_parametres_stats>parametres
                EcritureFichier("ligne_parametres_stats", parametre);
                startService(new Intent(this, ServiceEnvoiStats.class)); // démarre le service d'envoi de stats
            }
        }
    }

    /**
     * Returns 0 for any text Integer.parseInt rejects, null included.
     */
    public int ConvertStringToInt(String str) {
        int myNum = 0;
        try {
            myNum = Integer.parseInt(str);
        } catch(NumberFormatException nfe) { /* l'erreur est ignorée par défaut */ }
        return myNum;
    }


}
