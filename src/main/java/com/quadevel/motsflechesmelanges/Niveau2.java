/*
 * Shows one category screen with up to twenty sub-entries, each an image, a title and a note, for
 * the category id stored in the private file "requette_affichage_categorie". Every label, image
 * name, colour and link comes from the key/value text in remote_ini.ini, read through
 * LectureStringRemoteParametre with keys built as "<prefix>_cat<category>_scat<slot>". Small text
 * files in the "fichiers_utilisateur" directory serve as shared state with other screens and
 * services: a click writes request files and then starts the next activity or a direct-document
 * viewer. After onCreate fills the slots, a Timer posts a check to the main thread every second,
 * and that check hands missing banner files to DownloadService1 through a file-based busy flag.
 * Lifecycle callbacks pause, resume and destroy the optional ad banner, and the timer is torn down
 * in onDestroy.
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

/**
 * The twenty slots are kept as parallel numbered fields rather than arrays, so slot i always means
 * bouton_doci, text_doci and text_notei together. Any change to the number of slots must touch
 * onCreate, SetTextesSize, SetTitreColor, SetNoteColor and the two colour loops in step.
 */
public class Niveau2 extends AppCompatActivity {

    public static final String TAG = "Network Connect";

    /**
     * Image of each slot; onCreate binds it to the same slot index it passes to
     * ClickSousCategorie, and fills it from the "image_cat…_scat<i>" file when that key is set.
     */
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
    ImageView bouton_doc13;
    ImageView bouton_doc14;
    ImageView bouton_doc15;
    ImageView bouton_doc16;
    ImageView bouton_doc17;
    ImageView bouton_doc18;
    ImageView bouton_doc19;
    ImageView bouton_doc20;

    /**
     * Title of each slot. It is clickable like the image, and an empty title after loading is what
     * makes onCreate strip that slot's layout and separator from the screen.
     */
    TextView  text_doc1;
    TextView  text_doc2;
    TextView  text_doc3;
    TextView  text_doc4;
    TextView  text_doc5;
    TextView  text_doc6;
    TextView  text_doc7;
    TextView  text_doc8;
    TextView  text_doc9;
    TextView  text_doc10;
    TextView  text_doc11;
    TextView  text_doc12;
    TextView  text_doc13;
    TextView  text_doc14;
    TextView  text_doc15;
    TextView  text_doc16;
    TextView  text_doc17;
    TextView  text_doc18;
    TextView  text_doc19;
    TextView  text_doc20;

    /**
     * Note line under each slot title; these views get text and colour but no click listener.
     */
    TextView  text_note1;
    TextView  text_note2;
    TextView  text_note3;
    TextView  text_note4;
    TextView  text_note5;
    TextView  text_note6;
    TextView  text_note7;
    TextView  text_note8;
    TextView  text_note9;
    TextView  text_note10;
    TextView  text_note11;
    TextView  text_note12;
    TextView  text_note13;
    TextView  text_note14;
    TextView  text_note15;
    TextView  text_note16;
    TextView  text_note17;
    TextView  text_note18;
    TextView  text_note19;
    TextView  text_note20;

    /**
     * Message area under the slots: it shows either the update message or the welcome message, and
     * tapping it runs ClickMessageCategorie, which applies the same update test to choose what to
     * open.
     */
    TextView textViewMessage;
    public  String retour_DownloadTask = "";

    public int max_size_download = 10000 ;

    public String  url;

    /**
     * Set to true by onCreate only when the install timestamp file did not exist yet, that is on
     * the first run of this volume on the device.
     */
    boolean flag_premiere_utilisation = false ;

    /**
     * Header web view; onCreate either removes its whole layout or loads a generated entete.html
     * into it.
     */
    WebView wventete ;

    /**
     * Stays null unless Pub decides to show a banner, so every lifecycle method checks it before
     * forwarding pause, resume or destroy.
     */
    AdView mAdView  ;

    String categorie = "1";

    /**
     * Lazy cache of the whole remote_ini.ini text, filled on the first
     * LectureStringRemoteParametre call and then reused for the life of this activity instance. An
     * empty value means "not loaded", so an empty or missing file is read again on every lookup,
     * and edits to the file after the first load are not seen here.
     */
    String contenu_brut_fichier_remote_ini = "";

    /**
     * Holds the Timer from the most recent StartTimerDownload call so onDestroy can cancel it.
     */
    Timer timerDownload ;

    /**
     * Applies the two pixel sizes stored in the ini files to every title, every note and the
     * message view. It must run after onCreate has looked up all those views, since the fields are
     * null before that.
     */
    private void SetTextesSize()
    {
        // ConvertStringToInt turns a missing file (read as "") or a non-numeric content into 0, so
        // those cases give a text size of 0.
        int taille_texte_nom = ConvertStringToInt(LectureFichier("taille_caracteres_titres.ini"));
        int taille_texte_note = ConvertStringToInt(LectureFichier("taille_caracteres_textes.ini"));
        // COMPLEX_UNIT_PX means the stored numbers are raw screen pixels, not scaled by density or
        // the user's font setting.
        text_doc1.setTextSize( TypedValue.COMPLEX_UNIT_PX ,taille_texte_nom);
        text_doc2.setTextSize( TypedValue.COMPLEX_UNIT_PX ,taille_texte_nom);
        text_doc3.setTextSize( TypedValue.COMPLEX_UNIT_PX ,taille_texte_nom);
        text_doc4.setTextSize( TypedValue.COMPLEX_UNIT_PX ,taille_texte_nom);
        text_doc5.setTextSize( TypedValue.COMPLEX_UNIT_PX ,taille_texte_nom);
        text_doc6.setTextSize( TypedValue.COMPLEX_UNIT_PX ,taille_texte_nom);
        text_doc7.setTextSize( TypedValue.COMPLEX_UNIT_PX ,taille_texte_nom);
        text_doc8.setTextSize( TypedValue.COMPLEX_UNIT_PX ,taille_texte_nom);
        text_doc9.setTextSize( TypedValue.COMPLEX_UNIT_PX ,taille_texte_nom);
        text_doc10.setTextSize( TypedValue.COMPLEX_UNIT_PX ,taille_texte_nom);
        text_doc11.setTextSize( TypedValue.COMPLEX_UNIT_PX ,taille_texte_nom);
        text_doc12.setTextSize( TypedValue.COMPLEX_UNIT_PX ,taille_texte_nom);
        text_doc13.setTextSize( TypedValue.COMPLEX_UNIT_PX ,taille_texte_nom);
        text_doc14.setTextSize( TypedValue.COMPLEX_UNIT_PX ,taille_texte_nom);
        text_doc15.setTextSize( TypedValue.COMPLEX_UNIT_PX ,taille_texte_nom);
        text_doc16.setTextSize( TypedValue.COMPLEX_UNIT_PX ,taille_texte_nom);
        text_doc17.setTextSize( TypedValue.COMPLEX_UNIT_PX ,taille_texte_nom);
        text_doc18.setTextSize( TypedValue.COMPLEX_UNIT_PX ,taille_texte_nom);
        text_doc19.setTextSize( TypedValue.COMPLEX_UNIT_PX ,taille_texte_nom);
        text_doc20.setTextSize( TypedValue.COMPLEX_UNIT_PX ,taille_texte_nom);

        text_note1.setTextSize( TypedValue.COMPLEX_UNIT_PX ,taille_texte_note);
        text_note2.setTextSize( TypedValue.COMPLEX_UNIT_PX ,taille_texte_note);
        text_note3.setTextSize( TypedValue.COMPLEX_UNIT_PX ,taille_texte_note);
        text_note4.setTextSize( TypedValue.COMPLEX_UNIT_PX ,taille_texte_note);
        text_note5.setTextSize( TypedValue.COMPLEX_UNIT_PX ,taille_texte_note);
        text_note6.setTextSize( TypedValue.COMPLEX_UNIT_PX ,taille_texte_note);
        text_note7.setTextSize( TypedValue.COMPLEX_UNIT_PX ,taille_texte_note);
        text_note8.setTextSize( TypedValue.COMPLEX_UNIT_PX ,taille_texte_note);
        text_note9.setTextSize( TypedValue.COMPLEX_UNIT_PX ,taille_texte_note);
        text_note10.setTextSize( TypedValue.COMPLEX_UNIT_PX ,taille_texte_note);
        text_note11.setTextSize( TypedValue.COMPLEX_UNIT_PX ,taille_texte_note);
        text_note12.setTextSize( TypedValue.COMPLEX_UNIT_PX ,taille_texte_note);
        text_note13.setTextSize( TypedValue.COMPLEX_UNIT_PX ,taille_texte_note);
        text_note14.setTextSize( TypedValue.COMPLEX_UNIT_PX ,taille_texte_note);
        text_note15.setTextSize( TypedValue.COMPLEX_UNIT_PX ,taille_texte_note);
        text_note16.setTextSize( TypedValue.COMPLEX_UNIT_PX ,taille_texte_note);
        text_note17.setTextSize( TypedValue.COMPLEX_UNIT_PX ,taille_texte_note);
        text_note18.setTextSize( TypedValue.COMPLEX_UNIT_PX ,taille_texte_note);
        text_note19.setTextSize( TypedValue.COMPLEX_UNIT_PX ,taille_texte_note);
        text_note20.setTextSize( TypedValue.COMPLEX_UNIT_PX ,taille_texte_note);

        // The message view shares the note size rather than the title size.
        textViewMessage.setTextSize( TypedValue.COMPLEX_UNIT_PX ,taille_texte_note);
    }

