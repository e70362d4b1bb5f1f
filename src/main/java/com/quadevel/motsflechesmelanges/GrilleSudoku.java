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
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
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
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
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

public class GrilleSudoku extends AppCompatActivity {
	AdView mAdView;

	Button ch1butC1;	//Clavier HORIZONTAL 1 chiffres 1 ligne - boutons
	Button ch1butC2;
	Button ch1butC3;
	Button ch1butC4;
	Button ch1butC5;
	Button ch1butC6;
	Button ch1butC7;
	Button ch1butC8;
	Button ch1butC9;
	Button ch1butCD;
	Button ch1butCC;
	/**
	 * Image buttons of the digit keypad; the zoom keys send "zoom+" and "zoom-", and the back key
	 * sends "P", which Onclavier treats as undo.
	 */
	ImageButton ch1butzoommoins;	//Clavier HORIZONTAL 1 chiffres - boutons
	ImageButton ch1butzoomplus;
	ImageButton ch1butprecedent;
	ImageButton ch1butOptions;
	ImageButton ch1butfermeture;
	
	
	/**
	 * Buttons of the letter keyboards; in this file they are read only by
	 * SetStatusBoutonDeplacementCurseur, which underlines the one matching
	 * deplac_pointeur_clavier.
	 */
	Button cl1butL1;	//Clavier HORIZONTAL 1 - boutons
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
	Button cl1butligne;
	Button cl1butlettre;
	Button cl1butcolonne;
	ImageButton cl1butzoommoins;
	ImageButton cl1butzoomplus;
	ImageButton cl1butsuivant;
	ImageButton cl1butprecedent;
	ImageButton cl1buteffacer;
	ImageButton cl1butOptions;
	ImageButton cl1butfermeture;

	Button cl2butL1;	//Clavier VERTICAL 2 - boutons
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
	Button cl2butligne;
	Button cl2butlettre;
	Button cl2butcolonne;
	ImageButton cl2butzoommoins;
	ImageButton cl2butzoomplus;
	ImageButton cl2butsuivant;
	ImageButton cl2butprecedent;
	ImageButton cl2buteffacer;
	ImageButton cl2butOptions;
	ImageButton cl2butfermeture;
	
	TextView textViewMessage;

	/**
	 * Single sound player: playSound stops and releases the previous one before creating the next,
	 * so only one sound plays at a time.
	 */
	private MediaPlayer mPlayer = null;
	
	/**
	 * Cached text of remote_ini.ini, filled on the first LectureStringRemoteParametre call; an
	 * empty string means not loaded yet, so an empty or missing file is read again on every
	 * lookup.
	 */
	String contenu_brut_fichier_remote_ini = "";
	
	String grille_doc;
	String ref_grille;
	String doc_demande;
	String nm_document;
	String nm_categorie;
	String nm_souscategorie;
	String nm_zone;
	String nom_doc;
	String note_doc;

	/**
	 * Movement after a digit entry: "colonne" steps the pointer down, "ligne" steps it right, and
	 * "lettre" leaves it on the same cell.
	 */
	String type_clavier = "azerty";
	String deplac_pointeur_clavier = "lettre";

	int largeur_ecran = 0;
	int hauteur_ecran = 0;

	/**
	 * Set to "chiffre" by ChargementClavier, then to "hor" when the display is wider than tall, or
	 * "vert" otherwise, on each DessinMainImageView.
	 */
	String orientation = "";

	/**
	 * Size in pixels of the bitmap built by DessinMainImageView.
	 */
	int MainImageView_width = 0;
	int MainImageView_height = 0;

	/**
	 * Grid placement inside the bitmap: left and top locate the corner of cell (1,1) and go
	 * negative while one cell is enlarged. The cell sizes are written as a side effect by
	 * DessinCaseVide, so GetRectangleCase, tap mapping and text drawing all read the values of the
	 * last redraw.
	 */
	int grille_top = 0;
	int grille_left = 0;
	int grille_width = 99999;
	int grille_height = 99999;
	int nb_colonnes = 0;
	int nb_lignes = 0;
	int largeur_cases = 0;
	int hauteur_cases = 0;

	/**
	 * Recomputed by DessinCaseVide as hauteur_cases / rapport_epaisseur_trait_grille; a 120-pixel
	 * cell gives 120 / 15 = 8 pixels.
	 */
	int epaisseur_trait_grille = 0;
	int rapport_epaisseur_trait_grille = 15;

	/**
	 * Bitmap width as a percentage of the screen in portrait; ZoomPlus sets 200 and ZoomMoins
	 * returns to 100, the only two values the code sets.
	 */
	int pc_zoom = 100;

	/**
	 * True while a letter keyboard is shown; onCreate clears it through MascageClavier, and it
	 * gates SetStatusBoutonDeplacementCurseur.
	 */
	boolean clavier_affiche = true;

	/**
	 * Scroll state: the X/Y pair holds offsets read from the scroll views on touch; the _To pair
	 * holds a pending target, with -1 meaning none, that DessinMainImageView applies and clears;
	 * the requete pair holds a target applied later through StartTimer1.
	 */
	int scroll_grille_X = 0;
	int scroll_grille_Y = 0;
	int scroll_grille_X_To = -1;
	int scroll_grille_Y_To = -1;
	int requete_scroll_x = 0;
	int requete_scroll_y = 0;
	
	/**
	 * Selected cell as a 1-based column and row; 0 in both means no selection, which is why table
	 * accesses subtract one and edits first check that both are above zero.
	 */
	int pointeur_case_x = 0;
	int pointeur_case_y = 0;

	ImageView mainImageView;
	ScrollView sv;
	HorizontalScrollView sv2;


	/**
	 * All tables are 100 by 100 but only [0..8][0..8] is used, indexed [column][row]; user,
	 * solution and givens tables hold one-character strings, while table_draft holds up to eight
	 * sorted pencil marks per cell.
	 */
	String[][] table_grille_utilisateur = new String[100][100];
	/**
	 * Serialized user grid: each of the nine rows is nine characters followed by '|', so a
	 * well-formed value is 9 * 9 + 9 = 90 characters long.
	 */
	String grille_utilisateur = "";
	String grille_solution = "";
	String[][] table_grille_solution = new String[100][100];
	String definitions = "";
	String nom_grille = "";
	String nom_sys_grille = "";
	String[][] table_grille = new String[100][100];
	/**
	 * Givens layout in the same row-and-'|' format; "." marks a cell the player fills, and any
	 * other character is a given drawn in couleur_chiffres_donnees_sudoku.
	 */
	String fond_grille = "";
	String[][] table_fond_grille = new String[100][100];
	/**
	 * Serialized pencil marks: one comma-terminated field per cell in row order, so 81 commas when
	 * saved.
	 */
	String draft = "";
	String[][] table_draft = new String[100][100];
	
	/**
	 * Grid document after '$' becomes '#' and '£' becomes a line break; its lines are "name=value"
	 * entries read by LectureValeurGrille.
	 */
	String grille_brute;
	String[] table_grille_brute;
	
	/**
	 * One of "vide", "encours", "terminee" or "effacee", mirrored in the file
	 * status_<ref_grille>.txt.
	 */
	String status_grille = "";


	/**
	 * Illustration placement in cell units, parsed with ConvertStringToInt; the position is
	 * 1-based, so "1" and "1" put it at the grid's top-left corner.
	 */
	String illustration_chem = "";
	String illustration_pos_x = "";
	String illustration_pos_y = "";
	String illustration_width = "";
	String illustration_height = "";
	

	/**
	 * Grid geometry, line thickness and scroll saved while one cell is enlarged; they are reset to
	 * 99999 once restored.
	 */
	int memo_grille_left = 999999;
	int memo_grille_top = 999999;
	int memo_grille_width = 999999;
	int memo_grille_height = 999999;
	int memo_scroll_x = 999999;
	int memo_scroll_y = 999999;
	int memo_epaisseur_trait_grille = 99999;

	/**
	 * Whether one tapped cell is shown enlarged; the factor multiplies grid size and line
	 * thickness and is halved when pc_zoom is 200, so it is 4 at normal zoom and 2 at double zoom.
	 */
	boolean mode_affichage_case_def = false;
	int facteur_agrandissement_mode_affichage_case_def = 4;

	/**
	 * When true, DessinMainImageView draws each entry that differs from the solution table in
	 * couleur_lettres_fausses.
	 */
	boolean affichage_erreurs = false;

	/**
	 * Blocks every key except zoom and options, and blocks cell selection; set when the grid is
	 * found complete or revealed, cleared by ClearAll.
	 */
	boolean grille_verrouillee = false;

	/**
	 * Becomes true at the end of onCreate; the finished-grid message in onCreate is shown only
	 * while it is still false.
	 */
	boolean all_created = false;
	
	/**
	 * Preferences loaded by ParametresUtilisateurs from files holding "oui" or "non".
	 */
	boolean passage_intelligent_ligne_colonne = true;
	boolean sons = true;
	boolean retour_auto_case_def = true;
	
	/**
	 * Colors are kept as strings and parsed with Color.parseColor at every draw;
	 * ParametresUtilisateurs replaces each with the content of a matching .ini file when that file
	 * is not empty, and a value parseColor rejects throws at draw time.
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
	String couleur_chiffres_donnees_sudoku = "#FF0000FF";
	String couleur_chiffres_draft_sudoku = "#FFE87A00";
	String couleur_trait_grille_sudoku = "#FF9F9F9F";
	
	/**
	 * Delay in milliseconds before an enlarged cell shrinks back, parsed by ConvertStringToInt, so
	 * a non-numeric value becomes 0.
	 */
	String tempo_retour_affichage_def = "2000";


	/**
	 * Last tapped definition cell, drawn in couleur_surlignage_case_def_selectionee; a digit entry
	 * resets both to 0.
	 */
	int memo_colonne_derniere_case_def_cliquee = 0;
	int memo_ligne_derniere_case_def_cliquee = 0;

	/**
	 * In draft mode digit keys add pencil marks instead of entries; mode_effacement_draft is armed
	 * by the erase key so that the next digit removes that one mark.
	 */
	boolean mode_draft = false;
	boolean mode_effacement_draft = false;
	
	String type_grille_special = ""; //Peut être "" ou "lettres" pour l'instant.
	
	/**
	 * Adds one banner to R.id.admoblayout the first time it runs with mAdView still null; later
	 * calls do nothing. Ads are skipped when pro_version_valide.ini holds the pro key resource,
	 * when status_affichage_pub.ini holds "nopub", or when the remote "type_banniere_tete" value
	 * lacks "google", which includes a missing parameters file.
	 */
	public void Pub(){
		if(this.mAdView==null){
			boolean pub_ok = true;
			String version_payante = LectureFichier("pro_version_valide.ini");
			if (version_payante.contains(getString(R.string.pro_version_key).toString())) {pub_ok = false;}

			String str_status_affichage_pub = LectureFichier("status_affichage_pub.ini");
			if (str_status_affichage_pub.contains("nopub")) {pub_ok = false;}

			if (LectureStringRemoteParametre("type_banniere_tete").contains("google") == false) {pub_ok = false;}
			
			if (pub_ok == true){
				mAdView = new AdView(this);
				// A non-empty remote "id_banniere" value overrides the ad unit id from resources.
				if(LectureStringRemoteParametre("id_banniere").isEmpty()){
					mAdView.setAdUnitId(getString(R.string.banner_ad_unit_id));
				}else{
					mAdView.setAdUnitId(LectureStringRemoteParametre("id_banniere"));
				}
				mAdView.setAdSize(AdSize.SMART_BANNER);
				LinearLayout layout = (LinearLayout)findViewById(R.id.admoblayout);
				layout.addView(mAdView);
				AdRequest adRequest= new AdRequest.Builder().build();
				mAdView.loadAd(adRequest);
			}
		}
	} 	

	/**
	 * Forwards the activity lifecycle to the banner so it pauses, resumes and is destroyed with
	 * the screen; mAdView stays null when Pub decided not to show ads.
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

	/** Called before the activity is destroyed. */
	@Override
	public void onDestroy() {
	    // Destroy the AdView.
	    if (mAdView != null) {
	    	mAdView.destroy();
	    }
	    if (mPlayer != null) {
	    	mPlayer.release();
	    	mPlayer = null;
	    }
	    super.onDestroy();
	}

	
	/**
	 * Order matters here: ChargementClavier binds the keypad that OnPaint recolors and
	 * ChargementGrille relabels, ParametresUtilisateurs loads the colors before any draw, and
	 * MascageClavier already runs OnPaint once before the explicit call.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_grille_sudoku);
		SetOrientation();
		ChargementClavier();
		ParametresUtilisateurs();
		MascageClavier();
		OnPaint();
		// status_grille was set by ChargementTableGrilleUtilisateur during OnPaint; a grid saved
		// as finished opens locked with a forced message.
		if (!all_created)	{
			if(status_grille.contentEquals("terminee")){
				InfoBulle(getString(R.string.message_grille_verrouillee),true);
				grille_verrouillee=true;
			}
		}
		all_created = true;
		EnvoiStats();
		Pub();//Lancement de la pub
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_sudoku, menu);
		return true;
	}
	
	
	/**
	 * Maps menu entries to the same actions as the keypad: options screen, clear, reveal, zoom,
	 * toggling errors and clearing errors; unknown ids go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {	
	    // Handle item selection
		switch (item.getItemId()) {
		case R.id.menu_fleche_options:
			Intent intent1 = new Intent(this, Options.class);
			startActivity(intent1);			
	    return true;
	    case R.id.menu_effacer_grille:
	    	ClearAll();	    
	    return true;
	    case R.id.menu_afficher_solution:
	    	Reveal();	   
	    return true;
	    case R.id.menu_zoom_plus:
	    	ZoomPlus();	    
	    return true;
	    case R.id.menu_zoom_moins:
	    	ZoomMoins();
	    return true;
	    case R.id.menu_montrer_erreurs:
	    	ShowErrors();
	    return true;
	    case R.id.menu_effacer_erreurs:
	    	ClearErrors();
	    return true;
	    case R.menu.menu_sudoku:
	    return true;

	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		return super.onPrepareOptionsMenu(menu);
	}
	
    /**
     * Reads preference files; for the first two flags an empty file means on, and any value other
     * than "oui" or "non" keeps the current value. retour_auto_case_def and type_clavier are
     * written back with their defaults when their file is empty, so the file exists on the next
     * run.
     */
    private void ParametresUtilisateurs(){
    	String str_passage_intelligent_ligne_colonne = LectureFichier("passage_intelligent_ligne_colonne.ini");
    	if (str_passage_intelligent_ligne_colonne.isEmpty()) {passage_intelligent_ligne_colonne = true;}else{
    		if (str_passage_intelligent_ligne_colonne.contentEquals("oui")) {passage_intelligent_ligne_colonne = true;}
    		if (str_passage_intelligent_ligne_colonne.contentEquals("non")) {passage_intelligent_ligne_colonne = false;}
    	}

    	String str_sons = LectureFichier("sons.ini");
    	if (str_sons.isEmpty()) {sons = true;}else{
    		if (str_sons.contentEquals("oui")) {sons = true;}
    		if (str_sons.contentEquals("non")) {sons = false;}
    	}

    	String str_retour_auto_case_def = LectureFichier("retour_auto_case_def.ini");

    	if (str_retour_auto_case_def.contentEquals("oui")) {retour_auto_case_def = true;}
    	if (str_retour_auto_case_def.contentEquals("non")) {retour_auto_case_def = false;}

    	if (str_retour_auto_case_def.isEmpty()) {

    		retour_auto_case_def = true;
    		EcritureFichier("retour_auto_case_def.ini", "oui");
    	}
    	
    	type_clavier = LectureFichier("type_clavier.ini");
    	if (type_clavier.isEmpty()) {
    		type_clavier = "azerty";
    		EcritureFichier("type_clavier.ini", type_clavier);
    	}
    	
	    	
	    // Each color or delay file overrides its default only when non-empty; LectureFichier joins
	    // lines without separators, so a trailing line break in the file does not reach
	    // Color.parseColor.
	    String ini_couleur_fond_case_def = LectureFichier("couleur_fond_case_def.ini");
	    if (!ini_couleur_fond_case_def.isEmpty()) {couleur_fond_case_def = ini_couleur_fond_case_def;}

	    String ini_couleur_trait_grille_et_fleche = LectureFichier("couleur_trait_grille_et_fleche.ini");
	    if (!ini_couleur_trait_grille_et_fleche.isEmpty()) {couleur_trait_grille_et_fleche = ini_couleur_trait_grille_et_fleche;}

	    String ini_couleur_texte_definitions = LectureFichier("couleur_texte_definitions.ini");
	    if (!ini_couleur_texte_definitions.isEmpty()) {couleur_texte_definitions = ini_couleur_texte_definitions;}

	    String ini_couleur_lettres = LectureFichier("couleur_lettres.ini");
	    if (!ini_couleur_lettres.isEmpty()) {couleur_lettres = ini_couleur_lettres;}

	    String ini_couleur_lettres_fausses = LectureFichier("couleur_lettres_fausses.ini");
	    if (!ini_couleur_lettres_fausses.isEmpty()) {couleur_lettres_fausses = ini_couleur_lettres_fausses;}

	    String ini_couleur_fond_case_lettres = LectureFichier("couleur_fond_case_lettres.ini");
	    if (!ini_couleur_fond_case_lettres.isEmpty()) {couleur_fond_case_lettres = ini_couleur_fond_case_lettres;}

	    String ini_couleur_pointeur_case = LectureFichier("couleur_pointeur_case.ini");
	    if (!ini_couleur_pointeur_case.isEmpty()) {couleur_pointeur_case = ini_couleur_pointeur_case;}

	    String ini_couleur_fond_ecran = LectureFichier("couleur_fond_ecran.ini");
	    if (!ini_couleur_fond_ecran.isEmpty()) {couleur_fond_ecran = ini_couleur_fond_ecran;}

	    String ini_tempo_retour_affichage_def = LectureFichier("tempo_retour_affichage_def.ini");
	    if (!ini_tempo_retour_affichage_def.isEmpty()) {tempo_retour_affichage_def = ini_tempo_retour_affichage_def;}

	    String ini_couleur_surlignage_case_def_selectionee = LectureFichier("couleur_surlignage_case_def_selectionee.ini");
	    if (!ini_couleur_surlignage_case_def_selectionee.isEmpty()) {couleur_surlignage_case_def_selectionee = ini_couleur_surlignage_case_def_selectionee;}

	    String ini_couleur_chiffres_donnees_sudoku = LectureFichier("couleur_chiffres_donnees_sudoku.ini");
	    if (!ini_couleur_chiffres_donnees_sudoku.isEmpty()) {couleur_chiffres_donnees_sudoku = ini_couleur_chiffres_donnees_sudoku;}

	    String ini_couleur_chiffres_draft_sudoku = LectureFichier("couleur_chiffres_draft_sudoku.ini");
	    if (!ini_couleur_chiffres_draft_sudoku.isEmpty()) {couleur_chiffres_draft_sudoku = ini_couleur_chiffres_draft_sudoku;}

	    String ini_couleur_trait_grille_sudoku = LectureFichier("couleur_trait_grille_sudoku.ini");
	    if (!ini_couleur_trait_grille_sudoku.isEmpty()) {couleur_trait_grille_sudoku = ini_couleur_trait_grille_sudoku;}
	    


	}

