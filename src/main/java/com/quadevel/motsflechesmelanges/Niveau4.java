/*
 * Shows one zone page: up to twenty document rows (image, title, note) whose content comes from
 * remote_ini.ini parameters keyed by category, subcategory, zone and document number. The three
 * keys are read from requette_affichage_* files in the private fichiers_utilisateur directory.
 * onCreate binds the views, fills or hides each row, builds the HTML header, chooses the welcome
 * or update message, applies colours and title, starts a timer for banner downloads, sends
 * statistics and sets up the banner ad. A row click goes through ClickDocument, which writes the
 * current selection back to files and opens a grid, a document viewer, another level or another
 * app. Most state is shared through those files plus a cached copy of the remote ini text.
 */
package com.quadevel.motsflechesmelanges;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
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
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.util.Timer;
import java.util.TimerTask;

public class Niveau4 extends AppCompatActivity {
    /**
     * Twenty row images, one per document. bouton_docN pairs with text_docN, text_noteN,
     * layoutDocN and the _docN suffix of the parameter keys.
     */
    ImageView bouton_doc1 ;
    ImageView bouton_doc2 ;
    ImageView bouton_doc3 ;
    ImageView bouton_doc4 ;
    ImageView bouton_doc5 ;
    ImageView bouton_doc6 ;
    ImageView bouton_doc7 ;
    ImageView bouton_doc8 ;
    ImageView bouton_doc9 ;
    ImageView bouton_doc10 ;
    ImageView bouton_doc11 ;
    ImageView bouton_doc12 ;
    ImageView bouton_doc13 ;
    ImageView bouton_doc14 ;
    ImageView bouton_doc15 ;
    ImageView bouton_doc16 ;
    ImageView bouton_doc17 ;
    ImageView bouton_doc18 ;
    ImageView bouton_doc19 ;
    ImageView bouton_doc20 ;

    /**
     * Row titles. A row whose title ends up empty is hidden in onCreate.
     */
    TextView text_doc1 ;
    TextView text_doc2 ;
    TextView text_doc3 ;
    TextView text_doc4 ;
    TextView text_doc5 ;
    TextView text_doc6 ;
    TextView text_doc7 ;
    TextView text_doc8 ;
    TextView text_doc9 ;
    TextView text_doc10 ;
    TextView text_doc11 ;
    TextView text_doc12 ;
    TextView text_doc13 ;
    TextView text_doc14 ;
    TextView text_doc15 ;
    TextView text_doc16 ;
    TextView text_doc17 ;
    TextView text_doc18 ;
    TextView text_doc19 ;
    TextView text_doc20 ;

    /**
     * Row notes. They are display only and get no click listener.
     */
    TextView text_note1 ;
    TextView text_note2 ;
    TextView text_note3 ;
    TextView text_note4 ;
    TextView text_note5 ;
    TextView text_note6 ;
    TextView text_note7 ;
    TextView text_note8 ;
    TextView text_note9 ;
    TextView text_note10 ;
    TextView text_note11 ;
    TextView text_note12 ;
    TextView text_note13 ;
    TextView text_note14 ;
    TextView text_note15 ;
    TextView text_note16 ;
    TextView text_note17 ;
    TextView text_note18 ;
    TextView text_note19 ;
    TextView text_note20 ;

    /**
     * Welcome or update message. Its click action depends on the same update test that chose its
     * text.
     */
    TextView textViewMessage ;

    /**
     * Header web view. It loads entete.html when a header parameter exists; otherwise its layout
     * is emptied.
     */
    WebView wventete;

    public String url;

    public final static String TAG = "Network Connect";
    public String retour_DownloadTask = ""; // Valeur retournée par un Téléchargement

    AdView mAdView;

    public int max_size_download = 10000;


    boolean flag_premiere_utilisation = false;

    /**
     * The "1" defaults are replaced in onCreate by the requette_affichage_* files. A missing file
     * gives "", not "1". The three values go into every key, e.g. categorie 2, souscategorie 1,
     * zone 3 give "nom_cat2_scat1_zone3_doc4".
     */
    String categorie = "1";
    String souscategorie = "1";
    String zone = "1";

    /**
     * Lazily loaded copy of remote_ini.ini used by LectureStringRemoteParametre. Emptiness doubles
     * as the "not loaded" marker, so an empty or missing file is read again on every lookup.
     */
    String contenu_brut_fichier_remote_ini = "";



    // Timer des fichiers à télécharger et autres chronos
    final Handler handlerTimerDownload = new Handler();
    /**
     * Timer created by StartTimerDownload. Its tasks run on a timer thread and only post work to
     * handlerTimerDownload. onDestroy cancels it.
     */
    Timer myTimer;

    private void SetTextesSize()
    {
        // Both sizes are raw pixel counts stored as text. A missing or non-numeric file gives 0
        // through ConvertStringToInt.
        int taille_texte_nom = ConvertStringToInt(LectureFichier("taille_caracteres_titres.ini"));
        int taille_texte_note = ConvertStringToInt(LectureFichier("taille_caracteres_textes.ini"));


        // COMPLEX_UNIT_PX applies the value as physical pixels, with no density scaling, so the
        // ini values must already suit the screen.
        text_doc1.setTextSize(TypedValue.COMPLEX_UNIT_PX, taille_texte_nom);
        text_doc2.setTextSize(TypedValue.COMPLEX_UNIT_PX, taille_texte_nom);
        text_doc3.setTextSize(TypedValue.COMPLEX_UNIT_PX, taille_texte_nom);
        text_doc4.setTextSize(TypedValue.COMPLEX_UNIT_PX, taille_texte_nom);
        text_doc5.setTextSize(TypedValue.COMPLEX_UNIT_PX, taille_texte_nom);
        text_doc6.setTextSize(TypedValue.COMPLEX_UNIT_PX, taille_texte_nom);
        text_doc7.setTextSize(TypedValue.COMPLEX_UNIT_PX, taille_texte_nom);
        text_doc8.setTextSize(TypedValue.COMPLEX_UNIT_PX, taille_texte_nom);
        text_doc9.setTextSize(TypedValue.COMPLEX_UNIT_PX, taille_texte_nom);
        text_doc10.setTextSize(TypedValue.COMPLEX_UNIT_PX, taille_texte_nom);
        text_doc11.setTextSize(TypedValue.COMPLEX_UNIT_PX, taille_texte_nom);
        text_doc12.setTextSize(TypedValue.COMPLEX_UNIT_PX, taille_texte_nom);
        text_doc13.setTextSize(TypedValue.COMPLEX_UNIT_PX, taille_texte_nom);
        text_doc14.setTextSize(TypedValue.COMPLEX_UNIT_PX, taille_texte_nom);
        text_doc15.setTextSize(TypedValue.COMPLEX_UNIT_PX, taille_texte_nom);
        text_doc16.setTextSize(TypedValue.COMPLEX_UNIT_PX, taille_texte_nom);
        text_doc17.setTextSize(TypedValue.COMPLEX_UNIT_PX, taille_texte_nom);
        text_doc18.setTextSize(TypedValue.COMPLEX_UNIT_PX, taille_texte_nom);
        text_doc19.setTextSize(TypedValue.COMPLEX_UNIT_PX, taille_texte_nom);
        text_doc20.setTextSize(TypedValue.COMPLEX_UNIT_PX, taille_texte_nom);

        text_note1.setTextSize(TypedValue.COMPLEX_UNIT_PX, taille_texte_note);
        text_note2.setTextSize(TypedValue.COMPLEX_UNIT_PX, taille_texte_note);
        text_note3.setTextSize(TypedValue.COMPLEX_UNIT_PX, taille_texte_note);
        text_note4.setTextSize(TypedValue.COMPLEX_UNIT_PX, taille_texte_note);
        text_note5.setTextSize(TypedValue.COMPLEX_UNIT_PX, taille_texte_note);
        text_note6.setTextSize(TypedValue.COMPLEX_UNIT_PX, taille_texte_note);
        text_note7.setTextSize(TypedValue.COMPLEX_UNIT_PX, taille_texte_note);
        text_note8.setTextSize(TypedValue.COMPLEX_UNIT_PX, taille_texte_note);
        text_note9.setTextSize(TypedValue.COMPLEX_UNIT_PX, taille_texte_note);
        text_note10.setTextSize(TypedValue.COMPLEX_UNIT_PX, taille_texte_note);
        text_note11.setTextSize(TypedValue.COMPLEX_UNIT_PX, taille_texte_note);
        text_note12.setTextSize(TypedValue.COMPLEX_UNIT_PX, taille_texte_note);
        text_note13.setTextSize(TypedValue.COMPLEX_UNIT_PX, taille_texte_note);
        text_note14.setTextSize(TypedValue.COMPLEX_UNIT_PX, taille_texte_note);
        text_note15.setTextSize(TypedValue.COMPLEX_UNIT_PX, taille_texte_note);
        text_note16.setTextSize(TypedValue.COMPLEX_UNIT_PX, taille_texte_note);
        text_note17.setTextSize(TypedValue.COMPLEX_UNIT_PX, taille_texte_note);
        text_note18.setTextSize(TypedValue.COMPLEX_UNIT_PX, taille_texte_note);
        text_note19.setTextSize(TypedValue.COMPLEX_UNIT_PX, taille_texte_note);
        text_note20.setTextSize(TypedValue.COMPLEX_UNIT_PX, taille_texte_note);


        // The message uses the note size, not the title size.
        textViewMessage.setTextSize(TypedValue.COMPLEX_UNIT_PX, taille_texte_note);

    }


