/*
 * Shows one crossword grid chosen by four request files, lets the player fill it with an on-screen
 * button keyboard, and keeps progress in small text files in the private "fichiers_utilisateur"
 * directory. OnPaint is the central reload: it re-inflates the layout when the keyboard is
 * requested, parses the grid document read from the cached remote parameter file into solution and
 * user tables, reloads the saved answers, and then redraws everything into a fresh bitmap through
 * DessinMainImageView. Taps on the image are mapped to 1-based cells; header cells show a
 * definition, and letter cells place the pointer that keyboard keys write through, save and
 * advance. Because every OnPaint reloads the answers from storage, each change to
 * table_grille_utilisateur must be saved with EnregistrementGrilleUtilisateur before the next
 * OnPaint. Illustration images download through an AsyncTask into a cache file, and short Timer
 * delays hand work back to the UI thread through Handlers.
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

public class GrilleCroise extends AppCompatActivity {

    /**
     * Single sound player reused by playSound, which stops and releases the previous instance
     * before creating a new one; onDestroy releases the last one.
     */
    private MediaPlayer mPlayer = null;
    /**
     * Lazily filled copy of remote_ini.ini, loaded on the first LectureStringRemoteParametre call.
     * While the file is empty or missing the field stays empty, so the file is read again on every
     * lookup.
     */
    String contenu_brut_fichier_remote_ini = "";

    //ads
    AdView mAdView;

    //key_param
    String type_clavier = "azerty";
    /**
     * Pointer movement after a typed letter: "lettre" keeps the pointer in place, "ligne" moves it
     * right and "colonne" moves it down. It is compared with == elsewhere, which works only
     * because every assignment uses a string literal and equal literals are the same interned
     * object.
     */
    String deplac_pointeur_clavier = "lettre"; //lettre/ligne/colonne

    /**
     * Screen size in pixels, refreshed in onCreate and DessinMainImageView. orientation is "hor"
     * when the width exceeds the height, otherwise "vert", and it selects which keyboard layout
     * gets bound.
     */
    int largeur_ecran = 0;
    int hauteur_ecran = 0;
    String orientation = "";

    //mes objet visuel
    ImageView mainImageView;

    /**
     * Vertical and horizontal scroll views that wrap the grid image. OnPaint looks them up again
     * on every call because SetClavier may have re-inflated the layout and replaced every view.
     */
    ScrollView sv;
    HorizontalScrollView sv2;

    //clavier
    Button cl1butlettre;
    /**
     * The cl1… buttons belong to the landscape keyboard (ids but_HOR_…) and the cl2… buttons to
     * the portrait one (ids but_VERT_…). ChargementClavier binds only the set for the current
     * orientation, and SetTextesSize touches only that set.
     */
    ImageButton cl1butsuivant;
    ImageButton cl1butprecedent;

    //mes valeurs graphiques
    int MainImageView_width = 0;
    /**
     * Size of the bitmap shown in mainImageView, set by DessinMainImageView from the screen width
     * and zoom; the height keeps the grid's row-to-column ratio.
     */
    int MainImageView_height = 0;
    /**
     * Grid origin and size inside the bitmap. DessinGrilleVide overwrites them on every draw, and
     * GetRectangleCase, DessinLettreDansCase and the tap handler read them, so they only hold real
     * values after a first draw.
     */
    int grille_top = 0;
    int grille_left = 0;
    int grille_width = 99999;
    int grille_height = 99999;
    /**
     * Column and row counts including the added header column and header row. OnPaint resets them
     * to 5 and 6 before ChargementGrille reads nb_col and nb_ligne from the document and adds one
     * to each.
     */
    int nb_colonnes = 0;
    int nb_lignes = 0;
    /**
     * Size of one cell, stored by DessinCaseVide as the grid size divided by the counts and
     * rounded down, e.g. 1080 / 5 = 216 px.
     */
    int largeur_cases = 0;
    int hauteur_cases = 0;
    /**
     * Grid line thickness, derived in DessinCaseVide as the cell height divided by
     * rapport_epaisseur_trait_grille, e.g. 216 / 15 = 14 px.
     */
    int epaisseur_trait_grille = 0;
    int rapport_epaisseur_trait_grille = 15;
    /**
     * Zoom percentage, 100 or 200. In portrait it scales the bitmap width; in landscape it scales
     * the grid width from half of the bitmap to all of it.
     */
    int pc_zoom = 100;
    /**
     * True while the custom keyboard should be shown. SetClavier reads it during a full OnPaint,
     * and the options menu shows the matching toggle title.
     */
    boolean demande_affichage_clavier = true;
    /**
     * Last known scroll offsets of the two scroll views, updated on touch and whenever a pending
     * scroll is applied.
     */
    int scroll_grille_X = 0;
    int scroll_grille_Y = 0;
    /**
     * Pending scroll targets; -1 means none. DessinMainImageView applies any value of 0 or more
     * and then resets it to -1, so each target is used once.
     */
    int scroll_grille_X_To = -1;
    int scroll_grille_Y_To = -1;

    //timer
    int requete_scroll_x = 0;
    /**
     * Scroll target stored by ScrollGrilleRetarde and applied later by OnTimer1 on the UI thread.
     */
    int requete_scroll_y = 0;

    /**
     * Lines of the grid document after ChargementGrille has turned each £ into a line break;
     * LectureValeurGrille searches these for name=value lines.
     */
    String[] table_grille_brute;
    TextView texteview_definition;

    /**
     * 1-based column and row of the keyboard pointer. A value of 0 means no cell is selected, and
     * keys that write or erase do nothing while either coordinate is 0.
     */
    int pointeur_case_x = 0;
    int pointeur_case_y = 0;

    /**
     * Fixed 100 by 100 tables indexed [column][row] from 0, which limits grids to 100 columns and
     * 100 rows including the header ones. The user table holds one-character strings, with a space
     * for an empty letter cell and # for every header or black cell.
     */
    String[][] table_grille_utilisateur = new String[100][100];
    /**
     * Serialised grids: each row's characters followed by |, so a grid of C columns and L rows
     * takes C × L + L characters. grille_utilisateur is compared with grille_solution as a whole
     * to decide the status.
     */
    String grille_utilisateur = "";
    String grille_solution = "";
    String[][] table_grille_solution = new String[100][100];
    /**
     * Raw definition entries separated by #, each carrying a C|n| or L|n| key, with every '-'
     * already removed by ChargementGrille.
     */
    String definitions = "";
    String nom_grille = "";
    String nom_sys_grille = "";
    String[][] table_grille = new String[100][100];
    /**
     * Progress status written to status_<ref>.txt: "vide", "encours" or "terminee" after a load or
     * save, and "effacee" after a clear.
     */
    String status_grille = "";
    /**
     * Illustration URL and its placement in cell units as read from the document; an empty URL
     * means no illustration is downloaded or drawn.
     */
    String illustration_chem = "";
    String illustration_pos_x = "";
    String illustration_pos_y = "";
    String illustration_width = "";
    String illustration_height = "";

    int memo_grille_left = 999999;
    int memo_grille_top = 999999;
    int memo_grille_width = 999999;
    int memo_grille_height = 999999;
    int memo_scroll_x = 999999;
    int memo_scroll_y = 999999;
    int memo_epaisseur_trait_grille = 99999;


    /**
     * When true, taps on letter cells go to OnClickCaseDefinition(0, 0) instead of moving the
     * pointer, the grid geometry is not recomputed and the illustration is skipped.
     */
    boolean mode_affichage_case_def = false;
    int facteur_agrandissement_mode_affichage_case_def = 4;
    /**
     * Toggled by ShowErrors; when true, letters that differ from the solution are drawn in
     * couleur_lettres_fausses.
     */
    boolean affichage_erreurs = false;
    /**
     * Set once the grid matches the solution or after revealing it. While true, writing keys only
     * show a message; ClearAll is the only place that sets it back to false.
     */
    boolean grille_verrouillee = false;
    /**
     * Starts false on each new instance, so the opening hint in onCreate is shown once per created
     * activity.
     */
    boolean all_created = false;

    //settings
    boolean passage_intelligent_ligne_colonne = true;
    /**
     * User settings loaded by ParametresUtilisateurs; playSound reads sons.ini directly on each
     * call instead of this field.
     */
    boolean sons = true;
    boolean retour_auto_case_def = true;

    /**
     * Colour strings passed to Color.parseColor at draw time, in #AARRGGBB form. A non-empty value
     * in the matching .ini file replaces the default, and it must be a format parseColor accepts
     * or drawing throws IllegalArgumentException.
     */
    String couleur_fond_case_def = "#FFC0FFFF";
    String couleur_trait_grille_et_fleche = "#FF000000";
    String couleur_texte_definitions = "#FF000000";
    String couleur_lettres = "#FF000000";
    String couleur_lettres_fausses = "#FFFF0000";
    String couleur_fond_case_lettres = "#FFFFFFFF";
    String couleur_pointeur_case = "#FF00FF00";
    String couleur_fond_ecran = "#FFCCCCCC";
    String couleur_fond_cases_noires = "#FF000000";
    String couleur_texte_definitions_croises = "#FFFFFFFF";
    String couleur_surlignage_ligne_col_selectionee = "#FFFFFFD5";

    /**
     * Set when a header cell is tapped; DessinMainImageView then highlights that row or column and
     * shows its definition text. The clicked numbers are 1-based: column 1 means a row definition
     * and row 1 a column definition.
     */
    boolean affichage_definition = false;
    int colone_definition_cliquee = 0;
    int ligne_definition_cliquee = 0;

    ImageButton cl2butprecedent;
    Button cl2butL1;
    ImageButton cl2butsuivant;
    Button cl2butL2;
    Button cl2butL3;
    Button cl2butL4;
    Button cl2butL5;
    Button cl2butL6;
    Button cl2butL8;
    Button cl2butL7;
    Button cl2butL9;
    Button cl2butL10;
    ImageButton cl2buteffacer;
    Button cl2butlettre;
    Button cl2butL11;
    Button cl2butL12;
    Button cl2butcolonne;
    Button cl2butL13;
    Button cl2butL14;
    Button cl2butL15;
    Button cl2butL16;
    Button cl2butL17;
    Button cl2butL18;
    Button cl2butL19;
    Button cl2butL20;
    ImageButton cl2butfermeture;
    Button cl2butligne;
    ImageButton cl2butzoommoins;
    ImageButton cl2butzoomplus;
    Button cl2butL21;
    Button cl2butL22;
    Button cl2butL23;
    Button cl2butL24;
    Button cl2butL25;
    Button cl2butL26;
    ImageButton cl2butOptions;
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
    Button cl1butligne;
    Button cl1butcolonne;
    ImageButton cl1butzoomplus;
    ImageButton cl1butzoommoins;
    ImageButton cl1butfermeture;
    ImageButton cl1butOptions;
    ImageButton cl1buteffacer;

    //doc_demande
    String nm_categorie;
    /**
     * Request parts read from files. OnPaint joins them into a key such as
     * _cat<c>_scat<s>_zone<z>_doc<d>, which, prefixed with nom, note, grille or ref_grille, names
     * an entry in the remote parameters.
     */
    String nm_souscategorie;
    String nm_zone;
    String nm_document;
    String doc_demande;

    /**
     * Document values fetched with that key: the title, the note, the raw grid text parsed by
     * ChargementGrille, and the reference that names every saved file of this grid.
     */
    String nom_doc;
    String note_doc;
    String grille_doc;
    String ref_grille;
    String grille_brute;

    /**
     * Creates and loads a smart banner only while mAdView is null and only when none of three
     * conditions disables it: the pro key string found in pro_version_valide.ini, "nopub" in
     * status_affichage_pub.ini, or a remote type_banniere_tete that does not contain "google". The
     * ad unit id comes from the remote id_banniere value and falls back to the string resource
     * when that value is empty. SetClavier destroys and nulls the banner before calling this
     * again, because re-inflating the layout discards the old view.
     */
    public void Pub() {
        if (mAdView == null) {
            boolean pub_ok = true;
            String str_promesse = LectureFichier("pro_version_valide.ini");
            // The pro check only looks for the resource key string anywhere inside the stored
            // file.
            if (str_promesse.contains(getString(R.string.pro_version_key).toString())) {
                pub_ok = false;
            }
            String status = LectureFichier("status_affichage_pub.ini");
            if (status.contains("nopub")) {
                pub_ok = false;
            }
            // An empty or missing banner type also fails this test and disables the banner.
            if (!LectureStringRemoteParametre("type_banniere_tete").contains("google")) {
                pub_ok = false;
            }
            if (pub_ok) {
                mAdView = new AdView(this);
                if (LectureStringRemoteParametre("id_banniere").isEmpty()) {
                    mAdView.setAdUnitId(getString(R.string.banner_ad_unit_id));
                } else {
                    mAdView.setAdUnitId(LectureStringRemoteParametre("id_banniere"));
                }
                mAdView.setAdSize(AdSize.SMART_BANNER);
                // The banner is appended to the admoblayout container of the layout that is
                // current at this moment.
                LinearLayout layout = (LinearLayout) findViewById(R.id.admoblayout);
                layout.addView(mAdView);
                AdRequest adRequest = new AdRequest.Builder().build();
                mAdView.loadAd(adRequest);
            }
        }
    }

    /**
     * Resumes the banner only if Pub created one; it stays null when ads are disabled.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mAdView != null) {
            mAdView.resume();
        }
    }

    /**
     * Pauses the banner before the superclass pause, mirroring the resume order.
     */
    @Override
    public void onPause() {
        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
    }

    /**
     * Destroys the banner and releases the sound player so neither outlives the activity.
     */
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
     * Order matters here: the orientation request and the user settings come before the first
     * paint, the screen size fixes orientation so OnPaint(false) binds the matching keyboard, and
     * that paint loads the grid and status_grille, which the opening hint depends on. Statistics
     * and the banner come last, once the layout holding admoblayout exists.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grille_croise);

        SetOrientation();
        ParametresUtilisateurs();
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        largeur_ecran = metrics.widthPixels;
        hauteur_ecran = metrics.heightPixels;
        // Landscape only when strictly wider than tall; a square screen counts as portrait.
        if (largeur_ecran > hauteur_ecran) {
            orientation = "hor";
        } else {
            orientation = "vert";
        }
        demande_affichage_clavier = true;
        OnPaint(false);
        // The hint names the locked state when the paint found a finished grid, otherwise it gives
        // the opening help; InfoBulle shows either one only when help bubbles are enabled, since
        // force is false.
        if (!all_created) {
            if (status_grille.contentEquals("terminee")) {
                InfoBulle(getString(R.string.message_grille_verrouillee), false);
            } else {
                InfoBulle(getString(R.string.texte_ouverture_grille_croisee), false);
            }
        }
        all_created = true;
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
     * Routes menu items to the same actions the keyboard offers; handled items return true and
     * unknown ids go to the superclass. The keyboard item calls the hide or show method that
     * matches the current flag, and each of those triggers a full repaint.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();


        switch (id) {

            case R.id.menu_fleche_options:
                Intent i = new Intent(this, Options.class);
                startActivity(i);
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

            case R.id.menu_afficher_clavier:
                if (demande_affichage_clavier) {
                    MascageClavier();
                } else {
                    AffichageClavier();
                }
                break;

            case R.id.menu_montrer_erreurs:
                ShowErrors();
                break;

            case R.id.menu_effacer_erreurs:
                ClearErrors();
                break;

            case R.menu.menu_grille_fleche:
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Refreshes the keyboard and error item titles each time the menu is prepared, so they name
     * the action the next tap will perform.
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
     * Loads settings from one-line files, where a missing file reads as empty. For the yes/no
     * settings only the exact values "oui" and "non" change a field, so any other content keeps
     * the current value. retour_auto_case_def and type_clavier write their default back when
     * missing, and each colour replaces its default only when its file is non-empty.
     */
    private void ParametresUtilisateurs() {

        //passage intelligent ligne / colonne
        String str_passage_intelligent_ligne_colonne = LectureFichier("passage_intelligent_ligne_colonne.ini");
        if (str_passage_intelligent_ligne_colonne.isEmpty()) {
            passage_intelligent_ligne_colonne = true;
        } else {
            if (str_passage_intelligent_ligne_colonne.contentEquals("oui")) {
                passage_intelligent_ligne_colonne = true;
            }
            if (str_passage_intelligent_ligne_colonne.contentEquals("non")) {
                passage_intelligent_ligne_colonne = false;
            }
        }

        //sons
        String str_sons = LectureFichier("sons.ini");
        if (str_sons.isEmpty()) {
            sons = true;
        } else {
            if (str_sons.contentEquals("oui")) {
                sons = true;
            }
            if (str_sons.contentEquals("non")) {
                sons = false;
            }
        }

        //retour auto case def
        String str_retour_auto_case_def = LectureFichier("retour_auto_case_def.ini");
        if (str_retour_auto_case_def.contentEquals("oui")) {
            retour_auto_case_def = true;
        }
        if (str_retour_auto_case_def.contentEquals("non")) {
            retour_auto_case_def = false;
        }
        // An empty file is both defaulted and written back, so the next read finds "oui".
        if (str_retour_auto_case_def.isEmpty()) {
            retour_auto_case_def = true;
            EcritureFichier("retour_auto_case_def.ini", "oui");
        }

        //type clavier
        type_clavier = LectureFichier("type_clavier.ini");
        // Any non-empty value is kept as is. A value other than azerty, qwerty or abcdef leaves
        // the button labels untouched and makes DecodageToucheClavier return the key id itself,
        // e.g. "L5".
        if (type_clavier.isEmpty()) {
            type_clavier = "azerty";
            EcritureFichier("type_clavier.ini", type_clavier);

        }

        String ini_couleur_fond_case_def = LectureFichier("couleur_fond_case_def.ini");
        if (!ini_couleur_fond_case_def.isEmpty()) {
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

        String ini_couleur_texte_definitions_croises = LectureFichier("couleur_texte_definitions_croises.ini");
        if (!ini_couleur_texte_definitions_croises.isEmpty()) {
            couleur_texte_definitions_croises = ini_couleur_texte_definitions_croises;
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

        String ini_couleur_surlignage_ligne_col_selectionee = LectureFichier("couleur_surlignage_ligne_col_selectionee.ini");
        if (!ini_couleur_surlignage_ligne_col_selectionee.isEmpty()) {
            couleur_surlignage_ligne_col_selectionee = ini_couleur_surlignage_ligne_col_selectionee;
        }
    }

    /**
     * Toggles the error display and repaints without rebuilding the keyboard; that repaint still
     * reloads the grid and the saved answers.
     */
    private void ShowErrors() {
        if (!affichage_erreurs) {
            affichage_erreurs = true;
            OnPaint(true);
        } else {
            affichage_erreurs = false;
            OnPaint(true);
        }
    }

    /**
     * Blanks every cell whose content differs from the solution. Header and black cells hold # in
     * both tables, so they stay untouched. The grid is saved before the repaint because OnPaint
     * reloads the answers from the saved file.
     */
    private void ClearErrors() {
        for (int x = 0; x < nb_colonnes; x++) {
            for (int y = 0; y < nb_lignes; y++) {
                if (!table_grille_solution[x][y].contentEquals(table_grille_utilisateur[x][y])) {
                    table_grille_utilisateur[x][y] = " ";
                }
            }
        }
        EnregistrementGrilleUtilisateur();

        // on repaint
        OnPaint(true);
    }

    /**
     * Asks for confirmation, then writes an empty answer file, sets the status "effacee" and
     * unlocks the grid. The repaint that follows finds the empty file, so
     * ChargementTableGrilleUtilisateur rebuilds a blank grid from the solution's layout.
     */
    private void ClearAll() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.menu_effacer_grille)
                .setMessage(R.string.message_confirmation_effacer_grille)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        EcritureFichier(ref_grille + ".txt", "");
                        status_grille = "effacee";
                        EcritureFichier("status_" + ref_grille + ".txt", status_grille);
                        grille_verrouillee = false;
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
     * Only offered while the grid is unlocked. On confirmation the solution string becomes the
     * answer string, is copied cell by cell into table_grille_utilisateur and saved, and the grid
     * is locked before the repaint.
     */
    private void Reveal() {
        if (!grille_verrouillee) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.menu_afficher_solution)
                    .setMessage(R.string.message_confirm_solve_puzzle)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            grille_utilisateur = grille_solution;
                            // A grid of 4 columns and 3 rows needs 4 × 3 + 3 = 15 characters: one
                            // per cell plus a | per row. On any other length a blank grid keeping
                            // the solution's # and | characters is built instead.
                            int nb_carac_requits = nb_lignes * nb_colonnes + nb_lignes;
                            if (grille_utilisateur.length() != nb_carac_requits) {
                                grille_utilisateur = "";
                                for (int i = 0; i < grille_solution.length(); i++) {
                                    if ((grille_solution.charAt(i) == '#') || (grille_solution.charAt(i) == '|')) {
                                        grille_utilisateur = grille_utilisateur + grille_solution.charAt(i);
                                    } else {
                                        grille_utilisateur = grille_utilisateur + " ";
                                    }
                                }
                            }
                            // With the | separators removed, cells are read left to right and wrap
                            // to the next row after nb_colonnes characters, matching the
                            // [column][row] table layout.
                            String tmp_grille_utilisateur = grille_utilisateur.replace("|", "");
                            int point_colonne = 0;
                            int point_ligne = 0;
                            String tmp = "";
                            for (int i = 0; i < tmp_grille_utilisateur.length(); i++) {
                                tmp = "";
                                tmp = tmp + tmp_grille_utilisateur.charAt(i);
                                table_grille_utilisateur[point_colonne][point_ligne] = tmp;
                                point_colonne = point_colonne + 1;
                                if (point_colonne > nb_colonnes - 1) {
                                    point_colonne = 0;
                                    point_ligne = point_ligne + 1;
                                }
                            }
                            // Saving also plays the bip sound and writes the status from the
                            // comparison with the solution; the lock is set afterwards so the
                            // repaint shows the locked state.
                            EnregistrementGrilleUtilisateur();

                            grille_verrouillee = true;

                            // on repaint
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
     * Sizes keyboard text from the shorter screen side: letter keys get 1/50 of it and the mode
     * keys 1/80, passed to setTextSize in its default sp unit, e.g. a 1080 px side gives 21 and
     * 13. The definition line uses the size stored in taille_caracteres_titres.ini, in pixels, or
     * 0 when that file is missing.
     */
    private void SetTextesSize() {
        // titres
        int taille_texte_bouton = 0;
        int taille_texte_nom = ConvertStringToInt(LectureFichier("taille_caracteres_titres.ini"));
        ConvertStringToInt(LectureFichier("taille_caracteres_textes.ini"));

        texteview_definition = (TextView) findViewById(R.id.texte_ligne_definition);
        // This size is in raw pixels, unlike the key sizes set in sp below.
        texteview_definition.setTextSize(TypedValue.COMPLEX_UNIT_PX, taille_texte_nom);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int largeur_ecran = metrics.widthPixels;
        int hauteur_ecran = metrics.heightPixels;
        // Using the shorter side gives the same key sizes in landscape and portrait on the same
        // device.
        if (hauteur_ecran < largeur_ecran) {
            largeur_ecran = hauteur_ecran;
        }

        if (orientation == "hor") {
            taille_texte_bouton = largeur_ecran / 50;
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
        if (orientation == "vert") {
            taille_texte_bouton = largeur_ecran / 50;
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
            // In portrait the case-mode key shrinks one unit per pass until its line height no
            // longer exceeds the row-mode key's; each pass also breaks any "tt" in its label into
            // "t-" and a new line.
            while (cl2butlettre.getLineHeight() > cl2butligne.getLineHeight()) {
                String texte = cl2butlettre.getText().toString();
                texte = texte.replace("tt", "t-\nt");
                cl2butlettre.setText(texte);
                taille_texte_bouton--;
                cl2butlettre.setTextSize(taille_texte_bouton);
            }

        }
    }

    /**
     * Binds the keyboard for the current orientation: each button gets a listener that passes a
     * fixed key id such as "L7", "ligne" or "zoom+" to Onclavier, then the other orientation's
     * container is emptied and the letter keys are labelled for the chosen layout. The labels set
     * here and the mapping in DecodageToucheClavier must give the same letter for each key id,
     * otherwise a key would write a letter other than the one shown. Landscape spreads L1–L14 and
     * L15–L26 over two rows; portrait uses rows of 10, 10 and 6.
     */
    private void ChargementClavier() {

        // chargement des boutons
        if (orientation == "hor") {
            // orientation is compared by reference; it only ever holds the literals "hor" or
            // "vert", so the comparison matches.
            cl1butOptions = (ImageButton) findViewById(R.id.but_HOR_L0_1);
            cl1butOptions.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("options");
                }
            });

            cl1butzoommoins = (ImageButton) findViewById(R.id.but_HOR_L0_2);
            cl1butzoommoins.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("zoom-");
                }
            });

            cl1butzoomplus = (ImageButton) findViewById(R.id.but_HOR_L0_3);
            cl1butzoomplus.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("zoom+");
                }
            });

            cl1butprecedent = (ImageButton) findViewById(R.id.but_HOR_L0_7);
            cl1butprecedent.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("precedent");
                }
            });

            cl1butsuivant = (ImageButton) findViewById(R.id.but_HOR_L0_8);
            cl1butsuivant.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("suivant");
                }
            });

            cl1butfermeture = (ImageButton) findViewById(R.id.but_HOR_L0_9);
            cl1butfermeture.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("fermeture");
                }
            });

            cl1buteffacer = (ImageButton) findViewById(R.id.but_HOR_L2_13);
            cl1buteffacer.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("effacer");
                }
            });

            cl1butligne = (Button) findViewById(R.id.but_HOR_L0_4);
            cl1butligne.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("ligne");
                }
            });

            cl1butlettre = (Button) findViewById(R.id.but_HOR_L0_5);
            cl1butlettre.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("lettre");
                }
            });

            cl1butcolonne = (Button) findViewById(R.id.but_HOR_L0_6);
            cl1butcolonne.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("colonne");
                }
            });

            cl1butL1 = (Button) findViewById(R.id.but_HOR_L1_1);
            cl1butL1.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("L1");
                }
            });

            cl1butL2 = (Button) findViewById(R.id.but_HOR_L1_2);
            cl1butL2.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("L2");
                }
            });

            cl1butL3 = (Button) findViewById(R.id.but_HOR_L1_3);
            cl1butL3.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("L3");
                }
            });

            cl1butL4 = (Button) findViewById(R.id.but_HOR_L1_4);
            cl1butL4.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("L4");
                }
            });

            cl1butL5 = (Button) findViewById(R.id.but_HOR_L1_5);
            cl1butL5.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("L5");
                }
            });

            cl1butL6 = (Button) findViewById(R.id.but_HOR_L1_6);
            cl1butL6.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("L6");
                }
            });

            cl1butL7 = (Button) findViewById(R.id.but_HOR_L1_7);
            cl1butL7.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("L7");
                }
            });

            cl1butL8 = (Button) findViewById(R.id.but_HOR_L1_8);
            cl1butL8.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("L8");
                }
            });

            cl1butL9 = (Button) findViewById(R.id.but_HOR_L1_9);
            cl1butL9.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("L9");
                }
            });

            cl1butL10 = (Button) findViewById(R.id.but_HOR_L1_10);
            cl1butL10.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("L10");
                }
            });

            cl1butL11 = (Button) findViewById(R.id.but_HOR_L1_11);
            cl1butL11.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("L11");
                }
            });

            cl1butL12 = (Button) findViewById(R.id.but_HOR_L1_12);
            cl1butL12.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("L12");
                }
            });

            cl1butL13 = (Button) findViewById(R.id.but_HOR_L1_13);
            cl1butL13.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("L13");
                }
            });

            cl1butL14 = (Button) findViewById(R.id.but_HOR_L1_14);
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

            cl1butL16 = (Button) findViewById(R.id.but_HOR_L2_2);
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