	/**
	 * Toggles error display and redraws; nothing is saved because only the drawing changes.
	 */
	private void ShowErrors(){
		if (!affichage_erreurs){
			affichage_erreurs = true;
			OnPaint();
		}else {
			affichage_erreurs = false;
			OnPaint();
		}
	}

	/**
	 * Blanks every cell whose entry differs from the solution table, then saves, which pushes an
	 * undo step, and clears the selection. Given cells match because both tables hold " " there,
	 * and empty cells simply become " " again.
	 */
	private void ClearErrors(){


		for (int i=0;i<nb_colonnes;i++){
			for (int j=0;j<nb_lignes;j++){
				if(table_grille_solution[i][j].contentEquals(table_grille_utilisateur[i][j])==false)	{table_grille_utilisateur[i][j]=" ";}
			}}

		EnregistrementGrilleUtilisateur();

		pointeur_case_x = 0;
		pointeur_case_y = 0;

		OnPaint();

	}

	/**
	 * After confirmation, empties the saved grid, its five undo files and all pencil-mark files,
	 * so undo cannot bring the old entries back. OnPaint then finds empty files and rebuilds blank
	 * tables from the solution layout.
	 */
	private void ClearAll(){

		new AlertDialog.Builder(this).
		setTitle(R.string.menu_effacer_grille).
		setMessage(R.string.message_confirmation_effacer_grille).
		setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				EcritureFichier(ref_grille+".txt","");
				EcritureFichier(ref_grille+".txt1","");
				EcritureFichier(ref_grille+".txt2","");
				EcritureFichier(ref_grille+".txt3","");
				EcritureFichier(ref_grille+".txt4","");
				EcritureFichier(ref_grille+".txt5","");
				
				EcritureFichier(ref_grille+"_draft.txt","");
				EcritureFichier(ref_grille+"_draft.txt1","");
				EcritureFichier(ref_grille+"_draft.txt2","");
				EcritureFichier(ref_grille+"_draft.txt3","");
				EcritureFichier(ref_grille+"_draft.txt4","");
				EcritureFichier(ref_grille+"_draft.txt5","");
				
				status_grille = "effacee";
				EcritureFichier("status_"+ref_grille+".txt",status_grille);
				grille_verrouillee = false;
				pointeur_case_x = 0;
				pointeur_case_y = 0;
				mode_draft = false;
				OnPaint();
			}


		}).           
		setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

			}
		}).setIcon(R.mipmap.ic_launcher).show();

	}

	/**
	 * Asks for confirmation unless the grid is already locked, then writes the solution as the
	 * user grid and locks it.
	 */
	private void Reveal(){
		if (!grille_verrouillee){
			new AlertDialog.Builder(this).
			setTitle(R.string.menu_afficher_solution).
			setMessage(R.string.message_confirm_solve_puzzle).
			setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

					grille_utilisateur = grille_solution;
					// A solution that is not 90 characters is replaced by a template with the same
					// '#' and '|' positions and spaces elsewhere; a solution of 81 digits plus 9
					// '|' passes the check and is copied as is.
					int nb_carac_requits = nb_lignes * nb_colonnes + nb_lignes;
					if (grille_utilisateur.length() != nb_carac_requits){
						grille_utilisateur = "";
						for(int i=0; i<grille_solution.length(); i++){

							if ((grille_solution.charAt(i)=='#')||(grille_solution.charAt(i)=='|')){
								grille_utilisateur = grille_utilisateur + grille_solution.charAt(i);
							}else grille_utilisateur = grille_utilisateur + " ";
						}
					}
					// Fills the table in row order: after removing '|', character i lands at
					// column i % 9 and row i / 9, so i = 20 gives column 2, row 2, counted from 0.
					String tmp_grille_utilisateur = grille_utilisateur.replace("|","");
					int point_colonne = 0;
					int point_ligne = 0;
					for(int i=0; i<tmp_grille_utilisateur.length(); i++){
						String tmp="";
						tmp=tmp + tmp_grille_utilisateur.charAt(i);

						table_grille_utilisateur[point_colonne][point_ligne] = tmp;
						point_colonne++;
						if(point_colonne>(nb_colonnes-1)){point_colonne=0;point_ligne++;};
					}
					// Saving first pushes the previous grid onto the undo history; the writes
					// below then empty that history and the pencil marks, so the undo key cannot
					// step back from the revealed solution.
					EnregistrementGrilleUtilisateur();
					grille_verrouillee = true;
					pointeur_case_x = 0;
					pointeur_case_y = 0;
					
			
					EcritureFichier(ref_grille+".txt1","");
					EcritureFichier(ref_grille+".txt2","");
					EcritureFichier(ref_grille+".txt3","");
					EcritureFichier(ref_grille+".txt4","");
					EcritureFichier(ref_grille+".txt5","");
					
					EcritureFichier(ref_grille+"_draft.txt","");
					EcritureFichier(ref_grille+"_draft.txt1","");
					EcritureFichier(ref_grille+"_draft.txt2","");
					EcritureFichier(ref_grille+"_draft.txt3","");
					EcritureFichier(ref_grille+"_draft.txt4","");
					EcritureFichier(ref_grille+"_draft.txt5","");

					OnPaint();

				}


			}).           
			setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// do nothing
				}
			}).setIcon(R.mipmap.ic_launcher).show(); 
		}
	}

	/**
	 * Binds the digit keypad and sizes its text from the shorter screen side. Example: a 1080 by
	 * 2280 display gives 1080 / 20 = 54 pixels for the digits and (54 / 4) * 3 = 39 pixels for the
	 * draft key, whose label holds several characters.
	 */
	private void ChargementClavier(){
		// Marks that the digit keypad is in use; DessinMainImageView later replaces this with
		// "hor" or "vert".
		orientation = "chiffre";

		ch1butC1=(Button)findViewById (R.id.but_CHI_L1_2);
		ch1butC1.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Onclavier("1");
			}
		}); 
		
		ch1butC2=(Button)findViewById (R.id.but_CHI_L1_3);
		ch1butC2.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Onclavier("2");
			}
		}); 
		
		ch1butC3=(Button)findViewById (R.id.but_CHI_L1_4);
		ch1butC3.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Onclavier("3");
			}
		}); 
		
		ch1butC4=(Button)findViewById (R.id.but_CHI_L1_5);
		ch1butC4.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Onclavier("4");
			}
		}); 
		
		ch1butC5=(Button)findViewById (R.id.but_CHI_L1_6);
		ch1butC5.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Onclavier("5");
			}
		}); 
		
		ch1butC6=(Button)findViewById (R.id.but_CHI_L1_7);
		ch1butC6.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Onclavier("6");
			}
		}); 
		
		ch1butC7=(Button)findViewById (R.id.but_CHI_L2_2);
		ch1butC7.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Onclavier("7");
			}
		}); 
		
		ch1butC8=(Button)findViewById (R.id.but_CHI_L2_3);
		ch1butC8.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Onclavier("8");
			}
		}); 
		
		ch1butC9=(Button)findViewById (R.id.but_CHI_L2_4);
		ch1butC9.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Onclavier("9");
			}
		}); 
		
		ch1butCD=(Button)findViewById (R.id.but_CHI_L2_7);
		ch1butCD.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Onclavier("draft");
			}
		}); 
		
		ch1butCC=(Button)findViewById (R.id.but_CHI_L2_5);
		ch1butCC.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Onclavier("effacer");
			}
		}); 

		
		ch1butzoomplus=(ImageButton)findViewById (R.id.but_CHI_L1_1);
		ch1butzoomplus.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Onclavier("zoom+");
			}
		});

		ch1butzoommoins=(ImageButton)findViewById (R.id.but_CHI_L2_1);
		ch1butzoommoins.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Onclavier("zoom-");
			}
		});


		ch1butprecedent=(ImageButton)findViewById (R.id.but_CHI_L2_6);
		ch1butprecedent.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Onclavier("P");
			}
		});


		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int largeur_ecran = metrics.widthPixels;
		int hauteur_ecran = metrics.heightPixels;
		if (hauteur_ecran < largeur_ecran) {largeur_ecran = hauteur_ecran;}

		int taille_texte = largeur_ecran / 20;

		ch1butC1.setTextSize(TypedValue.COMPLEX_UNIT_PX, taille_texte);
		ch1butC2.setTextSize(TypedValue.COMPLEX_UNIT_PX, taille_texte);
		ch1butC3.setTextSize(TypedValue.COMPLEX_UNIT_PX, taille_texte);
		ch1butC4.setTextSize(TypedValue.COMPLEX_UNIT_PX, taille_texte);
		ch1butC5.setTextSize(TypedValue.COMPLEX_UNIT_PX, taille_texte);
		ch1butC6.setTextSize(TypedValue.COMPLEX_UNIT_PX, taille_texte);
		ch1butC7.setTextSize(TypedValue.COMPLEX_UNIT_PX, taille_texte);
		ch1butC8.setTextSize(TypedValue.COMPLEX_UNIT_PX, taille_texte);
		ch1butC9.setTextSize(TypedValue.COMPLEX_UNIT_PX, taille_texte);
		ch1butCC.setTextSize(TypedValue.COMPLEX_UNIT_PX, taille_texte);
		taille_texte = (taille_texte / 4) * 3;
		ch1butCD.setTextSize(TypedValue.COMPLEX_UNIT_PX, taille_texte);



	}

	/**
	 * Rebuilds all state from storage and redraws: it finds the views again and re-attaches
	 * listeners, reloads the grid text, clears and refills the user and pencil-mark tables from
	 * their files, then draws and recolors the keypad. Any table change not saved before calling
	 * it is lost, which is why every editing path saves first.
	 */
	private void OnPaint(){
		sv=(ScrollView)findViewById(R.id.scrollView1);
		sv2=(HorizontalScrollView)findViewById(R.id.scrollView2);

		mainImageView = (ImageView) findViewById(R.id.mainImageView);

		// Only the finger lift, ACTION_UP, selects a cell; returning true keeps the rest of the
		// gesture coming to this listener.
		mainImageView.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
				}
				if (event.getAction() == MotionEvent.ACTION_UP) {
					OnClickmainImageView(v,event);
				}

				return true;}
		});

		// These listeners record the current offset on each touch and return false, so the scroll
		// views still handle the gesture themselves.
		sv.setOnTouchListener(new OnTouchListener() {public boolean onTouch(View v, MotionEvent event) {scroll_grille_Y=sv.getScrollY();OnScrollGrille();return false;}});
		sv2.setOnTouchListener(new OnTouchListener() {public boolean onTouch(View v, MotionEvent event) {scroll_grille_X=sv2.getScrollX();OnScrollGrille();return false;}});
		

		// Sizes are fixed at nine by nine; ChargementGrille sets them again, and the tables and
		// the block separators assume this size.
		nb_colonnes=9;
		nb_lignes=9;
		
		for(int i=0;i<100;i++){for(int j=0;j<100;j++){table_grille[i][j]="";table_grille_solution[i][j]="";table_fond_grille[i][j]="";}}

	
		nm_categorie = LectureFichier("requette_affichage_categorie");
		nm_souscategorie = LectureFichier("requette_affichage_souscategorie");
		nm_zone = LectureFichier("requette_affichage_zone");
		nm_document = LectureFichier("requette_affichage_document"); 
		
		// Builds the key suffix for parameter lookups; with saved values 2, 1, 3 and 4 it is
		// "_cat2_scat1_zone3_doc4", giving keys such as "grille_cat2_scat1_zone3_doc4".
		doc_demande = "_cat"+nm_categorie+"_scat"+nm_souscategorie+"_zone"+nm_zone+"_doc"+nm_document;
		
		nom_doc = LectureStringRemoteParametre("nom"+doc_demande);
		note_doc = LectureStringRemoteParametre("note"+doc_demande);
		grille_doc = LectureStringRemoteParametre("grille"+doc_demande);
		ref_grille = LectureStringRemoteParametre("ref_grille" +doc_demande);

		// Needs grille_doc from just above; it fills the givens and solution tables before the
		// user tables are loaded, since loading user entries compares with grille_solution.
		ChargementGrille();
		
		this.setTitle(nom_doc);
        
		// Tables are cleared to "" before loading, so cells absent from a short saved draft end up
		// empty instead of keeping marks from the previous load.
		for(int i=0;i<100;i++){for(int j=0;j<100;j++){table_grille_utilisateur[i][j]="";}}
		for(int i=0;i<100;i++){for(int j=0;j<100;j++){table_draft[i][j]="";}}
		
		ChargementTableGrilleUtilisateur();
		
		// Besides returning its result, DetectionGrilleFinie writes the "terminee" status and
		// locks the grid when every cell matches.
		if (DetectionGrilleFinie()){grille_verrouillee=true;}
		SetStatusBoutonDeplacementCurseur();

		DessinMainImageView();

		// In draft mode the digit keys take the pencil-mark color and the draft key shows "X" in
		// the entry color, and pressing it again leaves draft mode; otherwise the draft key shows
		// "123" or "ABC" in the pencil-mark color.
		if(mode_draft){
			ch1butC1.setTextColor(Color.parseColor(couleur_chiffres_draft_sudoku));
			ch1butC2.setTextColor(Color.parseColor(couleur_chiffres_draft_sudoku));
			ch1butC3.setTextColor(Color.parseColor(couleur_chiffres_draft_sudoku));
			ch1butC4.setTextColor(Color.parseColor(couleur_chiffres_draft_sudoku));
			ch1butC5.setTextColor(Color.parseColor(couleur_chiffres_draft_sudoku));
			ch1butC6.setTextColor(Color.parseColor(couleur_chiffres_draft_sudoku));
			ch1butC7.setTextColor(Color.parseColor(couleur_chiffres_draft_sudoku));
			ch1butC8.setTextColor(Color.parseColor(couleur_chiffres_draft_sudoku));
			ch1butC9.setTextColor(Color.parseColor(couleur_chiffres_draft_sudoku));
			ch1butCC.setTextColor(Color.parseColor(couleur_chiffres_draft_sudoku));
			ch1butCD.setTextColor(Color.parseColor(couleur_lettres));
			ch1butCD.setText("X");
		}else{
			ch1butC1.setTextColor(Color.parseColor(couleur_lettres));
			ch1butC2.setTextColor(Color.parseColor(couleur_lettres));
			ch1butC3.setTextColor(Color.parseColor(couleur_lettres));
			ch1butC4.setTextColor(Color.parseColor(couleur_lettres));
			ch1butC5.setTextColor(Color.parseColor(couleur_lettres));
			ch1butC6.setTextColor(Color.parseColor(couleur_lettres));
			ch1butC7.setTextColor(Color.parseColor(couleur_lettres));
			ch1butC8.setTextColor(Color.parseColor(couleur_lettres));
			ch1butC9.setTextColor(Color.parseColor(couleur_lettres));
			ch1butCC.setTextColor(Color.parseColor(couleur_lettres));
			ch1butCD.setTextColor(Color.parseColor(couleur_chiffres_draft_sudoku));
			ch1butCD.setText("123");
			if(type_grille_special.contentEquals("lettres")) ch1butCD.setText("ABC");
		}

	}

	/**
	 * Resets all three movement keys and underlines the one matching deplac_pointeur_clavier; it
	 * acts only while a letter keyboard is shown and orientation is "hor" or "vert".
	 */
	private void SetStatusBoutonDeplacementCurseur(){
		if (clavier_affiche == true){

			if (orientation == "hor"){
				cl1butligne.setPaintFlags(Paint.LINEAR_TEXT_FLAG|Paint.ANTI_ALIAS_FLAG);
				cl1butlettre.setPaintFlags(Paint.LINEAR_TEXT_FLAG|Paint.ANTI_ALIAS_FLAG);
				cl1butcolonne.setPaintFlags(Paint.LINEAR_TEXT_FLAG|Paint.ANTI_ALIAS_FLAG);
				if(deplac_pointeur_clavier == "lettre") {cl1butlettre.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG|Paint.ANTI_ALIAS_FLAG);};
				if(deplac_pointeur_clavier == "ligne") {cl1butligne.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG|Paint.ANTI_ALIAS_FLAG);};
				if(deplac_pointeur_clavier == "colonne") {cl1butcolonne.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG|Paint.ANTI_ALIAS_FLAG);};
			}

			if (orientation == "vert"){
				cl2butligne.setPaintFlags(Paint.LINEAR_TEXT_FLAG|Paint.ANTI_ALIAS_FLAG);
				cl2butlettre.setPaintFlags(Paint.LINEAR_TEXT_FLAG|Paint.ANTI_ALIAS_FLAG);
				cl2butcolonne.setPaintFlags(Paint.LINEAR_TEXT_FLAG|Paint.ANTI_ALIAS_FLAG);
				if(deplac_pointeur_clavier == "lettre") {cl2butlettre.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG|Paint.ANTI_ALIAS_FLAG);} else
					if(deplac_pointeur_clavier == "ligne") {cl2butligne.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG|Paint.ANTI_ALIAS_FLAG);} else
						if(deplac_pointeur_clavier == "colonne") {cl2butcolonne.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG|Paint.ANTI_ALIAS_FLAG);};

			}	

		}
	}

	/**
	 * Empties the keyboard container of the other orientation.
	 */
	private void SuppressionClavierInutile () {
		if (orientation == "hor"){
			LinearLayout clavier_vert = (LinearLayout)findViewById(R.id.clavier_VERT);			
			clavier_vert.removeAllViews();				
		}
		if (orientation == "vert"){	
			LinearLayout clavier_hor = (LinearLayout)findViewById(R.id.clavier_HOR);
			clavier_hor.removeAllViews();
		}	
	}

	/**
	 * Inflates the whole layout again to bring a keyboard back, which puts both scroll views back
	 * at 0; the old offsets are read first and reapplied 10 ms later through ScrollGrilleRetarde,
	 * with the image hidden until OnTimer1 has scrolled and shown it again.
	 */
	private void AffichageClavier () {
		if (clavier_affiche == false) {

			int scrolx = sv2.getScrollX();
			int scrolly = sv.getScrollY();
			setContentView(R.layout.activity_grille_sudoku);
			Pub();//Lancement de la pub
			OnPaint();
			mainImageView.setVisibility (View.INVISIBLE);
			ScrollGrilleRetarde(scrolx, scrolly);

			ChargementClavier ();

			clavier_affiche = true;
		}

		SetStatusBoutonDeplacementCurseur();


	}

	/**
	 * Empties both keyboard containers, clears the selection and redraws; it runs only while a
	 * keyboard is flagged as shown.
	 */
	private void MascageClavier () {
		if (clavier_affiche == true) { 
			LinearLayout clavier_vert = (LinearLayout)findViewById(R.id.clavier_VERT);			
			clavier_vert.removeAllViews();
			LinearLayout clavier_hor = (LinearLayout)findViewById(R.id.clavier_HOR);			
			clavier_hor.removeAllViews();
			clavier_affiche = false;
			
			pointeur_case_x = 0;
			pointeur_case_y = 0;
			OnPaint();
		}
	}

	/**
	 * Single dispatcher for every key string. For letter grids the digits are first turned into A
	 * to I, which leaves the control strings unchanged because they contain no digits. Zoom and
	 * options work even on a locked grid; any other key there shows the lock message and clears
	 * the selection.
	 */
	private void Onclavier(String touche) {

		if (type_grille_special.contentEquals("lettres")){ //Si les chiffres sont remplacés par le mode lettres
			touche=touche.replace("1", "A");
			touche=touche.replace("2", "B");
			touche=touche.replace("3", "C");
			touche=touche.replace("4", "D");
			touche=touche.replace("5", "E");
			touche=touche.replace("6", "F");
			touche=touche.replace("7", "G");
			touche=touche.replace("8", "H");
			touche=touche.replace("9", "I");
		}
		
		if (touche != "fermeture") {
			if (touche == "zoom+"){ZoomPlus();}else
				if (touche == "zoom-"){ZoomMoins();}else
					if (touche == "options"){OnOptions();}else
						if (grille_verrouillee) {
							InfoBulle(getString(R.string.message_grille_verrouillee),true);
							pointeur_case_x = 0;
							pointeur_case_y = 0;
							OnPaint();
						}else {
							// The "precedent" and "suivant" keys also switch draft mode off and on
							// before moving the pointer.
							if  (touche == "precedent"){
								mode_draft = false;
								mode_effacement_draft = false;
								OnToucheClavierPrecedent();
							}else
								if (touche == "suivant"){
									mode_draft = true;
									mode_effacement_draft = false;
									InfoBulle("draft=ON", true);
									OnToucheClavierSuivant();
								}else
									if (touche == "ligne"){deplac_pointeur_clavier="lettre";OnPaint();}else
										if (touche == "lettre"){deplac_pointeur_clavier="lettre";OnPaint();}else
											if (touche == "colonne"){deplac_pointeur_clavier="lettre";OnPaint();}else
												if  (touche == "draft"){
													// The draft key toggles pencil-mark mode, and
													// OnPaint recolors the keypad to show the new state.
													if (mode_draft == true){
														mode_draft = false;
													}else {
														mode_draft = true;
													}
													
													OnPaint();
												}else
													if  (touche == "effacer"){
														
														// In draft mode, erase clears a cell holding exactly
														// one mark; with more marks it arms
														// mode_effacement_draft so the next digit removes
														// just that mark, e.g. "157", then erase, then 5
														// leaves "17". Outside draft mode it writes " " into
														// the selected cell and saves.
														if(mode_draft==true){
															
															if ((pointeur_case_x > 0) && (pointeur_case_y > 0)){
																if(table_draft[pointeur_case_x-1][pointeur_case_y-1].length()==1){
																	table_draft[pointeur_case_x-1][pointeur_case_y-1]="";
																	mode_effacement_draft=false;
																}else{
																	mode_effacement_draft=true;
																}
																EnregistrementGrilleUtilisateur ();
																OnPaint();
															}
														}else{
															if ((pointeur_case_x > 0) && (pointeur_case_y > 0)){
																EcritureCaseGrilleUtilistauer(pointeur_case_x, pointeur_case_y, " ");
																EnregistrementGrilleUtilisateur ();}}
													}
													else
														if (touche.contentEquals("P")){
															if (grille_verrouillee == false) {
																RetourEnArriere();
															}
														}
														else
														{
															touche = DecodageToucheClavier(touche);
													
															// Pencil marks go only into open cells, "." in the
															// givens, that have no entry yet. A mark is appended
															// when absent and when fewer than eight are present,
															// then the list is sorted again: "73" plus 1 becomes
															// "731" and then "137".
															if (mode_draft == true){
																
																if (!(pointeur_case_x == 0 || pointeur_case_y == 0)){
																	if ((table_fond_grille[pointeur_case_x-1][pointeur_case_y-1].contentEquals(".")) && (table_grille_utilisateur[pointeur_case_x-1][pointeur_case_y-1].contentEquals(" "))){
																		if (mode_effacement_draft == false){
																			if ((table_draft[pointeur_case_x-1][pointeur_case_y-1].contains(touche) == false) && (table_draft[pointeur_case_x-1][pointeur_case_y-1].length()<8)){table_draft[pointeur_case_x-1][pointeur_case_y-1] = table_draft[pointeur_case_x-1][pointeur_case_y-1] + touche;};
																			table_draft[pointeur_case_x-1][pointeur_case_y-1]=ClassementSerieDeChiffreDraft(table_draft[pointeur_case_x-1][pointeur_case_y-1]);
																		}else{
																			// In erase mode the digit is removed instead, and
																			// the mode disarms after one use.
																			table_draft[pointeur_case_x-1][pointeur_case_y-1] = table_draft[pointeur_case_x-1][pointeur_case_y-1].replace(touche, "");
																			mode_effacement_draft = false;
																		}
																		EnregistrementGrilleUtilisateur ();
																		OnPaint();
																	}
																}
															}else{
																// A normal entry drops the definition highlight and
																// the cell's pencil marks, writes the digit, which
																// redraws, and saves before the pointer moves.
																memo_colonne_derniere_case_def_cliquee = 0;
																memo_ligne_derniere_case_def_cliquee = 0;

																if ((pointeur_case_x > 0) && (pointeur_case_y > 0)){

																	
																	table_draft[pointeur_case_x-1][pointeur_case_y-1]="";
																	EcritureCaseGrilleUtilistauer(pointeur_case_x, pointeur_case_y, touche);																
																	
																	EnregistrementGrilleUtilisateur ();

																	// In column or row mode the pointer steps to the
																	// next cell down or right when that cell is inside
																	// the grid and not '#'; otherwise the selection is
																	// cleared.
																	if(deplac_pointeur_clavier == "colonne"){
																		if (IsCaseLettre(pointeur_case_x, pointeur_case_y+1)) {
																			pointeur_case_y++;
																			OnPaint();
																		}else {
																			pointeur_case_x=0;
																			pointeur_case_y=0;
																			OnPaint();}
																	}
																	if(deplac_pointeur_clavier == "ligne"){

																		if (IsCaseLettre(pointeur_case_x+1, pointeur_case_y)) {
																			pointeur_case_x++;
																			OnPaint();
																		}else {
																			pointeur_case_x=0;
																			pointeur_case_y=0;
																			
																			OnPaint();}
																	}

																	// A completed grid locks, shows a congratulation and
																	// plays a sound; the status file is written inside
																	// DetectionGrilleFinie.
																	if (DetectionGrilleFinie()){

																		grille_verrouillee=true;
																		InfoBulle(getString(R.string.message_bravo),true);
																		playSound(R.raw.bravo);
																	}

																	// Scrolls by one cell when the selected cell's
																	// bottom or right edge lies beyond the visible part
																	// of the vertical scroll view, keeping the pointer
																	// on screen after it moves.
																	Rect rc2 = new Rect();
																	sv.getLocalVisibleRect(rc2);
																	Rect rc = GetRectangleCase(pointeur_case_x,pointeur_case_y);

																	if (rc2.bottom < rc.bottom){ScrollGrille (scroll_grille_X,scroll_grille_Y+ hauteur_cases);}
																	if (rc2.right < rc.right) {ScrollGrille (scroll_grille_X+largeur_cases, scroll_grille_Y);};
																}
															}
														}}}}

	/**
	 * Returns the marks in ascending order with duplicates dropped, e.g. "9339" gives "39";
	 * characters other than 1 to 9 are discarded, strings of length 0 or 1 come back unchanged,
	 * and letter grids are handed to ClassementSerieDeLetreDraft.
	 */
	private String ClassementSerieDeChiffreDraft(String str){
		if(type_grille_special.contentEquals("lettres")){
			str = ClassementSerieDeLetreDraft(str);
		}else{
			
		String ret = "";
		if (str.isEmpty() || str.length() == 1)return str;

		if(str.contains("1")){ret=ret+"1";}
		if(str.contains("2")){ret=ret+"2";}
		if(str.contains("3")){ret=ret+"3";}
		if(str.contains("4")){ret=ret+"4";}
		if(str.contains("5")){ret=ret+"5";}
		if(str.contains("6")){ret=ret+"6";}
		if(str.contains("7")){ret=ret+"7";}
		if(str.contains("8")){ret=ret+"8";}
		if(str.contains("9")){ret=ret+"9";}
		return ret;
		}
		return str;
	}
	
	private String ClassementSerieDeLetreDraft(String str){
		String ret = "";
		if (str.isEmpty() || str.length() == 1)return str;

		if(str.contains("A")){ret=ret+"A";}
		if(str.contains("B")){ret=ret+"B";}
		if(str.contains("C")){ret=ret+"C";}
		if(str.contains("D")){ret=ret+"D";}
		if(str.contains("E")){ret=ret+"E";}
		if(str.contains("F")){ret=ret+"F";}
		if(str.contains("G")){ret=ret+"G";}
		if(str.contains("H")){ret=ret+"H";}
		if(str.contains("I")){ret=ret+"I";}
		return ret;
	}
	
	
	/**
	 * Undo: .txt1 becomes the current grid and each older file moves up one slot, for both the
	 * grid and the pencil marks. The current files are written only from a non-empty .txt1, so with
	 * no history left they stay untouched; the history slots are always written, so emptied slots
	 * are cleared. OnPaint then reloads the tables from the files.
	 */
	private void RetourEnArriere(){
		String str_grille_1 = LectureFichier(ref_grille+".txt1");
		String str_grille_2 = LectureFichier(ref_grille+".txt2");
		String str_grille_3 = LectureFichier(ref_grille+".txt3");
		String str_grille_4 = LectureFichier(ref_grille+".txt4");
		String str_grille_5 = LectureFichier(ref_grille+".txt5");
		String str_grille_0 = str_grille_1;
		str_grille_1 = str_grille_2;
		str_grille_2 = str_grille_3;
		str_grille_3 = str_grille_4;
		str_grille_4 = str_grille_5;
		str_grille_5 = "";
	
		String str_draft_1 = LectureFichier(ref_grille+"_draft.txt1");
		String str_draft_2 = LectureFichier(ref_grille+"_draft.txt2");
		String str_draft_3 = LectureFichier(ref_grille+"_draft.txt3");
		String str_draft_4 = LectureFichier(ref_grille+"_draft.txt4");
		String str_draft_5 = LectureFichier(ref_grille+"_draft.txt5");
		String str_draft_0 = str_draft_1;
		str_draft_1 = str_draft_2;
		str_draft_2 = str_draft_3;
		str_draft_3 = str_draft_4;
		str_draft_4 = str_draft_5;
		str_draft_5 = "";
		
		if(str_grille_0.isEmpty()==false)EcritureFichier(ref_grille+".txt", str_grille_0);
		EcritureFichier(ref_grille+".txt1",str_grille_1);
		EcritureFichier(ref_grille+".txt2",str_grille_2);
		EcritureFichier(ref_grille+".txt3",str_grille_3);
		EcritureFichier(ref_grille+".txt4",str_grille_4);
		EcritureFichier(ref_grille+".txt5",str_grille_5);
		if(str_draft_0.isEmpty()==false)EcritureFichier(ref_grille+"_draft.txt", str_draft_0);
		EcritureFichier(ref_grille+"_draft.txt1",str_draft_1);
		EcritureFichier(ref_grille+"_draft.txt2",str_draft_2);
		EcritureFichier(ref_grille+"_draft.txt3",str_draft_3);
		EcritureFichier(ref_grille+"_draft.txt4",str_draft_4);
		EcritureFichier(ref_grille+"_draft.txt5",str_draft_5);

		OnPaint();
	}
	
	/**
	 * Pushes the previous grid and marks onto five-slot stacks: with .txt1 = "A" and .txt2 = "B",
	 * saving over "C" gives .txt1 = "C", .txt2 = "A", .txt3 = "B", and the old slot 5 falls off.
	 * Both stacks shift together even when only one changed, so one undo restores a matching grid
	 * and mark pair.
	 */
	private void GestionHistorique(String ancienne_version_grille, String ancienne_version_draft){
		
		String str_grille_1 = LectureFichier(ref_grille+".txt1");
		String str_grille_2 = LectureFichier(ref_grille+".txt2");
		String str_grille_3 = LectureFichier(ref_grille+".txt3");
		String str_grille_4 = LectureFichier(ref_grille+".txt4");
		String str_grille_5 = LectureFichier(ref_grille+".txt5");
	
		String str_draft_1 = LectureFichier(ref_grille+"_draft.txt1");
		String str_draft_2 = LectureFichier(ref_grille+"_draft.txt2");
		String str_draft_3 = LectureFichier(ref_grille+"_draft.txt3");
		String str_draft_4 = LectureFichier(ref_grille+"_draft.txt4");
		String str_draft_5 = LectureFichier(ref_grille+"_draft.txt5");
		
		str_grille_5 = str_grille_4;
		str_grille_4 = str_grille_3;
		str_grille_3 = str_grille_2;
		str_grille_2 = str_grille_1;
		str_grille_1 = ancienne_version_grille;
		
		str_draft_5 = str_draft_4;
		str_draft_4 = str_draft_3;
		str_draft_3 = str_draft_2;
		str_draft_2 = str_draft_1;
		str_draft_1 = ancienne_version_draft;
		
		
		if(str_grille_1.isEmpty()==false)EcritureFichier(ref_grille+".txt1",str_grille_1);
		if(str_grille_2.isEmpty()==false)EcritureFichier(ref_grille+".txt2",str_grille_2);
		if(str_grille_3.isEmpty()==false)EcritureFichier(ref_grille+".txt3",str_grille_3);
		if(str_grille_4.isEmpty()==false)EcritureFichier(ref_grille+".txt4",str_grille_4);
		if(str_grille_5.isEmpty()==false)EcritureFichier(ref_grille+".txt5",str_grille_5);
		if(str_draft_1.isEmpty()==false)EcritureFichier(ref_grille+"_draft.txt1",str_draft_1);
		if(str_draft_2.isEmpty()==false)EcritureFichier(ref_grille+"_draft.txt2",str_draft_2);
		if(str_draft_3.isEmpty()==false)EcritureFichier(ref_grille+"_draft.txt3",str_draft_3);
		if(str_draft_4.isEmpty()==false)EcritureFichier(ref_grille+"_draft.txt4",str_draft_4);
		if(str_draft_5.isEmpty()==false)EcritureFichier(ref_grille+"_draft.txt5",str_draft_5);
		
	}

	
	/**
	 * Compares all 81 cells with the solution table and stops at the first difference. Given cells
	 * hold " " in both tables, so only open cells decide. On success it writes the "terminee"
	 * status and locks the grid.
	 */
	private boolean DetectionGrilleFinie(){
		boolean ret = true;
		for (int i=0; i < nb_colonnes; i++){
			for (int j=0; j < nb_lignes; j++){
				if(table_grille_solution[i][j].contentEquals(table_grille_utilisateur[i][j])==false) {ret = false;return ret;}
			}}
		status_grille = "terminee";
		EcritureFichier("status_"+ref_grille+".txt",status_grille);
		grille_verrouillee = true;
		return ret;
	}

	/**
	 * Moves the pointer one cell up in column mode or left in row mode when that cell is not '#';
	 * both coordinates must already be above 1.
	 */
	private void OnToucheClavierPrecedent(){
		if ((pointeur_case_x > 1) && (pointeur_case_y > 1)){
			if(deplac_pointeur_clavier == "colonne"){
				if (IsCaseLettre(pointeur_case_x,pointeur_case_y-1))
				{
					pointeur_case_y--;
					OnPaint();
				}
			}
			if(deplac_pointeur_clavier == "ligne"){
				if (IsCaseLettre(pointeur_case_x-1, pointeur_case_y))
				{
					pointeur_case_x--;
					OnPaint();
				}
			}
		}
	}
	private void OnOptions (){
		Intent intent1 = new Intent(this, Options.class);
		startActivity(intent1);
	}

	/**
	 * Moves the pointer one cell down or right when that cell is inside the grid and not '#'; a
	 * selection is required.
	 */
	private void OnToucheClavierSuivant(){
		if ((pointeur_case_x > 0) && (pointeur_case_y > 0)){
			if(deplac_pointeur_clavier == "colonne"){ 
				if (IsCaseLettre(pointeur_case_x,pointeur_case_y+1))
				{
					pointeur_case_y++;
					OnPaint();
				}
			}
			if(deplac_pointeur_clavier == "ligne"){   
				if (IsCaseLettre(pointeur_case_x+1, pointeur_case_y))
				{
					pointeur_case_x++;
					OnPaint();
				}
			}
		}
	}

	/**
	 * Returns the key string unchanged, so the stored character is exactly what the keypad sent
	 * after the letter mapping.
	 */
	private String DecodageToucheClavier(String touche){
		String ret = "";
		ret = touche;

		return ret;
	}

	/**
	 * Called after every scroll update; its body is empty, so scrolling triggers no other work.
	 */
	private void OnScrollGrille() {
	}

	/**
	 * Draws the whole grid into a new bitmap. In portrait the bitmap is pc_zoom percent of the
	 * screen width; in landscape it is the full width. Height is width * rows / columns, so square
	 * for nine by nine; a 1080-pixel-wide portrait screen at zoom 200 gives a 2160 by 2160 bitmap.
	 */
	private void DessinMainImageView(){
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		largeur_ecran = metrics.widthPixels;
		hauteur_ecran = metrics.heightPixels;

		if (largeur_ecran>hauteur_ecran){orientation="hor";}else{orientation="vert";};
		if (orientation.contentEquals("vert")) {
			MainImageView_width = Pourcent(pc_zoom, largeur_ecran);
			MainImageView_height = MainImageView_width;
			MainImageView_height = MainImageView_height * nb_lignes;
			MainImageView_height = MainImageView_height / nb_colonnes;
		}
		if (orientation.contentEquals("hor")) {
			MainImageView_width = Pourcent(100, largeur_ecran);
			MainImageView_height = MainImageView_width;
			MainImageView_height = MainImageView_height * nb_lignes;
			MainImageView_height = MainImageView_height / nb_colonnes;
		}

		Bitmap bitmap = Bitmap.createBitmap(MainImageView_width, MainImageView_height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		DessinFond(canvas);


		// While a cell is enlarged the grid size comes from OnClickCaseDefinition and is not
		// recomputed here. Landscape example: a 1920-pixel bitmap at zoom 100 gives Pourcent(50,
		// 1920) = 960 wide, (960 / 9) * 9 = 954 high, centered at left (1920 - 960) / 2 = 480.
		if (mode_affichage_case_def == false){
			if (largeur_ecran>hauteur_ecran){
				grille_width =  Pourcent(Pourcent(pc_zoom,50),MainImageView_width);
				grille_height =  (Pourcent(Pourcent(pc_zoom,50),MainImageView_width)/nb_colonnes)*nb_lignes;
				grille_left = (MainImageView_width - grille_width)/2;
			}else{
				grille_width = Pourcent(100,MainImageView_width);
				grille_height = (Pourcent(100,MainImageView_width)/nb_colonnes)*nb_lignes;
				grille_left = 0;
			}
		}

		int largeur_de_la_grille = grille_width;
		int hauteur_de_la_grille = grille_height;
		// The first pass fills the cells with 5-pixel lines and sets the cell size fields
		// everything below depends on; the second pass, after the digits, redraws the lines with a
		// transparent fill so they lie on top of the text.
		DessinGrilleVide ("fleche", grille_left, grille_top, nb_colonnes, nb_lignes, largeur_de_la_grille, hauteur_de_la_grille, 5, Color.parseColor(couleur_trait_grille_sudoku), 255, Color.parseColor(couleur_fond_case_lettres), 255, canvas);


		// The pointer is a filled circle centered in the cell with a radius of a third of the cell
		// width; at alpha 80 in draft mode it is faint.
		Rect point = GetRectangleCase(pointeur_case_x,pointeur_case_y);
		if ((pointeur_case_y > 0) && (pointeur_case_y > 0)){
			if (mode_draft==false){
				DessinRond(point.left, point.top, point.right, point.bottom, point.width()/3, Color.parseColor(couleur_pointeur_case), 255, canvas);
			}else{
				DessinRond(point.left, point.top, point.right, point.bottom, point.width()/3, Color.parseColor(couleur_pointeur_case), 80, canvas);
			}
		}


		// Every cell gets its entry and its pencil marks; entries differing from the solution
		// switch to the error color while errors are shown. Entering a digit clears that cell's
		// marks, and marks are added only to empty cells.
		for(int i=0;i<nb_colonnes;i++){
			for(int j=0;j<nb_lignes;j++){
				int num_colonne=i+1;
				int num_ligne=j+1;
				if (affichage_erreurs == true){
					if(table_grille_solution[i][j].contentEquals(table_grille_utilisateur[i][j])){
						DessinLettreDansCase(table_grille_utilisateur[i][j],num_colonne, num_ligne,Color.parseColor(couleur_lettres),255,canvas);
					}else{
						DessinLettreDansCase(table_grille_utilisateur[i][j],num_colonne, num_ligne,Color.parseColor(couleur_lettres_fausses),255,canvas);
					}
				}else{
					DessinLettreDansCase(table_grille_utilisateur[i][j],num_colonne, num_ligne,Color.parseColor(couleur_lettres),255,canvas);}
					DessinTexteDansCaseDraft(table_draft[i][j],num_colonne, num_ligne,Color.parseColor(couleur_chiffres_draft_sudoku),255,canvas);
				}}



		
		// Givens are drawn last, in their own color, over the open-cell pass.
		for (int i=0; i < nb_colonnes; i++){
					for (int j=0; j < nb_lignes; j++){
						int num_colonne=i+1;
						int num_ligne=j+1;
						if(table_fond_grille[i][j].contentEquals(".")==false) {DessinLettreDansCase(table_fond_grille[i][j],num_colonne, num_ligne,Color.parseColor(couleur_chiffres_donnees_sudoku),255,canvas);};
					}}
		
			

		DessinGrilleVide ("fleche", grille_left, grille_top, nb_colonnes, nb_lignes, largeur_de_la_grille, hauteur_de_la_grille, epaisseur_trait_grille, Color.parseColor(couleur_trait_grille_sudoku), 255, Color.YELLOW, 0, canvas);

		// A pending scroll target is applied once the bitmap is sized, then reset to -1 so it runs
		// only once.
		if (scroll_grille_Y_To >= 0) {
			sv.scrollTo(0,scroll_grille_Y_To);
			scroll_grille_Y = scroll_grille_Y_To; 
			scroll_grille_Y_To = -1;
			OnScrollGrille();
		}
		if (scroll_grille_X_To >= 0) {
			sv2.scrollTo(scroll_grille_X_To,0);
			scroll_grille_X = scroll_grille_X_To; 
			scroll_grille_X_To = -1;
			OnScrollGrille();
		}

		
		// The illustration is drawn over the grid when a path is set.
		if (illustration_chem.isEmpty()==false)Illustration(canvas);

		mainImageView.setImageBitmap(bitmap);
	}
	
	/**
	 * Converts cell-unit strings to pixels: pos_x "2" and width "3" with 100-pixel cells give left
	 * 100 and width 300, offset later by the grid origin. Nothing is drawn while a cell is
	 * enlarged.
	 */
	public void Illustration(Canvas canvas){
		int posleft = (ConvertStringToInt(illustration_pos_x) - 1) * largeur_cases; 
		int postop = (ConvertStringToInt(illustration_pos_y) - 1) * hauteur_cases;
		int width = ConvertStringToInt(illustration_width) * largeur_cases; 
		int height = ConvertStringToInt(illustration_height) * hauteur_cases;
		
		if(mode_affichage_case_def==false){
			DessinBitmapIllustration(posleft,postop, width, height, 255, canvas);
		}

		
	}
	
	/**
	 * Parses a decimal integer and returns 0 for any text that is not one, including "".
	 */
	public int ConvertStringToInt(String str){
		int myNum = 0;
		try {
			myNum = Integer.parseInt(str);
		} catch(NumberFormatException nfe) {
			// Handle parse error.
		}
		return myNum;
	}
	
	/**
	 * True when the cell's definition text contains "||||".
	 */
	public boolean IsCaseIllustree(int num_colonne, int num_ligne){
		boolean ret = false;
		String definition = GetStringBrutDefinition(num_colonne, num_ligne);
		if (definition.contains("||||")) ret = true;
		return ret;
	}

	/**
	 * Chooses the drawing by prefix: "1|" for one definition, "2|" for two. The "Erreur" text
	 * returned for a missing entry matches neither, and illustrated cells are skipped.
	 */
	public void DessinCaseDefinitionFlechee(int num_colonne, int num_ligne, Canvas canvas){
		if (IsCaseIllustree(num_colonne, num_ligne) == false){ 
		String definition = GetStringBrutDefinition(num_colonne, num_ligne);

		if (definition.charAt(0)=='1' && definition.charAt(1)=='|') {DessinCaseSimpleDefinitionFlechee(definition, num_colonne, num_ligne, canvas);}
		if (definition.charAt(0)=='2' && definition.charAt(1)=='|') {DessinCaseDoubleDefinitionFlechee(definition, num_colonne, num_ligne, canvas);}
		}

	}

	/**
	 * Turns "||" into "|", drops the two-character prefix and removes every <...> tag, then splits
	 * on '|': "1|Capitale|D" gives text "Capitale" and arrow "D". The background uses the
	 * highlight color for the last tapped cell, except while a cell is enlarged.
	 */
	public void DessinCaseSimpleDefinitionFlechee(String _definition, int num_colonne, int num_ligne, Canvas canvas){

		String definition = _definition.replace("||", "|");
		definition = SupprimerChartAtIndex(definition, 0);
		definition = SupprimerChartAtIndex(definition, 0);

		int index1 = 0;
		int index2 = 0;
		String asup = "";
		while (definition.contains("<")){

			index1 = definition.indexOf("<");
			index2 = definition.indexOf(">", index1);
			asup = definition.substring(index1, index2+1);
			definition = definition.replace(asup, "");

		}


		String[] tble;
		tble = definition.replace("|", "\n").split("\n");

		Rect rc = GetRectangleCase(num_colonne, num_ligne);
		if(mode_affichage_case_def==false){
			if (num_colonne ==  memo_colonne_derniere_case_def_cliquee &&  num_ligne == memo_ligne_derniere_case_def_cliquee){
				DessinRect(rc.left, rc.top, rc.right, rc.bottom, Color.parseColor(couleur_surlignage_case_def_selectionee), 255, canvas);
			}else{
				DessinRect(rc.left, rc.top, rc.right, rc.bottom, Color.parseColor(couleur_fond_case_def), 255, canvas);
			}
		}else{
			DessinRect(rc.left, rc.top, rc.right, rc.bottom, Color.parseColor(couleur_fond_case_def), 255, canvas);
		}



		DessinTexteDansRectangle(tble[0], rc, 5, Color.parseColor(couleur_texte_definitions), 255, canvas, 0);
		DessinFleche(tble[1], rc.left, rc.top,rc.right,rc.bottom, epaisseur_trait_grille, Color.parseColor(couleur_trait_grille_et_fleche), 255, canvas);


	}


	/**
	 * Appends '|', drops the prefix, removes tags and splits into lower text, upper text, lower
	 * arrow and upper arrow: "2|Mer|Ile|D|BD" gives [Mer, Ile, D, BD]. The upper half shows index
	 * 1 with arrow index 3, the lower half index 0 with arrow index 2, split by a thin line inset
	 * a tenth of the cell width.
	 */
	public void DessinCaseDoubleDefinitionFlechee(String _definition, int num_colonne, int num_ligne, Canvas canvas){

		String definition = _definition + "|";
		definition = SupprimerChartAtIndex(definition, 0);
		definition = SupprimerChartAtIndex(definition, 0);

		int index1 = 0;
		int index2 = 0;
		String asup = "";
		while (definition.contains("<")){

			index1 = definition.indexOf("<");
			index2 = definition.indexOf(">", index1);
			asup = definition.substring(index1, index2+1);
			definition = definition.replace(asup, "");

		}

		String[] tble;
		tble = definition.replace("|", "\n").split("\n");

		Rect rc = GetRectangleCase(num_colonne, num_ligne);
		if(mode_affichage_case_def==false){
			if (num_colonne ==  memo_colonne_derniere_case_def_cliquee &&  num_ligne == memo_ligne_derniere_case_def_cliquee){
				DessinRect(rc.left, rc.top, rc.right, rc.bottom, Color.parseColor(couleur_surlignage_case_def_selectionee), 255, canvas);
			}else{
				DessinRect(rc.left, rc.top, rc.right, rc.bottom, Color.parseColor(couleur_fond_case_def), 255, canvas);
			}
		}else{

			DessinRect(rc.left, rc.top, rc.right, rc.bottom, Color.parseColor(couleur_fond_case_def), 255, canvas);
		}


		DessinTexteDansRectangle(tble[1], rc.left, rc.top, rc.right, rc.bottom - rc.height()/2, 3, Color.parseColor(couleur_texte_definitions), 255, canvas, 0);
		DessinTexteDansRectangle(tble[0], rc.left, rc.top + rc.height()/2, rc.right, rc.bottom, 3, Color.parseColor(couleur_texte_definitions), 255, canvas, 0);
		DessinTraitSimple(rc.left + largeur_cases/10, rc.top + rc.height()/2, rc.right - largeur_cases/10, rc.top + rc.height()/2, epaisseur_trait_grille/3, Color.parseColor(couleur_texte_definitions), 255, canvas);


		DessinFleche(tble[3], rc.left, rc.top,rc.right,rc.bottom - rc.height()/2, epaisseur_trait_grille, Color.parseColor(couleur_trait_grille_et_fleche), 255, canvas);
		DessinFleche(tble[2], rc.left, rc.top + rc.height()/2,rc.right,rc.bottom, epaisseur_trait_grille, Color.parseColor(couleur_trait_grille_et_fleche), 255, canvas);



	}


	/**
	 * Draws an arrow leaving the cell: the first letter, D right, B down, G left or H up, picks
	 * the midpoint of that side and a stub of a fifth of the cell width outward; an optional
	 * second letter B, D or G adds a turn. With 100-pixel cells "DB" goes 20 pixels right, then 20
	 * down, ending in a downward triangle. An empty code draws nothing.
	 */
	public void DessinFleche(String type_fleche, int case_left, int case_top, int case_right, int case_bottom, int eppaisseur_trait, int couleur, int alpha, Canvas canvas){


		if (type_fleche.length()<1) return;
		int longeur_troncon1 = largeur_cases/5;
		int trait_x1 = 0;
		int trait_y1 = 0;
		int trait_x2 = 0;
		int trait_y2 = 0; //commun 1
		int trait_x3 = 0; 
		int trait_y3 = 0; //commun 2

		String orientation_fleche = "";

		if (type_fleche.charAt(0)=='D') {
			trait_x1 = case_right; 
			trait_y1 = (case_top + case_bottom)/2;
			trait_x2 = trait_x1 + longeur_troncon1;
			trait_y2 = trait_y1;
			orientation_fleche = "D";
		}

		if (type_fleche.charAt(0)=='B') {
			trait_x1 = (case_left + case_right)/2; 
			trait_y1 = case_bottom;
			trait_x2 = trait_x1; 
			trait_y2 = trait_y1 + longeur_troncon1;
			orientation_fleche = "B";
		}

		if (type_fleche.charAt(0)=='G') {
			trait_x1 = case_left; 
			trait_y1 = (case_top + case_bottom)/2;
			trait_x2 = trait_x1 - longeur_troncon1; 
			trait_y2 = trait_y1;
			orientation_fleche = "G";
		}

		if (type_fleche.charAt(0)=='H') {
			trait_x1 = (case_left + case_right)/2; 
			trait_y1 = case_top;
			trait_x2 = trait_x1; 
			trait_y2 = trait_y1 - longeur_troncon1;
			orientation_fleche = "H";
		}

		DessinTraitSimple(trait_x1, trait_y1, trait_x2, trait_y2, eppaisseur_trait, couleur, alpha, canvas);

		if (type_fleche.length()==1){
			trait_x3 = trait_x2; 
			trait_y3 = trait_y2;
		}else {

			if (type_fleche.charAt(1)=='B') {
				trait_x3 = trait_x2; 
				trait_y3 = trait_y2 + longeur_troncon1;
				orientation_fleche = "B";
			}

			if (type_fleche.charAt(1)=='D') {
				trait_x3 = trait_x2 + longeur_troncon1; 
				trait_y3 = trait_y2;
				orientation_fleche = "D";
			}

			if (type_fleche.charAt(1)=='G') {
				trait_x3 = trait_x2 - longeur_troncon1; 
				trait_y3 = trait_y2;
				orientation_fleche = "G";
			}


			DessinTraitSimple(trait_x2, trait_y2, trait_x3, trait_y3, eppaisseur_trait, couleur, alpha, canvas);
		}

		DessinTriangleFleche(trait_x3, trait_y3, eppaisseur_trait, orientation_fleche, couleur, alpha,  canvas);

	}


	/**
	 * Fills a triangle of half-width taille whose tip points right for "D" or down for "B"; any
	 * other value leaves all three points at the origin.
	 */
	public void DessinTriangleFleche(int x, int y, int taille, String orientation, int couleur, int alpha, Canvas canvas ){
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStrokeWidth(2);
		paint.setColor(couleur);
		paint.setAlpha(alpha);
		paint.setStyle(Style.FILL_AND_STROKE);
		paint.setAntiAlias(true);

		Point  point1_draw = new Point();
		Point  point2_draw = new Point();
		Point  point3_draw = new Point();


		if (orientation.contentEquals("D")){ 
			point1_draw.set(x, y - taille);
			point2_draw.set(x + taille, y);
			point3_draw.set(x, y + taille);
		}
		if (orientation.contentEquals("B")){ 
			point1_draw.set(x - taille, y);
			point2_draw.set(x, y + taille);
			point3_draw.set(x + taille, y);
		}



		Path path = new Path();
		path.setFillType(Path.FillType.EVEN_ODD);
		path.moveTo(point1_draw.x, point1_draw.y);
		path.lineTo(point2_draw.x, point2_draw.y);
		path.lineTo(point3_draw.x, point3_draw.y);
		path.lineTo(point1_draw.x, point1_draw.y);
		path.close();
		canvas.drawPath(path, paint);

	}



	/**
	 * Finds an entry "#row|column|...|#" in definitions and returns the text between the key and
	 * the next "|#". Row comes before column: for column 5, row 3 the key is "#3|5|", and
	 * "#3|5|1|Mer|D|#" gives "1|Mer|D". A missing key returns "Erreur".
	 */
	public String GetStringBrutDefinition(int num_colonne, int num_ligne){

		String ret = "";
		String _definitions = definitions;


		String str_debut = "#" + String.valueOf(num_ligne) + "|" + String.valueOf(num_colonne) + "|" ;
		if (_definitions.contains(str_debut)){
			int index1 = _definitions.indexOf(str_debut) + str_debut.length();
			int index2 = _definitions.indexOf("|#", index1);
			ret = _definitions.substring(index1, index2);
		}else{
			ret = "Erreur";
		}
		return ret;
	}

	/**
	 * Fills the solution table in row order after removing '|'. It reads table_fond_grille, so the
	 * givens must be loaded first; given cells store " " so only open cells take part in
	 * comparisons.
	 */
	public void ChargementTableGrilleSolution(){
		String tmp_grille_solution = grille_solution.replace("|","");
		int point_colonne = 0;
		int point_ligne = 0;
		for(int i=0; i<tmp_grille_solution.length(); i++){
			String tmp="";
			tmp=tmp + tmp_grille_solution.charAt(i);

			if (table_fond_grille[point_colonne][point_ligne].contentEquals(".") == true ){
				table_grille_solution[point_colonne][point_ligne] = tmp;
			}else{
				table_grille_solution[point_colonne][point_ligne] = " ";
			}

			point_colonne++;
			if(point_colonne>(nb_colonnes-1)){point_colonne=0;point_ligne++;}
		}

	}

	/**
	 * Reads the saved entries and sets status_grille; a saved value that is not exactly 90
	 * characters, including an empty one, is replaced by a blank template keeping '#' and '|' from
	 * the solution, for example nine groups of nine spaces each followed by '|'.
	 */
	public void ChargementTableGrilleUtilisateur(){

		
		grille_utilisateur = LectureFichier(ref_grille+".txt");
		if (grille_utilisateur.isEmpty()){
			status_grille = "vide";
		}else if (grille_utilisateur.contentEquals(grille_solution)){
			status_grille = "terminee";
		}else{
			status_grille = "encours";
		}

		
		int nb_carac_requits = nb_lignes * nb_colonnes + nb_lignes;
		if (grille_utilisateur.length() != nb_carac_requits){
			grille_utilisateur = "";
			for(int i=0; i<grille_solution.length(); i++){

				if ((grille_solution.charAt(i)=='#')||(grille_solution.charAt(i)=='|')){
					grille_utilisateur = grille_utilisateur + grille_solution.charAt(i);
				}else grille_utilisateur = grille_utilisateur + " ";
			}
		}

		String tmp_grille_utilisateur = grille_utilisateur.replace("|","");

		
		int point_colonne = 0;
		int point_ligne = 0;
		for(int i=0; i<tmp_grille_utilisateur.length(); i++){
			String tmp="";
			tmp=tmp + tmp_grille_utilisateur.charAt(i);

			table_grille_utilisateur[point_colonne][point_ligne] = tmp;

			point_colonne++;
			if(point_colonne>(nb_colonnes-1)){point_colonne=0;point_ligne++;}
		}

		
		// A missing draft file becomes a string of commas only; String.split drops trailing empty
		// fields, so that yields no fields and the loop leaves the "" that OnPaint put in every
		// cell. The same rule trims empty trailing cells from a saved draft.
		draft = LectureFichier(ref_grille+"_draft.txt");
		
		if (draft.isEmpty()){
			draft = "";
			for(int i=0; i<grille_solution.length(); i++){
				draft = draft +",";
			}
		}
		
		String[] temp_table_draft = draft.split(",");
		
		point_colonne = 0;
		point_ligne = 0;
		for(int i=0; i<temp_table_draft.length; i++){
			
			
			table_draft[point_colonne][point_ligne] = temp_table_draft[i];
			
			
			point_colonne++;
			if(point_colonne>(nb_colonnes-1)){point_colonne=0;point_ligne++;}
			
		}
	}

	/**
	 * Saves the user grid as rows of nine cells each ending in '|', reading table [column][row]
	 * with rows in the outer loop, and the marks as one comma-terminated field per cell. Each file
	 * is written only when its content changed; if either changed, both previous versions go to
	 * the undo history. The status file is rewritten and the key sound played on every call.
	 */
	private void EnregistrementGrilleUtilisateur(){

		boolean modification = false;
		
		String str_grille = "";
		for (int i=0; i<nb_lignes; i++){
			for (int j=0; j<nb_colonnes; j++){
				str_grille = str_grille + table_grille_utilisateur[j][i];
			}
			str_grille = str_grille + "|";
		}
		grille_utilisateur = str_grille;
		String ancienne_version_grille = LectureFichier(ref_grille+".txt");
		if(str_grille.contentEquals(ancienne_version_grille)==false) { 
			EcritureFichier(ref_grille+".txt", str_grille); modification = true;
		}
		

		String str_draft = "";
		for (int i=0; i<nb_lignes; i++){
			for (int j=0; j<nb_colonnes; j++){
				str_draft = str_draft + table_draft[j][i];
				str_draft = str_draft + ",";
			}
			
		}
		String ancienne_version_draft = LectureFichier(ref_grille+"_draft.txt");
		if(str_draft.contentEquals(ancienne_version_draft)==false) { 
			EcritureFichier(ref_grille+"_draft.txt", str_draft); modification = true;
		}
		if (modification == true) GestionHistorique(ancienne_version_grille, ancienne_version_draft);
		
		
		
		// Status compares the serialized grid with grille_solution as whole strings.
		if(grille_utilisateur.isEmpty()){
			status_grille = "vide";
		} else if (grille_utilisateur.contentEquals(grille_solution)){
			status_grille = "terminee";
		}else{
			status_grille = "encours";
		}
		EcritureFichier("status_"+ref_grille+".txt",status_grille);
		playSound(R.raw.bip); 
	}

	/**
	 * Paints the whole bitmap with the screen background color before anything else.
	 */
	private void DessinFond(Canvas canvas){
		Paint paint = new Paint();
		paint.setColor(Color.parseColor(couleur_fond_ecran));
		canvas.drawRect(0, 0, MainImageView_width, MainImageView_height, paint);
	}


	/**
	 * Records the grid origin and size, then draws every cell with integer cell sizes; 960 / 9
	 * gives 106-pixel cells, leaving 6 pixels unused at the right. Lines twice as thick then mark
	 * the outer frame and the edges after columns and rows 3 and 6, one cell segment at a time,
	 * through GetRectangleCase, which needs the cell sizes just set.
	 */
	private void DessinGrilleVide(String type,int pos_x, int pos_y, int nb_colonnes, int nb_lignes, int largeur_grille, int hauteur_grille, int eppaisseur_trait, int couleur_trait, int alpha_trait, int couleur_fond_cases, int alpha_fond_case, Canvas canvas ){
		grille_top = pos_y;
		grille_left = pos_x;
		grille_width = largeur_grille;
		grille_height = hauteur_grille;
		for(int col = 0; col < nb_colonnes; col++)
		{ 
			for(int lig = 0; lig < nb_lignes; lig++)
			{	

				DessinCaseVide (pos_x + (largeur_grille/nb_colonnes)*col, pos_y + (hauteur_grille/nb_lignes)*lig, largeur_grille/nb_colonnes, hauteur_grille/nb_lignes, eppaisseur_trait, couleur_trait, alpha_trait, couleur_fond_cases, alpha_fond_case, canvas);
			}
		}

		//Ajout des traits séparatifs (9x9 -> blocs de 3x3)
		for(int col = 1; col < nb_colonnes+1; col++)
		{ 
			for(int lig = 1; lig < nb_lignes+1; lig++)
			{	
				int dep_x = 0;
				int dep_y = 0;
				int fin_x = 0;
				int fin_y = 0;
				if(col==1){
					Rect rc = new Rect();
					rc = GetRectangleCase(col,lig);
					dep_x = rc.left;
					dep_y = rc.top;
					fin_x = rc.left;
					fin_y = rc.bottom;
					DessinTraiSurGrille(dep_x, dep_y, fin_x, fin_y, eppaisseur_trait*2,couleur_trait,alpha_trait,canvas);				
					}

				if(col==3){
					Rect rc = new Rect();
					rc = GetRectangleCase(col,lig);
					dep_x = rc.right;
					dep_y = rc.top;
					fin_x = rc.right;
					fin_y = rc.bottom;
					DessinTraiSurGrille(dep_x, dep_y, fin_x, fin_y, eppaisseur_trait*2,couleur_trait,alpha_trait,canvas);				
					}
				
				if(col==6){
					Rect rc = new Rect();
					rc = GetRectangleCase(col,lig);
					dep_x = rc.right;
					dep_y = rc.top;
					fin_x = rc.right;
					fin_y = rc.bottom;
					DessinTraiSurGrille(dep_x, dep_y, fin_x, fin_y, eppaisseur_trait*2,couleur_trait,alpha_trait,canvas);				
					}
				
				if(col==9){
					Rect rc = new Rect();
					rc = GetRectangleCase(col,lig);
					dep_x = rc.right;
					dep_y = rc.top;
					fin_x = rc.right;
					fin_y = rc.bottom;
					DessinTraiSurGrille(dep_x, dep_y, fin_x, fin_y, eppaisseur_trait*2,couleur_trait,alpha_trait,canvas);				
					}
				
				if(lig==1){
					Rect rc = new Rect();
					rc = GetRectangleCase(col,lig);
					dep_x = rc.left;
					dep_y = rc.top;
					fin_x = rc.right;
					fin_y = rc.top;
					DessinTraiSurGrille(dep_x, dep_y, fin_x, fin_y, eppaisseur_trait*2,couleur_trait,alpha_trait,canvas);				
					}
				
				if(lig==3){
					Rect rc = new Rect();
					rc = GetRectangleCase(col,lig);
					dep_x = rc.left;
					dep_y = rc.bottom;
					fin_x = rc.right;
					fin_y = rc.bottom;
					DessinTraiSurGrille(dep_x, dep_y, fin_x, fin_y, eppaisseur_trait*2,couleur_trait,alpha_trait,canvas);				
					}
				
				if(lig==6){
					Rect rc = new Rect();
					rc = GetRectangleCase(col,lig);
					dep_x = rc.left;
					dep_y = rc.bottom;
					fin_x = rc.right;
					fin_y = rc.bottom;
					DessinTraiSurGrille(dep_x, dep_y, fin_x, fin_y, eppaisseur_trait*2,couleur_trait,alpha_trait,canvas);				
					}
				
				if(lig==9){
					Rect rc = new Rect();
					rc = GetRectangleCase(col,lig);
					dep_x = rc.left;
					dep_y = rc.bottom;
					fin_x = rc.right;
					fin_y = rc.bottom;
					DessinTraiSurGrille(dep_x, dep_y, fin_x, fin_y, eppaisseur_trait*2,couleur_trait,alpha_trait,canvas);				
					}
				
			}
		}
	}



	/**
	 * Besides drawing, sets hauteur_cases, largeur_cases and epaisseur_trait_grille, so any redraw
	 * refreshes the geometry the rest of the class reads; then fills the cell and draws its four
	 * borders.
	 */
	private void DessinCaseVide(int pos_x, int pos_y, int largeur_case, int hauteur_case, int eppaisseur_trait, int couleur_trait, int alpha_trait, int couleur_fond_cases, int alpha_fond_case, Canvas canvas  ){
		hauteur_cases = hauteur_case;
		largeur_cases = largeur_case;
		epaisseur_trait_grille = hauteur_cases / rapport_epaisseur_trait_grille;
		DessinRect(pos_x, pos_y, pos_x+largeur_case, pos_y+hauteur_case, couleur_fond_cases, alpha_fond_case, canvas);
		DessinTraitSimple(pos_x, pos_y, pos_x+largeur_case, pos_y, eppaisseur_trait, couleur_trait, alpha_trait, canvas);
		DessinTraitSimple(pos_x+largeur_case, pos_y, pos_x+largeur_case, pos_y+hauteur_case, eppaisseur_trait, couleur_trait, alpha_trait, canvas);
		DessinTraitSimple(pos_x+largeur_case, pos_y+hauteur_case, pos_x, pos_y+hauteur_case, eppaisseur_trait, couleur_trait, alpha_trait, canvas);
		DessinTraitSimple(pos_x, pos_y+hauteur_case, pos_x, pos_y, eppaisseur_trait, couleur_trait, alpha_trait, canvas);
	}

	/**
	 * Draws pencil marks at a third of the cell height, centered; up to four marks fit on one
	 * line, and more are split into the first four and the rest on two lines, e.g. "12345" becomes
	 * "1234" over "5". Single-line example with a 90-pixel cell: size 30, baseline at top + 30 +
	 * 30 - 3 = top + 57.
	 */
	private void DessinTexteDansCaseDraft(String txt, int _colonne, int _ligne, int couleur_lettre, int alpha_lettre, Canvas canvas ){
		String txt1 = "";
		String txt2 = "";
		boolean deux_lignes = false;
		if(txt.length()>4){
			deux_lignes = true;
			for(int i=0; i<txt.length(); i++){
				if(i<4){
				txt1= txt1+txt.charAt(i);
				}else{
					txt2= txt2+txt.charAt(i);
				}	
			}
			
		}
		
		int colonne = _colonne - 1;
		int ligne = _ligne - 1;
		int top_case = grille_top + (ligne * hauteur_cases);
		int left_case = grille_left + (colonne * largeur_cases);
		int width = 0;
				
		int taille_carac = hauteur_cases / 3;
		
		TextPaint textPaint = new TextPaint();
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(taille_carac);
		textPaint.setColor(couleur_lettre);
		textPaint.setAlpha(alpha_lettre);
		
		int left_lettre = 0;
		int top_lettre = 0;
		
		width = (int) textPaint.measureText(txt); 
		left_lettre = left_case + (largeur_cases - width)/2;	
		top_lettre = top_case + taille_carac + (hauteur_cases - taille_carac) / 2;
		top_lettre = top_lettre - taille_carac/8;
		
		if (deux_lignes == false){
			canvas.drawText(txt, left_lettre, top_lettre, textPaint);
		}else{
			// Two-line example with a 90-pixel cell: margin (90 - 60) / 2 = 15, baselines at top +
			// 45 and top + 75.
			int margetop = (hauteur_cases - taille_carac*2) / 2;
			
			width = (int) textPaint.measureText(txt1); 
			left_lettre = left_case + (largeur_cases - width)/2;	
			top_lettre = top_case + taille_carac  + margetop;
			
			canvas.drawText(txt1, left_lettre, top_lettre, textPaint);
			
			width = (int) textPaint.measureText(txt2); 
			left_lettre = left_case + (largeur_cases - width)/2;	
			top_lettre = top_case + (taille_carac * 2)  + margetop;
			
			canvas.drawText(txt2, left_lettre, top_lettre, textPaint);
		}
	}
	
	/**
	 * Draws an entry at two-thirds of the cell height, centered by measured width; with a 90-pixel
	 * cell the size is 60 and the baseline sits at top + 60 + 15 - 7 = top + 68.
	 */
	private void DessinLettreDansCase(String lettre,int _colonne, int _ligne, int couleur_lettre, int alpha_lettre, Canvas canvas  ){
		int colonne = _colonne - 1;
		int ligne = _ligne - 1;

		int top_case = grille_top + (ligne * hauteur_cases);
		int left_case = grille_left + (colonne * largeur_cases);

		int taille_carac = (hauteur_cases / 3) * 2;
		TextPaint textPaint = new TextPaint();
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(taille_carac);
		textPaint.setColor(couleur_lettre);
		textPaint.setAlpha(alpha_lettre);
		
		int width = (int) textPaint.measureText(lettre); 

		int left_lettre = left_case + (largeur_cases - width)/2;	
		int top_lettre = top_case + taille_carac + (hauteur_cases - taille_carac) / 2;

		top_lettre = top_lettre - taille_carac/8;

		canvas.drawText(lettre, left_lettre, top_lettre, textPaint);


	}

	/**
	 * Overload taking the four edges instead of a Rect.
	 */
	private void DessinTexteDansRectangle(String _text, int left, int top, int right, int bottom, int nb_lignes_maxi, int couleur_lettre, int alpha_lettre, Canvas canvas, int reduction_taille_texte){
		Rect rec = new Rect();
		rec.top=top;
		rec.left=left;
		rec.right=right;
		rec.bottom=bottom;
		DessinTexteDansRectangle(_text, rec, nb_lignes_maxi, couleur_lettre, alpha_lettre, canvas, reduction_taille_texte);
	}

	/**
	 * Wraps words into the rectangle with a margin of 10 percent of a cell on each side and a text
	 * size of a third of the cell height. A word is appended while the current last line is
	 * narrower than the inner width; otherwise the last space becomes a line break first. Lines
	 * are centered horizontally.
	 */
	private void DessinTexteDansRectangle(String _text, Rect _r, int nb_lignes_maxi, int couleur_lettre, int alpha_lettre, Canvas canvas, int reduction_taille_texte){

		// Works on a copy, so the margins do not change the caller's Rect.
		Rect r = new Rect();
		r.left = _r.left;
		r.top = _r.top;
		r.right = _r.right;
		r.bottom = _r.bottom;

		int pourcent_marge_interieure = 10;
		if(pourcent_marge_interieure<1) pourcent_marge_interieure=1;
		r.left=r.left+Pourcent(pourcent_marge_interieure,largeur_cases);
		r.top=r.top+Pourcent(pourcent_marge_interieure,hauteur_cases);
		r.right=r.right-Pourcent(pourcent_marge_interieure,largeur_cases);
		r.bottom=r.bottom-Pourcent(pourcent_marge_interieure,hauteur_cases);

		int texte_size = hauteur_cases / 3;
		TextPaint textPaint = new TextPaint();
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(texte_size);
		textPaint.setTextAlign(Align.CENTER);
		textPaint.setColor(couleur_lettre);
		textPaint.setAlpha(alpha_lettre);

		// The trailing " \n" adds one last token, so the real last word also goes through the
		// width check.
		String text = _text + " \n"; 
		String [] tb_def = text.split(" ");
		int nb_mots =  tb_def.length;
		String def = "";
		for (int i=0; i<nb_mots;i++){
			String[] tb_temp = def.split("\n");
			int length = tb_temp.length;
			String derniere_ligne = tb_temp[tb_temp.length-1];

			TextPaint textPaint2 = new TextPaint();
			textPaint2.setAntiAlias(true);
			textPaint2.setTextSize(texte_size);
			textPaint2.setTextAlign(Align.CENTER);
			int text_width = (int) textPaint2.measureText(derniere_ligne);

			if(text_width < r.width()){
				def = def + " ";
				def = def + tb_def[i];
			}else{
				int index = def.lastIndexOf(" ");
				def = ReplaceChartAtIndex(def,index,"\n");
				def = def + " ";
				def = def + tb_def[i];
			}
		}
		// Removes the leading space added before the first word.
		def = SupprimerChartAtIndex(def, 0);
		int x = r.left;
		int y = r.top + (int)textPaint.getTextSize()/2 ;

		int nb_ligne = 0;
		for (@SuppressWarnings("unused") String line: def.split("\n")) {
			nb_ligne++;
		}

		// Too many lines makes the method call itself in red with reduction_taille_texte + 1; the
		// counter stops the recursion after four retries.
		if (nb_ligne > nb_lignes_maxi && reduction_taille_texte < 4){
			DessinTexteDansRectangle(_text, _r, nb_lignes_maxi, Color.RED, alpha_lettre, canvas, reduction_taille_texte + 1);
		}else{
			int nb_ligne_pour_pseudo_centarge_vertical = 0;
			for (@SuppressWarnings("unused") String line: def.split("\n")) {
				nb_ligne_pour_pseudo_centarge_vertical++;
			}
			// Leading blank lines give rough vertical centering: with a limit of 5, one line gets
			// three blanks, two lines get two and three lines get one; with a limit of 3, one line
			// gets one.
			if (nb_ligne_pour_pseudo_centarge_vertical == 1 && nb_lignes_maxi == 3){def = "\n" + def;}
			if (nb_ligne_pour_pseudo_centarge_vertical == 1 && nb_lignes_maxi == 5){def = "\n\n\n" + def;}
			if (nb_ligne_pour_pseudo_centarge_vertical == 2 && nb_lignes_maxi == 5){def = "\n\n" + def;}
			if (nb_ligne_pour_pseudo_centarge_vertical == 3 && nb_lignes_maxi == 5){def = "\n" + def;}
			for (String line: def.split("\n")) {
				int i = (int) textPaint.measureText(line);
				int decalage = r.width() / 2;
				canvas.drawText(line, x + decalage, y, textPaint);
				// Lines are spaced at 90 percent of the text size.
				y += Pourcent(90, (int)textPaint.getTextSize());
				nb_ligne++;
			}
		}



	}

	/**
	 * Returns the pixel rectangle of a 1-based cell: column 3, row 2 with 100-pixel cells and
	 * origin (0,0) gives left 200, top 100, right 300, bottom 200. Passing (0,0) yields the square
	 * just above and left of the grid.
	 */
	private Rect GetRectangleCase(int _colonne, int _ligne){

		int colonne = _colonne - 1;
		int ligne = _ligne - 1;

		int top_case = grille_top + (ligne * hauteur_cases);
		int left_case = grille_left + (colonne * largeur_cases);

		Rect rc = new Rect();
		rc.top = top_case;
		rc.left = left_case;
		rc.bottom = hauteur_cases + top_case;
		rc.right = largeur_cases + left_case;
		return rc;
	}

	/**
	 * Fills a rectangle; alpha is set after the color, so it replaces the color's own alpha.
	 */
	private void DessinRect(int left, int top, int right, int bottom, int couleur, int alpha, Canvas canvas ){
		Paint paint = new Paint();
		paint.setColor(couleur);
		paint.setAlpha(alpha);
		float fl_left=left;
		float fl_top=top;
		float fl_right=right;
		float fl_bottom=bottom;
		canvas.drawRect(fl_left, fl_top, fl_right, fl_bottom, paint);
	}


	/**
	 * Draws a filled circle centered in the given box.
	 */
	private void DessinRond(int left, int top, int right, int bottom, int rayon, int couleur, int alpha, Canvas canvas ){
		Paint paint = new Paint();
		paint.setColor(couleur);
		paint.setAlpha(alpha);
		float fl_left=left;
		float fl_top=top;
		float fl_right=right;
		float fl_bottom=bottom;
		canvas.drawCircle((left + right) / 2, (top + bottom) / 2, rayon, paint);
	}

	/**
	 * Straight line with square caps, so adjoining borders meet without gaps at the corners.
	 */
	private void DessinTraitSimple(int departx, int departy, int finx, int finy, int epaisseur, int couleur_trait, int alpha_trait, Canvas canvas){
		Paint paint = new Paint();
		paint.setColor(couleur_trait);
		paint.setAlpha(alpha_trait);
		paint.setStrokeWidth(epaisseur);
		paint.setStrokeCap(Paint.Cap.SQUARE);
		float fl_departx = departx;
		float fl_departy = departy;
		float fl_finx = finx;
		float fl_finy = finy;
		canvas.drawLine(fl_departx, fl_departy, fl_finx, fl_finy, paint);
	}

	/**
	 * Anti-aliased line with round caps, used for the thicker block separators.
	 */
	private void DessinTraiSurGrille(int _departx, int _departy, int _finx, int _finy, int epaisseur, int couleur, int alpha, Canvas canvas){
		Paint paint = new Paint (Paint.ANTI_ALIAS_FLAG);
		paint.setColor(couleur);
		paint.setAlpha(alpha);
		paint.setStrokeWidth(epaisseur);
		paint.setStrokeCap(Paint.Cap.ROUND);
		float departx = _departx+0;
		float departy = _departy+0;
		float arriveex = _finx+0;
		float arriveey = _finy+0;
		canvas.drawLine(departx, departy, arriveex, arriveey, paint);
	}

	/**
	 * Draws the cached illustration file of this grid, resized to the given size and offset by the
	 * grid origin. When the file is missing or cannot be decoded or resized, the R.drawable.wait
	 * image is drawn instead, and any failure there is swallowed.
	 */
	private void DessinBitmapIllustration(int pos_x, int pos_y, int width, int height, int alpha, Canvas canvas){
		
		Paint paint = new Paint();
		paint.setAlpha(alpha);

		File dir = this.getDir("fichiers_utilisateur", Context.MODE_PRIVATE);

		File filetest = new File(dir.getAbsolutePath() + File.separator + "cache_document_illustration_"+ref_grille+".tmp");

		if (filetest.exists()){

			try {
				Bitmap bitmapfond = BitmapFactory.decodeFile(dir.getAbsolutePath() + File.separator + "cache_document_illustration_"+ref_grille+".tmp");
				bitmapfond = getResizedBitmap(bitmapfond, width, height); //Mofication de la taille du bitmap - delicat 
				canvas.drawBitmap(bitmapfond, grille_left + pos_x , grille_top + pos_y, paint); 
			} catch (Exception e) {
				try {
					Bitmap bitmapfond = BitmapFactory.decodeResource(getResources(), R.drawable.wait);
					bitmapfond = getResizedBitmap(bitmapfond, width, height); //Mofication de la taille du bitmap - delicat 
					canvas.drawBitmap(bitmapfond, grille_left + pos_x , grille_top + pos_y, paint); 
				} catch (Exception e1) {
				}
			}
		}else{
			
			try {
				Bitmap bitmapfond = BitmapFactory.decodeResource(getResources(), R.drawable.wait);
				bitmapfond = getResizedBitmap(bitmapfond, width, height); //Mofication de la taille du bitmap - delicat 
				canvas.drawBitmap(bitmapfond, grille_left + pos_x , grille_top + pos_y, paint); 
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Scales with a matrix to the requested width and height, one pixel shorter when the target is
	 * square; 600 by 600 to 300 by 300 scales by 0.5 and 299 / 600. The source bitmap is recycled,
	 * so callers must use only the returned one.
	 */
	public Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) {
		
		DisplayMetrics metrics = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(metrics);
	    int w_ecran = metrics.widthPixels;
	    int h_ecran = metrics.heightPixels;
	    int screen_area = w_ecran * h_ecran;
		
	    int new_area = newWidth * newHeight;
	    
	    int adjusted_height = newHeight;
	    
	    if (adjusted_height == newWidth){
	    	//Une image carrée est redimensionnée avec un pixel de hauteur en moins
	    	adjusted_height = adjusted_height -1; 
	    }
	    
		int width = bm.getWidth();
		int height = bm.getHeight();
		float flnewWidth = newWidth;
		float flnewHeight = adjusted_height;
		float flwidth = width;
		float flheight = height;
		float scaleWidth = ((float) flnewWidth) / flwidth;
		float scaleHeight = ((float) flnewHeight) / flheight;
		// CREATE A MATRIX FOR THE MANIPULATION
		Matrix matrix = new Matrix();
		// RESIZE THE BIT MAP
		matrix.postScale(scaleWidth, scaleHeight);

		// "RECREATE" THE NEW BITMAP
		Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height,
				matrix, false);
		bm.recycle();
		return resizedBitmap;
	}
	
	
	
	/**
	 * Maps a tap in bitmap coordinates to a 1-based cell: subtract the grid origin, divide by the
	 * cell size, then round(value + 0.5), which equals floor(value) + 1. With 100-pixel cells x =
	 * 250 gives column 3 and x = 199 gives column 2. Taps outside the grid clear the selection;
	 * taps on givens clear it and redraw.
	 */
	private void OnClickmainImageView (View v, MotionEvent event) {

		float x_fond = event.getX();
		float y_fond = event.getY();

		float x_grille = x_fond - grille_left;
		float y_grille = y_fond - grille_top; 
		float num_colonne = x_grille / largeur_cases;
		float num_ligne = y_grille / hauteur_cases;

		int int_num_colonne = (int)Math.round(num_colonne + 0.5);
		int int_num_ligne = (int)Math.round(num_ligne + 0.5);

		if (int_num_colonne < 1){int_num_colonne = 0; int_num_ligne = 0;}
		if (int_num_ligne < 1){int_num_colonne = 0; int_num_ligne = 0;}
		if (int_num_colonne > nb_colonnes){int_num_colonne = 0; int_num_ligne = 0;}
		if (int_num_ligne > nb_lignes){int_num_colonne = 0; int_num_ligne = 0;}

		if (int_num_colonne == 0 || int_num_ligne == 0){
			pointeur_case_x = 0;
			pointeur_case_y = 0;
		}else{

			if (table_fond_grille[int_num_colonne-1][int_num_ligne-1].contentEquals(".")) {
				OnClickCaseLettre (int_num_colonne, int_num_ligne);
			}else{
				pointeur_case_x = 0;
				pointeur_case_y = 0;
				OnPaint();
			}
		}
	}


	/**
	 * True for cells inside the grid marked '#' in the solution table.
	 */
	public boolean IsCaseDefinition(int colonne, int ligne){
		boolean ret = false;
		if (colonne > 0 && ligne > 0 && colonne <= nb_colonnes && ligne <= nb_lignes)
		{
			if (LectureCaseGrilleSolution(colonne,ligne).contentEquals("#")) 
			{
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * True for cells inside the grid not marked '#'; given cells hold " " in the solution table,
	 * so they count as letter cells here.
	 */
	public boolean IsCaseLettre(int colonne, int ligne){
		boolean ret = false;
		if (colonne > 0 && ligne > 0 && colonne <= nb_colonnes && ligne <= nb_lignes)
		{
			if (!LectureCaseGrilleSolution(colonne,ligne).contentEquals("#")) 
			{
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * Toggles the enlarged view of one cell. Entering multiplies grid size and thickness by the
	 * factor, redraws once so the enlarged cell size is known, then shifts the origin so the
	 * tapped cell sits at the top-left: 120-pixel cells with factor 4 become 480 pixels, and
	 * column 3 gives left -960. ScrollGrille(0,0) then redraws with the shifted origin, and a
	 * timer may restore the view.
	 */
	public void OnClickCaseDefinition (int colonne, int ligne){
		
		if (IsCaseIllustree(colonne, ligne) == false){ 
		
		memo_colonne_derniere_case_def_cliquee = colonne;
		memo_ligne_derniere_case_def_cliquee = ligne;

		int _facteur_agrandissement_mode_affichage_case_def = facteur_agrandissement_mode_affichage_case_def;
		if (pc_zoom == 200){_facteur_agrandissement_mode_affichage_case_def = _facteur_agrandissement_mode_affichage_case_def / 2;}


		if(mode_affichage_case_def==false){
			mode_affichage_case_def = true;
			memo_grille_width = grille_width;
			memo_grille_height = grille_height;
			grille_width = grille_width * _facteur_agrandissement_mode_affichage_case_def;
			grille_height = grille_height * _facteur_agrandissement_mode_affichage_case_def;

			memo_epaisseur_trait_grille = epaisseur_trait_grille; 
			epaisseur_trait_grille = epaisseur_trait_grille * _facteur_agrandissement_mode_affichage_case_def;

			DessinMainImageView ();

			memo_grille_left = grille_left;
			memo_grille_top = grille_top;
			grille_left = -largeur_cases * (colonne -1);
			grille_top = -hauteur_cases * (ligne -1);

			memo_scroll_x = scroll_grille_X;
			memo_scroll_y = scroll_grille_Y;

			ScrollGrille(0,0);

			if (retour_auto_case_def){StartTimer2 (ConvertStringToInt(tempo_retour_affichage_def), 0);}

		}else{
			// Leaving restores size and thickness, redraws to get the normal cell size, then
			// restores the origin and the previous scroll; OnTimer2 repeats these same steps.
			mode_affichage_case_def = false;

			grille_width = memo_grille_width;
			memo_grille_width = 99999;
			grille_height = memo_grille_height;
			memo_grille_height = 99999;

			epaisseur_trait_grille = memo_epaisseur_trait_grille;
			memo_epaisseur_trait_grille = 99999;

			DessinMainImageView ();

			grille_left = memo_grille_left;
			memo_grille_left = 99999;
			grille_top = memo_grille_top;
			memo_grille_top = 99999;

			ScrollGrille(memo_scroll_x, memo_scroll_y);

			memo_scroll_x = 99999;
			memo_scroll_y = 99999;
		}

		pointeur_case_x = 0;
		pointeur_case_y = 0;
		
		}
		
	}

	/**
	 * While a cell is enlarged, any tap on an open cell only leaves that view. On a locked grid
	 * the tap does nothing; otherwise the cell is selected and redrawn without reloading the
	 * files.
	 */
	public void OnClickCaseLettre (int colonne, int ligne){

		if (mode_affichage_case_def == true ){
			OnClickCaseDefinition (0,0);  
		}else{
			if(grille_verrouillee){
			}
			else {
				pointeur_case_x = colonne; pointeur_case_y = ligne;
				DessinMainImageView ();
				
			}}	
	}

	public void PassageAutoLigneColonne() {
		deplac_pointeur_clavier="lettre";
	}
	
	/**
	 * Asks the input method to show the soft keyboard for whatever view currently has focus in the
	 * given activity.
	 */
	public static void showKeyBoard(Activity activity) {
	    InputMethodManager imm =(InputMethodManager) activity
	            .getSystemService(Context.INPUT_METHOD_SERVICE);
	    imm.showSoftInput(activity.getCurrentFocus(), InputMethodManager.SHOW_FORCED);
	}

	/**
	 * Accessors convert 1-based cell numbers to 0-based table indexes; writing a cell also redraws
	 * the bitmap.
	 */
	private String LectureCaseGrilleUtilisateur(int colonne, int ligne){
		return table_grille_utilisateur[colonne-1][ligne-1];
	}

	private void EcritureCaseGrilleUtilistauer(int colonne, int ligne, String lettre){
		table_grille_utilisateur[colonne-1][ligne-1] = lettre;
		DessinMainImageView();
	}

	private String LectureCaseGrilleSolution(int colonne, int ligne){
		return table_grille_solution[colonne-1][ligne-1];
	}

	/**
	 * Stores the target and redraws; DessinMainImageView applies it after the new bitmap is sized.
	 */
	private void ScrollGrille (int x,int y) {
		scroll_grille_X_To = x; 
		scroll_grille_Y_To = y; 
		DessinMainImageView();
		OnScrollGrille();
	}

	/**
	 * Defers the scroll by 10 ms through StartTimer1, for use right after the layout is inflated
	 * again.
	 */
	private void ScrollGrilleRetarde (int x,int y) {
		requete_scroll_x = x;
		requete_scroll_y = y;
		StartTimer1 (10, 0); 
	}

	/**
	 * Doubles the bitmap width in portrait and the grid share in landscape, then redraws; repeated
	 * presses stay at 200.
	 */
	private void ZoomPlus () {
		pc_zoom = 200;
		DessinMainImageView();
	}

	/**
	 * Returns to 100 and to the top-left, since the old offsets belong to the larger bitmap; at
	 * 100 it does nothing.
	 */
	private void ZoomMoins () {
		if (pc_zoom > 100) {
			pc_zoom = 100;
			ScrollGrille (0,0);}

	}

	/**
	 * Integer percentage that multiplies first: Pourcent(50, 9) = 450 / 100 = 4.
	 */
	private int Pourcent(int pourcent, int value) {
		int ret = value * pourcent;
		ret = ret / 100;
		return ret;
	}


	/**
	 * Plain dialog whose one OK button only closes it.
	 */
	public void MessageBox(String message, String titre) {
		new AlertDialog.Builder(this)
		.setTitle(titre)
		.setMessage(message)
		.setPositiveButton("OK", new  DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int which) { 
			}
		})
		.show();
	}

	/**
	 * Shows a centered long toast with yellow text when info_bulles_aide.ini holds "oui", or
	 * always when force is true.
	 */
	private void InfoBulle(String message, boolean force){
		String info_bulles_aide = LectureFichier("info_bulles_aide.ini");

		if(info_bulles_aide.contentEquals("oui") || force){
			Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			TextView tv = (TextView) toast.getView().findViewById(android.R.id.message);
			tv.setTextColor(Color.YELLOW);
			toast.show();} 
	}



	/**
	 * Copies the string with the character at index replaced; an index outside the string, such as
	 * -1 from lastIndexOf, returns an unchanged copy.
	 */
	private String ReplaceChartAtIndex( String txt, int index, String caractere){ 
		String ret = "";
		for(int i=0;i<txt.length();i++){
			if(i!=index){
				ret= ret + txt.charAt(i);
			}else{
				ret = ret + caractere;
			}
		}
		return ret;
	}

	/**
	 * Copies the string without the character at index; an index outside the string returns an
	 * unchanged copy.
	 */
	private String SupprimerChartAtIndex( String txt, int index){ 
		String ret = "";
		for(int i=0;i<txt.length();i++){
			if(i!=index){
				ret= ret + txt.charAt(i);
			}
		}
		return ret;
	}



	/**
	 * Parses the grid document: '$' becomes '#', '£' becomes a line break, a final line break is
	 * ensured and the lines are split for LectureValeurGrille. grille_doc must be non-empty
	 * because its last character is read. "special", "fond_grille" and "grille" are then read in
	 * that order, since the solution loader needs the givens table.
	 */
	private void ChargementGrille(){

		grille_brute = grille_doc;
		grille_brute = grille_doc.replace("$", "#");
		grille_brute = grille_brute.replace("£", "\n");
		if (!grille_brute.endsWith("\n")) {grille_brute = grille_brute + "\n";}
		table_grille_brute = grille_brute.split("\n");


		nb_colonnes = 9;
		nb_lignes = 9;

		
		
		type_grille_special = LectureValeurGrille("special");
		if (type_grille_special.contentEquals("lettres")){
			ch1butC1.setText("A");
			ch1butC2.setText("B");
			ch1butC3.setText("C");
			ch1butC4.setText("D");
			ch1butC5.setText("E");
			ch1butC6.setText("F");
			ch1butC7.setText("G");
			ch1butC8.setText("H");
			ch1butC9.setText("I");
			
			ch1butCD.setText("ABC");
		}
		
		fond_grille = LectureValeurGrille("fond_grille");
		ChargementTableFond();
		
		grille_solution = LectureValeurGrille("grille");
		ChargementTableGrilleSolution();
	}

	/**
	 * Fills the givens table in row order after removing '|', moving to the next row after
	 * nb_colonnes characters.
	 */
	public void ChargementTableFond(){
		String tmp_fond_grille = fond_grille.replace("|","");
		int point_colonne = 0;
		int point_ligne = 0;
		for(int i=0; i<tmp_fond_grille.length(); i++){
			String tmp="";
			tmp=tmp + tmp_fond_grille.charAt(i);

			table_fond_grille[point_colonne][point_ligne] = tmp;

			point_colonne++;
			if(point_colonne>(nb_colonnes-1)){point_colonne=0;point_ligne++;}
		}
	}
	
	
	/**
	 * Downloads the illustration when forced, or when the cached copy is at least
	 * duree_validite_cache.ini minutes old, and only with a network. Saved at minute 1000, now
	 * 1030, validity 60 gives age 30, so the cache is kept; a missing validity file means 0, so
	 * every call downloads.
	 */
	private void ChargementIllustration(boolean no_cache){
			if(no_cache){
				if (ConnexionOK()){
					new DownloadDocument().execute(illustration_chem);}
			}else{
				String str_time_cache = LectureFichier("time_save_cache_document_illustration_"+ref_grille+".txt");
				int int_time_cache = 0;
				if(str_time_cache.isEmpty()==false){int_time_cache = Integer.parseInt(str_time_cache);}
				int age_cache = GetTimeNowMinutes() - int_time_cache;
				
				String str_param_age_cache = LectureFichier("duree_validite_cache.ini");
				int int_param_age_cache = 0;
				if(str_param_age_cache.isEmpty()==false){int_param_age_cache = Integer.parseInt(str_param_age_cache);}
				
				if (age_cache >= int_param_age_cache){
					if (ConnexionOK()){
						new DownloadDocument().execute(illustration_chem);}
				}
			}
		
	}
	
	
	/**
	 * Downloads one URL into the grid's illustration cache file on a background thread, then
	 * redraws and records the save time on the UI thread.
	 */
	class DownloadDocument extends AsyncTask<String, String, String> {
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
				// this will be useful so that you can show a tipical 0-100% progress bar
				int lenghtOfFile = conection.getContentLength();
				
				// download the file
				input = new BufferedInputStream(url.openStream(), 8192);
				File dir = GrilleSudoku.this.getDir("fichiers_utilisateur", Context.MODE_PRIVATE);
				// Output stream
				output = new FileOutputStream (dir.getAbsolutePath() + File.separator + "cache_document_illustration_"+ref_grille+".tmp");

				// Copies in 1024-byte chunks and publishes progress as a percentage of the
				// reported content length.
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
				return f_url[0];
			} catch (Exception e) {
				// Any failure is only logged; onPostExecute still redraws but stamps no cache
				// time.
				Log.e("Error: ", String.valueOf(e.getMessage()));
			} finally {
				try { if (output != null) output.close(); } catch (IOException e) { }
				try { if (input != null) input.close(); } catch (IOException e) { }
			}

			return null;
		}
		@Override
		protected void onPostExecute(String file_url) {
			
			File dir = GrilleSudoku.this.getDir("fichiers_utilisateur", Context.MODE_PRIVATE);
			String s = dir.getAbsolutePath() + File.separator + "cache_document_illustration_"+ref_grille+".tmp";
			DessinMainImageView();
			if (file_url != null) {
				EcritureFichier("time_save_cache_document_illustration_"+ref_grille+".txt",String.valueOf(GetTimeNowMinutes()));
			}
		}

	}

	/**
	 * True when any network reported by the connectivity service is in the CONNECTED state.
	 */
	public boolean ConnexionOK(){
		Context context = getApplicationContext(); 
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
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
	 * Returns the value of the first line whose text before its first '=' equals the name exactly,
	 * so looking up "grille" skips a "fond_grille=" line even though it contains "grille=". A
	 * missing name gives "".
	 */
	private String LectureValeurGrille (String nm_valeur){


		String ligne ="";
		String temp = "";
		int nb_lignes = table_grille_brute.length;
		for(int i=0;i<nb_lignes; i++){
			if(table_grille_brute[i].contains(nm_valeur+"=")){
				int index = table_grille_brute[i].indexOf("=");
				temp = table_grille_brute[i].substring(0,index);
				if (nm_valeur.contentEquals(temp)){
					ligne = table_grille_brute[i];
					break;
				}
			}
		}
		// Every "name=" occurrence in the line is removed, not only the leading one.
		ligne = ligne.replace(nm_valeur+"=", "");

		return ligne;
	}
	
	/**
	 * Plays a raw resource unless sons.ini holds "non", so a missing file plays as the sons field
	 * defaults; playback errors are ignored.
	 */
	private void playSound(int resId) {
		String sons = LectureFichier("sons.ini");
		if (!sons.contentEquals("non")){
			try{
				if (mPlayer!= null) {
					mPlayer.stop();
					mPlayer.release();
					mPlayer= null;
				}
				mPlayer= MediaPlayer.create(this, resId);
				mPlayer.start();
			}catch(Exception e){}
		}
	}

	/**
	 * Created on the main thread with the activity, so runnables posted to it run on the UI
	 * thread; Timer callbacks run on their own thread and post here before touching views.
	 */
	final Handler handlerTimer1 = new Handler(); 
	/**
	 * One-shot when time_repet is 0, otherwise repeating; each call creates its own Timer, which a
	 * one-shot call ends once it has run.
	 */
	public void StartTimer1(long time_initial, long time_repet){
		final Timer myTimer = new Timer(); 
		if (time_repet == 0){
			myTimer.schedule(new TimerTask() {
				public void run() {
					OnTimer1();
					myTimer.cancel();
				}                             
			}, time_initial);
		}else{
			myTimer.schedule(new TimerTask() {
				public void run() {
					OnTimer1();
				}                             
			}, time_initial, time_repet);

		}
	}
	/**
	 * Applies the stored scroll request and shows the image that AffichageClavier hid.
	 */
	private void OnTimer1() {
		handlerTimer1.post(new Runnable() { public void run() {
			ScrollGrille(requete_scroll_x,requete_scroll_y);
			mainImageView.setVisibility (View.VISIBLE);
		}});
	}
	
	
	final Handler handlerTimer2 = new Handler(); 
	/**
	 * Same scheduling as StartTimer1, but the callback is OnTimer2.
	 */
	public void StartTimer2(long time_initial, long time_repet){
		final Timer myTimer = new Timer(); 
		if (time_repet == 0){
			myTimer.schedule(new TimerTask() {
				public void run() {
					OnTimer2();
					myTimer.cancel();
				}                             
			}, time_initial);
		}else{
			myTimer.schedule(new TimerTask() {
				public void run() {
					OnTimer2();
				}                             
			}, time_initial, time_repet);

		}
	}
	/**
	 * Shrinks an enlarged cell back after the delay, and does nothing if the player already left
	 * that view.
	 */
	private void OnTimer2() {
		handlerTimer2.post(new Runnable() { public void run() {
			
			if(mode_affichage_case_def==true){
				mode_affichage_case_def = false;

				grille_width = memo_grille_width;
				memo_grille_width = 99999;
				grille_height = memo_grille_height;
				memo_grille_height = 99999;

				epaisseur_trait_grille = memo_epaisseur_trait_grille;
				memo_epaisseur_trait_grille = 99999;

				DessinMainImageView ();

				grille_left = memo_grille_left;
				memo_grille_left = 99999;
				grille_top = memo_grille_top;
				memo_grille_top = 99999;

				ScrollGrille(memo_scroll_x, memo_scroll_y);

				memo_scroll_x = 99999;
				memo_scroll_y = 99999;
			}
		}});
	}
	
	

	
	/**
	 * Creates or overwrites a file in the app-private directory "fichiers_utilisateur" with the
	 * given text, using the platform default charset; errors are only printed.
	 */
	private void EcritureFichier(String nomFichier, String monText){
		BufferedWriter writer = null; 
		try {
			File dir = GrilleSudoku.this.getDir("fichiers_utilisateur", Context.MODE_PRIVATE);
			File newfile = new File(dir.getAbsolutePath() + File.separator + nomFichier);
			newfile.createNewFile();
			
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(newfile)));
			writer.write (monText);

		} catch (Exception e){e.printStackTrace();} finally { 
			try {if (writer != null){writer.close();}} 
			catch (IOException e) {e.printStackTrace();}
		}
	}

	/**
	 * Returns a file's text from the same private directory, or "" when it is missing or
	 * unreadable; lines are joined without separators, so "a", line break, "b" reads as "ab".
	 */
	private String LectureFichier(String nomFichier){

		File dir = GrilleSudoku.this.getDir("fichiers_utilisateur", Context.MODE_PRIVATE);
		File newfile = new File(dir.getAbsolutePath() + File.separator + nomFichier); 

		String monText="";
		if (newfile.exists()){
			BufferedReader reader = null; 
			try {
				reader = new BufferedReader(new InputStreamReader(new FileInputStream(newfile)));
				StringBuffer buffer = new StringBuffer(); 
				String ligne = "";

				while ((ligne = reader.readLine()) != null) {
					buffer.append(ligne); 
				}
				monText = buffer.toString(); 
			} catch (Exception e){ e.printStackTrace();}  finally {
				try { if (reader != null){reader.close();} } 
				catch (IOException e) { e.printStackTrace(); }
			} 
		}
		return monText;
	}
	
	/**
	 * Looks up "<name> = value;" in remote_ini.ini and returns the text up to the next ';', with
	 * {{br}} or {{BR}} turned into line breaks. A key suffixed with "_" and the language string
	 * resource wins when present. An empty name returns the whole file; a missing file or key
	 * returns "".
	 */
	private String LectureStringRemoteParametre (String _nm_valeur){
		String nm_valeur = _nm_valeur;
		if ( contenu_brut_fichier_remote_ini.isEmpty()){ 
			contenu_brut_fichier_remote_ini = LectureFichier("remote_ini.ini");
			
		}
		if (contenu_brut_fichier_remote_ini.contains("<"+nm_valeur+"_"+getString(R.string.language)+"> = ")){
			nm_valeur = nm_valeur + "_" + getString(R.string.language);
		}
		
		String ret = "";
		if (contenu_brut_fichier_remote_ini.contentEquals("")){
			ret = "";
		}
		else{
			if (nm_valeur.contentEquals("")){
				ret = contenu_brut_fichier_remote_ini;
			}else{
				String recherche = "<"+nm_valeur+"> = ";
				if(contenu_brut_fichier_remote_ini.contains(recherche)==false){
					ret = "";
				}else{
					int index1 = contenu_brut_fichier_remote_ini.indexOf(recherche, 0) + recherche.length();
					int index2 = contenu_brut_fichier_remote_ini.indexOf(";", index1);
					ret = contenu_brut_fichier_remote_ini.substring(index1, index2);
					ret = ret.replace("{{br}}", "\n");
					ret = ret.replace("{{BR}}", "\n");
				}
			}
		}
		return ret;
	}
	
	/**
	 * Minutes since the Unix epoch, truncated to int.
	 */
	public int GetTimeNowMinutes() {
		Long tsnow = System.currentTimeMillis()/(1000*60);
		int now = tsnow.intValue();
		return now;
	}
	
	/**
	 * Builds "Apli=<volume>_<record>", normalizes it and starts ServiceEnvoiStats only when it
	 * differs from the line last stored in ligne_parametres_stats.
	 */
	public void EnvoiEnregistrement(String enregistrement){
		if(ConnexionOK()){
			
			String parametre = "Apli=";
			parametre = parametre + getString(R.string.num_volume);
			String page = "_" + enregistrement;
			if(page.contentEquals("_")==false){
				parametre = parametre + page;
			}else{
				parametre = parametre + "_niveau4";
			}

			parametre = parametre.replace("/", "|");
			parametre = parametre.replace(" - ", "-");
			parametre = parametre.replace(" :", ":");

			parametre = parametre.replace(" ", "_");
			parametre = parametre.replace("é", "e");
			parametre = parametre.replace("è", "e");
			parametre = parametre.replace("à", "a");

			if(LectureFichier("ligne_parametres_stats").contentEquals(parametre)==false){

				EcritureFichier("ligne_parametres_stats",parametre);
				startService(new Intent(this, ServiceEnvoiStats.class));
			}
		}}
	
	public void EnvoiStats(){
		if(ConnexionOK()){
			String parametre = "Apli=";
			parametre = parametre + getString(R.string.num_volume);
			String page = "_" + LectureStringRemoteParametre("nom_cat"+LectureFichier("requette_affichage_categorie")+"_scat"+LectureFichier("requette_affichage_souscategorie")+"_zone"+LectureFichier("requette_affichage_zone")+"_doc"+LectureFichier("requette_affichage_document"));
			if(page.contentEquals("_")==false){
				parametre = parametre + page;
			}else{
				parametre = parametre + "_niveau5";
			}
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			int largeur_ecran = metrics.widthPixels;
			int hauteur_ecran = metrics.heightPixels;

			String orientation;
			if (largeur_ecran > hauteur_ecran){orientation = "h";}else{orientation = "v";}
			parametre = parametre + "_or:" + orientation;

			parametre = parametre.replace("/", "|");
			parametre = parametre.replace(" - ", "-");
			parametre = parametre.replace(" :", ":");

			parametre = parametre.replace(" ", "_");
			parametre = parametre.replace("é", "e");
			parametre = parametre.replace("è", "e");
			parametre = parametre.replace("à", "a");

			parametre = MiseEnFormeStringStats(parametre);

			EcritureFichier("ligne_parametres_stats",parametre);
			startService(new Intent(this, ServiceEnvoiStats.class));
		}
	}
	
	/**
	 * Folds common accented letters to plain ones, then turns every character other than A-Z, a-z,
	 * 0-9 and '=' into '_': "Apli=3_Mots croisés:v" becomes "Apli=3_Mots_croises_v".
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

		String ret ="";
		for(int i=0;i<ligne.length();i++){
			Boolean nochange = false;
			if(ligne.charAt(i)== '=') {nochange = true;}
			if(((ligne.charAt(i)>='a') && (ligne.charAt(i)<='z'))) {nochange = true;}
			if(((ligne.charAt(i)>='A') && (ligne.charAt(i)<='Z'))) {nochange = true;}
			if(((ligne.charAt(i)>='0') && (ligne.charAt(i)<='9'))) {nochange = true;}
			if(nochange){
				ret = ret + ligne.charAt(i);
			}else{
				ret = ret + "_";
			}
		}
		return ret;
	}
	
	/**
	 * Locks the orientation when the remote "orientation" value is "portrait", or "paysage", which
	 * maps to landscape; any other value leaves it free.
	 */
	public void SetOrientation(){
		String orientation = LectureStringRemoteParametre("orientation");
		if (orientation.contentEquals("portrait")) {setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);}
		if (orientation.contentEquals("paysage")) {setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);}
	}
	
}
