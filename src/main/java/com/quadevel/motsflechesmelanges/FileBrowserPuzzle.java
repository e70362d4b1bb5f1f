/*
 * Lets the user browse the device's folders for a PNG, JPG or BMP picture and turn it into a
 * custom puzzle with a chosen number of pieces. onCreate picks a starting folder. OnDir then lists
 * the folders and pictures of current_directory into thirteen fixed rows: a back row, page up, ten
 * entries and page down. It also starts a chain of timers that fills in the thumbnails one row at
 * a time on the main thread. Tapping a row goes through OnClicListe, which changes folder or page,
 * or selects a picture and recomputes the columns-by-rows grid from its aspect ratio. The create
 * button saves a full-size and a quarter-size JPEG plus the grid settings in the app's private
 * folder under the pending puzzle reference, then opens Niveau4; state and settings live in small
 * text files read and written by LectureFichier and EcritureFichier.
 */
package com.quadevel.motsflechesmelanges;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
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
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Timer;
import java.util.TimerTask;

public class FileBrowserPuzzle extends AppCompatActivity {

    /**
     * Raw text of remote_ini.ini, loaded by the first call to LectureStringRemoteParametre and
     * reused by later calls. While it is still empty, every lookup reads the file again.
     */
    String contenu_brut_fichier_remote_ini = "";

    /**
     * Folder whose entries are listed. OnDir saves it to memo_browser_last_directory.ini whenever
     * the listing succeeds, so the next visit can start there.
     */
    String current_directory="/";
    /**
     * Location the back row returns to. When it differs from current_directory, row 0 restores it
     * together with memo_dizaine instead of climbing to the parent folder.
     */
    String memo_current_directory="/";
    /**
     * Index in liste_fi of the entry drawn in row 2. Paging moves it in steps of 10 and clamps it
     * at 0, so row 2 + k shows liste_fi[dizaine + k].
     */
    int dizaine=0;
    int memo_dizaine=0;
    /**
     * Set by OnDir when at least one of the ten entry rows of the page had no entry left to show.
     */
    boolean derniere_page=false;

    /**
     * Path behind each row, written by EcritureListe and read back by LectureListe when a row is
     * tapped. Rows 2 to 11 hold entry paths. Only indexes 0 to 12 are ever written.
     */
    String[] table_directory;
    /**
     * Row icons. In rows 2 to 11, AffichageImageListe sets them to a blank, a folder icon, a file
     * icon or a picture thumbnail.
     */
    ImageView bouton_doc0;
    ImageView bouton_doc1;
    ImageView bouton_doc2;
    ImageView bouton_doc3;
    ImageView bouton_doc4;
    ImageView bouton_doc5;
    ImageView bouton_doc6;
    ImageView bouton_doc7;
    ImageView bouton_doc8;
    ImageView bouton_doc9;
    ImageView bouton_doc10;
    ImageView bouton_doc11;
    ImageView bouton_doc12;
    /**
     * Preview of the selected picture, scaled to this view's current width while keeping the
     * picture's proportions.
     */
    ImageView appercu_puzzle;

    ScrollView sv;

    TextView text_nom_image;
    TextView textViewMessage;

    /**
     * Second line under each row, showing a picture's size in bytes or a folder's content counts.
     */
    TextView note0;
    TextView note1;
    TextView note2;
    TextView note3;
    TextView note4;
    TextView note5;
    TextView note6;
    TextView note7;
    TextView note8;
    TextView note9;
    TextView note10;
    TextView note11;
    TextView note12;

    CheckBox checkbox_toujours_ouvrir_photos;

    ProgressBar progress_bar;

    /**
     * Row labels. Tapping a label has the same effect as tapping the icon of the same row.
     */
    TextView ligne0;
    TextView ligne1;
    TextView ligne2;
    TextView ligne3;
    TextView ligne4;
    TextView ligne5;
    TextView ligne6;
    TextView ligne7;
    TextView ligne8;
    TextView ligne9;
    TextView ligne10;
    TextView ligne11;
    TextView ligne12;

    EditText editTextNbPieces;
    TextView textviewinfo;
    TextView textviewnblignescolonnes;
    Button buttoncreerpuzzle;

    /**
     * Reference of the puzzle to create, read from file_browser_puzzle_a_creer.txt in onCreate. It
     * names the saved images and settings files, and creation is refused while it is empty.
     */
    String ref_puzzle="";
    /**
     * Absolute path of the picture chosen in the list; empty until a picture row is tapped.
     */
    String fichier_graphique_selectionne="";
    /**
     * Grid computed by OnTextNbPiecesChanged. The create button does nothing while either value is
     * 0.
     */
    int nb_colonnes_choisies=0;
    int nb_lignes_choisies=0;
    /**
     * Width divided by height of the selected picture, computed in floating point. The value 0
     * means no ratio has been stored yet.
     */
    double rapport_image_selectionee=0;

    /**
     * Folders and picture files of current_directory, built by OnDir. The thumbnail timers index
     * it with dizaine when each step runs, so the timers and OnDir share it.
     */
    File[] liste_fi;

    /**
     * Delay in milliseconds before the next thumbnail step when the previous step had to build a
     * cache file; when it did not, the chain waits only 200 ms.
     */
    int vitesse_miniature=1000;
    /**
     * True when the last AffichageImageListe call created a new thumbnail cache file. The timer
     * chain reads it to pick its next delay.
     */
    boolean mise_en_cache_juste_effectuee=false;

    /**
     * Adds one banner to admoblayout the first time the screen calls it. All three checks must
     * pass: no pro key in pro_version_valide.ini, no "nopub" in status_affichage_pub.ini, and a
     * remote type_banniere_tete containing "google". The null test on mAdView keeps a second call
     * from adding another banner.
     */
    public void Pub(){
        if(mAdView==null) {

            boolean pub_ok = true;

            String memo_version_pro = LectureFichier("pro_version_valide.ini");
            if (memo_version_pro.contains(this.getString(R.string.pro_version_key).toString())) {
                pub_ok = false;
            }

            String fic_status_pub_menu_principal = LectureFichier("status_affichage_pub.ini");
            if (fic_status_pub_menu_principal.contains("nopub")) {
                pub_ok = false;
            }

            if (!LectureStringRemoteParametre("type_banniere_tete").contains("google")) {
                pub_ok=false;
            }

            if (pub_ok) {
                mAdView = new AdView(this);
                // A remote id_banniere value overrides the ad unit id packaged in the string
                // resources.
                if (LectureStringRemoteParametre("id_banniere").isEmpty()) {
                    mAdView.setAdUnitId(this.getString(R.string.banner_ad_unit_id));
                } else {
                    mAdView.setAdUnitId(LectureStringRemoteParametre("id_banniere"));
                }
                mAdView.setAdSize(AdSize.SMART_BANNER);
                LinearLayout layout = (LinearLayout) this.findViewById(R.id.admoblayout);
                layout.addView(mAdView);
                AdRequest adRequest = new AdRequest.Builder().build();
                mAdView.loadAd(adRequest);
            }
        }
    }

    AdView mAdView;
    /**
     * Lifecycle calls reach the banner only when Pub actually created one, hence the null tests
     * here and in onPause and onDestroy.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(mAdView!=null){mAdView.resume();}
    }

    @Override
    public void onPause() {
        // The banner is paused before the activity's own pause runs.
        if(mAdView!=null){mAdView.pause();}
        super.onPause();
    }

    /** Called before the activity is destroyed. */
    @Override
    public void onDestroy() {
        // The banner is released before the activity's own teardown.
        if(mAdView!=null){mAdView.destroy();}
        super.onDestroy();
    }