// MASQUAGE DU CLAVIER INUTILISE
            LinearLayout clavier_vert = (LinearLayout) findViewById(R.id.clavier_VERT);
            // Emptying the portrait container leaves only the landscape keyboard taking space on
            // screen.
            clavier_vert.removeAllViews();

// MISE EN FORME DU CLAVIER
            if (type_clavier.contentEquals("azerty")) {
                // Key L1 holds A in azerty, Q in qwerty and A in abcdef; a layout name matching
                // none of the three keeps whatever text the buttons already had.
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
            if (type_clavier.contentEquals("qwerty")) {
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
            if (type_clavier.contentEquals("abcdef")) {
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
            cl1butligne.setText(getString(R.string.texte_bouton_ligne));
            cl1butcolonne.setText(getString(R.string.texte_bouton_colonne));
            cl1butlettre.setText(getString(R.string.texte_bouton_case));
        }
        if (orientation == "vert") {
            // The portrait ids use a different row plan: zoom, mode and navigation keys sit on row
            // 0, while options, erase and close share row 3 with L21–L26.
            cl2butOptions = (ImageButton) findViewById(R.id.but_VERT_L3_1);
            cl2butOptions.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("options");
                }
            });

            cl2butzoommoins = (ImageButton) findViewById(R.id.but_VERT_L0_1);
            cl2butzoommoins.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("zoom-");
                }
            });

            cl2butzoomplus = (ImageButton) findViewById(R.id.but_VERT_L0_2);
            cl2butzoomplus.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("zoom+");
                }
            });

            cl2butprecedent = (ImageButton) findViewById(R.id.but_VERT_L0_6);
            cl2butprecedent.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("precedent");
                }
            });

            cl2butsuivant = (ImageButton) findViewById(R.id.but_VERT_L0_7);
            cl2butsuivant.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("suivant");
                }
            });

            cl2buteffacer = (ImageButton) findViewById(R.id.but_VERT_L3_8);
            cl2buteffacer.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("effacer");
                }
            });

            cl2butfermeture = (ImageButton) findViewById(R.id.but_VERT_L3_9);
            cl2butfermeture.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("fermeture");
                }
            });

            cl2butligne = (Button) findViewById(R.id.but_VERT_L0_3);
            cl2butligne.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("ligne");
                }
            });

            cl2butlettre = (Button) findViewById(R.id.but_VERT_L0_4);
            cl2butlettre.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("lettre");
                }
            });

            cl2butcolonne = (Button) findViewById(R.id.but_VERT_L0_5);
            cl2butcolonne.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("colonne");
                }
            });

            cl2butL1 = (Button) findViewById(R.id.but_VERT_L1_1);
            cl2butL1.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("L1");
                }
            });

            cl2butL2 = (Button) findViewById(R.id.but_VERT_L1_2);
            cl2butL2.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("L2");
                }
            });

            cl2butL3 = (Button) findViewById(R.id.but_VERT_L1_3);
            cl2butL3.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("L3");
                }
            });

            cl2butL4 = (Button) findViewById(R.id.but_VERT_L1_4);
            cl2butL4.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("L4");
                }
            });

            cl2butL5 = (Button) findViewById(R.id.but_VERT_L1_5);
            cl2butL5.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("L5");
                }
            });

            cl2butL6 = (Button) findViewById(R.id.but_VERT_L1_6);
            cl2butL6.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("L6");
                }
            });

            cl2butL7 = (Button) findViewById(R.id.but_VERT_L1_7);
            cl2butL7.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("L7");
                }
            });

            cl2butL8 = (Button) findViewById(R.id.but_VERT_L1_8);
            cl2butL8.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("L8");
                }
            });

            cl2butL9 = (Button) findViewById(R.id.but_VERT_L1_9);
            cl2butL9.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("L9");
                }
            });

            cl2butL10 = (Button) findViewById(R.id.but_VERT_L1_10);
            cl2butL10.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("L10");
                }
            });

            cl2butL11 = (Button) findViewById(R.id.but_VERT_L2_1);
            cl2butL11.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("L11");
                }
            });

            cl2butL12 = (Button) findViewById(R.id.but_VERT_L2_2);
            cl2butL12.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("L12");
                }
            });

            cl2butL13 = (Button) findViewById(R.id.but_VERT_L2_3);
            cl2butL13.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("L13");
                }
            });

            cl2butL14 = (Button) findViewById(R.id.but_VERT_L2_4);
            cl2butL14.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("L14");
                }
            });

            cl2butL15 = (Button) findViewById(R.id.but_VERT_L2_5);
            cl2butL15.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("L15");
                }
            });

            cl2butL16 = (Button) findViewById(R.id.but_VERT_L2_6);
            cl2butL16.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("L16");
                }
            });

            cl2butL17 = (Button) findViewById(R.id.but_VERT_L2_7);
            cl2butL17.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("L17");
                }
            });

            cl2butL18 = (Button) findViewById(R.id.but_VERT_L2_8);
            cl2butL18.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("L18");
                }
            });

            cl2butL19 = (Button) findViewById(R.id.but_VERT_L2_9);
            cl2butL19.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("L19");
                }
            });

            cl2butL20 = (Button) findViewById(R.id.but_VERT_L2_10);
            cl2butL20.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("L20");
                }
            });

            cl2butL21 = (Button) findViewById(R.id.but_VERT_L3_2);
            cl2butL21.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("L21");
                }
            });

            cl2butL22 = (Button) findViewById(R.id.but_VERT_L3_3);
            cl2butL22.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("L22");
                }
            });

            cl2butL23 = (Button) findViewById(R.id.but_VERT_L3_4);
            cl2butL23.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("L23");
                }
            });

            cl2butL24 = (Button) findViewById(R.id.but_VERT_L3_5);
            cl2butL24.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Onclavier("L24");
                }
            });

            cl2butL25 = (Button) findViewById(R.id.but_VERT_L3_6);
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