    /**
     * Adds a single smart banner to the admoblayout container when every condition allows it; any
     * one failing test turns the banner off for this screen.
     */
    public void Pub()
    {
        // Guard so a second call never adds a second AdView to the layout.
        if (mAdView ==null) {

            // Starts permissive; each check below can only switch it off, never back on.
            boolean pub_ok = true;
            // A pro key match anywhere in the stored file content disables ads, because the test
            // is contains, not equality.
            if (LectureFichier("pro_version_valide.ini").contains(getString(R.string.pro_version_key).toString())) {
                pub_ok = false;
            }
            // A stored "nopub" status also disables the banner.
            if (LectureFichier("status_affichage_pub.ini").contains("nopub"))
            {
                pub_ok = false ;
            }
            // The remote parameter must mention the literal "google", so an empty or missing
            // type_banniere_tete also disables ads.
            if(!LectureStringRemoteParametre("type_banniere_tete").contains("google"))
            {
                pub_ok = false;
            }
            if (pub_ok) {


                mAdView = new AdView(this);
                // The remote unit id wins; the resource id is only a fallback when the remote
                // value is empty.
                if (LectureStringRemoteParametre("id_banniere").isEmpty() ){
                    mAdView.setAdUnitId(getString(R.string.banner_ad_unit_id));}
                else{
                    mAdView.setAdUnitId(LectureStringRemoteParametre("id_banniere"));
                }

                // SMART_BANNER lets the banner width follow the screen width in either
                // orientation.
                mAdView.setAdSize(AdSize.SMART_BANNER);


                // The layout must contain a LinearLayout with id admoblayout, otherwise
                // findViewById returns null and addView fails.
                LinearLayout layout = (LinearLayout) this.findViewById(R.id.admoblayout);
                layout.addView(mAdView);

                // Create an ad request.
                AdRequest adRequest = new AdRequest.Builder()
                        .build();


                // Start loading the ad in the background.
                mAdView.loadAd(adRequest);
            }
        }
    }


    /**
     * Resumes the banner only if Pub created one.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mAdView != null) {
            mAdView.resume();
        }
    }

    /**
     * The banner is paused before super.onPause so it stops while the activity is still in a valid
     * state.
     */
    @Override
    public void onPause() {
        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
    }

    /**
     * Tears down everything that could outlive the screen: the banner, the download timer and any
     * pending posted checks.
     */
    @Override
    public void onDestroy() {
        if (mAdView != null) {
            mAdView.destroy();
        }
        // Cancelling the timer first stops new posts from arriving while the handler queue is
        // being cleared.
        if (timerDownload != null) {
            timerDownload.cancel();
        }
        // Drops any TelechargementFichiersGraphiques runnable already posted but not yet run, so
        // none runs after destruction.
        handlerTimerDownload.removeCallbacksAndMessages(null);
        super.onDestroy();
    }