    /**
     * Creates the banner at most once. The null check keeps a second call from adding another
     * AdView to admoblayout. All three tests must pass: pro_version_valide.ini does not contain
     * the pro key from resources, status_affichage_pub.ini does not contain "nopub", and the
     * remote type_banniere_tete contains "google".
     */
    public void Pub()
    {
        if (mAdView == null)
        {
            boolean pub_ok = true;
            if (LectureFichier("pro_version_valide.ini").contains(getString(R.string.pro_version_key).toString())) pub_ok = false;
            if (LectureFichier("status_affichage_pub.ini").contains("nopub")) pub_ok = false;
            if (!LectureStringRemoteParametre("type_banniere_tete").contains("google")) pub_ok = false;
            if (pub_ok)
            {
                mAdView = new AdView(this);
                // An empty remote id_banniere falls back to the ad unit id from resources;
                // otherwise the remote value is used.
                if (LectureStringRemoteParametre("id_banniere").isEmpty() == true)
                {
                    mAdView.setAdUnitId(getString(R.string.banner_ad_unit_id));
                }
                else
                {
                    mAdView.setAdUnitId(LectureStringRemoteParametre("id_banniere"));
                }
                // A smart banner sizes its width to the screen, so one layout slot serves any
                // device width.
                mAdView.setAdSize(AdSize.SMART_BANNER);
                LinearLayout layout = (LinearLayout) findViewById(R.id.admoblayout);
                layout.addView(mAdView);
                AdRequest adRequest = new AdRequest.Builder()
                        .build();
                mAdView.loadAd(adRequest);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // mAdView stays null when Pub decided not to show ads, hence the checks here and in
        // onPause and onDestroy.
        if (mAdView != null)
        {
            mAdView.resume();
        }
    }

    @Override
    public void onPause() {
        if (mAdView != null)
        {
            mAdView.pause();
        }
        super.onPause();
    }

    /** Called before the activity is destroyed. */
    @Override
    public void onDestroy() {
        if (mAdView != null)
        {
            mAdView.destroy();
        }
        // Cancelling the timer stops new ticks. Clearing the handler drops ticks already posted,
        // so no download check runs against a destroyed activity.
        if (myTimer != null) myTimer.cancel();
        handlerTimerDownload.removeCallbacksAndMessages(null);
        super.onDestroy();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_niveau4);

        // Orientation is read from the remote ini before any view work, so a forced orientation is
        // requested as early as possible in onCreate.
        SetOrientation();

        // Each row's image and title both call ClickDocument with the row number 1 to 20. The
        // number must match the _docN suffix used when filling that row below.
        bouton_doc1 = (ImageView)findViewById(R.id.imageBout1);
        bouton_doc1.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClickDocument(1);
            }
        });

        bouton_doc2 = (ImageView)findViewById(R.id.imageBout2);
        bouton_doc2.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClickDocument(2);
            }
        });

        bouton_doc3 = (ImageView)findViewById(R.id.imageBout3);
        bouton_doc3.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClickDocument(3);
            }
        });

        bouton_doc4 = (ImageView)findViewById(R.id.imageBout4);
        bouton_doc4.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClickDocument(4);
            }
        });

        bouton_doc5 = (ImageView)findViewById(R.id.imageBout5);
        bouton_doc5.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClickDocument(5);
            }
        });

        bouton_doc6 = (ImageView)findViewById(R.id.imageBout6);
        bouton_doc6.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClickDocument(6);
            }
        });

        bouton_doc7 = (ImageView)findViewById(R.id.imageBout7);
        bouton_doc7.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClickDocument(7);
            }
        });

        bouton_doc8 = (ImageView)findViewById(R.id.imageBout8);
        bouton_doc8.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClickDocument(8);
            }
        });

        bouton_doc9 = (ImageView)findViewById(R.id.imageBout9);
        bouton_doc9.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClickDocument(9);
            }
        });

        bouton_doc10 = (ImageView)findViewById(R.id.imageBout10);
        bouton_doc10.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClickDocument(10);
            }
        });

        bouton_doc11 = (ImageView)findViewById(R.id.imageBout11);
        bouton_doc11.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClickDocument(11);
            }
        });

        bouton_doc12 = (ImageView)findViewById(R.id.imageBout12);
        bouton_doc12.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClickDocument(12);
            }
        });

        bouton_doc13 = (ImageView)findViewById(R.id.imageBout13);
        bouton_doc13.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClickDocument(13);
            }
        });

        bouton_doc14 = (ImageView)findViewById(R.id.imageBout14);
        bouton_doc14.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClickDocument(14);
            }
        });

        bouton_doc15 = (ImageView)findViewById(R.id.imageBout15);
        bouton_doc15.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClickDocument(15);
            }
        });

        bouton_doc16 = (ImageView)findViewById(R.id.imageBout16);
        bouton_doc16.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClickDocument(16);
            }
        });

        bouton_doc17 = (ImageView)findViewById(R.id.imageBout17);
        bouton_doc17.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClickDocument(17);
            }
        });

        bouton_doc18 = (ImageView)findViewById(R.id.imageBout18);
        bouton_doc18.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClickDocument(18);
            }
        });

        bouton_doc19 = (ImageView)findViewById(R.id.imageBout19);
        bouton_doc19.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClickDocument(19);
            }
        });

        bouton_doc20 = (ImageView)findViewById(R.id.imageBout20);
        bouton_doc20.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClickDocument(20);
            }
        });

        // Titles are clickable too, so rows without an image can still be opened.
        text_doc1 = (TextView)findViewById(R.id.textViewTitreZone1);
        text_doc1.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClickDocument(1);
            }
        });

        text_doc2 = (TextView)findViewById(R.id.textViewTitreZone2);
        text_doc2.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClickDocument(2);
            }
        });

        text_doc3 = (TextView)findViewById(R.id.textViewTitreZone3);
        text_doc3.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClickDocument(3);
            }
        });

        text_doc4 = (TextView)findViewById(R.id.textViewTitreZone4);
        text_doc4.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClickDocument(4);
            }
        });

        text_doc5 = (TextView)findViewById(R.id.textViewTitreZone5);
        text_doc5.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClickDocument(5);
            }
        });

        text_doc6 = (TextView)findViewById(R.id.textViewTitreZone6);
        text_doc6.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClickDocument(6);
            }
        });

        text_doc7 = (TextView)findViewById(R.id.textViewTitreZone7);
        text_doc7.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClickDocument(7);
            }
        });

        text_doc8 = (TextView)findViewById(R.id.textViewTitreZone8);
        text_doc8.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClickDocument(8);
            }
        });

        text_doc9 = (TextView)findViewById(R.id.textViewTitreZone9);
        text_doc9.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClickDocument(9);
            }
        });

        text_doc10 = (TextView)findViewById(R.id.textViewTitreZone10);
        text_doc10.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClickDocument(10);
            }
        });

        text_doc11 = (TextView)findViewById(R.id.textViewTitreZone11);
        text_doc11.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClickDocument(11);
            }
        });

        text_doc12 = (TextView)findViewById(R.id.textViewTitreZone12);
        text_doc12.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClickDocument(12);
            }
        });

        text_doc13 = (TextView)findViewById(R.id.textViewTitreZone13);
        text_doc13.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClickDocument(13);
            }
        });

        text_doc14 = (TextView)findViewById(R.id.textViewTitreZone14);
        text_doc14.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClickDocument(14);
            }
        });

        text_doc15 = (TextView)findViewById(R.id.textViewTitreZone15);
        text_doc15.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClickDocument(15);
            }
        });

        text_doc16 = (TextView)findViewById(R.id.textViewTitreZone16);
        text_doc16.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClickDocument(16);
            }
        });

        text_doc17 = (TextView)findViewById(R.id.textViewTitreZone17);
        text_doc17.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClickDocument(17);
            }
        });

        text_doc18 = (TextView)findViewById(R.id.textViewTitreZone18);
        text_doc18.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClickDocument(18);
            }
        });

        text_doc19 = (TextView)findViewById(R.id.textViewTitreZone19);
        text_doc19.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClickDocument(19);
            }
        });

        text_doc20 = (TextView)findViewById(R.id.textViewTitreZone20);
        text_doc20.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClickDocument(20);
            }
        });

        // Notes
        text_note1 = (TextView)findViewById(R.id.textViewNoteZone1);
        // The note views are only bound here; they receive text and colour later.
        text_note2 = (TextView)findViewById(R.id.textViewNoteZone2);
        text_note3 = (TextView)findViewById(R.id.textViewNoteZone3);
        text_note4 = (TextView)findViewById(R.id.textViewNoteZone4);
        text_note5 = (TextView)findViewById(R.id.textViewNoteZone5);
        text_note6 = (TextView)findViewById(R.id.textViewNoteZone6);
        text_note7 = (TextView)findViewById(R.id.textViewNoteZone7);
        text_note8 = (TextView)findViewById(R.id.textViewNoteZone8);
        text_note9 = (TextView)findViewById(R.id.textViewNoteZone9);
        text_note10 = (TextView)findViewById(R.id.textViewNoteZone10);
        text_note11 = (TextView)findViewById(R.id.textViewNoteZone11);
        text_note12 = (TextView)findViewById(R.id.textViewNoteZone12);
        text_note13 = (TextView)findViewById(R.id.textViewNoteZone13);
        text_note14 = (TextView)findViewById(R.id.textViewNoteZone14);
        text_note15 = (TextView)findViewById(R.id.textViewNoteZone15);
        text_note16 = (TextView)findViewById(R.id.textViewNoteZone16);
        text_note17 = (TextView)findViewById(R.id.textViewNoteZone17);
        text_note18 = (TextView)findViewById(R.id.textViewNoteZone18);
        text_note19 = (TextView)findViewById(R.id.textViewNoteZone19);
        text_note20 = (TextView)findViewById(R.id.textViewNoteZone20);


        // The header web view is bound even when the header turns out empty; in that case only its
        // parent layout is cleared.
        wventete = (WebView)findViewById(R.id.webviewEntete) ;
        //Obtention des données enregistrées sur la zone 0

        textViewMessage = (TextView) findViewById(R.id.textViewMessage) ;
        // Tapping the message defers to ClickMessageAccueil, which re-runs the update test to
        // choose between the store page and url_message_accueil.
        textViewMessage.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClickMessageAccueil();
            }
        });

        //Tailles de caractères
        SetTextesSize();

        // These three reads fix the page for the rest of onCreate and for ClickDocument. Changing
        // them after this point does not refresh the rows.
        categorie = LectureFichier("requette_affichage_categorie");
        souscategorie = LectureFichier("requette_affichage_souscategorie");
        zone = LectureFichier("requette_affichage_zone");

        // Entete
        String txt_entete = LectureStringRemoteParametre("entete_cat"+categorie+"_scat"+souscategorie+"_zone"+zone+"_doc0") ;
        // With no header text, the whole header layout is emptied so it takes no space.
        if (txt_entete.isEmpty() == true)
        {
            LinearLayout lay = (LinearLayout) findViewById(R.id.layoutEntete) ;
            lay.removeAllViews() ;
        }
        else {
            WebSettings settings;
            settings = wventete.getSettings();
            settings.setDefaultTextEncodingName("utf-8");
            // JavaScript and the app cache are enabled for the header HTML, which is loaded from a
            // local file below.
            settings.setJavaScriptEnabled(true);
            settings.setAppCacheEnabled(true);

            String webcontaint = txt_entete;
            webcontaint = webcontaint.replace("\u00a3", ";");
            // Tailles de caractères remplacées dans le html
            if (webcontaint.contains("{{title_size")) {
                double taille_texte_base = ConvertStringToInt(LectureFichier("taille_caracteres_titres.ini"));
                double taille_texte =taille_texte_base * 0.8 ; // Taille de base pour cette page
                taille_texte = Math.round(taille_texte);

                double taille_texte_plus = taille_texte_base * 0.9 ; // 90% de la taille de base
                taille_texte_plus = Math.round(taille_texte_plus);
                double taille_texte_moins = taille_texte_base * 0.7 ; // 70% de la taille de base
                taille_texte_moins = Math.round(taille_texte_moins);

                // Replacing {{title_size}} first does not disturb {{title_size_moins}} or
                // {{title_size_plus}}, because those contain an underscore where the short form
                // has "}}".
                webcontaint = webcontaint.replace("{{title_size}}", String.valueOf(taille_texte) + "px");
                webcontaint = webcontaint.replace("{{title_size_moins}}", String.valueOf(taille_texte_moins) + "px");
                webcontaint = webcontaint.replace("{{title_size_plus}}", String.valueOf(taille_texte_plus) + "px");

            }
            if (webcontaint.contains("{{text_size")) {
                // The same 80/90/70 percent scheme, based on the body text size file instead of
                // the title size file.
                double taille_texte_base = ConvertStringToInt(LectureFichier("taille_caracteres_textes.ini"));
                double taille_texte =taille_texte_base * 0.8 ; // Taille de base pour cette page
                taille_texte = Math.round(taille_texte);

                double taille_texte_plus = taille_texte_base * 0.9 ; // 90% de la taille de base
                taille_texte_plus = Math.round(taille_texte_plus);
                double taille_texte_moins = taille_texte_base * 0.7 ; // 70% de la taille de base
                taille_texte_moins = Math.round(taille_texte_moins);

                webcontaint = webcontaint.replace("{{text_size}}", String.valueOf(taille_texte) + "px");
                webcontaint = webcontaint.replace("{{text_size_moins}}", String.valueOf(taille_texte_moins) + "px");
                webcontaint = webcontaint.replace("{{text_size_plus}}", String.valueOf(taille_texte_plus) + "px");

            }

            // The HTML is written to entete.html and then loaded by file URL instead of being
            // passed as a string, so the web view treats it as a local page.
            EcritureFichier("entete.html",webcontaint);

            // ouverture du fichier
            File dir = getDir("fichiers_utilisateur", MODE_PRIVATE);
            File newfile = new File(dir.getAbsolutePath()+File.separator+ "entete.html");
            wventete.loadUrl("file:///"+newfile);

        }



        // Bouton 1
        if (LectureStringRemoteParametre("image_cat"+categorie+"_scat"+souscategorie+"_zone"+zone+"_doc1").isEmpty() == false)
        {
            // The image name comes from the remote parameter and is resolved inside
            // fichiers_utilisateur. decodeFile returns null for a missing or unreadable file, and
            // setImageBitmap(null) clears the row image.
            Bitmap bitmap = BitmapFactory.decodeFile(getDir("fichiers_utilisateur", MODE_PRIVATE) + "/" + LectureStringRemoteParametre("image_cat"+categorie+"_scat"+souscategorie+"_zone"+zone+"_doc1"));
            bouton_doc1.setImageBitmap(bitmap) ;
        }
        text_doc1.setText(LectureStringRemoteParametre("nom_cat"+categorie+"_scat"+souscategorie+"_zone"+zone+"_doc1"));
        text_note1.setText(LectureStringRemoteParametre("note_cat"+categorie+"_scat"+souscategorie+"_zone"+zone+"_doc1"));

        // A row is hidden only when its title is empty: both the row layout and its separator are
        // emptied. A note or image alone does not keep a row visible.
        if (text_doc1.getText().toString().contentEquals("") == true)
        {
            LinearLayout lay1 = (LinearLayout) findViewById(R.id.layoutDoc1) ;
            lay1.removeAllViews() ;
            LinearLayout lay1b = (LinearLayout) findViewById(R.id.layoutSeparateur1) ;
            lay1b.removeAllViews() ;
        }

        // Bouton 2
        if (LectureStringRemoteParametre("image_cat"+categorie+"_scat"+souscategorie+"_zone"+zone+"_doc2").isEmpty() == false)
        {
            // Rows 2 to 20 repeat row 1 with their own views, layouts and _docN suffix. A change
            // to the row logic must be copied into all twenty blocks.
            Bitmap bitmap = BitmapFactory.decodeFile(getDir("fichiers_utilisateur", MODE_PRIVATE) + "/" + LectureStringRemoteParametre("image_cat"+categorie+"_scat"+souscategorie+"_zone"+zone+"_doc2"));
            bouton_doc2.setImageBitmap(bitmap) ;
        }
        text_doc2.setText(LectureStringRemoteParametre("nom_cat"+categorie+"_scat"+souscategorie+"_zone"+zone+"_doc2"));
        text_note2.setText(LectureStringRemoteParametre("note_cat"+categorie+"_scat"+souscategorie+"_zone"+zone+"_doc2"));
        if (text_doc2.getText().toString().contentEquals("") == true)
        {
            LinearLayout lay2 = (LinearLayout) findViewById(R.id.layoutDoc2) ;
            lay2.removeAllViews() ;
            LinearLayout lay2b = (LinearLayout) findViewById(R.id.layoutSeparateur2) ;
            lay2b.removeAllViews() ;
        }

        // Bouton 3
        if (LectureStringRemoteParametre("image_cat"+categorie+"_scat"+souscategorie+"_zone"+zone+"_doc3").isEmpty() == false)
        {
            Bitmap bitmap = BitmapFactory.decodeFile(getDir("fichiers_utilisateur", MODE_PRIVATE) + "/" + LectureStringRemoteParametre("image_cat"+categorie+"_scat"+souscategorie+"_zone"+zone+"_doc3"));
            bouton_doc3.setImageBitmap(bitmap) ;
        }
        text_doc3.setText(LectureStringRemoteParametre("nom_cat"+categorie+"_scat"+souscategorie+"_zone"+zone+"_doc3"));
        text_note3.setText(LectureStringRemoteParametre("note_cat"+categorie+"_scat"+souscategorie+"_zone"+zone+"_doc3"));
        if (text_doc3.getText().toString().contentEquals("") == true)
        {
            LinearLayout lay3 = (LinearLayout) findViewById(R.id.layoutDoc3) ;
            lay3.removeAllViews() ;
            LinearLayout lay3b = (LinearLayout) findViewById(R.id.layoutSeparateur3) ;
            lay3b.removeAllViews() ;
        }

        // Bouton 4
        if (LectureStringRemoteParametre("image_cat"+categorie+"_scat"+souscategorie+"_zone"+zone+"_doc4").isEmpty() == false)
        {
            Bitmap bitmap = BitmapFactory.decodeFile(getDir("fichiers_utilisateur", MODE_PRIVATE) + "/" + LectureStringRemoteParametre("image_cat"+categorie+"_scat"+souscategorie+"_zone"+zone+"_doc4"));
            bouton_doc4.setImageBitmap(bitmap) ;
        }
        text_doc4.setText(LectureStringRemoteParametre("nom_cat"+categorie+"_scat"+souscategorie+"_zone"+zone+"_doc4"));
        text_note4.setText(LectureStringRemoteParametre("note_cat"+categorie+"_scat"+souscategorie+"_zone"+zone+"_doc4"));
        if (text_doc4.getText().toString().contentEquals("") == true)
        {
            LinearLayout lay4 = (LinearLayout) findViewById(R.id.layoutDoc4) ;
            lay4.removeAllViews() ;
            LinearLayout lay4b = (LinearLayout) findViewById(R.id.layoutSeparateur4) ;
            lay4b.removeAllViews() ;
        }

        // Bouton 5
        if (LectureStringRemoteParametre("image_cat"+categorie+"_scat"+souscategorie+"_zone"+zone+"_doc5").isEmpty() == false)
        {
            Bitmap bitmap = BitmapFactory.decodeFile(getDir("fichiers_utilisateur", MODE_PRIVATE) + "/" + LectureStringRemoteParametre("image_cat"+categorie+"_scat"+souscategorie+"_zone"+zone+"_doc5"));
            bouton_doc5.setImageBitmap(bitmap) ;
        }
        text_doc5.setText(LectureStringRemoteParametre("nom_cat"+categorie+"_scat"+souscategorie+"_zone"+zone+"_doc5"));
        text_note5.setText(LectureStringRemoteParametre("note_cat"+categorie+"_scat"+souscategorie+"_zone"+zone+"_doc5"));
        if (text_doc5.getText().toString().contentEquals("") == true)
        {
            LinearLayout lay5 = (LinearLayout) findViewById(R.id.layoutDoc5) ;
            lay5.removeAllViews() ;
            LinearLayout lay5b = (LinearLayout) findViewById(R.id.layoutSeparateur5) ;
            lay5b.removeAllViews() ;
        }

        // Bouton 6
        if (LectureStringRemoteParametre("image_cat"+categorie+"_scat"+souscategorie+"_zone"+zone+"_doc6").isEmpty() == false)
        {
            Bitmap bitmap = BitmapFactory.decodeFile(getDir("fichiers_utilisateur", MODE_PRIVATE) + "/" + LectureStringRemoteParametre("image_cat"+categorie+"_scat"+souscategorie+"_zone"+zone+"_doc6"));
            bouton_doc6.setImageBitmap(bitmap) ;
        }
        text_doc6.setText(LectureStringRemoteParametre("nom_cat"+categorie+"_scat"+souscategorie+"_zone"+zone+"_doc6"));
        text_note6.setText(LectureStringRemoteParametre("note_cat"+categorie+"_scat"+souscategorie+"_zone"+zone+"_doc6"));
        if (text_doc6.getText().toString().contentEquals("") == true)
        {
            LinearLayout lay6 = (LinearLayout) findViewById(R.id.layoutDoc6) ;
            lay6.removeAllViews() ;
            LinearLayout lay6b = (LinearLayout) findViewById(R.id.layoutSeparateur6) ;
            lay6b.removeAllViews() ;
        }

        // Bouton 7
        if (LectureStringRemoteParametre("image_cat"+categorie+"_scat"+souscategorie+"_zone"+zone+"_doc7").isEmpty() == false)
        {
            Bitmap bitmap = BitmapFactory.decodeFile(getDir("fichiers_utilisateur", MODE_PRIVATE) + "/" + LectureStringRemoteParametre("image_cat"+categorie+"_scat"+souscategorie+"_zone"+zone+"_doc7"));
            bouton_doc7.setImageBitmap(bitmap) ;
        }
        text_doc7.setText(LectureStringRemoteParametre("nom_cat"+categorie+"_scat"+souscategorie+"_zone"+zone+"_doc7"));
        text_note7.setText(LectureStringRemoteParametre("note_cat"+categorie+"_scat"+souscategorie+"_zone"+zone+"_doc7"));
        if (text_doc7.getText().toString().contentEquals("") == true)
        {
            LinearLayout lay7 = (LinearLayout) findViewById(R.id.layoutDoc7) ;
            lay7.removeAllViews() ;
            LinearLayout lay7b = (LinearLayout) findViewById(R.id.layoutSeparateur7) ;
            lay7b.removeAllViews() ;
        }

        // Bouton 8
        if (LectureStringRemoteParametre("image_cat"+categorie+"_scat"+souscategorie+"_zone"+zone+"_doc8").isEmpty() == false)
        {
            Bitmap bitmap = BitmapFactory.decodeFile(getDir("fichiers_utilisateur", MODE_PRIVATE) + "/" + LectureStringRemoteParametre("image_cat"+categorie+"_scat"+souscategorie+"_zone"+zone+"_doc8"));
            bouton_doc8.setImageBitmap(bitmap) ;
        }
        text_doc8.setText(LectureStringRemoteParametre("nom_cat"+categorie+"_scat"+souscategorie+"_zone"+zone+"_doc8"));
        text_note8.setText(LectureStringRemoteParametre("note_cat"+categorie+"_scat"+souscategorie+"_zone"+zone+"_doc8"));
        if (text_doc8.getText().toString().contentEquals("") == true)
        {
            LinearLayout lay8 = (LinearLayout) findViewById(R.id.layoutDoc8) ;
            lay8.removeAllViews() ;
            LinearLayout lay8b = (LinearLayout) findViewById(R.id.layoutSeparateur8) ;
            lay8b.removeAllViews() ;
        }

        // Bouton 9
        if (LectureStringRemoteParametre("image_cat"+categorie+"_scat"+souscategorie+"_zone"+zone+"_doc9").isEmpty() == false)
        {
            Bitmap bitmap = BitmapFactory.decodeFile(getDir("fichiers_utilisateur", MODE_PRIVATE) + "/" + LectureStringRemoteParametre("image_cat"+categorie+"_scat"+souscategorie+"_zone"+zone+"_doc9"));
            bouton_doc9.setImageBitmap(bitmap) ;
        }
        text_doc9.setText(LectureStringRemoteParametre("nom_cat"+categorie+"_scat"+souscategorie+"_zone"+zone+"_doc9"));
        text_note9.setText(LectureStringRemoteParametre("note_cat"+categorie+"_scat"+souscategorie+"_zone"+zone+"_doc9"));
        if (text_doc9.getText().toString().contentEquals("") == true)
        {
            LinearLayout lay9 = (LinearLayout) findViewById(R.id.layoutDoc9) ;
            lay9.removeAllViews() ;
            LinearLayout lay9b = (LinearLayout) findViewById(R.id.layoutSeparateur9) ;
            lay9b.removeAllViews() ;
        }

        // Bouton 10
        if (LectureStringRemoteParametre("image_cat"+categorie+"_scat"+souscategorie+"_zone"+zone+"_doc10").isEmpty() == false)
        {
            // Row 10 onwards use two-digit suffixes such as _doc10. Because lookups match "<key> =
            // " including the closing '>', a _doc1 key cannot match a _doc10 entry.
            Bitmap bitmap = BitmapFactory.decodeFile(getDir("fichiers_utilisateur", MODE_PRIVATE) + "/" + LectureStringRemoteParametre("image_cat"+categorie+"_scat"+souscategorie+"_zone"+zone+"_doc10"));
            bouton_doc10.setImageBitmap(bitmap) ;
        }
        text_doc10.setText(LectureStringRemoteParametre("nom_cat"+categorie+"_scat"+souscategorie+"_zone"+zone+"_doc10"));
        text_note10.setText(LectureStringRemoteParametre("note_cat"+categorie+"_scat"+souscategorie+"_zone"+zone+"_doc10"));
        if (text_doc10.getText().toString().contentEquals("") == true)
        {
            LinearLayout lay10 = (LinearLayout) findViewById(R.id.layoutDoc10) ;
            lay10.removeAllViews() ;
            LinearLayout lay10b = (LinearLayout) findViewById(R.id.layoutSeparateur10) ;
            lay10b.removeAllViews() ;
        }

        // Bouton 11
        if (LectureStringRemoteParametre("image_cat"+categorie+"_scat"+souscategorie+"_zone"+zone+"_doc11").isEmpty() == false)
        {
            Bitmap bitmap = BitmapFactory.decodeFile(getDir("fichiers_utilisateur", MODE_PRIVATE) + "/" + LectureStringRemoteParametre("image_cat"+categorie+"_scat"+souscategorie+"_zone"+zone+"_doc11"));
            bouton_doc11.setImageBitmap(bitmap) ;
        }
        text_doc11.setText(LectureStringRemoteParametre("nom_cat"+categorie+"_scat"+souscategorie+"_zone"+zone+"_doc11"));
        text_note11.setText(LectureStringRemoteParametre("note_cat"+categorie+"_scat"+souscategorie+"_zone"+zone+"_doc11"));
        if (text_doc11.getText().toString().contentEquals("") == true)
        {
            LinearLayout lay11 = (LinearLayout) findViewById(R.id.layoutDoc11) ;
            lay11.removeAllViews() ;
            LinearLayout lay11b = (LinearLayout) findViewById(R.id.layoutSeparateur11) ;
            lay11b.removeAllViews() ;
        }

        // Bouton 12
        if (LectureStringRemoteParametre("image_cat"+categorie+"_scat"+souscategorie+"_zone"+zone+"_doc12").isEmpty() == false)
        {
            Bitmap bitmap = BitmapFactory.decodeFile(getDir("fichiers_utilisateur", MODE_PRIVATE) + "/" + LectureStringRemoteParametre("image_cat"+categorie+"_scat"+souscategorie+"_zone"+zone+"_doc12"));
            bouton_doc12.setImageBitmap(bitmap) ;
        }
        text_doc12.setText(LectureStringRemoteParametre("nom_cat"+categorie+"_scat"+souscategorie+"_zone"+zone+"_doc12"));
        text_note12.setText(LectureStringRemoteParametre("note_cat"+categorie+"_scat"+souscategorie+"_zone"+zone+"_doc12"));
        if (text_doc12.getText().toString().contentEquals("") == true)
        {
            LinearLayout lay12 = (LinearLayout) findViewById(R.id.layoutDoc12) ;
            lay12.removeAllViews() ;
            LinearLayout lay12b = (LinearLayout) findViewById(R.id.layoutSeparateur12) ;
            lay12b.removeAllViews() ;
        }

        // Bouton 13
        if (LectureStringRemoteParametre("image_cat"+categorie+"_scat"+souscategorie+"_zone"+zone+"_doc13").isEmpty() == false)
        {
            Bitmap bitmap = BitmapFactory.decodeFile(getDir("fichiers_utilisateur", MODE_PRIVATE) + "/" + LectureStringRemoteParametre("image_cat"+categorie+"_scat"+souscategorie+"_zone"+zone+"_doc13"));
            bouton_doc13.setImageBitmap(bitmap) ;
        }
        text_doc13.setText(LectureStringRemoteParametre("nom_cat"+categorie+"_scat"+souscategorie+"_zone"+zone+"_doc13"));
        text_note13.setText(LectureStringRemoteParametre("note_cat"+categorie+"_scat"+souscategorie+"_zone"+zone+"_doc13"));
        if (text_doc13.getText().toString().contentEquals("") == true)
        {
            LinearLayout lay13 = (LinearLayout) findViewById(R.id.layoutDoc13) ;
            lay13.removeAllViews() ;
            LinearLayout lay13b = (LinearLayout) findViewById(R.id.layoutSeparateur13) ;
            lay13b.removeAllViews() ;
        }

        // Bouton 14
        if (LectureStringRemoteParametre("image_cat"+categorie+"_scat"+souscategorie+"_zone"+zone+"_doc14").isEmpty() == false)
        {
            Bitmap bitmap = BitmapFactory.decodeFile(getDir("fichiers_utilisateur", MODE_PRIVATE) + "/" + LectureStringRemoteParametre("image_cat"+categorie+"_scat"+souscategorie+"_zone"+zone+"_doc14"));
            bouton_doc14.setImageBitmap(bitmap) ;
        }
        text_doc14.setText(LectureStringRemoteParametre("nom_cat"+categorie+"_scat"+souscategorie+"_zone"+zone+"_doc14"));
        text_note14.setText(LectureStringRemoteParametre("note_cat"+categorie+"_scat"+souscategorie+"_zone"+zone+"_doc14"));
        if (text_doc14.getText().toString().contentEquals("") == true)
        {
            LinearLayout lay14 = (LinearLayout) findViewById(R.id.layoutDoc14) ;
            lay14.removeAllViews() ;
            LinearLayout lay14b = (LinearLayout) findViewById(R.id.layoutSeparateur14) ;
            lay14b.removeAllViews() ;
        }

        // Bouton 15
        if (LectureStringRemoteParametre("image_cat"+categorie+"_scat"+souscategorie+"_zone"+zone+"_doc15").isEmpty() == false)
        {
            Bitmap bitmap = BitmapFactory.decodeFile(getDir("fichiers_utilisateur", MODE_PRIVATE) + "/" + LectureStringRemoteParametre("image_cat"+categorie+"_scat"+souscategorie+"_zone"+zone+"_doc15"));
            bouton_doc15.setImageBitmap(bitmap) ;
        }
        text_doc15.setText(LectureStringRemoteParametre("nom_cat"+categorie+"_scat"+souscategorie+"_zone"+zone+"_doc15"));
        text_note15.setText(LectureStringRemoteParametre("note_cat"+categorie+"_scat"+souscategorie+"_zone"+zone+"_doc15"));
        if (text_doc15.getText().toString().contentEquals("") == true)
        {
            LinearLayout lay15 = (LinearLayout) findViewById(R.id.layoutDoc15) ;
            lay15.removeAllViews() ;
            LinearLayout lay15b = (LinearLayout) findViewById(R.id.layoutSeparateur15) ;
            lay15b.removeAllViews() ;
        }

        // Bouton 16
        if (LectureStringRemoteParametre("image_cat"+categorie+"_scat"+souscategorie+"_zone"+zone+"_doc16").isEmpty() == false)
        {
            Bitmap bitmap = BitmapFactory.decodeFile(getDir("fichiers_utilisateur", MODE_PRIVATE) + "/" + LectureStringRemoteParametre("image_cat"+categorie+"_scat"+souscategorie+"_zone"+zone+"_doc16"));
            bouton_doc16.setImageBitmap(bitmap) ;
        }
        text_doc16.setText(LectureStringRemoteParametre("nom_cat"+categorie+"_scat"+souscategorie+"_zone"+zone+"_doc16"));
        text_note16.setText(LectureStringRemoteParametre("note_cat"+categorie+"_scat"+souscategorie+"_zone"+zone+"_doc16"));
        if (text_doc16.getText().toString().contentEquals("") == true)
        {
            LinearLayout lay16 = (LinearLayout) findViewById(R.id.layoutDoc16) ;
            lay16.removeAllViews() ;
            LinearLayout lay16b = (LinearLayout) findViewById(R.id.layoutSeparateur16) ;
            lay16b.removeAllViews() ;
        }

        // Bouton 17
        if (LectureStringRemoteParametre("image_cat"+categorie+"_scat"+souscategorie+"_zone"+zone+"_doc17").isEmpty() == false)
        {
            Bitmap bitmap = BitmapFactory.decodeFile(getDir("fichiers_utilisateur", MODE_PRIVATE) + "/" + LectureStringRemoteParametre("image_cat"+categorie+"_scat"+souscategorie+"_zone"+zone+"_doc17"));
            bouton_doc17.setImageBitmap(bitmap) ;
        }
        text_doc17.setText(LectureStringRemoteParametre("nom_cat"+categorie+"_scat"+souscategorie+"_zone"+zone+"_doc17"));
        text_note17.setText(LectureStringRemoteParametre("note_cat"+categorie+"_scat"+souscategorie+"_zone"+zone+"_doc17"));
        if (text_doc17.getText().toString().contentEquals("") == true)
        {
            LinearLayout lay17 = (LinearLayout) findViewById(R.id.layoutDoc17) ;
            lay17.removeAllViews() ;
            LinearLayout lay17b = (LinearLayout) findViewById(R.id.layoutSeparateur17) ;
            lay17b.removeAllViews() ;
        }

        // Bouton 18
        if (LectureStringRemoteParametre("image_cat"+categorie+"_scat"+souscategorie+"_zone"+zone+"_doc18").isEmpty() == false)
        {
            Bitmap bitmap = BitmapFactory.decodeFile(getDir("fichiers_utilisateur", MODE_PRIVATE) + "/" + LectureStringRemoteParametre("image_cat"+categorie+"_scat"+souscategorie+"_zone"+zone+"_doc18"));
            bouton_doc18.setImageBitmap(bitmap) ;
        }
        text_doc18.setText(LectureStringRemoteParametre("nom_cat"+categorie+"_scat"+souscategorie+"_zone"+zone+"_doc18"));
        text_note18.setText(LectureStringRemoteParametre("note_cat"+categorie+"_scat"+souscategorie+"_zone"+zone+"_doc18"));
        if (text_doc18.getText().toString().contentEquals("") == true)
        {
            LinearLayout lay18 = (LinearLayout) findViewById(R.id.layoutDoc18) ;
            lay18.removeAllViews() ;
            LinearLayout lay18b = (LinearLayout) findViewById(R.id.layoutSeparateur18) ;
            lay18b.removeAllViews() ;
        }

        // Bouton 19
        if (LectureStringRemoteParametre("image_cat"+categorie+"_scat"+souscategorie+"_zone"+zone+"_doc19").isEmpty() == false)
        {
            Bitmap bitmap = BitmapFactory.decodeFile(getDir("fichiers_utilisateur", MODE_PRIVATE) + "/" + LectureStringRemoteParametre("image_cat"+categorie+"_scat"+souscategorie+"_zone"+zone+"_doc19"));
            bouton_doc19.setImageBitmap(bitmap) ;
        }
        text_doc19.setText(LectureStringRemoteParametre("nom_cat"+categorie+"_scat"+souscategorie+"_zone"+zone+"_doc19"));
        text_note19.setText(LectureStringRemoteParametre("note_cat"+categorie+"_scat"+souscategorie+"_zone"+zone+"_doc19"));
        if (text_doc19.getText().toString().contentEquals("") == true)
        {
            LinearLayout lay19 = (LinearLayout) findViewById(R.id.layoutDoc19) ;
            lay19.removeAllViews() ;
            LinearLayout lay19b = (LinearLayout) findViewById(R.id.layoutSeparateur19) ;
            lay19b.removeAllViews() ;
        }

        // Bouton 20
        if (LectureStringRemoteParametre("image_cat"+categorie+"_scat"+souscategorie+"_zone"+zone+"_doc20").isEmpty() == false)
        {
            Bitmap bitmap = BitmapFactory.decodeFile(getDir("fichiers_utilisateur", MODE_PRIVATE) + "/" + LectureStringRemoteParametre("image_cat"+categorie+"_scat"+souscategorie+"_zone"+zone+"_doc20"));
            bouton_doc20.setImageBitmap(bitmap) ;
        }
        text_doc20.setText(LectureStringRemoteParametre("nom_cat"+categorie+"_scat"+souscategorie+"_zone"+zone+"_doc20"));
        text_note20.setText(LectureStringRemoteParametre("note_cat"+categorie+"_scat"+souscategorie+"_zone"+zone+"_doc20"));
        if (text_doc20.getText().toString().contentEquals("") == true)
        {
            LinearLayout lay20 = (LinearLayout) findViewById(R.id.layoutDoc20) ;
            lay20.removeAllViews() ;
            LinearLayout lay20b = (LinearLayout) findViewById(R.id.layoutSeparateur20) ;
            lay20b.removeAllViews() ;
        }



        // Puzzles personnels : la miniature de l'image choisie remplace l'image de la ligne
        ImageView[] boutons = {bouton_doc1, bouton_doc2, bouton_doc3, bouton_doc4, bouton_doc5, bouton_doc6, bouton_doc7, bouton_doc8, bouton_doc9, bouton_doc10, bouton_doc11, bouton_doc12, bouton_doc13, bouton_doc14, bouton_doc15, bouton_doc16, bouton_doc17, bouton_doc18, bouton_doc19, bouton_doc20};
        // This runs after the per-row images, so a thumbnail overrides the remote image. A
        // non-empty ref_grille + ".tmp" file in fichiers_utilisateur replaces the image of row i,
        // via boutons[i-1].
        for (int i = 1; i < 21; i++)
        {
            String ref_grille = LectureStringRemoteParametre("ref_grille_cat"+categorie+"_scat"+souscategorie+"_zone"+zone+"_doc"+i);
            File miniature = new File(getDir("fichiers_utilisateur", MODE_PRIVATE), ref_grille + ".tmp");
            // The isEmpty test keeps rows with no reference from matching a file named just
            // ".tmp". File.length() returns 0 for a missing file, so no thumbnail leaves the image
            // unchanged.
            if (ref_grille.isEmpty() == false && miniature.length() > 0)
            {
                boutons[i-1].setImageBitmap(BitmapFactory.decodeFile(miniature.getAbsolutePath()));
            }
        }

        //Message d'accueil
        if (DetectionMiseAjourDisponible() == true)
        {
            // "vide" is the parameter's "no message" value and leaves the layout text untouched. A
            // missing parameter reads as "", which is not "vide", so setText("") clears the
            // message.
            String message_mise_a_jour = LectureStringRemoteParametre("message_mise_a_jour") ;
            if (!message_mise_a_jour.contentEquals("vide") )
            {
                // Remplacement du message d'accueil par le message de mise à jour
                textViewMessage.setText(message_mise_a_jour.replace("{{br}}","\n"));
            }
        }
        else {
            // With no update pending, the welcome message is shown instead, using the same "vide"
            // rule and the {{br}}-to-newline conversion.
            String message = LectureStringRemoteParametre("message_accueil");
            if (!message.contentEquals("vide")) {
                // Ajout du message d'accueil
                textViewMessage.setText(message.replace("{{br}}", "\n"));
            }
        }

        // Timer des fichiers à télécharger
        StartTimerDownload(50,1000*1);//donne un retard de 50ms pour le premier lancement puis attend 1s avant la suite

        // Titre de fenêtre
        String title = LectureStringRemoteParametre("titre_cat"+categorie+"_scat"+souscategorie+"_zone"+zone);
        // Title fallback order: titre_..._zoneN, then nom_..._zoneN, then the app name, so the
        // window always gets a non-empty title.
        if (title.isEmpty()) title = LectureStringRemoteParametre("nom_cat"+categorie+"_scat"+souscategorie+"_zone"+zone);
        if (title.isEmpty()) title = getText(R.string.app_name).toString();
        setTitle(title) ;
        // Debug mode replaces the title chosen above with the app name plus the category name.
        if (LectureFichier("status_debug.ini").contentEquals("debug"))
        {
            setTitle(getText(R.string.app_name) + " " + LectureStringRemoteParametre("nom_cat"+categorie) +" (mode debug)");
        }

        EcritureFichier("requette_affichage_categorie",categorie);  // réécrit le fichier de catégorie
        // Envoi de statistiques anomymes
        EnvoiStats();



        // Pub is called after the rows are filled, and its own null check keeps the banner from
        // being added twice.
        Pub();

        // Colours are applied after all texts are set. Rows with no colour parameter keep the
        // layout's colour, and invalid lengths are filtered in SetTitreColor.
        for (int i = 1;i<21;i++)
        {
            String adresse = "couleurnom_cat"+categorie+"_scat"+souscategorie+"_zone"+zone+"_doc"+String.valueOf(i) ;
            String parametrecouleur = LectureStringRemoteParametre(adresse);
            if (parametrecouleur.isEmpty() == false)
            {
                SetTitreColor(i,parametrecouleur) ;
            }
        }

        // The same scheme for notes, with couleurnote_ keys and SetNoteColor.
        for (int i = 1;i<21;i++)
        {
            String adresse = "couleurnote_cat"+categorie+"_scat"+souscategorie+"_zone"+zone+"_doc"+String.valueOf(i) ;
            String parametrecouleur = LectureStringRemoteParametre(adresse);
            if (parametrecouleur.isEmpty() == false)
            {
                SetNoteColor(i,parametrecouleur) ;
            }
        }

    }

    private void SetTitreColor(int i,String parametrecouleur)
    {
        // Only 6- or 8-character values are used; any other length leaves the colour unchanged.
        // Example: "3366CC" becomes "FF3366CC" and then "#FF3366CC", a fully opaque colour. An
        // 8-character value is taken as alpha followed by RGB.
        if ((parametrecouleur.length() == 6) || (parametrecouleur.length() == 8))
        {
            if (parametrecouleur.length() == 6) parametrecouleur = "FF"+parametrecouleur;
            parametrecouleur="#"+parametrecouleur;
            if (i==1) text_doc1.setTextColor(GetColorFromString(parametrecouleur));
            if (i==2) text_doc2.setTextColor(GetColorFromString(parametrecouleur));
            if (i==3) text_doc3.setTextColor(GetColorFromString(parametrecouleur));
            if (i==4) text_doc4.setTextColor(GetColorFromString(parametrecouleur));
            if (i==5) text_doc5.setTextColor(GetColorFromString(parametrecouleur));
            if (i==6) text_doc6.setTextColor(GetColorFromString(parametrecouleur));
            if (i==7) text_doc7.setTextColor(GetColorFromString(parametrecouleur));
            if (i==8) text_doc8.setTextColor(GetColorFromString(parametrecouleur));
            if (i==9) text_doc9.setTextColor(GetColorFromString(parametrecouleur));
            if (i==10) text_doc10.setTextColor(GetColorFromString(parametrecouleur));
            if (i==11) text_doc11.setTextColor(GetColorFromString(parametrecouleur));
            if (i==12) text_doc12.setTextColor(GetColorFromString(parametrecouleur));
            if (i==13) text_doc13.setTextColor(GetColorFromString(parametrecouleur));
            if (i==14) text_doc14.setTextColor(GetColorFromString(parametrecouleur));
            if (i==15) text_doc15.setTextColor(GetColorFromString(parametrecouleur));
            if (i==16) text_doc16.setTextColor(GetColorFromString(parametrecouleur));
            if (i==17) text_doc17.setTextColor(GetColorFromString(parametrecouleur));
            if (i==18) text_doc18.setTextColor(GetColorFromString(parametrecouleur));
            if (i==19) text_doc19.setTextColor(GetColorFromString(parametrecouleur));
            if (i==20) text_doc20.setTextColor(GetColorFromString(parametrecouleur));
        }

    }

    private void SetNoteColor(int i, String parametrecouleur)
    {
        if ((parametrecouleur.length() == 6) || (parametrecouleur.length() == 8))
        {
            // The same normalisation as SetTitreColor: six hex digits get an opaque "FF" alpha,
            // then "#" is prefixed for parseColor.
            if (parametrecouleur.length() == 6) parametrecouleur = "FF"+parametrecouleur;
            parametrecouleur="#"+parametrecouleur;
            if (i==1) text_note1.setTextColor(GetColorFromString(parametrecouleur));
            if (i==2) text_note2.setTextColor(GetColorFromString(parametrecouleur));
            if (i==3) text_note3.setTextColor(GetColorFromString(parametrecouleur));
            if (i==4) text_note4.setTextColor(GetColorFromString(parametrecouleur));
            if (i==5) text_note5.setTextColor(GetColorFromString(parametrecouleur));
            if (i==6) text_note6.setTextColor(GetColorFromString(parametrecouleur));
            if (i==7) text_note7.setTextColor(GetColorFromString(parametrecouleur));
            if (i==8) text_note8.setTextColor(GetColorFromString(parametrecouleur));
            if (i==9) text_note9.setTextColor(GetColorFromString(parametrecouleur));
            if (i==10) text_note10.setTextColor(GetColorFromString(parametrecouleur));
            if (i==11) text_note11.setTextColor(GetColorFromString(parametrecouleur));
            if (i==12) text_note12.setTextColor(GetColorFromString(parametrecouleur));
            if (i==13) text_note13.setTextColor(GetColorFromString(parametrecouleur));
            if (i==14) text_note14.setTextColor(GetColorFromString(parametrecouleur));
            if (i==15) text_note15.setTextColor(GetColorFromString(parametrecouleur));
            if (i==16) text_note16.setTextColor(GetColorFromString(parametrecouleur));
            if (i==17) text_note17.setTextColor(GetColorFromString(parametrecouleur));
            if (i==18) text_note18.setTextColor(GetColorFromString(parametrecouleur));
            if (i==19) text_note19.setTextColor(GetColorFromString(parametrecouleur));
            if (i==20) text_note20.setTextColor(GetColorFromString(parametrecouleur));
        }


    }



    private int GetColorFromString(String str_color)
    {
        int coul = Color.parseColor(str_color) ;
        return coul;
    }


    /**
     * Builds one line "Apli=<num_volume>_<page name>_or:<h|v>" and starts ServiceEnvoiStats only
     * when it differs from the line stored last time. Revisiting the same page in the same
     * orientation therefore sends nothing.
     */
    public void EnvoiStats()
    {
        if (ConnexionOK() == true)
        {
            String parametre= "Apli=" + getString(R.string.num_volume);
            String page = "_" + LectureStringRemoteParametre("nom_cat"+categorie+"_scat"+souscategorie+"_zone"+zone);
            // An empty zone name leaves page as "_", which is replaced by "_Niveau4" so the line
            // still names the screen.
            if (page.contentEquals("_") == false)
            {
                parametre += page;
            }
            else
            {
                parametre += "_Niveau4" ;
            }

            //Orientation écran

            DisplayMetrics metrics;
            metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int largeur_ecran = metrics.widthPixels;
            int hauteur_ecran = metrics.heightPixels;
            String orientation="";
            // A square screen counts as "v", because only a strictly wider screen is "h".
            if (largeur_ecran>hauteur_ecran) orientation="h"; else orientation="v";
            parametre += "_or:" + orientation ;

            parametre = parametre.replace("/","|");
            parametre = parametre.replace(" - ","-");
            parametre = parametre.replace(" :",":") ;
            parametre = parametre.replace(" ","_");
            parametre = parametre.replace("é","e");
            parametre = parametre.replace("è","e");
            parametre = parametre.replace("à","a");



            // Mise au format des caractères accentués
            parametre = MiseEnFormeStringStats(parametre);

            // The stored line is the dedupe key and also what ServiceEnvoiStats is given through
            // storage. It is written before the service starts so the service reads the new value.
            if (LectureFichier("ligne_parametres_stats").contentEquals(parametre)==false) {
                EcritureFichier("ligne_parametres_stats", parametre);
                Intent intUpdate = new Intent(this, ServiceEnvoiStats.class);
                startService(intUpdate);
            }


        };
    }

    /**
     * Keeps only '=', ASCII letters and digits; every other character becomes '_', including '|',
     * ':', '-' and '_' itself. Example: "Apli=12_Mots fléchés_or:v" becomes
     * "Apli=12_Mots_fleches_or_v". The accent replacements run first so accented letters survive
     * as plain letters instead of '_'.
     */
    public String  MiseEnFormeStringStats(String txt)
    {
        String ligne = txt ;

        ligne = ligne.replace("/","|");
        ligne = ligne.replace(" - ","-");
        ligne = ligne.replace(" :",":") ;
        ligne = ligne.replace(" ","_");
        ligne = ligne.replace("é","e");
        ligne = ligne.replace("è","e");
        ligne = ligne.replace("ê","e");
        ligne = ligne.replace("à","a");
        ligne = ligne.replace("â","a");
        ligne = ligne.replace("ï","i");
        ligne = ligne.replace("î","i");
        ligne = ligne.replace("ô","o");
        ligne = ligne.replace("ö","o");
        ligne = ligne.replace("û","u");
        ligne = ligne.replace("ü","u");
        ligne = ligne.replace("ù","u");
        ligne = ligne.replace("ç","c");
        ligne = ligne.replace("°","o");

        String ret = "";
        // The loop works one char at a time and builds the result by string concatenation. The
        // output has the same length as the string after the replacements above.
        for (int i = 0; i < ligne.length() ; i++) {
            boolean nochange = false;
            if (ligne.charAt(i) =='=') nochange = true ;
            if (  (ligne.charAt(i) >= 'a') && (ligne.charAt(i) <= 'z') ) nochange = true ;
            if (  (ligne.charAt(i)  >= 'A') && (ligne.charAt(i)  <= 'Z') ) nochange = true ;
            if (  (ligne.charAt(i)  >= '0') && (ligne.charAt(i)  <= '9') ) nochange = true ;
            if (nochange == true) ret += ligne.charAt(i); else ret += "_";
        }
        return ret ;
    }

    public void SetOrientation()
    {
        // Only "portrait" and "paysage" force an orientation; any other value, including "",
        // leaves the system default.
        String orientation = LectureStringRemoteParametre("orientation") ;
        if (orientation.contentEquals("portrait") == true)
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        if (orientation.contentEquals("paysage") == true)
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }


    @Override
    protected void onStart()
    {
        super.onStart();
    }

    /**
     * "0" returns to Splash. Otherwise the target is a comma list of 1 to 3 parts that picks
     * Niveau2, Niveau3 or Niveau4 and first writes the matching requette files. Example: "2,1,3"
     * writes 2, 1 and 3 and opens a new Niveau4 on that zone. Deeper files are not cleared, and a
     * list of 4 or more parts opens nothing.
     */
    public void Saut(String cible)
    {
        if (cible.contentEquals("0") == true)
        {
            RetourAccueil();
        }
        else {
            // Format: categorie,souscategorie,zone
            String[] table_cible = cible.split(",");
            if (table_cible.length == 1) {
                // Cas avec catégorie seule
                EcritureFichier("requette_affichage_categorie", table_cible[0]);
                Intent intent = new Intent(this, Niveau2.class);
                startActivity(intent);
            }
            if (table_cible.length == 2) {
                // Cas avec catégorie et sous catégorie
                EcritureFichier("requette_affichage_categorie", table_cible[0]);
                EcritureFichier("requette_affichage_souscategorie", table_cible[1]);
                Intent intent = new Intent(this, Niveau3.class);
                startActivity(intent);
            }
            if (table_cible.length == 3) {
                // Cas avec catégorie et sous catégorie et zone
                EcritureFichier("requette_affichage_categorie", table_cible[0]);
                EcritureFichier("requette_affichage_souscategorie", table_cible[1]);
                EcritureFichier("requette_affichage_zone", table_cible[2]);
                Intent intent = new Intent(this, Niveau4.class);
                startActivity(intent);
            }
        }
    }




    public void RetourAccueil()
    {
        // The flag file is written before Splash starts, so Splash sees it when it launches.
        EcritureFichier("requette_spash_demarrage","instantanee") ;
        Intent intent = new Intent(this, Splash.class);
        startActivity(intent);
    }

    /**
     * The row's special parameter decides the action. "paragraphe" rows do nothing; "saut" rows
     * jump to the cible target. Any other row writes the four requette files, then opens a grid if
     * a grille text exists, otherwise a document by its url parameter. Example suffix for row 7:
     * "_cat2_scat1_zone3_doc7".
     */
    public void ClickDocument(int tdoc)
    {
        String str_doc = String.valueOf(tdoc);
        String suffixe = "_cat"+categorie+"_scat"+souscategorie+"_zone"+zone+"_doc"+str_doc;

        String special =  LectureStringRemoteParametre("special"+suffixe) ;
        if (special.contentEquals("paragraphe")==false) {
            if (special.contentEquals("saut")) {
                Saut(LectureStringRemoteParametre("cible"+suffixe));
            } else {
                // Le document affiché : les visionneuses relisent ces fichiers
                EcritureFichier("requette_affichage_categorie", categorie);
                EcritureFichier("requette_affichage_souscategorie", souscategorie);
                EcritureFichier("requette_affichage_zone", zone);
                EcritureFichier("requette_affichage_document", str_doc);
                String grille = LectureStringRemoteParametre("grille"+suffixe);
                if (grille.isEmpty() == false) {
                    OuvertureGrille(grille, LectureStringRemoteParametre("ref_grille"+suffixe));
                } else {
                    OuvertureDocument(LectureStringRemoteParametre("url"+suffixe));
                }
            }
        }
    }

    // Type de grille : valeur de la ligne "type=" du texte de la grille
    private String TypeGrille(String grille)
    {
        String[] lignes = grille.replace("$", "#").split("\u00a3");
        for (String ligne : lignes) {
            if (ligne.startsWith("type=")) return ligne.substring(5);
        }
        return "";
    }

    public void OuvertureGrille(String grille, String ref_grille)
    {
        // An empty or unknown type falls back to GrilleFleche. The intent carries no extras, so
        // the opened screen receives nothing through it; ClickDocument has already written the
        // selection to files.
        String type = TypeGrille(grille);
        Class<?> activite = GrilleFleche.class;
        if (type.contentEquals("fleche_melangee")) activite = GrilleFlecheMelangee.class;
        if (type.contentEquals("croise")) activite = GrilleCroise.class;
        if (type.contentEquals("mele")) activite = GrilleMele.class;
        if (type.contentEquals("sudoku")) activite = GrilleSudoku.class;
        if (type.contentEquals("puzzle")) activite = GraphicPuzzle.class;
        if (type.contentEquals("conf_puzzle")) {
            activite = GraphicPuzzle.class;
            // A personal puzzle whose status file is not exactly "oui" is first sent to
            // FileBrowserPuzzle. The reference is stored in file_browser_puzzle_a_creer.txt so
            // that screen knows which puzzle it builds.
            if (LectureFichier("status_puzzl_perso_cree_" + ref_grille + ".txt").contentEquals("oui") == false) {
                // Puzzle personnel pas encore créé : choix de l'image
                EcritureFichier("file_browser_puzzle_a_creer.txt", ref_grille);
                activite = FileBrowserPuzzle.class;
            }
        }
        Intent intent = new Intent(this, activite);
        startActivity(intent);
    }

    public void OuvertureDocument(String urldoc)
    {
        // The tests run in order: the external-app marker anywhere in the value, then the exact
        // word-index marker, then the file ending.
        if (urldoc.contains("{{external_app}}"))
        {
            LancementAppliExterne(urldoc.replace("{{external_app}}","")) ;
        }
        else if (urldoc.contentEquals("{{index_des_mots}}"))
        {
            startActivity(new Intent(this, DisplayDocumentTexte.class));
        }
        else if (urldoc.length() >= 7)
        {
            // The last 6 characters are uppercased and searched for an extension. Example:
            // "page.html" gives "E.HTML", which opens the HTML viewer; "doc.txt" gives "OC.TXT",
            // which opens the text viewer. Values shorter than 7 characters open nothing.
            String fin = urldoc.substring(urldoc.length() - 6).toUpperCase();
            if (fin.contains(".TXT")) {
                startActivity(new Intent(this, DisplayDocumentTexte.class));
            } else if (fin.contains(".HTML") || fin.contains(".HTM") || fin.contains(".PHP") || fin.contains(".ASP")) {
                startActivity(new Intent(this, DisplayDocumentHtml.class));
            } else {
                startActivity(new Intent(this, DisplayDocument.class));
            }
        }
    }

    public void LancementAppliExterne(String str_package)
    {
        Intent intent = getPackageManager().getLaunchIntentForPackage(str_package);
        if (intent != null) {
            // We found the activity now start the activity
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // FLAG_ACTIVITY_NEW_TASK starts the other app in its own task rather than on top of
            // this one.
            startActivity(intent);
        } else {
            // Bring user to the market
            Intent intentMarket = new Intent(Intent.ACTION_VIEW);
            intentMarket.setData(Uri.parse("market://details?id=" + str_package));
            startActivity(intentMarket);
        }
    }

    public void ClickBannierePubImage()
    {
        // The link comes from banniere_sup_link and goes through AccesURL, so it is only opened
        // while a network is connected.
        String url = LectureStringRemoteParametre("banniere_sup_link");
        AccesURL(url);
    }

    public void ClickBannierePubImageBas()
    {
        String url = LectureStringRemoteParametre("banniere_inf_link");
        AccesURL(url);
    }

    public void ClickMessageAccueil()
    {
        // The same update test that chose the message text is repeated here, so a tap always
        // matches what is shown. With an update pending, the store page for the remote "package"
        // is opened.
        if (DetectionMiseAjourDisponible() == true)
        {
            // Mettre à jour en allant sur le market
            Intent intent = new Intent(Intent.ACTION_VIEW);
            String nm_package = LectureStringRemoteParametre("package");
            intent.setData(Uri.parse("market://details?id=" + nm_package));
            startActivity(intent);
        }
        else {
            // Aller à une URL externe
            String url_message = LectureStringRemoteParametre("url_message_accueil");
            // Both "" and "vide" mean no link, so tapping a plain welcome message does nothing.
            if ((url_message.isEmpty() == false) && (url_message.contentEquals("vide") == false)) {
                AccesURL(url_message);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_accueil, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        boolean flag_traite_deja_ok = false;
        int id = item.getItemId();

        // Only the options entry is handled here. Every other item falls through to the
        // superclass.
        if (id == R.id.menu_options)
        {
            flag_traite_deja_ok=true;
            Intent  intent = new Intent(this, Options.class);
            startActivity(intent);
        }

        if (id == R.menu.menu_accueil)
        {
            flag_traite_deja_ok=true;
        }

        if (flag_traite_deja_ok==false)  return super.onOptionsItemSelected(item);
        else return true;
    }

    private boolean DetectionMiseAjourDisponible()
    {
        // Retourne True s'il y a une mise à jour disponible
        boolean result = false ;
        // A missing or non-numeric remote app_version reads as 0 and never reports an update.
        int num_ver = LectureIntRemoteParametreParametre("app_version");
        int ver_encours = 0;
        if (getString(R.string.app_version).isEmpty() == false) ver_encours = Integer.parseInt(getString(R.string.app_version));
        // An empty or zero local version disables the test. Example: remote 15 and local 14 return
        // true; remote 14 and local 14 return false.
        if ((ver_encours != 0) && (num_ver > ver_encours))
        {
            result = true ;
        }
        return result ;
    }

    /**
     * Values are stored as "<name> = value;" in remote_ini.ini. If a key with "_" plus the
     * language from resources exists, it is used instead of the plain name. An empty name returns
     * the whole file text.
     */
    private String LectureStringRemoteParametre(String _nm_valeur)
    {
        String recherche ;
        String ret;
        String nm_valeur = _nm_valeur ;


        if (contenu_brut_fichier_remote_ini.isEmpty()==true)
        {
            contenu_brut_fichier_remote_ini = LectureFichier("remote_ini.ini") ;
        }

        // Determiner s'il y a une version laguage pour cette valeur
        if (contenu_brut_fichier_remote_ini.contains("<" + nm_valeur + "_"+getString(R.string.language)+"> = ") == true)
        {
            nm_valeur += "_"+getString(R.string.language) ;
        }
        if (contenu_brut_fichier_remote_ini.contentEquals("") == true)
        {
            ret = "" ;
        }
        else {
            if (nm_valeur.contentEquals(""))
            {
                ret = contenu_brut_fichier_remote_ini ;
            }
            else {
                recherche = "<" + nm_valeur + "> = ";
                if (contenu_brut_fichier_remote_ini.contains(recherche)) {
                    int index1 = contenu_brut_fichier_remote_ini.indexOf(recherche, 0) + recherche.length();
                    int index2 = contenu_brut_fichier_remote_ini.indexOf(";", index1);
                    // Example: "<titre_cat1> = Ligne 1{{br}}Ligne 2;" gives the two lines
                    // separated by a newline.
                    ret = contenu_brut_fichier_remote_ini.substring(index1, index2).replace("{{br}}", "\n").replace("{{BR}}", "\n");
                    // A value containing both "[[" and "]]" is a reference. All brackets are
                    // stripped and the remainder is looked up as a key, e.g. "[[nom_cat1]]"
                    // returns the value of nom_cat1.
                    if ((ret.contains("[[")) && (ret.contains("]]"))) {
                        // Valeur renvoyant vers un autre paramètre
                        String ret1 = ret.replace("[[", "");
                        ret1 = ret1.replace("]]", "");
                        ret = LectureStringRemoteParametre(ret1);
                    }
                } else {
                    ret = "";
                }
            }
        }
        return ret;

    }


    /**
     * Returns 0 when the parameter is missing or not a valid integer, so callers cannot tell
     * "absent" from an actual 0.
     */
    private int LectureIntRemoteParametreParametre(String nm_valeur)
    {
        int intvaleur= 0 ;
        String stringvaleur = LectureStringRemoteParametre(nm_valeur);
        if (stringvaleur .contentEquals("") == false)
        {
            try
            {
                intvaleur=Integer.parseInt(stringvaleur);
            }
            catch (Exception E){}
        }
        return intvaleur ;
    }

    /**
     * Replaces the whole file with monText. Errors are only printed, so callers cannot tell
     * whether the write succeeded.
     */
    private void EcritureFichier(String nomFichier,String monText)
    {
        BufferedWriter fileWriter = null;
        try
        {
            File dir = getDir("fichiers_utilisateur", MODE_PRIVATE);
            File newfile = new File(dir.getAbsolutePath()+File.separator+ nomFichier);
            newfile.createNewFile();
            fileWriter = new BufferedWriter (new OutputStreamWriter(new FileOutputStream(newfile)));
            fileWriter.write(monText);
        }
        catch (Exception E){ E.printStackTrace();}
        finally
        {
            try
            {
                if (fileWriter != null) fileWriter.close();
            }
            catch (IOException E) {E.printStackTrace();}
        }
    }

    /**
     * Returns "" for a missing file or a read error. Lines are concatenated with no separator, so
     * every stored value is read back as a single line.
     */
    private String LectureFichier(String nomFichier)
    {
        StringBuffer datax = new StringBuffer("");
        BufferedReader fileReader = null;
        String monText ="";
        File dir = getDir("fichiers_utilisateur", MODE_PRIVATE);
        File newfile = new File(dir.getAbsolutePath()+File.separator+ nomFichier);
        if (newfile.exists())  {
            try
            {
                fileReader = new BufferedReader (new InputStreamReader (new FileInputStream (newfile)));
                String ligne;
                while ((ligne = fileReader.readLine()) != null )  {
                    datax.append(ligne);
                }
                monText = datax.toString();
            }
            catch (Exception E){E.printStackTrace();}
            finally
            {
                try
                {
                    if (fileReader != null) fileReader.close();
                }
                catch (IOException E) {E.printStackTrace();}
            }
        }
        return monText;
    }

    private void InfoBulle (String message,boolean force)
    {
        // The toast shows only when info_bulles_aide.ini is exactly "oui" or when force is true.
        // AccesURL forces it so the "not connected" notice is always visible.
        if ((LectureFichier("info_bulles_aide.ini").contentEquals("oui")) || (force == true))
        {
            Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            TextView vue = (TextView) toast.getView().findViewById(android.R.id.message);
            vue.setTextColor(Color.YELLOW);
            toast.show();

        }
    }

    /**
     * The OK button only dismisses the dialog; nothing else happens on close.
     */
    public void MessageBox (String message,String titre)
    {
        new AlertDialog.Builder (this)
                .setTitle(titre)
                .setMessage(message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {}
                })
                .show();

    }
    public void AccesURL (String url)
    {
        // The URL is opened only when ConnexionOK finds a connected network. Otherwise the forced
        // toast explains why nothing opened.
        if (ConnexionOK()==true)
        {
            Intent i = new Intent(Intent.ACTION_VIEW);
            Uri u = Uri.parse(url);
            i.setData(u);
            startActivity(i);
        }
        else
        {
            InfoBulle(getString(R.string.message_non_connecte),true);
        }
    }

    public boolean ConnexionOK()
    {
        // Returns true as soon as any network reports CONNECTED. A null manager or a null network
        // list gives false.
        ConnectivityManager manager= (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if(manager!= null)
        {
            NetworkInfo[] info=manager.getAllNetworkInfo();
            if(info!= null)
            {
                for (int i = 0; i < info.length; i++)
                {
                    if (info[i].getState() == NetworkInfo.State.CONNECTED)
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public int  GetTempsDepuisInitialisation()
    {
        // The install file holds the install time in whole hours since the epoch. A missing file
        // gives 9999999. Example: stored 420000 and now 420024 give 24 hours.
        String time_init = LectureFichier("install_" + getString(R.string.num_volume) + ".dat");
        int duree;
        if (time_init.contentEquals("") == true) duree= 9999999;
        else {
            BigInteger big = new BigInteger(time_init);
            int start = big.intValue();
            Long tsnow = System.currentTimeMillis() / 3600000;
            int now = tsnow.intValue();
            // Temps en heures depuis l'installation
            duree = now - start;
        }
        return duree ;
    }

    /**
     * onCreate calls this with 50 and 1000, so the first check runs after 50 ms and then every
     * second. Each call creates a new Timer and stores it in myTimer.
     */
    public void StartTimerDownload(long time_initial,long time_repet)
    {
        //Lancement du timer de téléchargement au bout de time_initial ms, puis toutes les x millisecondes
        // Utiliser time_repet=0 si on veut que ça ne se répète pas (un seul lancement)
        myTimer = new Timer();
        if (time_repet == 0 ) myTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                OnTimerDownload();
            }
        }, time_initial);
        else myTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                OnTimerDownload();
            }
        }, time_initial,time_repet);
    }
    private void OnTimerDownload(){
        // The timer thread only posts here. handlerTimerDownload was created with the activity on
        // the main thread, so the download checks and their file reads run on the UI thread.
        handlerTimerDownload.post(new Runnable() {
            @Override
            public void run() {
                TelechargementFichiersGraphiques();
            }
        });
    }

    public void TelechargementFichiersGraphiques()
    {
        // Each tick tries both banners. DownloadFile returns early once a file exists or while the
        // lock is taken, so the lower banner waits for a later tick after the upper one has
        // released the lock.
        DownloadFile( LectureStringRemoteParametre("banniere_sup_url"),LectureStringRemoteParametre("banniere_sup_fichier"),false);
        DownloadFile( LectureStringRemoteParametre("banniere_inf_url"),LectureStringRemoteParametre("banniere_inf_fichier"),false);
    }

    public void DownloadFile(String url_to_download, String nm_fich, boolean force)
    {
        if ((url_to_download.isEmpty()==false) && (nm_fich.isEmpty()==false)) {
            File dirtest = getDir("fichiers_utilisateur", MODE_PRIVATE);
            File filetest = new File(dirtest.getAbsolutePath() + File.separator + nm_fich);
            // A download starts only when the target file is absent (or force is set) and
            // downloadservice1_occupation reads exactly "libre". A missing lock file reads as ""
            // and blocks downloads until "libre" is written.
            if (((filetest.exists() == false) || (force == true)) && (LectureFichier("downloadservice1_occupation").contentEquals("libre"))) {
                // The lock is taken before the parameters are written and the service is started.
                // The next tick one second later then sees "occupe" and starts no second download.
                EcritureFichier("downloadservice1_occupation", "occupe");
                EcritureFichier("downloadservice1_url_to_download", url_to_download);
                EcritureFichier("downloadservice1_nm_fichier", nm_fich);
                Intent intUpdate = new Intent(this, DownloadService1.class);
                startService(intUpdate);
            }
        }
    }

    public void EnvoiEnregistrement(String enregistrement)
    {
        // Etape d'envoi d'un enregistrement vers le serveur
        if (ConnexionOK() == true) {

            // Same line format and dedupe file as EnvoiStats, but with the caller's text, no
            // orientation suffix, and only the partial character replacement below.
            String parametre = "Apli=" + getString(R.string.num_volume);
            String page = "_" + enregistrement;

            if (page.contentEquals("_") == false) {
                parametre += page;
            } else {
                // An empty record gives a page of "_", which becomes "_niveau4" here.
                parametre += "_niveau4";
            }

            parametre = parametre.replace("/", "|");
            parametre = parametre.replace(" - ", "-");
            parametre = parametre.replace(" :", ":");
            parametre = parametre.replace(" ", "_");
            parametre = parametre.replace("é", "e");
            parametre = parametre.replace("è", "e");
            parametre = parametre.replace("à", "a");


            // Shares ligne_parametres_stats with EnvoiStats. A record equal to the last stats line
            // is therefore not sent, and sending one changes what EnvoiStats compares against.
            if (LectureFichier("ligne_parametres_stats").contentEquals(parametre) == false) {
                EcritureFichier("ligne_parametres_stats", parametre);
                Intent intUpdate = new Intent(this, ServiceEnvoiStats.class);
                startService(intUpdate);
            }
        }
    }

    public int ConvertStringToInt(String str)
    {
        int myNum = 0;

        try {
            // Empty or non-numeric text, such as the "" that LectureFichier returns for a missing
            // file, gives 0.
            myNum = Integer.parseInt(str);
        } catch(NumberFormatException nfe) {
            // valeur par défaut 0
        }
        return myNum ;
    }



}