// MASQUAGE DU CLAVIER INUTILISE
            LinearLayout clavier_hor = (LinearLayout) findViewById(R.id.clavier_HOR);
            // Emptying the landscape container leaves only the portrait keyboard taking space on
            // screen.
            clavier_hor.removeAllViews();

// MISE EN FORME DU CLAVIER
            if (type_clavier.contentEquals("azerty")) {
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
            if (type_clavier.contentEquals("qwerty")) {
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
            if (type_clavier.contentEquals("abcdef")) {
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

        // Text sizes need the buttons bound above, so this step runs last.
        SetTextesSize();

    }

    /**
     * Showing the keyboard re-inflates the whole layout, which restores both keyboard containers
     * emptied earlier, and then binds the right one. Since the old banner view went away with the
     * old layout, the AdView is destroyed, nulled and rebuilt through Pub. Hiding only empties
     * both containers.
     */
    private void SetClavier() {

// AFFICHAGE DU CLAVIER
        if (demande_affichage_clavier) {
            // Re-inflating replaces every view, so all view fields must be looked up again
            // afterwards, which OnPaint does right after this call.
            setContentView(R.layout.activity_grille_croise);
            ChargementClavier();

            // affichage pub
            if (mAdView != null) {
                mAdView.destroy();
            }
            mAdView = null;
            Pub();
        } else {
            LinearLayout clavier_vert = (LinearLayout) findViewById(R.id.clavier_VERT);
            clavier_vert.removeAllViews();

            LinearLayout clavier_hor = (LinearLayout) findViewById(R.id.clavier_HOR);
            clavier_hor.removeAllViews();
        }
    }

    /**
     * Full reload and redraw. With alege false the layout and keyboard are rebuilt first; with
     * alege true that step is skipped, but everything else still runs: views are looked up,
     * listeners attached, the grid document re-parsed, the saved answers reloaded from storage and
     * the lock refreshed before drawing. Any unsaved change to table_grille_utilisateur is lost by
     * this call.
     */
    private void OnPaint(boolean alege) {

// CHARGEMENT DU CLAVIER
        if (!alege) {
            SetClavier();
        }

        // The definition line is collapsed on every paint; DessinMainImageView fills and sizes it
        // again when a definition is selected.
        texteview_definition = (TextView) findViewById(R.id.texte_ligne_definition);
        texteview_definition.setText("");
        texteview_definition.setHeight(0);

// CHARGEMENT DE LA GRILLE ET AUTRES IMAGES
        sv = (ScrollView) findViewById(R.id.scrollView1);
        sv2 = (HorizontalScrollView) findViewById(R.id.scrollView2);

// CHARGEMENT DE LA GRILLE
        mainImageView = (ImageView) findViewById(R.id.mainImageView);

        // A tap is handled on ACTION_UP only, so the cell is chosen where the finger lifts;
        // returning true keeps the image receiving the later events of the gesture.
        mainImageView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    OnClickmainImageView(v, event);
                }
                return true;
            }

        });

        // Both scroll listeners record the current offset and return false, so the views still
        // receive the touch and scroll normally.
        sv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                scroll_grille_Y = sv.getScrollY();
                OnScrollGrille();
                return false;
            }

        });

        sv2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                scroll_grille_X = sv2.getScrollX();
                OnScrollGrille();
                return false;
            }
        });

// CHARGEMENT DE LA GRILLE
        nb_colonnes = 5;
        // Fallback size used when the document gives no nb_col or nb_ligne. Both tables are
        // cleared so a smaller grid leaves no cells behind from a previous one.
        nb_lignes = 6;
        for (int i = 0; i < 100; i++) {
            for (int i2 = 0; i2 < 100; i2++) {
                table_grille[i][i2] = "";
                table_grille_solution[i][i2] = "";
            }
        }

//CHARGEMENT DE LA REQUETTE
        nm_categorie = LectureFichier("requette_affichage_categorie");
        // For request files holding 2, 1, 3 and 4 the key becomes _cat2_scat1_zone3_doc4.
        nm_souscategorie = LectureFichier("requette_affichage_souscategorie");
        nm_zone = LectureFichier("requette_affichage_zone");
        nm_document = LectureFichier("requette_affichage_document");
        doc_demande = "_cat" + nm_categorie;
        doc_demande = doc_demande + "_scat" + nm_souscategorie;
        doc_demande = doc_demande + "_zone" + nm_zone;
        doc_demande = doc_demande + "_doc" + nm_document;

        // Entries are looked up as nom_cat…, note_cat…, grille_cat… and ref_grille_cat…;
        // ref_grille then names the answer, status and cache files of this grid.
        nom_doc = LectureStringRemoteParametre("nom" + doc_demande);
        note_doc = LectureStringRemoteParametre("note" + doc_demande);
        grille_doc = LectureStringRemoteParametre("grille" + doc_demande);
        ref_grille = LectureStringRemoteParametre("ref_grille" + doc_demande);

        // ChargementGrille sets nb_colonnes, nb_lignes and the solution table, which loading the
        // user table below relies on.
        ChargementGrille();
        setTitle(nom_doc);

        // The user table is cleared before loading so cells outside the current grid hold empty
        // strings.
        for (int i = 0; i < 100; i++) {
            for (int i2 = 0; i2 < 100; i2++) {
                table_grille_utilisateur[i][i2] = "";
            }
        }

        // The answers come back from ref_grille.txt, so only saved changes survive this reload.
        ChargementTableGrilleUtilisateur();

        // A finished grid locks here, but an unfinished one is never unlocked by this step; the
        // check also rewrites the "terminee" status file when it succeeds.
        if (DetectionGrilleFinie()) {
            grille_verrouillee = true;
        }