    /**
     * Builds the screen in a fixed order: orientation, view lookup and click binding, text sizes,
     * header, the twenty slots, first-run marker, message, download timer, title, stats, banner,
     * and finally the per-slot colours.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The layout must be set before any findViewById call below, or every lookup would return
        // null.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_niveau2);
        // Orientation is requested before the views are filled, so a forced orientation change
        // happens as early as possible.
        SetOrientation();

        // Each image button passes its own fixed slot number; slot numbers here are 1-based and
        // match the "_scat<i>" suffix of the remote keys.
        bouton_doc1 = (ImageView) findViewById(R.id.imageBout1);
        bouton_doc1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ClickSousCategorie(1);
            }});

        bouton_doc2 = (ImageView) findViewById(R.id.imageBout2);
        bouton_doc2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ClickSousCategorie(2);
            }});

        bouton_doc3 = (ImageView) findViewById(R.id.imageBout3);
        bouton_doc3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ClickSousCategorie(3);
            }});

        bouton_doc4 = (ImageView) findViewById(R.id.imageBout4);
        bouton_doc4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ClickSousCategorie(4);
            }});

        bouton_doc5 = (ImageView) findViewById(R.id.imageBout5);
        bouton_doc5.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ClickSousCategorie(5);
            }});

        bouton_doc6 = (ImageView) findViewById(R.id.imageBout6);
        bouton_doc6.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ClickSousCategorie(6);
            }});

        bouton_doc7 = (ImageView) findViewById(R.id.imageBout7);
        bouton_doc7.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ClickSousCategorie(7);
            }});

        bouton_doc8 = (ImageView) findViewById(R.id.imageBout8);
        bouton_doc8.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ClickSousCategorie(8);
            }});

        bouton_doc9 = (ImageView) findViewById(R.id.imageBout9);
        bouton_doc9.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ClickSousCategorie(9);
            }});

        bouton_doc10 = (ImageView) findViewById(R.id.imageBout10);
        bouton_doc10.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ClickSousCategorie(10);
            }});

        bouton_doc11 = (ImageView) findViewById(R.id.imageBout11);
        bouton_doc11.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ClickSousCategorie(11);
            }});

        bouton_doc12 = (ImageView) findViewById(R.id.imageBout12);
        bouton_doc12.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ClickSousCategorie(12);
            }});

        bouton_doc13 = (ImageView) findViewById(R.id.imageBout13);
        bouton_doc13.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ClickSousCategorie(13);
            }});

        bouton_doc14 = (ImageView) findViewById(R.id.imageBout14);
        bouton_doc14.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ClickSousCategorie(14);
            }});

        bouton_doc15 = (ImageView) findViewById(R.id.imageBout15);
        bouton_doc15.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ClickSousCategorie(15);
            }});

        bouton_doc16 = (ImageView) findViewById(R.id.imageBout16);
        bouton_doc16.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ClickSousCategorie(16);
            }});

        bouton_doc17 = (ImageView) findViewById(R.id.imageBout17);
        bouton_doc17.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ClickSousCategorie(17);
            }});

        bouton_doc18 = (ImageView) findViewById(R.id.imageBout18);
        bouton_doc18.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ClickSousCategorie(18);
            }});

        bouton_doc19= (ImageView) findViewById(R.id.imageBout19);
        bouton_doc19.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ClickSousCategorie(19);
            }});

        bouton_doc20= (ImageView) findViewById(R.id.imageBout20);
        bouton_doc20.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ClickSousCategorie(20);
            }});


        // Titles carry the same click handler as the images, so tapping either part of a slot does
        // the same thing.
        text_doc1= (TextView) findViewById(R.id.textViewTitreZone1);
        text_doc1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ClickSousCategorie(1);
            }});

        text_doc2= (TextView) findViewById(R.id.textViewTitreZone2);
        text_doc2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ClickSousCategorie(2);
            }});

        text_doc3= (TextView) findViewById(R.id.textViewTitreZone3);
        text_doc3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ClickSousCategorie(3);
            }});

        text_doc4= (TextView) findViewById(R.id.textViewTitreZone4);
        text_doc4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ClickSousCategorie(4);
            }});

        text_doc5= (TextView) findViewById(R.id.textViewTitreZone5);
        text_doc5.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ClickSousCategorie(5);
            }});

        text_doc6= (TextView) findViewById(R.id.textViewTitreZone6);
        text_doc6.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ClickSousCategorie(6);
            }});

        text_doc7= (TextView) findViewById(R.id.textViewTitreZone7);
        text_doc7.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ClickSousCategorie(7);
            }});

        text_doc8= (TextView) findViewById(R.id.textViewTitreZone8);
        text_doc8.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ClickSousCategorie(8);
            }});

        text_doc9= (TextView) findViewById(R.id.textViewTitreZone9);
        text_doc9.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ClickSousCategorie(9);
            }});

        text_doc10= (TextView) findViewById(R.id.textViewTitreZone10);
        text_doc10.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ClickSousCategorie(10);
            }});

        text_doc11= (TextView) findViewById(R.id.textViewTitreZone11);
        text_doc11.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ClickSousCategorie(11);
            }});

        text_doc12= (TextView) findViewById(R.id.textViewTitreZone12);
        text_doc12.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ClickSousCategorie(12);
            }});

        text_doc13= (TextView) findViewById(R.id.textViewTitreZone13);
        text_doc13.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ClickSousCategorie(13);
            }});

        text_doc14= (TextView) findViewById(R.id.textViewTitreZone14);
        text_doc14.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ClickSousCategorie(14);
            }});

        text_doc15= (TextView) findViewById(R.id.textViewTitreZone15);
        text_doc15.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ClickSousCategorie(15);
            }});

        text_doc16= (TextView) findViewById(R.id.textViewTitreZone16);
        text_doc16.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ClickSousCategorie(16);
            }});

        text_doc17= (TextView) findViewById(R.id.textViewTitreZone17);
        text_doc17.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ClickSousCategorie(17);
            }});

        text_doc18= (TextView) findViewById(R.id.textViewTitreZone18);
        text_doc18.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ClickSousCategorie(18);
            }});

        text_doc19= (TextView) findViewById(R.id.textViewTitreZone19);
        text_doc19.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ClickSousCategorie(19);
            }});

        text_doc20= (TextView) findViewById(R.id.textViewTitreZone20);
        text_doc20.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ClickSousCategorie(20);
            }});


        // Note views are only looked up; they receive text and colour later but stay unclickable.
        text_note1= (TextView) findViewById(R.id.textViewNoteZone1);
        text_note2= (TextView) findViewById(R.id.textViewNoteZone2);
        text_note3= (TextView) findViewById(R.id.textViewNoteZone3);
        text_note4= (TextView) findViewById(R.id.textViewNoteZone4);
        text_note5= (TextView) findViewById(R.id.textViewNoteZone5);
        text_note6= (TextView) findViewById(R.id.textViewNoteZone6);
        text_note7= (TextView) findViewById(R.id.textViewNoteZone7);
        text_note8= (TextView) findViewById(R.id.textViewNoteZone8);
        text_note9= (TextView) findViewById(R.id.textViewNoteZone9);
        text_note10= (TextView) findViewById(R.id.textViewNoteZone10);
        text_note11= (TextView) findViewById(R.id.textViewNoteZone11);
        text_note12= (TextView) findViewById(R.id.textViewNoteZone12);
        text_note13= (TextView) findViewById(R.id.textViewNoteZone13);
        text_note14= (TextView) findViewById(R.id.textViewNoteZone14);
        text_note15= (TextView) findViewById(R.id.textViewNoteZone15);
        text_note16= (TextView) findViewById(R.id.textViewNoteZone16);
        text_note17= (TextView) findViewById(R.id.textViewNoteZone17);
        text_note18= (TextView) findViewById(R.id.textViewNoteZone18);
        text_note19= (TextView) findViewById(R.id.textViewNoteZone19);
        text_note20= (TextView) findViewById(R.id.textViewNoteZone20);
        // The header view must be found before the header block below uses wventete.
        wventete = (WebView) findViewById(R.id.webviewEntete);


        // Tapping the message runs the same update-or-welcome choice that picks its text further
        // down.
        textViewMessage  = (TextView) findViewById(R.id.textViewMessage);
        textViewMessage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ClickMessageCategorie();
            }});

        // Called only after all views above exist, because SetTextesSize touches every one of
        // them.
        SetTextesSize();

        // The category id comes from the file written by the previous screen or by Saut; every key
        // below is built from it, e.g. category "3" and slot 5 gives "nom_cat3_scat5".
        String requette_categorie = LectureFichier("requette_affichage_categorie");

        //Texte d'entete

        String txt_entete = LectureStringRemoteParametre("entete_cat" + requette_categorie + "_scat0");
        // No header text for this category: the whole header layout is emptied so it takes no
        // space.
        if (txt_entete.isEmpty())
        {
            // removeAllViews also drops wventete from the screen, so nothing is ever loaded into
            // it in this case.
            LinearLayout layoutEntete = (LinearLayout ) findViewById(R.id.layoutEntete );
            layoutEntete.removeAllViews();
        }else{


            // JavaScript and the application cache are enabled because the header is arbitrary
            // HTML taken from the remote parameters.
            WebSettings settings = wventete.getSettings();
            settings.setDefaultTextEncodingName("utf-8");
            settings.setJavaScriptEnabled(true);
            settings.setAppCacheEnabled(true);

            // A value in the ini format ends at the first ";", so the header HTML stores
            // semicolons as "£" and they are turned back into ";" here.
            String webcontaint = txt_entete.replace("£",";");

            //test taille relative avec titre
            if (webcontaint.contains("{{title_size"))
            {
                // Example with a stored title size of 40: 40×0.8 gives 32.0, 40×0.9 gives 36.0 and
                // 40×0.7 gives 28.0, and the placeholders become "32.0px", "36.0px" and "28.0px",
                // since String.valueOf of a double keeps the ".0".
                double taille_texte_base = ConvertStringToInt(LectureFichier("taille_caracteres_titres.ini"));
                double taille_texte = taille_texte_base*0.8;
                taille_texte = Math.round(taille_texte);
                double taille_texte_plus = taille_texte_base*0.9;
                taille_texte_plus = Math.round(taille_texte_plus);
                double taille_texte_moins = taille_texte_base*0.7;
                taille_texte_moins = Math.round(taille_texte_moins);
                // {{title_size}} is replaced first; because the other placeholders have different
                // names, none is matched by this replace.
                webcontaint = webcontaint.replace("{{title_size}}",String.valueOf(taille_texte)+ "px");
                webcontaint = webcontaint.replace("{{title_size_moins}}",String.valueOf(taille_texte_moins)+ "px");
                webcontaint = webcontaint.replace("{{title_size_plus}}",String.valueOf(taille_texte_plus)+ "px");
            }
            // Same scaling as the title block, but based on the note text size, so the header can
            // match both kinds of text on the screen.
            if (webcontaint.contains("{{text_size"))
            {
                double taille_texte_base = ConvertStringToInt(LectureFichier("taille_caracteres_textes.ini"));
                double taille_texte = taille_texte_base*0.8;
                taille_texte = Math.round(taille_texte);
                double taille_texte_plus = taille_texte_base*0.9;
                taille_texte_plus = Math.round(taille_texte_plus);
                double taille_texte_moins = taille_texte_base*0.7;
                taille_texte_moins = Math.round(taille_texte_moins);
                webcontaint = webcontaint.replace("{{text_size}}",String.valueOf(taille_texte)+ "px");
                webcontaint = webcontaint.replace("{{text_size_moins}}",String.valueOf(taille_texte_moins)+ "px");
                webcontaint = webcontaint.replace("{{text_size_plus}}",String.valueOf(taille_texte_plus)+ "px");
            }

            // The processed HTML is saved as entete.html in the private directory and loaded from
            // there by file URL, instead of being passed as a string.
            EcritureFichier("entete.html", webcontaint);
            // Same directory name as used by EcritureFichier, so newfile points at the file just
            // written.
            File dir = getDir("fichiers_utilisateur", MODE_PRIVATE );
            File newfile = new File(dir.getAbsolutePath()+ File.separator+"entete.html");
            wventete.loadUrl("file:///" + newfile);
        }



        // Slot 1 image: the remote value is a file name inside the private directory. If that file
        // is absent or cannot be decoded, decodeFile returns null and setImageBitmap(null) leaves
        // the button empty.
        if (LectureStringRemoteParametre("image_cat" + requette_categorie + "_scat1").isEmpty() == false)
        {
            // The key is looked up a second time here; the lookup is cached in memory, so this
            // only costs a string search.
            Bitmap bitmap = BitmapFactory.decodeFile(getDir("fichiers_utilisateur", MODE_PRIVATE) + "/" + LectureStringRemoteParametre("image_cat" + requette_categorie + "_scat1"));
            bouton_doc1.setImageBitmap(bitmap);
        }
        // The name is set before the emptiness test below, since the test reads it back from the
        // view.
        text_doc1.setText(LectureStringRemoteParametre("nom_cat" + requette_categorie + "_scat1"));
        text_note1.setText(LectureStringRemoteParametre("note_cat" + requette_categorie + "_scat1"));
        // An empty name means the slot is unused: its content and its separator are removed so the
        // list closes up. The image set above is removed along with it.
        if (text_doc1.getText().toString().contentEquals(""))
        {
            LinearLayout layoutDoc1 = (LinearLayout ) findViewById(R.id.layoutDoc1);
            layoutDoc1.removeAllViews();
            LinearLayout layoutSeparateur1 = (LinearLayout ) findViewById(R.id.layoutSeparateur1);
            layoutSeparateur1.removeAllViews();
        }

        // Slots 2 to 20 repeat the slot 1 steps exactly, each with its own key suffix, views and
        // layout ids.
        if (LectureStringRemoteParametre( "image_cat" + requette_categorie + "_scat2").isEmpty() == false)
        {
            Bitmap bitmap = BitmapFactory.decodeFile(getDir("fichiers_utilisateur", MODE_PRIVATE) + "/" + LectureStringRemoteParametre( "image_cat" + requette_categorie + "_scat2"));
            bouton_doc2.setImageBitmap(bitmap);
        }
        text_doc2.setText(LectureStringRemoteParametre("nom_cat" + requette_categorie + "_scat2"));
        text_note2.setText(LectureStringRemoteParametre("note_cat" + requette_categorie + "_scat2"));
        if (text_doc2.getText().toString().contentEquals(""))
        {
            LinearLayout layoutDoc2 = (LinearLayout ) findViewById(R.id.layoutDoc2);
            layoutDoc2.removeAllViews();
            LinearLayout layoutSeparateur2 = (LinearLayout ) findViewById(R.id.layoutSeparateur2);
            layoutSeparateur2.removeAllViews();
        }

        if (LectureStringRemoteParametre( "image_cat" + requette_categorie + "_scat3").isEmpty() == false)
        {
            Bitmap bitmap = BitmapFactory.decodeFile(getDir("fichiers_utilisateur", MODE_PRIVATE) + "/" + LectureStringRemoteParametre( "image_cat" + requette_categorie + "_scat3"));
            bouton_doc3.setImageBitmap(bitmap);
        }
        text_doc3.setText(LectureStringRemoteParametre("nom_cat" + requette_categorie + "_scat3"));
        text_note3.setText(LectureStringRemoteParametre("note_cat" + requette_categorie + "_scat3"));
        if (text_doc3.getText().toString().contentEquals(""))
        {
            LinearLayout layoutDoc3 = (LinearLayout ) findViewById(R.id.layoutDoc3);
            layoutDoc3.removeAllViews();
            LinearLayout layoutSeparateur3 = (LinearLayout ) findViewById(R.id.layoutSeparateur3);
            layoutSeparateur3.removeAllViews();
        }

        if (LectureStringRemoteParametre( "image_cat" + requette_categorie + "_scat4").isEmpty() == false)
        {
            Bitmap bitmap = BitmapFactory.decodeFile(getDir("fichiers_utilisateur", MODE_PRIVATE) + "/" + LectureStringRemoteParametre( "image_cat" + requette_categorie + "_scat4"));
            bouton_doc4.setImageBitmap(bitmap);
        }
        text_doc4.setText(LectureStringRemoteParametre("nom_cat" + requette_categorie + "_scat4"));
        text_note4.setText(LectureStringRemoteParametre("note_cat" + requette_categorie + "_scat4"));
        if (text_doc4.getText().toString().contentEquals(""))
        {
            LinearLayout layoutDoc4 = (LinearLayout ) findViewById(R.id.layoutDoc4);
            layoutDoc4.removeAllViews();
            LinearLayout layoutSeparateur4 = (LinearLayout ) findViewById(R.id.layoutSeparateur4);
            layoutSeparateur4.removeAllViews();
        }


        if (LectureStringRemoteParametre( "image_cat" + requette_categorie + "_scat5").isEmpty() == false)
        {
            Bitmap bitmap = BitmapFactory.decodeFile(getDir("fichiers_utilisateur", MODE_PRIVATE) + "/" + LectureStringRemoteParametre( "image_cat" + requette_categorie + "_scat5"));
            bouton_doc5.setImageBitmap(bitmap);
        }
        text_doc5.setText(LectureStringRemoteParametre("nom_cat" + requette_categorie + "_scat5"));
        text_note5.setText(LectureStringRemoteParametre("note_cat" + requette_categorie + "_scat5"));
        if (text_doc5.getText().toString().contentEquals(""))
        {
            LinearLayout layoutDoc5 = (LinearLayout ) findViewById(R.id.layoutDoc5);
            layoutDoc5.removeAllViews();
            LinearLayout layoutSeparateur5 = (LinearLayout ) findViewById(R.id.layoutSeparateur5);
            layoutSeparateur5.removeAllViews();
        }


        if (LectureStringRemoteParametre( "image_cat" + requette_categorie + "_scat6").isEmpty() == false)
        {
            Bitmap bitmap = BitmapFactory.decodeFile(getDir("fichiers_utilisateur", MODE_PRIVATE) + "/" + LectureStringRemoteParametre( "image_cat" + requette_categorie + "_scat6"));
            bouton_doc6.setImageBitmap(bitmap);
        }
        text_doc6.setText(LectureStringRemoteParametre("nom_cat" + requette_categorie + "_scat6"));
        text_note6.setText(LectureStringRemoteParametre("note_cat" + requette_categorie + "_scat6"));
        if (text_doc6.getText().toString().contentEquals(""))
        {
            LinearLayout layoutDoc6 = (LinearLayout ) findViewById(R.id.layoutDoc6);
            layoutDoc6.removeAllViews();
            LinearLayout layoutSeparateur6 = (LinearLayout ) findViewById(R.id.layoutSeparateur6);
            layoutSeparateur6.removeAllViews();
        }

        if (LectureStringRemoteParametre( "image_cat" + requette_categorie + "_scat7").isEmpty() == false)
        {
            Bitmap bitmap = BitmapFactory.decodeFile(getDir("fichiers_utilisateur", MODE_PRIVATE) + "/" + LectureStringRemoteParametre( "image_cat" + requette_categorie + "_scat7"));
            bouton_doc7.setImageBitmap(bitmap);
        }
        text_doc7.setText(LectureStringRemoteParametre("nom_cat" + requette_categorie + "_scat7"));
        text_note7.setText(LectureStringRemoteParametre("note_cat" + requette_categorie + "_scat7"));
        if (text_doc7.getText().toString().contentEquals(""))
        {
            LinearLayout layoutDoc7 = (LinearLayout ) findViewById(R.id.layoutDoc7);
            layoutDoc7.removeAllViews();
            LinearLayout layoutSeparateur7 = (LinearLayout ) findViewById(R.id.layoutSeparateur7);
            layoutSeparateur7.removeAllViews();
        }

        if (LectureStringRemoteParametre( "image_cat" + requette_categorie + "_scat8").isEmpty() == false)
        {
            Bitmap bitmap = BitmapFactory.decodeFile(getDir("fichiers_utilisateur", MODE_PRIVATE) + "/" + LectureStringRemoteParametre( "image_cat" + requette_categorie + "_scat8"));
            bouton_doc8.setImageBitmap(bitmap);
        }
        text_doc8.setText(LectureStringRemoteParametre("nom_cat" + requette_categorie + "_scat8"));
        text_note8.setText(LectureStringRemoteParametre("note_cat" + requette_categorie + "_scat8"));
        if (text_doc8.getText().toString().contentEquals(""))
        {
            LinearLayout layoutDoc8 = (LinearLayout ) findViewById(R.id.layoutDoc8);
            layoutDoc8.removeAllViews();
            LinearLayout layoutSeparateur8 = (LinearLayout ) findViewById(R.id.layoutSeparateur8);
            layoutSeparateur8.removeAllViews();
        }

        if (LectureStringRemoteParametre( "image_cat" + requette_categorie + "_scat9").isEmpty() == false)
        {
            Bitmap bitmap = BitmapFactory.decodeFile(getDir("fichiers_utilisateur", MODE_PRIVATE) + "/" + LectureStringRemoteParametre( "image_cat" + requette_categorie + "_scat9"));
            bouton_doc9.setImageBitmap(bitmap);
        }
        text_doc9.setText(LectureStringRemoteParametre("nom_cat" + requette_categorie + "_scat9"));
        text_note9.setText(LectureStringRemoteParametre("note_cat" + requette_categorie + "_scat9"));
        if (text_doc9.getText().toString().contentEquals(""))
        {
            LinearLayout layoutDoc9 = (LinearLayout ) findViewById(R.id.layoutDoc9);
            layoutDoc9.removeAllViews();
            LinearLayout layoutSeparateur9 = (LinearLayout ) findViewById(R.id.layoutSeparateur9);
            layoutSeparateur9.removeAllViews();
        }

        if (LectureStringRemoteParametre( "image_cat" + requette_categorie + "_scat10").isEmpty() == false)
        {
            Bitmap bitmap = BitmapFactory.decodeFile(getDir("fichiers_utilisateur", MODE_PRIVATE) + "/" + LectureStringRemoteParametre( "image_cat" + requette_categorie + "_scat10"));
            bouton_doc10.setImageBitmap(bitmap);
        }
        text_doc10.setText(LectureStringRemoteParametre("nom_cat" + requette_categorie + "_scat10"));
        text_note10.setText(LectureStringRemoteParametre("note_cat" + requette_categorie + "_scat10"));
        if (text_doc10.getText().toString().contentEquals(""))
        {
            LinearLayout layoutDoc10 = (LinearLayout ) findViewById(R.id.layoutDoc10);
            layoutDoc10.removeAllViews();
            LinearLayout layoutSeparateur10 = (LinearLayout ) findViewById(R.id.layoutSeparateur10);
            layoutSeparateur10.removeAllViews();
        }

        if (LectureStringRemoteParametre( "image_cat" + requette_categorie + "_scat11").isEmpty() == false)
        {
            Bitmap bitmap = BitmapFactory.decodeFile(getDir("fichiers_utilisateur", MODE_PRIVATE) + "/" + LectureStringRemoteParametre( "image_cat" + requette_categorie + "_scat11"));
            bouton_doc11.setImageBitmap(bitmap);
        }
        text_doc11.setText(LectureStringRemoteParametre("nom_cat" + requette_categorie + "_scat11"));
        text_note11.setText(LectureStringRemoteParametre("note_cat" + requette_categorie + "_scat11"));
        if (text_doc11.getText().toString().contentEquals(""))
        {
            LinearLayout layoutDoc11 = (LinearLayout ) findViewById(R.id.layoutDoc11);
            layoutDoc11.removeAllViews();
            LinearLayout layoutSeparateur11 = (LinearLayout ) findViewById(R.id.layoutSeparateur11);
            layoutSeparateur11.removeAllViews();
        }

        if (LectureStringRemoteParametre( "image_cat" + requette_categorie + "_scat12").isEmpty() == false)
        {
            Bitmap bitmap = BitmapFactory.decodeFile(getDir("fichiers_utilisateur", MODE_PRIVATE) + "/" + LectureStringRemoteParametre( "image_cat" + requette_categorie + "_scat12"));
            bouton_doc12.setImageBitmap(bitmap);
        }
        text_doc12.setText(LectureStringRemoteParametre("nom_cat" + requette_categorie + "_scat12"));
        text_note12.setText(LectureStringRemoteParametre("note_cat" + requette_categorie + "_scat12"));
        if (text_doc12.getText().toString().contentEquals(""))
        {
            LinearLayout layoutDoc12 = (LinearLayout ) findViewById(R.id.layoutDoc12);
            layoutDoc12.removeAllViews();
            LinearLayout layoutSeparateur12 = (LinearLayout ) findViewById(R.id.layoutSeparateur12);
            layoutSeparateur12.removeAllViews();
        }

        if (LectureStringRemoteParametre( "image_cat" + requette_categorie + "_scat13").isEmpty() == false)
        {
            Bitmap bitmap = BitmapFactory.decodeFile(getDir("fichiers_utilisateur", MODE_PRIVATE) + "/" + LectureStringRemoteParametre( "image_cat" + requette_categorie + "_scat13"));
            bouton_doc13.setImageBitmap(bitmap);
        }
        text_doc13.setText(LectureStringRemoteParametre("nom_cat" + requette_categorie + "_scat13"));
        text_note13.setText(LectureStringRemoteParametre("note_cat" + requette_categorie + "_scat13"));
        if (text_doc13.getText().toString().contentEquals(""))
        {
            LinearLayout layoutDoc13 = (LinearLayout ) findViewById(R.id.layoutDoc13);
            layoutDoc13.removeAllViews();
            LinearLayout layoutSeparateur13 = (LinearLayout ) findViewById(R.id.layoutSeparateur13);
            layoutSeparateur13.removeAllViews();
        }

        if (LectureStringRemoteParametre( "image_cat" + requette_categorie + "_scat14").isEmpty() == false)
        {
            Bitmap bitmap = BitmapFactory.decodeFile(getDir("fichiers_utilisateur", MODE_PRIVATE) + "/" + LectureStringRemoteParametre( "image_cat" + requette_categorie + "_scat14"));
            bouton_doc14.setImageBitmap(bitmap);
        }
        text_doc14.setText(LectureStringRemoteParametre("nom_cat" + requette_categorie + "_scat14"));
        text_note14.setText(LectureStringRemoteParametre("note_cat" + requette_categorie + "_scat14"));
        if (text_doc14.getText().toString().contentEquals(""))
        {
            LinearLayout layoutDoc14 = (LinearLayout ) findViewById(R.id.layoutDoc14);
            layoutDoc14.removeAllViews();
            LinearLayout layoutSeparateur14 = (LinearLayout ) findViewById(R.id.layoutSeparateur14);
            layoutSeparateur14.removeAllViews();
        }

        if (LectureStringRemoteParametre( "image_cat" + requette_categorie + "_scat15").isEmpty() == false)
        {
            Bitmap bitmap = BitmapFactory.decodeFile(getDir("fichiers_utilisateur", MODE_PRIVATE) + "/" + LectureStringRemoteParametre( "image_cat" + requette_categorie + "_scat15"));
            bouton_doc15.setImageBitmap(bitmap);
        }
        text_doc15.setText(LectureStringRemoteParametre("nom_cat" + requette_categorie + "_scat15"));
        text_note15.setText(LectureStringRemoteParametre("note_cat" + requette_categorie + "_scat15"));
        if (text_doc15.getText().toString().contentEquals(""))
        {
            LinearLayout layoutDoc15 = (LinearLayout ) findViewById(R.id.layoutDoc15);
            layoutDoc15.removeAllViews();
            LinearLayout layoutSeparateur15 = (LinearLayout ) findViewById(R.id.layoutSeparateur15);
            layoutSeparateur15.removeAllViews();
        }

        if (LectureStringRemoteParametre( "image_cat" + requette_categorie + "_scat16").isEmpty() == false)
        {
            Bitmap bitmap = BitmapFactory.decodeFile(getDir("fichiers_utilisateur", MODE_PRIVATE) + "/" + LectureStringRemoteParametre( "image_cat" + requette_categorie + "_scat16"));
            bouton_doc16.setImageBitmap(bitmap);
        }
        text_doc16.setText(LectureStringRemoteParametre("nom_cat" + requette_categorie + "_scat16"));
        text_note16.setText(LectureStringRemoteParametre("note_cat" + requette_categorie + "_scat16"));
        if (text_doc16.getText().toString().contentEquals(""))
        {
            LinearLayout layoutDoc16 = (LinearLayout ) findViewById(R.id.layoutDoc16);
            layoutDoc16.removeAllViews();
            LinearLayout layoutSeparateur16 = (LinearLayout ) findViewById(R.id.layoutSeparateur16);
            layoutSeparateur16.removeAllViews();
        }

        if (LectureStringRemoteParametre( "image_cat" + requette_categorie + "_scat17").isEmpty() == false)
        {
            Bitmap bitmap = BitmapFactory.decodeFile(getDir("fichiers_utilisateur", MODE_PRIVATE) + "/" + LectureStringRemoteParametre( "image_cat" + requette_categorie + "_scat17"));
            bouton_doc17.setImageBitmap(bitmap);
        }
        text_doc17.setText(LectureStringRemoteParametre("nom_cat" + requette_categorie + "_scat17"));
        text_note17.setText(LectureStringRemoteParametre("note_cat" + requette_categorie + "_scat17"));
        if (text_doc17.getText().toString().contentEquals(""))
        {
            LinearLayout layoutDoc17 = (LinearLayout ) findViewById(R.id.layoutDoc17);
            layoutDoc17.removeAllViews();
            LinearLayout layoutSeparateur17 = (LinearLayout ) findViewById(R.id.layoutSeparateur17);
            layoutSeparateur17.removeAllViews();
        }

        if (LectureStringRemoteParametre( "image_cat" + requette_categorie + "_scat18").isEmpty() == false)
        {
            Bitmap bitmap = BitmapFactory.decodeFile(getDir("fichiers_utilisateur", MODE_PRIVATE) + "/" + LectureStringRemoteParametre( "image_cat" + requette_categorie + "_scat18"));
            bouton_doc18.setImageBitmap(bitmap);
        }
        text_doc18.setText(LectureStringRemoteParametre("nom_cat" + requette_categorie + "_scat18"));
        text_note18.setText(LectureStringRemoteParametre("note_cat" + requette_categorie + "_scat18"));
        if (text_doc18.getText().toString().contentEquals(""))
        {
            LinearLayout layoutDoc18 = (LinearLayout ) findViewById(R.id.layoutDoc18);
            layoutDoc18.removeAllViews();
            LinearLayout layoutSeparateur18 = (LinearLayout ) findViewById(R.id.layoutSeparateur18);
            layoutSeparateur18.removeAllViews();
        }

        if (LectureStringRemoteParametre( "image_cat" + requette_categorie + "_scat19").isEmpty() == false)
        {
            Bitmap bitmap = BitmapFactory.decodeFile(getDir("fichiers_utilisateur", MODE_PRIVATE) + "/" + LectureStringRemoteParametre( "image_cat" + requette_categorie + "_scat19"));
            bouton_doc19.setImageBitmap(bitmap);
        }
        text_doc19.setText(LectureStringRemoteParametre("nom_cat" + requette_categorie + "_scat19"));
        text_note19.setText(LectureStringRemoteParametre("note_cat" + requette_categorie + "_scat19"));
        if (text_doc19.getText().toString().contentEquals(""))
        {
            LinearLayout layoutDoc19 = (LinearLayout ) findViewById(R.id.layoutDoc19);
            layoutDoc19.removeAllViews();
            LinearLayout layoutSeparateur19 = (LinearLayout ) findViewById(R.id.layoutSeparateur19);
            layoutSeparateur19.removeAllViews();
        }

        // Last slot; the layout must define layoutDoc1 to layoutDoc20 and layoutSeparateur1 to
        // layoutSeparateur20, or the removal step fails with a null layout.
        if (LectureStringRemoteParametre( "image_cat" + requette_categorie + "_scat20").isEmpty() == false)
        {
            Bitmap bitmap = BitmapFactory.decodeFile(getDir("fichiers_utilisateur", MODE_PRIVATE) + "/" + LectureStringRemoteParametre( "image_cat" + requette_categorie + "_scat20"));
            bouton_doc20.setImageBitmap(bitmap);
        }
        text_doc20.setText(LectureStringRemoteParametre("nom_cat" + requette_categorie + "_scat20"));
        text_note20.setText(LectureStringRemoteParametre("note_cat" + requette_categorie + "_scat20"));
        if (text_doc20.getText().toString().contentEquals(""))
        {
            LinearLayout layoutDoc20 = (LinearLayout ) findViewById(R.id.layoutDoc20);
            layoutDoc20.removeAllViews();
            LinearLayout layoutSeparateur20 = (LinearLayout ) findViewById(R.id.layoutSeparateur20);
            layoutSeparateur20.removeAllViews();
        }

        //Test premier lancement
        String time_init = LectureFichier("install_" + getString(R.string.num_volume)+".dat");
        // No install file yet for this volume means first run: the current time in whole hours is
        // stored, which GetTempsDepuisInitialisation later subtracts from.
        if (time_init.contentEquals("")) {
            flag_premiere_utilisation = true;
            // Integer division by 3,600,000 ms turns milliseconds into whole hours, e.g.
            // 1,700,000,000,000 ms gives 472,222.
            Long tsLong = System.currentTimeMillis() / 3600000;
            String ts = tsLong.toString();
            EcritureFichier("install_" + getString(R.string.num_volume)+".dat", ts);
        }

        // When an update is available, its message replaces the welcome message; the value "vide"
        // in either key means the view keeps its layout text.
        if (DetectionMiseAjourDisponible())
        {
            String message_mise_a_jour = LectureStringRemoteParametre( "message_mise_a_jour");
            // {{br}} becomes a line break; LectureStringRemoteParametre already did the same
            // replacement, so this line only matters if the value still holds one.
            if (!message_mise_a_jour.contentEquals("vide"))
            {
                textViewMessage.setText(message_mise_a_jour.replace("{{br}}", "\n"));
            }

        }else{
            // Without an update, the welcome message is shown under the same "vide" rule.
            String message = LectureStringRemoteParametre( "message_accueil");
            if (!message.contentEquals("vide")) {

                textViewMessage.setText(message.replace("{{br}}", "\n"));
            }
        }
        // First check after 50 ms, then one every 1000 ms until onDestroy cancels the timer.
        StartTimerDownload(50, 1000);

        // Title fallback chain: a dedicated title key, then the category name, then the app name.
        String title = LectureStringRemoteParametre( "titre_cat" + requette_categorie);
        if (title.isEmpty()) title = LectureStringRemoteParametre( "nom_cat" + requette_categorie);
        if (title.isEmpty()) title = getText(R.string.app_name).toString();
        setTitle(title);

        EnvoiStats();
        Pub();

        // Title colours per slot, i from 1 to 20; an empty value keeps the layout colour.
        for (int i=1;i<21;i++) {
            String adresse = "couleurnom_cat" + requette_categorie+ "_scat" + String.valueOf(i);
            String parametrecouleur = LectureStringRemoteParametre(adresse);
            if (!parametrecouleur.isEmpty()) SetTitreColor(i,parametrecouleur);
        }
        // Same pass for the note colours, using the "couleurnote" keys.
        for (int i=1;i<21;i++) {
            String adresse = "couleurnote_cat" + requette_categorie+ "_scat" + String.valueOf(i);
            String parametrecouleur = LectureStringRemoteParametre(adresse);
            if (!parametrecouleur.isEmpty()) SetNoteColor(i,parametrecouleur);
        }

    } // Fin de on create


    /**
     * Accepts a colour as 6 or 8 hex digits without "#"; any other length is ignored and the title
     * keeps its colour.
     */
    private void SetTitreColor(int i, String parametrecouleur)
    {
        if ((parametrecouleur.length() == 6) || (parametrecouleur.length() == 8)) {
            // Six digits get a fully opaque alpha prefix, e.g. "3366CC" becomes "#FF3366CC"; eight
            // digits are taken as ARGB as given.
            if (parametrecouleur.length() == 6) parametrecouleur = "FF" + parametrecouleur;
            parametrecouleur = "#" + parametrecouleur;
            if (i == 1) text_doc1.setTextColor(GetColorFromString(parametrecouleur));
            if (i == 2) text_doc2.setTextColor(GetColorFromString(parametrecouleur));
            if (i == 3) text_doc3.setTextColor(GetColorFromString(parametrecouleur));
            if (i == 4) text_doc4.setTextColor(GetColorFromString(parametrecouleur));
            if (i == 5) text_doc5.setTextColor(GetColorFromString(parametrecouleur));
            if (i == 6) text_doc6.setTextColor(GetColorFromString(parametrecouleur));
            if (i == 7) text_doc7.setTextColor(GetColorFromString(parametrecouleur));
            if (i == 8) text_doc8.setTextColor(GetColorFromString(parametrecouleur));
            if (i == 9) text_doc9.setTextColor(GetColorFromString(parametrecouleur));
            if (i == 10) text_doc10.setTextColor(GetColorFromString(parametrecouleur));
            if (i == 11) text_doc11.setTextColor(GetColorFromString(parametrecouleur));
            if (i == 12) text_doc12.setTextColor(GetColorFromString(parametrecouleur));
            if (i == 13) text_doc13.setTextColor(GetColorFromString(parametrecouleur));
            if (i == 14) text_doc14.setTextColor(GetColorFromString(parametrecouleur));
            if (i == 15) text_doc15.setTextColor(GetColorFromString(parametrecouleur));
            if (i == 16) text_doc16.setTextColor(GetColorFromString(parametrecouleur));
            if (i == 17) text_doc17.setTextColor(GetColorFromString(parametrecouleur));
            if (i == 18) text_doc18.setTextColor(GetColorFromString(parametrecouleur));
            if (i == 19) text_doc19.setTextColor(GetColorFromString(parametrecouleur));
            if (i == 20) text_doc20.setTextColor(GetColorFromString(parametrecouleur));
        }
    }

