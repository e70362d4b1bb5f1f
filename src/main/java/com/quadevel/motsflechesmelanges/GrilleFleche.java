/*
 * Runs an arrow-word puzzle screen. The grid text is looked up in a cached remote parameter file
 * and parsed into a solution table and a user table. Both tables are indexed [column][row] from
 * zero, while most helpers take 1-based cell numbers. The whole grid is redrawn into a fresh
 * bitmap shown in an ImageView. Input comes from taps on that image and from an in-layout letter
 * keyboard whose keys all funnel into Onclavier. Drawing writes the grid origin, cell size and
 * line thickness into fields that hit testing, scrolling and the definition zoom later reuse, so a
 * redraw must come before them. Progress and settings live in small private text files.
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

public class GrilleFleche extends AppCompatActivity {

    /**
     * Keys of the keyboard used in landscape ("hor"); they are only bound by ChargementClavier
     * when that orientation is active, so they stay null otherwise and SetTextesSize must not
     * touch them in the other orientation.
     */
    Button cl1butL1;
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
    Button cl1butL2;
    Button cl1butL20;
    Button cl1butL21;
    Button cl1butL22;
    Button cl1butL23;
    Button cl1butL24;
    Button cl1butL25;
    Button cl1butL26;
    Button cl1butL3;
    Button cl1butL4;
    Button cl1butL5;
    Button cl1butL6;
    Button cl1butL7;
    Button cl1butL8;
    Button cl1butL9;
    ImageButton cl1butOptions;
    Button cl1butcolonne;
    ImageButton cl1buteffacer;
    ImageButton cl1butfermeture;
    Button cl1butlettre;
    Button cl1butligne;
    ImageButton cl1butprecedent;
    ImageButton cl1butsuivant;
    ImageButton cl1butzoommoins;
    ImageButton cl1butzoomplus;
    /**
     * Keys of the keyboard used in portrait ("vert"), bound only in that orientation; the L1 to
     * L26 keys send position codes, not letters, which DecodageToucheClavier turns into the letter
     * shown for the current layout.
     */
    Button cl2butL1;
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
    Button cl2butL2;
    Button cl2butL20;
    Button cl2butL21;
    Button cl2butL22;
    Button cl2butL23;
    Button cl2butL24;
    Button cl2butL25;
    Button cl2butL26;
    Button cl2butL3;
    Button cl2butL4;
    Button cl2butL5;
    Button cl2butL6;
    Button cl2butL7;
    Button cl2butL8;
    Button cl2butL9;
    ImageButton cl2butOptions;
    Button cl2butcolonne;
    ImageButton cl2buteffacer;
    ImageButton cl2butfermeture;
    Button cl2butlettre;
    Button cl2butligne;
    ImageButton cl2butprecedent;
    ImageButton cl2butsuivant;
    ImageButton cl2butzoommoins;
    ImageButton cl2butzoomplus;

    /**
     * Identity of the requested puzzle: the category, subcategory, zone and document numbers read
     * from the requette_affichage_* files, the combined key built from them, and the values
     * fetched with that key from the remote parameters.
     */
    String doc_demande;
    String grille_brute;
    String grille_doc;
    String nm_categorie;
    String nm_document;
    String nm_souscategorie;
    String nm_zone;
    String nom_doc;
    String note_doc;
    String ref_grille;
    /**
     * Lines of the grid description after ChargementGrille has turned "$" into "#" and "£" into
     * line breaks; LectureValeurGrille scans these for "name=value" entries.
     */
    String[] table_grille_brute;

    /**
     * Player for the short sound effects; playSound releases the previous one before creating the
     * next, so at most one is held.
     */
    private MediaPlayer mPlayer = null;

    ImageView mainImageView;
    ScrollView sv;
    HorizontalScrollView sv2;

    /**
     * Lazily filled copy of remote_ini.ini; LectureStringRemoteParametre reads the file only while
     * this is empty, so later lookups search memory.
     */
    String contenu_brut_fichier_remote_ini = "";


    String type_clavier="azerty"; //qwerty|abcdef

    /**
     * Cursor movement after typing a letter: "ligne" moves right, "colonne" moves down, "lettre"
     * stays put. Set by the mode keys and by PassageAutoLigneColonne.
     */
    String deplac_pointeur_clavier="lettre"; //lettre|ligne|colonne

    /**
     * Screen size in pixels and the orientation derived from it ("hor" when wider than tall);
     * refreshed at creation and on every full redraw.
     */
    int largeur_ecran = 0;
    int hauteur_ecran = 0;
    String  orientation = "";

    /**
     * Size of the bitmap drawn into mainImageView, computed in DessinMainImageView from the screen
     * width, the zoom and the row/column ratio.
     */
    int MainImageView_width=0;
    int MainImageView_height=0;

    /**
     * Grid origin and size inside the bitmap. DessinGrilleVide writes them on each redraw, and hit
     * testing and GetRectangleCase read them; the definition zoom moves the origin to negative
     * values to bring one cell to the corner.
     */
    int grille_top=0;
    int grille_left=0;
    int grille_width=99999;
    int grille_height=99999;

    /**
     * Grid dimensions and the pixel size of one cell; the cell size and line thickness are
     * recomputed by DessinCaseVide during drawing, so they are zero until the first redraw.
     */
    int nb_colonnes=0;
    int nb_lignes=0;
    int largeur_cases=0;
    int hauteur_cases=0;
    int epaisseur_trait_grille=0;
    /**
     * Line thickness is the cell height divided by this ratio, e.g. a 216 px cell gives 14 px
     * lines.
     */
    int rapport_epaisseur_trait_grille=15;
    /**
     * Bitmap width as a percentage of the screen width in portrait; landscape uses it only to size
     * the grid inside the bitmap.
     */
    int pc_zoom=100; //100|200

    /**
     * Whether the keyboard should be shown; OnPaint(false) rebuilds the layout from this flag and
     * the options menu uses it for the show/hide title.
     */
    boolean demande_affichage_clavier=false;
    /**
     * Current scroll offsets of the two scroll views, and pending targets; a target of -1 means no
     * scroll is waiting, and DessinMainImageView applies and clears a target after drawing.
     */
    int scroll_grille_X=0;
    int scroll_grille_Y=0;
    int scroll_grille_X_To=-1;
    int scroll_grille_Y_To=-1;
    /**
     * Scroll target kept for the delayed scroll started by ScrollGrilleRetarde and applied by
     * OnTimer1.
     */
    int requete_scroll_x=0;
    int requete_scroll_y=0;

    /**
     * Selected letter cell as 1-based column and row; 0 in either means no selection, and every
     * key handler tests both for being positive before writing.
     */
    int pointeur_case_x=0;
    int pointeur_case_y=0;

    /**
     * Fixed 100 by 100 tables, so a grid wider or taller than 100 cells cannot be stored; each
     * entry holds one character as a String, "#" marking definition cells and " " an empty letter
     * cell.
     */
    String[][] table_grille_utilisateur = new String[100][100];
    String grille_utilisateur = "";
    String grille_solution = "";
    String[][] table_grille_solution= new String[100][100]; //col, lig
    String definitions = "";
    String nom_grille ="";
    String nom_sys_grille ="";
    String[][] table_grille= new String[100][100]; //col, lig
    /**
     * Saved progress state written to status_<ref>.txt: "vide", "encours", "terminee" or
     * "effacee".
     */
    String status_grille="";

    /**
     * Illustration settings read from the grid text; positions and sizes are in cells, converted
     * to pixels in Illustration.
     */
    String illustration_chem="";
    String illustration_pos_x="";
    String illustration_pos_y="";
    String illustration_width="";
    String illustration_height="";

    /**
     * Layout saved while the zoomed view of one definition cell is shown, so it can be restored on
     * leaving; the large values mark that nothing is saved.
     */
    int memo_grille_left=999999;
    int memo_grille_top=999999;
    int memo_grille_width=999999;
    int memo_grille_height=999999;
    int memo_scroll_x=999999;
    int memo_scroll_y=999999;
    int memo_epaisseur_trait_grille=99999;

    /**
     * True while a definition cell is shown enlarged; the grid is then scaled by this factor
     * (halved at 200 % zoom) and shifted so the chosen cell sits at the top-left.
     */
    boolean mode_affichage_case_def=false;
    int facteur_agrandissement_mode_affichage_case_def=4;
    boolean affichage_erreurs=false;

    /**
     * When true, letter input is refused; set when the grid matches the solution or after the
     * solution is revealed, cleared by ClearAll.
     */
    boolean grille_verrouillee=false;
    /**
     * False only during the first onCreate pass, so the locked-grid message shows once at
     * creation.
     */
    boolean all_created = false;

    /**
     * Options loaded from the .ini files by ParametresUtilisateurs; each defaults to true when its
     * file is empty.
     */
    boolean passage_intelligent_ligne_colonne=true;
    boolean sons=true;
    boolean retour_auto_case_def=true;

    /**
     * Colours kept as text and parsed with Color.parseColor at every draw, so they use the
     * #AARRGGBB or #RRGGBB forms; a value from an .ini file that does not parse makes that call
     * throw.
     */
    String couleur_fond_case_def="#FFC0FFFF";
    String couleur_trait_grille_et_fleche="#FF000000";
    String couleur_texte_definitions="#FF000000";

    String couleur_lettres="#FF000000";
    String couleur_lettres_fausses="#FFFF0000";
    String couleur_fond_case_lettres="#FFFFFFFF";
    String couleur_pointeur_case="#FF00FF00";
    String couleur_fond_ecran="#FFCCCCCC";

    /**
     * Background of the definition cell last tapped, and the delay in milliseconds before the
     * zoomed definition view closes on its own.
     */
    String couleur_surlignage_case_def_selectionee="#FF9FFF9F";
    String tempo_retour_affichage_def="2000";

    /**
     * 1-based position of the definition cell last tapped, used to highlight it; reset to 0
     * whenever a letter is typed.
     */
    int memo_colonne_derniere_case_def_cliquee=0;
    int memo_ligne_derniere_case_def_cliquee=0;

    AdView mAdView;
    boolean clavier_affiche=false;

    /**
     * Adds a banner once per layout: it stays off when the pro key is found in
     * pro_version_valide.ini, when status_affichage_pub.ini contains "nopub", or when the remote
     * type_banniere_tete value lacks "google".
     */
    public void Pub()
    {
        // SetClavier nulls mAdView after re-inflating the layout, so this guard lets a new banner
        // be attached to the new admoblayout while skipping repeat calls on the same layout.
        if (mAdView == null)
        {
            boolean pub_ok=true;

            //Ne pas afficher la pub si la version pro est valide
            if (LectureFichier("pro_version_valide.ini").contains(getString(R.string.pro_version_key).toString()))
            {
                pub_ok = false;
            }
            if (LectureFichier("status_affichage_pub.ini").contains("nopub"))
            {
                pub_ok = false;
            }
            //selecteur
            if (!LectureStringRemoteParametre("type_banniere_tete").contains("google"))
            {
                pub_ok = false;
            }
            //------------------------------------------------------------------------

            if (pub_ok)
            {
                mAdView = new AdView(this);
                // A non-empty remote id_banniere replaces the ad unit id compiled into the
                // resources.
                if (LectureStringRemoteParametre("id_banniere").isEmpty())
                {
                    mAdView.setAdUnitId(getString(R.string.banner_ad_unit_id));
                } else
                {
                    mAdView.setAdUnitId(LectureStringRemoteParametre("id_banniere"));
                }
                // The banner must be in the layout before loadAd so it can size itself as a smart
                // banner.
                mAdView.setAdSize(AdSize.SMART_BANNER);
                LinearLayout layout = (LinearLayout) findViewById(R.id.admoblayout);
                layout.addView(mAdView);
                AdRequest adRequest = new AdRequest.Builder().build();
                mAdView.loadAd(adRequest);
            }
        }
    }
    /**
     * The banner follows the activity lifecycle only when Pub actually created one.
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
     * Order matters: settings are read before the keyboard is built because ChargementClavier
     * labels keys from type_clavier, and orientation is measured first because it decides which
     * keyboard's buttons are looked up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grille_fleche);

        // Applies a remote orientation lock before the screen size is read below.
        SetOrientation();

        ParametresUtilisateurs();

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        largeur_ecran = metrics.widthPixels;
        hauteur_ecran = metrics.heightPixels;
        if (largeur_ecran>hauteur_ecran)
        {
            orientation="hor";
        }else
        {
            orientation="vert";
        }

        ChargementClavier();

        demande_affichage_clavier=true;
        // With the keyboard requested, this full paint re-inflates the layout through SetClavier,
        // loads the puzzle and draws it; it also sets status_grille, which the check below reads.
        OnPaint(false);

        // Shows the locked message only on the first creation and only when the saved progress
        // already equals the solution.
        if (!all_created && (status_grille.contentEquals("terminee")))
        {
            InfoBulle(getString(R.string.message_grille_verrouillee),true);
        }

        all_created = true;

        // Stats go out once per creation, then the banner is attached to whatever layout the paint
        // above left in place.
        EnvoiStats();

        Pub();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_grille_fleche, menu);
        return true;
    }

    /**
     * Dispatches menu entries to the same actions as the on-screen keys; ids not handled here go
     * to the default handling, whose result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean ret = true;

        switch (id) {
            case R.id.menu_fleche_options: {

                Intent intent1 = new Intent(this,
                        Options.class);
                startActivity(intent1);
                break;
            }

            case R.id.menu_effacer_grille: {
                ClearAll();
                break;
            }
            case R.id.menu_afficher_solution: {
                Reveal();
                break;
            }
            case R.id.menu_zoom_plus: {
                ZoomPlus();
                break;
            }
            case R.id.menu_zoom_moins: {
                ZoomMoins();
                break;
            }

            // The single keyboard entry toggles; its title is set to match in
            // onPrepareOptionsMenu.
            case R.id.menu_afficher_clavier: {
                if (demande_affichage_clavier) {
                    MascageClavier();
                } else {
                    AffichageClavier();
                }
                break;
            }

            case R.id.menu_montrer_erreurs: {
                ShowErrors();
                break;
            }
            case R.id.menu_effacer_erreurs: {
                ClearErrors();
                break;
            }
            case R.menu.menu_grille_fleche:{
                break;
            }
            default: {
                ret = super.onOptionsItemSelected(item);
                break;
            }
        }

        return ret;
    }

    /**
     * Runs each time the menu opens, so both toggle titles always reflect the current flags.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem menu_afficher_clavier_Item = menu.findItem(R.id.menu_afficher_clavier);
        if (demande_affichage_clavier) {
            menu_afficher_clavier_Item.setTitle(R.string.menu_masquer_clavier);
        } else {
            menu_afficher_clavier_Item.setTitle(R.string.menu_afficher_clavier);
        }

        MenuItem menu_montrer_erreurs = menu.findItem(R.id.menu_montrer_erreurs);
        if (affichage_erreurs) {
            menu_montrer_erreurs.setTitle(R.string.menu_hide_errors);
        } else {
            menu_montrer_erreurs.setTitle(R.string.menu_show_errors);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Reads each user option from its .ini file; an empty or missing file keeps or restores the
     * default, and some defaults are written back so the options screen finds a value.
     */
    private void ParametresUtilisateurs()
    {
        // Only the exact values "oui" and "non" change the flag; any other text leaves the current
        // value.
        String str_passage_intelligent_ligne_colonne = LectureFichier("passage_intelligent_ligne_colonne.ini");
        if (str_passage_intelligent_ligne_colonne.isEmpty())
        {
            passage_intelligent_ligne_colonne = true;
        }else
        {
            if (str_passage_intelligent_ligne_colonne.contentEquals("oui"))
            {
                passage_intelligent_ligne_colonne = true;
            }
            if (str_passage_intelligent_ligne_colonne.contentEquals("non"))
            {
                passage_intelligent_ligne_colonne = false;
            }
        }

        String str_sons = LectureFichier("sons.ini");
        if (str_sons.isEmpty())
        {
            sons = true;
        }else
        {
            if (str_sons.contentEquals("oui"))
            {
                sons = true;
            }
            if (str_sons.contentEquals("non"))
            {
                sons = false;
            }
        }

        // When the file is empty it is created with "oui"; the flag itself keeps its declared
        // value.
        String str_retour_auto_case_def = LectureFichier("retour_auto_case_def.ini");
        if (str_retour_auto_case_def.contentEquals("oui"))
        {
            retour_auto_case_def = true;
        }
        if (str_retour_auto_case_def.contentEquals("non"))
        {
            retour_auto_case_def = false;
        }
        if (str_retour_auto_case_def.isEmpty())
        {
            EcritureFichier("retour_auto_case_def.ini","oui");
        }

        // A missing layout choice falls back to azerty and is saved so later reads agree.
        type_clavier = LectureFichier("type_clavier.ini");
        if (type_clavier.isEmpty())
        {
            type_clavier = "azerty";
            EcritureFichier("type_clavier.ini",type_clavier);
        }

        // Each colour override is taken as is when its file is not empty; it is parsed only when
        // drawing.
        String ini_couleur_fond_case_def = LectureFichier("couleur_fond_case_def.ini");
        if (!ini_couleur_fond_case_def.isEmpty())
        {
            couleur_fond_case_def = ini_couleur_fond_case_def;
        }

        String ini_couleur_trait_grille_et_fleche = LectureFichier("couleur_trait_grille_et_fleche.ini");
        if (!ini_couleur_trait_grille_et_fleche.isEmpty()) {
            couleur_trait_grille_et_fleche = ini_couleur_trait_grille_et_fleche;
        }

        String ini_couleur_texte_definitions = LectureFichier("couleur_texte_definitions.ini");
        if (!ini_couleur_texte_definitions.isEmpty()) {
            couleur_texte_definitions = ini_couleur_texte_definitions;
        }

        String ini_couleur_lettres = LectureFichier("couleur_lettres.ini");
        if (!ini_couleur_lettres.isEmpty()) {
            couleur_lettres = ini_couleur_lettres;
        }

        String ini_couleur_lettres_fausses = LectureFichier("couleur_lettres_fausses.ini");
        if (!ini_couleur_lettres_fausses.isEmpty()) {
            couleur_lettres_fausses = ini_couleur_lettres_fausses;
        }

        String ini_couleur_fond_case_lettres = LectureFichier("couleur_fond_case_lettres.ini");
        if (!ini_couleur_fond_case_lettres.isEmpty()) {
            couleur_fond_case_lettres = ini_couleur_fond_case_lettres;
        }

        String ini_couleur_pointeur_case = LectureFichier("couleur_pointeur_case.ini");
        if (!ini_couleur_pointeur_case.isEmpty()) {
            couleur_pointeur_case = ini_couleur_pointeur_case;
        }

        String ini_couleur_fond_ecran = LectureFichier("couleur_fond_ecran.ini");
        if (!ini_couleur_fond_ecran.isEmpty()) {
            couleur_fond_ecran = ini_couleur_fond_ecran;
        }

        // The delay is kept as text and converted with ConvertStringToInt when the timer starts,
        // so a non-numeric value becomes 0 ms.
        String ini_tempo_retour_affichage_def = LectureFichier("tempo_retour_affichage_def.ini");
        if (!ini_tempo_retour_affichage_def.isEmpty()) {
            tempo_retour_affichage_def = ini_tempo_retour_affichage_def;
        }

        String ini_couleur_surlignage_case_def_selectionee = LectureFichier("couleur_surlignage_case_def_selectionee.ini");
        if (!ini_couleur_surlignage_case_def_selectionee.isEmpty()) {
            couleur_surlignage_case_def_selectionee = ini_couleur_surlignage_case_def_selectionee;
        }

    }

    /**
     * Toggles error colouring; DessinMainImageView compares each letter with the solution only
     * while affichage_erreurs is true. A light redraw is enough since the layout does not change.
     */
    private void ShowErrors()
    {
        if (!affichage_erreurs) {
            affichage_erreurs = true;
            OnPaint(true);
        } else
        {
            affichage_erreurs = false;
            OnPaint(true);
        }
    }

    /**
     * Blanks every user cell that differs from the solution. Definition cells hold "#" in both
     * tables and so stay untouched; empty cells already hold " ". The result is saved before the
     * redraw.
     */
    private void ClearErrors()
    {
        for (int j=0; j<nb_colonnes;j++)
        {
            for (int i=0; i<nb_lignes; i++)
            {
                if (!table_grille_solution[j][i].contentEquals(table_grille_utilisateur[j][i]))
                {
                    table_grille_utilisateur[j][i]=" ";
                }
            }
        }
        EnregistrementGrilleUtilisateur();
        OnPaint(true);
    }

    /**
     * After confirmation, empties the saved progress and sets status "effacee". The redraw reloads
     * the empty file, and since its length differs from the expected size a blank template is
     * rebuilt from the solution.
     */
    private void ClearAll()
    {

        new AlertDialog.Builder(this)
                .setTitle(R.string.menu_effacer_grille)
                .setMessage(R.string.message_confirmation_effacer_grille)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        //Efface la grille utilisateur
                        //Enregistre la grille vide
                        EcritureFichier(ref_grille+".txt", "");
                        // The in-memory status is overwritten again during the redraw, where an
                        // empty file gives "vide"; only the file keeps "effacee".
                        status_grille="effacee";
                        EcritureFichier("status_"+ref_grille+".txt", status_grille);

                        grille_verrouillee=false;
                        OnPaint(true);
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
     * Fills the user grid with the solution after confirmation, saves it and locks the grid;
     * nothing happens when the grid is already locked.
     */
    private void Reveal()
    {
        if (!grille_verrouillee) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.menu_afficher_solution)
                    .setMessage(R.string.message_confirm_solve_puzzle)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            //Remplacer la grille_utilisateur par la grille solution
                            grille_utilisateur = grille_solution;
                            // The serialized grid holds one character per cell plus one "|" after
                            // each row, e.g. 6 rows of 5 columns need 30 + 6 = 36 characters. A
                            // solution of another length is replaced by a blank template.
                            int nb_carac_requits = nb_lignes * nb_colonnes + nb_lignes;
                            if (grille_utilisateur.length() != nb_carac_requits) {
                                grille_utilisateur = "";
                                for (int i = 0; i < grille_solution.length(); i++) {
                                    if (grille_solution.charAt(i) == '#' || grille_solution.charAt(i) == '|') {
                                        grille_utilisateur = grille_utilisateur + grille_solution.charAt(i);
                                    } else {
                                        grille_utilisateur = grille_utilisateur + " ";
                                    }
                                }
                            }

                            // Separators are dropped and characters are laid out row by row: index
                            // i goes to column i % nb_colonnes and row i / nb_colonnes, so with 5
                            // columns index 7 lands in column 2, row 1.
                            String tmp_grille_utilisateur = grille_utilisateur.replace("|", "");
                            int point_colonne = 0;
                            int point_ligne = 0;
                            for (int i = 0; i < tmp_grille_utilisateur.length(); i++) {
                                String tmp = "";
                                tmp = tmp + tmp_grille_utilisateur.charAt(i);
                                table_grille_utilisateur[point_colonne][point_ligne] = tmp;
                                point_colonne = point_colonne + 1;
                                if (point_colonne > nb_colonnes - 1) {
                                    point_colonne = 0;
                                    point_ligne = point_ligne + 1;
                                }
                            }

                            // Saving updates the status to "terminee" because the user grid now
                            // equals the solution string.
                            EnregistrementGrilleUtilisateur();

                            //Verrouiller la grille
                            grille_verrouillee = true;

                            //Reafficher la grille car verrouillee
                            OnPaint(true);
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
     * Sizes keyboard text from the shorter screen side: 1/50 for letters and 1/80 for the mode
     * keys, e.g. a 1080 px side gives 21 and 13 (setTextSize takes scaled pixels).
     */
    private void SetTextesSize()
    {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int largeur_ecran = metrics.widthPixels;
        int hauteur_ecran = metrics.heightPixels;

        if (hauteur_ecran < largeur_ecran)
        {
            largeur_ecran = hauteur_ecran;
        }

        // The orientation field is only ever assigned the literals "hor" and "vert", which is what
        // makes these reference comparisons match.
        if (orientation=="hor") {
            int taille_texte_bouton = largeur_ecran / 50;

            cl1butL1.setTextSize(taille_texte_bouton);
            cl1butL2.setTextSize(taille_texte_bouton);
            cl1butL3.setTextSize(taille_texte_bouton);
            cl1butL4.setTextSize(taille_texte_bouton);
            cl1butL5.setTextSize(taille_texte_bouton);
            cl1butL6.setTextSize(taille_texte_bouton);
            cl1butL7.setTextSize(taille_texte_bouton);
            cl1butL8.setTextSize(taille_texte_bouton);
            cl1butL9.setTextSize(taille_texte_bouton);
            cl1butL10.setTextSize(taille_texte_bouton);
            cl1butL11.setTextSize(taille_texte_bouton);
            cl1butL12.setTextSize(taille_texte_bouton);
            cl1butL13.setTextSize(taille_texte_bouton);
            cl1butL14.setTextSize(taille_texte_bouton);
            cl1butL15.setTextSize(taille_texte_bouton);
            cl1butL16.setTextSize(taille_texte_bouton);
            cl1butL17.setTextSize(taille_texte_bouton);
            cl1butL18.setTextSize(taille_texte_bouton);
            cl1butL19.setTextSize(taille_texte_bouton);
            cl1butL20.setTextSize(taille_texte_bouton);
            cl1butL21.setTextSize(taille_texte_bouton);
            cl1butL22.setTextSize(taille_texte_bouton);
            cl1butL23.setTextSize(taille_texte_bouton);
            cl1butL24.setTextSize(taille_texte_bouton);
            cl1butL25.setTextSize(taille_texte_bouton);
            cl1butL26.setTextSize(taille_texte_bouton);

            taille_texte_bouton = largeur_ecran / 80;
            cl1butligne.setTextSize(taille_texte_bouton);
            cl1butlettre.setTextSize(taille_texte_bouton);
            cl1butcolonne.setTextSize(taille_texte_bouton);
        }

        if (orientation=="vert") {

            int taille_texte_bouton = largeur_ecran / 50;

            cl2butL1.setTextSize(taille_texte_bouton);
            cl2butL2.setTextSize(taille_texte_bouton);
            cl2butL3.setTextSize(taille_texte_bouton);
            cl2butL4.setTextSize(taille_texte_bouton);
            cl2butL5.setTextSize(taille_texte_bouton);
            cl2butL6.setTextSize(taille_texte_bouton);
            cl2butL7.setTextSize(taille_texte_bouton);
            cl2butL8.setTextSize(taille_texte_bouton);
            cl2butL9.setTextSize(taille_texte_bouton);
            cl2butL10.setTextSize(taille_texte_bouton);
            cl2butL11.setTextSize(taille_texte_bouton);
            cl2butL12.setTextSize(taille_texte_bouton);
            cl2butL13.setTextSize(taille_texte_bouton);
            cl2butL14.setTextSize(taille_texte_bouton);
            cl2butL15.setTextSize(taille_texte_bouton);
            cl2butL16.setTextSize(taille_texte_bouton);
            cl2butL17.setTextSize(taille_texte_bouton);
            cl2butL18.setTextSize(taille_texte_bouton);
            cl2butL19.setTextSize(taille_texte_bouton);
            cl2butL20.setTextSize(taille_texte_bouton);
            cl2butL21.setTextSize(taille_texte_bouton);
            cl2butL22.setTextSize(taille_texte_bouton);
            cl2butL23.setTextSize(taille_texte_bouton);
            cl2butL24.setTextSize(taille_texte_bouton);
            cl2butL25.setTextSize(taille_texte_bouton);
            cl2butL26.setTextSize(taille_texte_bouton);

            taille_texte_bouton = largeur_ecran / 80;
            cl2butligne.setTextSize(taille_texte_bouton);
            cl2butcolonne.setTextSize(taille_texte_bouton);

            // Shrinks the case-mode key until its line height no longer exceeds the row key's;
            // each pass also breaks any "tt" in its label with a hyphen and a new line.
            while (cl2butlettre.getLineHeight() > cl2butligne.getLineHeight())
            {
                String texte = cl2butlettre.getText().toString().replace("tt","t-\nt");
                cl2butlettre.setText(texte);
                taille_texte_bouton = taille_texte_bouton - 1;
                cl2butlettre.setTextSize(taille_texte_bouton);
            }
        }
    }

    /**
     * Binds the keyboard of the current orientation. Every key sends a fixed code to Onclavier,
     * the other orientation's container is emptied, and letter labels are set to match the mapping
     * in DecodageToucheClavier.
     */
    private void ChargementClavier()
    {
        if (orientation=="hor") {
            cl1butOptions=(ImageButton)findViewById(R.id.but_HOR_L0_1);
            cl1butOptions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("options");
                }
            });
            cl1butzoommoins=(ImageButton)findViewById(R.id.but_HOR_L0_2);
            cl1butzoommoins.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("zoom-");
                }
            });
            cl1butzoomplus=(ImageButton)findViewById(R.id.but_HOR_L0_3);
            cl1butzoomplus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("zoom+");
                }
            });
            cl1butprecedent=(ImageButton)findViewById(R.id.but_HOR_L0_7);
            cl1butprecedent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Onclavier("precedent");
            }
            });
            cl1butsuivant=(ImageButton)findViewById(R.id.but_HOR_L0_8);
            cl1butsuivant.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("suivant");
                }
            });
            cl1butfermeture=(ImageButton)findViewById(R.id.but_HOR_L0_9);
            cl1butfermeture.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("fermeture");
                }
            });
            cl1buteffacer=(ImageButton)findViewById(R.id.but_HOR_L2_13);
            cl1buteffacer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("effacer");
                }
            });
            cl1butligne=(Button)findViewById(R.id.but_HOR_L0_4);
            cl1butligne.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("ligne");
                }
            });
            cl1butlettre=(Button)findViewById(R.id.but_HOR_L0_5);
            cl1butlettre.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("lettre");
                }
            });
            cl1butcolonne=(Button)findViewById(R.id.but_HOR_L0_6);
            cl1butcolonne.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("colonne");
                }
            });

            // Letter keys send their position code (L1 to L26), never the letter, so the same
            // listeners work for all three layouts.
            cl1butL1=(Button)findViewById(R.id.but_HOR_L1_1);
            cl1butL1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("L1");
                }
            });
            cl1butL2=(Button)findViewById(R.id.but_HOR_L1_2);
            cl1butL2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("L2");
                }
            });
            cl1butL3=(Button)findViewById(R.id.but_HOR_L1_3);
            cl1butL3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("L3");
                }
            });cl1butL4=(Button)findViewById(R.id.but_HOR_L1_4);
            cl1butL4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("L4");
                }
            });cl1butL5=(Button)findViewById(R.id.but_HOR_L1_5);
            cl1butL5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("L5");
                }
            });cl1butL6=(Button)findViewById(R.id.but_HOR_L1_6);
            cl1butL6.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("L6");
                }
            });cl1butL7=(Button)findViewById(R.id.but_HOR_L1_7);
            cl1butL7.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("L7");
                }
            });cl1butL8=(Button)findViewById(R.id.but_HOR_L1_8);
            cl1butL8.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("L8");
                }
            });cl1butL9=(Button)findViewById(R.id.but_HOR_L1_9);
            cl1butL9.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("L9");
                }
            });cl1butL10=(Button)findViewById(R.id.but_HOR_L1_10);
            cl1butL10.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("L10");
                }
            });cl1butL11=(Button)findViewById(R.id.but_HOR_L1_11);
            cl1butL11.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("L11");
                }
            });cl1butL12=(Button)findViewById(R.id.but_HOR_L1_12);
            cl1butL12.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("L12");
                }
            });cl1butL13=(Button)findViewById(R.id.but_HOR_L1_13);
            cl1butL13.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("L13");
                }
            });cl1butL14=(Button)findViewById(R.id.but_HOR_L1_14);
            cl1butL14.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("L14");
                }
            });cl1butL15=(Button)findViewById(R.id.but_HOR_L2_1);
            cl1butL15.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("L15");
                }
            });cl1butL16=(Button)findViewById(R.id.but_HOR_L2_2);
            cl1butL16.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("L16");
                }
            });cl1butL17=(Button)findViewById(R.id.but_HOR_L2_3);
            cl1butL17.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("L17");
                }
            });cl1butL18=(Button)findViewById(R.id.but_HOR_L2_4);
            cl1butL18.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("L18");
                }
            });cl1butL19=(Button)findViewById(R.id.but_HOR_L2_5);
            cl1butL19.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("L19");
                }
            });cl1butL20=(Button)findViewById(R.id.but_HOR_L2_6);
            cl1butL20.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("L20");
                }
            });cl1butL21=(Button)findViewById(R.id.but_HOR_L2_7);
            cl1butL21.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("L21");
                }
            });cl1butL22=(Button)findViewById(R.id.but_HOR_L2_8);
            cl1butL22.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("L22");
                }
            });cl1butL23=(Button)findViewById(R.id.but_HOR_L2_9);
            cl1butL23.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("L23");
                }
            });cl1butL24=(Button)findViewById(R.id.but_HOR_L2_10);
            cl1butL24.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("L24");
                }
            });cl1butL25=(Button)findViewById(R.id.but_HOR_L2_11);
            cl1butL25.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("L25");
                }
            });cl1butL26=(Button)findViewById(R.id.but_HOR_L2_12);
            cl1butL26.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("L26");
                }
            });

            // Both keyboards are in one layout; emptying the portrait container leaves only the
            // landscape keys on screen.
            LinearLayout clavier_vert = (LinearLayout) findViewById(R.id.clavier_VERT);
            clavier_vert.removeAllViews();

            // These label tables must stay in step with DecodageToucheClavier or the letter shown
            // would differ from the letter written. A type_clavier outside the three names leaves
            // the labels from the layout.
            if (type_clavier.contentEquals("azerty"))
            {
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
            if (type_clavier.contentEquals("qwerty"))
            {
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
            if (type_clavier.contentEquals("abcdef"))
            {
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
            // The three movement keys take their captions from string resources so they follow the
            // app language.
            cl1butligne.setText(getString(R.string.texte_bouton_ligne));
            cl1butcolonne.setText(getString(R.string.texte_bouton_colonne));
            cl1butlettre.setText(getString(R.string.texte_bouton_case));
        }

        if (orientation=="vert") {
            // Portrait binding: same codes as landscape, but the keys sit on four rows with L11 to
            // L20 on the second row and L21 to L26 on the third.
            cl2butOptions=(ImageButton)findViewById(R.id.but_VERT_L3_1);
            cl2butOptions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("options");
                }
            });
            cl2butzoommoins=(ImageButton)findViewById(R.id.but_VERT_L0_1);
            cl2butzoommoins.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("zoom-");
                }
            });
            cl2butzoomplus=(ImageButton)findViewById(R.id.but_VERT_L0_2);
            cl2butzoomplus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("zoom+");
                }
            });

            cl2butprecedent=(ImageButton)findViewById(R.id.but_VERT_L0_6);
            cl2butprecedent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("precedent");
                }
            });
            cl2butsuivant=(ImageButton)findViewById(R.id.but_VERT_L0_7);
            cl2butsuivant.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("suivant");
                }
            });
            cl2buteffacer=(ImageButton)findViewById(R.id.but_VERT_L3_8);
            cl2buteffacer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("effacer");
                }
            });
            cl2butfermeture=(ImageButton)findViewById(R.id.but_VERT_L3_9);
            cl2butfermeture.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("fermeture");
                }
            });

            cl2butligne=(Button)findViewById(R.id.but_VERT_L0_3);
            cl2butligne.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("ligne");
                }
            });
            cl2butlettre=(Button)findViewById(R.id.but_VERT_L0_4);
            cl2butlettre.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("lettre");
                }
            });
            cl2butcolonne=(Button)findViewById(R.id.but_VERT_L0_5);
            cl2butcolonne.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("colonne");
                }
            });

            cl2butL1=(Button)findViewById(R.id.but_VERT_L1_1);
            cl2butL1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("L1");
                }
            });
            cl2butL2=(Button)findViewById(R.id.but_VERT_L1_2);
            cl2butL2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("L2");
                }
            });
            cl2butL3=(Button)findViewById(R.id.but_VERT_L1_3);
            cl2butL3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("L3");
                }
            });cl2butL4=(Button)findViewById(R.id.but_VERT_L1_4);
            cl2butL4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("L4");
                }
            });cl2butL5=(Button)findViewById(R.id.but_VERT_L1_5);
            cl2butL5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("L5");
                }
            });cl2butL6=(Button)findViewById(R.id.but_VERT_L1_6);
            cl2butL6.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("L6");
                }
            });cl2butL7=(Button)findViewById(R.id.but_VERT_L1_7);
            cl2butL7.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("L7");
                }
            });cl2butL8=(Button)findViewById(R.id.but_VERT_L1_8);
            cl2butL8.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("L8");
                }
            });cl2butL9=(Button)findViewById(R.id.but_VERT_L1_9);
            cl2butL9.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("L9");
                }
            });cl2butL10=(Button)findViewById(R.id.but_VERT_L1_10);
            cl2butL10.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("L10");
                }
            });cl2butL11=(Button)findViewById(R.id.but_VERT_L2_1);
            cl2butL11.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("L11");
                }
            });cl2butL12=(Button)findViewById(R.id.but_VERT_L2_2);
            cl2butL12.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("L12");
                }
            });cl2butL13=(Button)findViewById(R.id.but_VERT_L2_3);
            cl2butL13.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("L13");
                }
            });cl2butL14=(Button)findViewById(R.id.but_VERT_L2_4);
            cl2butL14.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("L14");
                }
            });cl2butL15=(Button)findViewById(R.id.but_VERT_L2_5);
            cl2butL15.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("L15");
                }
            });cl2butL16=(Button)findViewById(R.id.but_VERT_L2_6);
            cl2butL16.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("L16");
                }
            });cl2butL17=(Button)findViewById(R.id.but_VERT_L2_7);
            cl2butL17.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("L17");
                }
            });cl2butL18=(Button)findViewById(R.id.but_VERT_L2_8);
            cl2butL18.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("L18");
                }
            });cl2butL19=(Button)findViewById(R.id.but_VERT_L2_9);
            cl2butL19.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("L19");
                }
            });cl2butL20=(Button)findViewById(R.id.but_VERT_L2_10);
            cl2butL20.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("L20");
                }
            });cl2butL21=(Button)findViewById(R.id.but_VERT_L3_2);
            cl2butL21.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("L21");
                }
            });
            cl2butL22=(Button)findViewById(R.id.but_VERT_L3_3);
            cl2butL22.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("L22");
                }
            });
            cl2butL23=(Button)findViewById(R.id.but_VERT_L3_4);
            cl2butL23.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("L23");
                }
            });
            cl2butL24=(Button)findViewById(R.id.but_VERT_L3_5);
            cl2butL24.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("L24");
                }
            });
            cl2butL25=(Button)findViewById(R.id.but_VERT_L3_6);
            cl2butL25.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("L25");
                }
            });
            cl2butL26=(Button)findViewById(R.id.but_VERT_L3_7);
            cl2butL26.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("L26");
                }
            });

            // Emptying the landscape container leaves only the portrait keys visible.
            LinearLayout clavier_hor = (LinearLayout) findViewById(R.id.clavier_HOR);
            clavier_hor.removeAllViews();

            if (type_clavier.contentEquals("azerty"))
            {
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
            if (type_clavier.contentEquals("qwerty"))
            {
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
            if (type_clavier.contentEquals("abcdef"))
            {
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

        // Called last because it reads the button fields assigned just above.
        SetTextesSize();
    }

    /**
     * Showing the keyboard needs the full layout back, since hiding it removed the key views;
     * re-inflating makes all earlier view references stale, which is why OnPaint looks up its
     * views again afterwards. The old banner went with the old layout, so it is destroyed, mAdView
     * is cleared and Pub builds a new one.
     */
    private void SetClavier()
    {
        if (demande_affichage_clavier) {
            setContentView(R.layout.activity_grille_fleche);
            ChargementClavier();
            if (mAdView != null) {
                mAdView.destroy();
            }
            mAdView = null;
            Pub();
        }else
        {
            // Hiding removes every key view from both containers, leaving the grid to use the
            // freed space.
            LinearLayout clavier_vert = (LinearLayout) findViewById(R.id.clavier_VERT);
            clavier_vert.removeAllViews();

            LinearLayout clavier_hor = (LinearLayout) findViewById(R.id.clavier_HOR);
            clavier_hor.removeAllViews();
        }
    }

    /**
     * Reloads the puzzle and redraws it. With alege false the layout is first rebuilt for the
     * keyboard state; with true only data and drawing are refreshed. Views are looked up on every
     * call because a rebuild replaces them.
     */
    private void OnPaint(boolean alege)
    {
        if (!alege) {
            SetClavier();
        }

        sv = (ScrollView) findViewById(R.id.scrollView1);
        sv2 = (HorizontalScrollView) findViewById(R.id.scrollView2);
        //--------------------------------------------------------------------------------------

        mainImageView = (ImageView) findViewById(R.id.mainImageView);
        // A tap is acted on only at ACTION_UP; returning true consumes the DOWN so that the view
        // keeps receiving the rest of the gesture.
        mainImageView.setOnTouchListener(
                new ImageView.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        int action = event.getAction();

                        if (action == MotionEvent.ACTION_DOWN)
                        {
                        }
                        if (event.getAction() == MotionEvent.ACTION_UP)
                        {
                            OnClickmainImageView(v, event);
                        }

                        return true;

                    }

                });

        //Suivi du defilement vertical
        sv.setOnTouchListener(
            new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Scroll positions are recorded on each touch and false is returned so the
                    // scroll views still scroll normally.
                    scroll_grille_Y = sv.getScrollY();
                    OnScrollGrille();
                    return false;
                }
            }
        );

        //Suivi du defilement horizontal
        sv2.setOnTouchListener(
            new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    scroll_grille_X = sv2.getScrollX();
                    OnScrollGrille();
                    return false;
                }
            }
        );
        //-------------------------------------------------------------------------------

        nb_colonnes = 5;
        // Defaults of 5 columns by 6 rows, kept only when the grid text has no nb_col or nb_ligne
        // entry.
        nb_lignes = 6;

        for (int i = 0; i < 100; i++) {
            for (int j = 0; j < 100; j++) {
                table_grille[i][j] = "";
                table_grille_solution[i][j] = "";
            }
        }

        // The requested document is identified by four stored numbers; e.g. category 2,
        // subcategory 1, zone 3, document 4 give "_cat2_scat1_zone3_doc4", and the grid is then
        // the remote value "grille_cat2_scat1_zone3_doc4".
        nm_categorie = LectureFichier("requette_affichage_categorie");
        nm_souscategorie = LectureFichier("requette_affichage_souscategorie");
        nm_zone = LectureFichier("requette_affichage_zone");
        nm_document = LectureFichier("requette_affichage_document");
        doc_demande = "_cat" + nm_categorie + "_scat" + nm_souscategorie + "_zone" + nm_zone + "_doc" + nm_document;

        nom_doc = LectureStringRemoteParametre("nom" + doc_demande);
        note_doc = LectureStringRemoteParametre("note" + doc_demande);
        grille_doc = LectureStringRemoteParametre("grille" + doc_demande);
        ref_grille = LectureStringRemoteParametre("ref_grille" + doc_demande);

        // Must run before the user table is loaded: it sets nb_colonnes, nb_lignes and
        // grille_solution, which the size check and the layout of the user table depend on.
        ChargementGrille();

        setTitle(nom_doc);

        //Efface Table grille utilisateur :
        for (int i = 0; i < 100; i++) {
            for (int j = 0; j < 100; j++) {
                table_grille_utilisateur[i][j] = "";
            }
        }
        //-------------------------------------------------------------------

        //Charge la grille utilisateur et controle son état
        ChargementTableGrilleUtilisateur();
        // A saved grid that already equals the solution locks input; the check also writes status
        // "terminee".
        if (DetectionGrilleFinie())
        {
            grille_verrouillee=true;
        }
        //-------------------------------------------------------------------

        DessinMainImageView();
    }

    /**
     * Empties the keyboard container that does not belong to the current orientation.
     */
    private void SuppressionClavierInutile()
    {
        if (orientation=="hor") {
            LinearLayout clavier_vert = (LinearLayout) findViewById(R.id.clavier_VERT);
            clavier_vert.removeAllViews();
        }
        if (orientation=="vert") {
            LinearLayout clavier_hor = (LinearLayout) findViewById(R.id.clavier_HOR);
            clavier_hor.removeAllViews();
        }
    }

    /**
     * Acts only on a real change of state, since each change costs a full layout rebuild.
     */
    private void AffichageClavier()
    {
        if (!demande_affichage_clavier)
        {
          demande_affichage_clavier=true;
          OnPaint(false);
        }
    }

    private void MascageClavier()
    {
        if (demande_affichage_clavier)
        {
            demande_affichage_clavier=false;
            OnPaint(false);
        }
    }

    /**
     * Handles every keyboard key. Commands are matched by reference, which works because each
     * listener passes a literal identical to the ones here. Closing, zoom and options stay
     * available when the grid is locked; everything after the lock test does not.
     */
    private void Onclavier(String touche)
    {
        //touche : L1 L2 L3... ou une touche de commande

        if (touche=="fermeture")
        {
            MascageClavier();
        }else
        if (touche=="zoom+")
        {
            ZoomPlus();
        }else
        if (touche=="zoom-")
        {
            ZoomMoins();
        }else
        if (touche=="options")
        {
            OnOptions();
        }else
        if (grille_verrouillee)
        {
            // On a locked grid any editing key shows the message, clears the selection and
            // rebuilds the layout.
            InfoBulle(getString(R.string.message_grille_verrouillee),true);
            pointeur_case_x = 0;
            pointeur_case_y = 0;
            OnPaint(false);
        }else
        if (touche=="precedent")
        {
            OnToucheClavierPrecedent();
        }else
        if (touche=="suivant")
        {
            OnToucheClavierSuivant();
        }else
        if (touche=="ligne")
        {
            deplac_pointeur_clavier="ligne";
            OnPaint(true);
        }else
        if (touche=="lettre")
        {
            deplac_pointeur_clavier="lettre";
            OnPaint(true);
        }else
        if (touche=="colonne")
        {
            deplac_pointeur_clavier="colonne";
            OnPaint(true);
        }else
        if (touche=="effacer")
        {
            // Erasing writes " " (the empty-cell marker) at the selected cell and saves; the
            // cursor does not move.
            if ((pointeur_case_x>0)&&(pointeur_case_y>0))
            {
                EcritureCaseGrilleUtilistauer(pointeur_case_x, pointeur_case_y, " ");
                EnregistrementGrilleUtilisateur();
            }
        }else {
            //Décodage de la vraie lettre pressée en fonction de la position de la touche et du type de clavier :
            String s = DecodageToucheClavier(touche);
            // Typing ends the highlight of the last tapped definition cell.
            memo_colonne_derniere_case_def_cliquee=0;
            memo_ligne_derniere_case_def_cliquee=0;

            if ((pointeur_case_x>0)&&(pointeur_case_y>0)) {
                EcritureCaseGrilleUtilistauer(pointeur_case_x, pointeur_case_y, s);
                EnregistrementGrilleUtilisateur();

                //Incrementer pointeur si passage automatique ok
                if (deplac_pointeur_clavier=="colonne")
                {
                    // After writing, the cursor advances down or right within the word; when the
                    // next cell is not a letter cell (a definition cell or the edge) the selection
                    // is cleared, ending the word. In "lettre" mode it stays in place.
                    if (IsCaseLettre(pointeur_case_x,pointeur_case_y+1))
                    {
                        pointeur_case_y++;
                        OnPaint(true);
                    }else
                    {
                        pointeur_case_x=0;
                        pointeur_case_y=0;
                        OnPaint(true);
                    }
                }
                if (deplac_pointeur_clavier=="ligne")
                {
                    if (IsCaseLettre(pointeur_case_x+1,pointeur_case_y))
                    {
                        pointeur_case_x++;
                        OnPaint(true);
                    }else {
                        pointeur_case_x = 0;
                        pointeur_case_y = 0;
                        OnPaint(true);
                    }
                }
                //--------------------------------------------------------------

                if (DetectionGrilleFinie())
                {
                    // Checked after every letter so the grid locks the moment it matches the
                    // solution.
                    grille_verrouillee = true;
                    InfoBulle(getString(R.string.message_bravo),true);
                    playSound(R.raw.bravo);
                }
                // Keeps the cursor in view: when the selected cell's bottom or right edge passes
                // the visible part of the scroll view, the grid scrolls by one cell. A cleared
                // selection maps to a rectangle one cell above and left of the grid, so it never
                // triggers this.
                Rect rc2 = new Rect();
                sv.getLocalVisibleRect(rc2);
                Rect rc = GetRectangleCase(pointeur_case_x, pointeur_case_y);
                if (rc2.bottom<rc.bottom) {
                    ScrollGrille(scroll_grille_X, scroll_grille_Y + hauteur_cases);
                }
                if (rc2.right<rc.right) {
                    ScrollGrille(scroll_grille_X+largeur_cases, scroll_grille_Y);
                }

            }
        }
    }

    /**
     * Compares every cell with the solution; "#" cells are equal in both tables, so only letters
     * decide. On success it records "terminee" in the status file as a side effect; on failure
     * nothing is written.
     */
    private boolean DetectionGrilleFinie()
    {
        for (int i=0;i<nb_colonnes;i++) {
            for (int j = 0; j < nb_lignes; j++) {
                if (!table_grille_solution[i][j].contentEquals(table_grille_utilisateur[i][j]))
                {
                    return false;
                }
            }
        }

        status_grille = "terminee";
        EcritureFichier("status_"+ref_grille+".txt", status_grille);

        return  true;
    }

    /**
     * Moves back one cell inside the current word in row or column mode, only if that cell is a
     * letter cell; "lettre" mode never moves.
     */
    private void OnToucheClavierPrecedent()
    {
        if ((pointeur_case_x>0)&&(pointeur_case_y>0))
        {
            if ((deplac_pointeur_clavier=="colonne")&&(IsCaseLettre(pointeur_case_x,pointeur_case_y-1)))
            {
                pointeur_case_y--;
                OnPaint(true);
            }
            if ((deplac_pointeur_clavier=="ligne")&&(IsCaseLettre(pointeur_case_x-1,pointeur_case_y)))
            {
                pointeur_case_x--;
                OnPaint(true);
            }
        }
    }

    private void OnOptions() {
        Intent intent1 = new Intent(this,
                Options.class);
        startActivity(intent1);
    }

    /**
     * Forward counterpart of the previous-key handler, with the same limits.
     */
    private void OnToucheClavierSuivant()
    {
        if ((pointeur_case_x>0)&&(pointeur_case_y>0))
        {
            if ((deplac_pointeur_clavier=="colonne")&&(IsCaseLettre(pointeur_case_x,pointeur_case_y+1)))
            {
                pointeur_case_y++;
                OnPaint(true);
            }
            if ((deplac_pointeur_clavier=="ligne")&&(IsCaseLettre(pointeur_case_x+1,pointeur_case_y)))
            {
                pointeur_case_x++;
                OnPaint(true);
            }
        }
    }

    /**
     * Turns a key position code into the letter printed on that key for the active layout, e.g.
     * L11 is Q in azerty, A in qwerty and K in abcdef. Anything that matches no entry is returned
     * unchanged.
     */
    private String DecodageToucheClavier(String touche)
    {
        //azerty|qwerty|abcdef
        if (type_clavier.contentEquals("azerty"))
        {
            if (touche=="L1") {touche="A"; return touche;}
            if (touche=="L2") {touche="Z"; return touche;}
            if (touche=="L3") {touche="E"; return touche;}
            if (touche=="L4") {touche="R"; return touche;}
            if (touche=="L5") {touche="T"; return touche;}

            if (touche=="L6") {touche="Y"; return touche;}
            if (touche=="L7") {touche="U"; return touche;}
            if (touche=="L8") {touche="I"; return touche;}
            if (touche=="L9") {touche="O"; return touche;}
            if (touche=="L10") {touche="P"; return touche;}

            if (touche=="L11") {touche="Q"; return touche;}
            if (touche=="L12") {touche="S"; return touche;}
            if (touche=="L13") {touche="D"; return touche;}
            if (touche=="L14") {touche="F"; return touche;}
            if (touche=="L15") {touche="G"; return touche;}

            if (touche=="L16") {touche="H"; return touche;}
            if (touche=="L17") {touche="J"; return touche;}
            if (touche=="L18") {touche="K"; return touche;}
            if (touche=="L19") {touche="L"; return touche;}
            if (touche=="L20") {touche="M"; return touche;}

            if (touche=="L21") {touche="W"; return touche;}
            if (touche=="L22") {touche="X"; return touche;}
            if (touche=="L23") {touche="C"; return touche;}
            if (touche=="L24") {touche="V"; return touche;}
            if (touche=="L25") {touche="B"; return touche;}

            if (touche=="L26") {touche="N"; return touche;}
        }

        if (type_clavier.contentEquals("qwerty"))
        {
            if (touche=="L1") {touche="Q"; return touche;}
            if (touche=="L2") {touche="W"; return touche;}
            if (touche=="L3") {touche="E"; return touche;}
            if (touche=="L4") {touche="R"; return touche;}
            if (touche=="L5") {touche="T"; return touche;}

            if (touche=="L6") {touche="Y"; return touche;}
            if (touche=="L7") {touche="U"; return touche;}
            if (touche=="L8") {touche="I"; return touche;}
            if (touche=="L9") {touche="O"; return touche;}
            if (touche=="L10") {touche="P"; return touche;}

            if (touche=="L11") {touche="A"; return touche;}
            if (touche=="L12") {touche="S"; return touche;}
            if (touche=="L13") {touche="D"; return touche;}
            if (touche=="L14") {touche="F"; return touche;}
            if (touche=="L15") {touche="G"; return touche;}

            if (touche=="L16") {touche="H"; return touche;}
            if (touche=="L17") {touche="J"; return touche;}
            if (touche=="L18") {touche="K"; return touche;}
            if (touche=="L19") {touche="L"; return touche;}
            if (touche=="L20") {touche="Z"; return touche;}

            if (touche=="L21") {touche="X"; return touche;}
            if (touche=="L22") {touche="C"; return touche;}
            if (touche=="L23") {touche="V"; return touche;}
            if (touche=="L24") {touche="B"; return touche;}
            if (touche=="L25") {touche="N"; return touche;}

            if (touche=="L26") {touche="M"; return touche;}
        }

        if (type_clavier.contentEquals("abcdef"))
        {
            if (touche=="L1") {touche="A";}
            else if (touche=="L2") {touche="B";}
            else if (touche=="L3") {touche="C";}
            else if (touche=="L4") {touche="D";}
            else if (touche=="L5") {touche="E";}

            else if (touche=="L6") {touche="F";}
            else if (touche=="L7") {touche="G";}
            else if (touche=="L8") {touche="H";}
            else if (touche=="L9") {touche="I";}
            else if (touche=="L10") {touche="J";}

            else if (touche=="L11") {touche="K";}
            else if (touche=="L12") {touche="L";}
            else if (touche=="L13") {touche="M";}
            else if (touche=="L14") {touche="N";}
            else if (touche=="L15") {touche="O";}

            else if (touche=="L16") {touche="P";}
            else if (touche=="L17") {touche="Q";}
            else if (touche=="L18") {touche="R";}
            else if (touche=="L19") {touche="S";}
            else if (touche=="L20") {touche="T";}

            else if (touche=="L21") {touche="U";}
            else if (touche=="L22") {touche="V";}
            else if (touche=="L23") {touche="W";}
            else if (touche=="L24") {touche="X";}
            else if (touche=="L25") {touche="Y";}

            else if (touche=="L26") {touche="Z";}
        }

        return touche;
    }

    private void OnScrollGrille()
    {
    }


    /**
     * Redraws the whole screen into a new bitmap: background, cell fills, cursor, letters and
     * definitions, then the grid lines on top, pending scrolls and the illustration, and finally
     * hands the bitmap to the view.
     */
    private void DessinMainImageView()
    {

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        largeur_ecran = metrics.widthPixels;
        hauteur_ecran = metrics.heightPixels;
        if (largeur_ecran>hauteur_ecran)
        {
            orientation="hor";
        }else
        {
            orientation="vert";
        }

        // Portrait bitmap follows the zoom and the grid's shape, e.g. a 1080 px screen at 200 %
        // with 5 columns and 6 rows gives 2160 by 2592 px.
        if (orientation.contentEquals("vert"))
        {
            MainImageView_width = Pourcent(pc_zoom,largeur_ecran);
            MainImageView_height = MainImageView_width;
            MainImageView_height = MainImageView_height * nb_lignes;
            MainImageView_height = MainImageView_height / nb_colonnes;
        }
        if (orientation.contentEquals("hor"))
        {
            // Landscape bitmap is always the screen width; the zoom changes only the grid inside
            // it.
            MainImageView_width = Pourcent(100,largeur_ecran);
            MainImageView_height = MainImageView_width;
            MainImageView_height = MainImageView_height * nb_lignes;
            MainImageView_height = MainImageView_height / nb_colonnes;
        }
        //---------------------------------------------------------------------------

        Bitmap bitmap = Bitmap.createBitmap(MainImageView_width, MainImageView_height, Bitmap.Config.ARGB_8888);
        // A fresh bitmap per redraw means nothing from the previous frame remains.
        Canvas canvas = new Canvas(bitmap);


        //Fond
        DessinFond(canvas);

        //Calcul taille grille
        if (!mode_affichage_case_def)
        {
            // In landscape the grid takes zoom/2 percent of the bitmap width and is centred, e.g.
            // 1920 px at 100 % gives a 960 px grid at left 480 and a height of (960/5)*6 = 1152.
            // While a definition is zoomed these values are left as set by OnClickCaseDefinition.
            if (largeur_ecran>hauteur_ecran)
            {
                grille_width = Pourcent(Pourcent(pc_zoom,50),MainImageView_width);
                grille_height = Pourcent(Pourcent(pc_zoom,50),MainImageView_width);
                grille_height = (grille_height/nb_colonnes)*nb_lignes;
                grille_left = (MainImageView_width-grille_width)/2;
            }else
            {
                // In portrait the grid fills the bitmap width from its left edge.
                grille_width = Pourcent(100,MainImageView_width);
                grille_height = Pourcent(100,MainImageView_width);
                grille_height = (grille_height/nb_colonnes)*nb_lignes;
                grille_left = 0;
            }
        }

        //Grille
        int largeur_de_la_grille=grille_width;
        // Cell heights come from the width divided by columns, so rows stay square with columns
        // before integer rounding.
        int hauteur_de_la_grille=grille_height;


        // First pass: cell fills with fixed 5 px lines. It also sets the cell size and line
        // thickness that every later step here uses.
        DessinGrilleVide("fleche",grille_left,grille_top,nb_colonnes,nb_lignes,
                largeur_de_la_grille,hauteur_de_la_grille,5,Color.parseColor(couleur_trait_grille_et_fleche),255,Color.parseColor(couleur_fond_case_lettres),255,canvas);

        // Computed after the first pass so it uses this frame's cell size.
        Rect point = GetRectangleCase(pointeur_case_x,pointeur_case_y);

        //Dessiner le pointeur
        if ((pointeur_case_y>0)&&(pointeur_case_y>0)) {
            // The cursor shape shows the movement mode: a right-pointing triangle for "ligne", a
            // downward one for "colonne", a dot otherwise. It is drawn before the letters so the
            // letter stays readable on top.
            boolean dessinne=false;

            if (deplac_pointeur_clavier.contentEquals("ligne"))
            {
                DessinTriangleFleche(point.left+point.width()/3,point.top+point.height()/2,point.width()/3,"D",Color.parseColor(couleur_pointeur_case),255,canvas);
                dessinne=true;
            }
            if (deplac_pointeur_clavier.contentEquals("colonne"))
            {
                DessinTriangleFleche(point.left+point.height()/2,point.top+point.height()/3,point.height()/3,"B",Color.parseColor(couleur_pointeur_case),255,canvas);
                dessinne=true;
            }
            if (!dessinne) {
                DessinRond(point.left, point.top, point.right, point.bottom, point.width() / 3, Color.parseColor(couleur_pointeur_case), 255, canvas);
            }
        }

        // Tables are 0-based; the drawing helpers take 1-based cell numbers.
        for (int i=0; i<nb_colonnes;i++)
        {
            for (int j=0; j<nb_lignes;j++)
            {
                int num_colonne=i + 1;
                int num_ligne=j + 1;


                if (!table_grille_solution[i][j].contentEquals("#"))
                {
                    //+++++++dessiner lettre dans la case+++++++
                    if (affichage_erreurs) {
                        // With error display on, a letter that differs from the solution,
                        // including a blank, is drawn in the wrong-letter colour.
                        if (table_grille_solution[i][j].contentEquals(table_grille_utilisateur[i][j])) {
                            DessinLettreDansCase(table_grille_utilisateur[i][j], num_colonne, num_ligne, Color.parseColor(couleur_lettres), 255, canvas);
                        } else {
                            DessinLettreDansCase(table_grille_utilisateur[i][j], num_colonne, num_ligne, Color.parseColor(couleur_lettres_fausses), 255, canvas);
                        }
                    } else {
                        DessinLettreDansCase(table_grille_utilisateur[i][j], num_colonne, num_ligne, Color.parseColor(couleur_lettres), 255, canvas);
                    }
                }else
                {
                    DessinCaseDefinitionFlechee(num_colonne, num_ligne,canvas);
                }

            }
        }


        // Second pass: fully transparent fills and the computed line thickness, so lines are
        // redrawn over arrows and text without hiding them.
        DessinGrilleVide("fleche",grille_left,grille_top,nb_colonnes,nb_lignes,
                largeur_de_la_grille,hauteur_de_la_grille,epaisseur_trait_grille,Color.parseColor(couleur_trait_grille_et_fleche),255,0xFFFFFF00,0,canvas);

        //Defilement demande
        if (scroll_grille_Y_To>=0)
        {
            // A pending scroll is applied only after drawing, then cleared so later redraws do not
            // repeat it.
            sv.scrollTo(0,scroll_grille_Y_To);
            scroll_grille_Y=scroll_grille_Y_To;
            scroll_grille_Y_To=-1;
            OnScrollGrille();
        }
        if (scroll_grille_X_To>=0)
        {
            sv2.scrollTo(scroll_grille_X_To,0);
            scroll_grille_X=scroll_grille_X_To;
            scroll_grille_X_To=-1;
            OnScrollGrille();
        }

        //Illustration
        if (!illustration_chem.isEmpty())
        {
            // Drawn last, so the illustration covers the cells it spans.
            Illustration(canvas);
        }

        //Image dans l'imageView
        mainImageView.setImageBitmap(bitmap);
    }

    /**
     * Converts the illustration's cell coordinates to pixels; positions are 1-based, e.g. column 2
     * and width 3 with 100 px cells give left 100 and width 300. A non-numeric value counts as 0.
     */
    public void Illustration(Canvas canvas)
    {
        int posleft = (ConvertStringToInt(illustration_pos_x)-1) * largeur_cases;
        int postop = (ConvertStringToInt(illustration_pos_y)-1) * hauteur_cases;
        int width = ConvertStringToInt(illustration_width) * largeur_cases;
        int height = ConvertStringToInt(illustration_height) * hauteur_cases;

        // Hidden while a definition is zoomed, since the cell sizes are then enlarged.
        if(!mode_affichage_case_def) {
            DessinBitmapIllustration(posleft, postop, width, height, 255,canvas);
        }
    }

    public void EnvoiStats()
    {
        if (ConnexionOK()) {
            String parametre = "Apli=" + getString(R.string.num_volume);
            String page = "_" + LectureStringRemoteParametre("nom" + "_cat" + LectureFichier("requette_affichage_categorie") + "_scat" + LectureFichier("requette_affichage_souscategorie") + "_zone" + LectureFichier("requette_affichage_zone") + "_doc" + LectureFichier("requette_affichage_document"));
            if (!page.contentEquals("_")) {
                parametre = parametre + page;
            } else {
                parametre = parametre + "_niveau5";
            }

            //Ajouter l'orientation de l'écran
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

            parametre = parametre.replace("/", "|");
            parametre = parametre.replace(" - ", "-");
            parametre = parametre.replace(" :", ":");
            parametre = parametre.replace(" ", "_");
            parametre = parametre.replace("é", "e");
            parametre = parametre.replace("è", "e");
            parametre = parametre.replace("à", "a");
            parametre = MiseEnFormeStringStats(parametre);

            EcritureFichier("ligne_parametres_stats", parametre);
            startService(new Intent(this, ServiceEnvoiStats.class));
        }
    }

    /**
     * Reduces text to ASCII letters, digits, "=" and "_": accented letters are first mapped to
     * plain ones, then every other character becomes "_". For example "Apli=3_Grille n°1_or:v"
     * becomes "Apli=3_Grille_no1_or_v".
     */
    public String MiseEnFormeStringStats(String txt)
    {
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
        // "_" and "|" are not in the kept set but still come out as "_", so separators survive as
        // underscores.
        for (int i = 0; i < ligne.length(); i++)
        {
            boolean nochange=false;

            if (ligne.charAt(i)=='=') //Conserver le egal
            {
                nochange=true;
            }

            if ((ligne.charAt(i) >= 'a') && (ligne.charAt(i) <= 'z')) //Laisser les lettres Minuscules
            {
                nochange = true;
            }
            if ((ligne.charAt(i) >= 'A') && (ligne.charAt(i) <= 'Z')) //Laisser les lettres Majuscules
            {
                nochange = true;
            }
            if ((ligne.charAt(i) >= '0') && (ligne.charAt(i) <= '9')) //Laisser les chiffres
            {
                nochange = true;
            }

            if (nochange)
            {
                ret = ret + ligne.charAt(i);
            }else
            {
                ret = ret + "_";
            }

        }

        return  ret;
    }

    /**
     * Returns 0 for empty, null or non-numeric text instead of throwing, which callers use as a
     * default.
     */
    public  int ConvertStringToInt(String str)
    {
        int myNum = 0;
        try {
            myNum = Integer.parseInt(str);
        } catch(NumberFormatException nfe) {
        }

        return  myNum;
    }

    /**
     * A definition record containing "||||" marks a cell covered by the illustration: no text is
     * drawn there and taps on it are ignored.
     */
    public boolean IsCaseIllustree(int num_colonne, int num_ligne)
    {
        boolean ret=false;
        String definition = GetStringBrutDefinition(num_colonne,num_ligne);
        if (definition.contains("||||"))
        {
            ret = true;
        }
        return  ret;
    }

    /**
     * The first two characters give the number of definitions, "1|" or "2|". A cell with no record
     * gets "Erreur", which matches neither form, so only the background from the grid pass shows.
     */
    public void DessinCaseDefinitionFlechee(int num_colonne, int num_ligne, Canvas canvas)
    {

        if (!IsCaseIllustree(num_colonne,num_ligne)) {
            String definition = GetStringBrutDefinition(num_colonne, num_ligne);
            if (definition.charAt(0) == '1' && definition.charAt(1) == '|') {
                DessinCaseSimpleDefinitionFlechee(definition, num_colonne, num_ligne, canvas);
            }
            if (definition.charAt(0) == '2' && definition.charAt(1) == '|') {
                DessinCaseDoubleDefinitionFlechee(definition, num_colonne, num_ligne, canvas);
            }
        }
    }

    /**
     * Draws a one-clue cell. After doubled bars collapse and "1|" is removed, the record reads
     * "text|arrow", e.g. "1|Capitale|D" becomes text "Capitale" with the arrow "D".
     */
    public void DessinCaseSimpleDefinitionFlechee(String _definition,int num_colonne,int num_ligne, Canvas canvas)
    {
        String definition = _definition;

        //-Supprimer la valeur de nbdefcase et les balises <...> :
        definition = definition.replace("||","|");
        // Removing index 0 twice drops the count digit and the bar after it.
        definition = SupprimerChartAtIndex(definition,0); //nbdefcase = 1
        definition = SupprimerChartAtIndex(definition,0);

        while (definition.contains("<"))
        {
            // Each pass deletes the first <...> tag and every identical copy of it, until no "<"
            // remains.
            int index1 = definition.indexOf("<");
            int index2 = definition.indexOf(">",index1);
            String asup = definition.substring(index1,index2 + 1);
            definition = definition.replace(asup,"");
        }
        //<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<



        String[] tble = definition.replace("|","\n").split("\n");

        // After the split, index 0 is the clue text and index 1 the arrow code.
        Rect rc=GetRectangleCase(num_colonne,num_ligne);

        //Fond
        if (!mode_affichage_case_def) {
            // The last tapped definition cell is highlighted, except in the zoomed view where
            // every cell uses the plain background.
            if ((num_colonne == memo_colonne_derniere_case_def_cliquee)&&(num_ligne == memo_ligne_derniere_case_def_cliquee)) {
            DessinRect(rc.left,rc.top,rc.right,rc.bottom,Color.parseColor(couleur_surlignage_case_def_selectionee),255,canvas);
        }else
            {
                DessinRect(rc.left,rc.top,rc.right,rc.bottom,Color.parseColor(couleur_fond_case_def),255,canvas);
            }
        }else
        {
            DessinRect(rc.left,rc.top,rc.right,rc.bottom,Color.parseColor(couleur_fond_case_def),255,canvas);
        }

        //Afficher la définition
        DessinTexteDansRectangle(tble[0],rc,5,Color.parseColor(couleur_texte_definitions),255,canvas,0);
        //Dessiner la flèche
        DessinFleche(tble[1],rc.left,rc.top,rc.right,rc.bottom,epaisseur_trait_grille,Color.parseColor(couleur_trait_grille_et_fleche),255,canvas);
    }

    /**
     * Draws a two-clue cell. A bar is appended, "2|" removed, and the fields split as [clue A,
     * clue B, arrow A, arrow B]; e.g. "2|Mot un|Mot deux|D|B" gives top half "Mot deux" with arrow
     * "B", bottom half "Mot un" with arrow "D". Any exception from a short record ends the drawing
     * for that cell quietly.
     */
    public void DessinCaseDoubleDefinitionFlechee(String _definition,int num_colonne,int num_ligne, Canvas canvas)
    {
        try {
            String definition = _definition + "|";

            //-Supprimer la valeur de nbdefcase et les balises <...> :
            definition = SupprimerChartAtIndex(definition, 0); //nbdefcase = 2
            definition = SupprimerChartAtIndex(definition, 0);

            while (definition.contains("<")) {
                int index1 = definition.indexOf("<");
                int index2 = definition.indexOf(">", index1);
                String asup = definition.substring(index1, index2 + 1);
                definition = definition.replace(asup, "");
            }
            //<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<

            String[] tble = definition.replace("|", "\n").split("\n");

            Rect rc = GetRectangleCase(num_colonne, num_ligne);

            //Fond
            if (!mode_affichage_case_def) {
                // Same background rule as the single-clue cell.
                if ((num_colonne == memo_colonne_derniere_case_def_cliquee)&&(num_ligne == memo_ligne_derniere_case_def_cliquee)) {
                    DessinRect(rc.left, rc.top, rc.right, rc.bottom, Color.parseColor(couleur_surlignage_case_def_selectionee), 255, canvas);
                } else {
                    DessinRect(rc.left, rc.top, rc.right, rc.bottom, Color.parseColor(couleur_fond_case_def), 255, canvas);
                }
            } else {
                DessinRect(rc.left, rc.top, rc.right, rc.bottom, Color.parseColor(couleur_fond_case_def), 255, canvas);
            }

            //Afficher la définition 1 puis la définition 2
            DessinTexteDansRectangle(tble[1], rc.left, rc.top, rc.right, rc.bottom-rc.height()/2, 3, Color.parseColor(couleur_texte_definitions), 255, canvas,0);
            // The second field goes in the bottom half, paired with the third field as its arrow.
            DessinTexteDansRectangle(tble[0], rc.left, rc.height() / 2 + rc.top, rc.right, rc.bottom, 3, Color.parseColor(couleur_texte_definitions), 255, canvas,0);
            //Dessiner le trait de séparation
            DessinTraitSimple(rc.left+largeur_cases/10,rc.height()/2+rc.top,rc.right-largeur_cases/10,rc.height()/2+rc.top,epaisseur_trait_grille/3 ,Color.parseColor(couleur_texte_definitions),255,canvas);

            //fleche 1
            DessinFleche(tble[3],rc.left,rc.top,rc.right,rc.bottom-rc.height()/2,epaisseur_trait_grille ,Color.parseColor(couleur_trait_grille_et_fleche),255,canvas);
            //fleche 2
            DessinFleche(tble[2],rc.left,rc.height()/2+rc.top,rc.right,rc.bottom,epaisseur_trait_grille ,Color.parseColor(couleur_trait_grille_et_fleche),255,canvas);
        }catch (Exception e)
        {
        }
    }

    /**
     * Draws an arrow leaving the cell. The first letter gives the edge: D right, B bottom, G left,
     * H top. The shaft starts at the middle of that edge and runs a fifth of a cell width outward.
     * An optional second letter (B, D or G) adds a bent segment of the same length, and the head
     * points the final way. E.g. cell 0..100 and "DB": start (100,50), bend (120,50), end
     * (120,70), head downward.
     */
    public void DessinFleche(String type_fleche, int case_left,int case_top,int case_right,int case_bottom, int eppaisseur_trait, int couleur, int alpha, Canvas canvas)
    {
        if (type_fleche.length()>=1)
        {
            int longeur_troncon1=largeur_cases/5;

            int ancrage_x=0;
            int ancrage_y=0;
            int tournant_x=0;
            int tournant_y=0;
            int extremite_x=0;
            int extremite_y=0;
            String orientation_fleche="";

            if (type_fleche.charAt(0)=='D')
            {
                ancrage_x=case_right;
                ancrage_y=(case_top+case_bottom)/2;

                tournant_x=ancrage_x+longeur_troncon1;
                tournant_y=ancrage_y;

                orientation_fleche="D";
            }
            if (type_fleche.charAt(0)=='B')
            {
                ancrage_x=(case_left+case_right)/2;
                ancrage_y=case_bottom;

                tournant_x=ancrage_x;
                tournant_y=ancrage_y+longeur_troncon1;

                orientation_fleche="B";
            }
            if (type_fleche.charAt(0)=='G')
            {
                ancrage_x=case_left;
                ancrage_y=(case_top+case_bottom)/2;

                tournant_x=ancrage_x-longeur_troncon1;
                tournant_y=ancrage_y;

                orientation_fleche="G";
            }
            if (type_fleche.charAt(0)=='H')
            {
                ancrage_x=(case_left+case_right)/2;
                ancrage_y=case_top;

                tournant_x=ancrage_x;
                tournant_y=ancrage_y-longeur_troncon1;

                orientation_fleche="H";
            }

            // The first segment is always drawn; a one-letter code stops at the bend point.
            DessinTraitSimple(ancrage_x,ancrage_y,tournant_x,tournant_y,eppaisseur_trait,couleur,alpha,canvas);

            if (type_fleche.length()==1) //Fleche simple
            {
                extremite_x=tournant_x;
                extremite_y=tournant_y;
            }else
            {
                if (type_fleche.charAt(1)=='B')
                {
                    extremite_x=tournant_x;
                    extremite_y=tournant_y+longeur_troncon1;

                    orientation_fleche="B";
                }
                if (type_fleche.charAt(1)=='D')
                {
                    extremite_x=tournant_x+longeur_troncon1;
                    extremite_y=tournant_y;

                    orientation_fleche="D";
                }
                if (type_fleche.charAt(1)=='G')
                {
                    extremite_x=tournant_x-longeur_troncon1;
                    extremite_y=tournant_y;

                    orientation_fleche="G";
                }

                DessinTraitSimple(tournant_x,tournant_y,extremite_x,extremite_y,eppaisseur_trait,couleur,alpha,canvas);
            }

            // The head size equals the line thickness, so heads scale with the cell size.
            DessinTriangleFleche(extremite_x,extremite_y,eppaisseur_trait,orientation_fleche,couleur,alpha,canvas);

        }
    }

    /**
     * Draws a filled triangle of half-size taille. For "D" the base is vertical at x, from
     * y-taille to y+taille, with the tip at (x+taille, y). For "B" the base is horizontal at y
     * with the tip at (x, y+taille).
     */
    public  void DessinTriangleFleche(int x, int y, int taille, String orientation, int couleur, int alpha, Canvas canvas)
    {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        paint.setStrokeWidth(2);
        paint.setColor(couleur);
        paint.setAlpha(alpha); //0 à 255
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setAntiAlias(true);


        //Dessiner la fleche
        //les 3 points (x,y)
        Point point1_draw = new Point();
        Point point2_draw = new Point();
        Point point3_draw = new Point();

        if (orientation.contentEquals("D")) {
            point1_draw.set(x, y - taille);
            point2_draw.set(x + taille, y);
            point3_draw.set(x, y +taille);
        }

        if (orientation.contentEquals("B")) {
            point1_draw.set(x-taille, y);
            point2_draw.set(x, y +taille);
            point3_draw.set(x +taille, y);
        }


        // Create a path object to make a triangle
        Path path = new Path();
        // Even-odd filling on a single closed triangle fills its whole interior.
        path.setFillType(Path.FillType.EVEN_ODD);

        // Compute each point of triangle
        path.moveTo(point1_draw.x, point1_draw.y);
        path.lineTo(point2_draw.x, point2_draw.y);
        path.lineTo(point3_draw.x, point3_draw.y);
        path.lineTo(point1_draw.x, point1_draw.y);
        path.close();
        canvas.drawPath(path, paint);
    }

    /**
     * Finds a clue record in the definitions text, keyed row first: row 2, column 3 searches
     * "#2|3|" and returns everything up to the next "|#". The leading "#" keeps it from matching
     * "#12|3|". When no record exists it returns "Erreur".
     */
    public String GetStringBrutDefinition(int num_colonne,int num_ligne)
    {
        String _definitions = definitions;
        String ret = "";
        String str_debut = "#"+String.valueOf(num_ligne)+"|"+String.valueOf(num_colonne)+"|";

        if (_definitions.contains(str_debut)) {
            int index1 = _definitions.indexOf(str_debut) + str_debut.length();
            int index2 = _definitions.indexOf("|#", index1);
            ret = _definitions.substring(index1, index2);
        }else
        {
            ret = "Erreur";
        }

        return ret;
    }

    /**
     * Lays the solution out row by row after removing the "|" row separators, e.g. with 5 columns
     * "#ABCD|E#FGH|" puts "E" at column 0, row 1. Each row must hold exactly nb_colonnes
     * characters or later rows shift.
     */
    public void ChargementTableGrilleSolution()
    {
        String tmp_grille_solution = grille_solution.replace("|", "");
        int point_colonne = 0;
        int point_ligne = 0;
        for (int i = 0; i < tmp_grille_solution.length(); i++) {
            String tmp = "";
            tmp = tmp + tmp_grille_solution.charAt(i);
            table_grille_solution[point_colonne][point_ligne] = tmp;
            point_colonne = point_colonne + 1;
            if (point_colonne > nb_colonnes-1) {
                point_colonne = 0;
                point_ligne = point_ligne + 1;
            }
        }
    }


    /**
     * Loads saved progress and sets the status: "vide" for nothing saved, "terminee" when it
     * equals the solution string, otherwise "encours".
     */
    public void ChargementTableGrilleUtilisateur()
    {
        //Charger la grille utilisateur et contrôler sa taille
        grille_utilisateur = LectureFichier(ref_grille+".txt");
        if (grille_utilisateur.isEmpty())
        {
            status_grille="vide";
        }else
        if (grille_utilisateur.contentEquals(grille_solution))
        {
            status_grille = "terminee";
        }else
        {
            status_grille = "encours";
        }

        //Ne remplacer que si la taille est nulle ou trop petite ou trop grande
        int nb_carac_requits = nb_lignes * nb_colonnes + nb_lignes;
        // A save of the wrong length (empty, or from a grid of another size) is replaced by a
        // blank template that keeps the solution's "#" cells and "|" separators and puts spaces
        // elsewhere.
        if (grille_utilisateur.length()!=nb_carac_requits)
        {
            grille_utilisateur = "";
            for (int i = 0; i < grille_solution.length(); i++) {
                if ((grille_solution.charAt(i) == '#') || ((grille_solution.charAt(i) == '|'))) {
                    grille_utilisateur = grille_utilisateur + grille_solution.charAt(i);
                } else {
                    grille_utilisateur = grille_utilisateur + " ";
                }
            }
        }

        // Same row-by-row layout as the solution table, so both tables line up cell for cell.
        String tmp_grille_utilisateur = grille_utilisateur.replace("|", "");
        int point_colonne = 0;
        int point_ligne = 0;
        for (int i = 0; i < tmp_grille_utilisateur.length(); i++) {
            String tmp = "";
            tmp = tmp + tmp_grille_utilisateur.charAt(i);
            table_grille_utilisateur[point_colonne][point_ligne] = tmp;
            point_colonne = point_colonne + 1;
            if (point_colonne > nb_colonnes-1) {
                point_colonne = 0;
                point_ligne = point_ligne + 1;
            }
        }
    }

    /**
     * Serializes the user table row by row with "|" after each row, the same format as
     * grille_solution, so a plain string comparison detects a finished grid. Saves it, updates the
     * status file and plays the key sound.
     */
    private void EnregistrementGrilleUtilisateur()
    {
        String str_grille = "";

        //Créer la table_grille au format : grille_brut
        str_grille = "";
        // The row is the outer loop because the table is indexed [column][row].
        for (int i=0;i<nb_lignes;i++)
        {
            for (int j=0;j<nb_colonnes;j++)
            {
                str_grille = str_grille + table_grille_utilisateur[j][i];
            }
            str_grille = str_grille +"|";
        }
        //---------------------------------------------
        grille_utilisateur = str_grille;
        EcritureFichier(ref_grille+".txt", str_grille);

        //Controle du status:
        if (grille_utilisateur.isEmpty())
        {
            status_grille="vide";
        }else
        if (grille_utilisateur.contentEquals((grille_solution)))
        {
            status_grille = "terminee";
        }else
        {
            status_grille = "encours";
        }

        //------------------------------------------------------------------

        //Status grille (vide, encours, terminee...)
        EcritureFichier("status_"+ref_grille+".txt", status_grille);
        // Every save plays the key sound, and playSound stays silent when sons.ini holds "non".
        playSound(R.raw.bip);
    }

    /**
     * Fills the whole bitmap with the screen background colour before anything else.
     */
    private void DessinFond(Canvas canvas)
    {
        Paint paint = new Paint();
        paint.setColor(Color.parseColor(couleur_fond_ecran));
        canvas.drawRect(0, 0, MainImageView_width, MainImageView_height, paint);
    }

    /**
     * Draws a grid of empty cells and records its origin and size in the fields used for hit
     * testing. Cell sizes use integer division, e.g. 1080/5 = 216 px, so any remainder stays
     * uncovered at the right and bottom.
     */
    private void DessinGrilleVide(String type,int pos_x,int pos_y,int nb_colonnes, int nb_lignes,
                                  int largeur_grille, int hauteur_grille, int eppaisseur_trait,
                                  int couleur_trait, int alpha_trait,int couleur_fond_cases, int alpha_fond_case, Canvas canvas)
    {
        grille_top = pos_y;
        grille_left = pos_x;
        grille_width = largeur_grille;
        grille_height = hauteur_grille;

        for (int col = 0; col <nb_colonnes ; col++)
        {
            for (int lig = 0; lig < nb_lignes; lig++)
            {
                DessinCaseVide((int)((pos_x) + (largeur_grille /nb_colonnes) * col), (int)((pos_y) + (hauteur_grille /nb_lignes * lig)), (int)(largeur_grille /nb_colonnes), (int)(hauteur_grille /nb_lignes), eppaisseur_trait, couleur_trait, alpha_trait, couleur_fond_cases,alpha_fond_case, canvas);
            }
        }

    }

    /**
     * Besides drawing the fill and four edges, this stores the cell size and derives the line
     * thickness from it, so every cell draw refreshes that shared state.
     */
    private void DessinCaseVide(int pos_x, int pos_y, int largeur_case, int hauteur_case, int eppaisseur_trait, int couleur_trait, int alpha_trait, int couleur_fond_cases,int alpha_fond_case, Canvas canvas)
    {
        hauteur_cases = hauteur_case;
        largeur_cases = largeur_case;
        epaisseur_trait_grille = hauteur_cases / rapport_epaisseur_trait_grille;

        DessinRect(pos_x,pos_y,pos_x+largeur_case,pos_y+hauteur_case,couleur_fond_cases,alpha_fond_case, canvas);
        DessinTraitSimple(pos_x, pos_y, pos_x + largeur_case, pos_y, eppaisseur_trait, couleur_trait,alpha_trait, canvas);
        DessinTraitSimple(pos_x+ largeur_case, pos_y, pos_x + largeur_case, pos_y + hauteur_case, eppaisseur_trait, couleur_trait,alpha_trait, canvas);
        DessinTraitSimple(pos_x + largeur_case, pos_y + hauteur_case, pos_x, pos_y + hauteur_case, eppaisseur_trait, couleur_trait,alpha_trait, canvas);
        DessinTraitSimple(pos_x, pos_y + hauteur_case, pos_x, pos_y, eppaisseur_trait, couleur_trait,alpha_trait, canvas);
    }

    /**
     * Centres one letter in a cell. The font is 2/3 of the cell height; e.g. a 216 px cell gives a
     * 144 px font and a baseline at top+144+36-18 = top+162.
     */
    private void DessinLettreDansCase(String lettre, int _colonne, int _ligne, int couleur_lettre, int alpha_lettre,Canvas canvas)
    {
        int colonne=_colonne;
        colonne = colonne - 1;
        int ligne=_ligne;
        ligne = ligne - 1;

        //Calcul de top case
        int top_case = grille_top + hauteur_cases * ligne;
        //Calcul de left case
        int left_case = grille_left + largeur_cases * colonne;

        //Taille carac à adapter
        int taille_carac = (hauteur_cases/3) * 2;
        TextPaint textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(taille_carac);
        textPaint.setColor(couleur_lettre);
        textPaint.setAlpha(alpha_lettre);

        //Calcul de left lettre
        int width = (int)textPaint.measureText(lettre);
        // Horizontal centring uses the measured width of the actual glyph.
        int left_lettre = left_case + (largeur_cases - width) / 2;

        //Calcul de top lettre
        int top_lettre = top_case + taille_carac + (hauteur_cases - taille_carac) / 2;
        // The eighth of the font size moved up balances the space below the baseline.
        top_lettre = top_lettre-(taille_carac/8);

        //Dessin
        canvas.drawText(lettre, left_lettre, top_lettre, textPaint);
    }

    /**
     * Wraps four edges in a Rect and delegates.
     */
    private void DessinTexteDansRectangle(String _text, int left,int top,int right,int bottom,int nb_lignes_maxi, int couleur_lettre, int alpha_lettre, Canvas canvas,int reduction_taille_texte)
    {
        Rect rec = new Rect();
        rec.top = top;
        rec.left = left;
        rec.right = right;
        rec.bottom = bottom;
        DessinTexteDansRectangle(_text,rec,nb_lignes_maxi,couleur_lettre,alpha_lettre,canvas,reduction_taille_texte);
    }

    /**
     * Fits text into a cell by greedy word wrap, shrinking when needed. Each reduction step lowers
     * the margin by 2 % (minimum 1 %) and the font from height/6 towards height/10. When the text
     * needs more lines than allowed it retries one step smaller, up to four steps.
     */
    private void DessinTexteDansRectangle(String _text, Rect _r,int nb_lignes_maxi, int couleur_lettre, int alpha_lettre, Canvas canvas,int reduction_taille_texte)
    {
        Rect r = new Rect();
        r.left = _r.left;
        r.top = _r.top;
        r.right = _r.right;
        r.bottom = _r.bottom;

        //Calcul de la zone définition
        int pourcent_marge_interieure = 10-(reduction_taille_texte*2);
        // The margin floor of 1 % keeps the inner rectangle from reaching the cell edge.
        if (pourcent_marge_interieure<1)
        {
            pourcent_marge_interieure=1;
        }

        r.left = r.left + Pourcent(pourcent_marge_interieure, largeur_cases);
        r.top = r.top + Pourcent(pourcent_marge_interieure, hauteur_cases);
        r.right = r.right - Pourcent(pourcent_marge_interieure, largeur_cases);
        r.bottom = r.bottom - Pourcent(pourcent_marge_interieure, hauteur_cases);

        //Taille texte défintion à adapter
        int texte_size = hauteur_cases / (reduction_taille_texte + 6);
        TextPaint textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(texte_size);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(couleur_lettre);
        textPaint.setAlpha(alpha_lettre);

        //Test si définition plus grande que zone définition
        String text = _text +" \n";
        // Words are split on spaces; the appended " \n" keeps a final token, and the leading space
        // added before the first word is removed after the loop.
        String[] tb_def = text.split(" ");
        int nb_mots = tb_def.length;
        String def = "";
        Rect rectangle_def = r;

        for (int i = 0; i < nb_mots;i++)
        {
            //1: Récupérer la dernière ligne déjà faite
            String[] tb_temp = def.split("\n");
            // Only the last line built so far is measured before adding a word, so a line breaks
            // once it already reaches the width and the word that crossed the edge stays on it.
            int length = tb_temp.length;
            String derniere_ligne = tb_temp[tb_temp.length-1];
            //2: Quelle est sa taille par rapport au rectangle_def
            //--
            TextPaint textPaint2 = new TextPaint();
            textPaint2.setAntiAlias(true);
            textPaint2.setTextSize(texte_size);
            textPaint2.setTextAlign(Paint.Align.CENTER);
            int text_width = (int) textPaint2.measureText(derniere_ligne);
            //--
            if (text_width < rectangle_def.width())
            {
                //-->Ajouter des mots jusqu'a être plus large que rectangle_def
                def = def + " ";
                def = def + tb_def[i];
            }else
            {
                //-->Passer à la ligne dès que plus grand que rectangle_def
                //1: Calculer l'index du dernier espace
                //2: Lui substituer \n
                //3: Saisir le nouveau mot
                int index = def.lastIndexOf(" ");
                // The break replaces the last space with a new line, moving the most recent word
                // down.
                def = ReplaceChartAtIndex(def,index,"\n");
                def = def + " ";
                def = def + tb_def[i];
            }
        }
        def = SupprimerChartAtIndex(def,0);
        //-------------------------------------------------------------------------------


        int x = r.left;
        // The first baseline is half a font size below the inner top; following lines step by 90 %
        // of the font size.
        int y = r.top + (int)textPaint.getTextSize() / 2;
        String line = "";
        int nb_ligne = 0;

        //Compter le nombre de lignes de la définition modifiée
        int nb_ligne_dans_defm = 0;
        String[] tbbb = def.split("\n");
        for (String s : tbbb)
        {
            nb_ligne_dans_defm++;
        }
        // Smaller text is retried from the original text and rectangle, not from the wrapped
        // result.
        if ((nb_ligne_dans_defm > nb_lignes_maxi)&&(reduction_taille_texte < 4))
        {
            DessinTexteDansRectangle(_text, _r, nb_lignes_maxi, couleur_lettre, alpha_lettre, canvas, reduction_taille_texte + 1);
        }else
        {
            //Compter le nombre de lignes de la définition modifiée
            int nb_ligne_dans_defm2 = 0;
            String[] tbbb2222 = def.split("\n");
            for (String s : tbbb2222)
            {
                nb_ligne_dans_defm2++;
            }

            //Pseudo centrage vertical
            if ((nb_ligne_dans_defm2 == 1)&&(nb_lignes_maxi==3))
            {
                // Approximate vertical centring: blank lines are prepended according to the line
                // count, e.g. one line in a five-line cell gets three blank lines before it.
                def = "\n"+def;
            }
            //-------------------------------------------------------------------------------
            if ((nb_ligne_dans_defm2 == 1) && (nb_lignes_maxi == 5)) {
                def = "\n\n\n" + def;
            }
            if ((nb_ligne_dans_defm2 == 2) && (nb_lignes_maxi == 5)) {
                def = "\n\n" + def;
            }
            if ((nb_ligne_dans_defm2 == 3) && (nb_lignes_maxi == 5)) {
                def = "\n" + def;
            }

            for (String s : def.split("\n")) {
                line = s;
                int i = (int) textPaint.measureText(line);

                int decalage = (r.width() / 2);
                // With centred alignment the x passed is the middle of the inner rectangle.
                canvas.drawText(line, x + decalage, y, textPaint);

                y = y + Pourcent(90, (int)textPaint.getTextSize());
                nb_ligne++;
            }
        }
    }


    /**
     * Converts a 1-based cell to pixels from the recorded grid origin and cell size, e.g. column
     * 2, row 3 with 216 px cells at origin 0 gives left 216, top 432, right 432, bottom 648.
     * Column or row 0 gives a rectangle just outside the grid.
     */
    private Rect GetRectangleCase(int _colonne, int _ligne)
    {
        int colonne=_colonne;
        colonne = colonne - 1;

        int ligne=_ligne;
        ligne = ligne - 1;
        int top_case = grille_top + hauteur_cases * ligne;
        int left_case = grille_left + largeur_cases * colonne;

        Rect rc = new Rect();
        rc.top=top_case;
        rc.left=left_case;
        rc.bottom=hauteur_cases+top_case;
        rc.right=largeur_cases+left_case;

        return  rc;
    }

    private void DessinRect(int left, int top, int right, int bottom, int couleur, int alpha, Canvas canvas)
    {
        Paint paint = new Paint();

        paint.setColor(couleur);
        paint.setAlpha(alpha);

        float fl_left = left;
        float fl_top = top;
        float fl_right = right;
        float fl_bottom = bottom;

        canvas.drawRect(fl_left,fl_top,fl_right,fl_bottom, paint);
    }

    /**
     * Fills a circle of the given radius at the centre of the box.
     */
    private void DessinRond(int left, int top, int right, int bottom, int rayon, int couleur, int alpha, Canvas canvas)
    {
        Paint paint = new Paint();

        paint.setColor(couleur);
        paint.setAlpha(alpha);

        float fLeft = left;
        float fTop = top;
        float fRight = right;
        float fBottom = bottom;

        canvas.drawCircle((left+right)/2,(top+bottom)/2,rayon,paint);
    }

    /**
     * Square caps extend each segment by half its width, so cell edges meet without gaps at the
     * corners.
     */
    private void DessinTraitSimple(int departx, int departy, int finx, int finy, int epaisseur, int couleur_trait,int alpha_trait, Canvas canvas)
    {
        Paint paint = new Paint();
        paint.setColor(couleur_trait);
        paint.setAlpha(alpha_trait);
        paint.setStrokeWidth(epaisseur);
        paint.setStrokeCap(Paint.Cap.SQUARE);

        float fl_departx = departx;
        float fl_departy = departy;
        float fl_finx = finx;
        float fl_finy = finy;

        canvas.drawLine(fl_departx,fl_departy,fl_finx,fl_finy,paint);
    }

    /**
     * Round-capped, anti-aliased line.
     */
    private void DessinTraiSurGrille(int _departx, int _departy, int _finx, int _finy, int epaisseur, int couleur, int alpha, Canvas canvas)
    {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(couleur);
        paint.setAlpha(alpha);
        paint.setStrokeWidth(epaisseur);
        paint.setStrokeCap(Paint.Cap.ROUND);

        float departx = _departx + 0;
        float departy = _departy + 0;
        float arriveex = _finx + 0;
        float arriveey = _finy + 0;

        canvas.drawLine(departx, departy, arriveex, arriveey, paint);
    }

    /**
     * Draws the downloaded illustration from its cache file, offset by the grid origin. When the
     * file is missing or fails to decode or scale, the wait image is drawn in its place.
     */
    private void DessinBitmapIllustration(int pos_x, int pos_y, int width, int height, int alpha, Canvas canvas)
    {
        Paint paint = new Paint();
        paint.setAlpha(alpha);

        File dir = getDir("fichiers_utilisateur", Context.MODE_PRIVATE);
        File filetest = new File(dir.getAbsolutePath() + File.separator + "cache_document_illustration_"+ref_grille+".tmp");
        if (filetest.exists())
        {
            try {
                Bitmap bitmapfond = BitmapFactory.decodeFile(dir.getAbsolutePath() + File.separator + "cache_document_illustration_"+ref_grille+".tmp");
                bitmapfond = getResizedBitmap(bitmapfond, width, height);
                canvas.drawBitmap(bitmapfond, grille_left+pos_x, grille_top+pos_y, paint);
            }catch (Exception e)
            {
                try {
                    Bitmap bitmapfond = BitmapFactory.decodeResource(getResources(), R.drawable.wait);
                    bitmapfond = getResizedBitmap(bitmapfond, width, height);
                    canvas.drawBitmap(bitmapfond, grille_left+pos_x, grille_top+pos_y, paint);
                }catch (Exception e2)
                {

                }
            }
        }else
        {
            try {
                Bitmap bitmapfond = BitmapFactory.decodeResource(getResources(), R.drawable.wait);
                bitmapfond = getResizedBitmap(bitmapfond, width, height);
                canvas.drawBitmap(bitmapfond, grille_left+pos_x, grille_top+pos_y, paint);
            }catch (Exception e)
            {

            }
        }
    }

    /**
     * Scales a bitmap to the requested size with a Matrix; a square target loses one pixel of
     * height. E.g. 400x300 to 300x300 scales by 0.75 and 299/300.
     */
    public Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) {

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int w_ecran = metrics.widthPixels;
        int h_ecran = metrics.heightPixels;
        int surfaceEcran = w_ecran * h_ecran;
        int surfaceNouvelle = newWidth * newHeight;

        int hauteurNouvelle = newHeight;
        if (newHeight == newWidth) //Image carrée : hauteur réduite d'un pixel
        {
            hauteurNouvelle = hauteurNouvelle-1;
        }

        int width = bm.getWidth();
        int height = bm.getHeight();
        float flnewWidth = newWidth;
        float flnewHeight = hauteurNouvelle;
        float flwidth = width;
        float flheight = height;
        float scaleWidth = ((float) flnewWidth) / flwidth;
        float scaleHeight = ((float) flnewHeight) / flheight;
        // create a matrix for the manipulation
        Matrix matrix = new Matrix();
        // resize the bit map
        matrix.postScale(scaleWidth, scaleHeight);
        // recreate the new Bitmap
        Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
        // The source bitmap is recycled here, so callers must not use it after this call.
        bm.recycle();
        return resizedBitmap;

    }

    /**
     * Maps a tap to a 1-based cell with round(offset/size + 0.5): with 216 px cells, x 100 gives
     * column 1, x 300 gives 2 and exactly 216 also gives 2. Taps outside the grid clear the
     * selection without a redraw.
     */
    private void OnClickmainImageView(View v, MotionEvent event)
    {
        float x_fond = event.getX();
        float y_fond = event.getY();

        float x_grille = x_fond-grille_left;
        float y_grille = y_fond-grille_top;

        // Offsets are relative to the recorded grid origin, which is negative while a definition
        // is zoomed, so taps then land on the enlarged cells.
        float num_colonne = x_grille/largeur_cases;
        float num_ligne = y_grille/hauteur_cases;

        int int_num_colonne = (int)Math.round(num_colonne+0.5);
        int int_num_ligne = (int)Math.round(num_ligne+0.5);

        // Any coordinate outside 1..size sends both to 0 so the out-of-grid branch below is taken.
        if (int_num_colonne<1) {
            int_num_colonne = 0;
            int_num_ligne = 0;
        }

        if (int_num_ligne<1)
        {
            int_num_colonne = 0;
            int_num_ligne = 0;
        }
        if (int_num_colonne>nb_colonnes)
        {
            int_num_colonne = 0;
            int_num_ligne = 0;
        }
        if (int_num_ligne>nb_lignes)
        {
            int_num_colonne = 0;
            int_num_ligne = 0;
        }

        if ((int_num_colonne!=0)&&(int_num_ligne!=0))
        {
            // The solution table decides the cell kind, independent of what the user typed.
            if (LectureCaseGrilleSolution(int_num_colonne,int_num_ligne).contentEquals("#")) //Case définition = #
            {
                OnClickCaseDefinition(int_num_colonne,int_num_ligne);
            }else //Case lettre
            {
                OnClickCaseLettre(int_num_colonne,int_num_ligne);
            }
        }else //Hors grille
        {
            pointeur_case_x=0;
            pointeur_case_y=0;
        }
    }

    /**
     * Bounds are tested before the table is read, so a neighbour beyond the edge gives false
     * instead of reading index -1 or past the grid.
     */
    public boolean IsCaseDefinition(int colonne,int ligne)
    {
        return ((colonne>0)&&(ligne>0)&&(colonne<=nb_colonnes)&&(ligne<=nb_lignes)&&(LectureCaseGrilleSolution(colonne,ligne).contentEquals("#")));
    }

    public boolean IsCaseLettre(int colonne,int ligne)
    {
        return ((colonne>0)&&(ligne>0)&&(colonne<=nb_colonnes)&&(ligne<=nb_lignes)&&(!LectureCaseGrilleSolution(colonne,ligne).contentEquals("#")));
    }

    /**
     * Toggles the enlarged view of one clue. Entering saves the layout, scales the grid (factor 4,
     * or 2 at 200 % zoom), redraws to get the new cell size, moves the origin so the cell sits at
     * the top-left, then scrolls to 0,0. E.g. 216 px cells become 864 and column 3, row 2 gives
     * origin (-1728, -864).
     */
    public void OnClickCaseDefinition(int colonne,int ligne)
    {
        if (!IsCaseIllustree(colonne,ligne)) {
            memo_colonne_derniere_case_def_cliquee = colonne;
            memo_ligne_derniere_case_def_cliquee = ligne;

            int _facteur_agrandissement_mode_affichage_case_def = facteur_agrandissement_mode_affichage_case_def;
            if (pc_zoom == 200) {
                _facteur_agrandissement_mode_affichage_case_def = _facteur_agrandissement_mode_affichage_case_def / 2;
            }

            if (!mode_affichage_case_def) {
                mode_affichage_case_def = true;

                memo_grille_width = grille_width;
                memo_grille_height = grille_height;
                grille_width = grille_width * _facteur_agrandissement_mode_affichage_case_def;
                grille_height = grille_height * _facteur_agrandissement_mode_affichage_case_def;

                memo_epaisseur_trait_grille = epaisseur_trait_grille;
                epaisseur_trait_grille = epaisseur_trait_grille * _facteur_agrandissement_mode_affichage_case_def;

                // This redraw must come before the origin shift, since the shift uses the enlarged
                // cell size it produces.
                DessinMainImageView();

                memo_grille_left = grille_left;
                memo_grille_top = grille_top;
                grille_left = -largeur_cases * (colonne - 1);
                grille_top = -hauteur_cases * (ligne - 1);

                memo_scroll_x = scroll_grille_X;
                memo_scroll_y = scroll_grille_Y;
                ScrollGrille(0, 0);

                // Starts the timer that closes the enlarged view after the configured delay.
                if (retour_auto_case_def) {
                    StartTimer2(ConvertStringToInt(tempo_retour_affichage_def), 0);
                }
            } else {
                // Leaving restores size and thickness first, redraws to get normal cell sizes
                // back, then restores the origin and the saved scroll, whose redraw shows the grid
                // at its former place.
                mode_affichage_case_def = false;

                grille_width = memo_grille_width;
                memo_grille_width = 99999;
                grille_height = memo_grille_height;
                memo_grille_height = 99999;

                epaisseur_trait_grille = memo_epaisseur_trait_grille;
                memo_epaisseur_trait_grille = 99999;

                DessinMainImageView();

                grille_left = memo_grille_left;
                memo_grille_left = 99999;
                grille_top = memo_grille_top;
                memo_grille_top = 99999;

                ScrollGrille(memo_scroll_x, memo_scroll_y);
                memo_scroll_x = 99999;
                memo_scroll_y = 99999;
            }

            // Both ways clear the selection and hide the keyboard.
            pointeur_case_x = 0;
            pointeur_case_y = 0;
            MascageClavier();
        }
    }

    /**
     * A tap on a letter cell while a clue is enlarged only closes that view: (0,0) has no clue
     * record, so it passes the illustration test and takes the leaving branch. Otherwise it
     * selects the cell on an unlocked grid.
     */
    public void OnClickCaseLettre(int colonne,int ligne) {
        if (mode_affichage_case_def) {
            OnClickCaseDefinition(0, 0);
        } else {
            if (!grille_verrouillee) {
                pointeur_case_x = colonne;
                pointeur_case_y = ligne;
                PassageAutoLigneColonne();
                DessinMainImageView();
                if (!demande_affichage_clavier) {
                    AffichageClavier();
                }
            }
        }
    }

    /**
     * Chooses the typing direction from the tapped cell. A cell starts a horizontal word when its
     * left neighbour is not a letter cell and its right one is, and likewise for vertical. When it
     * starts both, the direction whose next cell is still empty while the other's is filled wins;
     * otherwise the cursor stays in letter mode.
     */
    public void PassageAutoLigneColonne()
    {
        //Automatique
        if (passage_intelligent_ligne_colonne) {
            boolean premiere_lettre_mot_horizontal = false;
            if ((!IsCaseLettre(pointeur_case_x - 1, pointeur_case_y)) && (IsCaseLettre(pointeur_case_x + 1, pointeur_case_y))) {
                premiere_lettre_mot_horizontal = true;
            }
            boolean premiere_lettre_mot_vertical = false;
            if ((!IsCaseLettre(pointeur_case_x, pointeur_case_y - 1)) && (IsCaseLettre(pointeur_case_x, pointeur_case_y + 1))) {
                premiere_lettre_mot_vertical = true;
            }

            if (premiere_lettre_mot_horizontal && (!premiere_lettre_mot_vertical)) {
                deplac_pointeur_clavier = "ligne";
            }else
            if ((!premiere_lettre_mot_horizontal) && premiere_lettre_mot_vertical) {
                deplac_pointeur_clavier = "colonne";
            } else
            if (premiere_lettre_mot_horizontal && premiere_lettre_mot_vertical)
            {
                if (LectureCaseGrilleUtilisateur(pointeur_case_x+1,pointeur_case_y).contentEquals(" ")&&(!LectureCaseGrilleUtilisateur(pointeur_case_x,pointeur_case_y+1).contentEquals(" ")))
                {
                    deplac_pointeur_clavier = "ligne";
                }else
                if (LectureCaseGrilleUtilisateur(pointeur_case_x,pointeur_case_y+1).contentEquals(" ")&&(!LectureCaseGrilleUtilisateur(pointeur_case_x+1,pointeur_case_y).contentEquals(" ")))
                {
                    deplac_pointeur_clavier = "colonne";
                }else
                {
                    deplac_pointeur_clavier = "lettre";
                }
            } else {
                deplac_pointeur_clavier = "lettre";
            }
        }
    }

    /**
     * Asks the system input method to show its keyboard for the focused view.
     */
    public static void showKeyBoard(Activity activity){
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(activity.getCurrentFocus(), InputMethodManager.SHOW_FORCED);
    }


    /**
     * Converts 1-based numbers to table indexes without range checks; callers check bounds first.
     */
    private String LectureCaseGrilleUtilisateur(int colonne, int ligne)
    {
        return table_grille_utilisateur[colonne-1][ligne-1];
    }

    /**
     * Every write triggers a full redraw so the new letter appears at once.
     */
    private void EcritureCaseGrilleUtilistauer(int colonne,int ligne, String lettre)
    {
        table_grille_utilisateur[colonne-1][ligne-1] = lettre;
        DessinMainImageView();
    }

    private String LectureCaseGrilleSolution(int colonne,int ligne)
    {
        return table_grille_solution[colonne-1][ligne-1];
    }

    /**
     * Stores the target and redraws; DessinMainImageView performs the scroll after drawing and
     * clears the target.
     */
    private void ScrollGrille(int x,int y)
    {
        scroll_grille_X_To=x;
        scroll_grille_Y_To=y;
        DessinMainImageView();
        OnScrollGrille();
    }

    /**
     * Defers a scroll by 10 ms through the first timer.
     */
    private void ScrollGrilleRetarde(int x,int y)
    {
        requete_scroll_x=x;
        requete_scroll_y=y;

        StartTimer1(10,0);
    }

    /**
     * Doubles the bitmap scale; zooming out goes back to 100 % and scrolls to the top-left, since
     * old offsets would fall outside the smaller image.
     */
    private void ZoomPlus()
    {
        pc_zoom=200;
        DessinMainImageView();
    }
    private void ZoomMoins()
    {
        if (pc_zoom>100)
        {
            pc_zoom=100;
            ScrollGrille(0,0);
        }
    }

    /**
     * Integer percentage that multiplies before dividing to keep precision, e.g. Pourcent(50,
     * 1080) = 540 and Pourcent(Pourcent(200, 50), w) = w.
     */
    private int Pourcent(int pourcent, int value)
    {
        int ret = value * pourcent;
        return ret / 100;
    }


    public void MessageBox(String message, String titre)
    {
        new AlertDialog.Builder(this)
            .setTitle(titre)
            .setMessage(message)
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            })

            .show();
    }

    /**
     * Shows a centred long toast in yellow text when help tips are set to "oui" in
     * info_bulles_aide.ini, or always when forced.
     */
    private void InfoBulle(String message,boolean force)
    {
        if ((LectureFichier("info_bulles_aide.ini").contentEquals("oui"))||(force))
        {
            int duration = Toast.LENGTH_LONG;

            Toast toast = Toast.makeText(this, message, duration);
            toast.setGravity(Gravity.CENTER, 0, 0);

            TextView v = (TextView) toast.getView().findViewById(android.R.id.message);
            v.setTextColor(Color.YELLOW);
            toast.show();
        }
    }

    /**
     * Rebuilds the text with the character at index replaced; an index outside the text returns it
     * unchanged.
     */
    private String ReplaceChartAtIndex(String txt,int index,String caractere)
    {
        String ret="";
        for (int i=0;i<txt.length();i++)
        {
            if (i!=index)
            {
                ret = ret + txt.charAt(i);
            }else
            {
                ret = ret + caractere;
            }
        }

        return ret;
    }

    /**
     * Rebuilds the text without the character at index, e.g. "2|abc" at 0 gives "|abc"; an index
     * outside the text returns it unchanged.
     */
    private String SupprimerChartAtIndex(String txt,int index)
    {
        String ret="";
        for (int i=0;i<txt.length();i++)
        {
            if (i!=index)
            {
                ret = ret + txt.charAt(i);
            }

        }

        return ret;
    }

    /**
     * Parses the grid text into "name=value" lines: "$" stands for "#" and "£" for a line break,
     * and a final break is added if missing. Dimensions are read before the solution table is
     * filled, since that fill depends on nb_colonnes.
     */
    private void ChargementGrille()
    {
        grille_brute = grille_doc;

        grille_brute = grille_doc.replace("$","#");
        grille_brute = grille_brute.replace("£","\n");
        if (!grille_brute.endsWith("\n"))
        {
            grille_brute=grille_brute+"\n";
        }
        table_grille_brute = grille_brute.split("\n");

        //Lecture valeur parametres
        String str_nb_colonnes = LectureValeurGrille("nb_col");
        // Missing dimensions keep the values already set before this call.
        String str_nb_lignes = LectureValeurGrille("nb_ligne");
        if (!str_nb_colonnes.isEmpty())
        {
            nb_colonnes = Integer.parseInt(str_nb_colonnes);
        }
        if (!str_nb_lignes.isEmpty())
        {
            nb_lignes = Integer.parseInt(str_nb_lignes);
        }
        grille_solution = LectureValeurGrille("grille");
        ChargementTableGrilleSolution();
        definitions = LectureValeurGrille("definitions");
        // A space is added after each hyphen so hyphenated words can wrap in the cell drawing.
        definitions = definitions.replace("-","- ");

        illustration_chem = LectureValeurGrille("illustration");
        illustration_pos_x = LectureValeurGrille("illustration_pos_x");
        illustration_pos_y = LectureValeurGrille("illustration_pos_y");
        illustration_width = LectureValeurGrille("illustration_width");
        illustration_height = LectureValeurGrille("illustration_height");
        // The illustration is fetched only when the grid names one; the cache rules decide whether
        // a download happens.
        if (!illustration_chem.isEmpty())
        {
            ChargementIllustration(false);
        }

    }

    /**
     * Downloads the illustration when forced or when the cache is too old. Ages are in minutes:
     * saved at minute 1000, now 1030 and a validity of 60 gives age 30, so no download.
     */
    private void ChargementIllustration(boolean no_cache)
    {
        if (no_cache) //Téléchargement forcé
        {
            if (ConnexionOK()) {
                DownloadDocument grille_illustration = new DownloadDocument();
                grille_illustration.execute(this.illustration_chem);
            }

        }else //Téléchargement si necessaire
        {
            //Controle de la validité du cache
            String str_time_cache = LectureFichier("time_save_cache_document_illustration_"+ref_grille+".txt");
            // Without a saved time the age is the full current minute count, so the first visit
            // always downloads.
            int int_time_cache = 0;
            if (!str_time_cache.isEmpty()) {
                int_time_cache = Integer.parseInt(str_time_cache);
            }

            int age_cache = GetTimeNowMinutes() - int_time_cache;

            //Controler l'age du cache avec le paramètre stocké (minutes):
            String str_param_age_cache = LectureFichier("duree_validite_cache.ini");
            // Without a validity setting the limit is 0, so every call with a network downloads
            // again.
            int int_param_age_cache = 0;
            if (!str_param_age_cache.isEmpty()) {
                int_param_age_cache = Integer.parseInt(str_param_age_cache);
            }

            //Si age cache atteint ou supérieur à int_param_age_cache, alors le cache est trop vieux, on fait un download
            if (age_cache >= int_param_age_cache) {
                if (ConnexionOK()) {
                    DownloadDocument grille_illustration = new DownloadDocument();
                    grille_illustration.execute(this.illustration_chem);
                }

            }
        }
    }

    /**
     * Downloads a URL into the illustration cache file in the background, then redraws on the UI
     * thread.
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
                // getting file length
                int lenghtOfFile = conection.getContentLength();

                // input stream to read file - with 8k buffer
                input = new BufferedInputStream(url.openStream(), 8192);

                // The file name is tied to the grid reference, matching the path read by
                // DessinBitmapIllustration.
                File dir = getDir("fichiers_utilisateur", Context.MODE_PRIVATE);
                output = new FileOutputStream(dir.getAbsolutePath() + File.separator + "cache_document_illustration_"+ref_grille+".tmp");

                byte data[] = new byte[1024];

                long total = 0;

                // Progress is published as a percentage of the announced content length.
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // publishing the progress....
                    publishProgress("" + (int) ((total * 100) / lenghtOfFile));

                    // writing data to file
                    output.write(data, 0, count);
                }

                // flushing output
                output.flush();

                // closing streams
                output.close();
                input.close();
                return f_url[0];
            } catch (Exception e) {
                Log.e("Error: ", String.valueOf(e.getMessage()));
            } finally {
                try {
                    if (output != null) output.close();
                } catch (IOException e) {
                }
                try {
                    if (input != null) input.close();
                } catch (IOException e) {
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(String file_url) {

            // Runs whether or not the download worked; the cache time is recorded only when it did.
            File dir = getDir("fichiers_utilisateur", Context.MODE_PRIVATE);
            String filepath = dir.getAbsolutePath() + File.separator + "cache_document_illustration_"+ref_grille+".tmp";

            DessinMainImageView();

            //Enregistrer le timing du cache modifié
            if (file_url != null) {
                EcritureFichier("time_save_cache_document_illustration_"+ref_grille+".txt", String.valueOf(GetTimeNowMinutes()));
            }
        }
    }


    /**
     * Reports true when any network is in the CONNECTED state; setting i past the array ends the
     * loop at the first hit.
     */
    public boolean ConnexionOK()
    {
        boolean connexionOK = false;
        //------------------------------------------------------------
        ConnectivityManager connectivity;
        connectivity = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null)
        {
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null)
                for (int i = 0; i < info.length; i++)
                    if (info[i].getState() == NetworkInfo.State.CONNECTED)
                    {
                        connexionOK = true;
                        i=999;
                    }
        }
        //-------------------------------------------------------------
        return connexionOK;
    }

    /**
     * Returns the value of the first line whose text before its first "=" is exactly the name, so
     * "illustration" does not match "illustration_pos_x=3". A missing name gives "".
     */
    private String LectureValeurGrille(String nm_valeur)
    {
        String ligne="";
        int nb_lignes = table_grille_brute.length;
        for (int i=0;i<nb_lignes;i++)
        {
            if (table_grille_brute[i].contains(nm_valeur+"="))
            {
                int index = table_grille_brute[i].indexOf("=");
                String temp = table_grille_brute[i].substring(0,index);
                if (nm_valeur.contentEquals(temp))
                {
                    ligne=table_grille_brute[i];
                    break;
                }
            }
        }

        ligne = ligne.replace(nm_valeur+"=","");

        return ligne;
    }

    /**
     * Plays a sound resource unless sons.ini holds "non", stopping and releasing the
     * previous player first; failures are ignored.
     */
    private void playSound(int resId) {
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

    /**
     * Schedules OnTimer1 once (time_repet 0) or repeatedly; each call creates its own Timer
     * thread, which a one-shot call ends once it has run.
     */
    public void StartTimer1(long time_initial, long time_repet)
    {
        final Timer myTimer = new Timer();
        if (time_repet==0)
        {
            myTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    OnTimer1();
                    myTimer.cancel();
                }
            }, time_initial);
        }else
        {
            myTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    OnTimer1();
                }
            },time_initial, time_repet);
        }
    }

    /**
     * Created with the activity on the main thread, so posts run where views may be touched,
     * unlike the Timer thread.
     */
    final Handler handlerTimer1 = new Handler();
    private void OnTimer1()
    {
        handlerTimer1.post(new Runnable() {
            public void run() {
                ScrollGrille(requete_scroll_x,requete_scroll_y);
                mainImageView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Same scheduling as the first timer, but calls OnTimer2.
     */
    public void StartTimer2(long time_initial, long time_repet)
    {
        final Timer myTimer = new Timer();
        if (time_repet==0)
        {
            myTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    OnTimer2();
                    myTimer.cancel();
                }
            }, time_initial);
        }else
        {
            myTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    OnTimer2();
                }
            },time_initial, time_repet);
        }
    }

    /**
     * Leaves the enlarged clue view after the delay when it is still open, using the same restore
     * order as a second tap on the clue, but without clearing the selection or hiding the
     * keyboard.
     */
    final Handler handlerTimer2 = new Handler();
    private void OnTimer2()
    {
        handlerTimer2.post(new Runnable() {
            public void run() {
                if (mode_affichage_case_def) {
                    mode_affichage_case_def = false;

                    grille_width = memo_grille_width;
                    memo_grille_width = 99999;
                    grille_height = memo_grille_height;
                    memo_grille_height = 99999;

                    epaisseur_trait_grille = memo_epaisseur_trait_grille;
                    memo_epaisseur_trait_grille = 99999;

                    DessinMainImageView();

                    grille_left = memo_grille_left;
                    memo_grille_left = 99999;
                    grille_top = memo_grille_top;
                    memo_grille_top = 99999;

                    ScrollGrille(memo_scroll_x, memo_scroll_y);
                    memo_scroll_x = 99999;
                    memo_scroll_y = 99999;
                }
            }
        });
    }

    //E C R I T U R E -------------------------------------------
    private void EcritureFichier(String nomFichier, String monText)
    {
        // Writes the whole text to a file in the app's private directory "fichiers_utilisateur",
        // replacing any previous content; errors are only printed.
        BufferedWriter writer = null;
        try
        {
            File dir = getDir("fichiers_utilisateur", Context.MODE_PRIVATE);
            File newfile = new File(dir.getAbsolutePath() + File.separator + nomFichier);
            newfile.createNewFile();

            writer = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(newfile)));

            writer.write(monText);
        } // end try
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            try
            {
                if (writer != null)
                    writer.close();
            } // end try
            catch (IOException ex)
            {
                ex.printStackTrace();
            } // end catch
        } // end finally
    }


    /**
     * Returns the file's text, or "" when it is missing or unreadable. Line breaks are dropped, so
     * "a\nb" reads as "ab".
     */
    private String LectureFichier(String nomFichier)
    {
        String monText = "";

        File dir = getDir("fichiers_utilisateur", Context.MODE_PRIVATE);
        File newfile = new File(dir.getAbsolutePath() + File.separator + nomFichier);
        if (newfile.exists())
        {
            BufferedReader reader = null;
            try
            {
                reader = new BufferedReader(
                        new InputStreamReader(new FileInputStream(newfile)));

                // read the text
                StringBuffer buffer = new StringBuffer();
                for (String line = reader.readLine(); line != null;
                     line = reader.readLine())
                    buffer.append(line);
                monText = buffer.toString();
            } // end try
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            finally
            {
                try
                {
                    if (reader != null)
                        reader.close();
                } // end try
                catch (IOException ex)
                {
                    ex.printStackTrace();
                } // end catch
            } // end finally
        }

        return monText;
    }

    /**
     * Looks up "<name> = value;" in the cached remote file, preferring "<name_lang> = " for the
     * app language when present. The value ends at the first ";" and "{{br}}" becomes a line
     * break. An empty name returns the whole file, and an unknown name gives "".
     */
    private String LectureStringRemoteParametre(String _nm_valeur)
    {
        String nm_valeur = _nm_valeur;
        String recherche = "";
        // An empty file is read again on every call, since only non-empty content is kept.
        if (contenu_brut_fichier_remote_ini.isEmpty()) {
            contenu_brut_fichier_remote_ini = LectureFichier("remote_ini.ini");
        }
        String ret = "";

        if (contenu_brut_fichier_remote_ini.contains("<"+nm_valeur+"_"+getString(R.string.language)+"> = "))
        {
            nm_valeur = nm_valeur+"_"+getString(R.string.language);
        }

        if (contenu_brut_fichier_remote_ini.contentEquals("")) {
            ret="";
        }else
        if (nm_valeur.contentEquals("")) {
            ret = contenu_brut_fichier_remote_ini;
        }else
        {
            recherche="<"+nm_valeur+"> = ";
            if (!contenu_brut_fichier_remote_ini.contains(recherche)) {
                ret= "";
            }else{
                int index1 = contenu_brut_fichier_remote_ini.indexOf(recherche,0) + recherche.length();
                int index2 = contenu_brut_fichier_remote_ini.indexOf(";", index1);
                String chaine = contenu_brut_fichier_remote_ini.substring(index1, index2);
                chaine = chaine.replace("{{br}}", "\n");
                chaine = chaine.replace("{{BR}}", "\n");

                ret = chaine;
            }
        }
        return ret;
    }


    /**
     * Minutes since the epoch, the unit used for the cache timestamps.
     */
    public int GetTimeNowMinutes()
    {
        Long tsnow = System.currentTimeMillis()/60000;
        int now = tsnow.intValue();

        return now;
    }

    /**
     * Like EnvoiStats but for a given label, and it starts the service only when the line differs
     * from the one last stored.
     */
    public void EnvoiEnregistrement(String enregistrement) {
        if (ConnexionOK()) {
            String parametre = "Apli=" + getString(R.string.num_volume);
            String page = "_" + enregistrement;
            if (!page.contentEquals("_")) {
                parametre = parametre + page;
            } else {
                parametre = parametre + "_niveau4";
            }

            parametre = parametre.replace("/", "|");
            parametre = parametre.replace(" - ", "-");
            parametre = parametre.replace(" :", ":");
            parametre = parametre.replace(" ", "_");
            parametre = parametre.replace("é", "e");
            parametre = parametre.replace("è", "e");
            parametre = parametre.replace("à", "a");

            //Ne pas faire l'envoi si la ligne de paramètres ne change pas
            if (!LectureFichier("ligne_parametres_stats").contentEquals(parametre))
            {
                EcritureFichier("ligne_parametres_stats", parametre);
                startService(new Intent(this, ServiceEnvoiStats.class));
            }
        }
    }

    /**
     * Locks the screen to portrait or landscape from the remote "orientation" value; any other
     * value leaves the orientation free.
     */
    public void SetOrientation()
    {
        String orientation = LectureStringRemoteParametre("orientation");
        if (orientation.contentEquals("portrait"))
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        if (orientation.contentEquals("paysage"))
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }
}
