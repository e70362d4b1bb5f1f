/*
 * Runs one arrow-word grid screen: it reads the requested grid from parameter text stored on the
 * device, lets the player type letters with an on-screen keyboard and swap definition cells by
 * tapping two of them, and draws everything into a single bitmap shown in an ImageView inside a
 * vertical and a horizontal scroll view. State lives in instance fields: the grid geometry, a
 * solution table and a player table indexed [column][row], and two definition strings whose
 * entries are keyed "#row|column|". Most actions follow the same order: change the player table or
 * the definition string, save it with EnregistrementGrilleUtilisateur, then repaint through
 * OnPaint or DessinMainImageView. OnPaint reloads the grid and the player's saved state from
 * private files on every call, so an edit that was not saved first is replaced by the file
 * contents. Settings, progress and the downloaded illustration all live as small files in the
 * app's private "fichiers_utilisateur" directory.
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
import java.lang.reflect.Array;
import java.net.URL;
import java.net.URLConnection;
import java.util.Timer;
import java.util.TimerTask;

/**
 * On creation the activity measures the screen, binds the keyboard for the current orientation and
 * paints. onResume, onPause and onDestroy forward to the banner view, and onDestroy also frees the
 * sound player.
 */
public class GrilleFlecheMelangee extends AppCompatActivity {
    //variables d'état
    boolean premiere_case_cliquee = false;
    /**
     * 1-based column and row of the first definition cell tapped, read only on the second tap to
     * know which two entries to swap.
     */
    int memo_case_depart_colonne = 0;
    int memo_case_depart_ligne = 0;
    /**
     * Player's current arrangement of definitions: entries such as "#row|column|..." one after
     * another, each starting with '#'. Loaded from the per-grid file or, when that file is empty,
     * from the shuffled definitions.
     */
    String definitions_utilisateur = "";
    /**
     * Definitions in their solved order, loaded once from the grid's "definitions" key; the grid
     * counts as finished only when definitions_utilisateur equals this string exactly, character
     * for character.
     */
    String solution_definitions = "";
    /**
     * Set when the starting grid has no '_' cell to fill; it hides the pointer mark and stops
     * AffichageClavier from showing the keyboard.
     */
    boolean clavier_bloque = false;
    /**
     * One-shot flag: DessinCaseDefinitionFlechee raises it for a definition that has left its
     * place while errors are shown, and the draw loop in DessinMainImageView outlines that cell
     * and lowers it again straight away.
     */
    boolean case_def_modifiee = false;
    private MediaPlayer mPlayer = null;
    /**
     * Cached text of remote_ini.ini, read on first use by LectureStringRemoteParametre; while that
     * file is missing or empty the cache stays empty and the file is read again on each lookup.
     */
    String contenu_brut_fichier_remote_ini = "";
    /**
     * Keyboard layout: "azerty", "qwerty" or "abcdef". ChargementClavier labels the keys and
     * DecodageToucheClavier maps them back to letters with the same three tables.
     */
    String type_clavier = "azerty";
    /**
     * Direction the pointer moves after a letter is typed: "ligne" steps right, "colonne" steps
     * down, "lettre" keeps the pointer on the same cell.
     */
    String deplac_pointeur_clavier = "lettre";

    //variable de taille
    int largeur_ecran = 0;
    int hauteur_ecran = 0;
    String orientation = "";
    /**
     * Size of the bitmap given to mainImageView; its height keeps the grid's shape, width times
     * rows divided by columns.
     */
    int MainImageView_width = 0;
    int MainImageView_height = 0;

    //variable de la grille
    int grille_top = 0;
    int grille_left = 0;
    /**
     * Large placeholders until the first draw computes the real width and height.
     */
    int grille_width = 99999;
    int grille_height = 99999;
    int nb_colonnes = 0;
    int nb_lignes = 0;
    /**
     * Cell size in pixels, set by DessinCaseVide from the grid size divided by the column or row
     * count; integer division can leave a few pixels unused at the right or bottom edge of the
     * grid.
     */
    int largeur_cases = 0;
    int hauteur_cases = 0;
    /**
     * Grid line thickness, recomputed as the cell height divided by
     * rapport_epaisseur_trait_grille; a 90-pixel cell gives 90 / 15 = 6.
     */
    int epaisseur_trait_grille = 0;
    int rapport_epaisseur_trait_grille = 15;
    /**
     * Zoom percentage; in this code it only takes 100 or 200, since ZoomPlus sets 200 and
     * ZoomMoins goes back to 100.
     */
    int pc_zoom = 100;
    /**
     * True when the player wants the on-screen keyboard; SetClavier either rebuilds the layout
     * with it or empties both keyboard containers.
     */
    boolean demande_affichage_clavier = false;
    /**
     * Last known vertical and horizontal scroll offsets, refreshed from the scroll views whenever
     * they are touched and when a queued scroll is applied.
     */
    int scroll_grille_X = 0;
    int scroll_grille_Y = 0;
    /**
     * Pending scroll target; -1 means none. DessinMainImageView applies a non-negative value once
     * and then sets it back to -1.
     */
    int scroll_grille_X_To = -1;
    int scroll_grille_Y_To = -1;
    /**
     * Target kept by ScrollGrilleRetarde until the timer callback on the main thread applies it.
     */
    int requete_scroll_x = 0;
    int requete_scroll_y = 0;

    //deplacement clavier
    int pointeur_case_x = 0;
    int pointeur_case_y = 0;

    //variables contenu
    String[][] table_grille_utilisateur = new String[100][100];
    /**
     * Player grid as text: each row's characters followed by '|', so a grid of 5 columns and 6
     * rows takes 5 * 6 + 6 = 36 characters.
     */
    String grille_utilisateur = "";
    /**
     * Solution in the same rows-and-'|' text form, read from the grid's "grille" key and compared
     * as a whole string with grille_utilisateur to decide the status.
     */
    String grille_solution = "";
    String[][] table_grille_solution = new String[100][100];
    /**
     * Shuffled definitions from the "definitionsmelangees" key; this is the starting arrangement
     * when the player has none saved.
     */
    String definitions = "";
    String nom_grille = "";
    String nom_sys_grille = "";
    String[][] table_grille = new String[100][100];
    /**
     * Progress status, one of "vide", "encours", "terminee" or "effacee", written to the file
     * "status_<ref_grille>.txt".
     */
    String status_grille = "";

    //variables illustration
    String illustration_chem = "";
    String illustration_pos_x = "";
    String illustration_pos_y = "";
    String illustration_width = "";
    String illustration_height = "";

    //variable memoire pour restaurer aprés definition agrandie
    int memo_grille_left = 999999;
    int memo_grille_top = 999999;
    int memo_grille_width = 999999;
    int memo_grille_height = 999999;
    int memo_scroll_x = 999999;
    int memo_scroll_y = 999999;
    int memo_epaisseur_trait_grille = 99999;

    /**
     * While true, DessinMainImageView keeps the current grid geometry instead of recomputing it
     * and the illustration is not drawn; DessinCaseSimpleDefinitionFlechee and
     * DessinCaseDoubleDefinitionFlechee set it back to false each time they draw.
     */
    boolean mode_affichage_case_def = false;
    int facteur_agrandissement_mode_affichage_case_def = 4;
    /**
     * When true, letters that differ from the solution use couleur_lettres_fausses and definitions
     * that left their place get an outline in the same colour.
     */
    boolean affichage_erreurs = false;
    /**
     * Locked once the grid is finished or revealed; keys other than close, zoom and options then
     * only show a message, and taps on cells are ignored.
     */
    boolean grille_verrouillee = false;
    /**
     * False until onCreate has run once, so the locked-grid message shows only on the first
     * onCreate of this instance.
     */
    boolean all_created = false;
    /**
     * Preference from passage_intelligent_ligne_colonne.ini; when true, PassageAutoLigneColonne
     * picks the typing direction each time a letter cell is tapped.
     */
    boolean passage_intelligent_ligne_colonne = true;
    boolean sons = true;
    boolean retour_auto_case_def = true;
    /**
     * Colours as strings for Color.parseColor, which accepts #RRGGBB or #AARRGGBB and throws on
     * other text; ParametresUtilisateurs replaces each default with a non-empty value from its
     * .ini file.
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
    String tempo_retour_affichage_def = "2000";
    /**
     * 1-based cell of the highlighted definition cell, 0 when none; typing a letter clears it so
     * the highlight disappears on the next draw.
     */
    int memo_colonne_derniere_case_def_cliquee = 0;
    int memo_ligne_derniere_case_def_cliquee = 0;
    //declaration des variables   d'objets
    ImageView mainImageView;
    ScrollView sv;
    HorizontalScrollView sv2;
    /**
     * cl1 fields bind to the buttons whose ids contain HOR, used when the screen is wider than
     * tall; L1 to L26 are the letter keys, labelled for the chosen layout.
     */
    ImageButton cl1butOptions;
    ImageButton cl1butzoommoins ;
    ImageButton cl1butzoomplus ;
    ImageButton cl1buteffacer;
    ImageButton cl1butfermeture;
    ImageButton cl1butprecedent;
    ImageButton cl1butsuivant;
    Button cl1butligne ;
    Button cl1butlettre ;
    Button cl1butcolonne ;
    Button cl1butL1 ;
    Button cl1butL2 ;
    Button cl1butL3 ;
    Button cl1butL4 ;
    Button cl1butL5 ;
    Button cl1butL6 ;
    Button cl1butL7 ;
    Button cl1butL8 ;
    Button cl1butL9 ;
    Button cl1butL10 ;
    Button cl1butL11 ;
    Button cl1butL12 ;
    Button cl1butL13 ;
    Button cl1butL14 ;
    Button cl1butL15 ;
    Button cl1butL16 ;
    Button cl1butL17 ;
    Button cl1butL18 ;
    Button cl1butL19 ;
    Button cl1butL20 ;
    Button cl1butL21 ;
    Button cl1butL22 ;
    Button cl1butL23 ;
    Button cl1butL24 ;
    Button cl1butL25 ;
    Button cl1butL26 ;


    /**
     * cl2 fields mirror cl1 for the buttons whose ids contain VERT, used when the screen is taller
     * than wide.
     */
    ImageButton cl2butOptions;
    ImageButton cl2butzoommoins ;
    ImageButton cl2butzoomplus ;
    ImageButton cl2buteffacer;
    ImageButton cl2butfermeture;
    ImageButton cl2butprecedent;
    ImageButton cl2butsuivant;
    Button cl2butligne ;
    Button cl2butlettre ;
    Button cl2butcolonne ;
    Button cl2butL1 ;
    Button cl2butL2 ;
    Button cl2butL3 ;
    Button cl2butL4 ;
    Button cl2butL5 ;
    Button cl2butL6 ;
    Button cl2butL7 ;
    Button cl2butL8 ;
    Button cl2butL9 ;
    Button cl2butL10 ;
    Button cl2butL11 ;
    Button cl2butL12 ;
    Button cl2butL13 ;
    Button cl2butL14 ;
    Button cl2butL15 ;
    Button cl2butL16 ;
    Button cl2butL17 ;
    Button cl2butL18 ;
    Button cl2butL19 ;
    Button cl2butL20 ;
    Button cl2butL21 ;
    Button cl2butL22 ;
    Button cl2butL23 ;
    Button cl2butL24 ;
    Button cl2butL25 ;
    Button cl2butL26 ;

    //Variable de la pub Google
    AdView mAdView; //Déclaration de l'objet Adview