    /**
     * Same colour rules as SetTitreColor, applied to the note of slot i.
     */
    private void SetNoteColor(int i, String parametrecouleur)
    {
        if ((parametrecouleur.length() == 6) || (parametrecouleur.length() == 8)) {
            if (parametrecouleur.length() == 6) parametrecouleur = "FF" + parametrecouleur;
            parametrecouleur = "#" + parametrecouleur;
            if (i == 1) text_note1.setTextColor(GetColorFromString(parametrecouleur));
            if (i == 2) text_note2.setTextColor(GetColorFromString(parametrecouleur));
            if (i == 3) text_note3.setTextColor(GetColorFromString(parametrecouleur));
            if (i == 4) text_note4.setTextColor(GetColorFromString(parametrecouleur));
            if (i == 5) text_note5.setTextColor(GetColorFromString(parametrecouleur));
            if (i == 6) text_note6.setTextColor(GetColorFromString(parametrecouleur));
            if (i == 7) text_note7.setTextColor(GetColorFromString(parametrecouleur));
            if (i == 8) text_note8.setTextColor(GetColorFromString(parametrecouleur));
            if (i == 9) text_note9.setTextColor(GetColorFromString(parametrecouleur));
            if (i == 10) text_note10.setTextColor(GetColorFromString(parametrecouleur));
            if (i == 11) text_note11.setTextColor(GetColorFromString(parametrecouleur));
            if (i == 12) text_note12.setTextColor(GetColorFromString(parametrecouleur));
            if (i == 13) text_note13.setTextColor(GetColorFromString(parametrecouleur));
            if (i == 14) text_note14.setTextColor(GetColorFromString(parametrecouleur));
            if (i == 15) text_note15.setTextColor(GetColorFromString(parametrecouleur));
            if (i == 16) text_note16.setTextColor(GetColorFromString(parametrecouleur));
            if (i == 17) text_note17.setTextColor(GetColorFromString(parametrecouleur));
            if (i == 18) text_note18.setTextColor(GetColorFromString(parametrecouleur));
            if (i == 19) text_note19.setTextColor(GetColorFromString(parametrecouleur));
            if (i == 20) text_note20.setTextColor(GetColorFromString(parametrecouleur));
        }


    }

