/*
 * Runs a picture puzzle screen. An illustration is cut into nb_colonnes by nb_lignes tiles, and
 * table_puzzle_client records, for each grid cell, which source tile ('col,row', 1-based) it
 * shows; two taps swap two cells, and the puzzle is solved when the row-major string of the table
 * equals the unshuffled order. The puzzle definition comes from a downloaded parameter file read
 * through LectureStringRemoteParametre and parsed as key=value lines by ChargementGrille. The
 * player's arrangement, a five-step undo history, the status and the cached image live in small
 * files of the private 'fichiers_utilisateur' directory. OnPaint reloads views and grid data and
 * then calls DessinMainImageView, which redraws the whole bitmap; most actions change fields or
 * files and then call one of the two, while Handler-backed timers end the preview, leave a zoomed
 * view or apply a delayed scroll.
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
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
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
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Every method shares state through these fields. Geometry fields are rewritten as side effects of
 * drawing, so code that reads cell sizes or the grid origin gets meaningful values only after
 * DessinMainImageView has drawn at least once.
 */
public class GraphicPuzzle extends AppCompatActivity {

    /**
     * Created at most once by Pub and then given the activity's resume, pause and destroy calls;
     * it stays null when ads are turned off.
     */
    AdView mAdView;
    /**
     * Runs its body only while mAdView is null, so a later call, such as the one after a layout
     * swap in AffichageClavier, leaves the existing banner as it is.
     */
    public void Pub(){
        if(mAdView == null) {
            boolean pub_ok = true;
            // Any one of the three checks turns the banner off: a stored pro key, a local 'nopub'
            // flag, or a remote banner type that does not mention google.
            if (LectureFichier("pro_version_valide.ini").contains(getString(R.string.pro_version_key).toString())){pub_ok = false;}
            if(LectureFichier("status_affichage_pub.ini").contains("nopub")){pub_ok = false;}
            if (!LectureStringRemoteParametre("type_banniere_tete").contains("google")) {pub_ok = false;}
            if(pub_ok){
                mAdView = new AdView(this);
                // A non-empty remote id_banniere replaces the ad unit id taken from resources.
                if(LectureStringRemoteParametre("id_banniere").isEmpty())
                {mAdView.setAdUnitId(getString(R.string.banner_ad_unit_id));}else
                {mAdView.setAdUnitId(LectureStringRemoteParametre("id_banniere"));}

                mAdView.setAdSize(AdSize.SMART_BANNER);
                LinearLayout layout = (LinearLayout)findViewById(R.id.admoblayout);
                // The banner goes into the admoblayout container of whichever layout is current at
                // that moment.
                layout.addView(mAdView);
                AdRequest adRequest = new AdRequest.Builder().build();
                mAdView.loadAd(adRequest);
            }
        }
    }

    /**
     * The banner resumes after super.onResume and pauses before super.onPause, so the two calls
     * mirror each other.
     */
    @Override
    public void onResume() {super.onResume();if(mAdView != null){mAdView.resume();}}
    @Override
    public void onPause() {if(mAdView != null){mAdView.pause();}super.onPause();}
    /**
     * Frees the banner, the sound player and the shared preview timer; cancelling timer3 drops any
     * preview tasks still queued on it.
     */
    @Override
    public void onDestroy() {if(mAdView != null){mAdView.destroy();}if(mPlayer != null){mPlayer.release();mPlayer = null;}if(timer3 != null){timer3.cancel();timer3 = null;}super.onDestroy();}

    // ----------------------------------------
    private MediaPlayer mPlayer = null;
    /**
     * Raw text of remote_ini.ini, loaded lazily by LectureStringRemoteParametre and reused for
     * every later lookup once it is non-empty.
     */
    String contenu_brut_fichier_remote_ini = "";
    /**
     * Letter order used both for the keyboard labels in ChargementClavier and by
     * DecodageToucheClavier: 'azerty', 'qwerty' or 'abcdef'.
     */
    String type_clavier = "azerty";
    /**
     * Where the keyboard pointer goes after a letter: 'lettre' stays put, 'ligne' moves right,
     * 'colonne' moves down.
     */
    String deplac_pointeur_clavier = "lettre";
    /**
     * Screen size in pixels, refreshed by each DessinMainImageView.
     */
    int largeur_ecran = 0;
    int hauteur_ecran = 0;
    /**
     * Assigned only the literals 'hor' or 'vert' in DessinMainImageView, which is what the ==
     * comparisons in the keyboard code match against.
     */
    String orientation = "";// hor = horizontal, vert = vertical
    ImageView mainImageView;
    ScrollView sv;
    HorizontalScrollView sv2;
    /**
     * Size of the bitmap shown in mainImageView; it can exceed the screen and is then scrolled by
     * sv and sv2.
     */
    int MainImageView_width = 0;
    int MainImageView_height = 0;
    /**
     * Pixel position of the grid inside that bitmap, written by DessinGrilleVide on every draw.
     */
    int grille_top = 0;
    int grille_left = 0;
    /**
     * Large placeholder until the first draw, when DessinGrilleVide overwrites it.
     */
    int grille_width = 99999;
    int grille_height = 99999;
    /**
     * Grid size in cells; OnPaint resets them to 5 by 6 before ChargementGrille applies nb_col and
     * nb_ligne or the imposed-size files.
     */
    int nb_colonnes = 0;
    int nb_lignes = 0;
    /**
     * Cell size in pixels, set as a side effect of DessinCaseVide; tile slicing, hit testing and
     * cell rectangles all read these.
     */
    int largeur_cases = 0;
    int hauteur_cases = 0;
    /**
     * Line thickness, recomputed per cell as hauteur_cases / rapport_epaisseur_trait_grille, e.g.
     * 192 / 50 = 3 pixels after integer division.
     */
    int epaisseur_trait_grille = 0;
    int rapport_epaisseur_trait_grille = 50;
    /**
     * Zoom in percent; ZoomPlus and ZoomMoins only ever set 200 and 100.
     */
    int pc_zoom = 100;
    /**
     * Starts true so the MascageClavier call in onCreate runs its body, empties both keyboard
     * containers and does the first OnPaint.
     */
    boolean clavier_affiche = true;
    /**
     * Last scroll offsets, recorded from touches on the scroll views or from applied scroll
     * requests.
     */
    int scroll_grille_X = 0;
    int scroll_grille_Y = 0;
    /**
     * Pending scroll target; -1 means none, and DessinMainImageView applies and clears any value
     * of 0 or more.
     */
    int scroll_grille_X_To = -1;// Scroll To
    int scroll_grille_Y_To = -1;// Scroll To
    /**
     * Target held by ScrollGrilleRetarde until OnTimer1 applies it.
     */
    int requete_scroll_x = 0;
    int requete_scroll_y = 0;
    /**
     * Selected cell, 1-based; 0 means nothing is selected and no highlight is drawn.
     */
    int pointeur_case_x = 0;
    int pointeur_case_y = 0;
    ImageButton bouton_effacer;
    /**
     * cl1 buttons belong to the landscape keyboard and cl2 buttons to the portrait one; each set
     * stays null until ChargementClavier binds the set for the current orientation.
     */
    ImageButton cl1butzoomplus;
    ImageButton cl1butzoommoins;
    ImageButton cl1butOptions;
    ImageButton cl1butprecedent;
    ImageButton cl1butsuivant;
    ImageButton cl1butfermeture;
    ImageButton cl1buteffacer;
    Button cl1butligne;
    Button cl1butlettre;
    Button cl1butcolonne;
    /**
     * Letter keys L1 to L26 in keyboard position order; both their labels and the letters they
     * type depend on type_clavier.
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
    ImageButton cl2butzoomplus;
    ImageButton cl2butzoommoins;
    ImageButton cl2butOptions;
    ImageButton cl2butprecedent;
    ImageButton cl2butsuivant;
    ImageButton cl2butfermeture;
    ImageButton cl2buteffacer;
    Button cl2butligne;
    Button cl2butlettre;
    Button cl2butcolonne;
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
     * Zoom, preview, undo and reset buttons of the main layout, looked up and rebound by every
     * OnPaint.
     */
    ImageButton butzoomplus;
    ImageButton butzoommoins;
    ImageButton butrotplus;
    ImageButton butrotmoins;
    ImageButton butrefresh;
    ProgressBar progress;
    /**
     * Raw 'fond_grille' value, whose characters ChargementTableFond spreads over
     * table_fond_grille.
     */
    String fond_grille = "";
    /**
     * Fixed 100 by 100 tables indexed [column][row] from 0, so a grid cannot exceed 100 cells per
     * side.
     */
    String[][] table_fond_grille = new String[100][100];
    /**
     * ';'-separated key=value entries from the grid's code_grille line, with '|' already replaced
     * by ';'.
     */
    String code_grille = "";
    String definition_mot_cache = "";
    String mot_cache = "";
    String listecasesmotcache = "";
    String traits_grille_client = "";
    /**
     * Filled from code_grille by GetListeMotsCachesGrille only while empty, then kept.
     */
    String liste_mots_client = "";
    String mot_cache_client = "";
    String nom_grille = "";
    String nom_sys_grille = "";
    String[] table_code_grille;
    String[][] table_grille = new String[100][100];
    /**
     * Progress kept in status_<ref>.txt: 'vide' when absent, 'encours' after a swap, 'effacee'
     * after a reset, 'terminee' when solved or revealed.
     */
    String status_grille = "";
    /**
     * Illustration URL and its placement in cell units, read from the grid definition; an empty
     * URL means no download.
     */
    String illustration_chem = "";
    String illustration_pos_x = "";
    String illustration_pos_y = "";
    String illustration_width = "";
    String illustration_height = "";
    /**
     * Geometry saved while the enlarged definition view is active; the large values mean nothing
     * is saved.
     */
    int memo_grille_left = 999999;
    int memo_grille_top = 999999;
    int memo_grille_width = 999999;
    int memo_grille_height = 999999;
    int memo_scroll_x = 999999;
    int memo_scroll_y = 999999;
    int memo_epaisseur_trait_grille = 99999;
    /**
     * True while OnClickCaseDefinition shows an enlarged view, the grid being multiplied by the
     * factor below, which is halved at 200 percent zoom.
     */
    boolean mode_affichage_case_def = false;
    int facteur_agrandissement_mode_affichage_case_def = 4;
    TextView textViewMessage;
    TextView textViewAffichageListeMots;
    TextView textVeiwMotsCache;
    boolean affichage_erreurs = false;
    /**
     * While true, swaps, typing, undo, reveal and preview changes are refused; set when the puzzle
     * is solved, revealed or loaded with status 'terminee', and cleared by ClearAll.
     */
    boolean grille_verrouillee = false;
    /**
     * Still false during the first check in onCreate, which limits that locked message to the
     * first creation.
     */
    boolean all_created = false;
    boolean passage_intelligent_ligne_colonne = true;
    boolean sons = true;
    boolean retour_auto_case_def = true;
    /**
     * Colour settings as strings for Color.parseColor, each replaceable by a same-named .ini file
     * in ParametresUtilisateurs.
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
     * Delay in milliseconds, kept as text, before OnTimer2 leaves the enlarged definition view.
     */
    String tempo_retour_affichage_def = "2000";
    /**
     * Last definition cell clicked; typing a letter resets both to 0.
     */
    int memo_colonne_derniere_case_def_cliquee = 0;
    int memo_ligne_derniere_case_def_cliquee = 0;
    /**
     * Swap selection: the first tapped cell waits in case_depart until a second tap fills
     * case_arrivee; 0,0 means no cell is waiting.
     */
    int case_depart_x = 0;
    int case_depart_y = 0;
    int case_arrivee_x = 0;
    int case_arrivee_y = 0;
    boolean affichage_definition_mots_cache = true;
    /**
     * Only the value 'mot_cache' changes drawing: it hides the cell highlight and draws circles on
     * the listecasesmotcache cells.
     */
    String stade_avancement = "";

    /**
     * Selection values read from files and joined into doc_demande, the suffix of every remote key
     * for this puzzle.
     */
    String nm_categorie ;
    String nm_souscategorie;
    String nm_zone;
    String nm_document;
    String doc_demande;
    String nom_doc;
    String note_doc;
    /**
     * Full grid definition from the remote file; ChargementGrille splits it into key=value lines
     * held in table_grille_brute.
     */
    String grille_doc;
    String grille_brute;
    String[] table_grille_brute;
    /**
     * Identifier of the puzzle used in every per-puzzle file name, such as puzzle_<ref>.txt or
     * status_<ref>.txt.
     */
    String ref_grille;
    /**
     * Tells DessinMorceauBitMapPuzzle that bitmapfond already holds the illustration scaled to the
     * grid; the zoom methods clear it to force a rescale.
     */
    boolean bitmapfond_cree = false;
    Bitmap bitmapfond;
    /**
     * Current arrangement as 'col,row;' entries in row-major order, the same text stored in
     * puzzle_<ref>.txt.
     */
    String puzzle_client = "";
    /**
     * table_puzzle_client[c][r] names the source tile shown in destination column c+1, row r+1.
     */
    String[][] table_puzzle_client = new String[100][100];
    /**
     * Preview draws the solved order instead of the player's arrangement; it starts on and timer 3
     * turns it off 4 seconds after the first display.
     */
    boolean affichage_appercu = true;
    boolean premier_affichage = true;
    /**
     * When true, switching preview on also schedules its end 3 seconds later.
     */
    boolean retour_automatique_appercu = true;
    /**
     * Set from the grid's interdiction_affichage_appercu=oui; DessinMainImageView then forces the
     * preview off.
     */
    boolean affichage_appercu_interdit = false;
    /**
     * Enables the delete menu entry only for grids whose text contains type=conf_puzzle.
     */
    boolean autorisation_suppression_puzzle = false;

    // ----------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_graphic_puzzle);

        // Orientation and user settings come first because the drawing code reads the keyboard
        // type, colours and preview options they set.
        SetOrientation();
        ParametresUtilisateurs();
        // There is no direct OnPaint here: MascageClavier runs its body because clavier_affiche
        // starts true, and its OnPaint loads the grid and draws the first frame, in preview.
        MascageClavier();
        OnPaint();
        // status_grille is read from its file only when DessinMainImageView drew outside preview,
        // so at first creation this test can pass only for grids that forbid the preview.
        if(!all_created && status_grille.contentEquals("terminee"))
        {
            InfoBulle(getString(R.string.message_puzzle_verrouillee),true);
        }
        all_created = true;

        if(premier_affichage)
        {
            // Ends the initial preview after 4 seconds through timer 3; premier_affichage keeps
            // this to the first creation of this instance.
            StartTimer3(4000, 0);
            premier_affichage = false;
        }

        // Sends the stats line for the puzzle just loaded, whose remote name is now known.
        EnvoiStats();