// DESSIN DU FOND ET DE LA GRILLE
        DessinMainImageView();

    }

    /**
     * Empties the keyboard container that does not match the current orientation, the same step
     * ChargementClavier performs while binding.
     */
    private void SuppressionClavierInutile() {
        if (orientation == "hor") {
            LinearLayout clavier_vert = (LinearLayout) findViewById(R.id.clavier_VERT);
            clavier_vert.removeAllViews();
        }
        if (orientation == "vert") {
            LinearLayout clavier_hor = (LinearLayout) findViewById(R.id.clavier_HOR);
            clavier_hor.removeAllViews();
        }
    }

    /**
     * Repaints only when the flag actually changes, so tapping a letter cell while the keyboard is
     * already visible does not rebuild the layout.
     */
    private void AffichageClavier() {
        if (!demande_affichage_clavier) {
            demande_affichage_clavier = true;
            OnPaint(false);
        }
    }

    /**
     * Hides the keyboard through a full repaint, during which SetClavier empties both keyboard
     * containers.
     */
    private void MascageClavier() {
        if (demande_affichage_clavier) {
            demande_affichage_clavier = false;
            OnPaint(false);
        }
    }

    /**
     * Dispatches a key id from the custom keyboard. Zoom, options and close work even on a locked
     * grid; every other key is refused while locked. A letter is decoded for the current layout,
     * written at the pointer and saved, and then the pointer moves by the movement mode: one cell
     * right or down when that cell is a letter cell, otherwise the selection is cleared. The ids
     * are compared with ==, which holds because every listener passes a string literal.
     */
    private void Onclavier(String touche) {
        // Keys that stay available on a locked grid are handled first, before the lock check.
        if (touche == "fermeture") {
            MascageClavier();
            return;
        }
        if (touche == "zoom+") {
            ZoomPlus();
            return;
        }
        if (touche == "zoom-") {
            ZoomMoins();
            return;
        }
        if (touche == "options") {
            OnOptions();
            return;
        }

        // A locked grid clears the pointer and repaints with the keyboard rebuilt, after a forced
        // message.
        if (grille_verrouillee) {
            InfoBulle(getString(R.string.message_grille_verrouillee), true);
            // on nettoie le pointeur
            pointeur_case_x = 0;
            pointeur_case_y = 0;
            // on repaint
            OnPaint(false);
            return;
        }

        // case precedente
        if (touche == "precedent") {
            // Stepping only applies in line or column mode; in letter mode these keys change
            // nothing.
            OnToucheClavierPrecedent();
            return;
        }
        // case suivante
        if (touche == "suivant") {
            OnToucheClavierSuivant();
            return;
        }
        // passage en mode ligne
        if (touche == "ligne") {
            // Mode keys only change how the pointer moves and how its marker is drawn: a right
            // triangle for ligne, a down triangle for colonne and a dot for lettre.
            deplac_pointeur_clavier = "ligne";
            // on repaint
            OnPaint(true);
            return;
        }
        // passage en mode lettre
        if (touche == "lettre") {
            deplac_pointeur_clavier = "lettre";
            // on repaint
            OnPaint(true);
            return;
        }
        // passage en mode colonne
        if (touche == "colonne") {
            deplac_pointeur_clavier = "colonne";
            // on repaint
            OnPaint(true);
            return;
        }

        // effacage de la case
        if (touche == "effacer") {
            // Erasing writes a space, the blank-cell value used by the save format and by
            // ClearErrors; the pointer does not move and no repaint from storage follows.
            if ((pointeur_case_x > 0) && (pointeur_case_y > 0)) {
                //on efface la lettre
                EcritureCaseGrilleUtilistauer(pointeur_case_x, pointeur_case_y, " ");
                EnregistrementGrilleUtilisateur();
            }
            return;
        }

        // Ecriture de la lettre dans la grille
        String lettre = DecodageToucheClavier(touche);
        // Nothing is written when no cell is selected. Otherwise the write redraws at once, and
        // the save persists it before any movement repaint reloads from storage.
        if ((pointeur_case_x > 0) && (pointeur_case_y > 0)) {
            //on ecrit la lettre
            EcritureCaseGrilleUtilistauer(pointeur_case_x, pointeur_case_y, lettre);
            EnregistrementGrilleUtilisateur();

            //on deplace le pointeur
            if (deplac_pointeur_clavier == "colonne") {
                // In column mode a letter typed at (3, 4) moves the pointer to (3, 5) when that is
                // a letter cell; if it is a black cell or lies past the last row, the selection is
                // cleared instead.
                if (IsCaseLettre(pointeur_case_x, pointeur_case_y + 1)) {
                    pointeur_case_y = pointeur_case_y + 1;
                    OnPaint(true);
                } else {
                    // case suivante remise a zero
                    pointeur_case_x = 0;
                    pointeur_case_y = 0;
                    OnPaint(true);
                }
            }
            // Line mode follows the same rule one cell to the right, clearing the selection at a
            // black cell or past the last column.
            if (deplac_pointeur_clavier == "ligne") {
                if (IsCaseLettre(pointeur_case_x + 1, pointeur_case_y)) {
                    pointeur_case_x = pointeur_case_x + 1;
                    OnPaint(true);
                } else {
                    // case suivante remise a zero
                    pointeur_case_x = 0;
                    pointeur_case_y = 0;
                    OnPaint(true);
                }
            }

            // verif si grille remplie
            if (DetectionGrilleFinie()) {
                // Completion locks the grid, shows a forced message and plays the success sound;
                // DetectionGrilleFinie has already written the "terminee" status.
                grille_verrouillee = true;
                InfoBulle(getString(R.string.message_bravo), true);
                playSound(R.raw.bravo);
            }

            //scroll
            Rect rc2 = new Rect();
            // Visible part of the vertical scroll view's content, compared below with the pointer
            // cell's rectangle in image coordinates.
            sv.getLocalVisibleRect(rc2);

            // scroll si besoin
            Rect rc = GetRectangleCase(pointeur_case_x, pointeur_case_y);
            // Scrolls one cell height down, or one cell width right, when the new cell's edge lies
            // past the visible area. After the selection was cleared, the (0, 0) rectangle lies
            // one cell above and left of the grid origin, so it normally triggers no scroll.
            if (rc2.bottom < rc.bottom) {
                ScrollGrille(scroll_grille_X, scroll_grille_Y + hauteur_cases);
            }
            if (rc2.right < rc.right) {
                ScrollGrille(scroll_grille_X + largeur_cases, scroll_grille_Y);
            }
        }
    }


    /**
     * Compares every cell of both tables, headers included, and returns false at the first
     * difference. On a full match it also writes "terminee" to the status file, so calling it has
     * a side effect even when the result is only checked.
     */
    private boolean DetectionGrilleFinie() {
        for (int x = 0; x < nb_colonnes; x++) {
            for (int y = 0; y < nb_lignes; y++) {
                if (!table_grille_solution[x][y].contentEquals(table_grille_utilisateur[x][y])) {
                    return false;
                }
            }
        }
        status_grille = "terminee";
        EcritureFichier("status_" + ref_grille + ".txt", status_grille);
        return true;
    }

    /**
     * Requires both pointer coordinates above 1, because row 1 and column 1 are headers, then
     * steps back one cell in the current direction when that cell is a letter cell; letter mode
     * does nothing.
     */
    private void OnToucheClavierPrecedent() {
        if ((pointeur_case_x > 1) && (pointeur_case_y > 1)) {
            if ((deplac_pointeur_clavier == "colonne") && (IsCaseLettre(pointeur_case_x, pointeur_case_y - 1))) {
                pointeur_case_y = pointeur_case_y - 1;
                OnPaint(true);
            }
            if ((deplac_pointeur_clavier == "ligne") && (IsCaseLettre(pointeur_case_x - 1, pointeur_case_y))) {
                pointeur_case_x = pointeur_case_x - 1;
                OnPaint(true);
            }
        }
    }

    /**
     * Opens the Options activity. Colours, keyboard layout and line/column switching are read into
     * fields only by ParametresUtilisateurs, which runs in onCreate.
     */
    private void OnOptions() {
        Intent i = new Intent(this, Options.class);
        startActivity(i);
    }

    /**
     * Forward counterpart of the previous-cell key, needing only a selected pointer; it never
     * wraps to another word.
     */
    private void OnToucheClavierSuivant() {
        if ((pointeur_case_x > 0) && (pointeur_case_y > 0)) {
            if ((deplac_pointeur_clavier == "colonne") && (IsCaseLettre(pointeur_case_x, pointeur_case_y + 1))) {
                pointeur_case_y = pointeur_case_y + 1;
                OnPaint(true);
            }
            if ((deplac_pointeur_clavier == "ligne") && (IsCaseLettre(pointeur_case_x + 1, pointeur_case_y))) {
                pointeur_case_x = pointeur_case_x + 1;
                OnPaint(true);
            }
        }
    }

    /**
     * Maps key ids L1–L26 to letters for the current layout, mirroring the labels set in
     * ChargementClavier; for example L11 gives Q in azerty, A in qwerty and K in abcdef. An
     * unknown layout or id returns the id unchanged, which is then written into the cell as is.
     */
    private String DecodageToucheClavier(String touche) {
        if (type_clavier.contentEquals("azerty")) {
            if (touche == "L1") {
                return "A";
            }
            if (touche == "L2") {
                return "Z";
            }
            if (touche == "L3") {
                return "E";
            }
            if (touche == "L4") {
                return "R";
            }
            if (touche == "L5") {
                return "T";
            }
            if (touche == "L6") {
                return "Y";
            }
            if (touche == "L7") {
                return "U";
            }
            if (touche == "L8") {
                return "I";
            }
            if (touche == "L9") {
                return "O";
            }
            if (touche == "L10") {
                return "P";
            }
            if (touche == "L11") {
                return "Q";
            }
            if (touche == "L12") {
                return "S";
            }
            if (touche == "L13") {
                return "D";
            }
            if (touche == "L14") {
                return "F";
            }
            if (touche == "L15") {
                return "G";
            }
            if (touche == "L16") {
                return "H";
            }
            if (touche == "L17") {
                return "J";
            }
            if (touche == "L18") {
                return "K";
            }
            if (touche == "L19") {
                return "L";
            }
            if (touche == "L20") {
                return "M";
            }
            if (touche == "L21") {
                return "W";
            }
            if (touche == "L22") {
                return "X";
            }
            if (touche == "L23") {
                return "C";
            }
            if (touche == "L24") {
                return "V";
            }
            if (touche == "L25") {
                return "B";
            }
            if (touche == "L26") {
                return "N";
            }
        }
        if (type_clavier.contentEquals("qwerty")) {
            if (touche == "L1") {
                return "Q";
            }
            if (touche == "L2") {
                return "W";
            }
            if (touche == "L3") {
                return "E";
            }
            if (touche == "L4") {
                return "R";
            }
            if (touche == "L5") {
                return "T";
            }
            if (touche == "L6") {
                return "Y";
            }
            if (touche == "L7") {
                return "U";
            }
            if (touche == "L8") {
                return "I";
            }
            if (touche == "L9") {
                return "O";
            }
            if (touche == "L10") {
                return "P";
            }
            if (touche == "L11") {
                return "A";
            }
            if (touche == "L12") {
                return "S";
            }
            if (touche == "L13") {
                return "D";
            }
            if (touche == "L14") {
                return "F";
            }
            if (touche == "L15") {
                return "G";
            }
            if (touche == "L16") {
                return "H";
            }
            if (touche == "L17") {
                return "J";
            }
            if (touche == "L18") {
                return "K";
            }
            if (touche == "L19") {
                return "L";
            }
            if (touche == "L20") {
                return "Z";
            }
            if (touche == "L21") {
                return "X";
            }
            if (touche == "L22") {
                return "C";
            }
            if (touche == "L23") {
                return "V";
            }
            if (touche == "L24") {
                return "B";
            }
            if (touche == "L25") {
                return "N";
            }
            if (touche == "L26") {
                return "M";
            }
        }
        // The abcdef branch reassigns the parameter instead of returning early and reaches the
        // same final return.
        if (type_clavier.contentEquals("abcdef")) {
            if (touche == "L1") {
                touche = "A";
            } else if (touche == "L2") {
                touche = "B";
            } else if (touche == "L3") {
                touche = "C";
            } else if (touche == "L4") {
                touche = "D";
            } else if (touche == "L5") {
                touche = "E";
            } else if (touche == "L6") {
                touche = "F";
            } else if (touche == "L7") {
                touche = "G";
            } else if (touche == "L8") {
                touche = "H";
            } else if (touche == "L9") {
                touche = "I";
            } else if (touche == "L10") {
                touche = "J";
            } else if (touche == "L11") {
                touche = "K";
            } else if (touche == "L12") {
                touche = "L";
            } else if (touche == "L13") {
                touche = "M";
            } else if (touche == "L14") {
                touche = "N";
            } else if (touche == "L15") {
                touche = "O";
            } else if (touche == "L16") {
                touche = "P";
            } else if (touche == "L17") {
                touche = "Q";
            } else if (touche == "L18") {
                touche = "R";
            } else if (touche == "L19") {
                touche = "S";
            } else if (touche == "L20") {
                touche = "T";
            } else if (touche == "L21") {
                touche = "U";
            } else if (touche == "L22") {
                touche = "V";
            } else if (touche == "L23") {
                touche = "W";
            } else if (touche == "L24") {
                touche = "X";
            } else if (touche == "L25") {
                touche = "Y";
            } else if (touche == "L26") {
                touche = "Z";
            }
        }

        return touche;
    }

    /**
     * Empty hook called after every recorded or applied scroll change; anything added here runs on
     * touch events of both scroll views and after each pending scroll.
     */
    private void OnScrollGrille() {
    }


    /**
     * Redraws the whole grid into a new bitmap: background, letter-cell backgrounds, highlighted
     * row or column, pointer marker, letters or header numbers, then grid lines on top, followed
     * by pending scrolls, the illustration and the definition text. The first grid pass also sets
     * the cell size fields that every later step reads, so the steps cannot be reordered. It draws
     * the tables as they are in memory and reloads nothing.
     */
    private void DessinMainImageView() {

        Rect rc;
        int largeur_de_la_grille;
        int hauteur_de_la_grille;

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Orientation is recomputed here as well, so a redraw after rotation uses the current
        // screen shape.
        largeur_ecran = metrics.widthPixels;
        hauteur_ecran = metrics.heightPixels;
        if (largeur_ecran > hauteur_ecran) {
            orientation = "hor";
        } else {
            orientation = "vert";
        }

        if (orientation.contentEquals("vert")) {
            // Portrait example: a 1080 px screen at zoom 100 gives a 1080 px wide bitmap, and with
            // 5 columns and 6 rows a height of 1080 × 6 / 5 = 1296; zoom 200 doubles both.
            MainImageView_width = Pourcent(pc_zoom, largeur_ecran);
            MainImageView_height = MainImageView_width;
            MainImageView_height = MainImageView_height * nb_lignes;
            MainImageView_height = MainImageView_height / nb_colonnes;
        }
        if (orientation.contentEquals("hor")) {
            // Landscape keeps the bitmap at the screen width; zoom only changes the grid size
            // inside it.
            MainImageView_width = Pourcent(100, largeur_ecran);
            MainImageView_height = MainImageView_width;
            MainImageView_height = MainImageView_height * nb_lignes;
            MainImageView_height = MainImageView_height / nb_colonnes;
        }

        // initialisation nouvelle bitmap
        Bitmap bitmap = Bitmap.createBitmap(MainImageView_width, MainImageView_height, Bitmap.Config.ARGB_8888);
        // A new ARGB_8888 bitmap is created on every redraw; at 1080 × 1296 it takes 1080 × 1296 ×
        // 4 bytes, about 5.6 MB.
        Canvas canvas = new Canvas(bitmap);


        // on dessine le fond de la grille
        DessinFond(canvas);

        // While mode_affichage_case_def is true the geometry from the previous draw is kept.
        if (!mode_affichage_case_def) {
            // dimensions de la grille
            if (largeur_ecran > hauteur_ecran) {
                // Landscape grid width is (zoom / 2)% of the bitmap, centred: on a 1920 px bitmap
                // zoom 100 gives 960 px at left 480, and zoom 200 gives 1920 px at left 0. The
                // height rounds one column down first, e.g. 960 / 5 = 192, then × 6 = 1152.
                grille_width = Pourcent(Pourcent(pc_zoom, 50), MainImageView_width);
                grille_height = (Pourcent(Pourcent(pc_zoom, 50), MainImageView_width) / nb_colonnes) * nb_lignes;
                grille_left = (MainImageView_width - grille_width) / 2;
            } else {
                grille_width = Pourcent(100, MainImageView_width);
                grille_height = (Pourcent(100, MainImageView_width) / nb_colonnes) * nb_lignes;
                grille_left = 0;
            }
        }


        largeur_de_la_grille = grille_width;
        hauteur_de_la_grille = grille_height;
        // The first pass draws every cell with the letter background and stores grille_left,
        // grille_top, the grid size, the cell size and epaisseur_trait_grille. A second pass after
        // the letters redraws only the lines, with a fully transparent fill and the thickness this
        // first pass computed, so lines stay on top of letters and black squares.
        DessinGrilleVide("fleche", grille_left, grille_top, nb_colonnes, nb_lignes, largeur_de_la_grille, hauteur_de_la_grille, 5, Color.parseColor(couleur_trait_grille_et_fleche), 255, Color.parseColor(couleur_fond_case_lettres), 255, canvas);

        //surlignage ligne ou colonne
        if (affichage_definition) {
            // Highlighting needs a clicked header other than the corner: column 1 with a row
            // number highlights that row from column 2 onwards, and row 1 with a column number
            // highlights that column from row 2 down.
            if ((colone_definition_cliquee > 1) || (ligne_definition_cliquee > 1)) {

                if ((colone_definition_cliquee != 1) || (ligne_definition_cliquee != 1)) {

                    //surlignage ligne
                    if (colone_definition_cliquee == 1) {
                        for (int i = 2; i < (nb_colonnes + 1); i++) {
                            Rect rc2 = GetRectangleCase(i, ligne_definition_cliquee);
                            DessinRect(rc2.left, rc2.top, rc2.right, rc2.bottom, Color.parseColor(couleur_surlignage_ligne_col_selectionee), 255, canvas);
                        }
                    }

                    //surlignage colonne
                    if (ligne_definition_cliquee == 1) {
                        for (int i = 2; i < (nb_lignes + 1); i++) {
                            Rect rc2 = GetRectangleCase(colone_definition_cliquee, i);
                            DessinRect(rc2.left, rc2.top, rc2.right, rc2.bottom, Color.parseColor(couleur_surlignage_ligne_col_selectionee), 255, canvas);
                        }
                    }

                }
            }
        }

        // pointeur avant dessin des lettres
        rc = GetRectangleCase(pointeur_case_x, pointeur_case_y);
        // The marker is drawn before the letters so a typed letter stays on top: a right triangle
        // in line mode, a down triangle in column mode and a dot of radius width / 3 otherwise.
        // Nothing is drawn while no cell is selected.
        if (pointeur_case_y > 0) {
            if (pointeur_case_y > 0) {
                boolean dessinne = false;
                if (deplac_pointeur_clavier.contentEquals("ligne")) {
                    DessinTriangleFleche(rc.left + rc.width() / 3, rc.top + rc.height() / 2, rc.width() / 3, "D", Color.parseColor(couleur_pointeur_case), 255, canvas);
                    dessinne = true;
                }
                if (deplac_pointeur_clavier.contentEquals("colonne")) {
                    DessinTriangleFleche(rc.left + rc.height() / 2, rc.top + rc.height() / 3, rc.height() / 3, "B", Color.parseColor(couleur_pointeur_case), 255, canvas);
                    dessinne = true;
                }
                if (!dessinne) {
                    DessinRond(rc.left, rc.top, rc.right, rc.bottom, rc.width() / 3, Color.parseColor(couleur_pointeur_case), 255, canvas);

                }
            }
        }

        int num_colonne = 0;
        int num_ligne = 0;


        // Cells whose solution is # are headers or black cells and go to
        // DessinCaseDefinitionCroisee. The rest draw the user's letter, in the wrong-letter colour
        // when error display is on and it differs from the solution, which includes empty cells
        // drawn as an invisible space.
        for (int i = 0; i < nb_colonnes; i++) {
            for (int i2 = 0; i2 < nb_lignes; i2++) {
                num_colonne = i + 1;
                num_ligne = i2 + 1;
                if (!table_grille_solution[i][i2].contentEquals("#")) {
                    if (affichage_erreurs) {
                        if (table_grille_solution[i][i2].contentEquals(table_grille_utilisateur[i][i2])) {
                            DessinLettreDansCase(table_grille_utilisateur[i][i2], num_colonne, num_ligne, Color.parseColor(couleur_lettres), 255, canvas);
                        } else {
                            DessinLettreDansCase(table_grille_utilisateur[i][i2], num_colonne, num_ligne, Color.parseColor(couleur_lettres_fausses), 255, canvas);
                        }
                    } else {
                        DessinLettreDansCase(table_grille_utilisateur[i][i2], num_colonne, num_ligne, Color.parseColor(couleur_lettres), 255, canvas);
                    }

                } else {
                    DessinCaseDefinitionCroisee(num_colonne, num_ligne, canvas);
                }
            }
        }

        //pose calque grille
        DessinGrilleVide("fleche", grille_left, grille_top, nb_colonnes, nb_lignes, largeur_de_la_grille, hauteur_de_la_grille, epaisseur_trait_grille, Color.parseColor(couleur_trait_grille_et_fleche), 255, Color.YELLOW, 0, canvas);

        //scroll
        if (scroll_grille_Y_To >= 0) {
            // Pending targets are applied once, recorded as the current offset and then reset to
            // -1.
            sv.scrollTo(0, scroll_grille_Y_To);
            scroll_grille_Y = scroll_grille_Y_To;
            scroll_grille_Y_To = -1;
            OnScrollGrille();
        }
        if (scroll_grille_X_To >= 0) {
            sv2.scrollTo(scroll_grille_X_To, 0);
            scroll_grille_X = scroll_grille_X_To;
            scroll_grille_X_To = -1;
            OnScrollGrille();
        }

        //Illlustration
        if (!illustration_chem.isEmpty()) {
            // Draws the illustration over the grid whenever the document names one; the image
            // comes from the cache file or the placeholder.
            Illustration(canvas);
        }

        //definition
        if (affichage_definition) {
            // The definition line shows the clicked header's text and starts at 1.5 × 30 sp high;
            // 200 ms later OnTimer3 enlarges it if the text wraps onto more than one line.
            String la_ligne_brute_de_definition = GetStringBrutDefinition(colone_definition_cliquee, ligne_definition_cliquee);
            texteview_definition.setText(la_ligne_brute_de_definition);
            texteview_definition.setTextColor(Color.parseColor(couleur_texte_definitions_croises));
            int px = ConvertSPtoPX(30);
            px = px + (px / 2);
            texteview_definition.setHeight(px);
            StartTimer3(200, 0);
        }

// RAFFRAICHISSEMENT DU FOND
        mainImageView.setImageBitmap(bitmap);

    }

    /**
     * Converts placement values given in cells into pixels, e.g. an x of 2 with 216 px cells gives
     * 432; non-numeric or empty values count as 0. The result is relative to the grid origin,
     * which DessinBitmapIllustration adds.
     */
    public void Illustration(Canvas canvas) {
        int posleft = ConvertStringToInt(illustration_pos_x) * largeur_cases;
        int postop = ConvertStringToInt(illustration_pos_y) * hauteur_cases;
        int width = ConvertStringToInt(illustration_width) * largeur_cases;
        int height = ConvertStringToInt(illustration_height) * hauteur_cases;
        if (!mode_affichage_case_def) {
            DessinBitmapIllustration(posleft, postop, width, height, 255, canvas);
        }
    }

    /**
     * Parses an integer and returns 0 for empty or non-numeric input instead of throwing.
     */
    public int ConvertStringToInt(String str) {
        int myNum = 0;
        try {
            myNum = Integer.parseInt(str);
        } catch (NumberFormatException nfe) {
        }
        return myNum;
    }

    /**
     * A definition containing four consecutive | marks a cell covered by the illustration, so the
     * definition drawers leave it alone.
     */
    public boolean IsCaseIllustree(int num_colonne, int num_ligne) {
        String definition = GetStringBrutDefinition(num_colonne, num_ligne);
        return definition.contains("||||");
    }

    /**
     * Arrow-word cell drawing: a definition beginning "1|" holds one clue and one arrow, one
     * beginning "2|" holds two stacked clues with two arrows; other prefixes and illustrated cells
     * draw nothing.
     */
    public void DessinCaseDefinitionFlechee(int num_colonne, int num_ligne, Canvas canvas) {

        // on regarde l'utilisation de la case
        if (!IsCaseIllustree(num_colonne, num_ligne)) {
            // The first character selects the single or double layout and the second must be | for
            // either to be drawn.
            String definition = GetStringBrutDefinition(num_colonne, num_ligne);
            // on dessine
            if (definition.charAt(0) == '1') {
                if (definition.charAt(1) == '|') {
                    DessinCaseSimpleDefinitionFlechee(definition, num_colonne, num_ligne, canvas);
                }
            }
            if (definition.charAt(0) == '2') {
                if (definition.charAt(1) == '|') {
                    DessinCaseDoubleDefinitionFlechee(definition, num_colonne, num_ligne, canvas);
                }
            }
        }
    }

    /**
     * Crossword header drawing: inner # cells become filled squares, column 1 shows the row number
     * and row 1 the column number, both counted without the header, so cell (1, 3) shows 2. The
     * corner (1, 1) stays empty, and illustrated cells are skipped.
     */
    public void DessinCaseDefinitionCroisee(int num_colonne, int num_ligne, Canvas canvas) {
        // on regarde l'utilisation de la case
        if (!IsCaseIllustree(num_colonne, num_ligne)) {
            if ((num_colonne > 1) && (num_ligne > 1)) {
                // on dessine un carre noir
                Rect rc = GetRectangleCase(num_colonne, num_ligne);
                DessinRect(rc.left, rc.top, rc.right, rc.bottom, Color.parseColor(couleur_fond_cases_noires), 255, canvas);
            } else {
                //on affiche le numero de la definition
                if ((num_colonne == 1) && (num_ligne > 1)) {
                    DessinLettreDansCase(String.valueOf(num_ligne - 1), num_colonne, num_ligne, Color.parseColor(couleur_lettres), 255, canvas);
                }
                if ((num_ligne == 1) && (num_colonne > 1)) {
                    DessinLettreDansCase(String.valueOf(num_colonne - 1), num_colonne, num_ligne, Color.parseColor(couleur_lettres), 255, canvas);
                }
            }
        }
    }

    /**
     * Parses "1|text|arrow": doubled | collapse into one, the "1|" prefix is dropped, <…> tags are
     * removed and the rest is split on |, giving the clue in tble[0] and the arrow code in
     * tble[1]. The cell is filled, the clue is wrapped into at most 5 lines and the arrow is drawn
     * from the cell edge.
     */
    public void DessinCaseSimpleDefinitionFlechee(String _definition, int num_colonne, int num_ligne, Canvas canvas) {

        // on separe les string arguments
        String definition = _definition.replace("||", "|");
        definition = SupprimerChartAtIndex(definition, 0);
        definition = SupprimerChartAtIndex(definition, 0);

        //on supprime les balises <...>
        while (definition.contains("<")) {
            // Each pass finds the first < and the next > after it, and removes every occurrence of
            // that exact tag.
            int index1 = definition.indexOf("<");
            int index2 = definition.indexOf(">", index1);
            String asup = definition.substring(index1, index2 + 1);
            definition = definition.replace(asup, "");
        }

        String[] tble = definition.replace("|", "\n").split("\n");

        Rect rc = GetRectangleCase(num_colonne, num_ligne);

        DessinRect(rc.left, rc.top, rc.right, rc.bottom, Color.parseColor(couleur_fond_case_def), 255, canvas);

        // on dessine le texte
        DessinTexteDansRectangle(tble[0], rc, 5, Color.parseColor(couleur_texte_definitions), 255, canvas, 0);

        // on dessine la fleche
        DessinFleche(tble[1], rc.left, rc.top, rc.right, rc.bottom, epaisseur_trait_grille, Color.parseColor(couleur_trait_grille_et_fleche), 255, canvas);

    }

    /**
     * Parses "2|…" with a trailing | added: after the prefix and tags are removed, tble[0] is the
     * lower clue, tble[1] the upper clue, tble[2] the lower arrow and tble[3] the upper arrow. For
     * "2|A|B|D|B" the top half shows B with a downward arrow and the bottom half shows A with a
     * right arrow, separated by a thin line one third of the grid thickness.
     */
    public void DessinCaseDoubleDefinitionFlechee(String _definition, int num_colonne, int num_ligne, Canvas canvas) {

        String definition = _definition + "|";

        // on separe les string arguments
        definition = SupprimerChartAtIndex(definition, 0);
        definition = SupprimerChartAtIndex(definition, 0);

        //on supprime les balises <...>
        while (definition.contains("<")) {
            int index1 = definition.indexOf("<");
            int index2 = definition.indexOf(">", index1);
            String asup = definition.substring(index1, index2 + 1);
            definition = definition.replace(asup, "");
        }

        String[] tble = definition.replace("|", "\n").split("\n");

        Rect rc = GetRectangleCase(num_colonne, num_ligne);

        DessinRect(rc.left, rc.top, rc.right, rc.bottom, Color.parseColor(couleur_fond_case_def), 255, canvas);

        // haut
        // on dessine le texte
        DessinTexteDansRectangle(tble[1], rc.left, rc.top, rc.right, rc.bottom - (rc.height() / 2), 3, Color.parseColor(couleur_texte_definitions), 255, canvas, 0);

        // bas
        // on dessine le texte
        DessinTexteDansRectangle(tble[0], rc.left, rc.top + (rc.height() / 2), rc.right, rc.bottom, 3, Color.parseColor(couleur_texte_definitions), 255, canvas, 0);

        // ligne de separation
        DessinTraitSimple(rc.left + largeur_cases / 10, rc.top + (rc.height() / 2), rc.right - largeur_cases / 10, rc.top + (rc.height() / 2), epaisseur_trait_grille / 3, Color.parseColor(couleur_texte_definitions), 255, canvas);

        // haut
        // on dessine la fleche
        DessinFleche(tble[3], rc.left, rc.top, rc.right, rc.bottom - (rc.height() / 2), epaisseur_trait_grille, Color.parseColor(couleur_trait_grille_et_fleche), 255, canvas);

        // bas
        // on dessine la fleche
        DessinFleche(tble[2], rc.left, rc.top + (rc.height() / 2), rc.right, rc.bottom, epaisseur_trait_grille, Color.parseColor(couleur_trait_grille_et_fleche), 255, canvas);
    }

    /**
     * Draws an arrow from the cell side named by the first code letter: D starts at the right
     * edge, B at the bottom, G at the left and H at the top, with a first segment one fifth of a
     * cell width long going outward. An optional second letter B, D or G turns by another segment,
     * and a head whose size equals the line thickness sits at the end. With 200 px cells, a right
     * edge at 400 and rows 200–400, code "DB" draws (400, 300) to (440, 300), then to (440, 340),
     * ending in a downward head. An empty code draws nothing.
     */
    public void DessinFleche(String type_fleche, int case_left, int case_top, int case_right, int case_bottom, int eppaisseur_trait, int couleur, int alpha, Canvas canvas) {

        if (type_fleche.length() < 1) {
            return;
        }

        int longeur_troncon1 = largeur_cases / 5;
        int ancrage_x = 0;
        int ancrage_y = 0;
        int tournant_x = 0;
        int tournant_y = 0;
        int extremite_x = 0;
        int extremite_y = 0;
        String orientation_fleche = "";

        // trait courbure 1
        if (type_fleche.charAt(0) == 'D') {
            // Anchors sit at the middle of the named edge, and the first segment runs straight
            // away from the cell.
            ancrage_x = case_right;
            ancrage_y = (case_top + case_bottom) / 2;
            tournant_x = ancrage_x + longeur_troncon1;
            tournant_y = ancrage_y;
            orientation_fleche = "D";
        }

        if (type_fleche.charAt(0) == 'B') {
            ancrage_x = (case_left + case_right) / 2;
            ancrage_y = case_bottom;
            tournant_x = ancrage_x;
            tournant_y = ancrage_y + longeur_troncon1;
            orientation_fleche = "B";
        }

        if (type_fleche.charAt(0) == 'G') {
            ancrage_x = case_left;
            ancrage_y = (case_top + case_bottom) / 2;
            tournant_x = ancrage_x - longeur_troncon1;
            tournant_y = ancrage_y;
            orientation_fleche = "G";
        }

        if (type_fleche.charAt(0) == 'H') {
            ancrage_x = (case_left + case_right) / 2;
            ancrage_y = case_top;
            tournant_x = ancrage_x;
            tournant_y = ancrage_y - longeur_troncon1;
            orientation_fleche = "H";
        }

        DessinTraitSimple(ancrage_x, ancrage_y, tournant_x, tournant_y, eppaisseur_trait, couleur, alpha, canvas);

        // trait courbure 2
        if (type_fleche.length() == 1) {
            extremite_x = tournant_x;
            extremite_y = tournant_y;
        } else {

            if (type_fleche.charAt(1) == 'B') {
                extremite_x = tournant_x;
                extremite_y = tournant_y + longeur_troncon1;
                orientation_fleche = "B";
            }

            if (type_fleche.charAt(1) == 'D') {
                extremite_x = tournant_x + longeur_troncon1;
                extremite_y = tournant_y;
                orientation_fleche = "D";
            }

            if (type_fleche.charAt(1) == 'G') {
                extremite_x = tournant_x - longeur_troncon1;
                extremite_y = tournant_y;
                orientation_fleche = "G";
            }

            DessinTraitSimple(tournant_x, tournant_y, extremite_x, extremite_y, eppaisseur_trait, couleur, alpha, canvas);
        }

        // fleche
        DessinTriangleFleche(extremite_x, extremite_y, eppaisseur_trait, orientation_fleche, couleur, alpha, canvas);

    }

    /**
     * Builds a filled triangle whose tip lies taille beyond (x, y): for "D" the points are (x,
     * y−t), (x+t, y), (x, y+t), pointing right; for "B" they are (x−t, y), (x, y+t), (x+t, y),
     * pointing down.
     */
    public void DessinTriangleFleche(int x, int y, int taille, String orientation, int couleur, int alpha, Canvas canvas) {

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeWidth(2);
        paint.setColor(couleur);
        paint.setAlpha(alpha);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setAntiAlias(true);

        Point point1_draw = new Point();
        Point point2_draw = new Point();
        Point point3_draw = new Point();

        if (orientation.contentEquals("D")) {
            point1_draw.set(x, y - taille);
            point2_draw.set(x + taille, y);
            point3_draw.set(x, y + taille);
        }

        if (orientation.contentEquals("B")) {
            point1_draw.set(x - taille, y);
            point2_draw.set(x, y + taille);
            point3_draw.set(x + taille, y);
        }

// triangle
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
     * Finds a header's definition and formats it for display. Column 1 searches for L|n| with n
     * the 0-based row, row 1 searches for C|n| with n the 0-based column. Tags are removed, µ is
     * shown as a full stop and space, and the key becomes a label, so for cell (1, 3) the entry
     * "L|2|Capitale" becomes the row-button label followed by " 2 : Capitale".
     */
    public String GetStringBrutDefinition(int _num_colonne, int _num_ligne) {

        int colonne = _num_colonne - 1;
        int ligne = _num_ligne - 1;

        // Splitting on # gives one entry per definition, since # separates entries in the stored
        // text.
        String[] table_def = definitions.split("#");
        String recherche = "";
        String ligne_def = "";

        if (colonne == 0) {
            recherche = "L|" + String.valueOf(ligne) + "|";
        }

        // For the corner both indices are 0, and the column key wins because it is assigned last.
        if (ligne == 0) {
            recherche = "C|" + String.valueOf(colonne) + "|";
        }

        // Every entry is scanned, so when several contain the key the last one is used; the key is
        // removed from it wherever it occurs.
        for (int i = 0; i < table_def.length; i++) {
            if (table_def[i].contains(recherche)) {
                ligne_def = table_def[i].replace(recherche, "");
            }
        }

        //on supprime les balises <...>
        while (ligne_def.contains("<")) {
            String a_sup = RechercheSousString(ligne_def, "<", ">");
            ligne_def = ligne_def.replace(a_sup, "");
        }
        ligne_def = ligne_def.replace("µ", ". ");

        // The key is put back in front so the replacements below turn it into a readable label and
        // number.
        ligne_def = recherche + " : " + ligne_def;
        ligne_def = ligne_def.replace("C|", getString(R.string.texte_bouton_colonne) + " ");
        ligne_def = ligne_def.replace("L|", getString(R.string.texte_bouton_ligne) + " ");
        ligne_def = ligne_def.replace("|", "");

        return ligne_def;

    }

    /**
     * Fills table_grille_solution from grille_solution in reading order, wrapping after
     * nb_colonnes cells, so nb_colonnes must already hold the document's value. With 4 columns,
     * "####|#ABC|" puts # across row 0 and #, A, B, C in row 1.
     */
    public void ChargementTableGrilleSolution() {

        String tmp_grille_solution = grille_solution.replace("|", "");
        int point_colonne = 0;
        int point_ligne = 0;
        String tmp = "";
        for (int i = 0; i < tmp_grille_solution.length(); i++) {
            tmp = "";
            tmp = tmp + tmp_grille_solution.charAt(i);
            table_grille_solution[point_colonne][point_ligne] = tmp;
            point_colonne = point_colonne + 1;
            // After the last column the next character starts a new row.
            if (point_colonne > (nb_colonnes - 1)) {
                point_colonne = 0;
                point_ligne = point_ligne + 1;
            }
        }

    }

    /**
     * Reloads the saved answers for ref_grille and sets status_grille from the file as read: empty
     * gives "vide", an exact match with the solution "terminee", anything else "encours". A saved
     * string of the wrong length, including an empty one, is replaced by a blank grid that keeps
     * the solution's # and | characters, and is then copied into the table the same way as the
     * solution.
     */
    public void ChargementTableGrilleUtilisateur() {

        //lecture grille
        grille_utilisateur = LectureFichier(ref_grille + ".txt");
        if (grille_utilisateur.isEmpty()) {
            status_grille = "vide";
        } else {
            if (grille_utilisateur.contentEquals(grille_solution)) {
                status_grille = "terminee";
            } else {
                status_grille = "encours";
            }
        }

        // on verifie que la taille correspond
        int nb_carac_requits = nb_lignes * nb_colonnes + nb_lignes;
        // The length check discards answers saved for a grid of another size before they are
        // copied into the table.
        if (grille_utilisateur.length() != nb_carac_requits) {
            // sinon ecriture d'une grille vide
            grille_utilisateur = "";
            for (int i = 0; i < grille_solution.length(); i++) {
                if ((grille_solution.charAt(i) == '#') || (grille_solution.charAt(i) == '|')) {
                    grille_utilisateur = grille_utilisateur + grille_solution.charAt(i);
                } else {
                    grille_utilisateur = grille_utilisateur + " ";
                }
            }
        }

        String tmp_grille_utilisateur = grille_utilisateur.replace("|", "");
        int point_colonne = 0;
        int point_ligne = 0;
        String tmp = "";
        for (int i = 0; i < tmp_grille_utilisateur.length(); i++) {
            tmp = "";
            tmp = tmp + tmp_grille_utilisateur.charAt(i);
            table_grille_utilisateur[point_colonne][point_ligne] = tmp;
            point_colonne = point_colonne + 1;
            if (point_colonne > (nb_colonnes - 1)) {
                point_colonne = 0;
                point_ligne = point_ligne + 1;
            }
        }

    }

    /**
     * Serialises the table row by row with a | after each row, the same layout as grille_solution,
     * so a completed grid compares equal to the solution; rows "####" and "#AB " give "####|#AB
     * |". It writes the answers and the status file, then plays the bip sound when sounds are on.
     */
    private void EnregistrementGrilleUtilisateur() {
        String str_grille = "";
        for (int y = 0; y < nb_lignes; y++) {
            for (int x = 0; x < nb_colonnes; x++) {
                // Rows form the outer loop and columns the inner one, so the string reads row by
                // row although the table is indexed [column][row].
                str_grille = str_grille + table_grille_utilisateur[x][y];
            }
            str_grille = str_grille + "|";
        }
        grille_utilisateur = str_grille;
        EcritureFichier(ref_grille + ".txt", str_grille);
        if (grille_utilisateur.isEmpty()) {
            status_grille = "vide";
        } else {
            if (grille_utilisateur.contentEquals(grille_solution)) {
                status_grille = "terminee";
            } else {
                status_grille = "encours";
            }
        }
        //ECRITURE FICHIER STATUS
        EcritureFichier("status_" + ref_grille + ".txt", status_grille);
        playSound(R.raw.bip);
    }

    /**
     * Fills the whole bitmap with the screen background colour before anything else is drawn.
     */
    private void DessinFond(Canvas canvas) {
        Paint paint = new Paint();
        paint.setColor(Color.parseColor(couleur_fond_ecran));
        canvas.drawRect(0, 0, MainImageView_width, MainImageView_height, paint);
    }

    /**
     * Draws a grid of cells sized largeur_grille / nb_colonnes by hauteur_grille / nb_lignes,
     * rounded down, and records the grid's position and size in the shared fields. The parameters
     * nb_colonnes and nb_lignes shadow the fields of the same name. Header cells get a zero-width
     * border, which Android draws as a one-pixel hairline, in the letter background colour instead
     * of the requested line colour.
     */
    private void DessinGrilleVide(String type, int pos_x, int pos_y, int nb_colonnes, int nb_lignes, int largeur_grille, int hauteur_grille, int eppaisseur_trait, int couleur_trait, int alpha_trait, int couleur_fond_cases, int alpha_fond_case, Canvas canvas) {
        grille_top = pos_y;
        grille_left = pos_x;
        grille_width = largeur_grille;
        grille_height = hauteur_grille;
        // Cells are placed at multiples of the rounded-down cell size, so a remainder stays unused
        // at the right and bottom: 1080 / 5 = 216 leaves nothing, while 1000 / 3 = 333 leaves 1
        // px.
        for (int col = 0; col < nb_colonnes; col++) {
            for (int lig = 0; lig < nb_lignes; lig++) {
                if ((col > 0) && (lig > 0)) {
                    DessinCaseVide(pos_x + (largeur_grille / nb_colonnes) * col, pos_y + (hauteur_grille / nb_lignes) * lig, largeur_grille / nb_colonnes, hauteur_grille / nb_lignes, eppaisseur_trait, couleur_trait, alpha_trait, couleur_fond_cases, alpha_fond_case, canvas);
                } else {
                    DessinCaseVide(pos_x + (largeur_grille / nb_colonnes) * col, pos_y + (hauteur_grille / nb_lignes) * lig, largeur_grille / nb_colonnes, hauteur_grille / nb_lignes, 0, Color.parseColor(couleur_fond_case_lettres), alpha_trait, couleur_fond_cases, alpha_fond_case, canvas);
                }
            }
        }
    }

    /**
     * Fills one cell and then strokes its four edges clockwise. It also stores the cell size and
     * recomputes epaisseur_trait_grille as height / 15, so the last cell drawn decides those
     * shared values.
     */
    private void DessinCaseVide(int pos_x, int pos_y, int largeur_case, int hauteur_case, int eppaisseur_trait, int couleur_trait, int alpha_trait, int couleur_fond_cases, int alpha_fond_case, Canvas canvas) {
        hauteur_cases = hauteur_case;
        largeur_cases = largeur_case;
        epaisseur_trait_grille = hauteur_cases / rapport_epaisseur_trait_grille;
        DessinRect(pos_x, pos_y, pos_x + largeur_case, pos_y + hauteur_case, couleur_fond_cases, alpha_fond_case, canvas);
        DessinTraitSimple(pos_x, pos_y, pos_x + largeur_case, pos_y, eppaisseur_trait, couleur_trait, alpha_trait, canvas);
        DessinTraitSimple(pos_x + largeur_case, pos_y, pos_x + largeur_case, pos_y + hauteur_case, eppaisseur_trait, couleur_trait, alpha_trait, canvas);
        DessinTraitSimple(pos_x + largeur_case, pos_y + hauteur_case, pos_x, pos_y + hauteur_case, eppaisseur_trait, couleur_trait, alpha_trait, canvas);
        DessinTraitSimple(pos_x, pos_y + hauteur_case, pos_x, pos_y, eppaisseur_trait, couleur_trait, alpha_trait, canvas);
    }

    /**
     * Centres text in a cell at two thirds of the cell height: for 216 px cells the size is 144,
     * the baseline starts at top + 144 + 36 = 180 and is raised by 144 / 8 = 18 to top + 162, and
     * the left edge is shifted by half the width the glyph leaves unused.
     */
    private void DessinLettreDansCase(String lettre, int _colonne, int _ligne, int couleur_lettre, int aplha, Canvas canvas) {

        int colonne = _colonne - 1;
        int ligne = _ligne - 1;

        //calcul position de la case
        int top_case = grille_top + hauteur_cases * ligne;
        int left_case = grille_left + largeur_cases * colonne;
        int taille_carac = (hauteur_cases / 3) * 2;

        // on calcule la largeur du texte
        TextPaint textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(taille_carac);
        textPaint.setColor(couleur_lettre);
        textPaint.setAlpha(aplha);
        int width = (int) textPaint.measureText(lettre);

        // on calcule la position de la letttre
        int left_lettre = left_case + (largeur_cases - width) / 2;
        int top_lettre = top_case + taille_carac + ((hauteur_cases - taille_carac) / 2);
        top_lettre = top_lettre - (taille_carac / 8);

        //on colle la lettre
        canvas.drawText(lettre, left_lettre, top_lettre, textPaint);

    }

    /**
     * Wraps the four coordinates in a Rect and delegates to the main overload.
     */
    private void DessinTexteDansRectangle(String _text, int left, int top, int right, int bottom, int nb_lignes_maxi, int couleur_lettre, int alpha_lettre, Canvas canvas, int reduction_taille_texte) {
        Rect rec = new Rect();
        rec.top = top;
        rec.left = left;
        rec.right = right;
        rec.bottom = bottom;
        DessinTexteDansRectangle(_text, rec, nb_lignes_maxi, couleur_lettre, alpha_lettre, canvas, reduction_taille_texte);
    }

    /**
     * Word-wraps text to the rectangle and draws it centred. Margins start at 10% of a cell and
     * the size at cell height / 6; when wrapping needs more than nb_lignes_maxi lines it retries
     * with reduction + 1, giving margins of 8, 6, 4 and 2% and sizes of height / 7 down to / 10,
     * and at reduction 4 it draws whatever line count results. Short texts are pushed down by
     * leading blank lines in 3- and 5-line cells.
     */
    private void DessinTexteDansRectangle(String _text, Rect _r, int nb_lignes_maxi, int couleur_lettre, int alpha_lettre, Canvas canvas, int reduction_taille_texte) {

        int pourcent_marge_interieure;

        //copie des dimensions du rectangle
        Rect r = new Rect();
        r.left = _r.left;
        r.top = _r.top;
        r.right = _r.right;
        r.bottom = _r.bottom;

        //marges interrieures
        pourcent_marge_interieure = 10;
        // Reduction 3 gives 10 − 6 = 4% and reduction 4 gives 2%, so the 1% floor is not reached
        // within the allowed steps.
        pourcent_marge_interieure = pourcent_marge_interieure - (reduction_taille_texte * 2);
        if (pourcent_marge_interieure < 1) {
            pourcent_marge_interieure = 1;
        }
        // Margins are percentages of a whole cell even when the rectangle is only half a cell, as
        // in the double definition.
        r.left = r.left + Pourcent(pourcent_marge_interieure, largeur_cases);
        r.top = r.top + Pourcent(pourcent_marge_interieure, hauteur_cases);
        r.right = r.right - Pourcent(pourcent_marge_interieure, largeur_cases);
        r.bottom = r.bottom - Pourcent(pourcent_marge_interieure, hauteur_cases);

        //longeur de la chaine
        int texte_size = hauteur_cases / (6 + reduction_taille_texte);
        TextPaint textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(texte_size);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(couleur_lettre);
        textPaint.setAlpha(alpha_lettre);

        // on decoupes les ligne
        String _text2 = _text + " \n";
        // A trailing " \n" is added before splitting on spaces, so the last piece is a line break
        // that ends the final line.
        String[] tb_def = _text2.split(" ");
        int nb_mots = tb_def.length;
        String def = "";
        // Before each word the current last line is measured; if it is still narrower than the
        // inner rectangle the word is appended after a space, otherwise the last space becomes a
        // line break before the word is appended. When no space exists yet, lastIndexOf returns −1
        // and ReplaceChartAtIndex leaves the text unchanged.
        for (int i = 0; i < nb_mots; i++) {
            String[] tb_temp = def.split("\n");
            int nb_ligne = tb_temp.length;
            String derniere_ligne = tb_temp[tb_temp.length - 1];
            TextPaint textPaint2 = new TextPaint();
            textPaint2.setAntiAlias(true);
            textPaint2.setTextSize(texte_size);
            textPaint2.setTextAlign(Paint.Align.CENTER);
            int text_width = (int) textPaint2.measureText(derniere_ligne);
            if (text_width < r.width()) {
                def = def + " ";
                def = def + tb_def[i];
            } else {
                int index = def.lastIndexOf(" ");
                def = ReplaceChartAtIndex(def, index, "\n");
                def = def + " ";
                def = def + tb_def[i];
            }
        }
        // Drops the leading space added before the first word.
        def = SupprimerChartAtIndex(def, 0);

        //texte centré
        int x = r.left;
        // The paint is centre-aligned, so lines are drawn at the rectangle's horizontal middle;
        // the first baseline sits half a text size below the inner top.
        int y = r.top + (int) textPaint.getTextSize() / 2;

        int nb_ligne = 0;
        String[] lignes = def.split("\n");
        for (String line : lignes) {
            nb_ligne = nb_ligne + 1;
        }
        // The retry receives the original rectangle, so its margins are recomputed from the
        // untouched bounds.
        if ((nb_ligne > nb_lignes_maxi) && (reduction_taille_texte < 4)) {
            DessinTexteDansRectangle(_text, _r, nb_lignes_maxi, Color.RED, alpha_lettre, canvas, reduction_taille_texte + 1);
        } else {
            // pseudo centrage vertical
            int nb_ligne_pour_pseudo_centarge_vertical = 0;
            // A 1-line text in a 5-line cell gets three blank lines above it, a 2-line text two
            // and a 3-line text one.
            for (String line : def.split("\n")) {
                nb_ligne_pour_pseudo_centarge_vertical = nb_ligne_pour_pseudo_centarge_vertical + 1;
            }
            if ((nb_ligne_pour_pseudo_centarge_vertical == 1) && (nb_lignes_maxi == 3)) {
                def = "\n" + def;
            }
            if ((nb_ligne_pour_pseudo_centarge_vertical == 1) && (nb_lignes_maxi == 5)) {
                def = "\n\n\n" + def;
            }
            if ((nb_ligne_pour_pseudo_centarge_vertical == 2) && (nb_lignes_maxi == 5)) {
                def = "\n\n" + def;
            }
            if ((nb_ligne_pour_pseudo_centarge_vertical == 3) && (nb_lignes_maxi == 5)) {
                def = "\n" + def;
            }

            //on affiche le texte
            for (String line : def.split("\n")) {
                // Each line moves the baseline down by 90% of the text size, e.g. 32 px for a size
                // of 36.
                int largeur_ligne = (int) textPaint.measureText(line);
                int decalage = r.width() / 2;
                canvas.drawText(line, x + decalage, y, textPaint);
                y += Pourcent(90, (int) textPaint.getTextSize());
                nb_ligne++;
            }
        }
    }

    // fonction qui retourne le rctangle d'une case en fonction de la colonne et de la ligne
    private Rect GetRectangleCase(int _colonne, int _ligne) {
        // Converts 1-based numbers to pixels from the grid origin: with the origin at (0, 0) and
        // 216 px cells, column 3 row 2 gives left 432, top 216, right 648 and bottom 432. Column
        // or row 0 gives a rectangle one cell before the origin.
        int colonne = _colonne - 1;
        int ligne = _ligne - 1;
        //calcul position de la case
        int top_case = grille_top + hauteur_cases * ligne;
        int left_case = grille_left + largeur_cases * colonne;

        Rect rc = new Rect();
        rc.top = top_case;
        rc.left = left_case;
        rc.bottom = hauteur_cases + top_case;
        rc.right = largeur_cases + left_case;

        return rc;
    }


    /**
     * Fills a rectangle; the alpha argument replaces the colour's own alpha, so 0 draws nothing
     * and 255 draws opaque.
     */
    private void DessinRect(int left, int top, int right, int bottom, int couleur, int alpha, Canvas canvas) {

        Paint paint = new Paint();
        paint.setColor(couleur);
        paint.setAlpha(alpha);
        float fl_left = left;
        float fl_top = top;
        float fl_right = right;
        float fl_bottom = bottom;
        canvas.drawRect(fl_left, fl_top, fl_right, fl_bottom, paint);
    }

    /**
     * Fills a circle of the given radius centred in the rectangle, with the same alpha rule as
     * DessinRect.
     */
    private void DessinRond(int left, int top, int right, int bottom, int rayon, int couleur, int alpha, Canvas canvas) {

        Paint paint = new Paint();
        paint.setColor(couleur);
        paint.setAlpha(alpha);
        float fl_left = left;
        float fl_top = top;
        float fl_right = right;
        float fl_bottom = bottom;
        canvas.drawCircle((left + right) / 2, (top + bottom) / 2, rayon, paint);
    }

    /**
     * Straight line with square caps, which extend each end by half the thickness so adjoining
     * cell edges meet without gaps at the corners.
     */
    private void DessinTraitSimple(int departx, int departy, int finx, int finy, int epaisseur, int couleur_trait, int alpha_trait, Canvas canvas) {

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
     * Anti-aliased line with round caps.
     */
    private void DessinTraiSurGrille(int _departx, int _departy, int _finx, int _finy, int epaisseur, int couleur, int alpha, Canvas canvas) {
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
     * Draws the cached download for this grid at the grid origin plus the given offset, scaled to
     * width × height. When the cache file is missing, or decoding or scaling throws, the bundled
     * wait image is drawn instead; a failure there draws nothing.
     */
    private void DessinBitmapIllustration(int pos_x, int pos_y, int width, int height, int alpha, Canvas canvas) {

        Paint paint = new Paint();
        paint.setAlpha(alpha);

        //on charge le cache
        File dir = this.getDir("fichiers_utilisateur", Context.MODE_PRIVATE);
        File filetest;
        filetest = new File(dir.getAbsolutePath() + File.separator + "cache_document_illustration_" + ref_grille + ".tmp");
        if (filetest.exists()) {
            try {
                // decodeFile returns null for a file it cannot decode, and the resize then throws,
                // which sends control to the placeholder branch.
                Bitmap bitmapfond = BitmapFactory.decodeFile(dir.getAbsolutePath() + File.separator + "cache_document_illustration_" + ref_grille + ".tmp");
                bitmapfond = getResizedBitmap(bitmapfond, width, height);
                canvas.drawBitmap(bitmapfond, grille_left + pos_x, grille_top + pos_y, paint);
            } catch (Exception e) {
                try {
                    Bitmap bitmapfond = BitmapFactory.decodeResource(getResources(), R.drawable.wait);
                    bitmapfond = getResizedBitmap(bitmapfond, width, height);
                    canvas.drawBitmap(bitmapfond, grille_left + pos_x, grille_top + pos_y, paint);
                } catch (Exception e2) {
                    //image non chargée
                }
            }
        } else {
            try {
                Bitmap bitmapfond = BitmapFactory.decodeResource(getResources(), R.drawable.wait);
                bitmapfond = getResizedBitmap(bitmapfond, width, height);
                canvas.drawBitmap(bitmapfond, grille_left + pos_x, grille_top + pos_y, paint);
            } catch (Exception e) {
                //image non chargée
            }
        }
    }

    /**
     * Scales bm to newWidth × newHeight with a matrix and recycles bm, so callers must not use the
     * source bitmap afterwards. A square target loses one row of height, so 200 × 200 becomes 200
     * × 199.
     */
    public Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) {

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int w_ecran = metrics.widthPixels;
        int h_ecran = metrics.heightPixels;
        int surface_ecran = w_ecran * h_ecran;
        int surface_nouvelle = newWidth * newHeight;

        int hauteur_ajustee = newHeight;
        if (hauteur_ajustee == newWidth) {
            hauteur_ajustee = hauteur_ajustee - 1;
        }

        int width = bm.getWidth();
        int height = bm.getHeight();
        float flnewWidth = (float) newWidth;
        float flnewHeight = (float) hauteur_ajustee;
        float flwidth = (float) width;
        float flheight = (float) height;
        float scaleWidth = flnewWidth / flwidth;
        float scaleHeight = flnewHeight / flheight;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);

        Bitmap resizedBitmap = Bitmap.createBitmap(
                bm, 0, 0, width, height, matrix, false);
        bm.recycle();

        return resizedBitmap;
    }

    /**
     * Turns a tap into 1-based cell numbers: Math.round(v + 0.5) equals floor(v) + 1, so with 216
     * px cells a tap 300 px right of the grid's left edge gives 300 / 216 = 1.39 and column 2.
     * Taps left of or above the grid, or past the last column or row, give (0, 0) and clear the
     * pointer without repainting. Cells whose solution is # open a definition; the others select a
     * letter cell.
     */
    private void OnClickmainImageView(View v, MotionEvent event) {

        float x_fond = event.getX();
        float y_fond = event.getY();

        float x_grille = x_fond - grille_left;
        float y_grille = y_fond - grille_top;

        float num_colonne = x_grille / largeur_cases;
        float num_ligne = y_grille / hauteur_cases;

        int int_num_colonne = (int) Math.round(num_colonne + 0.5);
        int int_num_ligne = (int) Math.round(num_ligne + 0.5);

        // Any coordinate outside 1 to the count clears both, so a tap in the margin beside the
        // grid deselects.
        if (int_num_colonne < 1) {
            int_num_colonne = 0;
            int_num_ligne = 0;
        }
        if (int_num_ligne < 1) {
            int_num_colonne = 0;
            int_num_ligne = 0;
        }
        if (int_num_colonne > nb_colonnes) {
            int_num_colonne = 0;
            int_num_ligne = 0;
        }
        if (int_num_ligne > nb_lignes) {
            int_num_colonne = 0;
            int_num_ligne = 0;
        }


        // on recupere le type de case:  defintion  ou  lettre
        if ((int_num_colonne == 0) || (int_num_ligne == 0)) {
            pointeur_case_x = 0;
            pointeur_case_y = 0;
        } else {
            // The solution, not the user table, decides whether a cell is a definition or a letter
            // cell.
            if (LectureCaseGrilleSolution(int_num_colonne, int_num_ligne).contentEquals("#")) {
                OnClickCaseDefinition(int_num_colonne, int_num_ligne);
            } else {
                OnClickCaseLettre(int_num_colonne, int_num_ligne);
            }
        }

    }

    /**
     * True only for cells inside the grid whose solution is #; coordinates are 1-based and the
     * bounds are checked before the table is read.
     */
    public boolean IsCaseDefinition(int colonne, int ligne) {
        return ((colonne > 0) && (ligne > 0) && (colonne <= nb_colonnes) && (ligne <= nb_lignes) && (LectureCaseGrilleSolution(colonne, ligne).contentEquals("#")));
    }

    /**
     * Bounds-checked counterpart used for pointer moves, so stepping past a grid edge returns
     * false instead of reading outside the grid.
     */
    public boolean IsCaseLettre(int colonne, int ligne) {
        return ((colonne > 0) && (ligne > 0) && (colonne <= nb_colonnes) && (ligne <= nb_lignes) && (!LectureCaseGrilleSolution(colonne, ligne).contentEquals("#")));
    }

    /**
     * Records the clicked header and clears the pointer; the full repaint then rebuilds the
     * keyboard and draws the highlight and the definition text.
     */
    public void OnClickCaseDefinition(int colonne, int ligne) {
        // seules les cases d'en-tete (premiere ligne ou premiere colonne, hors coin) sont prises en compte
        if (((colonne <= 1) || (ligne <= 1)) && ((colonne != 1) || (ligne != 1))) {

            colone_definition_cliquee = colonne;
            ligne_definition_cliquee = ligne;
            affichage_definition = true;
            pointeur_case_x = 0;
            pointeur_case_y = 0;
            // on repaint
            OnPaint(false);

        }
    }

    /**
     * Converts scaled pixels to pixels using the display's density and font scale.
     */
    private int ConvertSPtoPX(int sp)
    {
        int px = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, getResources().getDisplayMetrics());
        return px;
    }

    /**
     * Selects a letter cell on an unlocked grid: the pointer moves there, the movement mode may
     * switch automatically, and the image is redrawn from memory. AffichageClavier then does a
     * full repaint only if the keyboard was hidden. With mode_affichage_case_def set, the tap is
     * passed to OnClickCaseDefinition(0, 0) instead.
     */
    public void OnClickCaseLettre(int colonne, int ligne) {
        // si mode affichage case def
        if (mode_affichage_case_def) {
            OnClickCaseDefinition(0, 0);
        } else {

            // si grille non verrou
            if (!grille_verrouillee) {

                // on reset le texte de definition
                if (affichage_definition) {
                    texteview_definition.setText("");
                    texteview_definition.setHeight(0);
                }

                // on repostionne le pointeur
                pointeur_case_x = colonne;
                pointeur_case_y = ligne;

                // passage auto d'une direction a l'autre
                PassageAutoLigneColonne();

                //on repaint
                DessinMainImageView();

                //on affiche le clavier
                AffichageClavier();
            }
        }
    }

    /**
     * When smart switching is on, picks the movement mode from the selected cell's neighbours. A
     * cell starts a horizontal word when the cell to its left is not a letter cell and the one to
     * its right is, and likewise vertically. Starting only one word picks that direction; starting
     * both prefers the direction whose next cell is still empty while the other is filled, else
     * letter mode; starting neither gives letter mode.
     */
    public void PassageAutoLigneColonne() {

        if (passage_intelligent_ligne_colonne) {
            boolean premiere_lettre_mot_horizontal = false;
            if (IsCaseLettre(pointeur_case_x - 1, pointeur_case_y) == false) {
                if (IsCaseLettre(pointeur_case_x + 1, pointeur_case_y)) {
                    premiere_lettre_mot_horizontal = true;
                }
            }
            boolean premiere_lettre_mot_vertical = false;
            if (IsCaseLettre(pointeur_case_x, pointeur_case_y - 1) == false) {
                if (IsCaseLettre(pointeur_case_x, pointeur_case_y + 1)) {
                    premiere_lettre_mot_vertical = true;
                }
            }

            if (premiere_lettre_mot_horizontal && !premiere_lettre_mot_vertical) {
                deplac_pointeur_clavier = "ligne";
            } else {
                if (!premiere_lettre_mot_horizontal && premiere_lettre_mot_vertical) {
                    deplac_pointeur_clavier = "colonne";
                } else {
                    if (premiere_lettre_mot_horizontal && premiere_lettre_mot_vertical) {
                        //si la case suivante dans une direction est vide et pas celle de l'autre direction
                        if (LectureCaseGrilleUtilisateur(pointeur_case_x + 1, pointeur_case_y).contentEquals(" ") && !LectureCaseGrilleUtilisateur(pointeur_case_x, pointeur_case_y + 1).contentEquals(" ")) {
                            deplac_pointeur_clavier = "ligne";
                        } else {
                            if (LectureCaseGrilleUtilisateur(pointeur_case_x, pointeur_case_y + 1).contentEquals(" ") && !LectureCaseGrilleUtilisateur(pointeur_case_x + 1, pointeur_case_y).contentEquals(" ")) {
                                deplac_pointeur_clavier = "colonne";
                            } else {
                                deplac_pointeur_clavier = "lettre";
                            }
                        }
                    } else {
                        deplac_pointeur_clavier = "lettre";
                    }
                }
            }
        }
    }

    /**
     * Asks the input method to show the system keyboard for the activity's currently focused view.
     */
    public static void showKeyBoard(Activity activity) {
        InputMethodManager imm = (InputMethodManager)
                activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(activity.getCurrentFocus(), InputMethodManager.SHOW_FORCED);
    }

    /**
     * 1-based accessor over the 0-based table; callers must pass values of at least 1, which
     * IsCaseLettre or the pointer checks ensure.
     */
    private String LectureCaseGrilleUtilisateur(int colonne, int ligne) {
        int col = colonne - 1;
        int lig = ligne - 1;
        return table_grille_utilisateur[col][lig];
    }

    /**
     * Writes one cell and redraws at once without saving; callers save afterwards so the next
     * OnPaint does not lose the letter.
     */
    private void EcritureCaseGrilleUtilistauer(int colonne, int ligne, String lettre) {
        int col = colonne - 1;
        int lig = ligne - 1;
        table_grille_utilisateur[col][lig] = lettre;
        // dessin de la grille
        DessinMainImageView();
    }

    /**
     * 1-based read of the solution table, with the same precondition as the user accessor.
     */
    private String LectureCaseGrilleSolution(int colonne, int ligne) {
        int col = colonne - 1;
        int lig = ligne - 1;
        return table_grille_solution[col][lig];
    }

    /**
     * Stores the target and redraws, since DessinMainImageView is where pending scrolls are
     * applied.
     */
    private void ScrollGrille(int x, int y) {
        scroll_grille_X_To = x;
        scroll_grille_Y_To = y;
        DessinMainImageView();
        OnScrollGrille();
    }

    /**
     * Defers a scroll by 10 ms through StartTimer1 and OnTimer1, which also makes the grid image
     * visible.
     */
    private void ScrollGrilleRetarde(int x, int y) {
        requete_scroll_x = x;
        requete_scroll_y = y;

        // on le starte en appelant onTimer1
        StartTimer1(10, 0);
    }

    /**
     * Sets zoom to 200 and redraws; repeated presses keep it at 200. In landscape this widens the
     * grid from half to the full bitmap width.
     */
    private void ZoomPlus() {
        pc_zoom = 200;
        DessinMainImageView();
    }

    /**
     * Returns to 100 only when zoomed in and scrolls back to the origin; ScrollGrille performs the
     * redraw.
     */
    private void ZoomMoins() {
        if (pc_zoom > 100) {
            pc_zoom = 100;
            ScrollGrille(0, 0);
        }
    }

    //fonction purcentage
    private int Pourcent(int pourcent, int value) {
        // Integer percentage rounded down, e.g. Pourcent(90, 36) = 3240 / 100 = 32.
        int ret = value * pourcent;
        return ret / 100;
    }

    /**
     * Shows a simple dialog whose single OK button only closes it.
     */
    public void MessageBox(String message, String titre) {
        new AlertDialog.Builder(this)
                .setTitle(titre)
                .setMessage(message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        //do nothing
                    }
                })
                .show();
    }

    /**
     * Shows a centred long toast with yellow text when help bubbles are set to "oui" or when force
     * is true; the locked-grid and completion messages pass force so they always appear.
     */
    private void InfoBulle(String message, boolean force) {
        if (LectureFichier("info_bulles_aide.ini").contentEquals("oui") || force) {
            Context ctx = this;
            Toast toast = Toast.makeText(ctx, message, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            TextView tv = (TextView) toast.getView().findViewById(android.R.id.message);
            tv.setTextColor(Color.YELLOW);
            toast.show();
        }
    }

    /**
     * Returns a copy with the character at index replaced by a string, e.g. ("ab cd", 2, "\n")
     * gives "ab\ncd"; an index outside the text, such as −1, returns an unchanged copy.
     */
    private String ReplaceChartAtIndex(String txt, int index, String caractere) {
        String ret = "";
        for (int i = 0; i < txt.length(); i++) {
            if (i != index) {
                ret = ret + txt.charAt(i);
            } else {
                ret = ret + caractere;
            }
        }
        return ret;
    }

    /**
     * Returns a copy without the character at index, e.g. (" abc", 0) gives "abc"; an index
     * outside the text leaves it unchanged.
     */
    private String SupprimerChartAtIndex(String txt, int index) {
        String ret = "";
        for (int i = 0; i < txt.length(); i++) {
            if (i != index) {
                ret = ret + txt.charAt(i);
            }
        }
        return ret;
    }

    /**
     * Parses the grid document: it adds a header row and a header column of # cells around the
     * grid text, splits the document into name=value lines, then reads sizes, solution,
     * definitions and illustration. For "grille=ABC|DEF|£", the first row ABC yields a header of
     * four $ and a |, each | gains a following $, and the trailing "|$£" is trimmed, giving
     * "grille=$$$$|$ABC|$DEF|£" and, once $ turns into #, "####|#ABC|#DEF|". nb_col 3 and nb_ligne
     * 2 then become 4 columns and 3 rows, matching the 15 characters.
     */
    private void ChargementGrille() {

        grille_brute = grille_doc;

        // recherche de la grille du tableau
        String grille_base_temp = RechercheSousString(grille_brute, "grille=", "£");
        // The unmodified grid section is kept so the rewritten one can be substituted into the
        // whole document.
        String copie_grille_base_temp = grille_base_temp;
        String premiere_ligne = RechercheSousString(grille_base_temp, "grille=", "|").replace("grille=", "").replace("|", "");
        String ligne_sup = "";
        // One $ per letter of the first row plus one more for the new header column.
        for (int i = 0; i < (premiere_ligne.length() + 1); i++) {
            ligne_sup = ligne_sup + "$";
        }
        ligne_sup = ligne_sup + "|";
        grille_base_temp = grille_base_temp.replace("grille=", "grille=" + ligne_sup).replace("|", "|$");
        grille_base_temp = grille_base_temp.replace("|$£", "|£");
        grille_brute = grille_brute.replace(copie_grille_base_temp, grille_base_temp);

        // on remplace les $ en #
        grille_doc = grille_brute;
        // The $ to # change applies to the whole document, and each £ becomes a line break so
        // every name=value pair sits on its own line.
        grille_brute = grille_doc.replace("$", "#");
        grille_brute = grille_brute.replace("£", "\n");
        // A final line break is ensured before the document is split into lines.
        if (!grille_brute.endsWith("\n")) {
            grille_brute = grille_brute + "\n";
        }
        table_grille_brute = grille_brute.split("\n");

        // on recupere nb_colonnes et nb_lignes
        String str_nb_colonnes = LectureValeurGrille("nb_col");
        String str_nb_lignes = LectureValeurGrille("nb_ligne");
        // Missing sizes keep the 5 and 6 set by OnPaint, and one is added for the header column
        // and row; a non-numeric size makes Integer.parseInt throw NumberFormatException.
        if (!str_nb_colonnes.isEmpty()) {
            nb_colonnes = Integer.parseInt(str_nb_colonnes) + 1;
        }
        if (!str_nb_lignes.isEmpty()) {
            nb_lignes = Integer.parseInt(str_nb_lignes) + 1;
        }
        grille_solution = LectureValeurGrille("grille");
        // Loading the solution table needs the nb_colonnes value set just above to wrap rows
        // correctly.
        ChargementTableGrilleSolution();
        definitions = LectureValeurGrille("definitions");
        // Every '-' is stripped from the definitions before they are stored.
        definitions = definitions.replace("-", "");

        // on recherche l'illustration
        illustration_chem = LectureValeurGrille("illustration");
        illustration_pos_x = LectureValeurGrille("illustration_pos_x");
        illustration_pos_y = LectureValeurGrille("illustration_pos_y");
        illustration_width = LectureValeurGrille("illustration_width");
        illustration_height = LectureValeurGrille("illustration_height");

        // on charge l'ilustration
        if (!illustration_chem.isEmpty()) {
            // The cached illustration is refreshed only when it is older than the configured
            // validity.
            ChargementIllustration(false);
        }
    }

    /**
     * Returns the text from the first occurrence of depart through the first fin after it, both
     * markers included, e.g. ("a=1 grille=AB|C", "grille=", "|") gives "grille=AB|". An empty base
     * or a missing marker gives an empty string.
     */
    private String RechercheSousString(String base, String depart, String fin) {
        String resultat;

        if (base.isEmpty()) {
            resultat = "";
        } else {
            if (base.contains(depart) && base.contains(fin)) {
                int index1 = base.indexOf(depart, 0);
                int index2 = base.indexOf(fin, depart.length() + index1);
                String ret = base.substring(index1, index2);
                ret = ret + fin;
                resultat = ret;
            } else {
                resultat = "";
            }
        }
        return resultat;
    }

    /**
     * With no_cache true it downloads whenever a network is connected. Otherwise it compares the
     * minutes since the stored save time with duree_validite_cache.ini: saved at 1000, now 1060
     * and a validity of 120 gives an age of 60, so nothing is fetched. A missing validity counts
     * as 0 and forces a download when online; a missing time counts as minute 0, so the age
     * becomes the full minute count since the epoch.
     */
    private void ChargementIllustration(boolean no_cache) {
        if (no_cache) {
            boolean internet = ConnexionOK();
            if (internet) {
                // on charge l'illustration
                new DownloadDocument().execute(illustration_chem);
            }

        } else {
            boolean besoin_cache = false;

            //age du cache
            String str_time_cache = LectureFichier("time_save_cache_document_illustration_" + ref_grille + ".txt");
            int int_time_cache = 0;
            if (!str_time_cache.isEmpty()) {
                int_time_cache = Integer.parseInt(str_time_cache);
            }
            int age_cache = GetTimeNowMinutes() - int_time_cache;


            //param age du cache
            String str_param_age_cache = LectureFichier("duree_validite_cache.ini");
            int int_param_age_cache = 0;
            if (!str_param_age_cache.isEmpty()) {
                int_param_age_cache = Integer.parseInt(str_param_age_cache);
            }

            if (age_cache >= int_param_age_cache) {
                besoin_cache = true;
            }

            if (besoin_cache) {
                boolean internet = ConnexionOK();
                if (internet) {
                    // on charge l'illustration
                    new DownloadDocument().execute(illustration_chem);
                }
            }
        }
    }

    /**
     * Returns true as soon as any listed network is in the CONNECTED state, and false when the
     * service or the network list is unavailable.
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
     * Downloads the illustration URL into the grid's cache file on a background thread and redraws
     * on the UI thread when done; the cache path built here must match the one
     * DessinBitmapIllustration reads.
     */
    class DownloadDocument extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Copies the response stream into cache_document_illustration_<ref>.tmp in 1 KB chunks and
         * returns the URL on success. Any exception is logged and null is returned, and the
         * finally block closes whichever streams were opened.
         */
        @Override
        protected String doInBackground(String... f_url) {
            int count;
            InputStream input = null;
            OutputStream output = null;
            try {
                URL url = new URL(f_url[0]);
                URLConnection conection = url.openConnection();
                conection.connect();
                int lenghtOfFile = conection.getContentLength();
                // The data is read through a second stream from URL.openStream after the
                // connection used for the content length.
                input = new BufferedInputStream(url.openStream(), 8192);
                File dir = GrilleCroise.this.getDir("fichiers_utilisateur", Context.MODE_PRIVATE);
                // The cache file is overwritten from the start on each download.
                output = new FileOutputStream(dir.getAbsolutePath() + File.separator + "cache_document_illustration_" + ref_grille + ".tmp");
                byte data[] = new byte[1024];
                long total = 0;
                // Each chunk is written as it is read, and total counts the bytes for the progress
                // percentage.
                while ((count = input.read(data)) != -1) {
                    total += count;
                    publishProgress("" + (int) ((total * 100) / lenghtOfFile));
                    output.write(data, 0, count);
                }
                output.flush();
                output.close();
                input.close();
                return f_url[0];
            } catch (Exception e) {
                Log.e("Error: ", String.valueOf(e.getMessage()));
            } finally {
                try {
                    if (output != null) {
                        output.close();
                    }
                } catch (IOException e) {
                }
                try {
                    if (input != null) {
                        input.close();
                    }
                } catch (IOException e) {
                }
            }
            return null;
        }

        /**
         * Runs on the UI thread: it redraws so the new image, or the placeholder after a failure,
         * appears, and records the save time in minutes only when the download returned its URL,
         * so a failed download keeps the old age and is retried on a later load.
         */
        @Override
        protected void onPostExecute(String file_url) {
            File dir = GrilleCroise.this.getDir("fichiers_utilisateur", Context.MODE_PRIVATE);
            String s = dir.getAbsolutePath() + File.separator + "cache_document_illustration_" + ref_grille + ".tmp";
            GrilleCroise.this.DessinMainImageView();
            // on ecrit l'heure du chargement de l'image en minutes
            if (file_url != null) {
                GrilleCroise.this.EcritureFichier("time_save_cache_document_illustration_" + ref_grille + ".txt", String.valueOf(GrilleCroise.this.GetTimeNowMinutes()));
            }
        }
    }

    /**
     * Returns the value of the first line whose text before its first = equals the name exactly,
     * so a line "x_nb_col=5" does not answer "nb_col"; a missing name yields an empty string.
     * Every "name=" occurrence in the matched line is removed, not only the leading one.
     */
    private String LectureValeurGrille(String nm_valeur) {
        String ligne = "";
        int nb_lignes = table_grille_brute.length;
        for (int i = 0; i < nb_lignes; i++) {
            if (table_grille_brute[i].contains(nm_valeur + "=")) {
                int index = table_grille_brute[i].indexOf("=");
                String temp = table_grille_brute[i].substring(0, index);
                if (nm_valeur.contentEquals(temp)) {
                    ligne = table_grille_brute[i];
                    break;
                }
            }
        }
        ligne = ligne.replace(nm_valeur + "=", "");
        return ligne;
    }

    /**
     * Plays a raw sound unless sons.ini says "non", which is read from storage on each call. Any
     * earlier player is stopped and released first so only one sound plays; any exception,
     * including one from a null player returned by MediaPlayer.create, is swallowed.
     */
    private void playSound(int id_son) {
        if (!LectureFichier("sons.ini").contentEquals("non")) {
            try {

                if (mPlayer != null) {
                    mPlayer.stop();
                    mPlayer.release();
                    mPlayer = null;
                }
                mPlayer = MediaPlayer.create(this, id_son);
                mPlayer.start();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Schedules OnTimer1 on a java.util.Timer thread: once after time_initial ms when time_repet
     * is 0, cancelling its own timer after that run, or repeatedly every time_repet ms otherwise.
     */
    public void StartTimer1(long time_initial, long time_repet) {
        final Timer myTimer = new Timer();

        if (time_repet == 0) {
            myTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    OnTimer1();
                    myTimer.cancel();
                }
            }, time_initial);
        } else {
            myTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    OnTimer1();
                }
            }, time_initial, time_repet);
        }
    }

    /**
     * Timer tasks run off the main thread, so the scroll and the visibility change are posted to
     * handlerTimer1 to run on the UI thread.
     */
    private void OnTimer1() {
        handlerTimer1.post(new Runnable() {
            @Override
            public void run() {
                ScrollGrille(requete_scroll_x, requete_scroll_y);
                mainImageView.setVisibility(View.VISIBLE);
            }
        });

    }

    /**
     * Created together with the activity on the main thread, so its posted runnables run on that
     * thread's looper.
     */
    final Handler handlerTimer1 = new Handler();

    /**
     * Same scheduling as StartTimer1, targeting OnTimer3.
     */
    public void StartTimer3(long time_initial, long time_repet) {
        final Timer myTimer = new Timer();

        if (time_repet == 0) {
            myTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    OnTimer3();
                    myTimer.cancel();
                }
            }, time_initial);
        } else {
            myTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    OnTimer3();
                }
            }, time_initial, time_repet);
        }
    }

    /**
     * After the delay, grows the definition line when its text wraps: two cell heights below 150%
     * zoom and one at 150% or more, e.g. 432 px for 216 px cells at zoom 100. Single-line text
     * keeps the height set by DessinMainImageView.
     */
    private void OnTimer3() {
        handlerTimer3.post(new Runnable() {
            @Override
            public void run() {
                if (texteview_definition.getLineCount() > 1) {

                    // hauteur de la textview
                    int hauteur_textview_def = hauteur_cases;
                    if (pc_zoom >= 150) {
                        hauteur_textview_def = hauteur_cases;
                    } else {
                        hauteur_textview_def = hauteur_cases * 2;
                    }
                    texteview_definition.setHeight(hauteur_textview_def);
                }
            }
        });
    }

    /**
     * Main-thread handler for OnTimer3, created when the activity is constructed.
     */
    final Handler handlerTimer3 = new Handler();

    /**
     * Replaces the whole content of a file in the private fichiers_utilisateur directory, creating
     * the file when needed. Errors are printed and otherwise ignored, so callers get no failure
     * signal.
     */
    private void EcritureFichier(String nomFichier, String monText) {
        BufferedWriter writer = null;
        try {
            File dir = this.getDir("fichiers_utilisateur", Context.MODE_PRIVATE);
            File newfile = new File(dir.getAbsolutePath() + File.separator + nomFichier);
            // createNewFile does nothing when the file already exists; the output stream then
            // truncates it before writing.
            newfile.createNewFile();
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(newfile)));

            writer.write(monText);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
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
     * Reads a file from the same directory and joins its lines without separators, so "a\nb" reads
     * as "ab"; a missing or unreadable file gives an empty string. Callers rely on this to treat
     * absent settings as empty.
     */
    private String LectureFichier(String nomFichier) {
        String monText = "";

        File dir = this.getDir("fichiers_utilisateur", Context.MODE_PRIVATE);
        File newfile = new File(dir.getAbsolutePath() + File.separator + nomFichier);

        if (newfile.exists()) {
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(new FileInputStream(newfile)));
                StringBuffer buffer = new StringBuffer();
                String line = null;
                // readLine strips line terminators, which is why the lines end up joined with
                // nothing between them.
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }
                monText = buffer.toString();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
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

    /**
     * Looks up a value in remote_ini.ini written as "<name> = value;". The value runs to the next
     * ; and {{br}} or {{BR}} become line breaks, so "<nom_x> = Grille;" gives "Grille". An empty
     * name returns the whole file, and a missing key or an empty file returns an empty string.
     */
    private String LectureStringRemoteParametre(String _nm_valeur) {

        //lecture champ parametre
        String nm_valeur = _nm_valeur;

        if (contenu_brut_fichier_remote_ini.isEmpty()) {
            contenu_brut_fichier_remote_ini = LectureFichier("remote_ini.ini");
        }

        // on verifie si la variable correspond a la langue de l'utilisateur
        if (contenu_brut_fichier_remote_ini.contains("<" + nm_valeur + "_" + getString(R.string.language) + "> = ")) {
            // A language-specific key takes precedence: for name nom_x and language string xx,
            // "<nom_x_xx> = " is used when present.
            nm_valeur = nm_valeur + "_" + getString(R.string.language);
        }

        String resultat;
        if (contenu_brut_fichier_remote_ini.contentEquals("")) {
            resultat = "";
        } else {
            if (nm_valeur.contentEquals("")) {
                resultat = contenu_brut_fichier_remote_ini;
            } else {
                String recherche = "<" + nm_valeur + "> = ";
                if (!contenu_brut_fichier_remote_ini.contains(recherche)) {
                    resultat = "";
                } else {
                    // The value starts right after "> = " and ends before the next ;, so stored
                    // values cannot themselves contain ;.
                    int index1 = contenu_brut_fichier_remote_ini.indexOf(recherche, 0) + recherche.length();
                    int index2 = contenu_brut_fichier_remote_ini.indexOf(";", index1);
                    String ret = contenu_brut_fichier_remote_ini.substring(index1, index2);
                    ret = ret.replace("{{br}}", "\n");
                    ret = ret.replace("{{BR}}", "\n");
                    resultat = ret;
                }
            }
        }
        return resultat;
    }

    /**
     * Minutes since the Unix epoch, which fits in an int; used to date the illustration cache.
     */
    public int GetTimeNowMinutes() {
        Long tsnow = System.currentTimeMillis() / (60 * 1000);
        int now = tsnow.intValue();
        return now;
    }

    /**
     * When online, builds a stats line "Apli=<volume>_<page>", or "_niveau4" when no page is
     * given, and normalises it. Only when the line differs from the last one stored in
     * ligne_parametres_stats is it written there and ServiceEnvoiStats started.
     */
    public void EnvoiEnregistrement(String ppage) {
        boolean connex_ok = ConnexionOK();
        if (connex_ok) {

            String parametre = "";
            //AJOUT TYPE APLI
            parametre = "Apli=" + getString(R.string.num_volume);

            String page = "_" + ppage;
            if (!page.contentEquals("_")) {
                parametre = parametre + page;
            } else {
                parametre = parametre + "_niveau4";
            }
            // / becomes |, " - " becomes "-", " :" becomes ":", spaces become _ and é, è and à
            // lose their accents.
            parametre = parametre.replace("/", "|");
            parametre = parametre.replace(" - ", "-");
            parametre = parametre.replace(" :", ":");
            parametre = parametre.replace(" ", "_");
            parametre = parametre.replace("é", "e");
            parametre = parametre.replace("è", "e");
            parametre = parametre.replace("à", "a");

            //verif si meme stats que precedent
            if (!LectureFichier("ligne_parametres_stats").contentEquals(parametre)) {
                // on stocke la ligne
                EcritureFichier("ligne_parametres_stats", parametre);

                //on lance le service
                Intent service = new Intent(this, ServiceEnvoiStats.class);
                // The service is started only after the new line has been written, since the line
                // is stored in the file of the same name.
                startService(service);
            }
        }
    }

    /**
     * Sends the current grid view when online. The key built here,
     * "nom_cat<c>_scat<s>_zone<z>_doc<d>", names the same entry OnPaint reads as the title. The
     * line gets "_or:h" or "_or:v", is normalised, then reduced by MiseEnFormeStringStats to
     * letters, digits, = and _, so "_or:h" ends as "_or_h". Unlike EnvoiEnregistrement it always
     * rewrites the line and starts the service.
     */
    public void EnvoiStats() {
        boolean connex_ok = ConnexionOK();
        if (connex_ok) {
            String nm_categorie = LectureFichier("requette_affichage_categorie");
            String nm_souscategorie = LectureFichier("requette_affichage_souscategorie");
            String nm_zone = LectureFichier("requette_affichage_zone");
            String nm_document = LectureFichier("requette_affichage_document");
            String doc_demande = "cat" + nm_categorie;
            doc_demande = doc_demande + "_scat" + nm_souscategorie;
            doc_demande = doc_demande + "_zone" + nm_zone;
            doc_demande = doc_demande + "_doc" + nm_document;
            String parametre = "";
            //AJOUT TYPE APLI
            parametre = "Apli=" + getString(R.string.num_volume);

            String page = "_" + LectureStringRemoteParametre("nom_" + doc_demande);
            if (!page.contentEquals("_")) {
                parametre = parametre + page;
            } else {
                parametre = parametre + "_niveau5";
            }
            //AJOUT ORIENTATION
            DisplayMetrics metrics = new DisplayMetrics();
            // Orientation is measured again here and kept in a local that shadows the field.
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int largeur_ecran = metrics.widthPixels;
            int hauteur_ecran = metrics.heightPixels;
            String orientation;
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

            // on stocke la ligne

            EcritureFichier("ligne_parametres_stats", parametre);

            //on lance le service
            Intent service = new Intent(this, ServiceEnvoiStats.class);
            // The service starts after the line has been written to ligne_parametres_stats.
            startService(service);
        }
    }

    /**
     * Replaces common separators and accented letters, then maps every character outside a–z, A–Z,
     * 0–9 and = to _; for example "Apli=3_Grille n°2" becomes "Apli=3_Grille_no2".
     */
    public String MiseEnFormeStringStats(String txt) {
        String ret = "";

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

        // Checks each character against the kept ranges; anything else, including |, : and -,
        // becomes _.
        for (int i = 0; i < ligne.length(); i++) {
            boolean nochange = false;
            if (ligne.charAt(i) == '=') {
                nochange = true;
            }
            //lettres minuscules
            if ((ligne.charAt(i) >= 'a') && (ligne.charAt(i) <= 'z')) {
                nochange = true;
            }
            //lettres majuscules
            if ((ligne.charAt(i) >= 'A') && (ligne.charAt(i) <= 'Z')) {
                nochange = true;
            }
            //chiffres
            if ((ligne.charAt(i) >= '0') && (ligne.charAt(i) <= '9')) {
                nochange = true;
            }
            if (nochange) {
                ret = ret + ligne.charAt(i);
            } else {
                ret = ret + "_";
            }
        }

        return ret;

    }

    /**
     * Locks the screen orientation from the remote "orientation" value, "portrait" or "paysage";
     * any other value leaves the orientation request unchanged. onCreate calls it before reading
     * the screen size.
     */
    public void SetOrientation() {

        // This local shadows the orientation field, which is not changed here.
        String orientation = LectureStringRemoteParametre("orientation");
        if (orientation.contentEquals("portrait")) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        if (orientation.contentEquals("paysage")) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

}