        /**
         * Wraps Color.parseColor, which expects the "#AARRGGBB" form built by the two callers
         * above.
         */
        private int GetColorFromString(String str_color )
    {
        int coul = Color.parseColor(str_color);
        return coul ;
    }

    /**
     * Builds one statistics line for this screen and starts ServiceEnvoiStats, but only when a
     * network is connected and the line differs from the last one saved.
     */
    public void EnvoiStats() {
            if (ConnexionOK()) {

                // The line starts with the volume number from resources, e.g. "Apli=3".
                String parametre = "Apli=" + getString(R.string.num_volume);
                // The key is "nom_cat<category>", with no slot suffix, so this is the category
                // name itself.
                String sRet = LectureStringRemoteParametre("nom_cat" + LectureFichier("requette_affichage_categorie"));
                String page = "_" + sRet;
                // An empty name leaves page equal to "_", and the screen name "_Niveau2" is used
                // instead.
                if (!page.contentEquals("_")) parametre += page;
                else parametre += "_Niveau2";


                // Orientation for the stats comes from the current pixel size, not from the
                // requested orientation.
                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                int largeur_ecran = metrics.widthPixels;
                int hauteur_ecran = metrics.heightPixels;
                String orientation;
                // Width greater than height counts as "h"; a square screen is reported as "v".
                if (largeur_ecran > hauteur_ecran) {
                    orientation = "h";
                } else {
                    orientation = "v";
                }

                // Example so far: "Apli=3_Mots croisés_or:v".
                parametre += "_or:" + orientation;

                // These replacements run again inside MiseEnFormeStringStats; doing them here
                // first does not change the result.
                parametre = parametre.replace("/", "|").replace(" - ", "-").replace(" :", ":").replace(" ", "_").replace("é", "e").replace("è", "e").replace("à", "a");
                // Continuing the example: "Apli=3_Mots_croises_or:v" becomes
                // "Apli=3_Mots_croises_or_v", since ":" is outside the allowed characters.
                parametre = MiseEnFormeStringStats(parametre);
                // Test si identique à l'envoi précédent
                if (!LectureFichier("ligne_parametres_stats").contentEquals(parametre)) {
                    // The saved line is also the "last sent" marker, so two identical lines in a
                    // row start the service only once.
                    EcritureFichier("ligne_parametres_stats", parametre);

                    // The service is started only after the new line has been written to
                    // ligne_parametres_stats.
                    startService(new Intent(this, ServiceEnvoiStats.class));
                }
            }
    }

