/*
 * Runs a word-search puzzle screen. A grid description is taken from a locally cached remote ini,
 * parsed into a letter table and a list of answer segments, and drawn into a bitmap shown in a
 * scrollable ImageView. Players strike words by tapping a start cell and then an end cell. OnPaint
 * is the central refresh: it rebinds views, reparses the grid, reloads saved progress and then
 * calls DessinMainImageView. The first grid pass of that drawing sets the cell size and grid
 * offset that hit-testing, highlights and scrolling read afterwards. Play moves through
 * stade_avancement from "vide" to "remplissage" to "mot_cache", where tapping marked cells spells
 * a hidden word; status_grille "terminee" locks the grid. Progress, preferences, colours, ads,
 * stats and an optional illustration download all go through small files in the app's private
 * directory.
 */
package com.quadevel.motsflechesmelanges;

import android.app.Activity;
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
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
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

public class GrilleMele extends AppCompatActivity {

    /**
     * Banner view, created at most once by Pub; it stays null when ads are disabled, which is why
     * each lifecycle method checks it before use.
     */
    AdView mAdView;

    
	
	//Variables globales
	private MediaPlayer mPlayer = null;
    /**
     * Cached text of remote_ini.ini, filled lazily by LectureStringRemoteParametre on first use;
     * while it is empty the file is read again on each lookup.
     */
    String contenu_brut_fichier_remote_ini = "";

	
	//Variables utilisateur
	String type_clavier="azerty";
	/**
	 * Pointer movement after a typed letter: "lettre" keeps the pointer in place, "ligne" moves it
	 * right and "colonne" moves it down.
	 */
	String deplac_pointeur_clavier="lettre"; //deplacement du pointeur clavier apres la saisie d'une lettre
	
	//Variables d'affichage
	int largeur_ecran=0;
	int hauteur_ecran=0;
	/**
	 * Set to "hor" or "vert" by DessinMainImageView from the screen's width versus height;
	 * ChargementClavier and SetStatusBoutonDeplacementCurseur pick the landscape (cl1) or portrait
	 * (cl2) buttons from it.
	 */
	String orientation="";
	int MainImageView_width=0;
	int MainImageView_height=0;
	/**
	 * Grid position and size in pixels inside the bitmap; DessinGrilleVide rewrites all four on
	 * each draw, so the initial values last only until the first paint.
	 */
	int grille_top=0;
	int grille_left=0;
	int grille_width=99999;
	int grille_height=99999;
	/**
	 * Grid size in cells, from the nb_col and nb_ligne keys of the grid text. OnPaint resets them
	 * to 5 and 6 before loading, and those values remain when the keys are absent. Both are used
	 * as divisors when sizing the bitmap, so they must stay above zero.
	 */
	int nb_colonnes=0;
	int nb_lignes=0;
	/**
	 * Cell size in pixels, set as a side effect of DessinCaseVide; GetRectangleCase, hit-testing
	 * and stroke widths read whatever the last grid draw left here.
	 */
	int largeur_cases=0;
	int hauteur_cases=0;
	int epaisseur_trait_grille=0;
	/**
	 * Divisor for line thickness: epaisseur_trait_grille becomes cell height / 15, for example 8
	 * px for a 120 px cell.
	 */
	int rapport_epaisseur_trait_grille=15;
	/**
	 * Zoom in percent; only 100 and 200 are set here. In portrait it scales the bitmap width; in
	 * landscape it scales the grid inside a bitmap that stays screen width.
	 */
	int	pc_zoom=100;
	/**
	 * Starts true so that the MascageClavier call in onCreate actually removes the keyboard
	 * layouts and then flips it to false.
	 */
	boolean clavier_affiche=true;
	int scroll_grille_X=0;
	int scroll_grille_Y=0;
	/**
	 * Pending scroll targets, where -1 means nothing is pending; ScrollGrille sets them and the
	 * next DessinMainImageView applies and clears them.
	 */
	int scroll_grille_X_To=-1;
	int scroll_grille_Y_To=-1;

	/**
	 * Scroll position saved by ScrollGrilleRetarde and applied later by the timer callback
	 * OnTimer1.
	 */
	int requete_scroll_x=0;
	int requete_scroll_y=0;
	
	//Pointeur clavier
	int pointeur_case_x=0;
	/**
	 * With pointeur_case_x, the selected cell for keyboard entry as 1-based column and row. A 0
	 * means no selection, and the pointer circle is drawn only when the row is above 0 and the
	 * hidden-word stage is not active.
	 */
	int pointeur_case_y=0;
	
	/**
	 * Raw letter background from the fond_grille key: letters row after row, with | allowed as a
	 * separator that ChargementTableFond strips.
	 */
	String fond_grille="";
	/**
	 * Letter per cell indexed [column-1][row-1]; the fixed 100x100 size means grids must stay
	 * within 100 columns and 100 rows.
	 */
	String table_fond_grille[][] = new String[100][100];
    /**
     * Answer list after | has been turned into ;, with each entry shaped "c1-r1,c2-r2=WORD" giving
     * the start and end cells of a word.
     */
    String code_grille="";
    String definition_mot_cache="";
    String mot_cache="";
    /**
     * Cells whose letters spell the hidden word, each written as "column-row|". OnClickCaseLettre
     * looks a tapped cell up as "|c-r|", so every cell needs its trailing |.
     */
    String listecasesmotcache="";

    /**
     * Struck segments as repeated "c1-r1,c2-r2;" entries. This is the same shape as the part of a
     * code_grille entry before =, which lets Reveal copy the solution straight in.
     */
    String traits_grille_client="";
    /**
     * Text shown under the grid: the remaining words separated by spaces during play, replaced by
     * a message once every word is struck.
     */
    String liste_mots_client="";
	String mot_cache_client="";
	String nom_grille="";
	String nom_sys_grille="";
    String table_grille[][] = new String[100][100];
	/**
	 * Progress status saved to status_<ref_grille>.txt: "vide" when nothing is stored, "encours"
	 * after a word is struck, "terminee" once solved or revealed (which locks the grid), and
	 * "effacee" after ClearAll.
	 */
	String status_grille="";

	/**
	 * Illustration URL from the grid text; when non-empty, ChargementGrille may download it to a
	 * cache file and DessinMainImageView draws it. Its position and size are 1-based cell counts
	 * parsed by ConvertStringToInt, so bad values become 0.
	 */
	String illustration_chem="";
    String illustration_pos_x="";
    String illustration_pos_y="";
	String illustration_width="";
	String illustration_height="";

	//Affichage case definition
	int memo_grille_left=999999;
	/**
	 * Saved geometry and scroll for the enlarged single-cell view. OnClickCaseDefinition fills
	 * them on entry; its exit branch and OnTimer2 restore them and reset them to 99999.
	 */
	int memo_grille_top=999999;
	int memo_grille_width=999999;
	int memo_grille_height=999999;
	int memo_scroll_x=999999;
	int memo_scroll_y=999999;
	int memo_epaisseur_trait_grille=99999;
	/**
	 * True while the enlarged single-cell view is on; Illustration draws nothing during that time.
	 */
	boolean mode_affichage_case_def=false;
	/**
	 * Enlargement factor of the single-cell view; OnClickCaseDefinition halves it when pc_zoom is
	 * 200.
	 */
	int facteur_agrandissement_mode_affichage_case_def=4;
	boolean affichage_erreurs=false;
	/**
	 * Set when status_grille is "terminee". It blocks grid taps, letter keys, erasing and Reveal,
	 * and makes Onclavier show the locked message instead.
	 */
	boolean grille_verrouillee=false;
	/**
	 * False until the end of the first onCreate; it gates the locked-grid toast shown at creation.
	 */
	boolean all_created =false;
	boolean passage_intelligent_ligne_colonne=true;
	boolean sons=true;
	boolean retour_auto_case_def=true;
	/**
	 * Colour strings passed to Color.parseColor, written as #AARRGGBB. ParametresUtilisateurs
	 * replaces each one with the non-empty content of its .ini file, so stored values must be in a
	 * format parseColor accepts.
	 */
	String couleur_fond_case_def = "#FFC0FFFF";
	String couleur_trait_grille_et_fleche = "#FF000000";
	String couleur_texte_definitions = "#FF000000";
	String couleur_lettres = "#FF000000";
	String couleur_lettres_fausses = "#FFFF0000";
	String couleur_fond_case_lettres = "#FFFFFFFF";
	String couleur_pointeur_case = "#FF00FF00";
	String couleur_fond_ecran = "#FFCCCCCC";
	String couleur_surlignage_case_def_selectionee = "#FF9FFF9F";
	/**
	 * Milliseconds before the enlarged single-cell view closes by itself, stored as a string and
	 * parsed by ConvertStringToInt, so non-numeric text gives 0.
	 */
	String tempo_retour_affichage_def = "2000";
	/**
	 * Last single-cell view opened; Onclavier resets it to 0 whenever a letter key is typed.
	 */
	int memo_colonne_derniere_case_def_cliquee=0;
	int memo_ligne_derniere_case_def_cliquee=0;

	//trace des traits de mouvement
	int case_depart_x=0;
	/**
	 * Start (case_depart) and end (case_arrivee) cells of the segment being selected, 1-based; a
	 * start of 0,0 means the next tap begins a new segment.
	 */
	int case_depart_y=0;
	int case_arrivee_x=0;
	int case_arrivee_y=0;
	
	String nm_categorie;
	String nm_souscategorie;
	String nm_zone;
	String nm_document;
	/**
	 * Suffix that identifies the current document in remote ini keys, for example
	 * "_cat2_scat1_zone3_doc4" when the four requette_affichage_ files hold 2, 1, 3 and 4.
	 */
	String doc_demande;
	String nom_doc;
	String note_doc; //informations associées
	String grille_doc; //grille du document
	String ref_grille;
	String grille_brute;
	/**
	 * Lines of grille_brute, each a "key=value" pair scanned by LectureValeurGrille.
	 */
	String[] table_grille_brute;
	String[] table_code_grille; //code ayant permis de creer la grille avec le fond en lettres et les limites des mots
	boolean affichage_definition_mots_cache=true;
	/**
	 * Play stage saved with the progress: "vide" before any stroke, "remplissage" while words are
	 * being struck, and "mot_cache" once the word list is empty and the hidden word is being
	 * spelled.
	 */
	String stade_avancement="";

	TextView textViewAffichageListeMots;
	TextView textVeiwMotsCache;
	TextView titreMotsCache;
	/**
	 * Created on the thread that builds the activity, so posting to them moves timer callbacks
	 * from Timer threads back to the UI thread.
	 */
	final Handler handlerTimer1 = new Handler();
	final Handler handlerTimer2 = new Handler();
	ImageView mainImageView;
    ImageButton bouton_effacer;

	ScrollView sv;
	HorizontalScrollView sv2;
	
	/**
	 * Landscape keyboard buttons, bound by ChargementClavier only when orientation is "hor"; they
	 * stay null otherwise.
	 */
	ImageButton cl1butOptions;
	ImageButton cl1butzoommoins;
	ImageButton cl1butzoomplus;
	Button cl1butligne;
	Button cl1butlettre;
	Button cl1butcolonne;
	ImageButton cl1butprecedent;
	ImageButton cl1butsuivant;
	ImageButton cl1buteffacer;
	ImageButton cl1butfermeture;
	
	/**
	 * Letter keys of the landscape keyboard; their labels come from type_clavier and must match
	 * the letters DecodageToucheClavier writes.
	 */
	Button cl1butL1;
	Button cl1butL2;
	Button cl1butL3;
	Button cl1butL4;
	Button cl1butL5;
	Button cl1butL6;
	Button cl1butL7;
	Button cl1butL8;
	Button cl1butL9;
	Button cl1butL10;
	Button cl1butL11;
	Button cl1butL12;
	Button cl1butL13;
	Button cl1butL14;
	Button cl1butL15;
	Button cl1butL16;
	Button cl1butL17;
	Button cl1butL18;
	Button cl1butL19;
	Button cl1butL20;
	Button cl1butL21;
	Button cl1butL22;
	Button cl1butL23;
	Button cl1butL24;
	Button cl1butL25;
	Button cl1butL26;
	
	/**
	 * Portrait counterparts of the cl1 buttons, bound only when orientation is "vert".
	 */
	ImageButton cl2butOptions;
	ImageButton cl2butzoommoins;
	ImageButton cl2butzoomplus;
	Button cl2butligne;
	Button cl2butlettre;
	Button cl2butcolonne;

	ImageButton cl2butprecedent;
	ImageButton cl2butsuivant;
	ImageButton cl2buteffacer;
	ImageButton cl2butfermeture;
	
	Button cl2butL1;
	Button cl2butL2;
	Button cl2butL3;
	Button cl2butL4;
	Button cl2butL5;
	Button cl2butL6;
	Button cl2butL7;
	Button cl2butL8;
	Button cl2butL9;
	Button cl2butL10;
	Button cl2butL11;
	Button cl2butL12;
	Button cl2butL13;
	Button cl2butL14;
	Button cl2butL15;
	Button cl2butL16;
	Button cl2butL17;
	Button cl2butL18;
	Button cl2butL19;
	Button cl2butL20;
	Button cl2butL21;
	Button cl2butL22;
	Button cl2butL23;
	Button cl2butL24;
	Button cl2butL25;
	Button cl2butL26;