    /**
     * Builds the screen in a set order. The layout and orientation come first, then the views and
     * their listeners, then the starting folder (which needs the checkbox and rows), the text
     * sizes, and finally statistics and the banner.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_browser_puzzle);
        // Orientation comes from the remote parameters and is applied right after the layout is
        // set.
        this.SetOrientation();

        sv = (ScrollView)findViewById(R.id.scrollView1);

        // Fifteen slots start as empty strings, so a row that was never filled reads as "" rather
        // than null.
        table_directory =new String[15];
        for(int i=0; i<table_directory.length;i++){table_directory[i]="";}

        text_nom_image = (TextView) findViewById(R.id.nom_image);
        text_nom_image.setText("");
        // textViewMessage and textviewinfo are bound to the same view id, so both fields name one
        // TextView.
        textViewMessage = (TextView) findViewById(R.id.textviewinfo);
        appercu_puzzle = (ImageView) findViewById(R.id.imageAppercuPuzzle);
        textviewinfo = (TextView) findViewById(R.id.textviewinfo);
        textviewnblignescolonnes = (TextView) findViewById(R.id.textviewnblignescolonnes);
        editTextNbPieces = (EditText) findViewById(R.id.editTextNbPieces);
        editTextNbPieces.setText("");
        // Every non-empty edit recomputes the grid label. Clearing the field leaves the last
        // computed grid in place.
        editTextNbPieces.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {}
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {if(s.length() == 0){} else {OnTextNbPiecesChanged();}}
        });
        buttoncreerpuzzle = (Button) findViewById(R.id.buttoncreerpuzzle);
        buttoncreerpuzzle.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {OnClickButtonCreerPuzzle();}});
        progress_bar = (ProgressBar) findViewById(R.id.progress_bar);
        progress_bar.setVisibility(View.INVISIBLE);
        // Restores the piece count saved by the last successful creation, or 50 when none was
        // saved. setText also fires the watcher above; with no picture selected yet, the grid
        // label stays empty.
        String memo_last_valeur_nombres_pieces=LectureFichier("memo_last_valeur_nombres_pieces.txt");
        if(!memo_last_valeur_nombres_pieces.isEmpty()){editTextNbPieces.setText(memo_last_valeur_nombres_pieces);}else{editTextNbPieces.setText("50");}
        OnTextNbPiecesChanged();
        ref_puzzle=LectureFichier("file_browser_puzzle_a_creer.txt");

        checkbox_toujours_ouvrir_photos = (CheckBox) findViewById(R.id.checkBoxImages);
        checkbox_toujours_ouvrir_photos.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {OnCliccheckBoxImages();}});

        // Icon and label of the same row both call OnClicListe with the row index: 0 goes back, 1
        // pages up, 2 to 11 are entries and 12 pages down.
        bouton_doc0=(ImageView) findViewById(R.id.imageBout0);
        bouton_doc0.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {OnClicListe(0);}});
        bouton_doc1=(ImageView) findViewById(R.id.imageBout1);
        bouton_doc1.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {OnClicListe(1);}});
        bouton_doc2=(ImageView) findViewById(R.id.imageBout2);
        bouton_doc2.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {OnClicListe(2);}});
        bouton_doc3=(ImageView) findViewById(R.id.imageBout3);
        bouton_doc3.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {OnClicListe(3);}});
        bouton_doc4=(ImageView) findViewById(R.id.imageBout4);
        bouton_doc4.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {OnClicListe(4);}});
        bouton_doc5=(ImageView) findViewById(R.id.imageBout5);
        bouton_doc5.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {OnClicListe(5);}});
        bouton_doc6=(ImageView) findViewById(R.id.imageBout6);
        bouton_doc6.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {OnClicListe(6);}});
        bouton_doc7=(ImageView) findViewById(R.id.imageBout7);
        bouton_doc7.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {OnClicListe(7);}});
        bouton_doc8=(ImageView) findViewById(R.id.imageBout8);
        bouton_doc8.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {OnClicListe(8);}});
        bouton_doc9=(ImageView) findViewById(R.id.imageBout9);
        bouton_doc9.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {OnClicListe(9);}});
        bouton_doc10=(ImageView) findViewById(R.id.imageBout10);
        bouton_doc10.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {OnClicListe(10);}});
        bouton_doc11=(ImageView) findViewById(R.id.imageBout11);
        bouton_doc11.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {OnClicListe(11);}});
        bouton_doc12=(ImageView) findViewById(R.id.imageBout12);
        bouton_doc12.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {OnClicListe(12);}});

        note0=(TextView) findViewById(R.id.textViewNoteZone0);
        note1=(TextView) findViewById(R.id.textViewNoteZone1);
        note2=(TextView) findViewById(R.id.textViewNoteZone2);
        note3=(TextView) findViewById(R.id.textViewNoteZone3);
        note4=(TextView) findViewById(R.id.textViewNoteZone4);
        note5=(TextView) findViewById(R.id.textViewNoteZone5);
        note6=(TextView) findViewById(R.id.textViewNoteZone6);
        note7=(TextView) findViewById(R.id.textViewNoteZone7);
        note8=(TextView) findViewById(R.id.textViewNoteZone8);
        note9=(TextView) findViewById(R.id.textViewNoteZone9);
        note10=(TextView) findViewById(R.id.textViewNoteZone10);
        note11=(TextView) findViewById(R.id.textViewNoteZone11);
        note12=(TextView) findViewById(R.id.textViewNoteZone12);

        ligne0=(TextView) findViewById(R.id.ligne0);
        ligne0.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {OnClicListe(0);}});
        ligne1=(TextView) findViewById(R.id.ligne1);
        ligne1.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {OnClicListe(1);}});
        ligne2=(TextView) findViewById(R.id.ligne2);
        ligne2.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {OnClicListe(2);}});
        ligne3=(TextView) findViewById(R.id.ligne3);
        ligne3.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {OnClicListe(3);}});
        ligne4=(TextView) findViewById(R.id.ligne4);
        ligne4.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {OnClicListe(4);}});
        ligne5=(TextView) findViewById(R.id.ligne5);
        ligne5.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {OnClicListe(5);}});
        ligne6=(TextView) findViewById(R.id.ligne6);
        ligne6.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {OnClicListe(6);}});
        ligne7=(TextView) findViewById(R.id.ligne7);
        ligne7.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {OnClicListe(7);}});
        ligne8=(TextView) findViewById(R.id.ligne8);
        ligne8.setOnClickListener(new View.OnClickListener(){public void onClick(View v){OnClicListe(8);}});
        ligne9=(TextView) findViewById(R.id.ligne9);
        ligne9.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {OnClicListe(9);}});
        ligne10=(TextView) findViewById(R.id.ligne10);
        ligne10.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {OnClicListe(10);}});
        ligne11=(TextView) findViewById(R.id.ligne11);
        ligne11.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {OnClicListe(11);}});
        ligne12=(TextView) findViewById(R.id.ligne12);
        ligne12.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {OnClicListe(12);}});

        // Must run after the checkbox and every row view have been found, because it sets the
        // checkbox and draws the list through OnDir.
        this.RechercheRepertoireDemarrage();

        // Replaces the empty grid text set by OnTextNbPiecesChanged with a hint string until a
        // picture is chosen.
        textviewnblignescolonnes.setText(this.getText(R.string.filebrowser_textviewnblignescolonnes));

        this.SetTextesSize();

        EnvoiStats();
        Pub();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_filebrowser, menu);
        return true;
    }

    /**
     * The options item opens the Options activity. Items not handled here go to the default
     * handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_options_filebrowser) {
            Intent intent1= new Intent(this, com.quadevel.motsflechesmelanges.Options.class);
            this.startActivity(intent1);
            return true;
        }

        if (id == R.menu.menu_graphic_puzzle) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves the checkbox state as "oui" or "non" in browser_ouverture_images.ini. Ticking the box
     * also jumps to the camera folder found by GetCheminCamera, if any, and resets paging and the
     * back location to that folder.
     */
    private   void OnCliccheckBoxImages(){
        if(checkbox_toujours_ouvrir_photos.isChecked()==true) {String chemin_camera = this.GetCheminCamera();EcritureFichier("browser_ouverture_images.ini", "oui");
            if(!chemin_camera.isEmpty()){current_directory = chemin_camera;memo_current_directory=current_directory;dizaine=0;memo_dizaine=dizaine;OnDir(current_directory);}}
        else{EcritureFichier("browser_ouverture_images.ini", "non");}
    }