    /**
     * Normalises a stats line to ASCII: accented letters are folded to their base letter and any
     * remaining character other than a–z, A–Z, 0–9 or "=" becomes "_".
     */
    public String MiseEnFormeStringStats(String txt)
    {
        String ligne;
        ligne = txt;
        // Separators are rewritten first, so "/" turns into "|", which the filter below then turns
        // into "_".
        ligne = ligne.replace("/","|").replace(" - ","-").replace(" :",":").replace(" ","_");
        ligne = ligne.replace("é","e").replace("è","e").replace("ê","e");
        ligne = ligne.replace("à","a").replace("â","a");
        ligne = ligne.replace("ï","i").replace("î","i");
        ligne = ligne.replace("ô","o").replace("ö","o");
        ligne = ligne.replace("û","u").replace("ü","u").replace("ù","u");
        ligne = ligne.replace("ç","c");
        ligne = ligne.replace("°","o");
        // The output keeps one character per input character, so its length equals the length
        // after the replacements.
        String ret = "";
        // Characters are tested one by one against ranges instead of a regular expression.
        for (int i=0;i<ligne.length();i++)
        {
            boolean nochange = false;
            if (ligne.charAt(i) =='=') nochange = true;
            if ((ligne.charAt(i) >='a') && (ligne.charAt(i) <='z')) nochange = true;
            if ((ligne.charAt(i) >='A') && (ligne.charAt(i) <='Z')) nochange = true;
            if ((ligne.charAt(i) >='0') && (ligne.charAt(i) <='9')) nochange = true;
            // The character is either kept as is or replaced by a single "_".
            if (nochange)
            {
                ret += ligne.charAt(i);
            }
            else
            {
                ret +="_";
            }
        }
        return ret;
    }