    /**
     * Adds the banner to admoblayout. It is skipped when pro_version_valide.ini contains the
     * pro_version_key string, when status_affichage_pub.ini contains "nopub", or when the remote
     * type_banniere_tete value lacks "google". The ad unit comes from the remote id_banniere value
     * when that is set, and from banner_ad_unit_id otherwise.
     */
    public void Pub() {

        // Pub can run more than once, since AffichageClavier calls it again; this check means the
        // banner is created only on the first call.
        if (mAdView == null) {

            boolean pub_ok = true;
            String pro_version_valide = LectureFichier("pro_version_valide.ini");
            if (pro_version_valide.contains(getString(R.string.pro_version_key).toString())){
                pub_ok = false;
            }
            String ini_status_affichage_pub = LectureFichier("status_affichage_pub.ini");
            if (ini_status_affichage_pub.contains("nopub")) {
                pub_ok = false;
            }

            // An empty or absent remote value also disables the banner, because "" does not
            // contain "google".
            String type_banniere_tete = LectureStringRemoteParametre("type_banniere_tete");
            if (!type_banniere_tete.contains("google")) {
                pub_ok = false;
            }

            if (pub_ok) {
                //Creation de la banniere
                mAdView = new AdView(this);
                if (LectureStringRemoteParametre("id_banniere").isEmpty()) {
                    mAdView.setAdUnitId(getString(R.string.banner_ad_unit_id));
                } else {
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

    //reprendre la banniere pub
    @Override
    public void onResume() {
        super.onResume();
        if (mAdView != null) {
            mAdView.resume();
        }
    }

    // suspendre la banniere pub
    @Override
    public void onPause() {
        // The banner is paused before the activity pauses, mirroring onResume, which resumes it
        // after super.onResume.
        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
    }

    // Detruire la banniere pub
    @Override
    public void onDestroy() {
        if (mAdView != null) {
            mAdView.destroy();
        }
        // Frees the last sound player; playSound keeps at most one alive at a time.
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        super.onDestroy();
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_grille_mele);
		
		// The requested orientation comes from the remote ini before the first draw measures the
		// screen.
		SetOrientation();
		
		// Colours and keyboard type must be loaded before the first draw parses them.
		ParametresUtilisateurs();
		
		// Because clavier_affiche starts true, this empties both keyboard layouts, clears the
		// pointer and paints once; OnPaint below then paints again.
		MascageClavier();
		OnPaint();

		// status_grille was just loaded from the saved progress file by the preceding OnPaint.
		if (!all_created && status_grille.contentEquals("terminee")){
            InfoBulle(getString(R.string.message_grille_verrouillee),true);
        }
		all_created =true;
        // Needs the text views that OnPaint binds.
        SetTextesSize();

        // Stats and the banner are set up only after the screen is built.
        EnvoiStats();

        Pub();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_grille_mele, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Menu items reuse the same handlers as the keyboard buttons; ids not listed go to the
	    // superclass, and its result is returned.
	    boolean result = true;
	    
	    switch (item.getItemId()) {
	        case R.id.menu_fleche_options:
                Intent nvlleActivite = new Intent(GrilleMele.this, Options.class);
                startActivity(nvlleActivite);
	            break;
	        case R.id.menu_effacer_grille:
	        	ClearAll();
	        	break;
            case R.id.menu_afficher_solution:
                Reveal();
                break;
            case R.id.menu_zoom_plus:
                ZoomPlus();
                break;
            case R.id.menu_zoom_moins:
                ZoomMoins();
                break;
            case R.menu.menu_grille_mele:
                break;
	        default:
	        	result = super.onOptionsItemSelected(item);
	    }
	    
	    return result;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Loads preferences from .ini files. "oui" and "non" switch the booleans, an empty file
	 * restores the default true, and any other text leaves the field as it was. For
	 * retour_auto_case_def and type_clavier, an empty file also writes the default back so later
	 * reads find it. Colour and delay files override the defaults only when non-empty.
	 */
	private void ParametresUtilisateurs(){
		
		//Passage automatique ligne/colonne
		String str_passage_intelligent_ligne_colonne=LectureFichier("passage_intelligent_ligne_colonne.ini");
		if (str_passage_intelligent_ligne_colonne.isEmpty()){
			passage_intelligent_ligne_colonne=true;
		}else{
			if (str_passage_intelligent_ligne_colonne.contentEquals("oui")){passage_intelligent_ligne_colonne=true;}
			if (str_passage_intelligent_ligne_colonne.contentEquals("non")){passage_intelligent_ligne_colonne=false;}
		}
		
		//Activation des sons
		String str_sons=LectureFichier("sons.ini");
		if (str_sons.isEmpty()){
			sons=true;
		}else{
			if (str_sons.contentEquals("oui")){sons=true;}
			if (str_sons.contentEquals("non")){sons=false;}
		}
		
		String str_retour_auto_case_def=LectureFichier("retour_auto_case_def.ini");
		if (str_retour_auto_case_def.contentEquals("oui")){retour_auto_case_def=true;}
		if (str_retour_auto_case_def.contentEquals("non")){retour_auto_case_def=false;}
		if (str_retour_auto_case_def.isEmpty()){
			retour_auto_case_def=true;
			EcritureFichier("retour_auto_case_def.ini","oui");
		}
		
		//Type de clavier
		type_clavier=LectureFichier("type_clavier.ini");
		if (type_clavier.isEmpty()){type_clavier="azerty";EcritureFichier("type_clavier.ini",type_clavier);}
		
		String ini_couleur_fond_case_def=LectureFichier("couleur_fond_case_def.ini");
		if (!ini_couleur_fond_case_def.isEmpty()){couleur_fond_case_def=ini_couleur_fond_case_def;}
		
		String ini_couleur_trait_grille_et_fleche=LectureFichier("couleur_trait_grille_et_fleche.ini");
		if (!ini_couleur_trait_grille_et_fleche.isEmpty()){couleur_trait_grille_et_fleche=ini_couleur_trait_grille_et_fleche;}
		
		String ini_couleur_texte_definitions=LectureFichier("couleur_texte_definitions.ini");
		if (!ini_couleur_texte_definitions.isEmpty()){couleur_texte_definitions=ini_couleur_texte_definitions;}
		
		String ini_couleur_lettres=LectureFichier("couleur_lettres.ini");
		if (!ini_couleur_lettres.isEmpty()){couleur_lettres=ini_couleur_lettres;}
		
		String ini_couleur_lettres_fausses=LectureFichier("couleur_lettres_fausses.ini");
		if (!ini_couleur_lettres_fausses.isEmpty()){couleur_lettres_fausses=ini_couleur_lettres_fausses;}
		
		String ini_couleur_fond_case_lettres=LectureFichier("couleur_fond_case_lettres.ini");
		if (!ini_couleur_fond_case_lettres.isEmpty()){couleur_fond_case_lettres=ini_couleur_fond_case_lettres;}
		
		String ini_couleur_pointeur_case=LectureFichier("couleur_pointeur_case.ini");
		if (!ini_couleur_pointeur_case.isEmpty()){couleur_pointeur_case=ini_couleur_pointeur_case;}
		
		String ini_couleur_fond_ecran=LectureFichier("couleur_fond_ecran.ini");
		if (!ini_couleur_fond_ecran.isEmpty()){couleur_fond_ecran=ini_couleur_fond_ecran;}
		
		String ini_tempo_retour_affichage_def=LectureFichier("tempo_retour_affichage_def.ini");
		if (!ini_tempo_retour_affichage_def.isEmpty()){tempo_retour_affichage_def=ini_tempo_retour_affichage_def;}
		
		String ini_couleur_surlignage_case_def_selectionee=LectureFichier("couleur_surlignage_case_def_selectionee.ini");
		if (!ini_couleur_surlignage_case_def_selectionee.isEmpty()){couleur_surlignage_case_def_selectionee=ini_couleur_surlignage_case_def_selectionee;}
		
	}
	
	
	/**
	 * Flips affichage_erreurs and repaints in both cases.
	 */
	private void ShowErrors(){
		if (!affichage_erreurs){
			affichage_erreurs=true;
			OnPaint();
		}else{
			affichage_erreurs=false;
			OnPaint();
		}
	}

    private void ClearErrors(){

    }

	/**
	 * After confirmation, wipes the saved progress for this grid and unlocks it. The next OnPaint
	 * reloads the files: LectureGrilleUtilisateur rebuilds the empty word list from the answers
	 * and turns the empty stage into "vide", so play starts again from the beginning.
	 */
	private void ClearAll(){
		
		new AlertDialog.Builder(this)
	    .setTitle(R.string.menu_effacer_grille)
	    .setMessage(R.string.message_confirmation_effacer_grille)
	    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) { 
	        	//Effacement de tout
	        	traits_grille_client="";
	        	liste_mots_client="";
	        	mot_cache_client="";
	        	// Any status other than "terminee" leaves the grid unlocked when OnPaint reads it
	        	// back.
	        	status_grille="effacee";
	        	stade_avancement="";
	        	grille_verrouillee=false;
	        	
	        	EnregistrementGrilleUtilisateur();
	        	
	        	pointeur_case_x=0;
	        	pointeur_case_y=0;

	        	OnPaint();
	        }
	     })
	    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) { 
	            // do nothing
	        }
	     })
	    .setIcon(R.mipmap.ic_launcher)
	     .show();	
	}
	
	/**
	 * Offered only while the grid is unlocked. On confirmation it strikes every answer, fills in
	 * the hidden word, marks the grid "terminee" and saves; the following OnPaint sees that status
	 * and locks the grid.
	 */
	private void Reveal(){
        if (!grille_verrouillee) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.menu_afficher_solution)
                    .setMessage(R.string.message_confirm_solve_puzzle)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            traits_grille_client = GetTraitsGrillesSolution();
                            liste_mots_client = "";
                            liste_mots_client = liste_mots_client + getText(R.string.texte_grille_terminee);
                            mot_cache_client = mot_cache;
                            status_grille = "terminee";
                            EnregistrementGrilleUtilisateur();
                            OnPaint();
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // do nothing
                        }
                    })
                    .setIcon(R.mipmap.ic_launcher)
                    .show();
        }
	}

    /**
     * Builds traits_grille_client for a solved grid by keeping the part of each code_grille entry
     * before =, each followed by ;. Example: "1-1,4-1=CHAT;2-2,2-5=LOUP" gives "1-1,4-1;2-2,2-5;".
     * Each entry is expected to contain =.
     */
    private String GetTraitsGrillesSolution(){
        String ret="";

        String[] tableau_code=code_grille.split(";");

        for (int i=0; i<tableau_code.length;i++){

            int index=tableau_code[i].indexOf("=");
            String mot=tableau_code[i].substring(0,index);

            ret=ret+mot;
            ret=ret+";";
        }

        return ret;
    }
	
	/**
	 * Binds the keyboard for the current orientation. Each button forwards a command name to
	 * Onclavier ("options", "zoom+", "ligne", "L1" to "L26" and so on). The other orientation's
	 * keyboard container is emptied, and letter labels are set from type_clavier. orientation must
	 * already be set by DessinMainImageView; an unrecognised type_clavier leaves the labels from
	 * the layout.
	 */
	private void ChargementClavier(){

        // Landscape uses the but_HOR_ ids, with letter keys L1 to L14 on the first row and L15 to
        // L26 on the second.
        if (orientation=="hor"){

            cl1butOptions =(ImageButton)findViewById(R.id.but_HOR_L0_1);
            cl1butOptions.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("options");
                }
            });

            cl1butzoommoins=(ImageButton)findViewById(R.id.but_HOR_L0_2);
            cl1butzoommoins.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("zoom-");
                }
            });

            cl1butzoomplus=(ImageButton)findViewById(R.id.but_HOR_L0_3);
            cl1butzoomplus.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("zoom+");
                }
            });

            cl1butprecedent=(ImageButton)findViewById(R.id.but_HOR_L0_7);
            cl1butprecedent.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("precedent");
                }
            });

            cl1butsuivant=(ImageButton)findViewById(R.id.but_HOR_L0_8);
            cl1butsuivant.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("suivant");
                }
            });

            cl1butfermeture=(ImageButton)findViewById(R.id.but_HOR_L0_9);
            cl1butfermeture.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("fermeture");
                }
            });

            cl1buteffacer=(ImageButton)findViewById(R.id.but_HOR_L2_13);
            cl1buteffacer.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("effacer");
                }
            });

            cl1butligne=(Button)findViewById(R.id.but_HOR_L0_4);
            cl1butligne.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("ligne");
                }
            });


            cl1butlettre=(Button)findViewById(R.id.but_HOR_L0_5);
            cl1butlettre.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("lettre");
                }
            });

            cl1butcolonne=(Button)findViewById(R.id.but_HOR_L0_6);
            cl1butcolonne.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("colonne");
                }
            });


            cl1butL1=(Button)findViewById(R.id.but_HOR_L1_1);
            cl1butL1.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("L1");
                }
            });

            cl1butL2=(Button)findViewById(R.id.but_HOR_L1_2);
            cl1butL2.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("L2");
                }
            });

            cl1butL3=(Button)findViewById(R.id.but_HOR_L1_3);
            cl1butL3.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("L3");
                }
            });

            cl1butL4=(Button)findViewById(R.id.but_HOR_L1_4);
            cl1butL4.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("L4");
                }
            });

            cl1butL5=(Button)findViewById(R.id.but_HOR_L1_5);
            cl1butL5.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("L5");
                }
            });

            cl1butL6=(Button)findViewById(R.id.but_HOR_L1_6);
            cl1butL6.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("L6");
                }
            });

            cl1butL7=(Button)findViewById(R.id.but_HOR_L1_7);
            cl1butL7.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("L7");
                }
            });

            cl1butL8=(Button)findViewById(R.id.but_HOR_L1_8);
            cl1butL8.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("L8");
                }
            });

            cl1butL9=(Button)findViewById(R.id.but_HOR_L1_9);
            cl1butL9.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("L9");
                }
            });

            cl1butL10=(Button)findViewById(R.id.but_HOR_L1_10);
            cl1butL10.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("L10");
                }
            });

            cl1butL11=(Button)findViewById(R.id.but_HOR_L1_11);
            cl1butL11.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("L11");
                }
            });

            cl1butL12=(Button)findViewById(R.id.but_HOR_L1_12);
            cl1butL12.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("L12");
                }
            });

            cl1butL13=(Button)findViewById(R.id.but_HOR_L1_13);
            cl1butL13.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("L13");
                }
            });

            cl1butL14=(Button)findViewById(R.id.but_HOR_L1_14);
            cl1butL14.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("L14");
                }
            });

            cl1butL15 = (Button) findViewById(R.id.but_HOR_L2_1);
            cl1butL15.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("L15");
                }
            });

            cl1butL16= (Button) findViewById(R.id.but_HOR_L2_2);
            cl1butL16.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("L16");
                }
            });

            cl1butL17 = (Button) findViewById(R.id.but_HOR_L2_3);
            cl1butL17.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("L17");
                }
            });

            cl1butL18 = (Button) findViewById(R.id.but_HOR_L2_4);
            cl1butL18.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("L18");
                }
            });

            cl1butL19 = (Button) findViewById(R.id.but_HOR_L2_5);
            cl1butL19.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("L19");
                }
            });

            cl1butL20 = (Button) findViewById(R.id.but_HOR_L2_6);
            cl1butL20.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("L20");
                }
            });

            cl1butL21 = (Button) findViewById(R.id.but_HOR_L2_7);
            cl1butL21.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("L21");
                }
            });

            cl1butL22 = (Button) findViewById(R.id.but_HOR_L2_8);
            cl1butL22.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("L22");
                }
            });

            cl1butL23 = (Button) findViewById(R.id.but_HOR_L2_9);
            cl1butL23.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("L23");
                }
            });

            cl1butL24 = (Button) findViewById(R.id.but_HOR_L2_10);
            cl1butL24.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("L24");
                }
            });

            cl1butL25 = (Button) findViewById(R.id.but_HOR_L2_11);
            cl1butL25.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("L25");
                }
            });

            cl1butL26 = (Button) findViewById(R.id.but_HOR_L2_12);
            cl1butL26.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("L26");
                }
            });


            // Emptying the portrait container leaves only the landscape keyboard on screen.
            LinearLayout clavier_vert = (LinearLayout) findViewById(R.id.clavier_VERT);
            clavier_vert.removeAllViews();

            // These labels must stay in step with DecodageToucheClavier, which turns the pressed
            // key name into the letter written; for example, azerty L11 both shows and writes Q.
            if (type_clavier.contentEquals("azerty")){
                //Ligne 1
                cl1butL1.setText("A");
                cl1butL2.setText("Z");
                cl1butL3.setText("E");
                cl1butL4.setText("R");
                cl1butL5.setText("T");
                cl1butL6.setText("Y");
                cl1butL7.setText("U");
                cl1butL8.setText("I");
                cl1butL9.setText("O");
                cl1butL10.setText("P");
                cl1butL11.setText("Q");
                cl1butL12.setText("S");
                cl1butL13.setText("D");
                cl1butL14.setText("F");
                cl1butL15.setText("G");
                cl1butL16.setText("H");
                cl1butL17.setText("J");
                cl1butL18.setText("K");
                cl1butL19.setText("L");
                cl1butL20.setText("M");
                cl1butL21.setText("W");
                cl1butL22.setText("X");
                cl1butL23.setText("C");
                cl1butL24.setText("V");
                cl1butL25.setText("B");
                cl1butL26.setText("N");
            }
            if (type_clavier.contentEquals("qwerty")){
                //Ligne 1
                cl1butL1.setText("Q");
                cl1butL2.setText("W");
                cl1butL3.setText("E");
                cl1butL4.setText("R");
                cl1butL5.setText("T");
                cl1butL6.setText("Y");
                cl1butL7.setText("U");
                cl1butL8.setText("I");
                cl1butL9.setText("O");
                cl1butL10.setText("P");
                cl1butL11.setText("A");
                cl1butL12.setText("S");
                cl1butL13.setText("D");
                cl1butL14.setText("F");
                cl1butL15.setText("G");
                cl1butL16.setText("H");
                cl1butL17.setText("J");
                cl1butL18.setText("K");
                cl1butL19.setText("L");
                cl1butL20.setText("Z");
                cl1butL21.setText("X");
                cl1butL22.setText("C");
                cl1butL23.setText("V");
                cl1butL24.setText("B");
                cl1butL25.setText("N");
                cl1butL26.setText("M");
            }
            if (type_clavier.contentEquals("abcdef")){
                //Ligne 1
                cl1butL1.setText("A");
                cl1butL2.setText("B");
                cl1butL3.setText("C");
                cl1butL4.setText("D");
                cl1butL5.setText("E");
                cl1butL6.setText("F");
                cl1butL7.setText("G");
                cl1butL8.setText("H");
                cl1butL9.setText("I");
                cl1butL10.setText("J");
                cl1butL11.setText("K");
                cl1butL12.setText("L");
                cl1butL13.setText("M");
                cl1butL14.setText("N");
                cl1butL15.setText("O");
                cl1butL16.setText("P");
                cl1butL17.setText("Q");
                cl1butL18.setText("R");
                cl1butL19.setText("S");
                cl1butL20.setText("T");
                cl1butL21.setText("U");
                cl1butL22.setText("V");
                cl1butL23.setText("W");
                cl1butL24.setText("X");
                cl1butL25.setText("Y");
                cl1butL26.setText("Z");
            }

            // Labels of the three pointer-movement mode buttons.
            cl1butligne.setText(getString(R.string.texte_bouton_ligne));
            cl1butcolonne.setText(getString(R.string.texte_bouton_colonne));
            cl1butlettre.setText(getString(R.string.texte_bouton_case));

        }

       // Portrait uses the but_VERT_ ids, with letters split 10, 10 and 6 over three rows, and
       // options, erase and close sharing the third row.
       if (orientation=="vert"){

            cl2butOptions =(ImageButton) findViewById(R.id.but_VERT_L3_1);
            cl2butOptions.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("options");
                }
            });

            cl2butzoommoins=(ImageButton) findViewById(R.id.but_VERT_L0_1);
            cl2butzoommoins.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("zoom-");
                }
            });

            cl2butzoomplus=(ImageButton) findViewById(R.id.but_VERT_L0_2);
            cl2butzoomplus.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("zoom+");
                }
            });

            cl2butprecedent=(ImageButton) findViewById(R.id.but_VERT_L0_6);
            cl2butprecedent.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("precedent");
                }
            });

            cl2butsuivant=(ImageButton) findViewById(R.id.but_VERT_L0_7);
            cl2butsuivant.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("suivant");
                }
            });

            cl2buteffacer=(ImageButton) findViewById(R.id.but_VERT_L3_8);
            cl2buteffacer.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("effacer");
                }
            });

            cl2butfermeture=(ImageButton) findViewById(R.id.but_VERT_L3_9);
            cl2butfermeture.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("fermeture");
                }
            });

            cl2butligne=(Button)findViewById(R.id.but_VERT_L0_3);
            cl2butligne.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("ligne");
                }
            });


            cl2butlettre=(Button)findViewById(R.id.but_VERT_L0_4);
            cl2butlettre.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("lettre");
                }
            });

            cl2butcolonne=(Button)findViewById(R.id.but_VERT_L0_5);
            cl2butcolonne.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("colonne");
                }
            });


            //Ligne 1
            cl2butL1=(Button)findViewById(R.id.but_VERT_L1_1);
            cl2butL1.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("L1");
                }
            });

            cl2butL2=(Button)findViewById(R.id.but_VERT_L1_2);
            cl2butL2.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("L2");
                }
            });

            cl2butL3=(Button)findViewById(R.id.but_VERT_L1_3);
            cl2butL3.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("L3");
                }
            });

            cl2butL4=(Button)findViewById(R.id.but_VERT_L1_4);
            cl2butL4.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("L4");
                }
            });

            cl2butL5=(Button)findViewById(R.id.but_VERT_L1_5);
            cl2butL5.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("L5");
                }
            });

            cl2butL6=(Button)findViewById(R.id.but_VERT_L1_6);
            cl2butL6.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("L6");
                }
            });

            cl2butL7=(Button)findViewById(R.id.but_VERT_L1_7);
            cl2butL7.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("L7");
                }
            });

            cl2butL8=(Button)findViewById(R.id.but_VERT_L1_8);
            cl2butL8.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("L8");
                }
            });

            cl2butL9=(Button)findViewById(R.id.but_VERT_L1_9);
            cl2butL9.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("L9");
                }
            });

            cl2butL10=(Button)findViewById(R.id.but_VERT_L1_10);
            cl2butL10.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("L10");
                }
            });

            cl2butL11=(Button)findViewById(R.id.but_VERT_L2_1);
            cl2butL11.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("L11");
                }
            });

            cl2butL12=(Button)findViewById(R.id.but_VERT_L2_2);
            cl2butL12.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("L12");
                }
            });

            cl2butL13=(Button)findViewById(R.id.but_VERT_L2_3);
            cl2butL13.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("L13");
                }
            });

            cl2butL14=(Button)findViewById(R.id.but_VERT_L2_4);
            cl2butL14.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("L14");
                }
            });

            cl2butL15=(Button)findViewById(R.id.but_VERT_L2_5);
            cl2butL15.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("L15");
                }
            });

            cl2butL16=(Button)findViewById(R.id.but_VERT_L2_6);
            cl2butL16.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("L16");
                }
            });

            cl2butL17=(Button)findViewById(R.id.but_VERT_L2_7);
            cl2butL17.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("L17");
                }
            });

            cl2butL18=(Button)findViewById(R.id.but_VERT_L2_8);
            cl2butL18.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("L18");
                }
            });

            cl2butL19=(Button)findViewById(R.id.but_VERT_L2_9);
            cl2butL19.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("L19");
                }
            });

            cl2butL20=(Button)findViewById(R.id.but_VERT_L2_10);
            cl2butL20.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("L20");
                }
            });

            cl2butL21=(Button)findViewById(R.id.but_VERT_L3_2);
            cl2butL21.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("L21");
                }
            });

            cl2butL22=(Button)findViewById(R.id.but_VERT_L3_3);
            cl2butL22.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("L22");
                }
            });

            cl2butL23=(Button)findViewById(R.id.but_VERT_L3_4);
            cl2butL23.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("L23");
                }
            });

            cl2butL24=(Button)findViewById(R.id.but_VERT_L3_5);
            cl2butL24.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("L24");
                }
            });

            cl2butL25=(Button)findViewById(R.id.but_VERT_L3_6);
            cl2butL25.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("L25");
                }
            });

            cl2butL26 = (Button) findViewById(R.id.but_VERT_L3_7);
            cl2butL26.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("L26");
                }
            });




            // Emptying the landscape container leaves only the portrait keyboard on screen.
            LinearLayout clavier_hor = (LinearLayout) findViewById(R.id.clavier_HOR);
            clavier_hor.removeAllViews();

            if (type_clavier.contentEquals("azerty")){
                //Ligne 1
                cl2butL1.setText("A");
                cl2butL2.setText("Z");
                cl2butL3.setText("E");
                cl2butL4.setText("R");
                cl2butL5.setText("T");
                cl2butL6.setText("Y");
                cl2butL7.setText("U");
                cl2butL8.setText("I");
                cl2butL9.setText("O");
                cl2butL10.setText("P");
                cl2butL11.setText("Q");
                cl2butL12.setText("S");
                cl2butL13.setText("D");
                cl2butL14.setText("F");
                cl2butL15.setText("G");
                cl2butL16.setText("H");
                cl2butL17.setText("J");
                cl2butL18.setText("K");
                cl2butL19.setText("L");
                cl2butL20.setText("M");
                cl2butL21.setText("W");
                cl2butL22.setText("X");
                cl2butL23.setText("C");
                cl2butL24.setText("V");
                cl2butL25.setText("B");
                cl2butL26.setText("N");
            }
            if (type_clavier.contentEquals("qwerty")){
                //Ligne 1
                cl2butL1.setText("Q");
                cl2butL2.setText("W");
                cl2butL3.setText("E");
                cl2butL4.setText("R");
                cl2butL5.setText("T");
                cl2butL6.setText("Y");
                cl2butL7.setText("U");
                cl2butL8.setText("I");
                cl2butL9.setText("O");
                cl2butL10.setText("P");
                cl2butL11.setText("A");
                cl2butL12.setText("S");
                cl2butL13.setText("D");
                cl2butL14.setText("F");
                cl2butL15.setText("G");
                cl2butL16.setText("H");
                cl2butL17.setText("J");
                cl2butL18.setText("K");
                cl2butL19.setText("L");
                cl2butL20.setText("Z");
                cl2butL21.setText("X");
                cl2butL22.setText("C");
                cl2butL23.setText("V");
                cl2butL24.setText("B");
                cl2butL25.setText("N");
                cl2butL26.setText("M");
            }
            if (type_clavier.contentEquals("abcdef")){
                //Ligne 1
                cl2butL1.setText("A");
                cl2butL2.setText("B");
                cl2butL3.setText("C");
                cl2butL4.setText("D");
                cl2butL5.setText("E");
                cl2butL6.setText("F");
                cl2butL7.setText("G");
                cl2butL8.setText("H");
                cl2butL9.setText("I");
                cl2butL10.setText("J");
                cl2butL11.setText("K");
                cl2butL12.setText("L");
                cl2butL13.setText("M");
                cl2butL14.setText("N");
                cl2butL15.setText("O");
                cl2butL16.setText("P");
                cl2butL17.setText("Q");
                cl2butL18.setText("R");
                cl2butL19.setText("S");
                cl2butL20.setText("T");
                cl2butL21.setText("U");
                cl2butL22.setText("V");
                cl2butL23.setText("W");
                cl2butL24.setText("X");
                cl2butL25.setText("Y");
                cl2butL26.setText("Z");
            }

            cl2butligne.setText(getString(R.string.texte_bouton_ligne));
            cl2butcolonne.setText(getString(R.string.texte_bouton_colonne));
            cl2butlettre.setText(getString(R.string.texte_bouton_case));

        }

	}
	
	/**
	 * Full refresh: rebinds views and listeners, blanks both cell tables, resolves the current
	 * document from the requette_affichage_ files and the remote ini, reparses the grid, reloads
	 * saved progress, updates the lock and the movement-mode underline, then draws. In-memory
	 * progress not yet saved by EnregistrementGrilleUtilisateur is replaced by the file contents
	 * here. Pointer, zoom and segment selection carry over because they are not reloaded.
	 */
	private void OnPaint(){
		
		textViewAffichageListeMots = ( TextView ) findViewById(R.id.texte_ligne_definition);
		textVeiwMotsCache = ( TextView ) findViewById(R.id.textMotscache);
		titreMotsCache = ( TextView ) findViewById(R.id.ujfjdjfgj);
		bouton_effacer= ( ImageButton ) findViewById(R.id.imageButtonEfface);
        // The eraser button removes the last letter of the hidden word being spelled.
        bouton_effacer.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view) {
                EffacerDernierCaractereMotsCacheClient();
            }
        });
		
		sv = (ScrollView) findViewById(R.id.scrollView1);
		sv2= (HorizontalScrollView) findViewById(R.id.scrollView2);
		
		mainImageView = (ImageView) findViewById(R.id.mainImageView);
		mainImageView.setOnTouchListener(new View.OnTouchListener() {
	    	public boolean onTouch(View v, MotionEvent event) {
	    		
	    		// Only the release of a touch counts as a tap; returning true, including for
	    		// ACTION_DOWN, is what lets the view receive the matching ACTION_UP.
	    		if(event.getAction() == MotionEvent.ACTION_DOWN){
	    		}	    		
                if(event.getAction() == MotionEvent.ACTION_UP){
                	OnClickmainImageView(v,event);
                }	    		
	            return true;
	        }
	    });
		
		// Records the scroll offset on each touch and returns false so the ScrollView still
		// handles the scrolling itself.
		sv.setOnTouchListener(new View.OnTouchListener(){
		    public boolean onTouch(View v, MotionEvent event) {
		    	scroll_grille_Y=sv.getScrollY();
		    	OnScrollGrille();
		         return false;
		    }
		});
		
		sv2.setOnTouchListener(new View.OnTouchListener(){
		    public boolean onTouch(View v, MotionEvent event) {
		    	scroll_grille_X=sv2.getScrollX();
		    	OnScrollGrille();
		         return false;
		    }
		});
		
		//Initialisation de la table du fond de la grille
		nb_colonnes=5;
		// Defaults used when the grid text has no nb_col or nb_ligne key.
		nb_lignes=6;


        //Initialisation de la grille
        for (int i = 0; i < 100; i++) {
            // Each refresh blanks all 100x100 cells of both tables, so letters from a larger
            // earlier grid cannot remain.
            for (int j = 0; j < 100; j++) {
                table_grille[i][j] = "";
                table_fond_grille[i][j] = "";
            }
        }


        nm_categorie=LectureFichier("requette_affichage_categorie");
        nm_souscategorie=LectureFichier("requette_affichage_souscategorie");
        nm_zone=LectureFichier("requette_affichage_zone");
        nm_document=LectureFichier("requette_affichage_document");
        // Example: category 2, subcategory 1, zone 3 and document 4 give "_cat2_scat1_zone3_doc4",
        // which is appended to "nom", "note", "grille" and "ref_grille" to form the remote keys.
        doc_demande="_cat"+nm_categorie+"_scat"+nm_souscategorie+"_zone"+nm_zone+"_doc"+nm_document;
        nom_doc=LectureStringRemoteParametre("nom"+doc_demande);
        note_doc=LectureStringRemoteParametre("note"+doc_demande);
        grille_doc=LectureStringRemoteParametre("grille"+doc_demande);
        ref_grille=LectureStringRemoteParametre("ref_grille"+doc_demande);

        // Uses grille_doc and, for the illustration cache name, ref_grille; both are set just
        // above.
        ChargementGrille();

		setTitle(nom_doc);

		// Must run after ChargementGrille, because an empty saved word list is rebuilt from
		// table_code_grille, which ChargementGrille fills.
		LectureGrilleUtilisateur();
		
		// This only locks the grid; ClearAll is the one place that sets grille_verrouillee back to
		// false.
		if (DetectionGrilleFinie()){
			grille_verrouillee=true;
		}
		
		SetStatusBoutonDeplacementCurseur();
		
		DessinMainImageView();

	}

    /**
     * Removes the last letter of the spelled hidden word, saves and repaints; it is ignored while
     * the grid is locked. With an empty word it still saves and repaints.
     */
    private void EffacerDernierCaractereMotsCacheClient(){
        if (!grille_verrouillee) {
            if (mot_cache_client.length()>0){
                mot_cache_client=SupprimerChartAtIndex(mot_cache_client,mot_cache_client.length()-1);
            }
            EnregistrementGrilleUtilisateur();
            OnPaint();
        }
    }

	/**
	 * Underlines the button of the current movement mode and removes the underline from the other
	 * two. It acts only while the keyboard is shown, because ChargementClavier binds the buttons
	 * only then.
	 */
	private void SetStatusBoutonDeplacementCurseur(){
		if(clavier_affiche){		
	    	if (orientation=="hor"){
	    		cl1butligne.setPaintFlags(Paint.LINEAR_TEXT_FLAG|Paint.ANTI_ALIAS_FLAG);
	    		cl1butlettre.setPaintFlags(Paint.LINEAR_TEXT_FLAG|Paint.ANTI_ALIAS_FLAG);
	    		cl1butcolonne.setPaintFlags(Paint.LINEAR_TEXT_FLAG|Paint.ANTI_ALIAS_FLAG);
	    		if (deplac_pointeur_clavier=="lettre"){cl1butlettre.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG|Paint.ANTI_ALIAS_FLAG);}
	    		else	    		
	    		if (deplac_pointeur_clavier=="ligne"){cl1butligne.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG|Paint.ANTI_ALIAS_FLAG);}	    		
	    		else
	    		if (deplac_pointeur_clavier=="colonne"){cl1butcolonne.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG|Paint.ANTI_ALIAS_FLAG);}
	    	}
	    	if (orientation=="vert"){
	    		cl2butligne.setPaintFlags(Paint.LINEAR_TEXT_FLAG|Paint.ANTI_ALIAS_FLAG);
	    		cl2butlettre.setPaintFlags(Paint.LINEAR_TEXT_FLAG|Paint.ANTI_ALIAS_FLAG);
	    		cl2butcolonne.setPaintFlags(Paint.LINEAR_TEXT_FLAG|Paint.ANTI_ALIAS_FLAG);		    		
	    		if (deplac_pointeur_clavier=="lettre"){cl2butlettre.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG|Paint.ANTI_ALIAS_FLAG);}
	    		else	    		
	    		if (deplac_pointeur_clavier=="ligne"){cl2butligne.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG|Paint.ANTI_ALIAS_FLAG);}	    		
	    		else
	    		if (deplac_pointeur_clavier=="colonne"){cl2butcolonne.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG|Paint.ANTI_ALIAS_FLAG);}
	    	}
    	}

	}

    /**
     * Shows the keyboard by reloading a layout. The scroll offsets are captured before
     * setContentView discards the old views, and the grid is repainted into the new views but
     * hidden. ScrollGrilleRetarde then restores the offsets 10 ms later and makes the image
     * visible. clavier_affiche is set only after ChargementClavier, so the OnPaint here does not
     * reach unbound buttons.
     */
    private void AffichageClavier() {
        if (!clavier_affiche) {
            int scrolx = sv2.getScrollX();
            int scrolly = sv.getScrollY();
            setContentView(R.layout.activity_grille_fleche);
            Pub();
            OnPaint();
            mainImageView.setVisibility(View.INVISIBLE);

            ScrollGrilleRetarde(scrolx, scrolly);

            ChargementClavier();

            clavier_affiche = true;
        }
        SetStatusBoutonDeplacementCurseur();
    }
	
	/**
	 * Hides the keyboard by emptying both keyboard containers, clears the pointer and repaints; it
	 * does nothing if the keyboard is already hidden.
	 */
	private void MascageClavier(){
        if (clavier_affiche) {
            LinearLayout clavier_vert = (LinearLayout) findViewById(R.id.clavier_VERT);
            clavier_vert.removeAllViews();


            LinearLayout clavier_hor = (LinearLayout) findViewById(R.id.clavier_HOR);
            clavier_hor.removeAllViews();

            clavier_affiche = false;
            pointeur_case_x = 0;
            pointeur_case_y = 0;
            OnPaint();
        }

	}
	
	/**
	 * Dispatches a keyboard command. Close, zoom and options work even on a locked grid; any other
	 * key on a locked grid shows the locked message and clears the pointer. Movement keys switch
	 * deplac_pointeur_clavier, and effacer passes a space for the pointed cell to
	 * EcritureCaseGrilleUtilistauer and saves. Letter keys pass the decoded letter the same way,
	 * advance or clear the pointer, check for completion and scroll by one cell when the pointed
	 * cell extends past the visible area.
	 */
	private void Onclavier(String touche){
		
		if (touche=="fermeture"){
			
			if (grille_verrouillee){
				MascageClavier();
			}else{
				MascageClavier();
			}
		}else
		if (touche=="zoom+"){ZoomPlus();}else
		if (touche=="zoom-"){ZoomMoins();}
		else{
			if (touche=="options"){
                OnOptions();
            }
            else {
                if (grille_verrouillee){
					 InfoBulle(getString(R.string.message_grille_verrouillee),true);
					 pointeur_case_x=0;
				 	 pointeur_case_y=0;	 	
					 OnPaint();
				}else{
					
					if (touche=="precedent"){OnToucheClavierPrecedent();}
					else{
						if (touche=="suivant"){OnToucheClavierSuivant();}
						else{
								if (touche=="ligne"){deplac_pointeur_clavier="ligne";OnPaint();}else
								if (touche=="lettre"){deplac_pointeur_clavier="lettre";OnPaint();}else
								if (touche=="colonne"){deplac_pointeur_clavier="colonne";OnPaint();}else
								if (touche=="effacer"){
									// A cell is written only when a pointer is set; 0 in either
									// coordinate means there is none.
									if ((pointeur_case_x>0)&&(pointeur_case_y>0)){
										EcritureCaseGrilleUtilistauer(pointeur_case_x, pointeur_case_y," ");
										EnregistrementGrilleUtilisateur();
									}
								}
								else{
									// Turns "L1" to "L26" into a letter according to type_clavier.
									touche=DecodageToucheClavier(touche);

									memo_colonne_derniere_case_def_cliquee=0;
									memo_ligne_derniere_case_def_cliquee=0;

									if ((pointeur_case_x>0)&&(pointeur_case_y>0)){
										EcritureCaseGrilleUtilistauer(pointeur_case_x, pointeur_case_y,touche);
									
										EnregistrementGrilleUtilisateur();
										
										if (deplac_pointeur_clavier=="colonne"){
											

											// The pointer moves down while the next cell is a
											// letter cell; stepping off the grid or onto a
											// non-letter cell clears it.
											if (IsCaseLettre(pointeur_case_x,pointeur_case_y+1)){
												pointeur_case_y++;
												OnPaint();
											}else{
												pointeur_case_x=0;
											 	pointeur_case_y=0;	
											 	OnPaint();
											}
										}
										
										if (deplac_pointeur_clavier=="ligne"){
											if (IsCaseLettre(pointeur_case_x+1,pointeur_case_y)){
												pointeur_case_x++;
												OnPaint();
											}else{
												pointeur_case_x=0;
											 	pointeur_case_y=0;	
											 	OnPaint();
											}
										}
									
										if (DetectionGrilleFinie()){
											 grille_verrouillee=true;
											 InfoBulle(getString(R.string.message_bravo),true );
											 playSound(R.raw.bravo);
										}
										
										// If the pointed cell's bottom or right edge lies past the
										// vertical ScrollView's visible rectangle, the view
										// scrolls by one cell height or width. After the pointer
										// is cleared, GetRectangleCase(0,0) lies above and left of
										// the grid, so no scroll follows.
										Rect rc2 = new Rect();
										sv.getLocalVisibleRect(rc2);
										Rect rc = GetRectangleCase(pointeur_case_x,pointeur_case_y);
										
										if ((rc2.bottom<rc.bottom)){
											ScrollGrille(scroll_grille_X, scroll_grille_Y+hauteur_cases);
										}
										
										if (rc2.right<rc.right){
											ScrollGrille(scroll_grille_X+largeur_cases, scroll_grille_Y);
										}
									}

								}
						}	
					}
				}
			}
		}
		
		
	}
	
	private boolean DetectionGrilleFinie(){
		return status_grille.contentEquals("terminee");
	}

	/**
	 * Moves the pointer back one cell in the current direction when that cell is a letter cell.
	 * Both coordinates must exceed 1, so no backward move happens from row 1 or column 1 in either
	 * mode.
	 */
	private void OnToucheClavierPrecedent(){
		
		if (pointeur_case_x>1 && pointeur_case_y>1){
			
			if (deplac_pointeur_clavier=="colonne"&& IsCaseLettre(pointeur_case_x,pointeur_case_y-1)){pointeur_case_y--;OnPaint();}
			if (deplac_pointeur_clavier=="ligne"&& IsCaseLettre(pointeur_case_x-1,pointeur_case_y)){pointeur_case_x--;OnPaint();}		
		}

	}

    private void OnOptions(){
        Intent nvlleActivite = new Intent(GrilleMele.this, Options.class);
        startActivity(nvlleActivite);
    }
	
	/**
	 * Moves the pointer forward one cell in the current direction when that cell is a letter cell;
	 * "lettre" mode leaves it in place.
	 */
	private void OnToucheClavierSuivant(){
		if (pointeur_case_x>0 && pointeur_case_y>0){
			if (deplac_pointeur_clavier=="colonne"&& IsCaseLettre(pointeur_case_x,pointeur_case_y+1)){pointeur_case_y++;OnPaint();}	
			if (deplac_pointeur_clavier=="ligne"&&  IsCaseLettre(pointeur_case_x+1,pointeur_case_y)){pointeur_case_x++;OnPaint();}		

		}
	}
	
	/**
	 * Maps a key name to its letter for the current layout; for example, "L20" is M on azerty, Z
	 * on qwerty and T on abcdef. Unknown names, and any name under an unrecognised layout, come
	 * back unchanged.
	 */
	private String DecodageToucheClavier(String touche){
		
		if (type_clavier.contentEquals("azerty")){
				//Ligne 1
		        if (touche=="L1"){touche = "A";return touche;}
		        if (touche=="L2"){touche = "Z";return touche;}
		        if (touche=="L3"){touche = "E";return touche;}
		        if (touche=="L4"){touche = "R";return touche;}
		        if (touche=="L5"){touche = "T";return touche;}
		        if (touche=="L6"){touche = "Y";return touche;}
		        if (touche=="L7"){touche = "U";return touche;}
		        if (touche=="L8"){touche = "I";return touche;}
		        if (touche=="L9"){touche = "O";return touche;}
		        if (touche=="L10"){touche = "P";return touche;}
		        if (touche=="L11"){touche = "Q";return touche;}
		        if (touche=="L12"){touche = "S";return touche;}
		        if (touche=="L13"){touche = "D";return touche;}
		        if (touche=="L14"){touche = "F";return touche;}
		        if (touche=="L15"){touche = "G";return touche;}
		        if (touche=="L16"){touche = "H";return touche;}
		        if (touche=="L17"){touche = "J";return touche;}
		        if (touche=="L18"){touche = "K";return touche;}
		        if (touche=="L19"){touche = "L";return touche;}
		        if (touche=="L20"){touche = "M";return touche;}
		        if (touche=="L21"){touche = "W";return touche;}
		        if (touche=="L22"){touche = "X";return touche;}
		        if (touche=="L23"){touche = "C";return touche;}
		        if (touche=="L24"){touche = "V";return touche;}
		        if (touche=="L25"){touche = "B";return touche;}
		        if (touche=="L26"){touche = "N";return touche;}
		}
		if (type_clavier.contentEquals("qwerty")){
			//Ligne 1
	        if (touche=="L1"){touche = "Q";return touche;}
	        if (touche=="L2"){touche = "W";return touche;}
	        if (touche=="L3"){touche = "E";return touche;}
	        if (touche=="L4"){touche = "R";return touche;}
	        if (touche=="L5"){touche = "T";return touche;}
	        if (touche=="L6"){touche = "Y";return touche;}
	        if (touche=="L7"){touche = "U";return touche;}
	        if (touche=="L8"){touche = "I";return touche;}
	        if (touche=="L9"){touche = "O";return touche;}
	        if (touche=="L10"){touche = "P";return touche;}
	        if (touche=="L11"){touche = "A";return touche;}
	        if (touche=="L12"){touche = "S";return touche;}
	        if (touche=="L13"){touche = "D";return touche;}
	        if (touche=="L14"){touche = "F";return touche;}
	        if (touche=="L15"){touche = "G";return touche;}
	        if (touche=="L16"){touche = "H";return touche;}
	        if (touche=="L17"){touche = "J";return touche;}
	        if (touche=="L18"){touche = "K";return touche;}
	        if (touche=="L19"){touche = "L";return touche;}
	        if (touche=="L20"){touche = "Z";return touche;}
	        if (touche=="L21"){touche = "X";return touche;}
	        if (touche=="L22"){touche = "C";return touche;}
	        if (touche=="L23"){touche = "V";return touche;}
	        if (touche=="L24"){touche = "B";return touche;}
	        if (touche=="L25"){touche = "N";return touche;}
	        if (touche=="L26"){touche = "M";return touche;}
		}
		// Unlike the two branches above, this one assigns touche and falls through to the final
		// return.
		if (type_clavier.contentEquals("abcdef")){
			//Ligne 1
		    if (touche=="L1"){touche = "A";}else
	        if (touche=="L2"){touche = "B";}else
	        if (touche=="L3"){touche = "C";}else
	        if (touche=="L4"){touche = "D";}else
	        if (touche=="L5"){touche = "E";}else
	        if (touche=="L6"){touche = "F";}else
	        if (touche=="L7"){touche = "G";}else
	        if (touche=="L8"){touche = "H";}else
	        if (touche=="L9"){touche = "I";}else
	        if (touche=="L10"){touche = "J";}else
	        if (touche=="L11"){touche = "K";}else
	        if (touche=="L12"){touche = "L";}else
	        if (touche=="L13"){touche = "M";}else
	        if (touche=="L14"){touche = "N";}else
	        if (touche=="L15"){touche = "O";}else
	        if (touche=="L16"){touche = "P";}else
	        if (touche=="L17"){touche = "Q";}else
	        if (touche=="L18"){touche = "R";}else
	        if (touche=="L19"){touche = "S";}else
	        if (touche=="L20"){touche = "T";}else
	        if (touche=="L21"){touche = "U";}else
	        if (touche=="L22"){touche = "V";}else
	        if (touche=="L23"){touche = "W";}else
	        if (touche=="L24"){touche = "X";}else
	        if (touche=="L25"){touche = "Y";}else
	        if (touche=="L26"){touche = "Z";}
		}
		return touche;
	}
	
	private void OnScrollGrille(){
	}
	
 	/**
 	 * Redraws the whole grid into a new bitmap and installs it. The layers are drawn in this
 	 * order: background; filled cells with thin lines (this pass sets cell size, grid offset and
 	 * line thickness); the pointer or hidden-word circles; letters; the grid lines again; pending
 	 * scrolls; the illustration; and the struck segments. Portrait example at 100% on a 1080x1920
 	 * screen with 5 columns and 6 rows: bitmap 1080x1296, grid 1080x1296, cells 216x216.
 	 */
 	private void DessinMainImageView(){

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		largeur_ecran = metrics.widthPixels;
		hauteur_ecran = metrics.heightPixels;

		// Orientation is recomputed from the live display size on every draw.
		if (largeur_ecran>hauteur_ecran){
			orientation="hor";
		}else
		{
			orientation="vert";
		}
		
		// In portrait, bitmap width scales with zoom and height keeps the rows-to-columns ratio;
		// at 200% on a 1080 px screen the bitmap is 2160 px wide and the scroll views let the user
		// pan.
		if (orientation.contentEquals("vert")){
			
			MainImageView_width=Pourcent(pc_zoom,largeur_ecran);
			MainImageView_height=MainImageView_width;
			MainImageView_height=MainImageView_height*nb_lignes;

			MainImageView_height=MainImageView_height/nb_colonnes;
			
		}
		// In landscape the bitmap stays screen width, and zoom is applied to the grid further down
		// instead.
		if (orientation.contentEquals("hor")){
			MainImageView_width=Pourcent(100,largeur_ecran);
			MainImageView_height=MainImageView_width;
			
			MainImageView_height=(MainImageView_height*nb_lignes)/nb_colonnes;
			
			
		}
		
		
		//DESSIN
		Bitmap bitmap = Bitmap.createBitmap(MainImageView_width,MainImageView_height,Bitmap.Config.ARGB_8888); 
		Canvas canvas = new Canvas(bitmap);
		DessinFond(canvas);
			
		// In landscape the grid width is zoom/2 percent of the bitmap (50% at zoom 100, 100% at
		// zoom 200) and it is centred by grille_left. Height comes from the rounded-down cell
		// width: on 1920 px at zoom 100, width 960 with 5 columns gives 192 px cells and a height
		// of 1152 for 6 rows.
		if (largeur_ecran>hauteur_ecran){
			grille_width=Pourcent(Pourcent(pc_zoom, 50),MainImageView_width);
			grille_height=(Pourcent(Pourcent(pc_zoom, 50),MainImageView_width)/nb_colonnes)*nb_lignes;
			grille_left=(MainImageView_width-grille_width)/2;
			
		}else{
			grille_width=Pourcent(100,MainImageView_width);
			grille_height=(Pourcent(100,MainImageView_width)/nb_colonnes)*nb_lignes;
			grille_left=0;
		}
		
		//Dessin de la grille vide

			
		int largeur_de_la_grille=grille_width;
		int hauteur_de_la_grille=grille_height;
		
		// First grid pass: opaque cell backgrounds with 5 px lines. It also sets largeur_cases,
		// hauteur_cases and epaisseur_trait_grille, which every later step of this method relies
		// on.
		DessinGrilleVide("fleche",grille_left,grille_top, nb_colonnes, nb_lignes, largeur_de_la_grille, hauteur_de_la_grille, 5, Color.parseColor(couleur_trait_grille_et_fleche), 255, Color.parseColor(couleur_fond_case_lettres), 255,canvas);

		// The pointer circle has a radius of one third of the cell width and is hidden during the
		// hidden-word stage.
		Rect point=GetRectangleCase(pointeur_case_x,pointeur_case_y);
		if (pointeur_case_y>0&&pointeur_case_y>0 && !stade_avancement.contentEquals("mot_cache")){DessinRond(point.left, point.top, point.right, point.bottom, point.width()/3, Color.parseColor(couleur_pointeur_case), 255, canvas);}

		// During the hidden-word stage each listed cell gets a circle. "3-2|5-4|" becomes
		// "3-2;5-4;", is split into "3-2" and "5-4", then becomes "3,2" and "5,4"; the trailing
		// empty part is dropped by split.
		if (stade_avancement.contentEquals("mot_cache")){
            String listeCases = listecasesmotcache;
            listeCases=listeCases.replace("|",";");
            String[] tableau= listeCases.split(";");
            for (int i = 0; i < tableau.length; i++){
                tableau[i]=tableau[i].replace("-",",");
            }
            String[] pointou=new String[2];
            for (int i = 0; i < tableau.length; i++){
                pointou=tableau[i].split(",");
                if (pointou.length==2){
                    int x=Integer.parseInt(pointou[0]);
                    int y=Integer.parseInt(pointou[1]);

                    Rect r=new Rect();
                    r=GetRectangleCase(x,y);
                    DessinRond(r.left,r.top,r.right,r.bottom,point.width()/3,Color.parseColor(couleur_pointeur_case),255,canvas);

                }
            }


        }
		
		//DESSIN DES LETTRES
		for(int i = 0; i < nb_colonnes; i++) {
			// table_fond_grille is 0-based [column][row], while the drawing helpers take 1-based
			// cells.
			for(int j = 0; j < nb_lignes; j++) {
				int num_colonne=i+1;
				int num_ligne=j+1;
				
				String lettre=table_fond_grille[i][j];
				DessinLettreDansCase(lettre, num_colonne, num_ligne,Color.parseColor(couleur_lettres),255,canvas);
			}
		}

		// Second pass with fill alpha 0 redraws only the lines, at the thickness computed in the
		// first pass, so the lines sit above the letters.
		DessinGrilleVide("fleche",grille_left,grille_top, nb_colonnes, nb_lignes, largeur_de_la_grille, hauteur_de_la_grille, epaisseur_trait_grille, Color.parseColor(couleur_trait_grille_et_fleche), 255, Color.YELLOW, 0,canvas);

		// The vertical ScrollView only moves in y and the horizontal one only in x; each target is
		// cleared to -1 once applied.
		if (scroll_grille_Y_To>=0){
			sv.scrollTo(0,scroll_grille_Y_To) ;
			scroll_grille_Y=scroll_grille_Y_To;
			scroll_grille_Y_To=-1;
			
			OnScrollGrille();
		}
		
		if (scroll_grille_X_To>=0){
			sv2.scrollTo(scroll_grille_X_To,0) ;
			scroll_grille_X=scroll_grille_X_To;
			scroll_grille_X_To=-1;
			
			OnScrollGrille();	
		}
		
		
		// Illustration draws nothing while the enlarged single-cell view is on.
		if (!illustration_chem.isEmpty()){

            Illustration(canvas);
		}
		
		// Struck segments are drawn last, semi-transparent, over everything else.
		DessinTraitsGrille(canvas);
		
		textViewAffichageListeMots.setText(liste_mots_client);
		textVeiwMotsCache.setText(mot_cache_client);

        mainImageView.setImageBitmap(bitmap);

	}
 	
 	/**
 	 * Draws each stored segment. "2-1,5-1;" is split on ; and its dashes are turned into commas,
 	 * giving "2,1,5,1". Pieces that do not give exactly four numbers, such as the empty string
 	 * from an empty list, are skipped.
 	 */
 	private void DessinTraitsGrille(Canvas canvas){
 		String[] tableauTrait=traits_grille_client.split(";");

 		for (int i = 0; i< tableauTrait.length; i++){
 			tableauTrait[i]=tableauTrait[i].replace("-",",");
 		}
 		
 		for (int i = 0; i< tableauTrait.length; i++){
 			
 			String trait[]=tableauTrait[i].split(",");
 			if (trait.length==4){
 				int x1=Integer.parseInt(trait[0]);
 				int y1=Integer.parseInt(trait[1]);
 				int x2=Integer.parseInt(trait[2]);
 				int y2=Integer.parseInt(trait[3]);
 				DessinBarreSurGrille(x1, y1, x2, y2, canvas);
 			}

 		}
 	}
 	
 	/**
 	 * Draws a segment between cell centres with a stroke one third of a cell wide and round ends.
 	 * Example: with 60 px cells and the grid at 0,0, column 2 row 1 to column 5 row 1 runs from
 	 * (90,30) to (270,30).
 	 */
 	private void DessinBarreSurGrille(int colone_depart, int ligne_depart, int colone_arrivee, int ligne_arrivee,Canvas canvas){	
			Paint paint = new Paint(); 
	        paint.setColor(GetColorTrait(colone_depart,ligne_depart,colone_arrivee,ligne_arrivee));
	        paint.setStrokeWidth(largeur_cases/3);
	        paint.setStrokeCap(Paint.Cap.ROUND);
	        
	        float departx=0 ;
	        float departy=0 ;
	        float arriveex=0 ;
	        float arriveey=0 ;
	        departx=departx+grille_left+(colone_depart-1)*largeur_cases+largeur_cases/2;
	        departy=departy+grille_top+(ligne_depart-1)*hauteur_cases+hauteur_cases/2;
	        arriveex=arriveex+grille_left+(colone_arrivee-1)*largeur_cases+largeur_cases/2;
	        arriveey=arriveey+grille_top+(ligne_arrivee-1)*hauteur_cases+hauteur_cases/2;

	        canvas.drawLine(departx, departy, arriveex, arriveey, paint);

	 }
 	
 	/**
 	 * Picks one of eight colours from the segment's direction (right, left, down, up and the four
 	 * diagonals), each with alpha 100 out of 255. A zero-length segment falls into the same-row
 	 * branch and gets the leftward colour.
 	 */
 	private int GetColorTrait(int colone_depart, int ligne_depart, int colone_arrivee, int ligne_arrivee){
 		int couleur;

 		int alpha=100;

 		if (ligne_arrivee==ligne_depart){
 			if (colone_arrivee>colone_depart){
 				//Vers la droite

 				couleur=Color.argb(alpha,255,0,0);
 			}else{
 				//Vers la gauche

 				couleur=Color.argb(alpha,255,191,0);
 			}
 		}else{
 			if (colone_arrivee==colone_depart){
 				if (ligne_arrivee>ligne_depart){

 					couleur=Color.argb(alpha,128,255,0);
 				}else{
 					//Vers le haut

 					couleur=Color.argb(alpha,0,255,64);
 				}

 			}else{
 				if (ligne_arrivee!=ligne_depart && colone_arrivee!=colone_depart){
 					if (ligne_arrivee>ligne_depart){

 						if (colone_arrivee>colone_depart){

 							couleur=Color.argb(alpha,0,255,255);
 						}else{

 							couleur=Color.argb(alpha,0,64,255);
 						}
 					}else{
 						if (colone_arrivee>colone_depart){

 							couleur=Color.argb(alpha,128,0,255);
 						}else{

 							couleur=Color.argb(alpha,255,0,191);
 						}
 					}
 				}else{

 					couleur=Color.argb(100,192,192,192);
 				}
 			}
 		}
		
 		return couleur;
 		
 	}
 	
 	/**
 	 * Converts the illustration's 1-based cell position and size to pixels relative to the grid.
 	 * Example: position 3,2 and size 2x1 with 60 px cells start at 120,60 and span 120x60.
 	 */
 	public void Illustration(Canvas canvas){  //Dessine l'illustration de la grille
		
		int posleft=(ConvertStringToInt(illustration_pos_x)-1)*largeur_cases;
		int postop=(ConvertStringToInt(illustration_pos_y)-1)*hauteur_cases;
		int width=ConvertStringToInt(illustration_width)*largeur_cases;
		int height=ConvertStringToInt(illustration_height)*hauteur_cases;
		if (!mode_affichage_case_def){
			DessinBitmapIllustration(posleft, postop, width, height,255, canvas);
		}
    }
 	
 	/**
 	 * Parses a decimal integer, returning 0 instead of throwing for empty or non-numeric text.
 	 */
 	public int ConvertStringToInt(String str){
		int myNum=0;
		try {
		    myNum = Integer.parseInt(str);
		} catch(NumberFormatException nfe) {
			myNum=0;
		}
		return myNum;
	}
 	
 	/**
 	 * Returns false for every cell, so OnClickCaseDefinition always continues past its check.
 	 */
 	public boolean IsCaseIllustree(int num_colonne, int num_ligne){
		boolean test=false;

		return test;
	}
 	
 	/**
 	 * Fills a triangle of half-size taille around x,y: "D" points right and "B" points down; any
 	 * other value leaves all three points at 0,0.
 	 */
 	public void DessinTriangleFleche(int x, int y, int taille, String orientation, int couleur,int alpha, Canvas canvas)
 	{
 		
    	Paint mPaintArrow = new Paint(Paint.ANTI_ALIAS_FLAG);
    	mPaintArrow.setStrokeWidth(2);
    	mPaintArrow.setColor(couleur);
    	mPaintArrow.setAlpha(alpha);
    	mPaintArrow.setStyle(Paint.Style.FILL_AND_STROKE);
    	mPaintArrow.setAntiAlias(true);

    	Point point1_draw = new Point(); 
    	Point point2_draw = new Point(); 
    	Point point3_draw = new Point();
    	
		if(orientation.contentEquals("D")){
			point1_draw.set(x, y-taille); //Haut
			point2_draw.set(x+taille, y); //Droite
			point3_draw.set(x, y+taille); //Bas
		}
        if(orientation.contentEquals("B")){
        	point1_draw.set(x-taille, y); //Gauche
			point2_draw.set(x, y+taille); //Bas
			point3_draw.set(x+taille, y); //Droit
		}
        Path path = new Path();
        path.setFillType(Path.FillType.EVEN_ODD);
        
    	path.moveTo(point1_draw.x, point1_draw.y);
    	path.lineTo(point2_draw.x, point2_draw.y);
    	path.lineTo(point3_draw.x, point3_draw.y);
    	path.lineTo(point1_draw.x, point1_draw.y);
    	path.close();
    	canvas.drawPath(path, mPaintArrow);
		
    
 	}
 	
 	public String GetStringBrutDefinition(int num_colonne, int num_ligne){ 		
 		String strBrut="";
 
 		return strBrut;
 	}
 	
 	/**
 	 * Fills table_fond_grille row by row. After | is removed, each character goes to the next
 	 * column; when the column passes nb_colonnes-1 it wraps to 0 and the row advances. Example
 	 * with 5 columns: "ABCDE|FGHIJ" puts A to E in row 0 and F to J in row 1. nb_colonnes must be
 	 * set first, and the text must fit within 100 rows.
 	 */
 	public void ChargementTableFond(){
		String tmp_fond_grille = "";
		tmp_fond_grille = fond_grille.replace("|", "");
		int point_colonne = 0;
		int point_ligne = 0;

		for(int i = 0; i < tmp_fond_grille.length(); i++) {
		 String tmp = "";
		 tmp = tmp + tmp_fond_grille.charAt(i);
		 table_fond_grille[point_colonne][point_ligne] = tmp;
		 point_colonne++;

		 if(point_colonne > nb_colonnes - 1) {
		  point_colonne = 0;
		  point_ligne++;
		 }
		}
    }
	
	//Enregistrement du l'avancement de la grille de l'utilisateur
	private void EnregistrementGrilleUtilisateur(){

        // Saves each piece of progress to its own file named from ref_grille, overwriting earlier
        // content, then plays the bip sound, which playSound skips when sons.ini says "non".
        EcritureFichier(ref_grille+"_traits_grille.txt", traits_grille_client);
        EcritureFichier(ref_grille+"_liste_mots.txt", liste_mots_client);
        EcritureFichier(ref_grille+"_mot_cache.txt", mot_cache_client);
        EcritureFichier("status_"+ref_grille+".txt", status_grille);
        EcritureFichier(ref_grille+"_stade_avancement.txt", stade_avancement);


        playSound(R.raw.bip);
	}
	
	//Lecture du l'avancement de la grille de l'utilisateur
	private void LectureGrilleUtilisateur(){

        // Restores progress from the files written by EnregistrementGrilleUtilisateur. Empty files
        // fall back to a fresh state: the word list from the answers, status "vide" and stage
        // "vide".
        traits_grille_client=LectureFichier(ref_grille+"_traits_grille.txt");
        liste_mots_client=LectureFichier(ref_grille+"_liste_mots.txt");
        if (liste_mots_client.isEmpty()){
            liste_mots_client=GetListeMotsCachesGrille();
        }
        mot_cache_client=LectureFichier(ref_grille+"_mot_cache.txt");
        status_grille=LectureFichier("status_"+ref_grille+".txt");
        if (status_grille.isEmpty()){
            status_grille="vide";
        }
        stade_avancement=LectureFichier(ref_grille+"_stade_avancement.txt");
        if (stade_avancement.contentEquals("")){
            stade_avancement="vide";
        }
    }

    /**
     * Lists the word of each code_grille entry followed by a space: "1-1,4-1=CHAT;2-2,2-5=LOUP"
     * gives "CHAT LOUP ". An entry without = is taken whole, because indexOf gives -1 and adding 1
     * makes 0.
     */
    private String GetListeMotsCachesGrille(){
        String ret="";
        for (int i=0; i<table_code_grille.length; i++){
            int index1=table_code_grille[i].indexOf("=")+1;
            ret=ret+table_code_grille[i].substring(index1,table_code_grille[i].length());
            ret=ret+" ";
        }
        return ret;
    }
	//***********************************
	//***********************************
	// TRACE GRAPHIQUES
	//***********************************
	//***********************************
	
	private void DessinFond(Canvas canvas){
		// Fills the whole bitmap with the screen background colour before anything else is drawn.
		Paint paint = new Paint();
		paint.setColor(Color.parseColor(couleur_fond_ecran));
		canvas.drawRect(0 , 0 , MainImageView_width , MainImageView_height, paint);
	}
	
	/**
	 * Draws nb_colonnes x nb_lignes cells and records the grid's position and size in the fields.
	 * Cell size uses integer division: 1000 px over 6 columns gives 166 px cells, so up to
	 * nb_colonnes-1 pixels at the right end are left outside the last cell.
	 */
	private void DessinGrilleVide(String type, int pos_x,int pos_y,int nb_colonnes,int nb_lignes,int largeur_grille,int hauteur_grille,int eppaisseur_trait,int couleur_trait,int alpha_trait,int couleur_fond_cases,int alpha_fond_case,Canvas canvas)
	{	
		grille_top=pos_y;
		grille_left=pos_x;
		grille_width=largeur_grille;
		grille_height=hauteur_grille;
		
		for(int col = 0; col < nb_colonnes; col++) {
			for(int lig = 0; lig < nb_lignes; lig++) {
				DessinCaseVide(pos_x+(largeur_grille/nb_colonnes)*col, pos_y+(hauteur_grille/nb_lignes)*lig, largeur_grille/nb_colonnes, hauteur_grille/nb_lignes, eppaisseur_trait, couleur_trait, alpha_trait, couleur_fond_cases, alpha_fond_case,canvas);
			}
		}
	}
	
	private void DessinCaseVide(int pos_x,int pos_y,int largeur_case,int hauteur_case,int eppaisseur_trait,int couleur_trait,int alpha_trait,int couleur_fond_cases,int alpha_fond_case,Canvas canvas)
	{
		// Each cell overwrites the shared cell size and line thickness; since all cells are the
		// same size, the values left behind are the same.
		hauteur_cases=hauteur_case;
		largeur_cases=largeur_case;
		epaisseur_trait_grille=hauteur_cases/rapport_epaisseur_trait_grille;
		
		// Background first, then the four edges drawn clockwise from the top-left corner.
		DessinRect(pos_x,pos_y, (pos_x+largeur_case), (pos_y+hauteur_case),couleur_fond_cases, alpha_fond_case,canvas);
		
		DessinTraitSimple(pos_x,pos_y,pos_x+largeur_case,pos_y,eppaisseur_trait,couleur_trait,alpha_trait,canvas);

		DessinTraitSimple(pos_x+largeur_case,pos_y,pos_x+largeur_case,pos_y+hauteur_case,eppaisseur_trait,couleur_trait,alpha_trait,canvas);

		DessinTraitSimple(pos_x+largeur_case,pos_y+hauteur_case,pos_x,pos_y+hauteur_case,eppaisseur_trait,couleur_trait,alpha_trait,canvas);

		DessinTraitSimple(pos_x,pos_y+hauteur_case,pos_x,pos_y,eppaisseur_trait,couleur_trait,alpha_trait,canvas);

	}
	
	/**
	 * Centres a letter in a 1-based cell. Text size is two thirds of the cell height and the
	 * baseline is raised by an eighth of that size. For a 120 px cell: size 80, baseline 100 px
	 * below the cell top, minus 10, giving 90.
	 */
	private void DessinLettreDansCase(String lettre,int _colonne,int _ligne,int couleur_lettre,int alpha_lettre,Canvas canvas)
	{
		int colonne=_colonne-1;
		int ligne=_ligne-1;

		int top_case=grille_top+(hauteur_cases)*ligne;
		int left_case=grille_left+(largeur_cases)*colonne;
		
		int taille_carac=(hauteur_cases/3)*2;

        TextPaint textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(taille_carac);
        textPaint.setColor(couleur_lettre);
		textPaint.setAlpha(alpha_lettre);
        int width = (int) textPaint.measureText(lettre);
		
		int left_lettre=left_case+(	(largeur_cases-width)/2 );
		int top_lettre=top_case+taille_carac+(	(hauteur_cases-taille_carac)/2);
		
		top_lettre=top_lettre-(taille_carac/8);

        canvas.drawText(lettre,left_lettre,top_lettre,textPaint);
	}
	
	/**
	 * Wraps the four edges into a Rect and delegates to the Rect overload.
	 */
	private void DessinTexteDansRectangle(String _text,int left,int top,int right,int bottom,int nb_lignes_maxi,int couleur_lettre,int alpha_lettre,Canvas canvas,int reduction_taille_texte)
	{
		Rect rec=new Rect();
		rec.top=top;
		rec.left=left;
		rec.right=right;
		rec.bottom=bottom;
		
		DessinTexteDansRectangle(_text,rec,nb_lignes_maxi,couleur_lettre,alpha_lettre,canvas,reduction_taille_texte);
	}

	/**
	 * Word-wraps text into the rectangle. If more than nb_lignes_maxi lines result, it retries in
	 * red with a smaller size and margin (reduction_taille_texte + 1, up to 4); at step 4 it draws
	 * even if there are still too many lines. Short texts get leading blank lines when the maximum
	 * is 3 or 5, which centres them vertically.
	 */
	private void DessinTexteDansRectangle(String _text,Rect _r,int nb_lignes_maxi,int couleur_lettre,int alpha_lettre,Canvas canvas,int reduction_taille_texte)
	{
        
        Rect r = new Rect();
		r.left=_r.left;
		r.top=_r.top;
		r.right=_r.right;
		r.bottom=_r.bottom;
		
		// Inner margin is 10% of a cell minus 2 points per reduction step, never below 1%: 10, 8,
		// 6, 4 and 2 for steps 0 to 4.
		int pourcent_marge_interieure=10-(reduction_taille_texte*2);
		if (pourcent_marge_interieure<1){pourcent_marge_interieure=1;}
		r.left=r.left+Pourcent(pourcent_marge_interieure,largeur_cases);
		r.top=r.top+Pourcent(pourcent_marge_interieure,hauteur_cases);
		r.right=r.right-Pourcent(pourcent_marge_interieure,largeur_cases);
		r.bottom=r.bottom-Pourcent(pourcent_marge_interieure,hauteur_cases);
		
		// Text size shrinks with each step: a 120 px cell gives 20 px at step 0 and 12 px at step
		// 4.
		int texte_size=hauteur_cases/(reduction_taille_texte+6);
		
		TextPaint textPaint = new TextPaint();
	    textPaint.setAntiAlias(true);
	    textPaint.setTextSize(texte_size);
	    textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(couleur_lettre);
		textPaint.setAlpha(alpha_lettre);
	    
	    // The appended " \n" makes the last token "\n", so one more wrap check runs after the last
	    // real word.
	    final String text_in = _text+" \n";
	    String[] tb_def=text_in.split(" ");
	    
	    int nb_mots=tb_def.length;
	    
	    String def="";
	    for(int i = 0; i < nb_mots; i++)
	    {
		    	// Only the last line built so far is measured. While it is narrower than the
		    	// rectangle, the word is appended after a space; otherwise the last space becomes
		    	// a line break before the word is appended.
		    	String[] tb_temp=def.split("\n");
		    	int length=tb_temp.length;
		    	String derniere_ligne=tb_temp[tb_temp.length-1];
		    	int text_width=0;

		    	TextPaint textPaint2 = new TextPaint();
		    	textPaint2.setAntiAlias(true);
		    	textPaint2.setTextSize(texte_size);
		    	textPaint2.setTextAlign(Paint.Align.CENTER);
		    	text_width = (int) textPaint2.measureText(derniere_ligne);

		    	if (text_width<r.width()){
		    		def=def+" ";
		    		def=def+tb_def[i];
		    	}else{

		    		// With no space yet, lastIndexOf gives -1 and ReplaceChartAtIndex returns the
		    		// text unchanged.
		    		int index=def.lastIndexOf(" ");
		    		def=ReplaceChartAtIndex(def,index,"\n");
		    		def=def+" ";
		    		def=def+tb_def[i];
		    	}
	    }
	    
	    // Removes the leading space added before the first word.
	    def = SupprimerChartAtIndex(def,0);
	    
	    int x=r.left;
		int y=r.top+(int) textPaint.getTextSize() / 2;
		String line="";
		int nb_ligne=0;
		int decalage = 0;
		
		 for (String line2: def.split("\n"))
		 {

			 nb_ligne++;
		 }
		 
		if (nb_ligne>nb_lignes_maxi && reduction_taille_texte<4){
			
			DessinTexteDansRectangle(_text,_r,nb_lignes_maxi,Color.RED,alpha_lettre,canvas,reduction_taille_texte+1);
		}else{
		
			int nb_ligne_pour_pseudo_centarge_vertical=0;
			 for (String line2: def.split("\n"))
			 {
				 nb_ligne_pour_pseudo_centarge_vertical++;
			 }
			 
			 // Pseudo vertical centring: one line in a 3-line box gets one blank line above; in a
			 // 5-line box, 1, 2 or 3 lines get 3, 2 or 1 blank lines.
			 if(nb_ligne_pour_pseudo_centarge_vertical==1 && nb_lignes_maxi==3){ def="\n"+def; }
			 if(nb_ligne_pour_pseudo_centarge_vertical==1 && nb_lignes_maxi==5){ def="\n\n\n"+def; }
			 if(nb_ligne_pour_pseudo_centarge_vertical==2 && nb_lignes_maxi==5){ def="\n\n"+def; }
			 if(nb_ligne_pour_pseudo_centarge_vertical==3 && nb_lignes_maxi==5){ def="\n"+def; }
			 
			 
			for (String line2: def.split("\n"))
				{
			        line=line2;
			        decalage = (int) textPaint.measureText(line);
			        // With centre alignment, drawing at the rectangle's left plus half its width
			        // centres each line; the measured width is replaced by that half width.
			        decalage=r.width()/2;
			        canvas.drawText(line,x+decalage,y,textPaint);
			        // Lines are spaced at 90% of the text size.
			        y += (Pourcent(90,(int) textPaint.getTextSize()));
			        nb_ligne++;
			        
				}
		}
	}

	//Calcul du rectangle d'une case
	private Rect GetRectangleCase(int _colonne,int _ligne){
		// Cell rectangle from a 1-based column and row, using the current grid offset and cell
		// size; 0,0 gives the rectangle one cell above and to the left of the grid.
		int colonne=_colonne-1;
		int ligne=_ligne-1;
		
		int top_case=grille_top+(hauteur_cases)*ligne;
		int left_case=grille_left+(largeur_cases)*colonne;
		
		Rect rc=new Rect();
		rc.top=top_case;
		rc.left=left_case;
		rc.bottom=hauteur_cases+top_case;
		rc.right=largeur_cases+left_case;
		return rc;
		
	}
	private void DessinRect(int left ,int top ,int right ,int bottom, int couleur, int alpha, Canvas canvas)
	{
		Paint paint = new Paint();
		paint.setColor(couleur);
		paint.setAlpha(alpha);
        float fl_left=(float)left;
        float fl_top=(float)top;
        float fl_right=(float)right;
        float fl_bottom=(float)bottom;
        canvas.drawRect(fl_left, fl_top, fl_right, fl_bottom, paint);
	}
	
	/**
	 * Filled circle centred in the given rectangle, using integer centre coordinates and the given
	 * radius.
	 */
	private void DessinRond(int left ,int top ,int right ,int bottom, int rayon, int couleur, int alpha, Canvas canvas)
	{
		Paint paint = new Paint();
		paint.setColor(couleur);
		paint.setAlpha(alpha);
		float f=(float) left;
		float f1=(float) top;
		float f2=(float) right;
		float f3=(float) bottom;
		canvas.drawCircle((left+right)/2, (top+bottom)/2, rayon, paint);
	}
	
	private void DessinTraitSimple(int departx, int departy, int finx, int finy, int epaisseur, int couleur_trait, int alpha_trait, Canvas canvas) //Trait simple (bords des cases)
	{
		Paint paint = new Paint();
		paint.setColor(couleur_trait);
		paint.setAlpha(alpha_trait);
		paint.setStrokeWidth(epaisseur);
		paint.setStrokeCap(Paint.Cap.SQUARE);

		float fl_departx = (float) departx;
		float fl_departy = (float) departy;
		float fl_finx = (float) finx;
		float fl_finy = (float) finy;
		canvas.drawLine(fl_departx, fl_departy, fl_finx, fl_finy, paint);
	}
	
	private void DessinTraiSurGrille(int _departx, int _departy, int _finx,int _finy,int epaisseur,int couleur,int alpha, Canvas canvas) //Trait de mouvement sur la grille
	{
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(couleur);
		paint.setAlpha(alpha);
		paint.setStrokeWidth(epaisseur);
		paint.setStrokeCap(Paint.Cap.ROUND);
		
		float departx=_departx + 0;
		float departy=_departy + 0;
		float arriveex=_finx + 0;
		float arriveey=_finy + 0;
		
        canvas.drawLine(departx, departy, arriveex, arriveey, paint);
	}
	
	/**
	 * Draws the cached illustration file scaled to width x height at the given offset from the
	 * grid's top-left corner. When the file is missing, or when decoding, scaling or drawing
	 * throws, the bundled wait image is drawn instead; failures of that fallback are ignored.
	 */
	private void DessinBitmapIllustration(int pos_x,int pos_y,int width,int height,int alpha, Canvas canvas){

		Paint paint = new Paint();
        paint.setAlpha(alpha);


			Bitmap bitmapfond;
			
			// The cache file name comes from ref_grille and matches the one DownloadDocument
			// writes.
			File dir = getDir("fichiers_utilisateur",Context.MODE_PRIVATE);
			File filetest=new File(dir.getAbsolutePath()+File.separator+"cache_document_illustration_"+ref_grille+".tmp");
			
			if(filetest.exists()) {
				try{
					bitmapfond = BitmapFactory.decodeFile(dir.getAbsolutePath()+File.separator+"cache_document_illustration_"+ref_grille+".tmp");
					bitmapfond = getResizedBitmap(bitmapfond,width,height);
					canvas.drawBitmap(bitmapfond,grille_left+pos_x, grille_top+pos_y , paint);

				}
				catch(Exception e){
					try{
						bitmapfond = BitmapFactory.decodeResource(getResources(),R.drawable.wait);
						bitmapfond = getResizedBitmap(bitmapfond,width,height);
						canvas.drawBitmap(bitmapfond,grille_left+pos_x, grille_top+pos_y , paint);
						
					}
					catch(Exception e2){ }
				}
			}else{
				try{
					bitmapfond = BitmapFactory.decodeResource(getResources(),R.drawable.wait);
					bitmapfond = getResizedBitmap(bitmapfond,width,height);
					canvas.drawBitmap(bitmapfond,grille_left+pos_x, grille_top+pos_y , paint);
					
				}
				catch(Exception e){ }
			}

	}
	
	 /**
	  * Scales a bitmap to newWidth x newHeight with a matrix and recycles the source, so callers
	  * must not use bm afterwards. A square target is made one pixel shorter, so 120x120 becomes
	  * 120x119.
	  */
	 public Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) {

	        DisplayMetrics metrics = new DisplayMetrics();
	    	getWindowManager().getDefaultDisplay().getMetrics(metrics);
	    	int w_ecran = metrics.widthPixels;
	    	int h_ecran = metrics.heightPixels;
	    	int surfaceEcran=w_ecran*h_ecran;
	    	int surfaceNouvelle=newWidth*newHeight;
	    	
	    	int hauteurAjustee=newHeight;
	    	if(newHeight==newWidth){
	    		hauteurAjustee=hauteurAjustee-1;
	    	}
	    	
	        int width = bm.getWidth();
	        int height = bm.getHeight();

	        // CREATE A MATRIX FOR THE MANIPULATION
	        Matrix matrix = new Matrix();

	        float flnewWidth = (float)newWidth;
	        float flnewHeight = (float)hauteurAjustee;
	        float flwidth = (float)width;
	        float flheight = (float)height;
	        // RESIZE THE BIT MAP
	        
	        float scaleWidth = ((float) flnewWidth) / flwidth;  
	        float scaleHeight = ((float) flnewHeight) / flheight;
	        // RECREATE THE NEW BITMAP
	        matrix.postScale(scaleWidth, scaleHeight);
	        Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
	        bm.recycle();
	        return resizedBitmap;
	 }
	 
	 
	//***********************************
	//***********************************
	//ACTIONS 
	//***********************************
	//***********************************		
		
	private void OnClickmainImageView(View v, MotionEvent event) {
		
	   	// Converts the tap position to a 1-based cell. Coordinates are taken relative to the grid
	   	// and divided by the cell size, and Math.round(v + 0.5) equals floor(v) + 1. Example: x
	   	// 130 with 60 px cells gives 2.17, and 2.67 rounds to column 3. Anything outside
	   	// 1..nb_colonnes or 1..nb_lignes becomes 0,0.
	   	float x_fond=event.getX();
	   	float y_fond=event.getY();
	   	
	   	float x_grille=x_fond-grille_left;
	   	float y_grille=y_fond-grille_top;
	   	
	   	float num_colonne=(float)x_grille/(float)largeur_cases;
	   	float num_ligne=(float)y_grille/(float)hauteur_cases;

		int int_num_colonne=(int) Math.round(num_colonne+0.5);
		int int_num_ligne=(int) Math.round(num_ligne+0.5);
		
		if (int_num_colonne<1){
			int_num_colonne=0;
			int_num_ligne=0;
		}
		
		if (int_num_ligne<1){
			int_num_colonne=0;
			int_num_ligne=0;
		}
		
		if (int_num_colonne>nb_colonnes){
			int_num_colonne=0;
			int_num_ligne=0;
		}
		
		if (int_num_ligne>nb_lignes){
			int_num_colonne=0;
			int_num_ligne=0;
		}

		// Out-of-grid taps still arrive as 0,0; after a start cell has been chosen, such a tap
		// cancels the selection, because the segment to 0-0 matches no answer.
		OnClickCaseLettre(int_num_colonne, int_num_ligne);

	}
	
	/**
	 * Depends on LectureCaseGrilleSolution returning "#". That method returns "" for every cell,
	 * so this test is false everywhere and IsCaseLettre is true for every in-range cell.
	 */
	public boolean IsCaseDefinition(int colonne,int ligne){
		boolean res=false;
		if (colonne>0 && ligne>0 && colonne<=nb_colonnes && ligne<=nb_lignes ){
			if (LectureCaseGrilleSolution(colonne, ligne).contentEquals("#")){res=true;}
		}
		
	return res;
	}
	
	/**
	 * Coordinates outside the grid, such as 0 or nb_colonnes+1, give false, and this is what stops
	 * pointer movement at the grid edge.
	 */
	public boolean IsCaseLettre(int colonne,int ligne){
		boolean res=false;
		if (colonne>0 && ligne>0 && colonne<=nb_colonnes && ligne<=nb_lignes ){
			if (!LectureCaseGrilleSolution(colonne, ligne).contentEquals("#")){res=true;}
		}
		return res;
	}
		
	/**
	 * Toggles an enlarged view of one cell. On entry it saves geometry and scroll into the memo_
	 * fields, multiplies grid size and line thickness by the enlargement factor, redraws, sets a
	 * negative grid offset for the chosen cell, scrolls to 0,0, and may schedule an automatic
	 * return with StartTimer2. The second call restores the saved values and resets them to 99999.
	 * In both cases the pointer is cleared and the keyboard hidden.
	 */
	public void OnClickCaseDefinition(int colonne,int ligne){


    	if (!IsCaseIllustree(colonne,ligne)){

    		memo_colonne_derniere_case_def_cliquee=colonne;
    		memo_ligne_derniere_case_def_cliquee=ligne;

			int _facteur_agrandissement_mode_affichage_case_def = facteur_agrandissement_mode_affichage_case_def;
			// At 200% zoom the factor is halved, for example from 4 to 2.
			if (pc_zoom==200) {
				_facteur_agrandissement_mode_affichage_case_def=_facteur_agrandissement_mode_affichage_case_def/2;
			}


			if (!mode_affichage_case_def){
    			mode_affichage_case_def =true;
    			
    			memo_grille_width=grille_width;
    			memo_grille_height=grille_height;
    			
    			grille_width=grille_width*_facteur_agrandissement_mode_affichage_case_def;
    			grille_height=grille_height*_facteur_agrandissement_mode_affichage_case_def;
    			
    			memo_epaisseur_trait_grille=epaisseur_trait_grille;
    			epaisseur_trait_grille=epaisseur_trait_grille*_facteur_agrandissement_mode_affichage_case_def;
    			
    			DessinMainImageView();
    			
    			memo_grille_left=grille_left;
    			memo_grille_top=grille_top;
    			
    			grille_left=(-largeur_cases*(colonne-1));
    			grille_top=(-hauteur_cases*(ligne-1));

    			memo_scroll_x=scroll_grille_X;
    			memo_scroll_y=scroll_grille_Y;
    			
    			ScrollGrille(0,0);
    		
				// Schedules OnTimer2, which restores the saved view only if it is still enlarged
				// when the delay ends.
				if (retour_auto_case_def){ StartTimer2(ConvertStringToInt(tempo_retour_affichage_def),0);	 }
    			
			}else{
				
				mode_affichage_case_def =false;
				
    			grille_width=memo_grille_width;
    			memo_grille_width=99999;
    			
    			grille_height=memo_grille_height;
    			memo_grille_height=99999;
    			
    			epaisseur_trait_grille=memo_epaisseur_trait_grille;
    			memo_epaisseur_trait_grille=99999;
    			
    			DessinMainImageView();
    			
    			grille_left=memo_grille_left;
    			memo_grille_left=99999;

    			grille_top=memo_grille_top;
    			memo_grille_top=99999;
    			
    			ScrollGrille(memo_scroll_x, memo_scroll_y);
    			
    			memo_scroll_x=99999;
    			memo_scroll_y=99999;
    			
			}
			
			//Detruit
			pointeur_case_x=0;
			pointeur_case_y=0;
			
			MascageClavier();


    	}

	}
	/**
	 * Handles a grid tap while unlocked. In the hidden-word stage, tapping a listed cell appends
	 * its letter, and an exact match with mot_cache finishes and locks the grid. Otherwise taps
	 * come in pairs: the first records the start cell, and the second forms "c1-r1,c2-r2;". If
	 * that matches an answer not yet struck, the stroke is stored and the word is removed from the
	 * list. Selection and pointer are cleared after every second tap, matched or not.
	 */
	public void OnClickCaseLettre(int colonne,int ligne){
        if (!grille_verrouillee) {
            pointeur_case_x = colonne;
            pointeur_case_y = ligne;

            if (stade_avancement.contains("mot_cache")) {
                String code_case = String.valueOf(colonne) + "-" + String.valueOf(ligne) + "|";
                if (("|" + listecasesmotcache).contains("|" + code_case)) {
                    // Letters come from the 0-based background table. The same cell can be tapped
                    // again, which appends its letter again; the eraser button can undo that.
                    String lettre = table_fond_grille[colonne - 1][ligne - 1];
                    mot_cache_client = mot_cache_client + lettre;
                    DessinMainImageView();
                    EnregistrementGrilleUtilisateur();

                    // The comparison is exact, so extra letters keep the grid open until they are
                    // erased.
                    if (mot_cache_client.contentEquals(mot_cache)) {
                        status_grille = "terminee";
                        grille_verrouillee = true;

                        EnregistrementGrilleUtilisateur();

                        InfoBulle(getString(R.string.message_bravo), true);
                        playSound(R.raw.bravo);
                    }
                }

            } else {
                if (case_depart_x == 0 && case_depart_y == 0) {
                    case_depart_x = colonne;
                    case_depart_y = ligne;
                } else {
                    case_arrivee_x = colonne;
                    case_arrivee_y = ligne;
                    String le_trait = "";

                    // Segment key; for example, start 2,1 and end 5,1 give "2-1,5-1;". Direction
                    // counts: the taps must follow the order stored in code_grille.
                    le_trait = le_trait + String.valueOf(case_depart_x) + "-" + String.valueOf(case_depart_y) + ",";

                    le_trait = le_trait + String.valueOf(case_arrivee_x) + "-" + String.valueOf(case_arrivee_y) + ";";


                    // Strokes are accepted only in the "vide" and "remplissage" stages and only
                    // when not already present. The leading ; makes the check match whole entries,
                    // so a stored "12-1,5-1;" is not taken for "2-1,5-1;".
                    if ((stade_avancement.contentEquals("vide") || stade_avancement.contentEquals("remplissage")) && !(";" + traits_grille_client).contains(";" + le_trait)) {
                        stade_avancement = "remplissage";

                        for (int i = 0; i < table_code_grille.length; i++) {
                            // Replacing ; with = turns the key into an answer prefix such as
                            // "2-1,5-1=", so only the exact pair of end cells matches.
                            if (table_code_grille[i].startsWith(le_trait.replace(";", "="))) {

                                //Ajout du trait
                                String mot = "";
                                traits_grille_client = traits_grille_client + le_trait;

                                //Suppression du mot de la liste des mots
                                int index1 = table_code_grille[i].indexOf("=") + 1;
                                // Word removal works on space-padded text. With the list "CHAT
                                // LOUP ", " CHAT " is replaced in " CHAT LOUP ", leaving " LOUP ".
                                // Removing the last word leaves only spaces, which collapse to " "
                                // and then become "". replace removes every occurrence, so a word
                                // listed twice disappears at once.
                                mot = mot + " " + table_code_grille[i].substring(index1, table_code_grille[i].length()) + " ";
                                liste_mots_client = " " + liste_mots_client;
                                liste_mots_client = liste_mots_client.replace(mot, " ");
                                liste_mots_client = liste_mots_client.replace("  ", " ");
                                liste_mots_client = liste_mots_client.replace("  ", " ");
                                if (liste_mots_client.contentEquals(" ")) {
                                    liste_mots_client = "";
                                }

                                // With no words left, the list text becomes the completion
                                // message, followed by definition_mot_cache when
                                // affichage_definition_mots_cache is set, and the stage moves to
                                // "mot_cache".
                                if (liste_mots_client.length() == 0 || stade_avancement.contentEquals("mot_cache")) {


                                    if (affichage_definition_mots_cache) {
                                        liste_mots_client = "";
                                        liste_mots_client = liste_mots_client + getText(R.string.tout_barre_avec_def_mot_cache);
                                        liste_mots_client = liste_mots_client + " ";
                                        liste_mots_client = liste_mots_client + definition_mot_cache;
                                        stade_avancement = "mot_cache";
                                    } else {
                                        liste_mots_client = "";
                                        liste_mots_client = liste_mots_client + getText(R.string.tout_barre_sans_def_mot_cache);
                                        stade_avancement = "mot_cache";
                                    }
                                }
                                status_grille = "encours";

                                EnregistrementGrilleUtilisateur();
                                // Reading back right after saving keeps the fields identical to
                                // the files.
                                LectureGrilleUtilisateur();

                            }

                        }

                    }

                    // Clears the selection and pointer whether or not the segment matched, so the
                    // next tap starts a new segment.
                    case_depart_x = 0;
                    case_depart_y = 0;
                    case_arrivee_x = 0;
                    case_arrivee_y = 0;
                    pointeur_case_x = 0;
                    pointeur_case_y = 0;
                }
            }

            DessinMainImageView();
        }
	}
	
	/**
	 * When passage_intelligent_ligne_colonne is on, chooses the pointer direction from the
	 * selected cell. It picks "ligne" if only a horizontal word starts here and "colonne" if only
	 * a vertical one does. When both start here, it compares the next cells' user letters with "
	 * "; LectureCaseGrilleUtilisateur returns "", so that case ends in "lettre".
	 */
	public void PassageAutoLigneColonne(){
		
		if (passage_intelligent_ligne_colonne){
			boolean premiere_lettre_mot_horizontal=false;
			// A word starts here horizontally when the left neighbour is not a letter cell (or is
			// off the grid) and the right neighbour is.
			if (!IsCaseLettre(pointeur_case_x-1, pointeur_case_y) && IsCaseLettre(pointeur_case_x+1, pointeur_case_y)){
				premiere_lettre_mot_horizontal=true;
			}
			boolean premiere_lettre_mot_vertical=false;
			if (!IsCaseLettre(pointeur_case_x, pointeur_case_y-1) && IsCaseLettre(pointeur_case_x, pointeur_case_y+1)){
				premiere_lettre_mot_vertical=true;
			}
			
            if (premiere_lettre_mot_horizontal==true && premiere_lettre_mot_vertical==false){
                deplac_pointeur_clavier="ligne";
            }else
            if (premiere_lettre_mot_horizontal==false && premiere_lettre_mot_vertical==true){
                deplac_pointeur_clavier="colonne";
            }else
            if (premiere_lettre_mot_horizontal==true && premiere_lettre_mot_vertical==true){

                if (LectureCaseGrilleUtilisateur(pointeur_case_x+1,pointeur_case_y).contentEquals(" ") && !LectureCaseGrilleUtilisateur(pointeur_case_x,pointeur_case_y+1).contentEquals(" ") ){
                    deplac_pointeur_clavier="ligne";
                }else{
                    if (LectureCaseGrilleUtilisateur(pointeur_case_x,pointeur_case_y+1).contentEquals(" ") && !LectureCaseGrilleUtilisateur(pointeur_case_x+1,pointeur_case_y).contentEquals(" ") ){
                        deplac_pointeur_clavier="colonne";
                    }else{
                        deplac_pointeur_clavier="lettre";
                    }
                }

            }else{
                deplac_pointeur_clavier="lettre";
            }
		}
	}
	
	/**
	 * Requests the soft keyboard for whichever view currently has focus in the given activity.
	 */
	public static void showKeyBoard(Activity activity){
		
		 InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
         imm.showSoftInput( activity.getCurrentFocus(), InputMethodManager.SHOW_FORCED);
 
    }
	
	private String LectureCaseGrilleUtilisateur(int colonne, int ligne){
		String lettre="";
		
		return lettre;
	}
	
	private void EcritureCaseGrilleUtilistauer(int colonne, int ligne,String lettre){
    }

	private String LectureCaseGrilleSolution(int colonne, int ligne){
		String lettre="";

		return lettre;
	}
	
	

	
	/**
	 * Queues a scroll target and redraws; DessinMainImageView applies the target and resets it to
	 * -1.
	 */
	private void ScrollGrille(int x, int y)
 	{
 		scroll_grille_X_To=x;
 		scroll_grille_Y_To=y;

 		DessinMainImageView();
		OnScrollGrille();
 	} 
	
	/**
	 * Defers a scroll by 10 ms through StartTimer1; OnTimer1 applies it on the UI thread and shows
	 * the image again.
	 */
	private void ScrollGrilleRetarde(int x, int y)
 	{
 		requete_scroll_x=x;
 		requete_scroll_y=y;
 		StartTimer1(10,0);

 	} 
	
	/**
	 * Zooms to 200% and redraws, keeping the current scroll position.
	 */
	private void ZoomPlus()
	{
		pc_zoom=200;
		
		DessinMainImageView();
	}
	
	/**
	 * Returns to 100% and scrolls to the origin through ScrollGrille, which also redraws; at 100%
	 * already, nothing happens.
	 */
	private void ZoomMoins()
	{
		if (pc_zoom>100){
			pc_zoom=100;
			ScrollGrille(0,0);
		}

	}
	
	//***********************************
	//***********************************
	//OUTILS COMMUNS
	//***********************************
	//***********************************
	private int Pourcent(int pourcent ,int value)
	{
		// Integer percentage that multiplies before dividing: Pourcent(50, 1081) is 54050 / 100 =
		// 540.
		int ret=0;
		ret=value*pourcent;
		ret=ret/100;
		return ret;
	}
	
	/**
	 * Simple dialog whose OK button only dismisses it.
	 */
	public void MessageBox(String message, String titre){

		new AlertDialog.Builder(this)
	    .setTitle(titre)
	    .setMessage(message)
	    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) { 
	        }
	     }).show();
	}
	
	/**
	 * Shows a centred long toast with yellow text when help bubbles are enabled ("oui" in
	 * info_bulles_aide.ini) or when forcer is true.
	 */
	private void InfoBulle(String message, boolean forcer){
		String info_bulles_aide = LectureFichier("info_bulles_aide.ini");
		if (info_bulles_aide.contentEquals("oui")||forcer){
	 		Toast toast = Toast.makeText(this,message,Toast.LENGTH_LONG);
	 		toast.setGravity(Gravity.CENTER, 0, 0);
	 		TextView v = (TextView) toast.getView().findViewById(android.R.id.message);
			v.setTextColor(Color.YELLOW);
	 		toast.show();
		}
 	}
	
	/**
	 * Rebuilds txt with the character at index replaced by caractere; ("a b", 1, "\n") gives
	 * "a\nb". An index outside the string, such as -1, returns an unchanged copy.
	 */
	private String ReplaceChartAtIndex(String txt, int index, String caractere) {
		String ret="";
		for (int i = 0; i < txt.length(); i++) {
			if(i!=index){
				ret=ret+txt.charAt(i);
			}else{
				ret=ret+caractere;
			}
		}
	    return ret;
	}

	/**
	 * Rebuilds txt without the character at index: ("ABC", 2) gives "AB", an out-of-range index
	 * leaves the text unchanged, and "" stays "".
	 */
	private String SupprimerChartAtIndex(String txt, int index) {
		String ret="";
		for (int i = 0; i < txt.length(); i++) {
			
			if(i!=index){
				ret=ret+txt.charAt(i);
			}
		}
	    return ret;
	}
	
	
	//***************************************
	//***************************************
	//***************************************
	//Chargement du contenu de la planche de dessin
	//***************************************
	//***************************************
	
	private void ChargementGrille(){

		grille_brute=grille_doc;
		// In the grid text, $ is turned into # and £ into a line break; after these replacements
		// each line is one key=value pair.
		grille_brute=grille_doc.replace("$","#");
		grille_brute=grille_brute.replace("£","\n");
		
		// Adds a trailing newline when it is missing; split drops trailing empty strings in either
		// case.
		if(!grille_brute.endsWith("\n")){
			grille_brute=grille_brute+"\n";
		}
		
		table_grille_brute=grille_brute.split("\n");
		String str_nb_colonnes=LectureValeurGrille("nb_col");
		String str_nb_lignes=LectureValeurGrille("nb_ligne");

		// Only non-empty values replace the 5x6 defaults set in OnPaint.
		if (!str_nb_colonnes.isEmpty()){
			nb_colonnes=Integer.parseInt(str_nb_colonnes);

		}
		if (!str_nb_lignes.isEmpty()){
			nb_lignes=Integer.parseInt(str_nb_lignes);

		}

		fond_grille=LectureValeurGrille("fond_grille");
		
		code_grille=LectureValeurGrille("code_grille");
		// Answers may be separated by | or ;, and both are normalised to ; before the split below.
		code_grille=code_grille.replace("|", ";");
		
		definition_mot_cache=LectureValeurGrille("definition_mot_cache");
		mot_cache=LectureValeurGrille("mot_cache");
		listecasesmotcache=LectureValeurGrille("listecasesmotcache");
		// Must come after nb_col is read, because the background wraps at nb_colonnes.
		ChargementTableFond();
		table_code_grille=code_grille.split(";");
		
		// Fills the word list only if it is still empty; LectureGrilleUtilisateur, which OnPaint
		// calls next, replaces it from the saved file anyway.
		if (liste_mots_client.isEmpty()){
			liste_mots_client=GetListeMotsCachesGrille();
		}
		
		illustration_chem=LectureValeurGrille("illustration");
		
		illustration_pos_x=LectureValeurGrille("illustration_pos_x");
		illustration_pos_y=LectureValeurGrille("illustration_pos_y");
		illustration_width=LectureValeurGrille("illustration_width");
		illustration_height=LectureValeurGrille("illustration_height");
		// Checks the download only when the grid names an illustration.
		if (!illustration_chem.isEmpty()){ChargementIllustration(false);}

	}
	
	/**
	 * Downloads the illustration in the background when connected: always if no_cache is set,
	 * otherwise only when the cached copy is at least duree_validite_cache.ini minutes old. A
	 * missing timestamp counts as saved at minute 0 and a missing setting as 0 minutes, and either
	 * one forces a download. Example: saved at minute 1000 with a limit of 60, at minute 1030 the
	 * age is 30, so the cache is kept.
	 */
	private void ChargementIllustration(boolean no_cache){
		if (no_cache){
            if (ConnexionOK()) {
                new DownloadDocument().execute(illustration_chem);
            }
        }else{
			String str_time_cache = LectureFichier("time_save_cache_document_illustration_" + ref_grille + ".txt");
            int int_time_cache = 0;
			if (!str_time_cache.isEmpty()) {
				int_time_cache = Integer.parseInt(str_time_cache);
			}
			int age_cache=GetTimeNowMinutes()-int_time_cache;

			String str_param_age_cache = LectureFichier("duree_validite_cache.ini");
			int int_param_age_cache = 0;
			if (!str_param_age_cache.isEmpty()) {
				int_param_age_cache = Integer.parseInt(str_param_age_cache);
			}
			if (age_cache >= int_param_age_cache) {
				if (ConnexionOK()) {
					new DownloadDocument().execute(illustration_chem);
				}
			}
		}

		
	}
	
	