        // The banner is set up last, once the layout is in place.
        Pub();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_graphic_puzzle, menu);return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every handled entry returns true so the click is consumed; other ids go to the
        // superclass.
        boolean bReturn = false;
        switch (item.getItemId()){
            case R.id.menu_fleche_options:
                bReturn = true;
                Intent intent1 = new Intent(this, Options.class);
                startActivity(intent1);
                break;
            case R.id.menu_effacer_grille:
                bReturn = true;
                ClearAll();
                break;
            case R.id.menu_afficher_solution:
                bReturn = true;
                Reveal();
                break;
            case R.id.menu_spprimer_puzzle:
                bReturn = true;
                SupprimerPuzzlePerso();
                break;
            case R.menu.menu_graphic_puzzle:
                bReturn = true;
                break;
            default:
                bReturn = super.onOptionsItemSelected(item);
                break;
        }
        return bReturn;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Loads player preferences from one-line files. For each yes/no setting an empty file means
     * the default true, 'oui' and 'non' set it, and any other text leaves the field at its current
     * value.
     */
    private void ParametresUtilisateurs()
    {
        // PARAMETRES UTIOLISATEURS ------------------
        String str_passage_intelligent_ligne_colonne = LectureFichier("passage_intelligent_ligne_colonne.ini");
        if(str_passage_intelligent_ligne_colonne.isEmpty())
        {
            passage_intelligent_ligne_colonne = true;
        }
        else
        {
            if(str_passage_intelligent_ligne_colonne.contentEquals("oui"))
            {
                passage_intelligent_ligne_colonne = true;
            }
            if(str_passage_intelligent_ligne_colonne.contentEquals("non"))
            {
                passage_intelligent_ligne_colonne = false;
            }
        }
        String str_sons = LectureFichier("sons.ini");
        if(str_sons.isEmpty())
        {
            sons = true;
        }
        else
        {
            if(str_sons.contentEquals("oui"))
            {
                sons = true;
            }
            if(str_sons.contentEquals("non"))
            {
                sons = false;
            }
        }
        String str_retour_automatique_appercu = LectureFichier("retour_automatique_appercu.ini");
        if(str_retour_automatique_appercu.isEmpty())
        {
            retour_automatique_appercu = true;
        }
        else
        {
            if(str_retour_automatique_appercu.contentEquals("oui"))
            {
                retour_automatique_appercu = true;
            }
            if(str_retour_automatique_appercu.contentEquals("non"))
            {
                retour_automatique_appercu = false;
            }
        }
        // An empty retour_auto_case_def.ini is filled with 'oui', so the file exists after the
        // first run; the 'oui' and 'non' tests before it do not match an empty string.
        String str_retour_auto_case_def = LectureFichier("retour_auto_case_def.ini");
        if(str_retour_auto_case_def.contentEquals("oui"))
        {
            retour_auto_case_def = true;
        }
        if(str_retour_auto_case_def.contentEquals("non"))
        {
            retour_auto_case_def = false;
        }
        if(str_retour_auto_case_def.isEmpty())
        {
            retour_auto_case_def = true;
            EcritureFichier("retour_auto_case_def.ini", "oui");
        }
        // ----
        type_clavier = LectureFichier("type_clavier.ini");
        if(type_clavier.isEmpty())
        {
            type_clavier = "azerty";
            EcritureFichier("type_clavier.ini", type_clavier);
        }
        // COULEURS ----------------------------------
        String ini_couleur_fond_case_def = LectureFichier("couleur_fond_case_def.ini");
        if(!ini_couleur_fond_case_def.isEmpty()){couleur_fond_case_def = ini_couleur_fond_case_def;}
        String ini_couleur_trait_grille_et_fleche = LectureFichier("couleur_trait_grille_et_fleche.ini");
        if(!ini_couleur_trait_grille_et_fleche.isEmpty()){couleur_trait_grille_et_fleche = ini_couleur_trait_grille_et_fleche;}
        String ini_couleur_texte_definitions = LectureFichier("couleur_texte_definitions.ini");
        if(!ini_couleur_texte_definitions.isEmpty()){couleur_texte_definitions = ini_couleur_texte_definitions;}
        String ini_couleur_lettres = LectureFichier("couleur_lettres.ini");
        if(!ini_couleur_lettres.isEmpty()){couleur_lettres = ini_couleur_lettres;}
        String ini_couleur_lettres_fausses = LectureFichier("couleur_lettres_fausses.ini");
        if(!ini_couleur_lettres_fausses.isEmpty()){couleur_lettres_fausses = ini_couleur_lettres_fausses;}
        String ini_couleur_fond_case_lettres = LectureFichier("couleur_fond_case_lettres.ini");
        if(!ini_couleur_fond_case_lettres.isEmpty()){couleur_fond_case_lettres = ini_couleur_fond_case_lettres;}
        String ini_couleur_pointeur_case = LectureFichier("couleur_pointeur_case.ini");
        if(!ini_couleur_pointeur_case.isEmpty()){couleur_pointeur_case = ini_couleur_pointeur_case;}
        String ini_couleur_fond_ecran = LectureFichier("couleur_fond_ecran.ini");
        if(!ini_couleur_fond_ecran.isEmpty()){couleur_fond_ecran = ini_couleur_fond_ecran;}
        // The delay stays text and is converted later by ConvertStringToInt, so non-numeric
        // content becomes a delay of 0.
        String ini_tempo_retour_affichage_def = LectureFichier("tempo_retour_affichage_def.ini");
        if(!ini_tempo_retour_affichage_def.isEmpty()){tempo_retour_affichage_def = ini_tempo_retour_affichage_def;}
        String ini_couleur_surlignage_case_def_selectionee = LectureFichier("couleur_surlignage_case_def_selectionee.ini");
        if(!ini_couleur_surlignage_case_def_selectionee.isEmpty()){couleur_surlignage_case_def_selectionee = ini_couleur_surlignage_case_def_selectionee;}
    }

    private void ShowErrors()
    {
        // Flips affichage_erreurs and redraws in both branches.
        if (affichage_erreurs == false) {affichage_erreurs = true;OnPaint();} else {affichage_erreurs = false;OnPaint();}
    }

    private void ClearErrors()
    {

    }

    /**
     * Asks for confirmation and then replaces the saved arrangement with a new starting order;
     * ignored during preview, where the table holds the solved order rather than the player's.
     */
    private void ClearAll() {

        if(!affichage_appercu)
        {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.menu_melanger_grille)
                    .setMessage(R.string.message_confirm_melanger_puzzle)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            status_grille = "effacee";
                            puzzle_client = "";
                            // Emptying puzzle_<ref>.txt is what makes the reload below build and
                            // save a fresh starting order.
                            EcritureFichier("puzzle_" + ref_grille + ".txt","");
                            // LectureGrilleUtilisateur finds the empty file, builds
                            // CreationChaineDeMelange(false), saves it with the 'effacee' status
                            // and loads it into the table.
                            LectureGrilleUtilisateur();
                            pointeur_case_x = 0;
                            pointeur_case_y = 0;
                            // Unlocking comes after the reload because that reload locks only on
                            // 'terminee', which has just been overwritten.
                            grille_verrouillee = false;
                            OnPaint();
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
     * Asks for confirmation, then writes the solved order, empties the five undo files and marks
     * the puzzle 'terminee'; refused while locked or in preview.
     */
    private void Reveal() {
        if(grille_verrouillee == false && !affichage_appercu)
        {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.menu_afficher_solution)
                    .setMessage(R.string.message_confirm_solve_puzzle_puzzle)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            status_grille = "terminee";
                            // clair=true yields the plain row-major order and ignores any
                            // depart_impose.
                            EcritureFichier("puzzle_" + ref_grille + ".txt", CreationChaineDeMelange(true));
                            // Clearing the history keeps RetourHistorique from restoring an
                            // unsolved state after the reveal.
                            EcritureFichier("puzzle_" + ref_grille + ".txt1", "");
                            EcritureFichier("puzzle_" + ref_grille + ".txt2", "");
                            EcritureFichier("puzzle_" + ref_grille + ".txt3", "");
                            EcritureFichier("puzzle_" + ref_grille + ".txt4", "");
                            EcritureFichier("puzzle_" + ref_grille + ".txt5", "");
                            EcritureFichier("status_" + ref_grille + ".txt", status_grille);
                            // Locking before the redraw, whose reload of status 'terminee' also
                            // locks and shows the locked message.
                            grille_verrouillee = true;
                            OnPaint();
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
     * Returns the key part of every ';'-separated code_grille entry, each followed by ';', e.g.
     * 'A=x;B=y' gives 'A;B;'. Every entry needs an '=', including the single empty entry of an
     * empty code_grille, since substring(0, -1) throws.
     */
    private String GetTraitsGrillesSolution() {
        String code_grille = this.code_grille;
        String ret = "";
        String [] tableau_code = code_grille.split(";");
        for (int i = 0; i <tableau_code.length ; i++) {
            int index = tableau_code[i].indexOf("=");
            ret += tableau_code[i].substring(0, index);
            ret += ";";
        }
        return ret;
    }

    /**
     * Binds the keyboard of the current orientation: each button sends a fixed key name to
     * Onclavier, the other orientation's container is emptied, and the letter keys get labels in
     * the same order DecodageToucheClavier uses, so for the three known layouts a label matches
     * the letter typed.
     */
    private void ChargementClavier()
    {
        // Landscape keyboard: row L0 holds the tool and mode keys, rows L1 and L2 hold letters 1
        // to 14 and 15 to 26, and erase follows the last letter key.
        if(orientation == "hor")
        {
            cl1butOptions = (ImageButton) findViewById(R.id.but_HOR_L0_1);
            cl1butOptions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("options");
                }
            });
            cl1butzoommoins = (ImageButton) findViewById(R.id.but_HOR_L0_2);
            cl1butzoommoins.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("zoom-");
                }
            });
            cl1butzoomplus = (ImageButton) findViewById(R.id.but_HOR_L0_3);
            cl1butzoomplus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("zoom+");
                }
            });

            // Previous and next move the pointer one cell back or forward in the current mode.
            cl1butprecedent = (ImageButton) findViewById(R.id.but_HOR_L0_7);
            cl1butprecedent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("precedent");
                }
            });
            cl1butsuivant = (ImageButton) findViewById(R.id.but_HOR_L0_8);
            cl1butsuivant.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("suivant");
                }
            });
            cl1butfermeture = (ImageButton) findViewById(R.id.but_HOR_L0_9);
            cl1butfermeture.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("fermeture");
                }
            });
            cl1buteffacer = (ImageButton) findViewById(R.id.but_HOR_L2_13);
            cl1buteffacer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("effacer");
                }
            });

            // The three mode keys choose how the pointer advances after each letter.
            cl1butligne = (Button) findViewById(R.id.but_HOR_L0_4);
            cl1butligne.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("ligne");
                }
            });
            cl1butlettre = (Button) findViewById(R.id.but_HOR_L0_5);
            cl1butlettre.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("lettre");
                }
            });
            cl1butcolonne = (Button) findViewById(R.id.but_HOR_L0_6);
            cl1butcolonne.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("colonne");
                }
            });
            // Letter keys send their position, not a letter, so the layout is applied in one
            // place, DecodageToucheClavier.
            cl1butL1 = (Button) findViewById(R.id.but_HOR_L1_1);
            cl1butL1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("L1");
                }
            });
            cl1butL2 = (Button) findViewById(R.id.but_HOR_L1_2);
            cl1butL2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("L2");
                }
            });
            cl1butL3 = (Button) findViewById(R.id.but_HOR_L1_3);
            cl1butL3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("L3");
                }
            });
            cl1butL4 = (Button) findViewById(R.id.but_HOR_L1_4);
            cl1butL4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("L4");
                }
            });
            cl1butL5 = (Button) findViewById(R.id.but_HOR_L1_5);
            cl1butL5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("L5");
                }
            });
            cl1butL6 = (Button) findViewById(R.id.but_HOR_L1_6);
            cl1butL6.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("L6");
                }
            });
            cl1butL7 = (Button) findViewById(R.id.but_HOR_L1_7);
            cl1butL7.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("L7");
                }
            });
            cl1butL8 = (Button) findViewById(R.id.but_HOR_L1_8);
            cl1butL8.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("L8");
                }
            });
            cl1butL9 = (Button) findViewById(R.id.but_HOR_L1_9);
            cl1butL9.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("L9");
                }
            });
            cl1butL10 = (Button) findViewById(R.id.but_HOR_L1_10);
            cl1butL10.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("L10");
                }
            });
            cl1butL11 = (Button) findViewById(R.id.but_HOR_L1_11);
            cl1butL11.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("L11");
                }
            });
            cl1butL12 = (Button) findViewById(R.id.but_HOR_L1_12);
            cl1butL12.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("L12");
                }
            });
            cl1butL13 = (Button) findViewById(R.id.but_HOR_L1_13);
            cl1butL13.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("L13");
                }
            });
            cl1butL14 = (Button) findViewById(R.id.but_HOR_L1_14);
            cl1butL14.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("L14");
                }
            });
            cl1butL15 = (Button) findViewById(R.id.but_HOR_L2_1);
            cl1butL15.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("L15");
                }
            });
            cl1butL16 = (Button) findViewById(R.id.but_HOR_L2_2);
            cl1butL16.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("L16");
                }
            });
            cl1butL17 = (Button) findViewById(R.id.but_HOR_L2_3);
            cl1butL17.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("L17");
                }
            });
            cl1butL18 = (Button) findViewById(R.id.but_HOR_L2_4);
            cl1butL18.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("L18");
                }
            });
            cl1butL19 = (Button) findViewById(R.id.but_HOR_L2_5);
            cl1butL19.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("L19");
                }
            });
            cl1butL20 = (Button) findViewById(R.id.but_HOR_L2_6);
            cl1butL20.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("L20");
                }
            });
            cl1butL21 = (Button) findViewById(R.id.but_HOR_L2_7);
            cl1butL21.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("L21");
                }
            });
            cl1butL22 = (Button) findViewById(R.id.but_HOR_L2_8);
            cl1butL22.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("L22");
                }
            });
            cl1butL23 = (Button) findViewById(R.id.but_HOR_L2_9);
            cl1butL23.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("L23");
                }
            });
            cl1butL24 = (Button) findViewById(R.id.but_HOR_L2_10);
            cl1butL24.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("L24");
                }
            });
            cl1butL25 = (Button) findViewById(R.id.but_HOR_L2_11);
            cl1butL25.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("L25");
                }
            });
            cl1butL26 = (Button) findViewById(R.id.but_HOR_L2_12);
            cl1butL26.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("L26");
                }
            });

            // Ferme l'autre clavier
            LinearLayout clavier_vert = (LinearLayout) findViewById(R.id.clavier_VERT);
            // Emptying the portrait keyboard container leaves only this one on screen.
            clavier_vert.removeAllViews();

            // Labels run in rows of 10, 9 and 7 keys for azerty and qwerty and in plain
            // alphabetical order for abcdef; they must stay in step with DecodageToucheClavier.
            if(type_clavier.contentEquals("azerty")) {
                cl1butL1.setText("A");cl1butL2.setText("Z");
                cl1butL3.setText("E");cl1butL4.setText("R");cl1butL5.setText("T");cl1butL6.setText("Y");cl1butL7.setText("U");cl1butL8.setText("I");cl1butL9.setText("O");cl1butL10.setText("P");
                cl1butL11.setText("Q");cl1butL12.setText("S");cl1butL13.setText("D");cl1butL14.setText("F");cl1butL15.setText("G");cl1butL16.setText("H");cl1butL17.setText("J");cl1butL18.setText("K");cl1butL19.setText("L");
                cl1butL20.setText("M");cl1butL21.setText("W");cl1butL22.setText("X");cl1butL23.setText("C");cl1butL24.setText("V");cl1butL25.setText("B");cl1butL26.setText("N");
            }
            if(type_clavier.contentEquals("qwerty")) {
                cl1butL1.setText("Q");cl1butL2.setText("W");
                cl1butL3.setText("E");cl1butL4.setText("R");cl1butL5.setText("T");cl1butL6.setText("Y");cl1butL7.setText("U");cl1butL8.setText("I");cl1butL9.setText("O");cl1butL10.setText("P");
                cl1butL11.setText("A");cl1butL12.setText("S");cl1butL13.setText("D");cl1butL14.setText("F");cl1butL15.setText("G");cl1butL16.setText("H");cl1butL17.setText("J");cl1butL18.setText("K");cl1butL19.setText("L");
                cl1butL20.setText("Z");cl1butL21.setText("X");cl1butL22.setText("C");cl1butL23.setText("V");cl1butL24.setText("B");cl1butL25.setText("N");cl1butL26.setText("M");
            }
            if(type_clavier.contentEquals("abcdef")) {
                cl1butL1.setText("A");cl1butL2.setText("B");
                cl1butL3.setText("C");cl1butL4.setText("D");cl1butL5.setText("E");cl1butL6.setText("F");cl1butL7.setText("G");cl1butL8.setText("H");cl1butL9.setText("I");cl1butL10.setText("J");
                cl1butL11.setText("K");cl1butL12.setText("L");cl1butL13.setText("M");cl1butL14.setText("N");cl1butL15.setText("O");cl1butL16.setText("P");cl1butL17.setText("Q");cl1butL18.setText("R");cl1butL19.setText("S");
                cl1butL20.setText("T");cl1butL21.setText("U");cl1butL22.setText("V");cl1butL23.setText("W");cl1butL24.setText("X");cl1butL25.setText("Y");cl1butL26.setText("Z");
            }
            // Mode key captions come from string resources; SetStatusBoutonDeplacementCurseur
            // underlines the active one.
            cl1butligne.setText(getString(R.string.texte_bouton_ligne));
            cl1butcolonne.setText(getString(R.string.texte_bouton_colonne));
            cl1butlettre.setText(getString(R.string.texte_bouton_case));
        }
        // Portrait keyboard: row L0 holds zoom, mode and navigation keys, rows L1 and L2 hold
        // letters 1 to 20, and row L3 holds options, letters 21 to 26, erase and close.
        if(orientation == "vert") {
            cl2butOptions = (ImageButton) findViewById(R.id.but_VERT_L3_1);
            cl2butOptions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("options");
                }
            });
            cl2butzoommoins = (ImageButton) findViewById(R.id.but_VERT_L0_1);
            cl2butzoommoins.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("zoom-");
                }
            });
            cl2butzoomplus = (ImageButton) findViewById(R.id.but_VERT_L0_2);
            cl2butzoomplus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("zoom+");
                }
            });

            cl2butprecedent = (ImageButton) findViewById(R.id.but_VERT_L0_6);
            cl2butprecedent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("precedent");
                }
            });
            cl2butsuivant = (ImageButton) findViewById(R.id.but_VERT_L0_7);
            cl2butsuivant.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("suivant");
                }
            });
            cl2buteffacer = (ImageButton) findViewById(R.id.but_VERT_L3_8);
            cl2buteffacer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("effacer");
                }
            });
            cl2butfermeture = (ImageButton) findViewById(R.id.but_VERT_L3_9);
            cl2butfermeture.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("fermeture");
                }
            });

            cl2butligne = (Button) findViewById(R.id.but_VERT_L0_3);
            cl2butligne.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("ligne");
                }
            });
            cl2butlettre = (Button) findViewById(R.id.but_VERT_L0_4);
            cl2butlettre.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("lettre");
                }
            });
            cl2butcolonne = (Button) findViewById(R.id.but_VERT_L0_5);
            cl2butcolonne.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("colonne");
                }
            });
            cl2butL1 = (Button) findViewById(R.id.but_VERT_L1_1);
            cl2butL1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("L1");
                }
            });
            cl2butL2 = (Button) findViewById(R.id.but_VERT_L1_2);
            cl2butL2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("L2");
                }
            });
            cl2butL3 = (Button) findViewById(R.id.but_VERT_L1_3);
            cl2butL3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("L3");
                }
            });
            cl2butL4 = (Button) findViewById(R.id.but_VERT_L1_4);
            cl2butL4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("L4");
                }
            });
            cl2butL5 = (Button) findViewById(R.id.but_VERT_L1_5);
            cl2butL5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("L5");
                }
            });
            cl2butL6 = (Button) findViewById(R.id.but_VERT_L1_6);
            cl2butL6.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("L6");
                }
            });
            cl2butL7 = (Button) findViewById(R.id.but_VERT_L1_7);
            cl2butL7.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("L7");
                }
            });
            cl2butL8 = (Button) findViewById(R.id.but_VERT_L1_8);
            cl2butL8.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("L8");
                }
            });
            cl2butL9 = (Button) findViewById(R.id.but_VERT_L1_9);
            cl2butL9.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("L9");
                }
            });
            cl2butL10 = (Button) findViewById(R.id.but_VERT_L1_10);
            cl2butL10.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("L10");
                }
            });

            cl2butL11 = (Button) findViewById(R.id.but_VERT_L2_1);
            cl2butL11.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("L11");
                }
            });
            cl2butL12 = (Button) findViewById(R.id.but_VERT_L2_2);
            cl2butL12.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("L12");
                }
            });
            cl2butL13 = (Button) findViewById(R.id.but_VERT_L2_3);
            cl2butL13.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("L13");
                }
            });
            cl2butL14 = (Button) findViewById(R.id.but_VERT_L2_4);
            cl2butL14.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("L14");
                }
            });
            cl2butL15 = (Button) findViewById(R.id.but_VERT_L2_5);
            cl2butL15.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("L15");
                }
            });
            cl2butL16 = (Button) findViewById(R.id.but_VERT_L2_6);
            cl2butL16.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("L16");
                }
            });
            cl2butL17 = (Button) findViewById(R.id.but_VERT_L2_7);
            cl2butL17.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("L17");
                }
            });
            cl2butL18 = (Button) findViewById(R.id.but_VERT_L2_8);
            cl2butL18.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("L18");
                }
            });
            cl2butL19 = (Button) findViewById(R.id.but_VERT_L2_9);
            cl2butL19.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("L19");
                }
            });
            cl2butL20 = (Button) findViewById(R.id.but_VERT_L2_10);
            cl2butL20.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("L20");
                }
            });
            cl2butL21 = (Button) findViewById(R.id.but_VERT_L3_2);
            cl2butL21.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("L21");
                }
            });
            cl2butL22 = (Button) findViewById(R.id.but_VERT_L3_3);
            cl2butL22.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("L22");
                }
            });
            cl2butL23 = (Button) findViewById(R.id.but_VERT_L3_4);
            cl2butL23.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("L23");
                }
            });
            cl2butL24 = (Button) findViewById(R.id.but_VERT_L3_5);
            cl2butL24.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("L24");
                }
            });
            cl2butL25 = (Button) findViewById(R.id.but_VERT_L3_6);
            cl2butL25.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("L25");
                }
            });
            cl2butL26 = (Button) findViewById(R.id.but_VERT_L3_7);
            cl2butL26.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Onclavier("L26");
                }
            });

            // Ferme l'autre clavier
            LinearLayout clavier_hor = (LinearLayout) findViewById(R.id.clavier_HOR);
            // Emptying the landscape keyboard container leaves only the portrait one on screen.
            clavier_hor.removeAllViews();

            // Same label order as in landscape, so position Ln types the same letter in both
            // orientations.
            if(type_clavier.contentEquals("azerty")) {
                cl2butL1.setText("A");
                cl2butL2.setText("Z");
                cl2butL3.setText("E");cl2butL4.setText("R");cl2butL5.setText("T");cl2butL6.setText("Y");cl2butL7.setText("U");cl2butL8.setText("I");cl2butL9.setText("O");cl2butL10.setText("P");
                cl2butL11.setText("Q");cl2butL12.setText("S");cl2butL13.setText("D");cl2butL14.setText("F");cl2butL15.setText("G");cl2butL16.setText("H");cl2butL17.setText("J");cl2butL18.setText("K");cl2butL19.setText("L");
                cl2butL20.setText("M");cl2butL21.setText("W");cl2butL22.setText("X");cl2butL23.setText("C");cl2butL24.setText("V");cl2butL25.setText("B");cl2butL26.setText("N");
            }
            if(type_clavier.contentEquals("qwerty")) {
                cl2butL1.setText("Q");cl2butL2.setText("W");
                cl2butL3.setText("E");cl2butL4.setText("R");cl2butL5.setText("T");cl2butL6.setText("Y");cl2butL7.setText("U");cl2butL8.setText("I");cl2butL9.setText("O");cl2butL10.setText("P");
                cl2butL11.setText("A");cl2butL12.setText("S");cl2butL13.setText("D");cl2butL14.setText("F");cl2butL15.setText("G");cl2butL16.setText("H");cl2butL17.setText("J");cl2butL18.setText("K");cl2butL19.setText("L");
                cl2butL20.setText("Z");cl2butL21.setText("X");cl2butL22.setText("C");cl2butL23.setText("V");cl2butL24.setText("B");cl2butL25.setText("N");cl2butL26.setText("M");
            }
            if(type_clavier.contentEquals("abcdef")) {
                cl2butL1.setText("A");cl2butL2.setText("B");
                cl2butL3.setText("C");cl2butL4.setText("D");cl2butL5.setText("E");cl2butL6.setText("F");cl2butL7.setText("G");cl2butL8.setText("H");cl2butL9.setText("I");cl2butL10.setText("J");
                cl2butL11.setText("K");cl2butL12.setText("L");cl2butL13.setText("M");cl2butL14.setText("N");cl2butL15.setText("O");cl2butL16.setText("P");cl2butL17.setText("Q");cl2butL18.setText("R");cl2butL19.setText("S");
                cl2butL20.setText("T");cl2butL21.setText("U");cl2butL22.setText("V");cl2butL23.setText("W");cl2butL24.setText("X");cl2butL25.setText("Y");cl2butL26.setText("Z");
            }
            cl2butligne.setText(getString(R.string.texte_bouton_ligne));
            cl2butcolonne.setText(getString(R.string.texte_bouton_colonne));
            cl2butlettre.setText(getString(R.string.texte_bouton_case));
        }
    }

    /**
     * Despite its name this is the full reload: it looks up views and sets their listeners, resets
     * the grid to 5 by 6, clears table_grille, reads which puzzle is selected, fetches and parses
     * its remote text, then redraws. Views must be looked up again like this after any
     * setContentView.
     */
    private void OnPaint()
    {
        // progressbar
        progress = (ProgressBar) findViewById(R.id.progress);progress.setVisibility(View.INVISIBLE);

        // BOUTONS
        butzoomplus = (ImageButton) findViewById(R.id.butzoomplus);
        butzoomplus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            ZoomPlus();
        }});
        butzoommoins = (ImageButton) findViewById(R.id.butzoommoins);
        butzoommoins.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            ZoomMoins();
        }});
        butrotplus = (ImageButton) findViewById(R.id.butrotateD);
        // This button toggles the solved-image preview.
        butrotplus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(affichage_appercu == false)
                {AffichageAppercu(true);} else {AffichageAppercu(false);}
            }
        });
        butrotmoins = (ImageButton) findViewById(R.id.butrotateG);
        // Undoes one step from the saved history.
        butrotmoins.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            RetourHistorique();
        }});
        butrefresh = (ImageButton) findViewById(R.id.butupdate);
        // Asks to reshuffle the puzzle through ClearAll.
        butrefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClearAll();
            }
        });

        // SCROLLVIEW
        sv = (ScrollView) findViewById(R.id.scrollView1);
        sv2 = (HorizontalScrollView) findViewById(R.id.scrollView2);

        // OBJET IMAGE
        mainImageView = (ImageView) findViewById(R.id.mainImageView);
        // Only ACTION_UP counts as a tap; returning true also for ACTION_DOWN is what makes
        // Android deliver the later ACTION_UP to this listener.
        mainImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {}
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    OnClickmainImageView(v, event);
                }
                return true;
            }
        });

        // SCROLL VIEW ----------------
        sv.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, android.view.MotionEvent event)
            {
                // Records the vertical offset seen at each touch and returns false so the scroll
                // view still handles the gesture.
                scroll_grille_Y = sv.getScrollY();
                OnScrollGrille();
                return false;
            }
        });

        sv2.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, android.view.MotionEvent event)
            {
                // Same for the horizontal offset.
                scroll_grille_X = sv2.getScrollX();
                OnScrollGrille();
                return false;
            }
        });
        // -----------------------------------------------------------------------------

        nb_colonnes = 5;
        nb_lignes = 6;
        // Efface la table
        for (int i = 0; i <100;i++ ){for (int j = 0; j <100;j++ ){table_grille[i][j] = "";}}

        // récupération grille
        nm_categorie = LectureFichier("requette_affichage_categorie");
        nm_souscategorie = LectureFichier("requette_affichage_souscategorie");
        nm_zone = LectureFichier("requette_affichage_zone");
        nm_document = LectureFichier("requette_affichage_document");
        // Builds the puzzle's key suffix, e.g. category 2, subcategory 1, zone 3 and document 4
        // give '_cat2_scat1_zone3_doc4', so the name is read from 'nom_cat2_scat1_zone3_doc4'.
        doc_demande = "_cat" + nm_categorie + "_scat" + nm_souscategorie + "_zone" + nm_zone + "_doc" + nm_document;
        nom_doc = LectureStringRemoteParametre("nom" + doc_demande);
        note_doc = LectureStringRemoteParametre("note" + doc_demande);
        grille_doc = LectureStringRemoteParametre("grille" + doc_demande);
        // ref_grille names every per-puzzle file, so it must be set before ChargementGrille, which
        // may start the illustration download into a file named with it.
        ref_grille = LectureStringRemoteParametre("ref_grille" + doc_demande);
        // Only grids whose text contains type=conf_puzzle may be deleted.
        if(grille_doc.contains("type=conf_puzzle")){autorisation_suppression_puzzle = true;}

        // ChargementGrille sets nb_colonnes and nb_lignes, which the drawing that follows depends
        // on.
        ChargementGrille();
        setTitle(nom_doc);
        // Underlines the current mode key when the keyboard is shown.
        SetStatusBoutonDeplacementCurseur();

        // DESSIN PREMIER------------------------
        DessinMainImageView();
    }

    /**
     * Pushes the previous arrangement onto a five-file undo stack: .txt1 is newest, each older
     * entry moves one file down and the old .txt5 is dropped.
     */
    private void GestionHistorique(String ancienne_version_grille)
    {
        String str_grille_1 = LectureFichier("puzzle_" + ref_grille + ".txt1");
        String str_grille_2 = LectureFichier("puzzle_" + ref_grille + ".txt2");
        String str_grille_3 = LectureFichier("puzzle_" + ref_grille + ".txt3");
        String str_grille_4 = LectureFichier("puzzle_" + ref_grille + ".txt4");
        String str_grille_5 = LectureFichier("puzzle_" + ref_grille + ".txt5");

        // Example: with .txt1 'A', .txt2 'B' and the previous state 'P', the files become P, A, B
        // and so on.
        str_grille_5 = str_grille_4;
        str_grille_4 = str_grille_3;
        str_grille_3 = str_grille_2;
        str_grille_2 = str_grille_1;
        str_grille_1 = ancienne_version_grille;

        // Empty values are not written, so an empty previous state, as after ClearAll, leaves
        // .txt1 unchanged while .txt2 receives a copy of it.
        if(!str_grille_1.isEmpty()) {EcritureFichier("puzzle_" + ref_grille + ".txt1", str_grille_1); }
        if(!str_grille_2.isEmpty()) {EcritureFichier("puzzle_" + ref_grille + ".txt2", str_grille_2); }
        if(!str_grille_3.isEmpty()) {EcritureFichier("puzzle_" + ref_grille + ".txt3", str_grille_3); }
        if(!str_grille_4.isEmpty()) {EcritureFichier("puzzle_" + ref_grille + ".txt4", str_grille_4); }
        if(!str_grille_5.isEmpty()) {EcritureFichier("puzzle_" + ref_grille + ".txt5", str_grille_5); }
    }

    /**
     * Switches the solved-image preview on or off and redraws; ignored once the puzzle is locked,
     * so a finished puzzle keeps its current view.
     */
    private void AffichageAppercu(boolean of_on)
    {
        if (!grille_verrouillee)
        {
            if(of_on)
            {
                affichage_appercu = true;
                OnPaint();
                // Auto-return uses the shared timer 3; each call queues another 3-second task
                // rather than replacing an earlier one.
                if(retour_automatique_appercu)
                {
                    StartTimer3(3000, 0);
                }
            }
            else
            {
                affichage_appercu = false;
                OnPaint();
            }
        }
    }

    /**
     * Removes the last character of mot_cache_client when there is one, then saves and redraws;
     * does nothing while locked.
     */
    private void EffacerDernierCaractereMotsCacheClient()
    {
        if (!grille_verrouillee)
        {
            if(mot_cache_client.length() > 0)
            {
                mot_cache_client = SupprimerChartAtIndex(mot_cache_client, (mot_cache_client.length() -1));
            }
            EnregistrementGrilleUtilisateur();
            OnPaint();
        }
    }

    /**
     * Undo: the newest history file becomes the current arrangement, the others move up one place
     * and .txt5 is emptied; one step per call, refused while locked.
     */
    private void RetourHistorique()
    {
        if (!grille_verrouillee)
        {
            String str_grille_0 = LectureFichier("puzzle_" + ref_grille + ".txt1");
            String str_grille_1 = LectureFichier("puzzle_" + ref_grille + ".txt2");
            String str_grille_2 = LectureFichier("puzzle_" + ref_grille + ".txt3");
            String str_grille_3 = LectureFichier("puzzle_" + ref_grille + ".txt4");
            String str_grille_4 = LectureFichier("puzzle_" + ref_grille + ".txt5");
            String str_grille_5 = "";

            // With an empty .txt1 the current file is left as it is, yet the history still shifts
            // up.
            if(!str_grille_0.isEmpty()) {EcritureFichier("puzzle_" + ref_grille + ".txt", str_grille_0); }
            EcritureFichier("puzzle_" + ref_grille + ".txt1", str_grille_1);
            EcritureFichier("puzzle_" + ref_grille + ".txt2", str_grille_2);
            EcritureFichier("puzzle_" + ref_grille + ".txt3", str_grille_3);
            EcritureFichier("puzzle_" + ref_grille + ".txt4", str_grille_4);
            EcritureFichier("puzzle_" + ref_grille + ".txt5", str_grille_5);

            // Outside preview the redraw reloads puzzle_<ref>.txt, which is how the restored state
            // reaches the screen.
            OnPaint();
        }
    }

    /**
     * Underlines the key of the current pointer mode after clearing the underline on all three;
     * does nothing while the keyboard is hidden, since its buttons may not be bound then.
     */
    private void SetStatusBoutonDeplacementCurseur()
    {
        if(clavier_affiche)
        {
            if(orientation == "hor") {
                // annule le soulignage
                cl1butligne.setPaintFlags(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
                cl1butlettre.setPaintFlags(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
                cl1butcolonne.setPaintFlags(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);

                // An unknown mode leaves all three keys plain.
                if (deplac_pointeur_clavier == "lettre") {cl1butlettre.setPaintFlags(Paint.ANTI_ALIAS_FLAG | Paint.UNDERLINE_TEXT_FLAG);} else

                if (deplac_pointeur_clavier == "ligne") {cl1butligne.setPaintFlags(Paint.ANTI_ALIAS_FLAG | Paint.UNDERLINE_TEXT_FLAG);} else

                if (deplac_pointeur_clavier == "colonne") {cl1butcolonne.setPaintFlags(Paint.ANTI_ALIAS_FLAG | Paint.UNDERLINE_TEXT_FLAG);}
            }

            if(orientation == "vert")
            {
                // annule le soulignage
                cl2butligne.setPaintFlags(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
                cl2butlettre.setPaintFlags(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
                cl2butcolonne.setPaintFlags(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);


                if (deplac_pointeur_clavier == "lettre") {cl2butlettre.setPaintFlags(Paint.ANTI_ALIAS_FLAG | Paint.UNDERLINE_TEXT_FLAG);} else

                if (deplac_pointeur_clavier == "ligne")  {cl2butligne.setPaintFlags(Paint.ANTI_ALIAS_FLAG | Paint.UNDERLINE_TEXT_FLAG);} else

                if (deplac_pointeur_clavier == "colonne") {cl2butcolonne.setPaintFlags(Paint.ANTI_ALIAS_FLAG | Paint.UNDERLINE_TEXT_FLAG);}
            }
        }
    }

    /**
     * Switches to the layout holding the keyboards, re-runs the setup of the new views and
     * restores the scroll position; the image stays hidden until OnTimer1 scrolls it 10 ms later,
     * so it does not first show at the reset position.
     */
    private void AffichageClavier()
    {
        if(clavier_affiche == false) {
            // Offsets are read before setContentView replaces the scroll views.
            int scrolx = sv2.getScrollX();
            int scrolly = sv.getScrollY();
            setContentView(R.layout.activity_grille_fleche); // Affiche le layout du clavier
            Pub();
            OnPaint();
            mainImageView.setVisibility(View.INVISIBLE);
            ScrollGrilleRetarde(scrolx, scrolly);
            // Runs after OnPaint, whose DessinMainImageView has just set the orientation that
            // decides which keyboard gets bound.
            ChargementClavier();
            clavier_affiche = true;
        }
        SetStatusBoutonDeplacementCurseur();
    }

    /**
     * Hides both keyboards by emptying their containers, clears the selected cell and redraws;
     * acts only while the keyboard is marked as shown.
     */
    private void MascageClavier() {
        if(clavier_affiche) {
            // Ferme le clavier vertical
            LinearLayout clavier_vert = (LinearLayout) findViewById(R.id.clavier_VERT);
            clavier_vert.removeAllViews();

            // Ferme le clavier horizontal
            LinearLayout clavier_hor = (LinearLayout) findViewById(R.id.clavier_HOR);
            clavier_hor.removeAllViews();

            clavier_affiche = false;
            pointeur_case_x = 0;
            pointeur_case_y = 0;
            OnPaint();
        }
    }

    /**
     * Dispatches a key name from the keyboard. Close, zoom and options work even on a locked
     * puzzle; every key after the lock test is refused with a message while locked. A letter is
     * written to the selected cell, saved, and the pointer advances according to the mode.
     */
    private void Onclavier(String touche)
    {
        if(touche == "fermeture")
        {
            MascageClavier();
        }
        else if(touche == "zoom+")
        {
            ZoomPlus();
        }
        else if(touche == "zoom-")
        {
            ZoomMoins();
        }
        else if(touche == "options")
        {
            OnOptions();
        }
        else if (grille_verrouillee)
        {
            InfoBulle(getString(R.string.message_puzzle_verrouillee),true);
            pointeur_case_x = 0;
            pointeur_case_y = 0;
            OnPaint();
        }
        else if(touche == "precedent")
        {
            OnToucheClavierPrecedent();
        }
        else if(touche == "suivant")
        {
            OnToucheClavierSuivant();
        }
        else if( touche == "ligne") {
            deplac_pointeur_clavier = "ligne";
            OnPaint();
        }
        else if( touche == "lettre") {
            deplac_pointeur_clavier = "lettre";
            OnPaint();
        }
        else if( touche == "colonne") {
            deplac_pointeur_clavier = "colonne";
            OnPaint();
        }
        else if( touche == "effacer")
        {
            // Erasing needs a selected cell; it writes a space through
            // EcritureCaseGrilleUtilistauer and saves.
            if (pointeur_case_x > 0 && pointeur_case_y > 0)
            {
                EcritureCaseGrilleUtilistauer(pointeur_case_x, pointeur_case_y, " ");
                EnregistrementGrilleUtilisateur();
            }
        }
        else
        {
            // s is the typed letter; under an unknown keyboard type it stays the key name, such as
            // 'L5'.
            String s = DecodageToucheClavier(touche);
            // Typing forgets the last definition cell clicked.
            memo_colonne_derniere_case_def_cliquee = 0;
            memo_ligne_derniere_case_def_cliquee = 0;

            if (pointeur_case_x > 0 && pointeur_case_y > 0)
            {
                EcritureCaseGrilleUtilistauer(pointeur_case_x, pointeur_case_y, s);
                EnregistrementGrilleUtilisateur();

                // In column mode the pointer moves down while the next cell is a letter cell
                // inside the grid; otherwise, as at the last row, the selection is dropped.
                if (deplac_pointeur_clavier == "colonne") {

                    if (IsCaseLettre(pointeur_case_x, pointeur_case_y + 1)) {
                        pointeur_case_y++;
                        OnPaint();
                    }
                    else
                    {
                        pointeur_case_x = 0;
                        pointeur_case_y = 0;
                        OnPaint();
                    }
                }

                // In line mode the same happens towards the right, ending at the last column.
                if (deplac_pointeur_clavier == "ligne") {
                    if (IsCaseLettre(pointeur_case_x + 1, pointeur_case_y)) {
                        pointeur_case_x++;
                        OnPaint();
                    }
                    else
                    {
                        pointeur_case_x = 0;
                        pointeur_case_y = 0;
                        OnPaint();
                    }
                }

                // A finished grid locks the puzzle, shows the congratulation and plays the bravo
                // sound.
                if(DetectionGrilleFinie()){grille_verrouillee = true;InfoBulle(getString(R.string.message_bravo_puzzle),true);playSound(R.raw.bravo);}

                // Déplacement de la vue scroll------- ------------------------------------------
                Rect rc2 = new Rect();
                // rc2 is the visible part of the vertical scroll view; when the selected cell
                // reaches past its bottom or right edge, the grid scrolls by one cell in that
                // direction.
                sv.getLocalVisibleRect(rc2);

                Rect rc = GetRectangleCase(pointeur_case_x, pointeur_case_y);

                if (rc2.bottom < rc.bottom) {
                    ScrollGrille(scroll_grille_X, scroll_grille_Y + hauteur_cases);
                }
                if (rc2.right < rc.right) {
                    ScrollGrille(scroll_grille_X + largeur_cases, scroll_grille_Y);
                }
                // --------------------------------------------------------------------------

            }
        }
    }

    /**
     * Solved when the row-major string of the table equals the unshuffled order, e.g.
     * '1,1;2,1;1,2;2,2;' for 2 by 2. Preview always returns false, since its table holds that
     * order without it being the player's. On success it locks, stores 'terminee' and returns
     * true.
     */
    private boolean DetectionGrilleFinie()
    {
        boolean bret = false;
        if(!affichage_appercu)
        {
            String str_gr = GetStringGrille();
            String solut = CreationChaineDeMelange(true);
            if (str_gr.contentEquals(solut)) {
                grille_verrouillee = true;// verrouillage
                status_grille = "terminee";
                EcritureFichier("status_" + ref_grille + ".txt", status_grille);
                bret = true;
            }
        }
        return bret;
    }

    /**
     * Moves the pointer back one cell in the current mode when that cell is a letter cell; the
     * guard needs both coordinates above 1, so nothing moves from the first row or first column,
     * even along the other axis.
     */
    private void OnToucheClavierPrecedent()
    {
        if (pointeur_case_x > 1 && pointeur_case_y > 1 )
        {
            if (deplac_pointeur_clavier == "colonne")
            {
                if(IsCaseLettre(pointeur_case_x,pointeur_case_y -1 ))
                {
                    pointeur_case_y--;OnPaint();
                }
            }

            if (deplac_pointeur_clavier == "ligne")
            {
                if(IsCaseLettre(pointeur_case_x - 1,pointeur_case_y))
                {
                    pointeur_case_x--;OnPaint();
                }
            }
        }
    }

    /**
     * Opens the options screen, the same as the menu entry.
     */
    private void OnOptions()
    {
        Intent intent1 = new Intent(this, Options.class);
        startActivity(intent1);
    }

    /**
     * Moves forward one cell in column or line mode when the target is a letter cell inside the
     * grid; 'lettre' mode stays put.
     */
    private void OnToucheClavierSuivant()
    {
        if (pointeur_case_x > 0 && pointeur_case_y > 0 )
        {
            if (deplac_pointeur_clavier == "colonne")
            {
                if(IsCaseLettre(pointeur_case_x,pointeur_case_y + 1 ))
                {
                    pointeur_case_y++;OnPaint();
                }
            }

            if (deplac_pointeur_clavier == "ligne")
            {
                if(IsCaseLettre(pointeur_case_x + 1,pointeur_case_y))
                {
                    pointeur_case_x++;OnPaint();
                }
            }
        }
    }

    /**
     * Turns key position L1 to L26 into a letter for the current layout, e.g. L11 is 'Q' in
     * azerty, 'A' in qwerty and 'K' in abcdef; any other key name, or any key under an unknown
     * layout, comes back unchanged.
     */
    private String DecodageToucheClavier(String touche)
    {
        if(type_clavier.contentEquals("azerty")) {
            if (touche == "L1") {touche = "A";return touche;}
            if (touche == "L2") {touche = "Z";return touche;}
            if (touche == "L3") {touche = "E";return touche;}
            if (touche == "L4") {touche = "R";return touche;}
            if (touche == "L5") {touche = "T";return touche;}
            if (touche == "L6") {touche = "Y";return touche;}
            if (touche == "L7") {touche = "U";return touche;}
            if (touche == "L8") {touche = "I";return touche;}
            if (touche == "L9") {touche = "O";return touche;}
            if (touche == "L10") {touche = "P";return touche;}
            if (touche == "L11") {touche = "Q";return touche;}
            if (touche == "L12") {touche = "S";return touche;}
            if (touche == "L13") {touche = "D";return touche;}
            if (touche == "L14") {touche = "F";return touche;}
            if (touche == "L15") {touche = "G";return touche;}
            if (touche == "L16") {touche = "H";return touche;}
            if (touche == "L17") {touche = "J";return touche;}
            if (touche == "L18") {touche = "K";return touche;}
            if (touche == "L19") {touche = "L";return touche;}
            if (touche == "L20") {touche = "M";return touche;}
            if (touche == "L21") {touche = "W";return touche;}
            if (touche == "L22") {touche = "X";return touche;}
            if (touche == "L23") {touche = "C";return touche;}
            if (touche == "L24") {touche = "V";return touche;}
            if (touche == "L25") {touche = "B";return touche;}
            if (touche == "L26") {touche = "N";return touche;}
        }
        if(type_clavier.contentEquals("qwerty")) {
            if (touche == "L1") {touche = "Q";return touche;}
            if (touche == "L2") {touche = "W";return touche;}
            if (touche == "L3") {touche = "E";return touche;}
            if (touche == "L4") {touche = "R";return touche;}
            if (touche == "L5") {touche = "T";return touche;}
            if (touche == "L6") {touche = "Y";return touche;}
            if (touche == "L7") {touche = "U";return touche;}
            if (touche == "L8") {touche = "I";return touche;}
            if (touche == "L9") {touche = "O";return touche;}
            if (touche == "L10") {touche = "P";return touche;}
            if (touche == "L11") {touche = "A";return touche;}
            if (touche == "L12") {touche = "S";return touche;}
            if (touche == "L13") {touche = "D";return touche;}
            if (touche == "L14") {touche = "F";return touche;}
            if (touche == "L15") {touche = "G";return touche;}
            if (touche == "L16") {touche = "H";return touche;}
            if (touche == "L17") {touche = "J";return touche;}
            if (touche == "L18") {touche = "K";return touche;}
            if (touche == "L19") {touche = "L";return touche;}
            if (touche == "L20") {touche = "Z";return touche;}
            if (touche == "L21") {touche = "X";return touche;}
            if (touche == "L22") {touche = "C";return touche;}
            if (touche == "L23") {touche = "V";return touche;}
            if (touche == "L24") {touche = "B";return touche;}
            if (touche == "L25") {touche = "N";return touche;}
            if (touche == "L26") {touche = "M";return touche;}
        }
        // This branch uses else-if instead of early returns, with the same result.
        if(type_clavier.contentEquals("abcdef")) {
            if (touche == "L1") {touche = "A";}
            else if (touche == "L2") {touche = "B";}
            else if (touche == "L3") {touche = "C";}
            else if (touche == "L4") {touche = "D";}
            else if (touche == "L5") {touche = "E";}
            else if (touche == "L6") {touche = "F";}
            else if (touche == "L7") {touche = "G";}
            else if (touche == "L8") {touche = "H";}
            else if (touche == "L9") {touche = "I";}
            else if (touche == "L10") {touche = "J";}
            else if (touche == "L11") {touche = "K";}
            else if (touche == "L12") {touche = "L";}
            else if (touche == "L13") {touche = "M";}
            else if (touche == "L14") {touche = "N";}
            else if (touche == "L15") {touche = "O";}
            else if (touche == "L16") {touche = "P";}
            else if (touche == "L17") {touche = "Q";}
            else if (touche == "L18") {touche = "R";}
            else if (touche == "L19") {touche = "S";}
            else if (touche == "L20") {touche = "T";}
            else if (touche == "L21") {touche = "U";}
            else if (touche == "L22") {touche = "V";}
            else if (touche == "L23") {touche = "W";}
            else if (touche == "L24") {touche = "X";}
            else if (touche == "L25") {touche = "Y";}
            else if (touche == "L26") {touche = "Z";}
        }
        return touche;
    }

    private void OnScrollGrille()
    {
    }

    /**
     * Redraws the whole puzzle into a new bitmap: sizes it from the screen and zoom, fills the
     * background, draws the empty grid to fix cell sizes, loads the saved arrangement or the
     * solved order, copies each tile, overlays the highlight and grid lines, applies any pending
     * scroll and shows the result.
     */
    private void DessinMainImageView()
    {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        largeur_ecran =  metrics.widthPixels;
        hauteur_ecran =  metrics.heightPixels;

        // Orientation is derived from the current screen size on every draw.
        if (largeur_ecran > hauteur_ecran) {orientation = "hor";} else {orientation = "vert";}

        if(orientation.contentEquals("vert"))
        {
            // Portrait: bitmap width is pc_zoom percent of the screen and height keeps the cell
            // ratio, e.g. 1080 wide, 100 percent, 5 columns and 6 rows give 1080 by 1296; at 200
            // percent it is 2160 by 2592.
            MainImageView_width = Pourcent(pc_zoom, largeur_ecran);
            MainImageView_height = MainImageView_width;

            MainImageView_height *= nb_lignes;
            MainImageView_height /= nb_colonnes;
        }

        if(orientation.contentEquals("hor"))
        {
            // Landscape: the bitmap always has the screen width, whatever the zoom, e.g. 1920 by
            // 2304 for 5 by 6.
            MainImageView_width = Pourcent(100, largeur_ecran);
            MainImageView_height = MainImageView_width;

            MainImageView_height *= nb_lignes;
            MainImageView_height /= nb_colonnes;
        }

        // ARGB_8888 takes 4 bytes per pixel, so the 2160 by 2592 case above needs about 22 MB.
        Bitmap bitmap = Bitmap.createBitmap(MainImageView_width, MainImageView_height, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);

        DessinFond(canvas);

        // In landscape the grid spans half the bitmap at 100 percent and all of it at 200,
        // centred; e.g. 1920 wide at 100 gives width 960, left 480 and height 960 / 5 * 6 = 1152.
        if(largeur_ecran > hauteur_ecran)
        {
            grille_width = Pourcent(Pourcent(pc_zoom, 50), MainImageView_width);
            grille_height = Pourcent(Pourcent(pc_zoom, 50), MainImageView_width) / nb_colonnes * nb_lignes;
            grille_left = (MainImageView_width - grille_width) /2;
        }
        else
        {
            // In portrait the grid fills the bitmap width from x = 0, so zoom acts through the
            // bitmap width.
            grille_width = Pourcent(100, MainImageView_width);
            grille_height = Pourcent(100, MainImageView_width) / nb_colonnes * nb_lignes;
            grille_left = 0;
        }

        int largeur_de_la_grille = grille_width;
        int hauteur_de_la_grille = grille_height;

        // This first pass fills every cell with the letter background and, as a side effect, sets
        // grille_* and the cell size that every later step uses.
        DessinGrilleVide("fleche",grille_left, grille_top, nb_colonnes, nb_lignes,largeur_de_la_grille,hauteur_de_la_grille,5,Color.parseColor(couleur_trait_grille_et_fleche),255,Color.parseColor(couleur_fond_case_lettres),255,canvas);

        // A forbidden preview is forced off here, so the table then comes from the saved file; in
        // preview it holds the solved order from CreationChaineDeMelange(true).
        if(affichage_appercu_interdit){affichage_appercu = false;}
        if(affichage_appercu == false){LectureGrilleUtilisateur();}else{puzzle_client = CreationChaineDeMelange(true);ChargementGrillePuzzle(puzzle_client);}

        // Loops over destination cells, 1-based; each draws the source tile named in
        // table_puzzle_client, e.g. '3,2' at [0][0] puts tile column 3 row 2 in the top-left cell,
        // and an empty entry resolves to tile 1,1.
        for (int di = 1; di < nb_colonnes +1; di++) {
            for (int dj = 1; dj < nb_lignes + 1; dj++) {
                DessinMorceauBitMapPuzzle(GetColoneFromIndex(table_puzzle_client[di-1][dj-1]), GetLigneFromIndex(table_puzzle_client[di-1][dj-1]),di, dj, 255, canvas);
            }
        }

        Rect point = new Rect();
        // Rectangle of the selected cell; with no selection it is computed for cell 0,0 but not
        // drawn.
        point = GetRectangleCase(pointeur_case_x, pointeur_case_y);

        // The highlight is translucent, alpha 72 of 255, so the tile under it stays visible.
        if(pointeur_case_y > 0 && pointeur_case_y > 0 && stade_avancement.contentEquals("mot_cache") == false) {DessinRect(point.left, point.top, point.right, point.bottom, Color.parseColor(couleur_pointeur_case), 72, canvas);}

        // LES CERCLES DE MOTS CACHE
        if (stade_avancement.contentEquals("mot_cache")) {
            // listecasesmotcache lists cells as 'c-r' or 'c,r' separated by '|' or ';'; entries
            // without exactly two parts are skipped, and each circle's radius is a third of a cell
            // width.
            String[] tableau = listecasesmotcache.replace("|",";").split(";");
            for (int i = 0; i < tableau.length; i++) {tableau[i] = tableau[i].replace("-",",");}
            for (int i = 0; i < tableau.length; i++) {
                String [] pointou = tableau[i].split(",");
                if(pointou.length == 2) {
                    int x1 = Integer.parseInt(pointou[0]);
                    int y1 = Integer.parseInt(pointou[1]);
                    Rect caso = new Rect();
                    caso = GetRectangleCase(x1,y1);
                    DessinRond(caso.left, caso.top, caso.right,caso.bottom,point.width() / 3,Color.parseColor(couleur_pointeur_case),255,canvas);
                }
            }
        }

        // Trace grille
        DessinGrilleVide("fleche",grille_left,grille_top,nb_colonnes,nb_lignes,largeur_de_la_grille,hauteur_de_la_grille,epaisseur_trait_grille,Color.parseColor(couleur_trait_grille_et_fleche),255,Color.YELLOW,0,canvas);

        // Scroll
        if (scroll_grille_Y_To >= 0) {sv.scrollTo(0, scroll_grille_Y_To);scroll_grille_Y = scroll_grille_Y_To;scroll_grille_Y_To = -1;OnScrollGrille();}
        // Pending targets from ScrollGrille are applied once and reset to -1: the vertical view
        // scrolls in Y and the horizontal one in X.
        if (scroll_grille_X_To >= 0) {sv2.scrollTo(scroll_grille_X_To, 0);scroll_grille_X = scroll_grille_X_To;scroll_grille_X_To = -1;OnScrollGrille();}

        // Each call replaces the displayed bitmap with the new one.
        mainImageView.setImageBitmap(bitmap);
    }

    /**
     * Draws one coloured bar per entry of traits_grille_client, entries being 'x1-y1-x2-y2'
     * separated by ';'; entries without four parts are skipped, while a non-numeric part makes
     * Integer.parseInt throw.
     */
    private void DessinTraitsGrille(Canvas canvas) {
        // traits_grille
        String tableauStr = traits_grille_client;
        String[] tableauTrait = tableauStr.split(";");
        for (int i = 0; i < tableauTrait.length; i++) {tableauTrait[i] = tableauTrait[i].replace("-", ",");}

        for (int i = 0; i < tableauTrait.length; i++) {

            String[] trait = tableauTrait[i].split(",");

            if (trait.length == 4) {
                int x1 = Integer.parseInt(trait[0]);
                int y1 = Integer.parseInt(trait[1]);
                int x2 = Integer.parseInt(trait[2]);
                int y2 = Integer.parseInt(trait[3]);

                // Trace le trait
                    DessinBarreSurGrille(x1, y1, x2, y2,canvas);
            }
        }
    }

    /**
     * Draws a bar from the centre of one cell to the centre of another, a third of a cell thick
     * with round ends; e.g. with grille_left 0 and cells 192 wide, column 2's centre is at x = 192
     * + 96 = 288.
     */
    private void DessinBarreSurGrille(int colone_depart,int ligne_depart, int colone_arrivee, int ligne_arrivee, Canvas canvas )
    {
        Paint paint = new Paint();
        paint.setColor(GetColorTrait(colone_depart, ligne_depart, colone_arrivee, ligne_arrivee));
        paint.setStrokeWidth(largeur_cases / 3);
        paint.setStrokeCap(Paint.Cap.ROUND);

        float departx = 0;
        float departy = 0;
        float arriveex = 0;
        float arriveey = 0;

        departx += grille_left + ((colone_depart-1) * largeur_cases) + (largeur_cases / 2);
        departy += grille_top + ((ligne_depart-1) * hauteur_cases) + (hauteur_cases / 2);
        arriveex += grille_left + ((colone_arrivee-1) * largeur_cases) + (largeur_cases / 2);
        arriveey += grille_top + ((ligne_arrivee-1) * hauteur_cases) + (hauteur_cases / 2);

        canvas.drawLine(departx, departy, arriveex, arriveey, paint);
    }

    /**
     * Picks a colour by direction with alpha 100: same row is horizontal, same column vertical,
     * otherwise diagonal, then split by up or down and left or right. A bar from a cell to itself
     * counts as horizontal and, since its end is not to the right, gets the second horizontal
     * colour.
     */
    private int GetColorTrait(int colone_depart,int ligne_depart, int colone_arrivee, int ligne_arrivee)
    {
        // Détermine la couleur du trait
        int alpha = 100;
        if (ligne_arrivee == ligne_depart) // sens horizontal
        {
            if (colone_arrivee > colone_depart) {return Color.argb(alpha,255, 0, 0);} // rouge / droite
            else {return Color.argb(alpha,255, 191, 0);} // orange / gauche

        }
        // --------------------------------------------------
        if (colone_arrivee == colone_depart) // sens vertical
        {
            if (ligne_arrivee > ligne_depart) {return Color.argb(alpha,128, 255, 0);} // vert / bas
            else {return Color.argb(alpha,0, 255, 64);} // vert / haut
        }
        // --------------------------------------------------
        if (ligne_arrivee != ligne_depart && colone_arrivee != colone_depart) // diagonale
        {
            if (ligne_arrivee > ligne_depart) // vers le bas
            {
                if (colone_arrivee > colone_depart) {return Color.argb(alpha,0, 255, 255);} // Turquoise / bas-droite
                else {return Color.argb(alpha,0, 64, 255);} // bleu / bas-gauche
            }
            else // vers le haut
            {
                if (colone_arrivee > colone_depart) {return Color.argb(alpha,128, 0, 255);} // violet / haut-droite
                else {return Color.argb(alpha,255, 0, 191);} // rose / haut-gauche
            }
        }
        else
        {
            return Color.argb(alpha ,192, 192, 192);// gris
        }
    }


    /**
     * Converts the illustration's placement from cell units to pixels relative to the grid, e.g.
     * pos_x 2 with 192-pixel cells gives 192; a missing value becomes 0, which lands one cell
     * before the grid. Drawn only outside the enlarged definition view.
     */
    public void Illustration(Canvas canvas){
        int posleft= (ConvertStringToInt(illustration_pos_x) - 1) * largeur_cases;
        int postop= (ConvertStringToInt(illustration_pos_y) - 1) * hauteur_cases;
        int width= ConvertStringToInt(illustration_width) * largeur_cases;
        int height= ConvertStringToInt(illustration_height) * hauteur_cases;
        if(mode_affichage_case_def == false){DessinBitmapIllustration(posleft,postop,width,height,255,canvas);}
    }
    /**
     * Parses a decimal integer and returns 0 for empty, null, non-numeric or out-of-range text,
     * since Integer.parseInt throws NumberFormatException in each of those cases.
     */
    public int ConvertStringToInt(String str) {
        int myNum = 0;
        try {myNum = Integer.parseInt(str);} catch( NumberFormatException nfe) {}
        return myNum;
    }

    /**
     * False for every cell, so OnClickCaseDefinition always goes on to enlarge.
     */
    public boolean IsCaseIllustree(int num_colonne, int num_ligne){return false;}



    /**
     * Fills a triangle with a base of twice taille through x,y and its tip taille away, pointing
     * right for 'D' or down for 'B'; any other value leaves all three points at 0,0, so nothing
     * visible is drawn. The orientation parameter hides the field of the same name.
     */
    public void DessinTriangleFleche(int x,int y, int taille, String orientation, int couleur, int alpha, Canvas canvas)
    {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeWidth(2);
        paint.setColor(couleur);
        paint.setAlpha(alpha);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setAntiAlias(true);

        Point  point1_draw = new Point();
        Point  point2_draw = new Point();
        Point  point3_draw = new Point();

        if(orientation.contentEquals("D")) // droite
        {
            point1_draw.set(x, y - taille);
            point2_draw.set(x + taille, y);
            point3_draw.set(x, y + taille);
        }

        if(orientation.contentEquals("B")) // bas
        {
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
     * Returns an empty string for every cell.
     */
    public String GetStringBrutDefinition(int num_colonne, int num_ligne){return "";}

    /**
     * Spreads the characters of fond_grille, with '|' removed, row by row over
     * table_fond_grille[col][row], wrapping after nb_colonnes; e.g. 5 columns and 'ABCDE|FG' give
     * row 0 A to E and row 1 F, G. The text must fit the 100 by 100 table or the index throws.
     */
    public void ChargementTableFond()
    {
        String tmp_fond_grille = fond_grille.replace("|","");
        int point_colonne = 0;
        int point_ligne = 0;

        for (int i = 0; i < tmp_fond_grille.length(); i++) {
            String tmp = "";
            tmp += tmp_fond_grille.charAt(i);
            table_fond_grille[point_colonne][point_ligne] = tmp;
            point_colonne ++;
            if(point_colonne > nb_colonnes -1){point_colonne = 0;point_ligne++;}
        }
    }

    /**
     * Saves the table as the current arrangement when it differs from the file, writes the status
     * alongside and pushes the old content onto the history; the bip plays even when nothing
     * changed. Skipped entirely in preview, so this method never stores the solved preview as the
     * player's state.
     */
    private void EnregistrementGrilleUtilisateur()
    {
        if(!affichage_appercu)
        {
            boolean modification = false;

            String grille_utilisateur = GetStringGrille();
            String ancienne_version_grille = LectureFichier("puzzle_" + ref_grille + ".txt");

            if (!grille_utilisateur.contentEquals(ancienne_version_grille))
            {
                EcritureFichier("puzzle_" + ref_grille + ".txt", grille_utilisateur);
                EcritureFichier("status_" + ref_grille  + ".txt",status_grille);
                modification = true;
            }
            // The history grows only after a real change, so repeated saves of one state do not
            // fill it.
            if(modification){GestionHistorique(ancienne_version_grille);}
            playSound(R.raw.bip);
        }
    }

    /**
     * Serialises the table row by row, each entry followed by ';', e.g. an unshuffled 2 by 2 table
     * gives '1,1;2,1;1,2;2,2;'; this is the text stored in the file and compared with the
     * solution.
     */
    private String GetStringGrille()
    {
        String ret = "";
        for (int i = 0; i < nb_lignes; i++)
        {
            for (int j = 0; j < nb_colonnes; j++)
            {
                ret += table_puzzle_client[j][i];ret += ";";
            }
        }
        return ret;
    }

    /**
     * Fills the table row-major from a ';'-separated string, the inverse of GetStringGrille;
     * String.split drops the trailing empty part, extra entries spill onto further rows and
     * missing ones leave those cells with their earlier content.
     */
    private void ChargementGrillePuzzle(String str_puzzle)
    {
        String[] brut = str_puzzle.split(";");

        int point_colone = 0;
        int point_ligne = 0;
        for (int i = 0; i < brut.length; i++)
        {
            table_puzzle_client[point_colone][point_ligne] = brut[i];

            point_colone++;
            if(point_colone > nb_colonnes -1) {point_colone = 0; point_ligne ++;}
        }
    }

    /**
     * Loads the player's arrangement from puzzle_<ref>.txt after clearing the table; a missing or
     * empty file gets a new starting order, saved at once. Also reads the status, defaulting to
     * 'vide', and locks on 'terminee'.
     */
    private void LectureGrilleUtilisateur()
    {
        // Clearing first means cells beyond a short saved string read as empty, which draws tile
        // 1,1.
        for (int i = 0; i <100;i++ ){for (int j = 0; j <100;j++ ){table_puzzle_client[i][j] = "";}}

        puzzle_client = LectureFichier("puzzle_" + ref_grille + ".txt");

        if(puzzle_client.isEmpty())
        {
            puzzle_client = CreationChaineDeMelange(false);
            ChargementGrillePuzzle(puzzle_client);
            // The save here needs affichage_appercu false, which holds when DessinMainImageView or
            // ClearAll reaches this method.
            EnregistrementGrilleUtilisateur();
        }

        ChargementGrillePuzzle(puzzle_client);

        status_grille = LectureFichier("status_" + ref_grille + ".txt");
        if(status_grille.isEmpty()){status_grille = "vide";}
        // DessinMainImageView runs this on every draw outside preview, so a finished puzzle
        // repeats the locked message on each redraw.
        if(status_grille.contentEquals("terminee")){InfoBulle(getString(R.string.message_puzzle_verrouillee),true);grille_verrouillee =true;}
    }

    /**
     * Joins the value part of every code_grille entry, each followed by a space, e.g.
     * 'a=CHAT;b=CHIEN' gives 'CHAT CHIEN '; an entry without '=' is taken whole because indexOf
     * returns -1 and the start becomes 0.
     */
    private String GetListeMotsCachesGrille()
    {
        String ret = "";
        for (int i = 0; i < table_code_grille.length; i++)
        {
            int index1 = table_code_grille[i].indexOf("=") + 1;
            ret += table_code_grille[i].substring(index1, table_code_grille[i].length());
            ret += " ";
        }
        return ret;
    }

    // DESSIN ECRAN #######################################################################################
    private void DessinFond(Canvas canvas)
    {
        // Fills the whole bitmap with the screen background colour, which stays visible beside the
        // grid in landscape.
        Paint paint = new Paint();
        paint.setColor(Color.parseColor(couleur_fond_ecran));
        canvas.drawRect(0, 0, MainImageView_width, MainImageView_height, paint);
    }

    /**
     * Records the grid position and size in the shared fields, then draws nb_colonnes by nb_lignes
     * cells of largeur_grille / nb_colonnes by hauteur_grille / nb_lignes pixels; integer division
     * can leave a few pixels unused, e.g. 1000 / 6 = 166 per cell. The parameters hide the fields
     * of the same name.
     */
    private void DessinGrilleVide(String type ,int pos_x ,int pos_y,int nb_colonnes, int nb_lignes, int largeur_grille ,int hauteur_grille, int eppaisseur_trait, int couleur_trait ,int alpha_trait, int couleur_fond_cases ,int alpha_fond_case, Canvas canvas)
    {
        grille_top = pos_y;
        grille_left = pos_x;
        grille_width = largeur_grille;
        grille_height = hauteur_grille;

        for (int col = 0; col < nb_colonnes ; col++) {
            for (int lig = 0; lig < nb_lignes ; lig++) {
                DessinCaseVide(pos_x + (largeur_grille / nb_colonnes) * col, pos_y + (hauteur_grille / nb_lignes) * lig, largeur_grille / nb_colonnes, hauteur_grille / nb_lignes,eppaisseur_trait,couleur_trait,alpha_trait,couleur_fond_cases,alpha_fond_case,canvas);
            }
        }
    }

    /**
     * Draws one cell, background first and then its four edges. It also writes largeur_cases,
     * hauteur_cases and epaisseur_trait_grille, which the rest of the drawing and the hit test
     * rely on; the thickness actually drawn is the eppaisseur_trait argument.
     */
    private void DessinCaseVide(int pos_x ,int pos_y,int largeur_case, int hauteur_case, int eppaisseur_trait, int couleur_trait ,int alpha_trait, int couleur_fond_cases ,int alpha_fond_case, Canvas canvas)
    {
        hauteur_cases = hauteur_case;
        largeur_cases = largeur_case;
        // Epaisseur des traits (relative à la taille des cases)
        epaisseur_trait_grille = hauteur_cases / rapport_epaisseur_trait_grille;



        DessinRect(pos_x, pos_y, pos_x + largeur_case,pos_y + hauteur_case,couleur_fond_cases,alpha_fond_case,canvas);

        // Edges go clockwise from the top-left corner; neighbouring cells draw their shared edge
        // twice.
        DessinTraitSimple(pos_x, pos_y, pos_x + largeur_case,pos_y,eppaisseur_trait,couleur_trait,alpha_trait,canvas);
        DessinTraitSimple(pos_x + largeur_case, pos_y, pos_x + largeur_case,pos_y + hauteur_case,eppaisseur_trait,couleur_trait,alpha_trait, canvas);

        DessinTraitSimple(pos_x + largeur_case, pos_y + hauteur_case, pos_x,pos_y + hauteur_case,eppaisseur_trait,couleur_trait,alpha_trait, canvas);
        DessinTraitSimple(pos_x, pos_y + hauteur_case, pos_x,pos_y,eppaisseur_trait,couleur_trait,alpha_trait, canvas);
    }

    /**
     * Draws a letter centred in a 1-based cell at two thirds of the cell height, e.g. a 192-pixel
     * cell gives 128-pixel text and a baseline at the cell top + 128 + 32 - 16 = 144.
     */
    private void DessinLettreDansCase(String lettre, int _colonne, int _ligne, int couleur_lettre ,int alpha_lettre, Canvas canvas)
    {
        // Affiche une lettre dans une case
        int colonne = _colonne - 1;
        int ligne = _ligne - 1;

        int top_case = grille_top + (hauteur_cases * ligne);
        int left_case = grille_left + (largeur_cases * colonne);
        int taille_carac = ((hauteur_cases/3) *2);
        TextPaint textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(taille_carac);
        textPaint.setColor(couleur_lettre);
        textPaint.setAlpha(alpha_lettre);

        int width  = (int) textPaint.measureText(lettre);

        int left_lettre = left_case + ((largeur_cases - width) / 2);
        int top_lettre = top_case + taille_carac + ((hauteur_cases - taille_carac) /2);
        top_lettre = top_lettre - (taille_carac/8);// correction de positionnement

        canvas.drawText(lettre, left_lettre, top_lettre, textPaint);


    }

    /**
     * Overload taking the four edges; builds a Rect and delegates.
     */
    private void DessinTexteDansRectangle(String _text,int left ,int top ,int right ,int bottom, int nb_lignes_maxi ,int couleur_lettre ,int alpha_lettre, Canvas canvas, int reduction_taille_texte){
        Rect rec = new Rect();
        rec.top = top;
        rec.left = left;
        rec.right = right;
        rec.bottom= bottom;
        DessinTexteDansRectangle(_text,rec, nb_lignes_maxi,couleur_lettre,alpha_lettre,canvas,reduction_taille_texte);
    }

    /**
     * Word-wraps text inside a rectangle with each line centred, shrinking the font until it fits
     * nb_lignes_maxi lines or four reductions have been tried; short texts get leading blank lines
     * so they sit nearer the vertical middle.
     */
    private void DessinTexteDansRectangle(String _text,Rect _r, int nb_lignes_maxi ,int couleur_lettre ,int alpha_lettre, Canvas canvas, int reduction_taille_texte)
    {
        // Affiche un texte dans un rectangle
        Rect r = new Rect();
        r.left = _r.left;
        r.top = _r.top;
        r.right = _r.right;
        r.bottom = _r.bottom;

        // Margin and font size follow the reduction level: level 0 uses a 10 percent margin and
        // hauteur_cases / 6, level 1 8 percent and / 7, down to level 4 with 2 percent and / 10;
        // 192-pixel cells at level 0 give a 19-pixel margin and 32-pixel text.
        int pourcent_marge_interieure = 10 - reduction_taille_texte * 2;
        if(pourcent_marge_interieure < 1){pourcent_marge_interieure = 1;}
        r.left += Pourcent(pourcent_marge_interieure, largeur_cases);
        r.top += Pourcent(pourcent_marge_interieure, hauteur_cases);
        r.right -= Pourcent(pourcent_marge_interieure, largeur_cases);
        r.bottom -= Pourcent(pourcent_marge_interieure, hauteur_cases);

        int texte_size = ((hauteur_cases /(6+ reduction_taille_texte)));

        TextPaint textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(texte_size);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(couleur_lettre);
        textPaint.setAlpha(alpha_lettre);

        String text = _text + " \n";// ajout d'un mot factice en fin de la définition
        // Each step measures the last line before adding word i, so an overflowing word is moved
        // only when the next word arrives; the extra final piece gives the last real word that
        // chance.
        String[] tb_def = text.split(" ");
        int nb_mots = tb_def.length;

        String def = "";
        for (int i = 0; i < nb_mots; i++) {

            // récupére la derniere ligne de def
            String[] tb_temp = def.split("\n");
            int ligne = tb_temp.length;
            String derniere_ligne = tb_temp[tb_temp.length - 1];

            //Mesure l'occupation de la ligne
            TextPaint text_paint_temp = new TextPaint();
            text_paint_temp.setAntiAlias(true);
            text_paint_temp.setTextSize(texte_size);
            text_paint_temp.setTextAlign(Paint.Align.CENTER);
            int text_width = (int)text_paint_temp.measureText(derniere_ligne);

            // REGLE 1 : Si la ligne peut recevoir le mot
            if (text_width < r.width())
            {
                // Rule 1 compares the width without the new word, so a line may end wider than the
                // rectangle until the next step breaks it.
                def += " ";
                def += tb_def[i];
            }
            else// sinon remplace le dernier espace par \n
            {
                // Breaking replaces the last space in the text with a newline, moving the most
                // recent word onto a new line.
                int index = def.lastIndexOf(" ");

                def = ReplaceChartAtIndex(def, index, "\n");
                def += " ";
                def += tb_def[i];
            }
        }
        // Removes the space added before the first word.
        def = SupprimerChartAtIndex(def,0);

        int x = r.left;
        int y = r.top + ((int) textPaint.getTextSize() / 2);

        int nb_ligne = 0;
        for (String line: def.split("\n"))
        {nb_ligne++;}

        // Too many lines: start again from the original text at the next reduction level, drawn in
        // red; after level 4 the text is drawn even if it still overflows.
        if (nb_ligne > nb_lignes_maxi && reduction_taille_texte < 4)
        {
            DessinTexteDansRectangle(_text, _r, nb_lignes_maxi,Color.RED, alpha_lettre, canvas,reduction_taille_texte + 1);

        }
        else
        {
        // Corrige pour le centrage vertical du texte
            int nb_ligne_pour_pseudo_centarge_vertical = 0;
        for (String line: def.split("\n"))
        {nb_ligne_pour_pseudo_centarge_vertical++;}

        // Padding: with 3 allowed lines a single line gets one blank line above it; with 5, one,
        // two or three lines get three, two or one blank lines.
        if(nb_ligne_pour_pseudo_centarge_vertical == 1 && nb_lignes_maxi == 3){def = "\n" + def;}

        if(nb_ligne_pour_pseudo_centarge_vertical == 1 && nb_lignes_maxi == 5){def = "\n\n\n" + def;}
        if(nb_ligne_pour_pseudo_centarge_vertical == 2 && nb_lignes_maxi == 5){def = "\n\n" + def;}
        if(nb_ligne_pour_pseudo_centarge_vertical == 3 && nb_lignes_maxi == 5){def = "\n" + def;}
        // dessine le texte
            for (String line: def.split("\n"))
            {
                int i = (int)textPaint.measureText(line);
                // With Align.CENTER the x given to drawText is the line's centre, hence the
                // half-width offset.
                int decalage = r.width() / 2;
                canvas.drawText(line,x + decalage,y,textPaint);
                // Lines are spaced at 90 percent of the text size.
                y += Pourcent(90,(int) textPaint.getTextSize());
                nb_ligne++;
            }
        }
    }

    /**
     * Pixel rectangle of a 1-based cell from the current grid origin and cell size, e.g. cell 3,2
     * with origin 0,0 and 192-pixel cells spans x 384 to 576 and y 192 to 384; a column or row of
     * 0 gives a rectangle one cell before the grid.
     */
    private Rect GetRectangleCase(int _colonne, int _ligne)
    {
        // Rectangle occupé par une case
        int colonne = _colonne - 1;
        int ligne = _ligne - 1;

        int top_case = grille_top + (hauteur_cases * ligne);
        int left_case = grille_left + (largeur_cases * colonne);

        Rect rc = new Rect();
        rc.top = top_case ;
        rc.left = left_case;
        rc.bottom = hauteur_cases + top_case;
        rc.right = largeur_cases + left_case;

        return rc;
    }

    /**
     * Fills a rectangle; the alpha argument replaces the colour's own alpha.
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
     * Fills a circle of the given radius centred on the rectangle, the centre found by integer
     * division.
     */
    private void DessinRond(int left, int top, int right, int bottom, int rayon, int couleur, int alpha, Canvas canvas) {
        Paint paint = new Paint();
        paint.setColor(couleur);
        paint.setAlpha(alpha);
        float fLeft = left;
        float fTop = top;
        float fRight = right;
        float fBottom = bottom;
        canvas.drawCircle((left + right) / 2, (top + bottom) / 2, rayon, paint);
    }

    /**
     * Square caps extend each edge by half the thickness, so the corners of a cell close.
     */
    private void DessinTraitSimple(int departx,int departy, int finx,int finy,int epaisseur,int couleur_trait ,int alpha_trait, Canvas canvas)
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

        canvas.drawLine(fl_departx, fl_departy, fl_finx, fl_finy, paint);
    }

    /**
     * Anti-aliased line with round caps between two pixel points.
     */
    private void DessinTraiSurGrille(int _departx,int _departy, int _finx,int _finy,int epaisseur,int couleur ,int alpha, Canvas canvas)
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
     * Draws the cached illustration scaled to width by height at pos_x, pos_y relative to the
     * grid; when the file is missing or cannot be used the 'wait' drawable is drawn there instead.
     * decodeFile returns null for an unreadable file, so the resize then throws and lands in the
     * fallback.
     */
    private void DessinBitmapIllustration(int pos_x, int pos_y,int width, int height, int alpha, Canvas canvas)
    {
        // Paint
        Paint paint = new Paint();
        paint.setAlpha(alpha);

        File dir = getDir("fichiers_utilisateur", Context.MODE_PRIVATE);
        File filetest= new File(dir.getAbsolutePath() + File.separator + "puzzle_document_illustration_" + ref_grille + ".tmp");
        if(filetest.exists())
        {
            try {
                Bitmap bitmapfond = BitmapFactory.decodeFile(dir.getAbsolutePath() + File.separator + "puzzle_document_illustration_" + ref_grille + ".tmp");
                // getResizedBitmap recycles its input, so only the returned bitmap may be drawn.
                bitmapfond = getResizedBitmap(bitmapfond, width, height);
                canvas.drawBitmap(bitmapfond, grille_left + pos_x, grille_top + pos_y, paint);
            }
            catch(Exception ex)
            {
                try {
                    Bitmap bitmapfond = BitmapFactory.decodeResource(getResources(), R.drawable.wait);
                    bitmapfond = getResizedBitmap(bitmapfond, width, height);
                    canvas.drawBitmap(bitmapfond, grille_left + pos_x, grille_top + pos_y, paint);
                }
                catch(Exception ex2){}

            }
        }
        else
        {
            try {
                Bitmap bitmapfond = BitmapFactory.decodeResource(getResources(), R.drawable.wait);
                bitmapfond = getResizedBitmap(bitmapfond, width, height);
                canvas.drawBitmap(bitmapfond, grille_left + pos_x, grille_top + pos_y, paint);
            }
            catch(Exception ex){}
        }

    }

    /**
     * Builds an arrangement string. With clair it is the solved row-major order, e.g.
     * '1,1;2,1;1,2;2,2;' for 2 by 2. Without it, a non-empty depart_impose from the grid is used
     * with '|' turned into ';'; otherwise the solved list is shuffled.
     */
    private String CreationChaineDeMelange(boolean clair)
    {
        String ret = "";

        // Vérifie la présence d'un départ imposé
        String depart_impose = LectureValeurGrille("depart_impose");
        if(!depart_impose.isEmpty() && clair == false )// Si départ imposé
        {
            // The imposed start is used as given, so its entries and count must match the grid.
            depart_impose = depart_impose.replace("|",";");
            ret = depart_impose;
        }
        else
        {
            String[] ar = new String[nb_colonnes * nb_lignes];

            int i,j;
            int point = 0;
            for (i = 0; i < nb_lignes; i++) {for (j = 0; j < nb_colonnes; j++) {ar[point] = String.valueOf(j  +1) + "," + String.valueOf(i  +1);point++;}}

            if(!clair)
            {
                // mélange aléatoire des cases
                Random rnd = new Random();
                // Fisher-Yates shuffle: each position from the end swaps with a random one at or
                // before it, giving every order equal odds, the solved order included.
                for (i = ar.length - 1; i > 0; i--)
                {	int index = rnd.nextInt(i + 1);
                    String temp = ar[index];
                    ar[index] = ar[i];
                    ar[i] = temp;}
            }
            // Every entry is followed by ';', matching GetStringGrille so the two can be compared
            // as text.
            for (i = 0; i < ar.length; i++){ret += ar[i] + ";";}
        }
       return ret;
    }

    /**
     * Returns the row part of 'col,row', e.g. '3,2' gives 2; text without exactly one comma, or
     * with an empty column part, gives 1, and a non-numeric row gives 0.
     */
    private int GetLigneFromIndex(String strindex)
    {
        String[] tbindex = strindex.split(",");
        int ret = 1;if(tbindex.length  == 2)
        {if (tbindex[0].isEmpty() == false){ret = ConvertStringToInt(tbindex[1]);}}
        return ret;
    }

    /**
     * Returns the column part of 'col,row' with the same fallbacks: 1 for a malformed entry, 0 for
     * a non-numeric column.
     */
    private int GetColoneFromIndex(String strindex)
    {
        String[] tbindex = strindex.split(",");
        int ret = 1;if(tbindex.length == 2)
        {if (tbindex[0].isEmpty() == false){ret = ConvertStringToInt(tbindex[0]);}}
        return ret;
    }

    /**
     * Copies one tile of the illustration into a destination cell: the source is the tile's cell
     * in the image scaled to the whole grid, the destination is the cell on the canvas. Nothing is
     * drawn while the illustration file is absent, so the cell keeps the background from the first
     * grid pass.
     */
    private void DessinMorceauBitMapPuzzle(int _colone_origine, int _ligne_origine, int _colonne_destination, int _ligne_destivation, int alpha, Canvas canvas)
    {
        int colone_origine = _colone_origine - 1;
        int ligne_origine = _ligne_origine - 1;
        int colonne_destination = _colonne_destination - 1;
        int ligne_destivation = _ligne_destivation - 1;


        // Paint
        Paint paint = new Paint();
        paint.setAlpha(alpha);

        File dir = getDir("fichiers_utilisateur", Context.MODE_PRIVATE);
        File filetest= new File(dir.getAbsolutePath() + File.separator + "puzzle_document_illustration_" + ref_grille + ".tmp");
        if(filetest.exists()) {
            try {
                // The scaled image is built once and cached in bitmapfond, sized to the grid but
                // kept one pixel inside the canvas; it is reused until bitmapfond_cree is cleared
                // by a zoom change.
                if(bitmapfond_cree == false) {
                    bitmapfond = BitmapFactory.decodeFile(dir.getAbsolutePath() + File.separator + "puzzle_document_illustration_" + ref_grille + ".tmp");

                    int largeur_bitmapfond = largeur_cases * nb_colonnes;
                    if (largeur_bitmapfond > canvas.getWidth() - 1) {largeur_bitmapfond = canvas.getWidth() - 1;}
                    int hauteur_bitmapfond = hauteur_cases * nb_lignes;
                    if (hauteur_bitmapfond > canvas.getHeight() - 1) {hauteur_bitmapfond = canvas.getHeight() - 1;}

                    bitmapfond = getResizedBitmap(bitmapfond, largeur_bitmapfond, hauteur_bitmapfond);
                    bitmapfond_cree = true;
                }

                Rect source = new Rect();
                Rect dest = new Rect();

                // e.g. tile 3,2 with 192-pixel cells reads x 384 to 576 and y 192 to 384 from the
                // scaled image.
                source.left = (largeur_cases * colone_origine);
                source.top = (hauteur_cases * ligne_origine);
                source.right = source.left + largeur_cases;
                source.bottom = source.top + hauteur_cases;

                dest.left = (largeur_cases * colonne_destination) + grille_left;
                dest.top = (hauteur_cases * ligne_destivation) + grille_top;

                dest.right = dest.left + largeur_cases;
                dest.bottom = dest.top + hauteur_cases;

                // Clipping
                if (source.top < 0) {source.top = 0;}
                // Both rectangles are clamped to stay inside their bitmaps, with the far edges one
                // pixel in.
                if (source.left < 0) {source.left = 0;}
                if (source.bottom > bitmapfond.getHeight() - 1) {source.bottom = bitmapfond.getHeight() - 1;}
                if (source.right > bitmapfond.getWidth() - 1) {source.right = bitmapfond.getWidth() - 1;}

                if (dest.top < 0) {dest.top = 0;}
                if (dest.left < 0) {dest.left = 0;}
                if (dest.bottom > canvas.getHeight() - 1) {dest.bottom = canvas.getHeight() - 1;}
                if (dest.right > canvas.getWidth() - 1) {dest.right = canvas.getWidth() - 1;}

                // drawBitmap with two rectangles scales the source onto the destination; here both
                // are one cell in size.
                canvas.drawBitmap(bitmapfond, source, dest, paint);

            }
            catch(Exception ex)
            {
                // On any failure the 'empty' drawable is scaled to the grid and its tile drawn
                // without caching, so the next draw tries the file again.
                try {
                    Bitmap bitmapfond = BitmapFactory.decodeResource(getResources(), R.drawable.empty);
                    bitmapfond = getResizedBitmap(bitmapfond, largeur_cases * nb_colonnes, hauteur_cases * nb_lignes);

                    Rect source = new Rect();
                    Rect dest = new Rect();

                    source.left = (largeur_cases * colone_origine);
                    source.top = (hauteur_cases * ligne_origine);
                    source.right = source.left + largeur_cases;
                    source.bottom = source.top + hauteur_cases;

                    dest.left = (largeur_cases * colonne_destination) + grille_left;
                    dest.top = (hauteur_cases * ligne_destivation) + grille_top;

                    dest.right = dest.left + largeur_cases;
                    dest.bottom = dest.top + hauteur_cases;

                    canvas.drawBitmap(bitmapfond, source, dest, paint);
                } catch (Exception ex2) {}
            }
        }
    }

    /**
     * Scales a bitmap to the given size through a matrix and recycles the source, so callers must
     * use only the returned bitmap. A square target is made one pixel shorter, e.g. 960 by 960
     * becomes 960 by 959; 800 by 600 to 960 by 1152 scales by 1.2 and 1.92.
     */
    public Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) {

        // Vérifie la superficie de l'écran
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int w_ecran =  metrics.widthPixels; int h_ecran =  metrics.heightPixels;
        int screenArea = w_ecran * h_ecran;
        int targetArea = newWidth * newHeight;

        // hauteur réduite d'un pixel pour une cible carrée
        int adjustedHeight = newHeight;
        if (newHeight == newWidth){adjustedHeight -= 1;}

        int width = bm.getWidth();int height = bm.getHeight();

        float flnewWidth = newWidth;float flnewHeight = adjustedHeight;float flwidth = width;float flheight = height;

        float scaleWidth = flnewWidth / flwidth;
        float scaleHeight = flnewHeight / flheight;

        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
        // After recycle the input bitmap can no longer be drawn.
        bm.recycle();
        return resizedBitmap;
    }

    /**
     * Turns a tap into a 1-based cell: the offset from the grid origin divided by the cell size
     * gives v, and Math.round(v + 0.5) equals floor(v) + 1, e.g. x = 500 with 192-pixel cells
     * gives 2.6 and column 3. A tap outside the grid in any direction gives 0,0, which cancels a
     * pending swap.
     */
    private void OnClickmainImageView(View v, MotionEvent event){

        float x_fond = event.getX();
        float y_fond = event.getY();
        float x_grille = x_fond - grille_left;
        float y_grille = y_fond - grille_top;

        float num_colonne = x_grille / largeur_cases;
        float num_ligne = y_grille / hauteur_cases;
        int int_num_colonne = (int) Math.round(num_colonne + 0.5);
        int int_num_ligne = (int) Math.round(num_ligne + 0.5);

        if (int_num_colonne < 1){int_num_colonne = 0;int_num_ligne = 0;}
        if (int_num_ligne < 1){int_num_colonne = 0;int_num_ligne = 0;}

        if (int_num_colonne > nb_colonnes){int_num_colonne = 0;int_num_ligne = 0;}
        if (int_num_ligne > nb_lignes){int_num_colonne = 0;int_num_ligne = 0;}

        // Every tap is handled as a tap on a letter cell.
        OnClickCaseLettre(int_num_colonne, int_num_ligne);

    }

    /**
     * True for an in-range cell whose solution reads '#'; LectureCaseGrilleSolution returns an
     * empty string, so this is false for every cell.
     */
    public boolean IsCaseDefinition(int colonne, int ligne)
    {
        return (colonne > 0 && ligne > 0 && colonne <= nb_colonnes && ligne <= nb_lignes && LectureCaseGrilleSolution(colonne,ligne).contentEquals("#"));
    }

    /**
     * True for any cell inside the grid whose solution is not '#', which with the empty solution
     * lookup means every in-range cell; keyboard movement relies on it as a bounds test.
     */
    public boolean IsCaseLettre(int colonne, int ligne)
    {
        return (colonne > 0 && ligne > 0 && colonne <= nb_colonnes && ligne <= nb_lignes &&LectureCaseGrilleSolution(colonne,ligne).contentEquals("#") == false);
    }

    /**
     * Toggles an enlarged view of a clicked cell. On entry it saves the grid size and line
     * thickness, multiplies them by the factor, redraws, shifts the grid origin so the cell sits
     * top-left and scrolls to 0,0. On the next call, or when timer 2 fires, the saved values come
     * back and the placeholders are reset.
     */
    public void OnClickCaseDefinition(int colonne, int ligne)
    {

        if(IsCaseIllustree(colonne, ligne) == false)
        {
            memo_colonne_derniere_case_def_cliquee = colonne;
            memo_ligne_derniere_case_def_cliquee = ligne;

            int _facteur_agrandissement_mode_affichage_case_def = facteur_agrandissement_mode_affichage_case_def;
            // At 200 percent the factor is halved, 4 / 2 = 2, so the enlarged grid ends up the
            // same size as at 100 percent with factor 4.
            if(pc_zoom == 200){_facteur_agrandissement_mode_affichage_case_def =  _facteur_agrandissement_mode_affichage_case_def / 2;}

            if (mode_affichage_case_def == false) {
                mode_affichage_case_def = true;

                memo_grille_width = grille_width;
                memo_grille_height = grille_height;

                grille_width = grille_width * _facteur_agrandissement_mode_affichage_case_def;
                grille_height = grille_height * _facteur_agrandissement_mode_affichage_case_def;

                memo_epaisseur_trait_grille = epaisseur_trait_grille;
                epaisseur_trait_grille = epaisseur_trait_grille * _facteur_agrandissement_mode_affichage_case_def;
                DessinMainImageView();
                // The origin saved is the one the redraw just computed.
                memo_grille_left = grille_left;
                memo_grille_top = grille_top;

                // Deplace le graphe
                grille_left = -(largeur_cases * (colonne - 1));
                grille_top = -(hauteur_cases * (ligne - 1));

                // Réinitialsie les barre de scroll
                memo_scroll_x = scroll_grille_X;
                memo_scroll_y = scroll_grille_Y;
                ScrollGrille(0, 0);

                // Auto-return schedules timer 2 for tempo_retour_affichage_def milliseconds, 2000
                // by default.
                if(retour_auto_case_def)
                {
                    // Timer retour d'affichage
                    StartTimer2(ConvertStringToInt(tempo_retour_affichage_def), 0);
                }

            } else {

                // Leaving the enlarged view restores each saved value before resetting its
                // placeholder, in the same order as OnTimer2.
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
                // Réinitialise les barre de scroll ------------
                ScrollGrille(memo_scroll_x, memo_scroll_y);
                memo_scroll_x = 99999;
                memo_scroll_y = 99999;
            }
            // Either way the selection is cleared and the keyboard hidden.
            pointeur_case_x = 0;
            pointeur_case_y = 0;
            MascageClavier();
        }
    }

    /**
     * Handles a tap as half of a swap. The first tap stores the cell; the second swaps the two
     * table entries, marks the puzzle 'encours', saves and reloads, then clears both selections. A
     * tap outside the grid starts the selection over. The grid is then redrawn and checked for
     * completion.
     */
    public void OnClickCaseLettre(int colonne, int ligne)
    {
        if(!grille_verrouillee) {
            // Gestion de la sélection des case
            pointeur_case_x = colonne;
            pointeur_case_y = ligne;
            // e.g. taps on 1,1 and then 3,2 exchange table_puzzle_client[0][0] and [2][1]; tapping
            // one cell twice swaps it with itself, so the save finds no change and only the bip
            // plays.
            if ((case_depart_x == 0 && case_depart_y == 0) || colonne == 0) {
                case_depart_x = colonne;
                case_depart_y = ligne;
            } else {
                case_arrivee_x = colonne;
                case_arrivee_y = ligne;

                String depart_tmp = table_puzzle_client[case_depart_x - 1][case_depart_y -1];
                String arrivee_tmp = table_puzzle_client[case_arrivee_x - 1][case_arrivee_y -1];

                table_puzzle_client[case_arrivee_x -1 ][case_arrivee_y -1] = depart_tmp;
                table_puzzle_client[case_depart_x -1 ][case_depart_y -1] = arrivee_tmp;

                status_grille = "encours";
                // In preview the save is skipped and the reload brings back the file's
                // arrangement, so a swap made there does not last.
                EnregistrementGrilleUtilisateur();
                LectureGrilleUtilisateur();

                case_depart_x = 0;
                case_depart_y = 0;
                case_arrivee_x = 0;
                case_arrivee_y = 0;

                pointeur_case_x = 0;
                pointeur_case_y = 0;
            }
            DessinMainImageView();

            // A completed arrangement locks the puzzle, congratulates and plays the bravo sound.
            if(DetectionGrilleFinie()){grille_verrouillee = true;InfoBulle(getString(R.string.message_bravo_puzzle),true);playSound(R.raw.bravo);}
        }
        else{


            // While locked, taps only repeat the locked message for a finished puzzle.
            if(status_grille.contentEquals("terminee")){InfoBulle(getString(R.string.message_puzzle_verrouillee),true);}
        }
    }

    /**
     * Returns the entry of a 1-based cell from puzzle_client at index (row - 1) * nb_colonnes +
     * (column - 1), e.g. column 2 row 3 in a 5-column grid is entry 11; a cell past the end of the
     * string makes the array index throw.
     */
    public String GetStringCaseCliquee(int colonne, int ligne)
    {
        String[] table = puzzle_client.split(";");
        return table[((ligne - 1) * nb_colonnes) + (colonne - 1)];
    }

    /**
     * When enabled, picks the pointer mode from the selected cell: 'ligne' if it starts only a
     * horizontal word, 'colonne' if only a vertical one, and when it starts both, the direction
     * whose next cell is a blank while the other is not, else 'lettre'. A word starts where the
     * cell before is not a letter cell and the one after is.
     */
    public void PassageAutoLigneColonne()
    {
        if(passage_intelligent_ligne_colonne)
        {
            boolean premiere_lettre_mot_horizontal = false;
            if(IsCaseLettre(pointeur_case_x - 1, pointeur_case_y) == false){if(IsCaseLettre(pointeur_case_x + 1, pointeur_case_y)){premiere_lettre_mot_horizontal = true;}}

            boolean premiere_lettre_mot_vertical = false;
            if(IsCaseLettre(pointeur_case_x, pointeur_case_y -1) == false){if(IsCaseLettre(pointeur_case_x, pointeur_case_y +1)){premiere_lettre_mot_vertical = true;}}

            if (premiere_lettre_mot_horizontal == true && premiere_lettre_mot_vertical == false){deplac_pointeur_clavier = "ligne";}else{
            if (premiere_lettre_mot_horizontal == false && premiere_lettre_mot_vertical == true){deplac_pointeur_clavier = "colonne";}else{
            if (premiere_lettre_mot_horizontal == true && premiere_lettre_mot_vertical == true){
                if(LectureCaseGrilleUtilisateur(pointeur_case_x + 1, pointeur_case_y).contentEquals(" ")==true && LectureCaseGrilleUtilisateur(pointeur_case_x,pointeur_case_y + 1).contentEquals(" ")==false){deplac_pointeur_clavier = "ligne";}else{
                if(LectureCaseGrilleUtilisateur(pointeur_case_x,pointeur_case_y + 1).contentEquals(" ")==true && LectureCaseGrilleUtilisateur(pointeur_case_x + 1, pointeur_case_y).contentEquals(" ")==false){deplac_pointeur_clavier = "colonne";}else{
                    deplac_pointeur_clavier = "lettre";
                }}
            }
            else
            {
                deplac_pointeur_clavier = "lettre";
            }
            }}
        }

    }

    /**
     * Asks the input method to show the soft keyboard for the activity's focused view; SHOW_FORCED
     * keeps it open until it is explicitly hidden.
     */
    public static void showKeyBoard(Activity activity){
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(activity.getCurrentFocus(),InputMethodManager.SHOW_FORCED);
    }

    // FONCTIONS GRILLES -----------------------------------------------------------------------
    private String LectureCaseGrilleUtilisateur(int colonne, int ligne)
    {
        // Every cell reads back as an empty string, so the comparisons with ' ' in
        // PassageAutoLigneColonne are false.
        return "";
    }

    private void EcritureCaseGrilleUtilistauer(int colonne, int ligne, String lettre)
    {

    }

    private String LectureCaseGrilleSolution(int colonne, int ligne)
    {
        // Every cell reads as an empty string, so no cell counts as a '#' definition cell.
        return "";
    }

    // FONCTIONS ------------------------------------------------------------------------------
    private void ScrollGrille(int x, int y) {
        // Requests a scroll and redraws at once; DessinMainImageView applies the target during
        // that redraw.
        scroll_grille_X_To = x; scroll_grille_Y_To = y;
        DessinMainImageView();
        OnScrollGrille();
    }

    /**
     * Defers a scroll by 10 ms through timer 1; OnTimer1 then scrolls on the main thread and shows
     * the image again.
     */
    private void ScrollGrilleRetarde(int x, int y) {
        requete_scroll_x = x; requete_scroll_y = y;
        StartTimer1(10, 0);
    }

    /**
     * Switches to 200 percent outside preview and clears the cached scaled image so tiles are cut
     * at the new cell size; the scroll position is kept.
     */
    private void ZoomPlus() {
        if(affichage_appercu == false)
        {
               pc_zoom = 200;
               bitmapfond_cree = false;
               DessinMainImageView();
        }
    }

    /**
     * Goes back to 100 percent only from a larger zoom, drops the cached image and scrolls to the
     * origin, which also redraws.
     */
    private void ZoomMoins() {
        if(affichage_appercu == false)
        {
            if (pc_zoom > 100) {
                bitmapfond_cree = false;
                pc_zoom = 100;
                ScrollGrille(0, 0);
            }
        }
    }

    /**
     * Integer percentage that multiplies before dividing to keep precision: Pourcent(50, 1080) =
     * 540, Pourcent(33, 10) = 3.
     */
    private int Pourcent(int pourcent, int value)
    {
        int ret = value * pourcent;
        return ret/100;
    }

    /**
     * Plain dialog whose OK button only closes it.
     */
    public void MessageBox(String message, String titre)
    {
        new AlertDialog.Builder(this)
                .setTitle(titre)
                .setMessage(message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // fermeture de la boite
                    }
                })
                .show();

    }

    /**
     * Shows a long centred toast with yellow text when help bubbles are on in info_bulles_aide.ini
     * or when force is true; every call in this class passes true.
     */
    private void InfoBulle(String message ,boolean force)
    {
        if(LectureFichier("info_bulles_aide.ini").contentEquals("oui") || force)
        {
            Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);

            TextView text = (TextView)toast.getView().findViewById(android.R.id.message);
            text.setTextColor(Color.YELLOW);
            toast.show();
        }
    }

    /**
     * Copy of txt with the character at index replaced by caractere, which may be longer than one
     * character; an index outside the string, such as -1, returns an unchanged copy.
     */
    private String ReplaceChartAtIndex(String txt,int index, String caractere)
    {
        String ret = "";
        for (int i = 0; i < txt.length(); i++) {if(i != index){ret += txt.charAt(i);}else{ret += caractere;}}
        return ret;
    }

    /**
     * Copy of txt without the character at index; an index outside the string leaves it unchanged.
     */
    private String SupprimerChartAtIndex(String txt,int index)
    {
        String ret = "";
        for (int i = 0; i < txt.length(); i++) {if(i != index){ret += txt.charAt(i);}}
        return ret;
    }

    // ---------------------------------------------------------------------------------------
    private void ChargementGrille() {
        // Parses the grid text: '$' stands for '#' and '£' for a line break, and each resulting
        // line is a key=value pair read through LectureValeurGrille.
        grille_brute = grille_doc;
        grille_brute = grille_doc.replace("$", "#");
        grille_brute = grille_brute.replace("£", "\n");

        if (!grille_brute.endsWith("\n")) {grille_brute += '\n';}// ajoute un \n en fin de grille.

        table_grille_brute = grille_brute.split("\n");

        // Size comes from nb_col and nb_ligne, overridden by nb_colonnes_imposes_<ref>.txt and
        // nb_lignes_imposes_<ref>.txt when non-empty; non-numeric text makes Integer.parseInt
        // throw, and the 5 by 6 defaults stay when both sources are empty.
        String str_nb_colonnes = LectureValeurGrille("nb_col");
        String str_nb_lignes = LectureValeurGrille("nb_ligne");
        String nb_lignes_imposes = LectureFichier("nb_lignes_imposes_" + ref_grille + ".txt");
        String nb_colonnes_imposes = LectureFichier("nb_colonnes_imposes_" + ref_grille + ".txt");
        if(nb_lignes_imposes.isEmpty() == false){str_nb_lignes = nb_lignes_imposes;}
        if(nb_colonnes_imposes.isEmpty() == false){str_nb_colonnes = nb_colonnes_imposes;}
        if (str_nb_colonnes.isEmpty() == false){nb_colonnes = Integer.parseInt(str_nb_colonnes);}
        if (str_nb_lignes.isEmpty() == false){nb_lignes = Integer.parseInt(str_nb_lignes);}

        fond_grille = LectureValeurGrille("fond_grille");
        // '|' becomes ';' so code_grille splits like the other ';' lists.
        code_grille = LectureValeurGrille("code_grille");code_grille = code_grille.replace("|",";");
        definition_mot_cache = LectureValeurGrille("definition_mot_cache");
        mot_cache = LectureValeurGrille("mot_cache");
        listecasesmotcache = LectureValeurGrille("listecasesmotcache");

        // Reset on every load, so a grid without the flag allows the preview again.
        if(LectureValeurGrille("interdiction_affichage_appercu").contentEquals("oui")){affichage_appercu_interdit = true;}else{affichage_appercu_interdit = false;}

        // Must follow the column count, which it uses to wrap rows.
        ChargementTableFond();
        table_code_grille = code_grille.split(";");

        // Filled only while empty, so a later reload keeps the earlier list.
        if(liste_mots_client.isEmpty()) {liste_mots_client = GetListeMotsCachesGrille();}

        illustration_chem = LectureValeurGrille("illustration");
        illustration_pos_x = LectureValeurGrille("illustration_pos_x");
        illustration_pos_y = LectureValeurGrille("illustration_pos_y");
        illustration_width = LectureValeurGrille("illustration_width");
        illustration_height = LectureValeurGrille("illustration_height");
        // A URL starts ChargementIllustration, which downloads only when no cached file exists.
        if(illustration_chem.isEmpty() == false){ChargementIllustration(false);}
    }

    /**
     * Starts a background download of the illustration when the cached file is missing, the
     * minutes since the last successful save reach duree_validite_cache.ini, and a network is up.
     * e.g. saved at minute 1000, now 1030 and a validity of 60 give age 30, so nothing downloads;
     * with neither value stored both are 0 and the download proceeds.
     */
    private void ChargementIllustration(boolean no_cache)
    {
        File dir = getDir("fichiers_utilisateur", Context.MODE_PRIVATE);// ==== Contrôle du cache ====
        File filetest= new File(dir.getAbsolutePath() + File.separator + "puzzle_document_illustration_" + ref_grille + ".tmp");
        if(filetest.exists()== false)
        {
            String str_time_cache = LectureFichier("time_save_puzzle_document_illustration_" + ref_grille  + ".txt");
            // Non-numeric content in either file makes Integer.parseInt throw.
            int int_time_cache = 0;if(!str_time_cache.isEmpty()) {int_time_cache = Integer.parseInt(str_time_cache);}
            int age_cache = GetTimeNowMinutes() - int_time_cache;
            String str_param_age_cache = LectureFichier("duree_validite_cache.ini");
            int int_param_age_cache = 0;if(!str_param_age_cache.isEmpty()) {int_param_age_cache = Integer.parseInt(str_param_age_cache);}

            if(age_cache >= int_param_age_cache && ConnexionOK())
            {
                // The bar stays visible until onPostExecute hides it.
                progress.setVisibility(View.VISIBLE);
                new GraphicPuzzle.DownloadDocument().execute(illustration_chem);
            }
        }
    }

    /**
     * Downloads the illustration URL into the cache file on a background thread; back on the main
     * thread it redraws and, on success only, stamps the save time.
     */
    class DownloadDocument extends AsyncTask<String, String, String>
    {
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... f_url)
        {
            InputStream input = null;
            OutputStream output = null;
            try
            {
                URL url = new URL(f_url[0]);
                // The first connection is opened only to read the content length; the bytes come
                // from a second stream opened by url.openStream.
                URLConnection conection = url.openConnection();
                conection.connect();
                // taille du fichier, pour le calcul de la progression
                int lenghtOfFile = conection.getContentLength();
                input = new BufferedInputStream(url.openStream(), 8192);

                File dir = getDir("fichiers_utilisateur", Context.MODE_PRIVATE);

                // Writes straight into the final cache file; a failure deletes it so the next load
                // can try again.
                output = new FileOutputStream(dir.getAbsolutePath() + File.separator + "puzzle_document_illustration_" + ref_grille + ".tmp");
                byte data[] = new byte[1024];

                long total = 0;
                int count;
                while((count = input.read(data)) != -1)
                {
                    total += count;
                    // Progress as a percentage of the announced length, e.g. 512 of 2048 bytes
                    // gives 25.
                    publishProgress(""+(int)((total*100)/lenghtOfFile));
                    output.write((byte[]) data, (int)0, (int)count);
                }
                //close streams
                output.flush();
                output.close();
                input.close();
                // Returning the URL marks success for onPostExecute; null means failure.
                return f_url[0];
            }catch (Exception e)
            {
                Log.e("Error: ", String.valueOf(e.getMessage()));
                new File(getDir("fichiers_utilisateur", Context.MODE_PRIVATE), "puzzle_document_illustration_" + ref_grille + ".tmp").delete();
            }
            finally
            {
                // Closing again in finally covers the error path; closing an already closed stream
                // has no effect.
                try {if (output != null) {output.close();}} catch (IOException e) {}
                try {if (input != null) {input.close();}} catch (IOException e) {}
            }
            return null;
        }

        @Override
        protected void onPostExecute(String file_url)
        {
            File dir = getDir("fichiers_utilisateur", Context.MODE_PRIVATE);
            String file_path = dir.getAbsolutePath() + File.separator + "puzzle_document_illustration_" + ref_grille + ".tmp";

            // The redraw decodes the new file, because DessinMorceauBitMapPuzzle leaves
            // bitmapfond_cree false while the file is absent.
            DessinMainImageView();
            progress.setVisibility(View.INVISIBLE);
            // Only a successful download stamps the time, so a failed one is retried on the next
            // load.
            if(file_url != null){EcritureFichier("time_save_puzzle_document_illustration_" + ref_grille  + ".txt", String.valueOf(GetTimeNowMinutes()));}
        }
    }

    /**
     * True when any network reported by ConnectivityManager is in the CONNECTED state.
     */
    public boolean ConnexionOK()
    {
        ConnectivityManager connectivity = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null)
        {
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null)
            {for (int i = 0; i < info.length; i++)
                {if (info[i].getState() == NetworkInfo.State.CONNECTED){return true;}}}}
        return false;
    }

    /**
     * Finds the first line whose text before its first '=' equals the key and returns it with
     * 'key=' removed, e.g. 'nb_col=5' gives '5'; a missing key gives an empty string. Comparing
     * the whole prefix keeps key 'col' from matching 'nb_col=5'.
     */
    private String LectureValeurGrille(String nm_valeur)
    {
        String ligne = "";
        // This local nb_lignes counts text lines and hides the row-count field.
        int nb_lignes= table_grille_brute.length;
        for(int i = 0; i < nb_lignes; i++)
        {
            if(table_grille_brute[i].contains(nm_valeur + "="))
            {
                int index = table_grille_brute[i].indexOf("=");
                String temp =  table_grille_brute[i].substring(0, index);
                if(nm_valeur.contentEquals(temp))
                {
                    ligne = table_grille_brute[i];
                    break;
                }
            }
        }
        return ligne.replace(nm_valeur + "=","");
    }

    /**
     * Plays a raw sound unless sons.ini holds 'non', reading the file rather than the sons field;
     * any previous player is released first so only one exists. MediaPlayer.create returns null
     * when it fails, and the exception that follows is swallowed.
     */
    private void playSound(int resId) {

        if(!LectureFichier("sons.ini").contentEquals("non")) {
            try {
                if (mPlayer != null) {
                    mPlayer.stop();
                    mPlayer.release();
                    mPlayer = null;
                }
                mPlayer = MediaPlayer.create(this, resId);
                mPlayer.start();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Runs OnTimer1 once after time_initial ms, or repeatedly when time_repet is non-zero; the
     * one-shot task cancels its own Timer so its thread ends.
     */
    public void StartTimer1 (long time_initial, long time_repet)
    {

        final Timer myTimer = new Timer();
        if(time_repet == 0)
        {
            myTimer.schedule(new TimerTask() {@Override public void run() {OnTimer1();myTimer.cancel();}}, time_initial);
        } else {
            myTimer.schedule(new TimerTask() {@Override public void run() {OnTimer1();}},time_initial, time_repet);
        }
    }

    /**
     * A Handler built in a field initialiser binds to the thread constructing the activity, the
     * main thread, so code it runs may touch views.
     */
    final Handler handlerTimer1 = new Handler();
    /**
     * Timer tasks run on a background thread, so the scroll and the visibility change are posted
     * to the main thread.
     */
    private void OnTimer1 ()
    {
        handlerTimer1.post(new Runnable() {
            @Override
            public void run() {
                ScrollGrille(requete_scroll_x, requete_scroll_y);
                mainImageView.setVisibility(View.VISIBLE);
            }
        });

    }

    /**
     * Same scheme as StartTimer1, driving OnTimer2.
     */
    public void StartTimer2 (long time_initial, long time_repet)
    {
        final Timer myTimer = new Timer();
        if(time_repet == 0)
        {
            myTimer.schedule(new TimerTask() {@Override public void run() {OnTimer2();myTimer.cancel();}}, time_initial);
        } else {
            myTimer.schedule(new TimerTask() {@Override public void run() {OnTimer2();}},time_initial, time_repet);
        }
    }

    final Handler handlerTimer2 = new Handler();
    /**
     * Leaves the enlarged definition view if it is still active, restoring the saved geometry and
     * scroll in the same steps as the second click in OnClickCaseDefinition.
     */
    private void OnTimer2 ()
    {
        handlerTimer2.post(new Runnable() {
            @Override
            public void run() {
                if (mode_affichage_case_def == true)
                {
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
                    // Réinitialise les barre de scroll ------------
                    ScrollGrille(memo_scroll_x, memo_scroll_y);memo_scroll_x = 99999;memo_scroll_y = 99999;
                }

            }
        });
    }

    /**
     * One Timer shared by every preview task, created on first use and cancelled in onDestroy; its
     * tasks are never cancelled one by one, so several may be queued.
     */
    Timer timer3 = null;
    public void StartTimer3 (long time_initial, long time_repet)
    {
        if(timer3 == null){timer3 = new Timer();}
        Timer myTimer = timer3;
        if(time_repet == 0)
        {
            myTimer.schedule(new TimerTask() {@Override public void run() {OnTimer3();}}, time_initial);
        } else {
            myTimer.schedule(new TimerTask() {@Override public void run() {OnTimer3();}},time_initial, time_repet);
        }
    }

    final Handler handlerTimer3 = new Handler();
    /**
     * Ends the preview on the main thread; AffichageAppercu ignores it once the puzzle is locked.
     */
    private void OnTimer3 ()
    {
        handlerTimer3.post(new Runnable() {
            @Override
            public void run() {
                AffichageAppercu(false);
            }
        });
    }

    /**
     * Overwrites a file in the private 'fichiers_utilisateur' directory with the text in the
     * platform default charset; empty text leaves an empty file, which LectureFichier reads back
     * as empty. Errors are printed and otherwise ignored.
     */
    private void EcritureFichier(String nomFichier, String monText) {
        BufferedWriter writer = null;
        try {

            File dir = getDir("fichiers_utilisateur", Context.MODE_PRIVATE);
            File newfile = new File(dir.getAbsolutePath() + File.separator + nomFichier);
            // createNewFile does nothing when the file exists; FileOutputStream truncates it
            // either way.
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
     * Reads a file from the same directory and joins its lines with no separator, e.g. 'a',
     * newline, 'b' reads as 'ab'; a missing or unreadable file gives an empty string, so callers
     * treat empty and absent alike.
     */
    private String LectureFichier(String nomFichier) {
        BufferedReader input = null;
        String monText = "";

        File dir = getDir("fichiers_utilisateur", Context.MODE_PRIVATE);
        File newfile = new File(dir.getAbsolutePath() + File.separator + nomFichier);

        if(newfile.exists())
        {
            try {
                input = new BufferedReader(new InputStreamReader(new FileInputStream(newfile)));
                String line;
                StringBuffer buffer = new StringBuffer();
                while ((line = input.readLine()) != null)
                {buffer.append(line);}

                monText = buffer.toString();

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return monText;
    }

    /**
     * Looks up '<key> = value;' in remote_ini.ini, preferring '<key>_L = ' where L is the
     * R.string.language text, when such an entry exists; the value runs to the next ';' and {{br}}
     * or {{BR}} become line breaks. e.g. '<orientation> = portrait;' gives 'portrait'. An empty
     * key returns the whole file, a missing key an empty string.
     */
    private String LectureStringRemoteParametre(String _nm_valeur)
    {
        String nm_valeur = _nm_valeur;

        // The text is cached once read non-empty; while the file is empty it is read again on
        // every call.
        if(contenu_brut_fichier_remote_ini.isEmpty() == true)
        {
            contenu_brut_fichier_remote_ini = LectureFichier("remote_ini.ini");
        }

        if(contenu_brut_fichier_remote_ini.contains("<" + nm_valeur + "_" + getString(R.string.language) + "> = "))
        {nm_valeur += "_" + getString(R.string.language);}

        if(contenu_brut_fichier_remote_ini.contentEquals("")) {return "";}
        else { if(nm_valeur.contentEquals("")){return contenu_brut_fichier_remote_ini;}
            else { String recherche ="<" + nm_valeur + "> = ";
                if(contenu_brut_fichier_remote_ini.contains(recherche))
                {
                    int index1 = contenu_brut_fichier_remote_ini.indexOf(recherche, 0) + recherche.length();
                    // A value with no ';' after it makes indexOf return -1 and substring throw.
                    int index2 = contenu_brut_fichier_remote_ini.indexOf(";" , index1);
                    return contenu_brut_fichier_remote_ini.substring(index1, index2).replace("{{br}}", "\n").replace("{{BR}}", "\n");
                }
                else {return "";}
            }
        }
    }

    /**
     * Minutes since the Unix epoch truncated to int; current values fit easily in an int.
     */
    public int GetTimeNowMinutes()
    {
        Long tsnow = System.currentTimeMillis()/ 60000;
        int now = tsnow.intValue();
        return now;
    }

    /**
     * Builds 'Apli=<num_volume>_<enregistrement>', or '_niveau4' for an empty entry, normalises it
     * and starts ServiceEnvoiStats only when the line differs from the one last stored, so a
     * repeated line does not start the service again.
     */
    public void EnvoiEnregistrement(String enregistrement)
    {
        if(ConnexionOK()) {
            String parametre = "Apli="+ getString(R.string.num_volume);
            String page = "_" + enregistrement;
            if(page.contentEquals("_") == false) {parametre += page;}else{parametre += "_niveau4";}
            parametre = parametre.replace("/", "|").replace(" - ", "-").replace(" :", ":").replace(" ", "_").replace("é", "e").replace("è", "e").replace("à", "a");

            if(LectureFichier("ligne_parametres_stats").contentEquals(parametre) == false)
            {
                EcritureFichier("ligne_parametres_stats",parametre);
                Intent sendService = new Intent(this, ServiceEnvoiStats.class);startService(sendService);// LANCEUR SERVICE D'ENVOI DE STATS
            }
        }

    }

    /**
     * Builds the stats line from the puzzle's remote name, 'Apli=<num_volume>_<name>', cleans it,
     * stores it in ligne_parametres_stats and then starts ServiceEnvoiStats; unlike
     * EnvoiEnregistrement it starts the service on every call.
     */
    public void EnvoiStats() {
        if (ConnexionOK()) {
            String parametre = "Apli=" + getString(R.string.num_volume);
            // The key 'nom_cat…_doc…' is the same one OnPaint used to read nom_doc.
            String page = "_" + LectureStringRemoteParametre("nom_cat" + LectureFichier("requette_affichage_categorie") + "_scat" + LectureFichier("requette_affichage_souscategorie") + "_zone" + LectureFichier("requette_affichage_zone") + "_doc" + LectureFichier("requette_affichage_document"));
            if (page.contentEquals("_") == false) {
                parametre += page;
            } else {
                parametre += "_niveau4";
            }
            parametre = parametre.replace("/", "|")
                    .replace(" - ", "-").replace(" :", ":")
                    .replace(" ", "_").replace("é", "e")
                    .replace("è", "e").replace("à", "a");

            // MiseEnFormeStringStats repeats these replacements and then keeps only letters,
            // digits and '='.
            parametre = MiseEnFormeStringStats(parametre);

            EcritureFichier("ligne_parametres_stats", parametre);
            Intent sendService = new Intent(this, ServiceEnvoiStats.class);
            startService(sendService);// LANCEUR SERVICE D'ENVOI DE STATS
        }
    }

    /**
     * Folds common accented letters to plain ones, then turns every character other than '=', an
     * ASCII letter or a digit into '_', e.g. "Apli=2_L'été 1" becomes 'Apli=2_L_ete_1'; the '|'
     * produced from '/' also ends up as '_'.
     */
    public String MiseEnFormeStringStats(String txt)
    {
        String ligne = txt;
        ligne = ligne.replace("/", "|")
                .replace(" - ", "-").replace(" :", ":")
                .replace(" ", "_").replace("é", "e")
                .replace("è", "e").replace("ê", "e")
                .replace("à", "a").replace("â", "a")
                .replace("ï", "i").replace("î", "i")
                .replace("ô", "o").replace("ö", "o")
                .replace("û", "u").replace("ü", "u")
                .replace("ù", "u").replace("ç", "c")
                .replace("°", "o")
        ;
        String ret = "";
        for(int i=0; i< ligne.length(); i++) {
            boolean nochange =false;
            if(ligne.charAt(i) == '='){nochange = true;}
            if(ligne.charAt(i) >= 'a' && ligne.charAt(i) <= 'z'){nochange = true;}
            if(ligne.charAt(i) >= 'A' && ligne.charAt(i) <= 'Z'){nochange = true;}
            if(ligne.charAt(i) >= '0' && ligne.charAt(i) <= '9'){nochange = true;}
            if(nochange){ret += ligne.charAt(i);}else{ret += "_";}}
        return ret;
    }

    /**
     * Offers deletion only for grids marked type=conf_puzzle, and acts after the confirmation
     * dialog.
     */
    private void SupprimerPuzzlePerso()
    {
        if(autorisation_suppression_puzzle)
        {
            new android.app.AlertDialog.Builder(this)
                    .setTitle(getText(R.string.app_name))
                    .setMessage(getText(R.string.message_demande_confirm_supp_puzzle))
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            SuppressionPuzzle();
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                        }
                    })
                    .setIcon(R.mipmap.ic_launcher)
                    .show();
        }

    }

    /**
     * Empties the per-puzzle files by writing empty text into them and then opens the Niveau4
     * activity.
     */
    private void SuppressionPuzzle()
    {
        status_grille = "";
        puzzle_client = "";
        EcritureFichier("puzzle_" + ref_grille + ".txt", "");
        EcritureFichier("puzzle_document_illustration_" + ref_grille + ".tmp", "");
        EcritureFichier(ref_grille + ".tmp", "");
        EcritureFichier("nb_colonnes_imposes_" + ref_grille + ".txt", "");
        EcritureFichier("nb_lignes_imposes_" + ref_grille + ".txt", "");
        EcritureFichier("status_puzzl_perso_cree_" + ref_grille + ".txt", "");
        Intent intent1 = new Intent(this, Niveau4.class);
        startActivity(intent1);
    }

    /**
     * Opens the link stored under banniere_sup_link.
     */
    public void ClickBannierePubImage(){

        String url = LectureStringRemoteParametre("banniere_sup_link");
        AccesURL(url);
    }

    /**
     * Opens the link stored under banniere_inf_link.
     */
    public void ClickBannierePubImageBas(){

        String url = LectureStringRemoteParametre("banniere_inf_link");
        AccesURL(url);
    }

    /**
     * Opens the URL in whatever app handles ACTION_VIEW, only while a network is connected.
     */
    public void AccesURL(String url)
    {
        if(ConnexionOK())
        {
            Intent i = new Intent(Intent.ACTION_VIEW);
            Uri u = Uri.parse(url);i.setData(u);startActivity(i);
        }
    }

    /**
     * Locks the screen to portrait or landscape from the remote 'orientation' value, 'portrait' or
     * 'paysage'; any other value leaves the system's choice. The local variable hides the
     * orientation field, which this does not change.
     */
    public void SetOrientation(){
        String orientation = LectureStringRemoteParametre("orientation");
        if(orientation.contentEquals("portrait")){setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);}
        if(orientation.contentEquals("paysage")){setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);}
    }
}