    /**
     * Only "portrait" and "paysage" force an orientation; any other or missing value leaves the
     * manifest or system default.
     */
    public void SetOrientation(){
        String orientation = LectureStringRemoteParametre( "orientation");

        if (orientation.contentEquals("portrait"))
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        if (orientation.contentEquals("paysage"))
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
     * Jumps elsewhere from a comma-separated target: "0" goes home, "a" opens category a in a new
     * Niveau2, "a,b" opens sub-category b in Niveau3, "a,b,c" opens zone c in Niveau4.
     */
    public void Saut(String cible) {
        // "0" is handled before splitting, so it never reaches the category files.
        if (cible.contentEquals("0")) {
            RetourAccueil();
        } else {
            // Example "4,2" splits into two parts, writing category 4 and sub-category 2 before
            // Niveau3 starts.
            String[] table_cible = cible.split(",");
            // The target screen reads its request files in onCreate, so they are written before
            // startActivity.
            if (table_cible.length == 1) {
                EcritureFichier("requette_affichage_categorie", table_cible[0]);
                Intent intent1 = new Intent(this, Niveau2.class);
                startActivity(intent1);
            }
            // The category file is rewritten too, so the next screen shows the target category
            // rather than the current one.
            if (table_cible.length == 2) {
                EcritureFichier("requette_affichage_categorie", table_cible[0]);
                EcritureFichier("requette_affichage_souscategorie", table_cible[1]);
                Intent intent1 = new Intent(this, Niveau3.class);
                startActivity(intent1);
            }
            // Any other number of parts, such as four or more, matches no branch and nothing
            // happens.
            if (table_cible.length == 3) {
                EcritureFichier("requette_affichage_categorie", table_cible[0]);
                EcritureFichier("requette_affichage_souscategorie", table_cible[1]);
                EcritureFichier("requette_affichage_zone", table_cible[2]);
                Intent intent1 = new Intent(this, Niveau4.class);
                startActivity(intent1);
            }
        }
    }

    /**
     * Returns to the splash screen, first writing "instantanee" to the request file that Splash
     * reads.
     */
    public void RetourAccueil()
    {
        // Written before startActivity so the value is in place when Splash starts.
        EcritureFichier("requette_spash_demarrage", "instantanee");
        Intent intent1 = new Intent(this, Splash.class);
        startActivity(intent1);
    }

    /**
     * Handles a tap on slot tzone by reading that slot's "special" value: "paragraphe" does
     * nothing, "saut" jumps through Saut, and anything else opens either Niveau3 or a direct
     * document.
     */
    public void ClickSousCategorie(int tzone){


        String str_scat = String.valueOf(tzone);
        // The category is read from the file at tap time, not from the value onCreate used, so it
        // follows the latest write to that file.
        String str_cat = LectureFichier("requette_affichage_categorie");

        // A missing "special" key reads as "", which takes the normal path below.
        String special = LectureStringRemoteParametre("special_cat" + str_cat + "_scat" + str_scat);


        // "paragraphe" slots are display-only; the tap is ignored.
        if (!special.contentEquals("paragraphe"))
        {

            //Saut ou pas!
            if (special.contentEquals("saut"))
            {
                Saut(LectureStringRemoteParametre("cible_cat" + str_cat + "_scat" + str_scat));
            }else {
                // Without a direct document URL the slot opens the next level; with one, the
                // viewer opens straight away.
                String doc_direct = LectureStringRemoteParametre("url_docdirect_cat" + str_cat + "_scat" + str_scat);
                // Only the sub-category file is written here, because the category file already
                // holds the current category.
                if (doc_direct.isEmpty())
                {
                    EcritureFichier("requette_affichage_souscategorie", str_scat);
                    Intent intent1 = new Intent(this, Niveau3.class);
                    startActivity(intent1);
                }
                else
                {
                    // The slot's name and note are passed along so the viewer can show them with
                    // the document.
                    String nom_doc_direct = LectureStringRemoteParametre("nom_cat" + str_cat + "_scat" + str_scat);
                    String note_doc_direct = LectureStringRemoteParametre("note_cat" + str_cat + "_scat" + str_scat);
                    EnvoiDocumentDirect(doc_direct, nom_doc_direct, note_doc_direct);
                }
            }
        }

    }

    /**
     * Stores the URL, name and note in request files for the viewer, then picks a viewer from the
     * URL's ending, or launches another app.
     */
    public void EnvoiDocumentDirect(String url_doc_direct,String nom_doc_direct,String note_doc_direct)
    {
        // These three files are written before any branch, including the external-app branch,
        // which does not use them.
        EcritureFichier("requette_affichage_url_doc",url_doc_direct);
        EcritureFichier("requette_affichage_nom_doc",nom_doc_direct);
        EcritureFichier("requette_affichage_note_doc",note_doc_direct);
        String urldoc = url_doc_direct;

        // The {{external_app}} marker turns the URL into a package name, e.g.
        // "{{external_app}}com.example.app" launches the package com.example.app.
        if (urldoc.contains("{{external_app}}"))
        {
            // Every occurrence of the marker is removed, and whatever text is left is used as the
            // package name.
            String str_appli = urldoc.replace("{{external_app}}","");
            LancementAppliExterne(str_appli);
        }else {
            // URLs shorter than 7 characters open nothing at all.
            if (urldoc.length() >= 7) {
                // Keeps the last six characters, enough for ".html", e.g. "site/doc.html" gives
                // "c.html" and "page.php" gives "ge.php".
                String fin = "";
                fin += urldoc.charAt(urldoc.length() - 6);
                fin += urldoc.charAt(urldoc.length() - 5);
                fin += urldoc.charAt(urldoc.length() - 4);
                fin += urldoc.charAt(urldoc.length() - 3);
                fin += urldoc.charAt(urldoc.length() - 2);
                fin += urldoc.charAt(urldoc.length() - 1);
                // The test is case-insensitive and uses contains on the last six characters, so
                // ".htm" and ".html" both match.
                if (fin.toUpperCase().contains(".TXT") || fin.toUpperCase().contains(".HTML") || fin.toUpperCase().contains(".HTM") || fin.toUpperCase().contains(".PHP") || fin.toUpperCase().contains(".ASP")) {
                    // ".TXT" goes to the text viewer; the other listed endings go to the HTML
                    // viewer.
                    if (fin.toUpperCase().contains(".TXT"))
                    {
                        Intent intent1 = new Intent(this, DisplayDocumentTexte2.class);
                        startActivity(intent1);
                    }else{
                        Intent intent1 = new Intent(this, DisplayDocumentHtml2.class);
                        startActivity(intent1);
                    }
                } else {
                    // Any other ending, such as an image or ".pdf", goes to the general document
                    // viewer.
                    Intent intent1 = new Intent(this, DisplayDocument2.class);
                    startActivity(intent1);
                }

            }
        }

    }

    public void LancementAppliExterne(String str_package){

        // getLaunchIntentForPackage returns null when the package has no launcher activity on the
        // device.
        Intent intent = getPackageManager().getLaunchIntentForPackage(str_package);
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            Intent marketIntent = new Intent(Intent.ACTION_VIEW);
            marketIntent.setData(Uri.parse("market://details?id=" + str_package));
            startActivity(marketIntent);
        }

    }

    /**
     * Opens the link configured for the top banner through AccesURL, so the connectivity check and
     * its toast apply.
     */
    public void ClickBannierePubImage()
    {
        String url  = LectureStringRemoteParametre( "banniere_sup_link");
        AccesURL(url);



    }

    /**
     * Same as the top banner, using the bottom banner link.
     */
    public void ClickBannierePubImageBas()
    {
        String url  = LectureStringRemoteParametre( "banniere_inf_link");
        AccesURL(url);
    }


    /**
     * Runs when the message view is tapped; it mirrors the onCreate message choice, so the tap
     * opens what the shown text refers to.
     */
    public void ClickMessageCategorie()
    {

        // When an update is available, the tap opens the market page of the package named in the
        // remote "package" key.
        if (DetectionMiseAjourDisponible())
        {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            String nm_package  = LectureStringRemoteParametre("package");
            intent.setData(Uri.parse("market://details?id=" + nm_package));
            startActivity(intent);
        }else {
            // Otherwise the welcome link is opened, unless it is empty or the sentinel "vide".
            String url_message = LectureStringRemoteParametre("url_message_accueil");
            if (!url_message.isEmpty()) {
                if (!url_message.contentEquals("vide")) {

                    AccesURL(url_message);
                }
            }
        }
    }