/**
 * True when any network listed by ConnectivityManager is in the CONNECTED state; false when the
 * service or its list is unavailable.
 */
public boolean ConnexionOK(){

	ConnectivityManager connectivity = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    if (connectivity != null) 
    {
          NetworkInfo[] info = connectivity.getAllNetworkInfo();
          if (info != null) 
          for (int i = 0; i < info.length; i++) 
          if (info[i].getState() == NetworkInfo.State.CONNECTED)
          {
        	  return true;
          }

    }
    return false;
}
	
	/**
	 * Returns the value of the first line whose key, the text before its first =, equals
	 * nm_valeur; the contains test is a quick filter before the exact comparison. Missing keys
	 * give "". Example: "nb_col=5" yields "5", while "x_nb_col=9" passes the filter but is
	 * rejected.
	 */
	private String LectureValeurGrille(String nm_valeur){
		String ligne="";
       	int nb_lignes=table_grille_brute.length;
       	for (int i = 0; i < nb_lignes; i++) {
       		if (table_grille_brute[i].contains(nm_valeur+"=")){
       			int index = table_grille_brute[i].indexOf("=");
       			String temp=table_grille_brute[i].substring(0,index);
       			if (nm_valeur.contentEquals(temp)){
       				ligne=table_grille_brute[i];
       				break;
       			}
       		}
       		
        }
		// replace removes every "key=" in the line, not only the leading one, so a value that
		// contains that text loses it as well.
		ligne=ligne.replace(nm_valeur+"=", "");
		return ligne;
    }
	
	
	//***************************************
	//***************************************
	//Lecture sons
	//***************************************
	//***************************************
	
	private void playSound(int resId){
		// Reads sons.ini on each call instead of the sons field. Any previous player is stopped
		// and released first so at most one is held, and errors creating or starting playback are
		// ignored.
		if (!LectureFichier("sons.ini").contentEquals("non")) {
			try {
				if (mPlayer != null) {
					mPlayer.stop();
					mPlayer.release();
					mPlayer = null;
				}
				mPlayer = MediaPlayer.create(this, resId);
				mPlayer.start();
			} catch (Exception e) {
			}
		}
	}
		
	
	//***************************************
	//***************************************
	//Gestion des Timers
	//***************************************
	//***************************************
	public void StartTimer1(long time_initial, long time_repet) {

	    // Runs OnTimer1 once after time_initial ms and then cancels its Timer, or runs it every
	    // time_repet ms when that is non-zero; each call creates a new Timer thread.
	    final Timer myTimer = new Timer();
	    if(time_repet == 0)
	    {
	    	myTimer.schedule(new TimerTask() {
				
				@Override
				public void run() {
					OnTimer1();					
					myTimer.cancel();
				}
			}, time_initial);
	    }	
	    else{
	    	myTimer.schedule(new TimerTask() {
				
				@Override
				public void run() {
					OnTimer1();					
				}
			}, time_initial,time_repet);
	    }

	    
	}

	/**
	 * Timer threads may not touch views, so the work is posted to handlerTimer1, which runs it on
	 * the UI thread: apply the deferred scroll, then show the image that AffichageClavier hid.
	 */
	private void OnTimer1() {
		handlerTimer1.post(new Runnable() { 
			public void run() { 
				
				ScrollGrille(requete_scroll_x,requete_scroll_y);

				mainImageView.setVisibility(View.VISIBLE);
			}
		});
	}
	
	/**
	 * Same scheduling as StartTimer1, but it calls OnTimer2.
	 */
	public void StartTimer2(long time_initial, long time_repet) {
		   

	    final Timer myTimer = new Timer();
	    if(time_repet==0)
	    {
	    	myTimer.schedule(new TimerTask() {
				
				@Override
				public void run() {
					OnTimer2();					
					myTimer.cancel();
				}
			}, time_initial);
	    }	
	    else{
	    	myTimer.schedule(new TimerTask() {
				
				@Override
				public void run() {
					OnTimer2();					
				}
			}, time_initial,time_repet);
	    }

	    
	}
	
	private void OnTimer2() {
		handlerTimer2.post(new Runnable() { 
			public void run() { 
				// Restores the view saved by OnClickCaseDefinition only if the enlarged mode is
				// still on, so a manual return before the delay turns this into a no-op.
				if (mode_affichage_case_def){	
	    				mode_affichage_case_def =false;
	    				
	        			grille_width=memo_grille_width;
	        			memo_grille_width=99999;
	        			
	        			grille_height=memo_grille_height;
	        			memo_grille_height=99999;
	        			
	        			epaisseur_trait_grille=memo_epaisseur_trait_grille;
	        			memo_epaisseur_trait_grille=99999;
	        			
	        			DessinMainImageView();
	        			
	        			grille_left=memo_grille_left;
	        			memo_grille_left=99999;
	        			
	        			grille_top=memo_grille_top;
	        			memo_grille_top=99999;
	        			
	        			ScrollGrille(memo_scroll_x, memo_scroll_y);
	        			
	        			memo_scroll_x=99999;
	        			memo_scroll_y=99999;
	        		}
							
						
			}
		});
	}
	
	/**
	 * Overwrites fichiers_utilisateur/<nomFichier> in the app's private storage with the text.
	 * Failures are printed and otherwise ignored, so callers get no signal of whether the write
	 * happened.
	 */
	private void EcritureFichier(String nomFichier, String monText){

        BufferedWriter writer=null;
        try {
            File dir = getDir("fichiers_utilisateur",Context.MODE_PRIVATE);

            File newfile=new File(dir.getAbsolutePath()+File.separator+nomFichier);
            // createNewFile returns false for an existing file; the FileOutputStream then
            // truncates it.
            newfile.createNewFile();
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(newfile)));

            //Ecriture
            writer.write(monText);

        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        finally{
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Returns the file's text with line breaks removed, because readLine strips them and the lines
     * are concatenated; a missing file or a read error gives "".
     */
    private String LectureFichier(String nomFichier){
        String monText = "";
        File dir = getDir("fichiers_utilisateur",Context.MODE_PRIVATE);
        File newfile=new File(dir.getAbsolutePath()+File.separator+nomFichier);
        if(newfile.exists()){
            BufferedReader reader = null;

            try {
                reader = new BufferedReader(new InputStreamReader(new FileInputStream(newfile)));

                // Lecture
                StringBuffer chain = new StringBuffer();
                String ligne;
                while ((ligne = reader.readLine()) != null)
                {
                    chain.append(ligne);
                }
                monText=chain.toString();

            }
            catch(Exception ex){
                ex.printStackTrace();
            }
            finally{
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

        }

        return monText;
    }

    //*************************************
	//*************************************
	//Parser avec le contenu du fichier remote ini
	//*************************************
	//*************************************
	  
	 private String LectureStringRemoteParametre(String _nm_valeur){  //Fonction de parsing
	       	// Looks up "<name> = value;" in the cached remote ini, preferring the key "<name_xx> =
	       	// " for the app's language string when it exists. The value runs to the next ;, and
	       	// {{br}} or {{BR}} become line breaks. A missing key or empty file gives "", and an
	       	// empty name returns the whole file. Example: with language fr, "<titre_fr> =
	       	// Bonjour;" wins over "<titre> = Hello;".
	       	String nm_valeur=_nm_valeur;
       	if (contenu_brut_fichier_remote_ini.isEmpty()){
	       	contenu_brut_fichier_remote_ini=LectureFichier("remote_ini.ini");
	    }
       	if (contenu_brut_fichier_remote_ini.contains("<"+nm_valeur+"_"+getString(R.string.language)+"> = ")){
       		nm_valeur=nm_valeur+"_"+getString(R.string.language);
       	}
       	
       	String ligne="";
       	if (contenu_brut_fichier_remote_ini.contentEquals("")){
       		ligne="";}
       	else
       	{	if (nm_valeur.contentEquals("")){
       			ligne=contenu_brut_fichier_remote_ini;
       		}
       		else
       		{	
       			String recherche="<"+nm_valeur+"> = ";
       			if (contenu_brut_fichier_remote_ini.contains(recherche)==false){
       				ligne="";
       			}
       			else 
       			{
       				int index1=contenu_brut_fichier_remote_ini.indexOf(recherche, 0)+recherche.length();
       				// Values therefore cannot contain ;, and each one must be followed by one.
       				int index2 =contenu_brut_fichier_remote_ini.indexOf(";", index1);
       				ligne=contenu_brut_fichier_remote_ini.substring(index1, index2).replace("{{br}}","\n").replace("{{BR}}","\n");
       				
       			}

       		}
       	}
         return ligne;
     }

    /**
     * Minutes since the Unix epoch, small enough to fit in an int.
     */
    public int GetTimeNowMinutes(){
        Long tsnow=System.currentTimeMillis()/(1000*60);
        int now =tsnow.intValue();
        return now;
    }

    /**
     * Stores a stats line "Apli=<num_volume>_<enregistrement>" (or "_niveau4" when enregistrement
     * is empty), with slashes, spaces and a few accents normalised. ServiceEnvoiStats is started
     * only when the line differs from the one stored last.
     */
    public void EnvoiEnregistrement(String enregistrement){
        if (ConnexionOK()) {
            String parametre="Apli="+getString(R.string.num_volume);
            String page ="_"+enregistrement;
            if (!page.contentEquals("_")) {
                parametre = parametre + page;
            }else{
                parametre=parametre+"_niveau4";
            }

            parametre=parametre.replace("/","|").replace(" - ","-").replace(" :",":").replace(" ","_").replace("é","e").replace("è","e").replace("à","a");

            if (!LectureFichier("ligne_parametres_stats").contentEquals(parametre)){
                EcritureFichier("ligne_parametres_stats",parametre);
                startService(new Intent( this, ServiceEnvoiStats.class ));
            }
        }

    }

	/**
	 * Builds a stats line from the app number, the current document's nom_ remote value
	 * ("_niveau5" when empty) and the orientation as "_or:h" or "_or:v". It cleans the line with
	 * MiseEnFormeStringStats, stores it in ligne_parametres_stats and starts ServiceEnvoiStats
	 * whenever a connection is available.
	 */
	public void EnvoiStats(){
		if (ConnexionOK()) {
            String parametre = "Apli="+getString(R.string.num_volume);

            String page = "_"+LectureStringRemoteParametre("nom_cat" + LectureFichier("requette_affichage_categorie") + "_scat" + LectureFichier("requette_affichage_souscategorie") + "_zone" + LectureFichier("requette_affichage_zone") + "_doc" + LectureFichier("requette_affichage_document"));
            if (!page.contentEquals("_")) {
                parametre = parametre + page;
            } else {
                parametre = parametre + "_niveau5";
            }

            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int largeur_ecran = metrics.widthPixels;
            int hauteur_ecran = metrics.heightPixels;

            String orientation = "";
            if (largeur_ecran > hauteur_ecran) {
                orientation = "h";
            } else {
                orientation = "v";
            }
            parametre = parametre + "_or:" + orientation;
            parametre=parametre.replace("/","|").replace(" - ","-").replace(" :",":").replace(" ","_").replace("é","e").replace("è","e").replace("à","a");
            // Example: "Apli=7_Mots mêlés/Jeu_or:h" ends up as "Apli=7_Mots_meles_Jeu_or_h".
            parametre=MiseEnFormeStringStats(parametre);
            EcritureFichier("ligne_parametres_stats", parametre);

            startService(new Intent( this, ServiceEnvoiStats.class ));
		}

	}
	
	/**
	 * Replaces accented letters and a few separators, then turns every character other than a to
	 * z, A to Z, 0 to 9 and = into _.
	 */
	public String MiseEnFormeStringStats(String txt){
		String ligne=txt;

        ligne=ligne.replace("/","|").replace(" - ","-").replace(" :",":").replace(" ","_").replace("é","e").replace("è","e").replace("ê","e").replace("à","a").replace("â","a").replace("ï","i").replace("î","i").replace("ô","o").replace("ö","o").replace("û","u").replace("ü","u").replace("ù","u").replace("ç","c").replace("°","o");

		String ret="";
		for (int i=0;i<ligne.length();i++){
			boolean nochange=false;
			if (ligne.charAt(i)=='='){nochange=true;}
			if (ligne.charAt(i) >= 'a' && ligne.charAt(i) <= 'z'){nochange=true;}
			if (ligne.charAt(i) >= 'A' && ligne.charAt(i) <= 'Z'){nochange=true;}
			if (ligne.charAt(i) >= '0' && ligne.charAt(i) <= '9'){nochange=true;}
			if (nochange){
				ret=ret+ligne.charAt(i);
			}else{
				ret=ret+"_";
			}
			
		}
        return ret;
	}
    
    /**
     * Downloads a URL into the illustration cache file for the current ref_grille, then redraws;
     * the timestamp used by ChargementIllustration is written only after a successful download.
     */
    class DownloadDocument extends AsyncTask<String, String, String> 
    {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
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
	    // getting file length
	    int lenghtOfFile = conection.getContentLength();
	 
	    // input stream to read file - with 8k buffer
	    input = new BufferedInputStream(url.openStream(), 8192);
	 
	    // Output stream to write file
	    File dir = getDir("fichiers_utilisateur",Context.MODE_PRIVATE);
	    
	    output = new FileOutputStream(dir.getAbsolutePath()+File.separator+"cache_document_illustration_"+ref_grille+".tmp");

	 
	    byte data[] = new byte[1024];
	 
	    long total = 0;

	    while ((count = input.read(data)) != -1) {
	     total += count; 
	     publishProgress(""+(int)((total*100)/lenghtOfFile));
	     output.write(data, 0, count); 
	    }
	 
	    // flushing output
	    output.flush();
	 
	    // closing streams
	    output.close();
	    input.close();
	    // A non-null result tells onPostExecute that the download succeeded; any exception leads
	    // to the null return below.
	    return f_url[0];
	 
	      } catch (Exception e) {
	     Log.e("Error: ", String.valueOf(e.getMessage()));
	      } finally {
	       try { if (output != null) output.close(); } catch (IOException e) { }
	       try { if (input != null) input.close(); } catch (IOException e) { }
	      }
	  
	   return null;
	  }
	  
	  	@Override
	    protected void onPostExecute(String file_url) {
	  	File dir = getDir("fichiers_utilisateur",Context.MODE_PRIVATE);
	   String imagePath = dir.getAbsolutePath()+File.separator+"cache_document_illustration_"+ref_grille+".tmp";
	   
	   // Runs on the UI thread and redraws in either case, so a failed download shows the wait
	   // image or any older cached file.
	   DessinMainImageView();
	   if (file_url != null) {
	    EcritureFichier("time_save_cache_document_illustration_"+ref_grille+".txt",String.valueOf(GetTimeNowMinutes()));
	   }

	    }

}

/**
 * Forces portrait or landscape when the remote "orientation" value is "portrait" or "paysage"; any
 * other value leaves the requested orientation unchanged. The local variable shadows the
 * orientation field, which this method does not change.
 */
public void SetOrientation(){
	
	String orientation=LectureStringRemoteParametre("orientation");
	
    if (orientation.contentEquals("portrait")){
    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
    if (orientation.contentEquals("paysage")){
    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }
    
}

    /**
     * Applies the size from taille_caracteres_titres.ini, in pixels, to the word list, the spelled
     * word and its title; an absent file gives 0.
     */
    private void SetTextesSize(){
        int taille_texte_nom = ConvertStringToInt(LectureFichier("taille_caracteres_titres.ini"));
        int taille_texte_defi = ConvertStringToInt(LectureFichier("taille_caracteres_textes.ini"));

        textViewAffichageListeMots.setTextSize(TypedValue.COMPLEX_UNIT_PX,taille_texte_nom);
        textVeiwMotsCache.setTextSize(TypedValue.COMPLEX_UNIT_PX,taille_texte_nom);
        titreMotsCache.setTextSize(TypedValue.COMPLEX_UNIT_PX,taille_texte_nom);
    }

    

}