    //variables pour les données chargées depuis le fichier remote_ini.ini
    String nm_categorie ; // figure dans le fichier appelé requette_affichage_categorie
    String nm_souscategorie; // idem pour le fichier appelé requette_affichage_souscategorie
    String nm_zone; // idem pour le fichier appelé requette_affichage_zone
    String nm_document; // idem pour le fichier appelé requette_affichage_document
    /**
     * Key suffix "_cat<c>_scat<s>_zone<z>_doc<d>" built in OnPaint; prefixed with "nom", "note",
     * "grille" or "ref_grille" it names this grid's values in the remote parameters.
     */
    String doc_demande;
    String nom_doc ; // lu sous la clé "nom" + doc_demande
    String note_doc ; // lu sous la clé "note" + doc_demande
    String grille_doc ;
    /**
     * Identifier that names every per-grid file: the player grid "<ref>.txt", its definitions, its
     * status, the illustration cache and the cache time.
     */
    String ref_grille ;
    /**
     * Grid text after '$' becomes '#' and '£' becomes a line break; table_grille_brute holds its
     * lines, each of the form "key=value".
     */
    String grille_brute ;
    String[] table_grille_brute;
    /**
     * Replaces the arrays from the field initializers with fresh 100 by 100 String arrays built
     * through reflection; every cell starts null until OnPaint fills the tables with "".
     */
    public GrilleFlecheMelangee() {
        int[] tailleUtilisateur={100,100};
        table_grille_utilisateur = (String[][]) Array.newInstance(String.class,tailleUtilisateur);
        int[] tailleSolution={100,100};
        table_grille_solution = (String[][]) Array.newInstance(String.class,tailleSolution);
        int[] tailleGrille={100,100};
        table_grille = (String[][]) Array.newInstance(String.class,tailleGrille);
    }
    /**
     * Adds a banner to the admoblayout container unless the pro-version file holds the pro key
     * from resources, status_affichage_pub.ini contains "nopub", or the remote
     * "type_banniere_tete" value lacks the text it is checked for.
     */
    public void Pub() {
        // The null guard makes repeated calls do nothing; SetClavier nulls the field first when
        // the layout has been replaced and a new banner is needed.
        if (mAdView == null) {
            //verifier le fichier pro_version_valide
            String msg_pro_version_valide=LectureFichier("pro_version_valide.ini");
            boolean pub_ok=true;
            if (msg_pro_version_valide.contains(getString(R.string.pro_version_key).toString())) {
                pub_ok=false ;
            }
            if (LectureFichier("status_affichage_pub.ini").contains("nopub")) {
                pub_ok=false ;
            }
            if (!LectureStringRemoteParametre("type_banniere_tete").contains("google")) {
                pub_ok=false ;
            }

            if (pub_ok) {
                mAdView = new AdView(this); //Crée un objet Adview
                // A non-empty remote "id_banniere" value takes precedence over the ad unit id from
                // resources.
                if (LectureStringRemoteParametre("id_banniere").isEmpty()) {
                    mAdView.setAdUnitId(getString(R.string.banner_ad_unit_id)); //Utilise l'identifiant d'unité de pub des ressources
                } else {
                    mAdView.setAdUnitId(LectureStringRemoteParametre("id_banniere")); //Utilise l'identifiant distant
                }
                mAdView.setAdSize(AdSize.SMART_BANNER);
                LinearLayout layout = (LinearLayout)findViewById(R.id.admoblayout);
                layout.addView(mAdView); //Ajoute le adview au layout de la pub
                AdRequest adRequest = new AdRequest.Builder().build(); //Crée la requête pour la pub
                mAdView.loadAd(adRequest); //Charge la pub
            }

        }
    }
    @Override
    public void onResume() {
        super.onResume();
        // The banner view receives the activity's resume, pause and destroy calls so it follows
        // the screen's lifecycle.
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
        // Releases the last sound player created by playSound, so its resources do not outlive the
        // screen.
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        super.onDestroy();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grille_fleche);
        // The orientation request and the preferences come first: ChargementClavier reads
        // type_clavier, and the paint reads every colour.
        SetOrientation();
        ParametresUtilisateurs();
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        largeur_ecran = metrics.widthPixels;
        hauteur_ecran = metrics.heightPixels;
        // The screen shape decides which of the two keyboards ChargementClavier binds and which
        // container it empties.
        if (largeur_ecran > hauteur_ecran) {
            orientation = "hor";
        } else {
            orientation = "vert";
        }
        // The following OnPaint(false) runs SetClavier, which empties both keyboard containers
        // because demande_affichage_clavier starts false, so the screen opens without a keyboard.
        ChargementClavier();
        OnPaint(false);
        // status_grille was just set by the load inside OnPaint, so a grid finished earlier shows
        // the locked message on opening.
        if ((!all_created)&&(status_grille.contentEquals("terminee"))) {
            InfoBulle(getString(R.string.message_grille_verrouillee), true);
        }
        all_created = true;
        // Stores a stats line and starts the stats service, then adds the banner once the layout
        // is final.
        EnvoiStats();
        //afficher la pub AdMob
        Pub();

    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_grille_fleche, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        switch (item.getItemId()) {
            case R.id.menu_fleche_options:
                Intent intent1 = new Intent(this, Options.class);
                startActivity(intent1);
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
     * Renames the two toggle items so each names the action it will do next, reading the same
     * flags that the menu handler flips.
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
     * Reads the player's settings from one-line .ini files. For yes/no files an empty file means
     * the default true, "oui" or "non" set the flag, and any other text leaves the field at its
     * default.
     */
    private void ParametresUtilisateurs() {
        String str_passage_intelligent_ligne_colonne=LectureFichier("passage_intelligent_ligne_colonne.ini");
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

        String str_sons=LectureFichier("sons.ini");
        if (str_sons.isEmpty()) {
            sons= true;
        } else {
            if (str_sons.contentEquals("oui")) {
                sons = true;
            }
            if (str_sons.contentEquals("non")) {
                sons = false;
            }
        }

        String str_retour_auto_case_def=LectureFichier("retour_auto_case_def.ini");
        if (str_retour_auto_case_def.contentEquals("oui")) {
        }
        if (str_retour_auto_case_def.contentEquals("non")) {
        }
        // An empty file gets "oui" written, so the setting exists for later reads.
        if (str_retour_auto_case_def.isEmpty()) {
            EcritureFichier("retour_auto_case_def.ini", "oui");
        }

        // A missing layout setting falls back to "azerty" and is saved, so ChargementClavier and
        // DecodageToucheClavier see a known layout unless the file holds other text.
        type_clavier=LectureFichier("type_clavier.ini");
        if (type_clavier.isEmpty()) {
            type_clavier = "azerty";
            EcritureFichier("type_clavier.ini", type_clavier);
        }

        // Each colour file, when not empty, overrides the matching default; its text must be valid
        // for Color.parseColor or the first draw throws.
        String ini_couleur_fond_case_def=LectureFichier("couleur_fond_case_def.ini");
        if (!ini_couleur_fond_case_def.isEmpty()) {
            couleur_fond_case_def = ini_couleur_fond_case_def;
        }

        String ini_couleur_trait_grille_et_fleche=LectureFichier("couleur_trait_grille_et_fleche.ini");
        if (!ini_couleur_trait_grille_et_fleche.isEmpty()) {
            couleur_trait_grille_et_fleche = ini_couleur_trait_grille_et_fleche;
        }

        String ini_couleur_texte_definitions=LectureFichier("couleur_texte_definitions.ini");
        if (!ini_couleur_texte_definitions.isEmpty()) {
            couleur_texte_definitions = ini_couleur_texte_definitions;
        }

        String ini_couleur_lettres=LectureFichier("couleur_lettres.ini");
        if (!ini_couleur_lettres.isEmpty()) {
            couleur_lettres = ini_couleur_lettres;
        }

        String ini_couleur_lettres_fausses=LectureFichier("couleur_lettres_fausses.ini");
        if (!ini_couleur_lettres_fausses.isEmpty()) {
            couleur_lettres_fausses = ini_couleur_lettres_fausses;
        }

        String ini_couleur_fond_case_lettres=LectureFichier("couleur_fond_case_lettres.ini");
        if (!ini_couleur_fond_case_lettres.isEmpty()) {
            couleur_fond_case_lettres = ini_couleur_fond_case_lettres;
        }

        String ini_couleur_pointeur_case=LectureFichier("couleur_pointeur_case.ini");
        if (!ini_couleur_pointeur_case.isEmpty()) {
            couleur_pointeur_case = ini_couleur_pointeur_case;
        }
        String ini_couleur_fond_ecran=LectureFichier("couleur_fond_ecran.ini");
        if (!ini_couleur_fond_ecran.isEmpty()) {
            couleur_fond_ecran = ini_couleur_fond_ecran;
        }
        String ini_tempo_retour_affichage_def=LectureFichier("tempo_retour_affichage_def.ini");
        if (!ini_tempo_retour_affichage_def.isEmpty()) {
            tempo_retour_affichage_def = ini_tempo_retour_affichage_def;
        }
        String ini_couleur_surlignage_case_def_selectionee=LectureFichier("couleur_surlignage_case_def_selectionee.ini");
        if (!ini_couleur_surlignage_case_def_selectionee.isEmpty()) {
            couleur_surlignage_case_def_selectionee = ini_couleur_surlignage_case_def_selectionee;
        }


    }
    /**
     * Toggles error colouring and repaints with alege true, which leaves the keyboard as it is.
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
     * Blanks every cell whose letter differs from the solution; definition cells hold "#" in both
     * tables and so are kept. The result is saved before the repaint because OnPaint reloads the
     * player grid from its file.
     */
    private void ClearErrors() {
        for (int i = 0; i < nb_colonnes; i++) {
            for (int j = 0; j < nb_lignes; j++) {
                if (!table_grille_solution[i][j].contentEquals(table_grille_utilisateur[i][j])) {
                    table_grille_utilisateur[i][j] = " ";
                }
            }
        }
        EnregistrementGrilleUtilisateur();
        OnPaint(true);
    }
    /**
     * Asks for confirmation, then empties the saved grid and definitions so the next load starts
     * again from the starting grid and the shuffled definitions.
     */
    private void ClearAll() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.menu_effacer_grille)
                .setMessage(R.string.message_confirmation_effacer_grille)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        EcritureFichier(ref_grille + ".txt", "");
                        EcritureFichier("definitions_utilisateur_" + ref_grille + ".txt", "");
                        // Status "effacee" goes to the status file; unlocking and turning error
                        // colouring off let the player type again.
                        status_grille = "effacee";
                        EcritureFichier("status_" + ref_grille + ".txt", status_grille);
                        grille_verrouillee = false;
                        affichage_erreurs = false;
                        // The repaint reloads from the emptied files, which is what actually
                        // resets the board on screen.
                        OnPaint(true);

                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setIcon(R.mipmap.ic_launcher)
                .show();

    }
    /**
     * After confirmation, fills the player grid and definitions with the solution, saves, locks
     * and repaints; on a locked grid it does nothing.
     */
    private void Reveal() {
        if (!grille_verrouillee) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.menu_afficher_solution)
                    .setMessage(R.string.message_confirm_solve_puzzle)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            //on s'assure que la grille contient le bon nombre de caractéres
                            grille_utilisateur=grille_solution;
                            affichage_erreurs=false;
                            // Expected length is one character per cell plus one '|' per row; 5
                            // columns by 6 rows gives 30 + 6 = 36.
                            int nb_carac_requits=nb_lignes*nb_colonnes+nb_lignes; //on ajoute le nombre de retour charriot
                            if (grille_utilisateur.length()!=nb_carac_requits) {
                                //si la longeur n'est pas bonne on compare case par case
                                grille_utilisateur="";
                                for (int i = 0; i < grille_solution.length(); i++) {
                                    if ((grille_solution.charAt(i) == '#')||(grille_solution.charAt(i) == '|')) {
                                        grille_utilisateur = grille_utilisateur + grille_solution.charAt(i);
                                    } else {
                                        grille_utilisateur = grille_utilisateur + " ";

                                    }

                                }
                            }
                            //charger la table_grille_utilisateur à partir du texte
                            int point_colonne=0;
                            int point_ligne=0;
                            String tmp_grille_utilisateur=grille_utilisateur.replace("|","");
                            for (int i = 0 ; i<tmp_grille_utilisateur.length(); i++) {
                                String tmp = "";
                                tmp=tmp+tmp_grille_utilisateur.charAt(i);
                                table_grille_utilisateur[point_colonne][point_ligne]=tmp;
                                point_colonne++;
                                if (point_colonne>nb_colonnes-1) {
                                    point_colonne=0;
                                    point_ligne++;
                                }
                            }
                            //charger les definitions
                            definitions_utilisateur = solution_definitions;
                            EnregistrementGrilleUtilisateur();
                            grille_verrouillee = true;
                            OnPaint(true);

                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .setIcon(R.mipmap.ic_launcher)
                    .show();
        }
    }
    /**
     * Sizes keyboard text from the shorter screen side: letter keys get 1/50 of it and the
     * direction keys 1/80, so a 1080-pixel side gives 21 and 13. TextView.setTextSize with a plain
     * number uses scaled pixels.
     */
    private void SetTextesSize(){
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int largeur_ecran = metrics.widthPixels;
        int hauteur_ecran = metrics.heightPixels;
        if (hauteur_ecran < largeur_ecran) {
            largeur_ecran=hauteur_ecran;
        }
        // orientation only ever holds one of the two literals assigned in this class, and the
        // reference comparison matches those literals.
        if (orientation == "hor") {
            int taille_texte_bouton=largeur_ecran /50;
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
            taille_texte_bouton=largeur_ecran /80;
            cl1butligne.setTextSize(taille_texte_bouton);
            cl1butlettre.setTextSize(taille_texte_bouton);
            cl1butcolonne.setTextSize(taille_texte_bouton);


        }
        if (orientation == "vert") {
            int taille_texte_bouton=largeur_ecran /50;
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
            taille_texte_bouton=largeur_ecran /80;
            cl2butligne.setTextSize(taille_texte_bouton);
            cl2butcolonne.setTextSize(taille_texte_bouton);

            // In portrait the middle direction key's label may be taller than its neighbour's;
            // each pass splits "tt" into "t-" and "t" on two lines and lowers the size by one,
            // until its line height is no more than that of the row key.
            while( cl2butlettre.getLineHeight() > cl2butligne.getLineHeight() ){
                String texte=cl2butlettre.getText().toString().replace("tt","t-\nt");
                cl2butlettre.setText(texte);
                taille_texte_bouton--;
                cl2butlettre.setTextSize(taille_texte_bouton);
            }


        }

    }
    /**
     * Finds the keyboard buttons for the current orientation, gives each a listener that sends a
     * fixed key id to Onclavier, labels the letter keys for type_clavier and empties the other
     * orientation's keyboard container; SetTextesSize runs last.
     */
    private void ChargementClavier(){
        if (orientation == "hor") {
            // Each listener passes a string literal; Onclavier compares key ids with ==, which
            // works because identical literals are the same interned object in Java.
            cl1butOptions = (ImageButton)findViewById (R.id.but_HOR_L0_1);
            cl1butOptions.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    Onclavier("options");
                }});
            cl1butzoommoins = (ImageButton)findViewById (R.id.but_HOR_L0_2);
            cl1butzoommoins.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    Onclavier("zoom-");
                }});
            cl1butzoomplus = (ImageButton)findViewById (R.id.but_HOR_L0_3);
            cl1butzoomplus.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {Onclavier("zoom+");
                }});
            cl1butprecedent = (ImageButton)findViewById (R.id.but_HOR_L0_7);
            cl1butprecedent.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {Onclavier("precedent");
                }});
            cl1butsuivant = (ImageButton)findViewById (R.id.but_HOR_L0_8);
            cl1butsuivant.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {Onclavier("suivant");
                }});
            cl1butfermeture = (ImageButton)findViewById (R.id.but_HOR_L0_9);
            cl1butfermeture.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {Onclavier("fermeture");
                }});


            cl1buteffacer = (ImageButton)findViewById (R.id.but_HOR_L2_13);
            cl1buteffacer.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {Onclavier("effacer");
                }});

            cl1butligne = (Button)findViewById (R.id.but_HOR_L0_4);
            cl1butligne.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {Onclavier("ligne");
                }});
            cl1butlettre = (Button)findViewById (R.id.but_HOR_L0_5);
            cl1butlettre.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {Onclavier("lettre");
                }});
            cl1butcolonne = (Button)findViewById (R.id.but_HOR_L0_6);
            cl1butcolonne.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {Onclavier("colonne");
                }});
            cl1butL1 = (Button)findViewById (R.id.but_HOR_L1_1);
            cl1butL1.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {Onclavier("L1");
                }});
            cl1butL2 = (Button)findViewById (R.id.but_HOR_L1_2);
            cl1butL2.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {Onclavier("L2");
                }});
            cl1butL3 = (Button)findViewById (R.id.but_HOR_L1_3);
            cl1butL3.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {Onclavier("L3");
                }});
            cl1butL4 = (Button)findViewById (R.id.but_HOR_L1_4);
            cl1butL4.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {Onclavier("L4");
                }});
            cl1butL5 = (Button)findViewById (R.id.but_HOR_L1_5);
            cl1butL5.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {Onclavier("L5");
                }});
            cl1butL6 = (Button)findViewById (R.id.but_HOR_L1_6);
            cl1butL6.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {Onclavier("L6");
                }});
            cl1butL7 = (Button)findViewById (R.id.but_HOR_L1_7);
            cl1butL7.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {Onclavier("L7");
                }});
            cl1butL8 = (Button)findViewById (R.id.but_HOR_L1_8);
            cl1butL8.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {Onclavier("L8");
                }});
            cl1butL9 = (Button)findViewById (R.id.but_HOR_L1_9);
            cl1butL9.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {Onclavier("L9");
                }});
            cl1butL10 = (Button)findViewById (R.id.but_HOR_L1_10);
            cl1butL10.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {Onclavier("L10");
                }});
            cl1butL11 = (Button)findViewById (R.id.but_HOR_L1_11);
            cl1butL11.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {Onclavier("L11");
                }});
            cl1butL12 = (Button)findViewById (R.id.but_HOR_L1_12);
            cl1butL12.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {Onclavier("L12");
                }});
            cl1butL13 = (Button)findViewById (R.id.but_HOR_L1_13);
            cl1butL13.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {Onclavier("L13");
                }});
            cl1butL14 = (Button)findViewById (R.id.but_HOR_L1_14);
            cl1butL14.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {Onclavier("L14");
                }});
            cl1butL15 = (Button)findViewById (R.id.but_HOR_L2_1);
            cl1butL15.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {Onclavier("L15");
                }});
            cl1butL16 = (Button)findViewById (R.id.but_HOR_L2_2);
            cl1butL16.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {Onclavier("L16");
                }});
            cl1butL17 = (Button)findViewById (R.id.but_HOR_L2_3);
            cl1butL17.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {Onclavier("L17");
                }});
            cl1butL18 = (Button)findViewById (R.id.but_HOR_L2_4);
            cl1butL18.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {Onclavier("L18");
                }});
            cl1butL19 = (Button)findViewById (R.id.but_HOR_L2_5);
            cl1butL19.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {Onclavier("L19");
                }});
            cl1butL20 = (Button)findViewById (R.id.but_HOR_L2_6);
            cl1butL20.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {Onclavier("L20");
                }});
            cl1butL21 = (Button)findViewById (R.id.but_HOR_L2_7);
            cl1butL21.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {Onclavier("L21");
                }});
            cl1butL22 = (Button)findViewById (R.id.but_HOR_L2_8);
            cl1butL22.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {Onclavier("L22");
                }});
            cl1butL23 = (Button)findViewById (R.id.but_HOR_L2_9);
            cl1butL23.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {Onclavier("L23");
                }});
            cl1butL24 = (Button)findViewById (R.id.but_HOR_L2_10);
            cl1butL24.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {Onclavier("L24");
                }});
            cl1butL25 = (Button)findViewById (R.id.but_HOR_L2_11);
            cl1butL25.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {Onclavier("L25");
                }});
            cl1butL26 = (Button)findViewById (R.id.but_HOR_L2_12);
            cl1butL26.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {Onclavier("L26");
                }});



            // Only one keyboard stays in the layout: the portrait container is emptied here, and
            // the landscape one in the portrait branch below.
            LinearLayout clavier_vert = (LinearLayout) findViewById(R.id.clavier_VERT);
            clavier_vert.removeAllViews();

            // These labels must match DecodageToucheClavier's table for the same layout, since the
            // typed letter comes from that table and not from the button text.
            if (type_clavier.contentEquals("azerty")) {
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
            cl2butOptions = (ImageButton)findViewById (R.id.but_VERT_L3_1);
            cl2butOptions.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    Onclavier("options");
                }});
            cl2butzoommoins = (ImageButton)findViewById (R.id.but_VERT_L0_1);
            cl2butzoommoins.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    Onclavier("zoom-");
                }});
            cl2butzoomplus = (ImageButton)findViewById (R.id.but_VERT_L0_2);
            cl2butzoomplus.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {Onclavier("zoom+");
                }});
            cl2butprecedent = (ImageButton)findViewById (R.id.but_VERT_L0_6);
            cl2butprecedent.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    Onclavier("precedent");
                }});
            cl2butsuivant = (ImageButton)findViewById (R.id.but_VERT_L0_7);
            cl2butsuivant.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    Onclavier("suivant");
                }});
            cl2buteffacer = (ImageButton)findViewById (R.id.but_VERT_L3_8);
            cl2buteffacer.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {Onclavier("effacer");
                }});
            cl2butfermeture = (ImageButton)findViewById (R.id.but_VERT_L3_9);
            cl2butfermeture.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {Onclavier("fermeture");
                }});
            cl2butligne = (Button)findViewById (R.id.but_VERT_L0_3);
            cl2butligne.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {Onclavier("ligne");
                }});
            cl2butlettre = (Button)findViewById (R.id.but_VERT_L0_4);
            cl2butlettre.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {Onclavier("lettre");
                }});
            cl2butcolonne = (Button)findViewById (R.id.but_VERT_L0_5);
            cl2butcolonne.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {Onclavier("colonne");
                }});
            cl2butL1 = (Button)findViewById (R.id.but_VERT_L1_1);
            cl2butL1.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {Onclavier("L1");
                }});
            cl2butL2 = (Button)findViewById (R.id.but_VERT_L1_2);
            cl2butL2.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {Onclavier("L2");
                }});
            cl2butL3 = (Button)findViewById (R.id.but_VERT_L1_3);
            cl2butL3.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {Onclavier("L3");
                }});
            cl2butL4 = (Button)findViewById (R.id.but_VERT_L1_4);
            cl2butL4.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {Onclavier("L4");
                }});
            cl2butL5 = (Button)findViewById (R.id.but_VERT_L1_5);
            cl2butL5.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {Onclavier("L5");
                }});
            cl2butL6 = (Button)findViewById (R.id.but_VERT_L1_6);
            cl2butL6.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {Onclavier("L6");
                }});
            cl2butL7 = (Button)findViewById (R.id.but_VERT_L1_7);
            cl2butL7.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {Onclavier("L7");
                }});
            cl2butL8 = (Button)findViewById (R.id.but_VERT_L1_8);
            cl2butL8.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {Onclavier("L8");
                }});
            cl2butL9 = (Button)findViewById (R.id.but_VERT_L1_9);
            cl2butL9.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {Onclavier("L9");
                }});
            cl2butL10 = (Button)findViewById (R.id.but_VERT_L1_10);
            cl2butL10.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {Onclavier("L10");
                }});
            cl2butL11 = (Button)findViewById (R.id.but_VERT_L2_1);
            cl2butL11.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {Onclavier("L11");
                }});
            cl2butL12 = (Button)findViewById (R.id.but_VERT_L2_2);
            cl2butL12.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {Onclavier("L12");
                }});
            cl2butL13 = (Button)findViewById (R.id.but_VERT_L2_3);
            cl2butL13.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {Onclavier("L13");
                }});
            cl2butL14 = (Button)findViewById (R.id.but_VERT_L2_4);
            cl2butL14.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {Onclavier("L14");
                }});
            cl2butL15 = (Button)findViewById (R.id.but_VERT_L2_5);
            cl2butL15.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {Onclavier("L15");
                }});
            cl2butL16 = (Button)findViewById (R.id.but_VERT_L2_6);
            cl2butL16.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {Onclavier("L16");
                }});
            cl2butL17 = (Button)findViewById (R.id.but_VERT_L2_7);
            cl2butL17.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {Onclavier("L17");
                }});
            cl2butL18 = (Button)findViewById (R.id.but_VERT_L2_8);
            cl2butL18.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {Onclavier("L18");
                }});
            cl2butL19 = (Button)findViewById (R.id.but_VERT_L2_9);
            cl2butL19.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {Onclavier("L19");
                }});
            cl2butL20 = (Button)findViewById (R.id.but_VERT_L2_10);
            cl2butL20.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {Onclavier("L20");
                }});
            cl2butL21 = (Button)findViewById (R.id.but_VERT_L3_2);
            cl2butL21.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {Onclavier("L21");
                }});
            cl2butL22 = (Button)findViewById (R.id.but_VERT_L3_3);
            cl2butL22.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {Onclavier("L22");
                }});
            cl2butL23 = (Button)findViewById (R.id.but_VERT_L3_4);
            cl2butL23.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {Onclavier("L23");
                }});
            cl2butL24 = (Button)findViewById (R.id.but_VERT_L3_5);
            cl2butL24.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {Onclavier("L24");
                }});
            cl2butL25 = (Button)findViewById (R.id.but_VERT_L3_6);
            cl2butL25.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {Onclavier("L25");
                }});
            cl2butL26 = (Button)findViewById (R.id.but_VERT_L3_7);
            cl2butL26.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {Onclavier("L26");
                }});

            LinearLayout clavier_hor = (LinearLayout) findViewById(R.id.clavier_HOR);
            clavier_hor.removeAllViews();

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
        // Runs after every button of this orientation has been found, since it sets the size on
        // each of them.
        SetTextesSize();
    }
    /**
     * Showing the keyboard inflates the whole layout again, which brings back keyboard views
     * removed earlier, and binds it; hiding only empties both keyboard containers.
     */
    private void SetClavier() {
        if (demande_affichage_clavier) {
            setContentView(R.layout.activity_grille_fleche);
            ChargementClavier();
            //rétablir la pub
            if (mAdView != null) {
                // The old banner belonged to the discarded layout, so it is destroyed and the
                // field nulled to let Pub build a new one.
                mAdView.destroy();
            }
            mAdView=null;
            Pub();

        } else {
            LinearLayout clavier_vert = (LinearLayout) findViewById(R.id.clavier_VERT);
            clavier_vert.removeAllViews();
            LinearLayout clavier_hor = (LinearLayout) findViewById(R.id.clavier_HOR);
            clavier_hor.removeAllViews();
        };
    }
    /**
     * Redraw that also reloads state: with alege false it first rebuilds or hides the keyboard,
     * then rebinds views and listeners, reloads the grid and the player's saved grid and
     * definitions from files, and draws the bitmap.
     */
    private void OnPaint(boolean alege) {
        if (!alege) {
            SetClavier();
        }
        //Definir l'objet de la classe image view
        sv = (ScrollView)findViewById(R.id.scrollView1);
        sv2 = (HorizontalScrollView)findViewById(R.id.scrollView2);
        mainImageView=(ImageView)findViewById(R.id.mainImageView);
        // The image view handles a tap when the finger lifts and returns true to consume the
        // gesture.
        mainImageView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction()==MotionEvent.ACTION_DOWN){
                }
                if(event.getAction()==MotionEvent.ACTION_UP){
                    OnClickmainImageView(v, event);
                }
                return true;
            }});
        // The scroll views only record their offset and return false so their own scrolling still
        // works.
        sv.setOnTouchListener(new View.OnTouchListener(){
            public boolean onTouch(View view, MotionEvent event) {
                scroll_grille_Y=(int)sv.getScrollY();
                OnScrollGrille();
                return false;
            }
        });
        sv2.setOnTouchListener(new View.OnTouchListener(){
            public boolean onTouch(View view, MotionEvent event) {
                scroll_grille_X=(int)sv2.getScrollX();
                OnScrollGrille();
                return false;
            }
        });

        //initialisation de la grille
        nb_colonnes = 5;
        nb_lignes = 6;
        // Cleared before each load so cells outside a smaller grid hold "" instead of values left
        // from an earlier one.
        for (int i = 0; i < 100; i++) {
            for (int j = 0; j < 100; j++) {
                table_grille[i][j] = "";
                table_grille_solution[i][j] = "";
            }
        }



        //On récupére les informations qui caractéries la grille affichée
        nm_categorie = LectureFichier("requette_affichage_categorie");
        nm_souscategorie = LectureFichier("requette_affichage_souscategorie");
        nm_zone = LectureFichier("requette_affichage_zone");
        nm_document = LectureFichier("requette_affichage_document");
        doc_demande = "_cat" + nm_categorie + "_scat" + nm_souscategorie + "_zone" + nm_zone + "_doc" + nm_document;
        // Name, note, grid text and reference come from the remote parameters; the name becomes
        // the screen title below.
        nom_doc = LectureStringRemoteParametre("nom" + doc_demande);
        note_doc = LectureStringRemoteParametre("note" + doc_demande);
        grille_doc = LectureStringRemoteParametre("grille" + doc_demande);
        ref_grille = LectureStringRemoteParametre("ref_grille" + doc_demande);
        //Decocage de la grille du document
        ChargementGrille();
        setTitle(nom_doc);
        // The player table is reset to "" before reloading, so cells beyond the saved text stay
        // empty strings.
        for (int i = 0; i < 100; i++) {
            for (int j = 0; j < 100; j++) {
                table_grille_utilisateur[i][j] = "";
            }
        }
        ChargementTableGrilleUtilisateur();
        // A loaded grid that already matches the solution and its definitions is locked at once.
        if (DetectionGrilleFinie()) {grille_verrouillee = true;}
        DessinMainImageView();

    }
    /**
     * Empties the keyboard container that does not match the current orientation.
     */
    private void SuppressionClavierInutile(){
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
     * Shows the keyboard unless it is already requested or the grid has nothing to type; the full
     * repaint rebuilds the layout with it.
     */
    private void AffichageClavier() {
        if ((!clavier_bloque)&&(!demande_affichage_clavier))  {
            demande_affichage_clavier = true;
            OnPaint(false);
        }
    }
    /**
     * Hides the keyboard only when it is requested; the full repaint then empties both keyboard
     * containers.
     */
    private void MascageClavier() {
        if (demande_affichage_clavier)  {
            demande_affichage_clavier = false;
            OnPaint(false);
        }
    }
    /**
     * Dispatches one key id. Close, zoom and options work even on a locked grid; every other key
     * is refused there with a message, a cleared pointer and a full repaint. Letter and erase keys
     * act only while a cell is selected.
     */
    private void Onclavier(String touche) {
        if (touche == "fermeture") {
            MascageClavier();
        } else if (touche == "zoom+") {
            ZoomPlus();
        } else if (touche == "zoom-") {
            ZoomMoins();
        } else if (touche == "options") {
            OnOptions();
        } else if (grille_verrouillee) {
            InfoBulle(getString(R.string.message_grille_verrouillee), true);
            pointeur_case_x = 0;
            pointeur_case_y = 0;
            OnPaint(false);
        } else if (touche == "precedent") {
            OnToucheClavierPrecedent();
        } else if (touche == "suivant") {
            OnToucheClavierSuivant();
        } else if (touche == "ligne") {
            deplac_pointeur_clavier = "ligne";
            OnPaint(true);
        } else if (touche == "lettre") {
            deplac_pointeur_clavier = "lettre";
            OnPaint(true);
        } else if (touche == "colonne") {
            deplac_pointeur_clavier = "colonne";
            OnPaint(true);
        } else if (touche == "effacer") {
            if ((pointeur_case_x > 0) && (pointeur_case_y > 0)) {
                EcritureCaseGrilleUtilistauer(pointeur_case_x, pointeur_case_y, " ");
                EnregistrementGrilleUtilisateur();
            }
        } else {

            //toucher une touche du clavier
            String lettreDecodee=DecodageToucheClavier(touche);
            // Clears the highlight of the last tapped definition cell, so it is drawn in its
            // normal colour again.
            memo_colonne_derniere_case_def_cliquee=0;
            memo_ligne_derniere_case_def_cliquee=0;
            if ((pointeur_case_x > 0)&&(pointeur_case_y > 0)) {
                // The letter is written and saved before the pointer moves, because the repaint
                // below reloads the player grid from its file.
                EcritureCaseGrilleUtilistauer(pointeur_case_x, pointeur_case_y, lettreDecodee);
                EnregistrementGrilleUtilisateur();
                // In column or row mode the pointer steps to the next letter cell; at a definition
                // cell or the grid edge it is cleared, ending the word. In "lettre" mode it stays
                // put.
                if (deplac_pointeur_clavier == "colonne") {
                    if (IsCaseLettre(pointeur_case_x, pointeur_case_y + 1)) {
                        pointeur_case_y = pointeur_case_y + 1;
                        OnPaint(true);
                    } else {
                        pointeur_case_x = 0;
                        pointeur_case_y = 0;
                        OnPaint(true);
                    }
                }
                if (deplac_pointeur_clavier == "ligne") {
                    if (IsCaseLettre(pointeur_case_x + 1, pointeur_case_y)) {
                        pointeur_case_x = pointeur_case_x + 1;
                        OnPaint(true);
                    } else {
                        pointeur_case_x = 0;
                        pointeur_case_y = 0;
                        OnPaint(true);
                    }
                }
                // Checked after every letter; success locks the grid, shows the congratulation
                // message and plays its sound.
                if (DetectionGrilleFinie()) {
                    grille_verrouillee = true;
                    InfoBulle(getString(R.string.message_bravo), true);
                    playSound(R.raw.bravo);
                }
                //si la case sort de la zone visible on fait défiler la grille d'une case
                Rect rc2=new Rect();
                sv.getLocalVisibleRect(rc2);
                Rect rc=GetRectangleCase(pointeur_case_x,pointeur_case_y);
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
     * Finished means the definition strings match exactly and every cell in the nb_colonnes by
     * nb_lignes area equals the solution. On success it also writes "terminee" to the status file,
     * each time it returns true.
     */
    private boolean DetectionGrilleFinie() {
        if(definitions_utilisateur.contentEquals(solution_definitions)){
            for (int i = 0; i < nb_colonnes; i++) {
                for (int j = 0; j < nb_lignes; j++) {
                    if (!table_grille_solution[i][j].contentEquals(table_grille_utilisateur[i][j])) {
                        return false;
                    }
                }
            }
            status_grille="terminee";
            EcritureFichier("status_" + ref_grille + ".txt", status_grille);
            return true;
        } else {
            return false;
        }

    }
    /**
     * Moves the pointer one letter cell back along the current direction; it does not move in
     * "lettre" mode or when the previous cell is a definition cell or off the grid.
     */
    private void OnToucheClavierPrecedent(){
        if ((pointeur_case_x > 0) && (pointeur_case_y > 0)) {
            if (deplac_pointeur_clavier == "colonne") {
                if (IsCaseLettre(pointeur_case_x, pointeur_case_y - 1)) {
                    pointeur_case_y = pointeur_case_y - 1;
                    OnPaint(true);
                }
            }
            if (deplac_pointeur_clavier == "ligne") {
                if (IsCaseLettre(pointeur_case_x - 1, pointeur_case_y)) {
                    pointeur_case_x = pointeur_case_x - 1;
                    OnPaint(true);
                }
            }

        }
    }
    private void OnOptions(){
        Intent intent1 = new Intent(this, Options.class);
        startActivity(intent1);
    }
    /**
     * Forward counterpart used by the next key; unlike typing a letter, a blocked step leaves the
     * pointer where it is instead of clearing it.
     */
    private void OnToucheClavierSuivant(){
        if ((pointeur_case_x > 0) && (pointeur_case_y > 0)) {
            if (deplac_pointeur_clavier == "colonne") {
                if (IsCaseLettre(pointeur_case_x, pointeur_case_y + 1)) {
                    pointeur_case_y = pointeur_case_y + 1;
                    OnPaint(true);
                }
            }
            if (deplac_pointeur_clavier == "ligne") {
                if (IsCaseLettre(pointeur_case_x + 1, pointeur_case_y)) {
                    pointeur_case_x = pointeur_case_x + 1;
                    OnPaint(true);
                }
            }

        }
    }
    /**
     * Maps key ids L1 to L26 to letters with the same per-layout tables as ChargementClavier; L11
     * gives Q in azerty and A in qwerty. An unknown layout or key id is returned unchanged.
     */
    private String DecodageToucheClavier(String touche){
        //il faut traduire le clavier de sorte à utiliser le bon alphabet
        if (type_clavier.contentEquals("azerty")) {
            if (touche == "L1") { touche = "A";return touche; }
            if (touche == "L2") { touche = "Z";return touche; }
            if (touche == "L3") { touche = "E";return touche; }
            if (touche == "L4") { touche = "R";return touche; }
            if (touche == "L5") { touche = "T";return touche; }
            if (touche == "L6") { touche = "Y";return touche; }
            if (touche == "L7") { touche = "U";return touche; }
            if (touche == "L8") { touche = "I";return touche; }
            if (touche == "L9") { touche = "O";return touche; }
            if (touche == "L10") { touche = "P";return touche; }
            if (touche == "L11") { touche = "Q";return touche; }
            if (touche == "L12") { touche = "S";return touche; }
            if (touche == "L13") { touche = "D";return touche; }
            if (touche == "L14") { touche = "F";return touche; }
            if (touche == "L15") { touche = "G";return touche; }
            if (touche == "L16") { touche = "H";return touche; }
            if (touche == "L17") { touche = "J";return touche; }
            if (touche == "L18") { touche = "K";return touche; }
            if (touche == "L19") { touche = "L";return touche; }
            if (touche == "L20") { touche = "M";return touche; }
            if (touche == "L21") { touche = "W";return touche; }
            if (touche == "L22") { touche = "X";return touche; }
            if (touche == "L23") { touche = "C";return touche; }
            if (touche == "L24") { touche = "V";return touche; }
            if (touche == "L25") { touche = "B";return touche; }
            if (touche == "L26") { touche = "N";return touche; }

        }
        if (type_clavier.contentEquals("qwerty")) {
            if (touche == "L1") { touche = "Q";return touche; }
            if (touche == "L2") { touche = "W";return touche; }
            if (touche == "L3") { touche = "E";return touche; }
            if (touche == "L4") { touche = "R";return touche; }
            if (touche == "L5") { touche = "T";return touche; }
            if (touche == "L6") { touche = "Y";return touche; }
            if (touche == "L7") { touche = "U";return touche; }
            if (touche == "L8") { touche = "I";return touche; }
            if (touche == "L9") { touche = "O";return touche; }
            if (touche == "L10") { touche = "P";return touche; }
            if (touche == "L11") { touche = "A";return touche; }
            if (touche == "L12") { touche = "S";return touche; }
            if (touche == "L13") { touche = "D";return touche; }
            if (touche == "L14") { touche = "F";return touche; }
            if (touche == "L15") { touche = "G";return touche; }
            if (touche == "L16") { touche = "H";return touche; }
            if (touche == "L17") { touche = "J";return touche; }
            if (touche == "L18") { touche = "K";return touche; }
            if (touche == "L19") { touche = "L";return touche; }
            if (touche == "L20") { touche = "Z";return touche; }
            if (touche == "L21") { touche = "X";return touche; }
            if (touche == "L22") { touche = "C";return touche; }
            if (touche == "L23") { touche = "V";return touche; }
            if (touche == "L24") { touche = "B";return touche; }
            if (touche == "L25") { touche = "N";return touche; }
            if (touche == "L26") { touche = "M";return touche; }

        }
        if (type_clavier.contentEquals("abcdef")) {
            if (touche == "L1") { touche = "A";
            } else if (touche == "L2") { touche = "B";
            } else if (touche == "L3") { touche = "C";
            } else if (touche == "L4") { touche = "D";
            } else if (touche == "L5") { touche = "E";
            } else if (touche == "L6") { touche = "F";
            } else if (touche == "L7") { touche = "G";
            } else if (touche == "L8") { touche = "H";
            } else if (touche == "L9") { touche = "I";
            } else if (touche == "L10") { touche = "J";
            } else if (touche == "L11") { touche = "K";
            } else if (touche == "L12") { touche = "L";
            } else if (touche == "L13") { touche = "M";
            } else if (touche == "L14") { touche = "N";
            } else if (touche == "L15") { touche = "O";
            } else if (touche == "L16") { touche = "P";
            } else if (touche == "L17") { touche = "Q";
            } else if (touche == "L18") { touche = "R";
            } else if (touche == "L19") { touche = "S";
            } else if (touche == "L20") { touche = "T";
            } else if (touche == "L21") { touche = "U";
            } else if (touche == "L22") { touche = "V";
            } else if (touche == "L23") { touche = "W";
            } else if (touche == "L24") { touche = "X";
            } else if (touche == "L25") { touche = "Y";
            } else if (touche == "L26") { touche = "Z";
            }
        }
        return touche;
    }
    private void OnScrollGrille(){}
    /**
     * Renders the whole screen into a new bitmap: background, filled cells, pointer, letters and
     * definition cells, then the grid lines again on top, then any queued scroll and the
     * illustration. It also refreshes the cell size and line thickness that the touch handler uses
     * afterwards.
     */
    private void DessinMainImageView() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        largeur_ecran = metrics.widthPixels;
        hauteur_ecran = metrics.heightPixels;
        if (largeur_ecran > hauteur_ecran) {
            orientation = "hor";
        } else {
            orientation = "vert";
        }
        // Portrait: the bitmap is pc_zoom percent of the screen width, so zoom 200 doubles it and
        // the horizontal scroll view pans it. For 1080 pixels, 5 columns and 6 rows at zoom 100 it
        // is 1080 by 1080 * 6 / 5 = 1296.
        if (orientation.contentEquals("vert")) {
            MainImageView_width = Pourcent(pc_zoom,largeur_ecran);
            MainImageView_height=MainImageView_width;
            MainImageView_height*=nb_lignes;
            MainImageView_height/=nb_colonnes;
        }
        // Landscape: the bitmap always spans the screen width; the zoom acts on the grid inside it
        // instead.
        if (orientation.contentEquals("hor")) {
            MainImageView_width = Pourcent(100,largeur_ecran);
            MainImageView_height=MainImageView_width;
            MainImageView_height*=nb_lignes;
            MainImageView_height/=nb_colonnes;
        }
        Bitmap bitmap = Bitmap.createBitmap(MainImageView_width,MainImageView_height,Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        DessinFond(canvas);
        if(!mode_affichage_case_def) {
            // A landscape grid takes pc_zoom / 2 percent of the bitmap width and is centred: 1920
            // pixels at zoom 100 give a grid 960 wide, left 480, and 960 / 5 * 6 = 1152 high.
            if (largeur_ecran > hauteur_ecran) {
                grille_width = Pourcent(Pourcent(pc_zoom, 50), MainImageView_width);
                grille_height = Pourcent(Pourcent(pc_zoom, 50), MainImageView_width)/nb_colonnes*nb_lignes;
                grille_left = (MainImageView_width - grille_width) / 2;
            } else {
                grille_width = Pourcent(100, MainImageView_width);
                grille_height = Pourcent(100, MainImageView_width)/nb_colonnes*nb_lignes;
                grille_left = 0;
            }
        }
        int largeur_de_la_grille=grille_width;
        int hauteur_de_la_grille=grille_height;
        // This first pass fills each cell and sets grille_left, grille_top, largeur_cases,
        // hauteur_cases and epaisseur_trait_grille, which the pointer, letters and definitions
        // below rely on.
        DessinGrilleVide("fleche", grille_left, grille_top, nb_colonnes, nb_lignes, largeur_de_la_grille, hauteur_de_la_grille, 5, Color.parseColor(couleur_trait_grille_et_fleche), 255, Color.parseColor(couleur_fond_case_lettres), 255, canvas);
        //Dessin du pointeur
        Rect point=GetRectangleCase(pointeur_case_x,pointeur_case_y);
        if ((pointeur_case_y>0)&&(pointeur_case_y>0)) {
            boolean dessinne=false;
            if (!clavier_bloque) {
                if (deplac_pointeur_clavier.contentEquals("ligne")) {
                    DessinTriangleFleche(point.left + point.width() / 3, point.top + point.height() / 2, point.width() / 3, "D", Color.parseColor(couleur_pointeur_case), 255, canvas);
                    dessinne=true;
                }
                if (deplac_pointeur_clavier.contentEquals("colonne")) {
                    DessinTriangleFleche(point.left + point.height() / 2, point.top + point.height() / 3, point.height() / 3, "B", Color.parseColor(couleur_pointeur_case), 255, canvas);
                    dessinne=true;
                }
                if (!dessinne) {
                    DessinRond(point.left, point.top, point.right, point.bottom, point.width() / 3, Color.parseColor(couleur_pointeur_case), 255, canvas);
                }
            }
        }


        int ligne;
        int colonne;
        // Loop indices are 0-based table positions; the drawing helpers take a 1-based column and
        // row, hence the +1 on each.
        for(int i=0; i<nb_colonnes; i++) {
            for(int j=0; j<nb_lignes; j++) {
                ligne = j;
                colonne = i;
                colonne=colonne+1;
                ligne=ligne+1;
                if (!table_grille_solution[i][j].contentEquals("#")) {
                    // With errors shown each letter cell is compared with the solution; an empty
                    // cell that should hold a letter also counts as different, but its space draws
                    // nothing visible.
                    if (affichage_erreurs) {
                        if (table_grille_solution[i][j].contentEquals(table_grille_utilisateur[i][j])) {
                            DessinLettreDansCase(table_grille_utilisateur[i][j], colonne, ligne, Color.parseColor(couleur_lettres), 255, canvas);
                        } else {
                            DessinLettreDansCase(table_grille_utilisateur[i][j], colonne, ligne, Color.parseColor(couleur_lettres_fausses), 255, canvas);
                        }
                    } else {
                        DessinLettreDansCase(table_grille_utilisateur[i][j],colonne,ligne,Color.parseColor(couleur_lettres),255,canvas);
                    }
                } else {
                    DessinCaseDefinitionFlechee(colonne, ligne, canvas);
                    // The flag was raised by DessinCaseDefinitionFlechee for this same cell just
                    // above; the outline is inset by one line thickness and the flag is lowered so
                    // the next cell starts clean.
                    if (case_def_modifiee) {
                        Rect point2=GetRectangleCase(i + 1, j + 1);
                        Rect point3=new Rect();
                        point3.top=point2.top+epaisseur_trait_grille;
                        point3.left=point2.left+epaisseur_trait_grille;
                        point3.bottom=point2.bottom-epaisseur_trait_grille;
                        point3.right=point2.right-epaisseur_trait_grille;
                        DessinTraitSimple(point3.left,point3.top,point3.right,point3.top,epaisseur_trait_grille,Color.parseColor(couleur_lettres_fausses),255,canvas);
                        DessinTraitSimple(point3.left,point3.bottom,point3.right,point3.bottom,epaisseur_trait_grille,Color.parseColor(couleur_lettres_fausses),255,canvas);
                        DessinTraitSimple(point3.left,point3.top,point3.left,point3.bottom,epaisseur_trait_grille,Color.parseColor(couleur_lettres_fausses),255,canvas);
                        DessinTraitSimple(point3.right,point3.top,point3.right,point3.bottom,epaisseur_trait_grille,Color.parseColor(couleur_lettres_fausses),255,canvas);
                        case_def_modifiee = false;
                    }
                }
            }
        }
        // Second pass with a fully transparent fill redraws only the lines, at
        // epaisseur_trait_grille, over the letters and definition fills.
        DessinGrilleVide("fleche", grille_left, grille_top, nb_colonnes, nb_lignes, largeur_de_la_grille, hauteur_de_la_grille, epaisseur_trait_grille, Color.parseColor(couleur_trait_grille_et_fleche), 255, 0xFFFFFF00, 0, canvas);

        //Scroller eventuellement automatiquement
        if (scroll_grille_Y_To>=0) {
            sv.scrollTo(0,scroll_grille_Y_To);
            scroll_grille_Y=scroll_grille_Y_To;
            scroll_grille_Y_To=-1;
            OnScrollGrille();
        }
        if (scroll_grille_X_To>=0) {
            sv2.scrollTo(scroll_grille_X_To, 0);
            scroll_grille_X=scroll_grille_X_To;
            scroll_grille_X_To=-1;
            OnScrollGrille();
        }

        //Dessin de l'illustration
        if (!illustration_chem.isEmpty()) {
            Illustration(canvas);
        }
        mainImageView.setImageBitmap(bitmap);
    }
    /**
     * Converts the 1-based cell position and the size in cells into pixels relative to the grid;
     * with 100-pixel cells, position 3 and width 2 give an offset of 200 and a width of 200.
     * Non-numeric text counts as 0, so an empty position starts one cell before the grid.
     */
    public void Illustration(Canvas canvas){
        int posleft = (ConvertStringToInt(illustration_pos_x) -1)* largeur_cases ;
        int postop = (ConvertStringToInt(illustration_pos_y) -1)* hauteur_cases ;
        int width = ConvertStringToInt(illustration_width) * largeur_cases ;
        int height = ConvertStringToInt(illustration_height) * hauteur_cases ;
        if (!mode_affichage_case_def) {DessinBitmapIllustration(posleft, postop, width, height, 255, canvas);}
    }
    /**
     * When a network is connected, builds a line such as "Apli=<volume>_<grid name>_or:h",
     * normalizes it, stores it in the file ligne_parametres_stats and starts ServiceEnvoiStats;
     * without a remote name the line ends in "_niveau5" instead.
     */
    public void EnvoiStats(){
        if (ConnexionOK()) {
            String parametre="Apli="+getString(R.string.num_volume).toString()+"";
            // The key "nom_cat..." is "nom" followed by the same suffix OnPaint builds in
            // doc_demande, read from the request files again here.
            String page="_" + LectureStringRemoteParametre("nom_cat" + LectureFichier("requette_affichage_categorie") + "_scat" + LectureFichier("requette_affichage_souscategorie") + "_zone" + LectureFichier("requette_affichage_zone")+ "_doc" + LectureFichier("requette_affichage_document"));
            if (!page.contentEquals("_")) {
                parametre=parametre+page;
            } else {
                parametre=parametre+"_niveau5";
            }

            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int largeur_ecran = metrics.widthPixels;
            int hauteur_ecran = metrics.heightPixels;
            String orientation = "";
            if (largeur_ecran > hauteur_ecran) {
                orientation="h";
            } else {
                orientation="v";
            }
            // Adds h or v for the current screen shape.
            parametre=parametre+"_or:"+orientation;
            //on supprime les caractéres speciaux
            parametre=parametre.replace("/","|");
            parametre=parametre.replace(" - ","-");
            parametre=parametre.replace(" :",":");
            parametre=parametre.replace(" ","_");
            parametre=parametre.replace("é","e");
            parametre=parametre.replace("è","e");
            parametre=parametre.replace("à","a");
            // MiseEnFormeStringStats repeats these replacements and then turns every remaining
            // character that is not a letter, digit or '=' into '_'.
            parametre=MiseEnFormeStringStats(parametre);
            EcritureFichier("ligne_parametres_stats",parametre);
            //lancer le service d'envoi de statistiques
            startService(new Intent(this, ServiceEnvoiStats.class));
        }
    }
    /**
     * Folds common French accented letters to plain ones, then keeps only ASCII letters, digits
     * and '=' and turns anything else into '_'. For example "Apli=3_Grille 1/2_or:h" becomes
     * "Apli=3_Grille_1_2_or_h".
     */
    public String MiseEnFormeStringStats(String txt) {
        String ligne=txt;
        ligne=ligne.replace("/","|");
        ligne=ligne.replace(" - ","-");
        ligne=ligne.replace(" :",":");
        ligne=ligne.replace(" ","_");
        ligne=ligne.replace("é","e");
        ligne=ligne.replace("è","e");
        ligne=ligne.replace("ê","e");
        ligne=ligne.replace("à","a");
        ligne=ligne.replace("â","a");
        ligne=ligne.replace("ï","i");
        ligne=ligne.replace("î","i");
        ligne=ligne.replace("ô","o");
        ligne=ligne.replace("ö","o");
        ligne=ligne.replace("û","u");
        ligne=ligne.replace("ü","u");
        ligne=ligne.replace("ù","u");
        ligne=ligne.replace("ç","c");
        ligne=ligne.replace("°","o");
        String ret="";
        for (int i = 0; i < ligne.length(); i++) {
            boolean nochange=false;
            if (ligne.charAt(i) == '=') {nochange=true;}
            if ((ligne.charAt(i)>='a') && (ligne.charAt(i)<='z')) {nochange=true;}
            if ((ligne.charAt(i)>='A') && (ligne.charAt(i)<='Z')) {nochange=true;}
            if ((ligne.charAt(i)>='0') && (ligne.charAt(i)<='9')) {nochange=true;}
            if (nochange) {
                ret=ret+(ligne.charAt(i));
            } else {
                ret = ret + "_";
            }
        }
        return ret;
    }
    /**
     * Parses a decimal int and returns 0 for empty, null or non-numeric text, since
     * Integer.parseInt reports each of these as NumberFormatException.
     */
    public  int ConvertStringToInt(String  texte) {
        int myNum = 0;
        try {
            myNum = Integer.parseInt(texte);
        } catch(NumberFormatException nfe) {
            myNum=0;
        }
        return myNum;

    }

    /**
     * A definition entry holding "||||" marks a cell covered by the illustration; such cells are
     * not drawn as definitions and ignore taps.
     */
    public boolean IsCaseIllustree(int num_colonne,int num_ligne) {return (GetStringBrutDefinition(num_colonne,num_ligne).contains("||||"));}

    /**
     * Draws the player's current definition at this cell. Its first character picks the shape:
     * "1|" a single definition, "2|" a split cell holding two. A missing entry comes back as
     * "Erreur", whose first character matches neither, so nothing is drawn.
     */
    public void DessinCaseDefinitionFlechee(int num_colonne,int num_ligne, Canvas canvas) {
        if (!IsCaseIllustree(num_colonne,num_ligne)) {
            String definition = GetStringBrutDefinition(num_colonne, num_ligne);
            String definition2 = GetStringBrutDefinitionOrigine(num_colonne, num_ligne);
            // With errors shown, an entry that no longer contains the solved entry for this
            // position raises case_def_modifiee for the caller to outline.
            if ((!definition.contains(definition2))&&(affichage_erreurs)) {case_def_modifiee = true; }
            if (definition.charAt(0) == '1') {//le premier caractére est un '1' alors c'est une case simple
                if (definition.charAt(1) == '|') {DessinCaseSimpleDefinitionFlechee(definition, num_colonne, num_ligne, canvas);}
            }
            if (definition.charAt(0) == '2') {//le premier caractére est un '2' alors c'est une case double
                if (definition.charAt(1) == '|') {DessinCaseDoubleDefinitionFlechee(definition, num_colonne, num_ligne, canvas);}

            }
        }
    }
    /**
     * After the "1|" prefix the entry splits into the text, tble[0], and the arrow code, tble[1].
     * Doubled '|' are collapsed first and any <...> markup is removed, so "1|Capitale|D" draws
     * "Capitale" with a right-pointing arrow.
     */
    public void DessinCaseSimpleDefinitionFlechee(String _definition,int num_colonne,int num_ligne, Canvas canvas){
        mode_affichage_case_def=false;
        String definition = _definition.replace("||", "|");
        definition = SupprimerChartAtIndex(definition, 0);
        definition = SupprimerChartAtIndex(definition, 0);
        String asup;
        // Each pass removes the first <...> span along with every identical copy of it.
        while (definition.contains("<")) {
            int index1 = definition.indexOf("<");
            int index2 = definition.indexOf(">", index1);
            asup = definition.substring(index1, index2 + 1);
            definition = definition.replace(asup, "");
        }
        String[] tble = definition.replace("|", "\n").split("\n");
        Rect rc = GetRectangleCase(num_colonne, num_ligne);
        // The highlight colour marks the first tap of a pending swap.
        if (!mode_affichage_case_def) {
            //si la case est cliquée on la surligne
            if (
                    ((num_colonne==memo_colonne_derniere_case_def_cliquee)&&(num_ligne==memo_ligne_derniere_case_def_cliquee))
                    ) {
                DessinRect(rc.left, rc.top, rc.right, rc.bottom, Color.parseColor(couleur_surlignage_case_def_selectionee), 255, canvas);
            } else {
                DessinRect(rc.left, rc.top, rc.right, rc.bottom, Color.parseColor(couleur_fond_case_def), 255, canvas);
            }
        } else {
            DessinRect(rc.left, rc.top, rc.right, rc.bottom, Color.parseColor(couleur_lettres_fausses), 255, canvas);
        }
        // Up to 5 text lines fit the full cell; the arrow starts from the cell edge named by its
        // code.
        DessinTexteDansRectangle(tble[0], rc, 5, Color.parseColor(couleur_texte_definitions), 255, canvas,0);
        DessinFleche(tble[1], rc.left, rc.top, rc.right, rc.bottom, epaisseur_trait_grille, Color.parseColor(couleur_trait_grille_et_fleche), 255, canvas);
    }

    /**
     * After the "2|" prefix the fields are: lower text, upper text, lower arrow, upper arrow; the
     * trailing '|' added first gives the last arrow code its field. Any failure, such as an entry
     * with fewer than four fields, is caught and leaves the cell drawn only as far as it got.
     */
    public void DessinCaseDoubleDefinitionFlechee(String _definition,int num_colonne,int num_ligne, Canvas canvas) {
        mode_affichage_case_def=false;
        try {
            String definition = _definition + "|";
            definition = SupprimerChartAtIndex(definition, 0);
            definition = SupprimerChartAtIndex(definition, 0);
            String asup;
            while (definition.contains("<")) {
                int index1 = definition.indexOf("<");
                int index2 = definition.indexOf(">", index1);
                asup = definition.substring(index1, index2 + 1);
                definition = definition.replace(asup, "");
            }

            String[] tble = definition.replace("|", "\n").split("\n");
            Rect rc = GetRectangleCase(num_colonne, num_ligne);
            if (!mode_affichage_case_def) {
                //si la case est cliquée on la surligne
                if (
                        ((num_colonne==memo_colonne_derniere_case_def_cliquee)&&(num_ligne==memo_ligne_derniere_case_def_cliquee))
                        ) {
                    DessinRect(rc.left, rc.top, rc.right, rc.bottom, Color.parseColor(couleur_surlignage_case_def_selectionee), 255, canvas);

                } else {
                    DessinRect(rc.left, rc.top, rc.right, rc.bottom, Color.parseColor(couleur_fond_case_def), 255, canvas);

                }
            } else {
                DessinRect(rc.left, rc.top, rc.right, rc.bottom, Color.parseColor(couleur_fond_case_def), 255, canvas);
            }
            // Each text gets half the cell and at most 3 lines; a thin rule at a third of the line
            // thickness, inset a tenth of the cell width at each end, separates the halves.
            DessinTexteDansRectangle(tble[1], rc.left, rc.top, rc.right, rc.bottom - rc.height() / 2, 3, Color.parseColor(couleur_texte_definitions), 255, canvas,0);
            DessinTexteDansRectangle(tble[0], rc.left, rc.top + rc.height() / 2, rc.right, rc.bottom, 3, Color.parseColor(couleur_texte_definitions), 255, canvas,0);
            DessinTraitSimple(rc.left + largeur_cases / 10, rc.top + rc.height() / 2, rc.right - largeur_cases / 10, rc.top + rc.height() / 2, epaisseur_trait_grille / 3, Color.parseColor(couleur_texte_definitions), 255, canvas);
            DessinFleche(tble[3], rc.left, rc.top, rc.right, rc.bottom - rc.height() / 2, epaisseur_trait_grille, Color.parseColor(couleur_trait_grille_et_fleche), 255, canvas);
            DessinFleche(tble[2], rc.left, rc.top + rc.height() / 2, rc.right, rc.bottom, epaisseur_trait_grille, Color.parseColor(couleur_trait_grille_et_fleche), 255, canvas);
        } catch (Exception e){}
    }

    /**
     * Draws an arrow leaving the cell: the first letter (D right, B down, G left, H up) anchors it
     * at the middle of that edge with a segment a fifth of a cell long, and an optional second
     * letter (B, D or G) turns it with a second segment of the same length. With 100-pixel cells
     * "DB" goes 20 right from the right edge, then 20 down.
     */
    public void DessinFleche(String type_fleche,int case_left,int case_top,int case_right,int case_bottom,int eppaisseur_trait, int couleur, int alpha, Canvas canvas){
        // An empty code draws nothing.
        if (type_fleche.length()>=1) {
            int longeur_troncon1=largeur_cases/5;
            int ancrage_x=0;
            int ancrage_y=0;
            int tournant_x=0;
            int tournant_y=0;
            int extremite_x=0;
            int extremite_y=0;
            String orientation_fleche="";
            if (type_fleche.charAt(0) =='D') {
                ancrage_x=case_right;
                ancrage_y=(case_top+case_bottom)/2;
                tournant_x=ancrage_x+longeur_troncon1;;
                tournant_y=ancrage_y;
                orientation_fleche="D";
            }
            if (type_fleche.charAt(0) =='B') {
                ancrage_x = (case_left + case_right) / 2;
                ancrage_y = case_bottom;
                tournant_x = ancrage_x;
                tournant_y = ancrage_y+longeur_troncon1;
                orientation_fleche = "B";
            }
            if (type_fleche.charAt(0) == 'G') {
                ancrage_x = case_left;
                ancrage_y = (case_top + case_bottom) / 2;
                tournant_x = ancrage_x-longeur_troncon1;
                tournant_y = ancrage_y;
                orientation_fleche = "G";
            }
            if (type_fleche.charAt(0) == 'H') {
                ancrage_x = (case_left + case_right) / 2;
                ancrage_y = case_top;
                tournant_x = ancrage_x;
                tournant_y = ancrage_y-longeur_troncon1;
                orientation_fleche = "H";
            }
            DessinTraitSimple(ancrage_x,ancrage_y,tournant_x,tournant_y,eppaisseur_trait, couleur, alpha,canvas);
            if (type_fleche.length()==1) {
                extremite_x = tournant_x;
                extremite_y = tournant_y;
            } else {
                if (type_fleche.charAt(1)=='B') {
                    extremite_x = tournant_x;
                    extremite_y = tournant_y+longeur_troncon1;
                    orientation_fleche = "B";
                }
                if (type_fleche.charAt(1)=='D') {
                    extremite_x = tournant_x+longeur_troncon1;
                    extremite_y = tournant_y;
                orientation_fleche = "D";
                }
                if (type_fleche.charAt(1)=='G') {
                    extremite_x = tournant_x-longeur_troncon1;
                    extremite_y = tournant_y;
                    orientation_fleche = "G";
                }
                DessinTraitSimple(tournant_x,tournant_y,extremite_x,extremite_y,eppaisseur_trait, couleur, alpha,canvas);
            }

            // The tip's size equals the line thickness and it points in the direction of the last
            // segment.
            DessinTriangleFleche(extremite_x,extremite_y,eppaisseur_trait,orientation_fleche,couleur,alpha,canvas);



        }
    }
    /**
     * Fills a triangle whose base is centred on (x, y) and whose tip lies taille pixels away in
     * the named direction; "D" at (50, 40) with size 6 gives the points (50, 34), (56, 40) and
     * (50, 46).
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
            point1_draw.set(x, y-taille);
            point2_draw.set(x+taille, y);
            point3_draw.set(x, y+taille);

        }
        if (orientation.contentEquals("B")) {
            point1_draw.set(x-taille, y);
            point2_draw.set(x, y+taille);
            point3_draw.set(x+taille, y);
        }
        if (orientation.contentEquals("G")) {
            point1_draw.set(x, y-taille);
            point2_draw.set(x-taille, y);
            point3_draw.set(x, y+taille);
        }
        if (orientation.contentEquals("H")) {
            point1_draw.set(x-taille, y);
            point2_draw.set(x, y-taille);
            point3_draw.set(x+taille, y);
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
     * Returns the player's entry for a cell: the text after "#row|column|" (row first) up to the
     * next "|#". From "#2|3|1|Mot|D|#..." it returns "1|Mot|D". Returns "Erreur" when no entry has
     * that key; the last entry must also be followed by "|#", or substring throws.
     */
    public String GetStringBrutDefinition(int num_colonne,int num_ligne){
        String _definitions = "";
        _definitions = definitions_utilisateur;
        String str_debut = "#"+String.valueOf(num_ligne) + "|" + String.valueOf(num_colonne) + "|";
        String ret="";
        if (_definitions.contains(str_debut)) {
        int index1 = _definitions.indexOf(str_debut) + str_debut.length();
        int index2 = _definitions.indexOf("|#", index1) ;
        ret=_definitions.substring(index1,index2);
        } else {
            ret="Erreur";
        }

        return ret;
    }
    /**
     * Same lookup in the solved definitions, used to tell whether the definition at a cell has
     * been moved away.
     */
    public String GetStringBrutDefinitionOrigine(int num_colonne,int num_ligne){
        String _definitions = solution_definitions;
        String str_debut = "#"+String.valueOf(num_ligne) + "|" + String.valueOf(num_colonne) + "|";
        String ret="";
        if (_definitions.contains(str_debut)) {
            int index1 = _definitions.indexOf(str_debut) + str_debut.length();
            int index2 = _definitions.indexOf("|#", index1) ;
            ret=_definitions.substring(index1,index2);
        } else {
            ret="Erreur";
        }

        return ret;
    }
    /**
     * Fills table_grille_solution row by row from grille_solution without its '|' separators: with
     * 5 columns "AB#CD|EF..." puts A at [0][0], D at [4][0] and E at [0][1]. It relies on
     * nb_colonnes, so the column count must be read first.
     */
    public void ChargementTableGrilleSolution(){
        //charger la table_grille_solution à partir de la grille en solution
        int point_colonne=0;
        int point_ligne=0;
        String  tmp_grille_solution=grille_solution.replace("|","");
        for (int i = 0 ; i<tmp_grille_solution.length(); i++) {
            String tmp = "";
            tmp=tmp+tmp_grille_solution.charAt(i);
            table_grille_solution[point_colonne][point_ligne]=tmp;
            point_colonne++;
            if (point_colonne>nb_colonnes-1) {
                point_colonne=0;
                point_ligne++;
            }
        }
    }
    /**
     * Loads the player's grid and definitions for ref_grille, falling back to the grid's starting
     * position and the shuffled definitions, works out status_grille in memory and fills
     * table_grille_utilisateur.
     */
    public void ChargementTableGrilleUtilisateur(){
        //charger la grille utilisateur à partir de son fichier éventuellement la grille de base
        grille_utilisateur = LectureFichier(ref_grille + ".txt");
        // Starting grid: '$' becomes '#', and '_', which marks a cell to fill, becomes a space.
        if (grille_utilisateur.isEmpty()) {grille_utilisateur=LectureValeurGrille("grilledepart").replace("$","#"); ; grille_utilisateur = grille_utilisateur.replace("_", " ");}
        // A starting grid without '_' has no cell to fill, so the keyboard is kept off.
        if (!LectureValeurGrille("grilledepart").contains("_")) {clavier_bloque = true;}
        //charger les definitions de l'utilisateur si existant
        definitions_utilisateur = LectureFichier("definitions_utilisateur_" + ref_grille + ".txt");
        if (definitions_utilisateur.isEmpty()) {definitions_utilisateur = definitions;}
        //charger les definitions de la solution
        if (solution_definitions.isEmpty()) {
            solution_definitions=LectureValeurGrille("definitions"); solution_definitions=solution_definitions.replace("-","- ");; }
        // This status is kept in memory only; EnregistrementGrilleUtilisateur is what writes the
        // status file.
        if (grille_utilisateur.isEmpty()) {
            status_grille = "vide";
        } else {
            if ((grille_utilisateur.contentEquals(grille_solution))&&(definitions_utilisateur.contentEquals(solution_definitions))) {
                status_grille = "terminee";
            } else {
                status_grille = "encours";
            };
        }
        //on s'assure que la grille contient le bon nombre de caractéres
        int nb_carac_requits=nb_lignes*nb_colonnes+nb_lignes; //on ajoute le nombre de retour charriot
        // A saved grid of the wrong length, for example after the grid shape changed, is replaced
        // by a blank copy of the solution that keeps '#' and '|'.
        if (grille_utilisateur.length()!=nb_carac_requits) {
            //si la longeur n'est pas bonne on compare case par case
            grille_utilisateur="";
            for (int i = 0; i < grille_solution.length(); i++) {
                if ((grille_solution.charAt(i) == '#')||(grille_solution.charAt(i) == '|')) {
                    grille_utilisateur = grille_utilisateur + grille_solution.charAt(i);
                } else {
                    grille_utilisateur = grille_utilisateur + " ";

                }

            }
        }
        //charger la table_grille_utilisateur à partir du texte
        int point_colonne=0;
        int point_ligne=0;
        String tmp_grille_utilisateur=grille_utilisateur.replace("|","");
        for (int i = 0 ; i<tmp_grille_utilisateur.length(); i++) {
            String tmp = "";
            tmp=tmp+tmp_grille_utilisateur.charAt(i);
            table_grille_utilisateur[point_colonne][point_ligne]=tmp;
            point_colonne++;
            if (point_colonne>nb_colonnes-1) {
                point_colonne=0;
                point_ligne++;
            }
        }
    }
    /**
     * Writes the player table back as text, row by row with '|' after each row, then saves the
     * grid, the status and the definitions and plays the key sound. Edit paths call it before
     * repainting because OnPaint reloads from these files.
     */
    private void EnregistrementGrilleUtilisateur(){
        String str_grille="";
        for (int i = 0; i < nb_lignes; i++) {
            for (int j = 0; j < nb_colonnes; j++) {
                str_grille=str_grille+table_grille_utilisateur[j][i];
            }
            str_grille=str_grille+"|";
        }
        grille_utilisateur = str_grille;
        EcritureFichier(ref_grille + ".txt", str_grille);
        // With at least one row the text always holds the row separators; "terminee" needs both
        // the grid text and the definitions to match the solution exactly.
        if (grille_utilisateur.isEmpty()) {
            status_grille = "vide";
        } else {
            if ((grille_utilisateur.contentEquals(grille_solution))&&(definitions_utilisateur.contentEquals(solution_definitions))) {
                status_grille = "terminee";
            } else {
                status_grille = "encours";
            };
        }
        EcritureFichier("status_" + ref_grille + ".txt", status_grille);
        EcritureFichier("definitions_utilisateur_" + ref_grille + ".txt", definitions_utilisateur);
        playSound(R.raw.bip);
    }
    /**
     * Fills the whole bitmap with the screen background colour.
     */
    private void DessinFond(Canvas canvas) {
        Paint paint = new Paint();
        paint.setColor(Color.parseColor(couleur_fond_ecran));
        canvas.drawRect(0, 0, MainImageView_width, MainImageView_height, paint);
    }
    /**
     * Stores the grid's position and size in the fields, then draws each cell at position plus
     * cell size times its index, with cell sizes truncated to whole pixels; a 963-pixel grid of 5
     * columns gives 192-pixel cells and leaves 3 pixels unused.
     */
    private void DessinGrilleVide(String type, int pos_x, int pos_y,int nb_colonnes, int nb_lignes,int largeur_grille, int hauteur_grille, int eppaisseur_trait, int couleur_trait, int alpha_trait,int couleur_fond_cases, int alpha_fond_case , Canvas canvas) {
        grille_top=pos_y;
        grille_left=pos_x;
        grille_width=largeur_grille;
        grille_height=hauteur_grille;
        for (int col = 0; col < nb_colonnes; col++) {
            for (int lig = 0; lig < nb_lignes; lig++) {
                DessinCaseVide((pos_x+(largeur_grille /nb_colonnes*col)),(pos_y+(hauteur_grille/nb_lignes*lig)), largeur_grille /nb_colonnes, hauteur_grille /nb_lignes, eppaisseur_trait, couleur_trait,alpha_trait,couleur_fond_cases,alpha_fond_case,canvas);
            }
        }
    }
    /**
     * Sets the shared cell size and line thickness from its arguments, then fills the cell and
     * draws its four sides. Every cell gets the same size, so the fields hold the right values
     * after the loop.
     */
    private void DessinCaseVide(int pos_x,int pos_y,int largeur_case,int hauteur_case,int eppaisseur_trait,int couleur_trait,int alpha_trait,int couleur_fond_cases,int alpha_fond_case,Canvas canvas){
        hauteur_cases=hauteur_case;
        largeur_cases=largeur_case;
        epaisseur_trait_grille = hauteur_cases/rapport_epaisseur_trait_grille;
        DessinRect(pos_x,pos_y,pos_x + largeur_case,pos_y +  hauteur_case,couleur_fond_cases,alpha_fond_case,canvas);
        DessinTraitSimple(pos_x,pos_y,pos_x + largeur_case, pos_y,eppaisseur_trait,couleur_trait,alpha_trait,canvas);
        DessinTraitSimple(pos_x + largeur_case ,pos_y,pos_x + largeur_case, pos_y +  hauteur_case,eppaisseur_trait,couleur_trait,alpha_trait,canvas);
        DessinTraitSimple(pos_x + largeur_case ,pos_y +  hauteur_case,pos_x ,pos_y + hauteur_case,eppaisseur_trait,couleur_trait,alpha_trait,canvas);
        DessinTraitSimple(pos_x, pos_y + hauteur_case,pos_x ,pos_y,eppaisseur_trait,couleur_trait,alpha_trait,canvas);
    }
    /**
     * Draws one letter centred in a 1-based cell at two thirds of the cell height; for 100-pixel
     * cells the size is 100 / 3 * 2 = 66 and the baseline sits 66 + 17 - 8 = 75 pixels below the
     * cell top.
     */
    private void DessinLettreDansCase(String lettre, int _colonne,int _ligne, int couleur_lettre, int alpha_lettre, Canvas canvas){
        int colonne = _colonne - 1;
        int ligne = _ligne - 1;
        int top_case = grille_top + hauteur_cases * ligne;
        int left_case = grille_left + largeur_cases * colonne;
        int taille_carac=hauteur_cases/3*2;
        TextPaint textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(taille_carac);
        textPaint.setColor(couleur_lettre);
        textPaint.setAlpha(alpha_lettre);
        int width = (int) textPaint.measureText(lettre);
        int left_lettre=left_case+ (largeur_cases-width)/2;
        int top_lettre=top_case+taille_carac+(hauteur_cases-taille_carac)/2;
        top_lettre-=(taille_carac/8);
        canvas.drawText(lettre,left_lettre,top_lettre,textPaint);
    }
    /**
     * Packs the four edges into a Rect and delegates to the Rect version.
     */
    private void DessinTexteDansRectangle(String _text, int left, int top, int right, int bottom,int nb_lignes_maxi, int couleur_lettre, int alpha_lettre, Canvas canvas,int reduction_taille_texte) {
        Rect rec=new Rect();
        rec.top=top;
        rec.left=left;
        rec.right=right;
        rec.bottom=bottom;
        DessinTexteDansRectangle(_text, rec, nb_lignes_maxi, couleur_lettre, alpha_lettre, canvas, reduction_taille_texte);
    }
    /**
     * Wraps text into the rectangle and retries smaller when it needs more than nb_lignes_maxi
     * lines. Each retry narrows the margin by 2 percent and the size goes from cell height / 6 to
     * / 7 and so on, at most 4 retries; for 120-pixel cells the sizes are 20, 17, 15, 13 and 12.
     */
    private void DessinTexteDansRectangle(String _text,Rect _r, int nb_lignes_maxi, int couleur_lettre, int alpha_lettre, Canvas canvas,int reduction_taille_texte) {
        Rect r=new Rect();
        r.left=_r.left;
        r.top=_r.top;
        r.right=_r.right;
        r.bottom=_r.bottom;
        int pourcent_marge_interieure=10-reduction_taille_texte*2;
        if (pourcent_marge_interieure<1) {pourcent_marge_interieure=1;}
        r.left+=Pourcent(pourcent_marge_interieure,largeur_cases);
        r.top+=Pourcent(pourcent_marge_interieure,hauteur_cases);
        r.right-=Pourcent(pourcent_marge_interieure,largeur_cases);
        r.bottom-=Pourcent(pourcent_marge_interieure,hauteur_cases);

        int texte_size=hauteur_cases/(reduction_taille_texte+6);
        TextPaint textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(texte_size);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(couleur_lettre);
        textPaint.setAlpha(alpha_lettre);

        //redistriubtion du texte en fonction de la largeur de la case
        String text=_text+" \n";
        String[] tb_def=text.split(" ");
        int nb_mots=tb_def.length;
        String def="";
        for (int i=0;i<nb_mots;i++){
            String[] tb_temp=def.split("\n");
            int nblignes_def=tb_temp.length;
            String derniere_ligne=tb_temp[tb_temp.length-1];
            TextPaint textPaint2 = new TextPaint();
            textPaint2.setAntiAlias(true);
            textPaint2.setTextSize(texte_size);
            textPaint2.setTextAlign(Paint.Align.CENTER);
            int text_width=(int) textPaint2.measureText(derniere_ligne);
            boolean c1 = (text_width<r.width());
            if (c1 ) {
                def=def+" ";
                def=def+tb_def[i];
            } else {
                int index=def.lastIndexOf(" ");
                def = ReplaceChartAtIndex(def, index, "\n");
                def=def+" ";
                def=def+tb_def[i];
            }
        }
        // Drops the leading space added with the first word.
        def = SupprimerChartAtIndex(def, 0);
        int x=r.left;
        int y= r.top + (int)textPaint.getTextSize() /2;
        int nb_ligne=0;
        for (String line : def.split("\n"))  { nb_ligne++;}
        // The retry draws from the original text and rectangle; only the last attempt draws,
        // whether or not it fits.
        if (nb_ligne>nb_lignes_maxi && (reduction_taille_texte<4)) {
            //la méthode est relancée en diminuant la taille du texte
            DessinTexteDansRectangle(_text, _r, nb_lignes_maxi, couleur_lettre, alpha_lettre, canvas, (reduction_taille_texte + 1));
        } else {
            //d'abord ont centre le texte verticalement en comblant éventuellement
            int nb_ligne_pour_pseudo_centarge_vertical=0;
            for (String line : def.split("\n"))  { nb_ligne_pour_pseudo_centarge_vertical++;}
            // Rough vertical centring: one line in a half cell gets one blank line in front, and
            // 1, 2 or 3 lines in a full cell get 3, 2 or 1.
            if ((nb_ligne_pour_pseudo_centarge_vertical==1 )&&(nb_lignes_maxi==3)) {def = "\n" + def;}
            if ((nb_ligne_pour_pseudo_centarge_vertical==1 )&&(nb_lignes_maxi==5)) {def = "\n\n\n" + def;}
            if ((nb_ligne_pour_pseudo_centarge_vertical==2 )&&(nb_lignes_maxi==5)) {def = "\n\n" + def;}
            if ((nb_ligne_pour_pseudo_centarge_vertical==3 )&&(nb_lignes_maxi==5)) {def = "\n" + def;}
            // Each line is centred on the rectangle's middle; lines start half a text size below
            // the top margin and are spaced at 90 percent of the text size.
            for (String line : def.split("\n"))  {
                int i=(int)textPaint.measureText(line);
                int decalage=(r.width()/2);
                canvas.drawText(line, x+decalage, y, textPaint);
                y+=Pourcent(90,(int)textPaint.getTextSize());
                nb_ligne++;
            }
        }
    }
    /**
     * Pixel rectangle of a 1-based cell; column 3, row 2 with left 480, top 0 and 192-pixel cells
     * gives left 864, top 192, right 1056, bottom 384. Column or row 0 yields the rectangle one
     * cell before the grid.
     */
    private Rect GetRectangleCase(int _colonne, int _ligne) {
        int colonne = _colonne - 1;
        int ligne = _ligne - 1;
        int top_case = grille_top + hauteur_cases * ligne;
        int left_case = grille_left + largeur_cases * colonne;
        Rect rc=new Rect();
        rc.top=top_case;
        rc.left=left_case;
        rc.bottom=hauteur_cases + top_case;
        rc.right=largeur_cases + left_case;
        return rc;
    }
    private void DessinRect(int left,int top,int right,int bottom, int couleur, int alpha , Canvas canvas) {
        Paint paint = new Paint();
        paint.setColor(couleur);
        paint.setAlpha(alpha);
        float fl_left=(float)left;
        float fl_top=(float)top;
        float fl_right=(float)right;
        float fl_bottom=(float)bottom;
        canvas.drawRect(fl_left,fl_top,fl_right,fl_bottom,paint);
    }
    /**
     * Draws a filled circle of the given radius centred on the rectangle.
     */
    private void DessinRond(int left,int top,int right,int bottom,int rayon, int couleur, int alpha , Canvas canvas) {
        Paint paint = new Paint();
        paint.setColor(couleur);
        paint.setAlpha(alpha);
        float flLeft=(float)left;
        float flTop=(float)top;
        float flRight=(float)right;
        float flBottom=(float)bottom;
        canvas.drawCircle((left+right)/2,(top+bottom)/2,rayon,paint);
    }
    /**
     * Square caps extend each line by half its thickness at both ends, so adjacent cell sides
     * overlap at the corners.
     */
    private void DessinTraitSimple(int departx, int departy, int finx, int finy, int epaisseur, int couleur_trait, int alpha_trait, Canvas canvas) {
        Paint paint = new Paint();
        paint.setColor(couleur_trait);
        paint.setAlpha(alpha_trait);
        paint.setStrokeWidth(epaisseur);
        paint.setStrokeCap(Paint.Cap.SQUARE);
        float fl_departx=(float)departx;
        float fl_departy=(float)departy;
        float fl_finx=(float)finx;
        float fl_finy=(float)finy;
        canvas.drawLine(fl_departx,fl_departy, fl_finx, fl_finy, paint);
    }
    private void DessinTraiSurGrille(int _departx,int _departy,int _finx,int _finy,int epaisseur,int couleur,int alpha,Canvas canvas){
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(couleur);
        paint.setAlpha(alpha);
        paint.setStrokeWidth(epaisseur);
        paint.setStrokeCap(Paint.Cap.ROUND);
        float departx=(float)_departx+0;
        float departy=(float)_departy+0;
        float arriveex=(float)_finx+0;
        float arriveey=(float)_finy+0;
        canvas.drawLine(departx,departy,arriveex,arriveey,paint);
    }
    /**
     * Draws the cached download for this grid, scaled to the given size at a position relative to
     * the grid. If the cache file is missing or cannot be decoded, the placeholder R.drawable.wait
     * is drawn instead, and if that also fails nothing is drawn.
     */
    private void DessinBitmapIllustration(int pos_x, int pos_y, int width, int height, int alpha, Canvas canvas) {
        Paint paint = new Paint();
        paint.setAlpha(alpha);
        File dir = getDir("fichiers_utilisateur", MODE_PRIVATE);
        File filetest=new File(dir.getAbsolutePath() + File.separator + "cache_document_illustration_"+ref_grille+".tmp");
        if (filetest.exists()) {
            Bitmap bitmapfond;
            // BitmapFactory.decodeFile returns null for data it cannot decode; that null fails
            // inside getResizedBitmap and the catch falls back to the placeholder.
            try { bitmapfond = BitmapFactory.decodeFile(dir.getAbsolutePath() + File.separator + "cache_document_illustration_"+ref_grille+".tmp");
                bitmapfond = getResizedBitmap(bitmapfond, width, height);
                canvas.drawBitmap(bitmapfond, grille_left + pos_x, grille_top + pos_y, paint);
            } catch (Exception e) {
                try {
                    bitmapfond = BitmapFactory.decodeResource(getResources(), R.drawable.wait);
                    bitmapfond = getResizedBitmap(bitmapfond, width, height);
                    canvas.drawBitmap(bitmapfond, grille_left + pos_x, grille_top + pos_y, paint);
                } catch (Exception e2) {
                    //ne pas dessiner
                }
            }
        } else {
            Bitmap bitmapfond;
            try {
                bitmapfond = BitmapFactory.decodeResource(getResources(), R.drawable.wait);
                bitmapfond = getResizedBitmap(bitmapfond, width, height);
                canvas.drawBitmap(bitmapfond,  grille_left + pos_x, grille_top + pos_y, paint);
            } catch (Exception e) {
                //ne pas dessiner
            }
        }

    }
    /**
     * Scales a bitmap with a matrix to the requested size; a square target loses one pixel of
     * height. The source bitmap is recycled, so callers must use only the returned one.
     */
    public Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int w_ecran = metrics.widthPixels;
        int h_ecran = metrics.heightPixels;
        int surface_ecran=w_ecran*h_ecran;
        int surface_nouvelle=newWidth*newHeight;
        int nouvelle_hauteur_ajustee = newHeight;
        //si la hauteur est égale à la largeur on réduit la hauteur d'un pixel
        if (newHeight==newWidth){nouvelle_hauteur_ajustee = newHeight-1;}
        int width = bm.getWidth();
        int height = bm.getHeight();
        float flnewWidth=(float)newWidth; float flnewHeight=(float)nouvelle_hauteur_ajustee; float flwidth=(float)width; float flheight=(float)height;
        float scaleWidth = flnewWidth/flwidth;
        float scaleHeight = flnewHeight/flheight;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
        bm.recycle();
        return resizedBitmap;
    }
    /**
     * Turns a tap into a 1-based cell: grid-relative pixels divided by the cell size, plus 0.5,
     * then rounded, which works as floor plus one. With 100-pixel cells x = 250 gives 3 and x =
     * 199 gives 2. Taps outside the grid clear the pointer; taps on '#' cells go to the definition
     * handler and the rest to the letter handler.
     */
    private void OnClickmainImageView(View v,MotionEvent event) {
        float x_fond=event.getX();
        float y_fond=event.getY();
        float x_grille=x_fond-grille_left;
        float y_grille=y_fond-grille_top;
        float num_colonne=x_grille/largeur_cases;
        float num_ligne=y_grille/hauteur_cases;
        int int_num_colonne=(int)Math.round(num_colonne+0.5);
        int int_num_ligne=(int)Math.round(num_ligne+0.5);
        if (int_num_colonne<1) {
            int_num_colonne=0;
            int_num_ligne=0;
        }
        if (int_num_ligne<1) {
            int_num_colonne=0;
            int_num_ligne=0;
        }
        if (int_num_colonne>nb_colonnes) {
            int_num_colonne=0;
            int_num_ligne=0;
        }
        if (int_num_ligne>nb_lignes) {
            int_num_colonne=0;
            int_num_ligne=0;
        }
        if ((int_num_colonne==0)||(int_num_ligne==0)) {
            pointeur_case_x=0;
            pointeur_case_y=0;
        }else {
            if ((LectureCaseGrilleSolution(int_num_colonne, int_num_ligne)).contentEquals("#")) {
                //il s'agit d'une case definition
                OnClickCaseDefinition(int_num_colonne, int_num_ligne);
            } else {
                OnClickCaseLettre(int_num_colonne, int_num_ligne);
            }
        }
    }
    /**
     * Bounds are checked before the table is read, so coordinates outside the grid return false
     * instead of indexing outside it.
     */
    public boolean IsCaseDefinition(int colonne,int ligne) {
        return ((colonne>0)&&(ligne>0)&&(colonne<=nb_colonnes)&&(ligne<=nb_lignes)&&(LectureCaseGrilleSolution(colonne,ligne).contentEquals("#")));
    };
    /**
     * A letter cell is inside the grid and not '#'; the movement code relies on this test to stop
     * at definitions and at the edges.
     */
    public boolean IsCaseLettre(int colonne,int ligne) {
        return ((colonne>0)&&(ligne>0)&&(colonne<=nb_colonnes)&&(ligne<=nb_lignes)&&!(LectureCaseGrilleSolution(colonne,ligne).contentEquals("#")));
    };

    /**
     * Two taps swap definitions: the first records and highlights a cell, the second clears the
     * highlight and swaps it with the first, and the same cell tapped twice just redraws. Either
     * tap clears the pointer and hides the keyboard; locked grids and illustrated cells ignore
     * taps.
     */
    public void OnClickCaseDefinition(int colonne, int ligne) {
        if (!grille_verrouillee) {
            if (!IsCaseIllustree(colonne, ligne)) {
                    memo_colonne_derniere_case_def_cliquee = colonne;
                    memo_ligne_derniere_case_def_cliquee = ligne;

                if (premiere_case_cliquee == false) {
                    premiere_case_cliquee = true;
                    memo_case_depart_colonne = colonne;
                    memo_case_depart_ligne = ligne;
                } else {
                    premiere_case_cliquee = false;
                    memo_colonne_derniere_case_def_cliquee=0;
                    memo_ligne_derniere_case_def_cliquee=0;

                    DeplacementCaseDefinition(memo_case_depart_colonne, memo_case_depart_ligne, colonne, ligne);
                }
                pointeur_case_x = 0;
                pointeur_case_y = 0;
                // MascageClavier repaints only when the keyboard was shown, so a direct redraw
                // follows to show the highlight.
                MascageClavier();
                DessinMainImageView();
            }
        }
    }
    /**
     * Swaps two entries in definitions_utilisateur by exchanging their "#row|column|" keys; each
     * entry runs from its key up to the next '#'.
     */
    public void  DeplacementCaseDefinition(int case_depart_colonne,int case_depart_ligne,int case_arrivee_colone,int  case_arrivee_ligne){
        if ((case_arrivee_colone==case_depart_colonne)&&(case_arrivee_ligne==case_depart_ligne)){
            DessinMainImageView();
        } else {

            //rechercher et enregistrer la chaine de texte de case_depart
            String recherche = "#" + String.valueOf(case_depart_ligne) + "|" + String.valueOf(case_depart_colonne) + "|";
            // Both cells must have an entry; otherwise indexOf gives -1 and substring throws.
            int index1 = definitions_utilisateur.indexOf(recherche, 0);
            int index2 = definitions_utilisateur.indexOf("#", (index1 + recherche.length()));
            String definition_depart = definitions_utilisateur.substring(index1, index2);

            //rechercher et enregistrer la chaine de texte de case_arrivee
            recherche = "#" + String.valueOf(case_arrivee_ligne) + "|" + String.valueOf(case_arrivee_colone) + "|";
            index1 = definitions_utilisateur.indexOf(recherche, 0);
            index2 = definitions_utilisateur.indexOf("#", (index1 + recherche.length()));
            String definition_arrivee = definitions_utilisateur.substring(index1, index2);

            //remplacer la chaine de texte par le marqueur
            definitions_utilisateur = definitions_utilisateur.replace(definition_depart, "_MARQUERDEPART_");
            definitions_utilisateur = definitions_utilisateur.replace(definition_arrivee, "_MARQUEURARRIVE_");

            //changer de position les chaines de textes
            definition_depart = definition_depart.replace("#" + String.valueOf(case_depart_ligne) + "|" + String.valueOf(case_depart_colonne) + "|", "#" + String.valueOf(case_arrivee_ligne) + "|" + String.valueOf(case_arrivee_colone) + "|");
            definition_arrivee = definition_arrivee.replace("#" + String.valueOf(case_arrivee_ligne) + "|" + String.valueOf(case_arrivee_colone) + "|", "#" + String.valueOf(case_depart_ligne) + "|" + String.valueOf(case_depart_colonne) + "|");

            //remplacer les marqueurs par les chaines de textes
            definitions_utilisateur = definitions_utilisateur.replace("_MARQUERDEPART_", definition_depart);
            definitions_utilisateur = definitions_utilisateur.replace("_MARQUEURARRIVE_", definition_arrivee);

            // Redraws, saves, then checks for completion, since moving definitions alone can
            // finish the grid.
            DessinMainImageView();
            EnregistrementGrilleUtilisateur();
            if (DetectionGrilleFinie()) {
                grille_verrouillee = true;
                InfoBulle(getString(R.string.message_bravo), true);
                playSound(R.raw.bravo);
            }
        }
    }
    /**
     * Selects a letter cell, chooses the typing direction and shows the keyboard; a locked grid
     * ignores the tap.
     */
    public void OnClickCaseLettre(int colonne,int ligne){
        if (mode_affichage_case_def) {
            OnClickCaseDefinition(0,0);
        } else {
            if (!grille_verrouillee) {
                // The pointer is set before PassageAutoLigneColonne, which reads it.
                pointeur_case_x = colonne;
                pointeur_case_y = ligne;
                PassageAutoLigneColonne();
                DessinMainImageView();
                //AfficherClavier
                if (!demande_affichage_clavier) {
                    // AffichageClavier does a full repaint that rebuilds the layout with the
                    // keyboard.
                    AffichageClavier();
                }
            }
        }
    }

    /**
     * A cell starts a horizontal word when the cell to its left is not a letter cell and the one
     * to its right is; likewise vertically. One start picks that direction; two starts pick the
     * direction whose next cell is still empty while the other's is filled; otherwise the pointer
     * stays put with "lettre".
     */
    public void PassageAutoLigneColonne() {
        if (passage_intelligent_ligne_colonne) {
            boolean premiere_lettre_mot_horizontal=false;
            if ((!IsCaseLettre(pointeur_case_x - 1, pointeur_case_y))&&(IsCaseLettre(pointeur_case_x + 1, pointeur_case_y))) {
                premiere_lettre_mot_horizontal = true;
            }
            boolean premiere_lettre_mot_vertical=false;
            if ((!IsCaseLettre(pointeur_case_x, pointeur_case_y - 1))&&(IsCaseLettre(pointeur_case_x, pointeur_case_y+1))) {
                premiere_lettre_mot_vertical = true;
            }
            if ((premiere_lettre_mot_horizontal)&&(!premiere_lettre_mot_vertical)) {
                deplac_pointeur_clavier = "ligne";
            } else if ((!premiere_lettre_mot_horizontal)&&(premiere_lettre_mot_vertical)) {
                deplac_pointeur_clavier = "colonne";
            } else if ((premiere_lettre_mot_horizontal)&&(premiere_lettre_mot_vertical)) {
                // Both next cells are letter cells here, as the start tests proved, so reading
                // them stays inside the table.
                if ((LectureCaseGrilleUtilisateur(pointeur_case_x + 1, pointeur_case_y).contentEquals(" ")) && (!LectureCaseGrilleUtilisateur(pointeur_case_x, pointeur_case_y + 1).contentEquals(" "))) {
                    deplac_pointeur_clavier = "ligne";
                } else if ((LectureCaseGrilleUtilisateur(pointeur_case_x, pointeur_case_y + 1).contentEquals(" ")) && (!LectureCaseGrilleUtilisateur(pointeur_case_x + 1, pointeur_case_y).contentEquals(" "))) {
                    deplac_pointeur_clavier = "colonne";
                } else {
                    deplac_pointeur_clavier = "lettre";
                }
            } else {
                deplac_pointeur_clavier = "lettre";
            }
        }
    }
    /**
     * Asks the input method service to show the system keyboard for the activity's focused view.
     */
    public static void showKeyBoard(Activity activity){
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(activity.getCurrentFocus(), InputMethodManager.SHOW_FORCED);
    }
    /**
     * 1-based accessors over the 0-based tables; the coordinates must be inside the grid.
     */
    private String LectureCaseGrilleUtilisateur(int colonne,int ligne) {
        return table_grille_utilisateur[(colonne-1)][(ligne-1)];
    }
    /**
     * Writes one cell and redraws at once; saving is left to the caller.
     */
    private void EcritureCaseGrilleUtilistauer(int colonne,int ligne, String lettre) {
        table_grille_utilisateur[(colonne-1)][(ligne-1)] = lettre;
        DessinMainImageView();
    }
    private String LectureCaseGrilleSolution(int colonne,int ligne) {
        return table_grille_solution[(colonne-1)][(ligne-1)];
    }
    /**
     * Queues a scroll and redraws; DessinMainImageView applies the target and clears it.
     */
    private void ScrollGrille(int x, int y){
        scroll_grille_X_To=x;
        scroll_grille_Y_To=y;
        DessinMainImageView();
        OnScrollGrille();
    }
    /**
     * Same scroll after a 10 ms timer, run on the main thread through handlerTimer1.
     */
    private void ScrollGrilleRetarde(int x, int y){
        requete_scroll_x = x;
        requete_scroll_y = y;
        StartTimer1(10, 0);
    }
    /**
     * Zoom has two steps: ZoomPlus goes to 200 percent, ZoomMoins returns to 100 and scrolls back
     * to the top left.
     */
    private void ZoomPlus() {
        pc_zoom=200;
        DessinMainImageView();
    }
    private void ZoomMoins() {
        if (pc_zoom>100) {
            pc_zoom=100;
            ScrollGrille(0,0);

        }
    }
    /**
     * Integer percentage, value * pourcent / 100 truncated; Pourcent(50, 1080) is 540 and
     * Pourcent(100, 7) is 7.
     */
    private int Pourcent(int pourcent, int value) {
        int ret=(value*pourcent);
        return ret/100;
    }
    public void MessageBox(String message,String titre)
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
     * Shows a centred long toast with yellow text when the help-tips setting is "oui" or force is
     * true.
     */
    private void InfoBulle (String message, boolean force) {
        if (((LectureFichier("info_bulles_aide.ini").contentEquals("oui"))) || (force)) {
            Toast toast= Toast.makeText(this, message, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER_HORIZONTAL |Gravity.CENTER_VERTICAL, 0, 0);
            TextView v = (TextView) toast.getView().findViewById(android.R.id.message);
            v.setTextColor(Color.YELLOW);
            toast.show();
        }
    }
    /**
     * Rebuilds the string with the character at index replaced by caractere; an index outside the
     * string returns it unchanged, so in the wrapper a line without any space is kept as is.
     */
    private String ReplaceChartAtIndex(String txt,int index,String caractere) {
        String ret="";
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
     * Returns the string without the character at index; an index outside the string leaves it
     * unchanged.
     */
    private String SupprimerChartAtIndex(String txt,int index) {
        String ret="";
        for (int i = 0; i < txt.length(); i++) {
            if (i != index) {  ret = ret + txt.charAt(i);   }
        }
        return ret;
    }
    /**
     * Decodes this grid's text into lines and reads its shape, solution, shuffled definitions and
     * illustration settings. The shape is read before ChargementTableGrilleSolution because it
     * wraps rows at nb_colonnes.
     */
    private void ChargementGrille() {
        grille_brute=grille_doc;
        grille_brute = grille_doc.replace("$", "#");;
        grille_brute = grille_brute.replace("£", "\n");
        if (!grille_brute.endsWith("\n")) {grille_brute = grille_brute + "\n";}
        table_grille_brute = grille_brute.split("\n");
        //Chargement nblignes
        String str_nb_colonnes=LectureValeurGrille("nb_col");
        String str_nb_lignes=LectureValeurGrille("nb_ligne");
        if (!str_nb_colonnes.isEmpty()) {
            // A non-numeric count makes Integer.parseInt throw.
            nb_colonnes = Integer.parseInt(str_nb_colonnes);
        }
        if (!str_nb_lignes.isEmpty()) {
            nb_lignes = Integer.parseInt(str_nb_lignes);
        }
        grille_solution= LectureValeurGrille("grille");
        ChargementTableGrilleSolution();
        // A space after each '-' gives the text wrapper a break point inside hyphenated words.
        definitions= LectureValeurGrille("definitionsmelangees");definitions=definitions.replace("-","- ");

        //charger les données éventuelles de l'illustration
        illustration_chem = LectureValeurGrille("illustration");
        illustration_pos_x = LectureValeurGrille("illustration_pos_x");
        illustration_pos_y = LectureValeurGrille("illustration_pos_y");
        illustration_width = LectureValeurGrille("illustration_width");
        illustration_height = LectureValeurGrille("illustration_height");
        // Only an illustration that is set triggers the cache check; drawing uses whatever the
        // cache holds meanwhile.
        if (!illustration_chem.isEmpty()) {
            ChargementIllustration(false);
        }
    }
    /**
     * Downloads the illustration when forced, or when the cache is at least as old as the minutes
     * in duree_validite_cache.ini. With no saved time the age is huge, and with no setting the
     * limit is 0, so either case refreshes whenever a network is up.
     */
    private void ChargementIllustration(boolean no_cache) {
        if (no_cache){
            if (ConnexionOK()) {
                new DownloadDocument().execute(illustration_chem);
            }
        } else {
            //déterminer l'age du cache;
            String str_time_cache=LectureFichier("time_save_cache_document_illustration_"+ ref_grille + ".txt");
            int int_time_cache=0;
            if (!str_time_cache.isEmpty()) {int_time_cache=Integer.parseInt(str_time_cache);}
            int age_cache=GetTimeNowMinutes()-int_time_cache;
            String str_param_age_cache=LectureFichier("duree_validite_cache.ini");
            int int_param_age_cache=0;
            if (!str_param_age_cache.isEmpty()) {int_param_age_cache=Integer.parseInt(str_param_age_cache);}
            if (age_cache>=int_param_age_cache) {
                if (ConnexionOK()) {
                    new DownloadDocument().execute(illustration_chem);
                }
            }
        }
    }
    /**
     * Fetches the URL in the background into the cache file, then redraws on the main thread. The
     * result is the URL on success and null on failure, and only success records the cache time.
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
                int lenghtOfFile = conection.getContentLength();
                // Copies 1 KB reads through an 8 KB buffer, reporting percent done from the
                // declared length.
                input = new BufferedInputStream(url.openStream(), 8192);
                File dir = getDir("fichiers_utilisateur", MODE_PRIVATE);
                output = new FileOutputStream(dir.getAbsolutePath() + File.separator + "cache_document_illustration_"+ref_grille+".tmp");
                byte data[] = new byte[1024];
                long total = 0;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    publishProgress(""+(int)((total*100)/lenghtOfFile));
                    output.write(data, 0, count);
                }
                output.flush();
                output.close();
                input.close();
                return f_url[0];
            } catch (Exception e) {
                Log.e("Error: ", String.valueOf(e.getMessage()));
            } finally {
                if (output != null) try {output.close();} catch (IOException e) {e.printStackTrace();}
                if (input != null) try {input.close();} catch (IOException e) {e.printStackTrace();}
            }
            return null;
        }
        @Override
        protected void onPostExecute(String file_url) {
            File dir = getDir("fichiers_utilisateur", MODE_PRIVATE);
            String s=dir.getAbsolutePath() + File.separator + "cache_document_illustration_"+ref_grille+".tmp";
            DessinMainImageView();
            //mémoriser l'heure d'enregistrement du cache
            if (file_url != null) {
                EcritureFichier("time_save_cache_document_illustration_"+ ref_grille + ".txt", String.valueOf(GetTimeNowMinutes()));
            }
        }
    }
    /**
     * True when any network reported by the connectivity service is in the CONNECTED state.
     */
    public boolean ConnexionOK() {
        boolean ok = false;
        ConnectivityManager connectivity = (ConnectivityManager) getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null) {
                for (int i = 0; i < info.length; i++) {
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {ok = true; break;}
                }
            }
        }
        return ok;
    }
    /**
     * Returns the value of the first line whose text before its first '=' equals the key exactly,
     * or "" when there is none; the exact check keeps "grille" from matching a "grilledepart="
     * line.
     */
    private String LectureValeurGrille(String nm_valeur) {
        String ligne = "";
        int nb_lignes=table_grille_brute.length;
        for (int i = 0; i < nb_lignes; i++) {
            if (table_grille_brute[i].contains(nm_valeur + "=")) {
                int index=table_grille_brute[i].indexOf("=");
                String temp=table_grille_brute[i].substring(0,index);
                if (nm_valeur.contentEquals(temp)){
                    ligne = table_grille_brute[i];
                    break;
                }

            }
        }
        // Every "key=" in the line is removed, not only the leading one.
        return ligne.replace(nm_valeur + "=", "");
    }
    /**
     * Plays a raw resource unless sons.ini says "non". The previous player is stopped and released
     * first so only one plays at a time, and any failure, such as MediaPlayer.create returning
     * null, is ignored.
     */
    private void playSound(int resId) {
        if (!LectureFichier("sons.ini").contentEquals("non")) {
            try {
                if (mPlayer != null) {
                    mPlayer.stop();
                    mPlayer.release();
                    mPlayer = null;
                }
                mPlayer = MediaPlayer.create(
                        this,
                        resId);
                mPlayer.start();
            } catch (Exception e) {
            }
        }
    }
    /**
     * Created with the activity, so its posted runnables run on the main thread, where views may
     * be changed.
     */
    final Handler handlerTimer1 = new Handler();
    /**
     * A zero repeat schedules one run and cancels the timer from inside it; otherwise the task
     * repeats every time_repet milliseconds until the timer is cancelled.
     */
    public void StartTimer1(long time_initial, long time_repet) {
        final Timer myTimer = new Timer();
        if (time_repet==0) {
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
     * Called on the Timer thread, so the scroll and the visibility change are posted to the main
     * thread.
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

    final Handler handlerTimer2 = new Handler();
    /**
     * Same timer pattern as StartTimer1, but its callback is OnTimer2.
     */
    public void StartTimer2(long time_initial, long time_repet) {
        final Timer myTimer = new Timer();
        if (time_repet==0) {
            myTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    OnTimer2();
                    myTimer.cancel();
                }
            }, time_initial);
        } else {
            myTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    OnTimer2();
                }
            }, time_initial, time_repet);
        }
    }
    /**
     * Leaves the enlarged definition view: restores size and thickness, redraws, then restores
     * position and scroll, resetting each saved value to 99999.
     */
    private void OnTimer2() {
            handlerTimer2.post(new Runnable() {
                @Override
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
    /**
     * Overwrites a file in the private fichiers_utilisateur directory with the text; errors are
     * printed and otherwise ignored, so callers get no sign of failure.
     */
    private void EcritureFichier(String nomFichier,String monText) {
        BufferedWriter writer=null;
        try {
            File dir = getDir("fichiers_utilisateur", MODE_PRIVATE);
            File newfile = new File(dir.getAbsolutePath() + File.separator + nomFichier);
            newfile.createNewFile();
            BufferedWriter fileWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(newfile)));
            writer=fileWriter; fileWriter.write(monText);
        } catch (Exception e) {e.printStackTrace();
        } finally {
            if (writer != null) try {writer.close();} catch (IOException e) {e.printStackTrace();}
        }
    }
    /**
     * Reads a private file into one string, or "" when it is missing or unreadable. Lines are
     * joined without separators, so a file with several lines comes back as a single line.
     */
    private String LectureFichier(String nomFichier){
        File dir = getDir("fichiers_utilisateur", MODE_PRIVATE);
        File newfile = new File(dir.getAbsolutePath() +  File.separator + nomFichier);
        String monText="";
        if (newfile.exists()) {
            BufferedReader reader=null;
            try {
                BufferedReader fileReader = new BufferedReader(new InputStreamReader(new FileInputStream(newfile)));
                reader=fileReader;
                StringBuffer buffer = new StringBuffer();
                String line;
                while ((line = fileReader.readLine()) != null) {
                    buffer.append(line);
                }
                monText= buffer.toString();
            } catch (Exception e) {e.printStackTrace();
            } finally {
                if (reader != null) try {reader.close();} catch (IOException e) {e.printStackTrace();}
            }
        }
        return monText;
    }
    /**
     * Looks up "<key> = value;" in remote_ini.ini and returns the text up to the next ';' with
     * {{br}} or {{BR}} turned into line breaks; "<orientation> = portrait;" gives "portrait". An
     * empty key returns the whole file and a missing key returns "".
     */
    private String LectureStringRemoteParametre(String _nm_valeur) {
        String nm_valeur=_nm_valeur;
        if (contenu_brut_fichier_remote_ini.isEmpty()) {contenu_brut_fichier_remote_ini = LectureFichier("remote_ini.ini");}
        // A variant of the key with the language suffix from resources is preferred when the file
        // has it.
        if (contenu_brut_fichier_remote_ini.contains("<"+nm_valeur+"_"+getString(R.string.language)+"> = ")) {nm_valeur=nm_valeur+"_"+getString(R.string.language);}
        String resultat = "";
        if (contenu_brut_fichier_remote_ini.contentEquals("")) {
            resultat = "";
        } else {
            if (nm_valeur.contentEquals("")) {
                resultat = contenu_brut_fichier_remote_ini;
            } else {
                String recherche = "<"+nm_valeur+"> = ";
                if (!contenu_brut_fichier_remote_ini.contains(recherche)) {
                    resultat = "";
                } else {
                    int index1 = contenu_brut_fichier_remote_ini.indexOf(recherche, 0) + recherche.length();
                    int index2 = contenu_brut_fichier_remote_ini.indexOf(";", index1);
                    resultat = contenu_brut_fichier_remote_ini.substring(index1,index2).replace("{{br}}","\n").replace("{{BR}}","\n");
                }
            }
        }

        return resultat;
    }
    /**
     * Minutes since the Unix epoch, as an int; cache ages are compared in these units.
     */
    public int GetTimeNowMinutes() {
        Long tsnow=System.currentTimeMillis()/1000/60;
        int now=tsnow.intValue();
        return now;
    }
    /**
     * Like EnvoiStats for any label, but the service starts only when the normalized line differs
     * from the one already stored, so a repeated label sends nothing new.
     */
    public void EnvoiEnregistrement(String enregistrement){
        if (ConnexionOK()) {
            String parametre="Apli="+getString(R.string.num_volume).toString();
            String page="_"+ enregistrement;
            if (!page.contentEquals("_")) {
                parametre=parametre+page;
            } else {
                parametre=parametre+"_niveau4";
            }
            parametre=parametre.replace("/","|");
            parametre=parametre.replace(" - ","-");
            parametre=parametre.replace(" :",":");
            parametre=parametre.replace(" ","_");
            parametre=parametre.replace("é","e");
            parametre=parametre.replace("è","e");
            parametre=parametre.replace("à","a");
            if (!LectureFichier("ligne_parametres_stats").contentEquals(parametre)) {
                EcritureFichier("ligne_parametres_stats",parametre);
                startService(new Intent(this, ServiceEnvoiStats.class));
            }
        }
    }
    /**
     * Locks the screen to portrait or landscape when the remote "orientation" value asks for it;
     * any other value leaves the system default.
     */
    public void SetOrientation(){
        String orientation=LectureStringRemoteParametre("orientation");
        if (orientation.contentEquals("portrait")) {setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);}
        if (orientation.contentEquals("paysage")) {setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);}
    }


}