    /**
     * Applies two sizes in raw pixels read from settings files. taille_caracteres_titres.ini sizes
     * the row labels and the create button; taille_caracteres_textes.ini sizes the notes,
     * messages, name, field and checkbox.
     */
    private void SetTextesSize(){
        int taille_texte_nom = ConvertStringToInt(LectureFichier("taille_caracteres_titres.ini"));
        int taille_texte_note = ConvertStringToInt(LectureFichier("taille_caracteres_textes.ini"));
        ligne0.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, taille_texte_nom);
        ligne1.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, taille_texte_nom);
        ligne2.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, taille_texte_nom);
        ligne3.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, taille_texte_nom);
        ligne4.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, taille_texte_nom);
        ligne5.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, taille_texte_nom);
        ligne6.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, taille_texte_nom);
        ligne7.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, taille_texte_nom);
        ligne8.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, taille_texte_nom);
        ligne9.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, taille_texte_nom);
        ligne10.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, taille_texte_nom);
        ligne11.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, taille_texte_nom);
        ligne12.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, taille_texte_nom);
        note0.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, taille_texte_note);
        note1.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, taille_texte_note);
        note2.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, taille_texte_note);
        note3.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, taille_texte_note);
        note4.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, taille_texte_note);
        note5.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, taille_texte_note);
        note6.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, taille_texte_note);
        note7.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, taille_texte_note);
        note8.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, taille_texte_note);
        note9.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, taille_texte_note);
        note10.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, taille_texte_note);
        note11.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, taille_texte_note);
        note12.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, taille_texte_note);
        textViewMessage.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, taille_texte_note);
        text_nom_image.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, taille_texte_note);
        buttoncreerpuzzle.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, taille_texte_nom);
        editTextNbPieces.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, taille_texte_note);
        checkbox_toujours_ouvrir_photos.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, taille_texte_note);
    }

    /**
     * Turns a piece count into a grid. The column count is the truncated square root, and the row
     * count is columns divided by the picture's width/height ratio, also truncated. Example: 50
     * pieces gives sqrt 7.07, so 7 columns; with a 1500x1000 picture the ratio is 1.5, so 7 / 1.5
     * = 4.67 gives 4 rows, shown as "7x4". A non-numeric count gives 0 columns.
     */
    private void OnTextNbPiecesChanged(){
        String str_nb_pieces_demandees=editTextNbPieces.getText().toString();
        int nb_pieces_demandees= this.ConvertStringToInt(str_nb_pieces_demandees);
        double db_largeur = Math.sqrt(nb_pieces_demandees);
        int largeur=0;
        largeur=(int)db_largeur;
        if(fichier_graphique_selectionne.isEmpty()){textviewnblignescolonnes.setText("");}
        else {
            Bitmap image = null;
            double rapport=0;
            // A ratio stored by SelectionFichierGraphique is reused, so the picture is not decoded
            // again on each keystroke.
            if(rapport_image_selectionee==0){
                image = BitmapFactory.decodeFile(fichier_graphique_selectionne);
                int width = image.getWidth();
                int height = image.getHeight();
                rapport = width/height;
            }else{rapport=rapport_image_selectionee;}

            int largeur_finale = largeur;
            int hauteur_finale=0;
            double lg_hauteur_finale=0;
            lg_hauteur_finale = largeur_finale /rapport;
            hauteur_finale=(int)lg_hauteur_finale;
            nb_colonnes_choisies=largeur_finale;
            nb_lignes_choisies=hauteur_finale;
            String texte_info = String.valueOf(nb_colonnes_choisies) + "x" + String.valueOf(nb_lignes_choisies);
            textviewnblignescolonnes.setText(texte_info);
        }
    }

    /**
     * Runs only with a pending reference and a non-zero grid. The save itself runs later on the
     * main thread through StartTimer1 and handlerTimer1, 100 ms after the progress bar is made
     * visible.
     */
    private void OnClickButtonCreerPuzzle(){
        if(!ref_puzzle.isEmpty() && nb_colonnes_choisies!=0 && nb_lignes_choisies!=0) {
            progress_bar.setVisibility(View.VISIBLE);
            StartTimer1(100, 0);
        }
    }

    /**
     * Counts the PNG, JPG and BMP files directly inside a folder, without looking into subfolders.
     * An empty path, a plain file or any failure, such as a folder that cannot be listed, yields
     * 0.
     */
    private int getNbFichiersGraphiquesDansDossier(String path_name){
        int nb_files=0;

        if(!path_name.isEmpty()) {
            try {
                File dir1 = new File(path_name);
                if(this.IsFile(dir1)){nb_files=0;}else{

                    File dir = new File(path_name);
                    File[] liste_fi = dir.listFiles();
                    for (int i = 0; i < liste_fi.length; i++) {
                        if (this.IsFile(liste_fi[i]) == true) {
                            if(this.IsFichierGraphique(this.GetExtensionFichier(liste_fi[i].getAbsolutePath().toString()))){nb_files++;}}
                    }
                }
            } catch (Exception e) {
                return 0;
            }
        }else{nb_files=0;}
        return nb_files;
    }

    /**
     * Chooses a photo folder only when exactly one of the two candidates contains pictures.
     * Example: internal 12 and secondary 0 returns the internal path; 12 and 3, or 0 and 0, return
     * "" and leave the choice to the caller.
     */
    private String GetCheminCamera(){
        String path_photos_final="";
        String path_photos_interne = this.GetCheminPhotosInterne();
        String path_photos_externe = this.GetCheminPhotosExterne();
        int nb_photos_interne = this.getNbFichiersGraphiquesDansDossier(path_photos_interne);
        int nb_photos_externe = this.getNbFichiersGraphiquesDansDossier(path_photos_externe);
        if(nb_photos_externe>nb_photos_interne){if (nb_photos_interne == 0) {path_photos_final = path_photos_externe;}}
        if(nb_photos_interne>nb_photos_externe){if (nb_photos_externe == 0) {path_photos_final = path_photos_interne;}}
        return path_photos_final;
    }

    /**
     * Opens the remembered folder, or the camera folder instead when photo mode is on and one was
     * found. If that folder cannot be listed, it falls back in turn to /storage, /, then /system,
     * the first one TestDir accepts.
     */
    private void RechercheRepertoireDemarrage(){
        String memo=LectureFichier("memo_browser_last_directory.ini");

        String path_photos_final=this.GetCheminCamera();

        // Anything other than exactly "non", including a missing settings file, keeps photo mode
        // on.
        String ouverture_images_uniquement=LectureFichier("browser_ouverture_images.ini");
        if(ouverture_images_uniquement.contentEquals("non")){
            checkbox_toujours_ouvrir_photos.setChecked(false);
        }else{
            if(!path_photos_final.isEmpty()){memo=path_photos_final;}
            checkbox_toujours_ouvrir_photos.setChecked(true);
        }

        if(!memo.isEmpty() && TestDir(memo)){
            current_directory=memo;
            memo_current_directory=current_directory;
            OnDir(current_directory);
        }else{
            if (TestDir("/storage")){
                current_directory="/storage";
                memo_current_directory=current_directory;
                OnDir(current_directory);
            }else{
                if (TestDir("/")) {
                    current_directory = "/";
                    memo_current_directory=current_directory;
                    OnDir(current_directory);
                }else{
                    if (TestDir("/system")){
                        current_directory = "/system";
                        memo_current_directory=current_directory;
                        OnDir(current_directory);
                    }
                }
            }
        }
    }

    /**
     * Sets the second line of rows 0 to 11. Other indexes fall through the switch and are ignored.
     */
    private void EcritureListeNote(String str, int ligne){
        switch (ligne)
        {
            case 0:   note0.setText(str);   break;
            case 1:   note1.setText(str);   break;
            case 2:   note2.setText(str);   break;
            case 3:   note3.setText(str);   break;
            case 4:   note4.setText(str);   break;
            case 5:   note5.setText(str);   break;
            case 6:   note6.setText(str);   break;
            case 7:   note7.setText(str);   break;
            case 8:   note8.setText(str);   break;
            case 9:   note9.setText(str);   break;
            case 10:   note10.setText(str);   break;
            case 11:   note11.setText(str);   break;
        }
    }

    /**
     * Records str2 as the row's path and shows str as its label. The colour is applied only in
     * rows 1 to 11.
     */
    private void EcritureListe(String str, String str2, int ligne, int couleur){
        switch (ligne)
        {
            case 0:{
                table_directory [0]=str2;
                ligne0.setText(str);
            }break;
            case 1:{
                table_directory [1]=str2;
                ligne1.setText(str);
                ligne1.setTextColor(couleur);
            }break;
            case 2:{
                table_directory [2]=str2;
                ligne2.setText(str);
                ligne2.setTextColor(couleur);
            }break;
            case 3:{
                table_directory [3]=str2;
                ligne3.setText(str);
                ligne3.setTextColor(couleur);
            }break;
            case 4:{
                table_directory [4]=str2;
                ligne4.setText(str);
                ligne4.setTextColor(couleur);
            }break;
            case 5:{
                table_directory [5]=str2;
                ligne5.setText(str);
                ligne5.setTextColor(couleur);
            }break;
            case 6:{
                table_directory [6]=str2;
                ligne6.setText(str);
                ligne6.setTextColor(couleur);
            }break;
            case 7:{
                table_directory [7]=str2;
                ligne7.setText(str);
                ligne7.setTextColor(couleur);
            }break;
            case 8:{
                table_directory [8]=str2;
                ligne8.setText(str);
                ligne8.setTextColor(couleur);
            }break;
            case 9:{
                table_directory [9]=str2;
                ligne9.setText(str);
                ligne9.setTextColor(couleur);
            }break;
            case 10:{
                table_directory [10]=str2;
                ligne10.setText(str);
                ligne10.setTextColor(couleur);
            }break;
            case 11:{
                table_directory [11]=str2;
                ligne11.setText(str);
                ligne11.setTextColor(couleur);
            }break;
            case 12:{
                table_directory [12]=str2;
                ligne12.setText(str);
            }break;

        }

    }

    /**
     * Uses the same text as both label and path, with the primary colour. It serves for the
     * navigation rows and for blanking rows.
     */
    private void EcritureListe(String str, int ligne) {
        int couleur_dossier = ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary);
        this.EcritureListe(str, str, ligne, couleur_dossier);
    }

    /**
     * Maps a tapped row to the path it stands for. Rows 2 to 11 return the stored entry path, and
     * indexes outside 0 to 12 return "".
     */
    private String LectureListe(int ligne){
        switch (ligne)
        {
            // Row 0 resets paging and returns the parent of current_directory.
            case 0:   {dizaine=0; return(this.RemoterUnNiveau());}
            // Rows 1 and 12 return a marker made by appending a fixed text to current_directory,
            // not a stored path. OnClicListe handles those rows itself before asking LectureListe.
            case 1:   return(current_directory+"descendre_une_dizaine1684264694894681481816");
            case 2:   return(table_directory[2]);
            case 3:   return(table_directory[3]);
            case 4:   return(table_directory[4]);
            case 5:   return(table_directory[5]);
            case 6:   return(table_directory[6]);
            case 7:   return(table_directory[7]);
            case 8:   return(table_directory[8]);
            case 9:   return(table_directory[9]);
            case 10:  return(table_directory[10]);
            case 11:  return(table_directory[11]);
            case 12:  return(current_directory+"monter_une_dizaine1684264694894681481816");

            default: return("");
        }
    }

    /**
     * Cuts current_directory at its last slash. Example: "/storage/emulated/0" gives
     * "/storage/emulated", "/storage" gives "" and then "/", and a string without a slash gives
     * "/".
     */
    private String RemoterUnNiveau(){
        String ret = "";
        ret = current_directory;
        int index = current_directory.lastIndexOf("/");
        if (index == -1) {
            ret = "/";
        } else {
            ret = ret.substring(0, index);
            if (ret.isEmpty()) {
                ret = "/";
            }
        }
        return ret;
    }

    /**
     * Same cut as RemoterUnNiveau, applied to the given path instead of current_directory.
     */
    private String GetParentDirectory(String directory){
        String ret = "";
        ret = directory;
        int index = directory.lastIndexOf("/");
        if (index == -1) {
            ret = "/";
        } else {
            ret = ret.substring(0, index);
            if (ret.isEmpty()) {
                ret = "/";
            }
        }
        return ret;
    }

    /**
     * Handles a tapped row. Example: on page offset 10 of /storage, tapping folder
     * /storage/emulated saves memo=/storage and memo_dizaine=10, then lists /storage/emulated from
     * offset 0. Row 0 then restores /storage at offset 10; since current now equals memo, a second
     * tap on row 0 climbs to "/".
     */
    private void OnClicListe(int ligne){
        if(ligne==0){
            if(current_directory.contentEquals(memo_current_directory)){
                current_directory=GetParentDirectory(current_directory);
                memo_current_directory=current_directory;
                dizaine=0;
                memo_dizaine=dizaine;
                OnDir(current_directory);
            }else{
                dizaine=memo_dizaine;
                current_directory=memo_current_directory;
                OnDir(current_directory);
            }
        }else {
            // Page up moves back 10 entries, never below 0, and makes this page the back location.
            if (ligne == 1) {
                dizaine = dizaine - 10;
                if (dizaine < 0) {
                    dizaine = 0;
                }
                memo_dizaine = dizaine;
                memo_current_directory = current_directory;
                OnDir(current_directory);
            } else {
                // Page down happens only when row 11 holds a path, that is when the current page
                // was full.
                if (ligne == 12) {
                    if (!this.LectureListe(11).isEmpty()) {
                        dizaine = dizaine + 10;
                        memo_dizaine = dizaine;
                        memo_current_directory = current_directory;
                        OnDir(current_directory);
                    }
                } else {
                    // A picture file becomes the selection and the grid is recomputed. A path that
                    // is not a file is entered as a folder, after the current folder and page are
                    // saved as the back location.
                    String lecture_liste = this.LectureListe(ligne);
                    if (this.IsFile(lecture_liste) == true) {
                        if (this.IsFichierGraphique(this.GetExtensionFichier(lecture_liste))) {
                            SelectionFichierGraphique(lecture_liste);
                            this.OnTextNbPiecesChanged();
                        }
                    } else {
                        memo_current_directory = current_directory;
                        memo_dizaine = dizaine;
                        dizaine = 0;
                        current_directory = lecture_liste;
                        OnDir(current_directory);
                    }
                }
            }
        }
    }

    /**
     * Selects a picture. It stores its path and its floating-point width/height ratio, then shows
     * a preview as wide as appercu_puzzle with matching height; example: a 4000x3000 picture in a
     * 900-pixel view gives ratio 1.333 and a 900x675 preview. A failure while scaling leaves the
     * previous preview, but the name label is still updated.
     */
    private void SelectionFichierGraphique(String path) {
        String nom_image = this.GetNomFichier(path);
        fichier_graphique_selectionne=path;
        Bitmap image = BitmapFactory.decodeFile(path);
        double width = image.getWidth();
        double height = image.getHeight();
        double rapport = width/height;
        rapport_image_selectionee=rapport;
        try {
            int largeur_finale = appercu_puzzle.getWidth();
            double lg_hauteur_finale=0;
            lg_hauteur_finale = largeur_finale /rapport;
            int hauteur_finale=(int)lg_hauteur_finale;
            image = this.getResizedBitmap(image, largeur_finale, hauteur_finale);
            appercu_puzzle.setImageBitmap(image);
            sv.scrollTo(0,0);
        } catch (Exception e) {
        }

        text_nom_image.setText(nom_image);
    }

    /**
     * Strips the parent folder, the extension and any slashes. Example: "/sdcard/DCIM/photo.jpg"
     * becomes "/photo.jpg", then "/photo", then "photo".
     */
    private String GetNomFichier(String path){
        String ret = "";
        if (path.isEmpty()) {ret = "";} else {
            ret = path;
            ret = ret.replace(this.GetParentDirectory(path), "");
            ret = ret.replace("." + this.GetExtensionFichier(ret), "");
            ret = ret.replace("/", "");
        }
        return ret;
    }

    /**
     * Saves the puzzle images and settings, then opens Niveau4. The full image's width is the
     * larger screen side times 10/9. Example: on a 1080x1920 screen, 1920*10/9 = 2133, so a
     * 1.5-ratio picture is saved at 2133x1422 as puzzle_document_illustration_<ref>.tmp. A 533x355
     * copy, a quarter of that width, is saved as <ref>.tmp.
     */
    private void EnregistrementPuzzle(){
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int largeur_ecran = metrics.widthPixels;
        int hauteur_ecran = metrics.heightPixels;
        int plus_grande_dimention=largeur_ecran;
        if(largeur_ecran>hauteur_ecran){plus_grande_dimention=largeur_ecran;}else{plus_grande_dimention=hauteur_ecran;}
        plus_grande_dimention=plus_grande_dimention*10/9;

        if(!ref_puzzle.isEmpty()) {
            File dir = getDir("fichiers_utilisateur", Context.MODE_PRIVATE);
            String fich_dest=dir.getAbsolutePath() +File.separator +"puzzle_document_illustration_"+ref_puzzle+".tmp";
            String fich_dest2=dir.getAbsolutePath() +File.separator +ref_puzzle+".tmp";
            // The selected picture is decoded again from disk because each getResizedBitmap call
            // recycles its source bitmap.
            Bitmap image = BitmapFactory.decodeFile(fichier_graphique_selectionne);
            double width = image.getWidth();
            double height = image.getHeight();
            double rapport = width/height;
            int largeur_finale = plus_grande_dimention;
            int hauteur_finale=0;
            double lg_hauteur_finale=0;
            lg_hauteur_finale = plus_grande_dimention /rapport;
            hauteur_finale=(int)lg_hauteur_finale;

            boolean enregistrement_ok=true;
            try {
                image = this.getResizedBitmap(image, largeur_finale, hauteur_finale);
                FileOutputStream sortie = new FileOutputStream(fich_dest);
                // JPEG at quality 100. The stream is closed even when compression throws.
                try {image.compress(Bitmap.CompressFormat.JPEG, 100, sortie);} finally {sortie.close();}
                image.recycle();
            }
            catch(Exception e){enregistrement_ok=false;MessageBox(e.getMessage(), "");}
            // The quarter width uses integer division first (2133/4 = 533), and the height divides
            // that by the ratio.
            try{
                double db_largeur_finale = plus_grande_dimention/4;
                hauteur_finale=(int)(plus_grande_dimention/4/rapport);
                largeur_finale=(int)(db_largeur_finale);

                Bitmap image2 = BitmapFactory.decodeFile(fichier_graphique_selectionne);
                image2=this.getResizedBitmap(image2, largeur_finale, hauteur_finale);
                FileOutputStream sortie2 = new FileOutputStream(fich_dest2);
                try {image2.compress(Bitmap.CompressFormat.JPEG, 100, sortie2);} finally {sortie2.close();}
            }
            catch(Exception e){enregistrement_ok=false;MessageBox(e.getMessage(), "");}
            // If either image failed to save, the settings files are not written and Niveau4 is
            // not opened, so the puzzle stays uncreated.
            if(!enregistrement_ok){progress_bar.setVisibility(View.INVISIBLE);return;}
            // Puzzle settings and creation status
            EcritureFichier("nb_colonnes_imposes_"+ref_puzzle+".txt", String.valueOf(nb_colonnes_choisies));
            EcritureFichier("nb_lignes_imposes_"+ref_puzzle+".txt", String.valueOf(nb_lignes_choisies));
            EcritureFichier("status_puzzl_perso_cree_"+ref_puzzle+".txt", "oui");
            EcritureFichier("memo_last_valeur_nombres_pieces.txt", editTextNbPieces.getText().toString());
            // Clearing the pending reference makes the next onCreate read an empty ref_puzzle, so
            // the create button stays inactive until a new reference is written.
            EcritureFichier("file_browser_puzzle_a_creer.txt", "");

            Intent intent1= new Intent(this, Niveau4.class);
            this.startActivity(intent1);
        }
    }

    /**
     * Scales a bitmap to newWidth by newHeight through a scale matrix and recycles the source
     * bitmap. Callers must not use the bitmap they passed in afterwards.
     */
    public Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int w_ecran = metrics.widthPixels;
        int h_ecran = metrics.heightPixels;

        int surface_ecran=w_ecran*h_ecran;
        int surface_newbitmap=newWidth*newHeight;
        int test_larger=newHeight;
        // For a square request the vertical scale uses one pixel less. Example: a 5x5 request from
        // a 100x100 bitmap scales width by 0.05 and height by 0.04, giving 5x4.
        if(newHeight==newWidth){test_larger=newHeight-1;}
        int width = bm.getWidth();
        int height = bm.getHeight();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) test_larger) / height;
        // CREATE A MATRIX FOR THE MANIPULATION
        Matrix matrix = new Matrix();
        // RESIZE THE BIT MAP
        matrix.postScale(scaleWidth, scaleHeight);

        // The whole source is copied through the matrix with filtering turned off.
        Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
        bm.recycle();
        return resizedBitmap;
    }

    /**
     * Returns true only when the folder can be listed. listFiles gives null for a path that is not
     * a readable folder, and reading its length then throws, which leads to false.
     */
    private boolean TestDir(String directory){
        boolean ret=false;
        File loc = getDir("fichiers_utilisateur", Context.MODE_PRIVATE);
        String loc_path = loc.getAbsolutePath();
        try{

            String liste = "";
            liste = loc_path;
            liste = liste + "\n\n";
            File dir = new File(directory);
            File[] liste_fi = dir.listFiles();
            for(int i=0; i<liste_fi.length;i++){liste=liste+liste_fi[i];liste=liste+"\n";}

            boolean suite=true;

            for (int i=1; i<=10; i++){
                int num=dizaine+i;
                if(liste_fi.length<=num){suite=false;}
            }

            ret=true;
        }catch(Exception e)
        {}
        return ret;
    }

    /**
     * Starts from the folder named by the EXTERNAL_STORAGE environment variable and descends into
     * DCIM and then Camera when they exist. It returns "/" when that folder does not exist, and
     * "no_found" when the variable is unset, because new File(null) throws.
     */
    private String GetCheminPhotosInterne(){
        String path_racine_storage="";
        try{
            String InternalStorage = System.getenv("EXTERNAL_STORAGE");
            File dir=new File(InternalStorage);
            if(!dir.exists()){path_racine_storage="/";}
            else{path_racine_storage=dir.getAbsolutePath().toString();
                File dir_DCIM=new File(path_racine_storage+"/DCIM");
                // Camera is looked for under DCIM when DCIM exists, otherwise directly under the
                // storage root.
                if(dir_DCIM.exists()){String path_DCIM=dir_DCIM.getAbsolutePath().toString();path_racine_storage=path_DCIM;}
                File dir_Camera=new File(path_racine_storage+"/Camera");
                if(dir_Camera.exists()){String path_Camera=dir_Camera.getAbsolutePath().toString();path_racine_storage=path_Camera;}}

        }catch(Exception e){path_racine_storage="no_found";}
        return path_racine_storage;
    }

    /**
     * Same search as GetCheminPhotosInterne, but starting from the SECONDARY_STORAGE environment
     * variable.
     */
    private String GetCheminPhotosExterne(){
        String path_racine_storage="";
        try{
            String ExternalStorage = System.getenv("SECONDARY_STORAGE");
            File dir=new File(ExternalStorage);
            if(!dir.exists()){path_racine_storage="/";}
            else{path_racine_storage=dir.getAbsolutePath().toString();
                File dir_DCIM=new File(path_racine_storage+"/DCIM");
                if(dir_DCIM.exists()){String path_DCIM=dir_DCIM.getAbsolutePath().toString();path_racine_storage=path_DCIM;}
                File dir_Camera=new File(path_racine_storage+"/Camera");
                if(dir_Camera.exists()){String path_Camera=dir_Camera.getAbsolutePath().toString();path_racine_storage=path_Camera;}}

        }catch(Exception e){path_racine_storage="no_found";}
        return path_racine_storage;
    }

    /**
     * Rebuilds the list for the given folder. It clears the rows, collects subfolders and picture
     * files into liste_fi, fills rows 2 to 11 from offset dizaine and sets the paging labels. It
     * then remembers the folder, blanks the icons and starts the thumbnail timer chain. Any
     * failure, such as an unreadable folder, leaves the rows cleared and the folder not
     * remembered.
     */
    private void OnDir(String directory){
        this.ViderListe();
        File loc = getDir("fichiers_utilisateur", Context.MODE_PRIVATE);
        String loc_path = loc.getAbsolutePath();
        boolean ok=false;

        try{
            String liste = "";
            liste = loc_path;
            liste=liste+"\n\n";
            File dir = new File(directory);

            // listFiles returns entries in no guaranteed order, and no sorting is done, so the row
            // order follows the file system.
            File[] liste_temp = dir.listFiles();
            int nb_entrees=0;
            // Two passes: the first sizes liste_fi and the second fills it with the same tests in
            // the same order, so the counts match.
            for(int i=0; i<liste_temp.length;i++){
                if(this.IsFile(liste_temp[i])==false){nb_entrees++;}
                if(this.IsFichierGraphique(this.GetExtensionFichier(liste_temp[i].getAbsolutePath().toString()))){nb_entrees++;}
            }
            liste_fi=new File[nb_entrees];
            int pointeur=0;
            for(int i=0; i<liste_temp.length;i++){
                if(this.IsFile(liste_temp[i])==false){liste_fi[pointeur]=liste_temp[i]; pointeur++;}
                if(this.IsFichierGraphique(this.GetExtensionFichier(liste_temp[i].getAbsolutePath().toString()))){liste_fi[pointeur]=liste_temp[i]; pointeur++;}
            }

            for(int i=0; i<liste_fi.length;i++){liste=liste+liste_fi[i];liste=liste+"\n";}

            this.EcritureListe("../", 0);

            // This second write replaces the "../" just set, so row 0 shows current_directory and
            // stores it as its path.
            this.EcritureListe (current_directory, current_directory, 0, R.color.colorPrimary);
            derniere_page=false;

            // Slots i = 2..11 map to liste_fi[dizaine + i - 2]. Example: with dizaine 20, row 2
            // shows entry 20 and row 11 shows entry 29.
            for (int i=2; i<12; i++){
                int num=dizaine+i-2;
                if(liste_fi.length>num) {
                        if (this.IsFile(liste_fi[num])) {
                            if (this.IsFichierGraphique(this.GetExtensionFichier(liste_fi[num].getName()))) {
                                String nom_fichier = liste_fi[num].getName();
                                nom_fichier = nom_fichier.replace("." + this.GetExtensionFichier(nom_fichier), "");
                                this.EcritureListe(nom_fichier, liste_fi[num].getAbsolutePath().toString(), i, ContextCompat.getColor(getApplicationContext(), R.color.colortextevert));
                                // Picture rows are drawn in the green text colour, with their size
                                // in bytes as the note.
                                this.EcritureListeNote(String.valueOf(liste_fi[num].length()) + " b.\n\n\n\n\n\n\n\n\n\n", i);} else {
                                this.EcritureListe(liste_fi[num].getName(), liste_fi[num].getAbsolutePath().toString(), i, ContextCompat.getColor(getApplicationContext(), R.color.colortextedesactive));
                                this.EcritureListeNote(String.valueOf(liste_fi[num].length()) + " b.\n\n\n\n\n\n\n\n\n\n", i);}}
                        else {
                            // A folder's label is its path minus current_directory and every
                            // slash. Example: "/storage/emulated" under "/storage" becomes
                            // "emulated".
                            String dossier_pour_affichage = liste_fi[num].getAbsolutePath().toString().replace(current_directory, "");
                            dossier_pour_affichage = dossier_pour_affichage.replace("/", "");
                            this.EcritureListe(dossier_pour_affichage, liste_fi[num].getAbsolutePath().toString(), i, ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
                            this.EcritureListeNote(this.GetInfoDir(liste_fi[num].getAbsolutePath().toString()) + "\n\n\n\n\n\n\n\n\n\n", i);}}

                else{
                    // Slots past the end of liste_fi are blanked.
                    this.EcritureListe("", i);
                    this.EcritureListeNote("", i);
                    derniere_page=true;
                }

            }

            // Rows 1 and 12 get their page-up and page-down texts only after the loop, because
            // ViderListe blanked row 1 at the start.
            this.EcritureListe(this.getText(R.string.page_up).toString(),1);
            this.EcritureListe(this.getText(R.string.page_down).toString(),12);


            ok=true;
        }catch(Exception e)
        {this.ViderListe();ok=false;}
        if(ok){EcritureFichier("memo_browser_last_directory.ini", current_directory);}

        // Icons are reset to blanks first; the timer chain later replaces them one row at a time.
        ReinitialiserIcones();

        // The first thumbnail step runs one second after the listing.
        StartTimerMin1(1000, 0);
    }

    public void AffichageMiniatures(){

    }

    /**
     * Blanks the icons of the ten entry rows, 2 to 11.
     */
    public void ReinitialiserIcones(){
        AffichageImageListe(2, "");
        AffichageImageListe(3, "");
        AffichageImageListe(4, "");
        AffichageImageListe(5, "");
        AffichageImageListe(6, "");
        AffichageImageListe(7, "");
        AffichageImageListe(8, "");
        AffichageImageListe(9, "");
        AffichageImageListe(10, "");
        AffichageImageListe(11, "");
    }

    /**
     * Sets one row icon from a path. An empty path gives a blank, a folder gives the folder icon
     * and a non-picture file gives the file icon. A picture gives a thumbnail read from the
     * private cache, or built and cached first when missing. The thumbnail width is half the
     * larger screen side; on a 1080x1920 screen it is 960.
     */
    public void AffichageImageListe(int ligne, String path){
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int largeur_ecran = metrics.widthPixels;
        int hauteur_ecran = metrics.heightPixels;
        int largeur_miniature=largeur_ecran;
        if(largeur_ecran>hauteur_ecran){largeur_miniature=largeur_ecran/2;}else{largeur_miniature=hauteur_ecran/2;}

        // Reset on every call, so the flag only reports a cache file built by this call.
        mise_en_cache_juste_effectuee=false;

        // The empty drawable is scaled down to a tiny bitmap before being shown as the blank icon.
        if (path.isEmpty()==true){
            if (ligne == 2) {
                Resources res = getResources();
                Bitmap bitmap = BitmapFactory.decodeResource(res, R.drawable.empty);
                bitmap = this.getResizedBitmap(bitmap, 5, 5);
                bouton_doc2.setImageBitmap(bitmap);}
            if (ligne == 3) {
                Resources res = getResources();
                Bitmap bitmap = BitmapFactory.decodeResource(res, R.drawable.empty);
                bitmap = this.getResizedBitmap(bitmap, 5, 5);
                bouton_doc3.setImageBitmap(bitmap);}
            if (ligne == 4) {
                Resources res = getResources();
                Bitmap bitmap = BitmapFactory.decodeResource(res, R.drawable.empty);
                bitmap = this.getResizedBitmap(bitmap, 5, 5);
                bouton_doc4.setImageBitmap(bitmap);}
            if (ligne == 5) {
                Resources res = getResources();
                Bitmap bitmap = BitmapFactory.decodeResource(res, R.drawable.empty);
                bitmap = this.getResizedBitmap(bitmap, 5, 5);
                bouton_doc5.setImageBitmap(bitmap);}
            if (ligne == 6) {
                Resources res = getResources();
                Bitmap bitmap = BitmapFactory.decodeResource(res, R.drawable.empty);
                bitmap = this.getResizedBitmap(bitmap, 5, 5);
                bouton_doc6.setImageBitmap(bitmap);}
            if (ligne == 7) {
                Resources res = getResources();
                Bitmap bitmap = BitmapFactory.decodeResource(res, R.drawable.empty);
                bitmap = this.getResizedBitmap(bitmap, 5, 5);
                bouton_doc7.setImageBitmap(bitmap);}
            if (ligne == 8) {
                Resources res = getResources();
                Bitmap bitmap = BitmapFactory.decodeResource(res, R.drawable.empty);
                bitmap = this.getResizedBitmap(bitmap, 5, 5);
                bouton_doc8.setImageBitmap(bitmap);}
            if (ligne == 9) {
                Resources res = getResources();
                Bitmap bitmap = BitmapFactory.decodeResource(res, R.drawable.empty);
                bitmap = this.getResizedBitmap(bitmap, 5, 5);
                bouton_doc9.setImageBitmap(bitmap);}
            if (ligne == 10) {
                Resources res = getResources();
                Bitmap bitmap = BitmapFactory.decodeResource(res, R.drawable.empty);
                bitmap = this.getResizedBitmap(bitmap, 5, 5);
                bouton_doc10.setImageBitmap(bitmap);}
            if (ligne == 11) {
                Resources res = getResources();
                Bitmap bitmap = BitmapFactory.decodeResource(res, R.drawable.empty);
                bitmap = this.getResizedBitmap(bitmap, 5, 5);
                bouton_doc11.setImageBitmap(bitmap);}
        }
        else {
            // IsFile is false both for folders and for paths that do not exist, and both get the
            // folder icon.
            boolean file=this.IsFile(path);
            if (file==false){
                if (ligne == 2) {
                    Resources res = getResources();
                    Bitmap bitmap = BitmapFactory.decodeResource(res, R.drawable.dossier);
                    bouton_doc2.setImageBitmap(bitmap);}
                if (ligne == 3) {
                    Resources res = getResources();
                    Bitmap bitmap = BitmapFactory.decodeResource(res, R.drawable.dossier);
                    bouton_doc3.setImageBitmap(bitmap);}
                if (ligne == 4) {
                    Resources res = getResources();
                    Bitmap bitmap = BitmapFactory.decodeResource(res, R.drawable.dossier);
                    bouton_doc4.setImageBitmap(bitmap);}
                if (ligne == 5) {
                    Resources res = getResources();
                    Bitmap bitmap = BitmapFactory.decodeResource(res, R.drawable.dossier);
                    bouton_doc5.setImageBitmap(bitmap);}
                if (ligne == 6) {
                    Resources res = getResources();
                    Bitmap bitmap = BitmapFactory.decodeResource(res, R.drawable.dossier);
                    bouton_doc6.setImageBitmap(bitmap);}
                if (ligne == 7) {
                    Resources res = getResources();
                    Bitmap bitmap = BitmapFactory.decodeResource(res, R.drawable.dossier);
                    bouton_doc7.setImageBitmap(bitmap);}
                if (ligne == 8) {
                    Resources res = getResources();
                    Bitmap bitmap = BitmapFactory.decodeResource(res, R.drawable.dossier);
                    bouton_doc8.setImageBitmap(bitmap);}
                if (ligne == 9) {
                    Resources res = getResources();
                    Bitmap bitmap = BitmapFactory.decodeResource(res, R.drawable.dossier);
                    bouton_doc9.setImageBitmap(bitmap);}
                if (ligne == 10) {
                    Resources res = getResources();
                    Bitmap bitmap = BitmapFactory.decodeResource(res, R.drawable.dossier);
                    bouton_doc10.setImageBitmap(bitmap);}
                if (ligne == 11) {
                    Resources res = getResources();
                    Bitmap bitmap = BitmapFactory.decodeResource(res, R.drawable.dossier);
                    bouton_doc11.setImageBitmap(bitmap);}
                    }
            else{
                boolean fichier_graphique=this.IsFichierGraphique(this.GetExtensionFichier(path));
                if(fichier_graphique==false && file==true){
                    if (ligne == 2) {
                        Resources res = getResources();
                        Bitmap bitmap = BitmapFactory.decodeResource(res, R.drawable.fichier);
                        bouton_doc2.setImageBitmap(bitmap);}
                    if (ligne == 3) {
                        Resources res = getResources();
                        Bitmap bitmap = BitmapFactory.decodeResource(res, R.drawable.fichier);
                        bouton_doc3.setImageBitmap(bitmap);}
                    if (ligne == 4) {
                        Resources res = getResources();
                        Bitmap bitmap = BitmapFactory.decodeResource(res, R.drawable.fichier);
                        bouton_doc4.setImageBitmap(bitmap);}
                    if (ligne == 5) {
                        Resources res = getResources();
                        Bitmap bitmap = BitmapFactory.decodeResource(res, R.drawable.fichier);
                        bouton_doc5.setImageBitmap(bitmap);}
                    if (ligne == 6) {
                        Resources res = getResources();
                        Bitmap bitmap = BitmapFactory.decodeResource(res, R.drawable.fichier);
                        bouton_doc6.setImageBitmap(bitmap);}
                    if (ligne == 7) {
                        Resources res = getResources();
                        Bitmap bitmap = BitmapFactory.decodeResource(res, R.drawable.fichier);
                        bouton_doc7.setImageBitmap(bitmap);}
                    if (ligne == 8) {
                        Resources res = getResources();
                        Bitmap bitmap = BitmapFactory.decodeResource(res, R.drawable.fichier);
                        bouton_doc8.setImageBitmap(bitmap);}
                    if (ligne == 9) {
                        Resources res = getResources();
                        Bitmap bitmap = BitmapFactory.decodeResource(res, R.drawable.fichier);
                        bouton_doc9.setImageBitmap(bitmap);}
                    if (ligne == 10) {
                        Resources res = getResources();
                        Bitmap bitmap = BitmapFactory.decodeResource(res, R.drawable.fichier);
                        bouton_doc10.setImageBitmap(bitmap);}
                    if (ligne == 11) {
                        Resources res = getResources();
                        Bitmap bitmap = BitmapFactory.decodeResource(res, R.drawable.fichier);
                        bouton_doc11.setImageBitmap(bitmap);}
                }
                else {

                    // Any failure while decoding, scaling or writing the cache leaves the row's
                    // icon unchanged.
                    try{
                        File dir = getDir("fichiers_utilisateur", Context.MODE_PRIVATE);
                        String path_corrige=path;
                        // The cache name is the path without slashes or dots, with spaces turned
                        // to underscores. Example: "/sdcard/DCIM/my pic.jpg" becomes
                        // cache_miniature_sdcardDCIMmy_picjpg.tmp.
                        path_corrige=path_corrige.replace("/","");
                        path_corrige=path_corrige.replace(".","");
                        path_corrige=path_corrige.replace(" " ,"_");
                        String nm_fich_cache=dir.getAbsolutePath()+File.separator;
                        nm_fich_cache=nm_fich_cache+"cache_miniature_";
                        nm_fich_cache=nm_fich_cache+path_corrige;
                        nm_fich_cache=nm_fich_cache+".tmp";
                        File fich_cache = new File(nm_fich_cache);

                        Bitmap image = null;
                        // A missing cache is built at full quality. The info bubble appears only
                        // when help bubbles are on, and the flag tells the timer chain to wait
                        // longer before the next row.
                        if(!fich_cache.exists()){
                            this.InfoBulle(this.getText(R.string.filebrowser_message_info_bulle_mise_a_jour_miniatures).toString(), false);
                            image = BitmapFactory.decodeFile(path);
                            double width = image.getWidth();
                            double height = image.getHeight();
                            double rapport = width/height;
                            int largeur_finale = largeur_miniature;
                            int hauteur_finale=0;
                            double lg_hauteur_finale=0;
                            lg_hauteur_finale = largeur_miniature /rapport;
                            hauteur_finale=(int)lg_hauteur_finale;

                            image = this.getResizedBitmap(image, largeur_finale, hauteur_finale);
                            FileOutputStream sortie_cache = new FileOutputStream(nm_fich_cache);
                            try {image.compress(Bitmap.CompressFormat.JPEG, 100, sortie_cache);} finally {sortie_cache.close();}

                            mise_en_cache_juste_effectuee=true;
                        }else{
                            // A cached thumbnail is used as stored, already scaled.
                            image = BitmapFactory.decodeFile(nm_fich_cache);
                        }

                        if (ligne == 2) {bouton_doc2.setImageBitmap(image);}
                        if (ligne == 3) {bouton_doc3.setImageBitmap(image);}
                        if (ligne == 4) {bouton_doc4.setImageBitmap(image);}
                        if (ligne == 5) {bouton_doc5.setImageBitmap(image);}
                        if (ligne == 6) {bouton_doc6.setImageBitmap(image);}
                        if (ligne == 7) {bouton_doc7.setImageBitmap(image);}
                        if (ligne == 8) {bouton_doc8.setImageBitmap(image);}
                        if (ligne == 9) {bouton_doc9.setImageBitmap(image);}
                        if (ligne == 10) {bouton_doc10.setImageBitmap(image);}
                        if (ligne == 11) {bouton_doc11.setImageBitmap(image);}

                    }catch(Exception e)
                    {}


                }
            }

        }
    }

    public void ticAffichageMiniature(){
    }

    /**
     * Returns the text after the last dot, or "" when there is no dot. Example: "a.b.JPG" gives
     * "JPG".
     */
    public String GetExtensionFichier(String nm_file) {
        String ret = "";
        if (nm_file.contains(".")) {
            int index = nm_file.lastIndexOf(".");
            ret = nm_file.substring(index, nm_file.length());
            ret = ret.replace(".", "");
        }
        return ret;
    }

    /**
     * Case-insensitive match against PNG, JPG and BMP only. The # delimiters keep partial
     * extensions such as "PN" from matching, and "jpeg" or an empty extension return false.
     */
    public boolean IsFichierGraphique(String extention) {
        boolean ret = false;
        String liste_extention = "#PNG#JPG#BMP#";
        String tmp = "#" + extention.toUpperCase() + "#";
        ret =liste_extention.contains(tmp);

        return ret;
    }

    /**
     * Describes a folder's direct content as counts of folders and files, with plural words used
     * only above 1. Example: 1 folder and 3 files reads "<contenu> 1 <dossier> 3 <fileS>". An
     * empty path gives "vide", and a listing failure gives the access-impossible text.
     */
    public String GetInfoDir(String path) {
        String ret = "";
        if (path.isEmpty() == true) {
            ret = "vide";
        } else {
            int nb_files = 0;
            int nb_dir = 0;
            try {
                File dir1 = new File(path);
                if (this.IsFile(dir1) == true) {
                    nb_files = 0;
                    nb_dir = 0;
                } else {
                    File dir = new File(path);
                    File[] liste_fi = dir.listFiles();
                    for (int i = 0; i < liste_fi.length; i++) {
                        if (this.IsFile(liste_fi[i])) {nb_files++;} else {nb_dir++;}
                    }
                }
                ret = this.getText(R.string.filebrowser_contenu) + " ";
                ret = ret + String.valueOf(nb_dir);
                ret = ret + " ";
                if(nb_dir>1){ret =ret+this.getText(R.string.filebrowser_dossierS);} else {ret =ret+this.getText(R.string.filebrowser_dossier);}
                ret = ret + " ";
                ret = ret + String.valueOf(nb_files) + " ";
                if(nb_files>1){ret =ret+this.getText(R.string.filebrowser_fileS);} else {ret =ret+this.getText(R.string.filebrowser_file);}
            } catch (Exception e) {ret =this.getText(R.string.filebrowser_acces_impossible).toString();}
        }
        return ret;
    }

    /**
     * File.isFile is false for folders and for paths that do not exist.
     */
    public boolean IsFile(File file) {
        boolean ret = false;
        ret = file.isFile();
        return ret;
    }

    public boolean IsFile(String path) {
        boolean ret = false;
        File file = new File(path);
        ret = file.isFile();
        return ret;
    }

    /**
     * Blanks the labels, paths and notes of rows 1 to 11. Rows 0 and 12 are left as they were.
     */
    public void ViderListe() {
        for (int i = 1; i <= 11; i++) {
            this.EcritureListe("", i);
            this.EcritureListeNote("", i);
        }
    }

    /**
     * Modal message with a single OK button that only closes it.
     */
    public void MessageBox(String message, String titre)
    {
        new AlertDialog.Builder(this)
                .setTitle(titre)
                .setMessage(message)
                .setPositiveButton(this.getText(R.string.message_ok), new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int which) { }})
                .show();
    }

    /**
     * Replaces the whole content of a file in the app's private fichiers_utilisateur folder with
     * monText. Errors are only printed, and the writer is closed when it was opened.
     */
    private void EcritureFichier(String nomFichier, String monText)
    {
        File dir = null;
        BufferedWriter writer = null;
        try {
            dir = getDir("fichiers_utilisateur", Context.MODE_PRIVATE);
            File newfile = new File(dir.getAbsolutePath() + File.separator + nomFichier);
            newfile.createNewFile();
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(newfile)));
            writer.write(monText);
        }catch(Exception e)
        {
            e.printStackTrace();
        }finally
        {
            if(writer != null) try {
                writer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads a file from the private folder, joining its lines with no separator. Example: two
     * lines "a" and "b" read back as "ab". It returns "" when the file is missing or unreadable.
     */
    private String LectureFichier(String nomFichier)
    {
        File dir = getDir("fichiers_utilisateur", Context.MODE_PRIVATE);
        File newfile = new File(dir.getAbsolutePath() + File.separator + nomFichier);
        BufferedReader input = null;
        String monText="";
        if (newfile.exists()) {
            try {
                input = new BufferedReader(new InputStreamReader(new FileInputStream(newfile)));
                StringBuffer buffer = new StringBuffer();
                String line;

                while ((line = input.readLine()) != null) {
                    buffer.append(line);
                }

                monText = buffer.toString();
            }catch(Exception e)
            {
                e.printStackTrace();
            }finally
            {
                if(input != null) try {input.close();} catch (IOException e) {e.printStackTrace();}
            }
        }
        return monText;
    }

    /**
     * Copies src to dst in 1 KB chunks. Both streams are closed even when a read or write throws,
     * and the exception still reaches the caller.
     */
    public static void Copy(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Parses a decimal integer. Non-numeric text, such as the content of a missing settings file,
     * gives 0.
     */
    public int ConvertStringToInt(String str) {
        int myNum = 0;
        try {myNum = Integer.parseInt(str);} catch (NumberFormatException nfe) {}
        return myNum;
    }

    /**
     * With time_repet 0 the task runs once and then cancels its Timer, ending that timer's thread.
     * Otherwise it repeats every time_repet ms until the Timer is cancelled.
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
     * Created while the activity is constructed on the main thread, so posted work runs on the
     * main thread.
     */
    final Handler handlerTimer1 = new Handler();

    /**
     * Timer tasks run on a background thread; posting moves the save onto the main thread, where
     * the views and dialogs can be touched.
     */
    private void OnTimer1() {
        handlerTimer1.post(new Runnable() {
            public void run() {
                EnregistrementPuzzle();
            }
        });
    }

    public void StartTimerMin1(long time_initial, long time_repet) {
        final Timer myTimer = new Timer();
        if (time_repet == 0) {
            myTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    OnTimerMin1();
                    myTimer.cancel();
                }
            }, time_initial);
        } else {
            myTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    OnTimerMin1();
                }
            }, time_initial, time_repet);
        }
    }

    final Handler handlerTimerMin1 = new Handler();

    /**
     * First step of the thumbnail chain, which runs from row 2 to row 11. Each step draws one row
     * on the main thread and then schedules the next step.
     */
    private void OnTimerMin1() {
        handlerTimerMin1.post(new Runnable() {
            public void run() {int i=2;
                try {
                    // Entry index is computed from dizaine when the step runs, not when the chain
                    // started. Example: dizaine 10 makes this step show liste_fi[10].
                    int num = dizaine + i - 2;
                    AffichageImageListe(i, liste_fi[num].getAbsolutePath().toString());

                    // After a cache file was just built the next row waits vitesse_miniature ms;
                    // otherwise it waits 200 ms.
                    if(mise_en_cache_juste_effectuee==true){StartTimerMin2(vitesse_miniature, 0);}
                    else{StartTimerMin2(200, 0);}

                } catch (Exception e) {StartTimerMin2(200, 0);}
            }
        });
    }

    public void StartTimerMin2(long time_initial, long time_repet) {
        final Timer myTimer = new Timer();
        if (time_repet == 0) {
            myTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    OnTimerMin2();
                    myTimer.cancel();
                }
            }, time_initial);
        } else {
            myTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    OnTimerMin2();
                }
            }, time_initial, time_repet);
        }
    }

    final Handler handlerTimerMin2 = new Handler();

    /**
     * Row 3 step, built the same way as row 2, handing over to row 4.
     */
    private void OnTimerMin2() {
        handlerTimerMin2.post(new Runnable() {
            public void run() {int i=3;
                try {
                    int num = dizaine + i - 2;
                    AffichageImageListe(i, liste_fi[num].getAbsolutePath().toString());

                    if(mise_en_cache_juste_effectuee==true){StartTimerMin3(vitesse_miniature, 0);}
                    else{StartTimerMin3(200, 0);}

                } catch (Exception e) {StartTimerMin3(200, 0);}
            }
        });
    }

    public void StartTimerMin3(long time_initial, long time_repet) {
        final Timer myTimer = new Timer();
        if (time_repet == 0) {
            myTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    OnTimerMin3();
                    myTimer.cancel();
                }
            }, time_initial);
        } else {
            myTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    OnTimerMin3();
                }
            }, time_initial, time_repet);
        }
    }

    final Handler handlerTimerMin3 = new Handler();

    private void OnTimerMin3() {
        handlerTimerMin3.post(new Runnable() {
            public void run() {int i=4;
                try {
                    int num = dizaine + i - 2;
                    AffichageImageListe(i, liste_fi[num].getAbsolutePath().toString());

                    if(mise_en_cache_juste_effectuee==true){StartTimerMin4(vitesse_miniature, 0);}
                    else{StartTimerMin4(200, 0);}

                } catch (Exception e) {StartTimerMin4(200, 0);}
            }
        });
    }

    public void StartTimerMin4(long time_initial, long time_repet) {
        final Timer myTimer = new Timer();
        if (time_repet == 0) {
            myTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    OnTimerMin4();
                    myTimer.cancel();
                }
            }, time_initial);
        } else {
            myTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    OnTimerMin4();
                }
            }, time_initial, time_repet);
        }
    }

    final Handler handlerTimerMin4 = new Handler();

    private void OnTimerMin4() {
        handlerTimerMin4.post(new Runnable() {
            public void run() {int i=5;
                try {
                    int num = dizaine + i - 2;
                    AffichageImageListe(i, liste_fi[num].getAbsolutePath().toString());

                    if(mise_en_cache_juste_effectuee==true){StartTimerMin5(vitesse_miniature, 0);}
                    else{StartTimerMin5(200, 0);}

                } catch (Exception e) {StartTimerMin5(200, 0);}
            }
        });
    }

    public void StartTimerMin5(long time_initial, long time_repet) {
        final Timer myTimer = new Timer();
        if (time_repet == 0) {
            myTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    OnTimerMin5();
                    myTimer.cancel();
                }
            }, time_initial);
        } else {
            myTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    OnTimerMin5();
                }
            }, time_initial, time_repet);
        }
    }

    final Handler handlerTimerMin5 = new Handler();

    private void OnTimerMin5() {
        handlerTimerMin5.post(new Runnable() {
            public void run() {int i=6;
                try {
                    int num = dizaine + i - 2;
                    AffichageImageListe(i, liste_fi[num].getAbsolutePath().toString());

                    if(mise_en_cache_juste_effectuee==true){StartTimerMin6(vitesse_miniature, 0);}
                    else{StartTimerMin6(200, 0);}

                } catch (Exception e) {StartTimerMin6(200, 0);}
            }
        });
    }

    public void StartTimerMin6(long time_initial, long time_repet) {
        final Timer myTimer = new Timer();
        if (time_repet == 0) {
            myTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    OnTimerMin6();
                    myTimer.cancel();
                }
            }, time_initial);
        } else {
            myTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    OnTimerMin6();
                }
            }, time_initial, time_repet);
        }
    }

    final Handler handlerTimerMin6 = new Handler();

    private void OnTimerMin6() {
        handlerTimerMin6.post(new Runnable() {
            public void run() {int i=7;
                try {
                    int num = dizaine + i - 2;
                    AffichageImageListe(i, liste_fi[num].getAbsolutePath().toString());

                    if(mise_en_cache_juste_effectuee==true){StartTimerMin7(vitesse_miniature, 0);}
                    else{StartTimerMin7(200, 0);}

                } catch (Exception e) {StartTimerMin7(200, 0);}
            }
        });
    }

    public void StartTimerMin7(long time_initial, long time_repet) {
        final Timer myTimer = new Timer();
        if (time_repet == 0) {
            myTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    OnTimerMin7();
                    myTimer.cancel();
                }
            }, time_initial);
        } else {
            myTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    OnTimerMin7();
                }
            }, time_initial, time_repet);
        }
    }

    final Handler handlerTimerMin7 = new Handler();

    private void OnTimerMin7() {
        handlerTimerMin7.post(new Runnable() {
            public void run() {int i=8;
                try {
                    int num = dizaine + i - 2;
                    AffichageImageListe(i, liste_fi[num].getAbsolutePath().toString());

                    if(mise_en_cache_juste_effectuee==true){StartTimerMin8(vitesse_miniature, 0);}
                    else{StartTimerMin8(200, 0);}

                } catch (Exception e) {StartTimerMin8(200, 0);}
            }
        });
    }

    public void StartTimerMin8(long time_initial, long time_repet) {
        final Timer myTimer = new Timer();
        if (time_repet == 0) {
            myTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    OnTimerMin8();
                    myTimer.cancel();
                }
            }, time_initial);
        } else {
            myTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    OnTimerMin8();
                }
            }, time_initial, time_repet);
        }
    }

    final Handler handlerTimerMin8 = new Handler();

    private void OnTimerMin8() {
        handlerTimerMin8.post(new Runnable() {
            public void run() {int i=9;
                try {
                    int num = dizaine + i - 2;
                    AffichageImageListe(i, liste_fi[num].getAbsolutePath().toString());

                    if(mise_en_cache_juste_effectuee==true){StartTimerMin9(vitesse_miniature, 0);}
                    else{StartTimerMin9(200, 0);}

                } catch (Exception e) {StartTimerMin9(200, 0);}
            }
        });
    }

    public void StartTimerMin9(long time_initial, long time_repet) {
        final Timer myTimer = new Timer();
        if (time_repet == 0) {
            myTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    OnTimerMin9();
                    myTimer.cancel();
                }
            }, time_initial);
        } else {
            myTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    OnTimerMin9();
                }
            }, time_initial, time_repet);
        }
    }

    final Handler handlerTimerMin9 = new Handler();

    private void OnTimerMin9() {
        handlerTimerMin9.post(new Runnable() {
            public void run() {int i=10;
                try {
                    int num = dizaine + i - 2;
                    AffichageImageListe(i, liste_fi[num].getAbsolutePath().toString());

                    if(mise_en_cache_juste_effectuee==true){StartTimerMin10(vitesse_miniature, 0);}
                    else{StartTimerMin10(200, 0);}

                } catch (Exception e) {StartTimerMin10(200, 0);}
            }
        });
    }

    public void StartTimerMin10(long time_initial, long time_repet) {
        final Timer myTimer = new Timer();
        if (time_repet == 0) {
            myTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    OnTimerMin10();
                    myTimer.cancel();
                }
            }, time_initial);
        } else {
            myTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    OnTimerMin10();
                }
            }, time_initial, time_repet);
        }
    }

    final Handler handlerTimerMin10 = new Handler();

    /**
     * Row 11 is the last step and schedules nothing further.
     */
    private void OnTimerMin10() {
        handlerTimerMin10.post(new Runnable() {
            public void run() {int i=11;
                try {
                    int num = dizaine + i - 2;
                    AffichageImageListe(i, liste_fi[num].getAbsolutePath().toString());
                } catch (Exception e) {}
            }
        });
    }

    /**
     * Both banner clicks open a URL taken from the remote parameters, the top one from
     * banniere_sup_link and the bottom one from banniere_inf_link.
     */
    public void ClickBannierePubImage(){
        String url = LectureStringRemoteParametre("banniere_sup_link");
        this.AccesURL(url);
    }

    public void ClickBannierePubImageBas(){
        String url = LectureStringRemoteParametre("banniere_inf_link");
        this.AccesURL(url);
    }

    /**
     * Opens the URL with ACTION_VIEW only when some network reports CONNECTED; otherwise the click
     * does nothing.
     */
    public void AccesURL(String url){
        if (this.ConnexionOK()) {Intent i = new Intent(android.content.Intent.ACTION_VIEW);Uri u = Uri.parse(url);i.setData(u);this.startActivity(i);}
    }

    /**
     * Looks up "<name> = value;" in the cached remote text. A language-specific key
     * name_<language> is preferred when present. Example: the text "<orientation> = portrait;" and
     * the name "orientation" give "portrait". An empty name returns the whole text, and an absent
     * key returns "".
     */
    private String LectureStringRemoteParametre(String _nm_valeur){
        String nm_valeur = _nm_valeur;
        if(contenu_brut_fichier_remote_ini.isEmpty()){contenu_brut_fichier_remote_ini=this.LectureFichier("remote_ini.ini");}
        if(contenu_brut_fichier_remote_ini.contains("<"+nm_valeur+"_"+this.getString(R.string.language)+"> = ")){
            nm_valeur=nm_valeur+"_"+this.getString(R.string.language);
        }
        String ret = "";
        if(contenu_brut_fichier_remote_ini.contentEquals("")){}else{
            if(nm_valeur.contentEquals("")){ret=contenu_brut_fichier_remote_ini;}else{
                String recherche = "<"+nm_valeur+"> = ";
                if(contenu_brut_fichier_remote_ini.contains(recherche)){
                    // The value starts right after "= " and ends at the next semicolon. {{br}} or
                    // {{BR}} in it become line breaks.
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
     * True as soon as any network reported by the ConnectivityManager is in the CONNECTED state.
     */
    public boolean ConnexionOK() {
        ConnectivityManager connectivity = (ConnectivityManager) getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null)
                for (int i = 0; i < info.length; i++)
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
        }
        return false;
    }

    /**
     * Shows a long, centred toast with yellow text, but only when info_bulles_aide.ini holds
     * exactly "oui" or force is true.
     */
    private void InfoBulle(String message, boolean force) {
        if (this.LectureFichier("info_bulles_aide.ini").contentEquals("oui") || force) {
            {
                Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                TextView v = (TextView) toast.getView().findViewById(android.R.id.message);
                v.setTextColor(Color.YELLOW);
                toast.show();
            }
        }
    }

    /**
     * Builds a statistics line like "Apli=<num_volume>_FileBrowser_<ref>_or:v", with h used only
     * when the screen is wider than tall. It writes the line to ligne_parametres_stats and then
     * starts ServiceEnvoiStats. Nothing happens without a connected network.
     */
    public void EnvoiStats() {
        if (ConnexionOK()) {
            String parametre = "Apli=" + FileBrowserPuzzle.this.getString(R.string.num_volume);
            // ref_puzzle is cleaned by MiseEnFormeStringStats, so spaces and punctuation from the
            // reference turn into underscores.
            parametre = parametre + "_FileBrowser_"+MiseEnFormeStringStats(ref_puzzle);

            String id_partage = LectureStringRemoteParametre("id_index");
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int largeur_ecran = metrics.widthPixels;
            int hauteur_ecran = metrics.heightPixels;
            String orientation="";
            if(largeur_ecran>hauteur_ecran){orientation="h";}else{orientation="v";}
            parametre=parametre+"_or:"+orientation;

            parametre = parametre.replace("/", "|");
            parametre = parametre.replace(" - ", "-");
            parametre = parametre.replace(" :", ":");
            parametre = parametre.replace(" ", "_");
            parametre = parametre.replace("é", "e");
            parametre = parametre.replace("è", "e");
            parametre = parametre.replace("à", "a");

            // The line is written before the service is started.
            FileBrowserPuzzle.this.EcritureFichier("ligne_parametres_stats", parametre);
            FileBrowserPuzzle.this.startService(new Intent(FileBrowserPuzzle.this, ServiceEnvoiStats.class));

        }
    }

    /**
     * Maps common accented letters to plain ones, then turns every character other than a-z, A-Z,
     * 0-9 and '=' into '_'. Example: "café crème" becomes "cafe_creme", and "a/b" becomes "a|b"
     * and then "a_b".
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
        String ret = "";
        for (int i = 0; i < ligne.length(); i++) {
            boolean nochange = false;
            if (ligne.charAt(i) == '=') {
                nochange = true;
            }
            if (ligne.charAt(i) >= 'a' && ligne.charAt(i) <= 'z') {
                nochange = true;
            }
            if (ligne.charAt(i) >= 'A' && ligne.charAt(i) <= 'Z') {
                nochange = true;
            }
            if (ligne.charAt(i) >= '0' && ligne.charAt(i) <= '9') {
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
     * Like EnvoiStats, but the line is "Apli=<num_volume>_<enregistrement>", or ends in "_niveau4"
     * when enregistrement is empty.
     */
    public void EnvoiEnregistrement(String enregistrement) {
        if (ConnexionOK()) {
            String parametre = "Apli=" + FileBrowserPuzzle.this.getString(R.string.num_volume);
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

            // The service is started only when the line differs from the one stored last, so
            // repeating the same record does nothing.
            if (!LectureFichier("ligne_parametres_stats").contentEquals(parametre)) {
                FileBrowserPuzzle.this.EcritureFichier("ligne_parametres_stats", parametre);
                FileBrowserPuzzle.this.startService(new Intent(FileBrowserPuzzle.this, ServiceEnvoiStats.class));
            }
        }
    }

    /**
     * Locks the screen to portrait or landscape when the remote orientation parameter is
     * "portrait" or "paysage". Any other value leaves the default behaviour.
     */
    public void SetOrientation() {
        String orientation = LectureStringRemoteParametre("orientation");
        if (orientation.contentEquals("portrait")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);}
        if (orientation.contentEquals("paysage")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);}
    }

}