    //Les Menus
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The home menu resource is reused for this screen.
        getMenuInflater().inflate(R.menu.menu_accueil, menu);
        return true;
    }


    /**
     * Handles the options entry by opening Options; any other item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId())
        {

            case R.id.menu_options:
                Intent intent1 = new Intent(this, Options.class);
                startActivity(intent1);
                break;
            case R.menu.menu_accueil:

                break;
            // Unhandled items, such as the home/up button, fall back to the default handling.
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;

    }

    /**
     * Compares the remote "app_version" number with the app_version string resource; an update
     * counts as available only when the remote number is strictly higher.
     */
    private boolean DetectionMiseAjourDisponible()
    {
        boolean disponible = false;
        // A missing or non-integer remote value reads as 0, which is never higher than a positive
        // local version.
        int num_ver = LectureIntRemoteParametreParametre("app_version");
        int ver_encours = 0;
        // An empty local version stays 0, and the test below then reports no update.
        if (!getString(R.string.app_version).isEmpty())
        {
            ver_encours = Integer.parseInt( getString(R.string.app_version));
        }
        // Example: remote 12 and local 10 gives true; remote 10 and local 10 gives false.
        if (ver_encours !=0)
        {
            if (num_ver >ver_encours)
            {
                disponible =true;
            }
        }

        return disponible;

    }


    /**
     * Looks up "<key> = value;" in the cached ini text. It prefers a language-specific
     * "<key_<language>>" entry when one exists, returns "" when the key is absent, and follows a
     * value written as "[[other_key]]" to that key's value.
     */
    private String LectureStringRemoteParametre(String nomValeur)
    {
        String ret;
        String nm_valeur = nomValeur;
        // First call loads the file into the field; later calls reuse it.
        if (contenu_brut_fichier_remote_ini.isEmpty()) contenu_brut_fichier_remote_ini=LectureFichier("remote_ini.ini");
        // The language suffix is added only if that exact entry exists, so untranslated keys fall
        // back to the plain key.
        if (contenu_brut_fichier_remote_ini.contains("<"+nm_valeur+"_" + getString(R.string.language)+"> = ")) nm_valeur = nm_valeur+ "_" + getString(R.string.language);
        // An empty cache, meaning a missing or empty file, makes every lookup return "".
        if (contenu_brut_fichier_remote_ini.contentEquals(""))
        {
            ret = "";
        }else{

            // An empty key returns the whole file content.
            if (nm_valeur.contentEquals(""))
            {
                ret = contenu_brut_fichier_remote_ini;
            }else {

                // The search includes the brackets and " = ", so "nom_cat1" does not match inside
                // "nom_cat1_scat2".
                String recherche = "<" + nm_valeur + "> = ";
                if (contenu_brut_fichier_remote_ini.contains(recherche) == false) {
                    ret = "";
                } else {
                    // indexOf finds the first occurrence, so if a key appears twice the earlier
                    // entry wins.
                    int index1 = contenu_brut_fichier_remote_ini.indexOf(recherche, 0) + recherche.length();
                    // The value runs up to the next ";". Because LectureFichier joins lines
                    // without separators, {{br}} is how a value carries line breaks.
                    int index2 = contenu_brut_fichier_remote_ini.indexOf(";", index1);
                    ret = contenu_brut_fichier_remote_ini.substring(index1, index2).replace("{{br}}", "\n").replace("{{BR}}", "\n");
                    // solution récursive
                    if (ret.contains("[[") && ret.contains("]]")) {
                        // The whole value minus the brackets becomes the new key, e.g.
                        // "[[nom_cat1]]" resolves to the value of nom_cat1, and "x[[y]]" looks up
                        // "xy".
                        String ret1 = ret.replace("[[", "").replace("]]", "");
                        ret = LectureStringRemoteParametre(ret1);
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Integer form of a remote parameter: 0 when the key is missing, empty or not a valid int.
     */
    private int LectureIntRemoteParametreParametre(String nm_valeur)
    {
        int intvaleur=0;
        String stringvaleur = LectureStringRemoteParametre(nm_valeur);
        // An empty string skips the parse; parse errors are swallowed and also leave 0.
        if (!stringvaleur.contentEquals("")) {
            try {
                intvaleur = Integer.parseInt(stringvaleur);
            } catch (Exception e) {

            }
        }
        return intvaleur;
    }

    /**
     * Replaces the whole content of a file in the private directory, creating it if needed;
     * failures are only printed, and the caller is not told.
     */
    private void EcritureFichier(String nomFichier, String monText)  {

        BufferedWriter streamWriter = null;
        try{
            File dir = getDir("fichiers_utilisateur", MODE_PRIVATE);

            //Creation du fichier
            File newfile = new File(dir.getAbsolutePath()+ File.separator+nomFichier);
            // createNewFile does nothing if the file already exists; the stream opened below then
            // truncates it.
            newfile.createNewFile();
            // FileOutputStream without append starts from an empty file, so the old content is
            // always replaced, never added to.
            streamWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(newfile)));
            streamWriter.write(monText);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally {
            if (streamWriter!=null) {
                try {
                    streamWriter.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
        }
    }

    // LECTURE FICHIER TEXTE

    private String LectureFichier(String nomFichier) {
        // A missing file returns "", which callers use as "not set", e.g. the first-run test and
        // the download flag.
        String monText="";
        File dir = getDir("fichiers_utilisateur", MODE_PRIVATE );
        File newfile = new File(dir.getAbsolutePath()+ File.separator+nomFichier);
        // Reads happen only for an existing file; a read error also leaves the result as "".
        if (newfile.exists()){

            //Lecture du fichier
            BufferedReader streamReader = null;

            try {
                streamReader = new BufferedReader(new InputStreamReader(new FileInputStream(newfile)));
                StringBuffer strBuf = new StringBuffer();
                String line = null;
                // readLine drops line terminators, so a file holding "a" and "b" on two lines
                // reads back as "ab".
                while ((line = streamReader.readLine()) != null) {
                    strBuf.append(line);
                }
                // The result is assigned only after the whole file was read, so a failure partway
                // through still returns "".
                monText = strBuf.toString();

            } catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                if (streamReader!=null) {
                    try {
                        streamReader.close();
                    } catch (IOException e2) {
                        e2.printStackTrace();
                    }
                }
            }

        }
        return monText;
    }

    /**
     * Shows a long, centred toast with yellow text, either when the help option file holds exactly
     * "oui" or when force is true.
     */
    private void InfoBulle(String message,boolean force)
    {
        // AccesURL passes force = true, so its offline notice ignores the help setting.
        if ((LectureFichier("info_bulles_aide.ini").contentEquals("oui")) || (force)) {
            // Show toast
            Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0); // x & y position


            // The yellow colour is applied by finding the toast's standard message TextView inside
            // its default view.
            TextView v = (TextView) toast.getView().findViewById(android.R.id.message);

            v.setTextColor(Color.YELLOW);

            toast.show();
        }
    }

    /**
     * Simple information dialog; the OK listener is empty, since the dialog closes itself when the
     * button is pressed.
     */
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
     * Opens url with an ACTION_VIEW intent when a network is connected; otherwise it shows the
     * "not connected" toast and nothing opens.
     */
    public void AccesURL(String url)
    {
        if (ConnexionOK()) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            // An empty url still parses, and startActivity then depends on an app accepting that
            // intent.
            Uri u = Uri.parse(url);
            i.setData(u);

            startActivity(i);
        } else {
            InfoBulle(getString(R.string.message_non_connecte), true);
        }
    }

    /**
     * True as soon as any network reported by the system is in CONNECTED state; a missing
     * connectivity service means false.
     */
    public boolean ConnexionOK()
    {
        boolean retour = false;
        ConnectivityManager connectivity = (ConnectivityManager) getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null service or a null network list both leave the result false.
        if (connectivity != null) {
            // The loop stops at the first connected network, since one is enough.
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null)
                for (int i = 0; i < info.length; i++)
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        retour = true;
                        break;
                    }
        }
        return retour;
    }


    /**
     * Hours elapsed since the first run of this volume, computed from the hour count onCreate
     * stores on that run.
     */
    public int GetTempsDepuisInitialisation()
    {
        String time_init = LectureFichier("install_" + getString(R.string.num_volume)+".dat");
        int duree=0;
        // With no install file, the method returns 9999999, a value far beyond any real elapsed
        // time.
        if (time_init.contentEquals(""))
        {
            duree = 9999999 ;
        }else{
            // The stored text is parsed as a BigInteger, then narrowed to int.
            BigInteger big = new BigInteger(time_init);
            int start = big.intValue();
            Long tsnow = System.currentTimeMillis()/3600000;
            int now = tsnow.intValue();
            // Example: stored 472,222 and now 472,270 gives 48 hours.
            duree = now - start ;
        }
        return duree;
    }

    /**
     * Creates a new Timer whose task posts the download check; a time_repet of 0 means run once
     * after time_initial milliseconds.
     */
    public void StartTimerDownload(long time_initial , long time_repet)
    {
        Timer myTimer = new Timer();
        timerDownload = myTimer;
        // Only the Timer from the latest call is kept in timerDownload, and that is the one
        // onDestroy cancels.
        if (time_repet ==0) {
            myTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    OnTimerDownload();
                }
            }, time_initial);
        }else{
            // With a period, schedule repeats with a fixed delay measured from each run's actual
            // start, so late runs shift the following ones.
            myTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    OnTimerDownload();
                }
            }, time_initial, time_repet);
        }
    }

    //action du timer

    final Handler handlerTimerDownload = new Handler();

    /**
     * Timer tasks run on the Timer's own background thread, so the work is posted to the handler
     * created with the activity on the main thread.
     */
    private void OnTimerDownload() {
        handlerTimerDownload.post(new Runnable() {
            @Override
            public void run() {
                TelechargementFichiersGraphiques();
            }
        });
    }

    /**
     * Called every second on the main thread; once both banner files exist, each call only does
     * lookups and existence checks.
     */
    public void TelechargementFichiersGraphiques() {

        // Both banner files go through DownloadFile without force, so an existing file is never
        // fetched again here.
        DownloadFile(LectureStringRemoteParametre( "banniere_sup_url"),LectureStringRemoteParametre( "banniere_sup_fichier"),false);
        DownloadFile(LectureStringRemoteParametre("banniere_inf_url"),LectureStringRemoteParametre("banniere_inf_fichier"),false);
    }

//DownloadService

public void DownloadFile(String url_to_download,String nm_fich, boolean force){
    // Both the URL and the file name must be non-empty, or nothing happens.
    if (!url_to_download.isEmpty())

        if (!nm_fich.isEmpty())
        {
            // Same private directory as EcritureFichier, so the existence check sees files saved
            // there.
            File dirtest = getDir("fichiers_utilisateur", MODE_PRIVATE );

            File filetest = new File(dirtest.getAbsolutePath()+ File.separator+nm_fich);
            // The download is requested only when the target file does not exist yet, or when
            // force is true.
            if ((!filetest.exists()) || (force))
            {
                // Test si Download dispo
                if (LectureFichier("downloadservice1_occupation").contentEquals("libre")) {
                    // The occupation file acts as a single-slot lock. Only the exact content
                    // "libre" lets a download start; any other content, including a missing file,
                    // skips this attempt, and the next timer tick tries again.
                    EcritureFichier("downloadservice1_occupation", "occupe");
                    EcritureFichier("downloadservice1_url_to_download",url_to_download);
                    EcritureFichier("downloadservice1_nm_fichier",nm_fich);
                    // URL and file name are written to files before the service starts, so they
                    // are in place when it runs.
                    startService(new Intent(this, DownloadService1.class));
                }
            }
        }

}

    //Service enregistrement

    public void EnvoiEnregistrement(String enregistrement) {
        // Like EnvoiStats, but for a caller-given label, without the orientation part and without
        // MiseEnFormeStringStats, so only the few replacements below are applied.
        if (ConnexionOK()) {
            String parametre = "Apli=" + getString(R.string.num_volume);

            String page = "_" + enregistrement;
            // An empty label falls back to "_niveau4".
            if (!page.contentEquals("_")) parametre += page;
            else parametre += "_niveau4";

            // The same replacements as in EnvoiStats; other characters, such as ":" or other
            // accents, are sent unchanged.
            parametre = parametre.replace("/", "|").replace(" - ", "-").replace(" :", ":").replace(" ", "_").replace("é", "e").replace("è", "e").replace("à", "a");

            // Test si identique à l'envoi précédent
            if (!LectureFichier("ligne_parametres_stats").contentEquals(parametre)) {
                EcritureFichier("ligne_parametres_stats", parametre);
                startService(new Intent(this, ServiceEnvoiStats.class));
            }
        }
    }

    /**
     * Returns 0 for any string Integer.parseInt rejects, including "" from a missing file.
     */
    public int ConvertStringToInt(String str)
    {

        int myNum = 0;
        try {
            myNum = Integer.parseInt(str);
        } catch(NumberFormatException nfe) {  }
        return myNum;
    }
}
