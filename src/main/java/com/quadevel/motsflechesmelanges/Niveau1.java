/*
 * Builds the top-level menu screen of up to twenty category slots from a cached key/value settings
 * text, "remote_ini.ini", kept in the private "fichiers_utilisateur" directory. onCreate wires the
 * views, then fills each slot's image, title, note and colours from that text, hides slots with no
 * title, and renders an optional HTML header. A tap on a slot does one of four things: nothing, a
 * jump to a deeper screen, opening a document directly, or opening the category screen. The choice
 * is handed over by writing small "requette_*" files before starting the next activity. Alongside
 * this, a timer asks a download service for banner files, a stats service is started when the
 * stats line changes, and an ad banner may be added.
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
 * Almost all state is kept in files under "fichiers_utilisateur" rather than in fields, so each
 * lookup reads the file again, except the settings text, which is cached in
 * contenu_brut_fichier_remote_ini.
 */
public class Niveau1 extends AppCompatActivity {

    /**
     * Slot n of bouton_doc, text_doc and text_note all belong to category n, for n from 1 to 20;
     * onCreate gives the image and the title of a slot the same ClickCategorie(n) handler.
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
    TextView text_doc1;
    TextView text_doc2;
    TextView text_doc3;
    TextView text_doc4;
    TextView text_doc5;
    TextView text_doc6;
    TextView text_doc7;
    TextView text_doc8;
    TextView text_doc9;
    TextView text_doc10;
    TextView text_doc11;
    TextView text_doc12;
    TextView text_doc13;
    TextView text_doc14;
    TextView text_doc15;
    TextView text_doc16;
    TextView text_doc17;
    TextView text_doc18;
    TextView text_doc19;
    TextView text_doc20;
    /**
     * Note text shown under each category title, filled from the "note_catN" key; unlike the
     * titles, these views get no click listener.
     */
    TextView text_note1;
    TextView text_note2;
    TextView text_note3;
    TextView text_note4;
    TextView text_note5;
    TextView text_note6;
    TextView text_note7;
    TextView text_note8;
    TextView text_note9;
    TextView text_note10;
    TextView text_note11;
    TextView text_note12;
    TextView text_note13;
    TextView text_note14;
    TextView text_note15;
    TextView text_note16;
    TextView text_note17;
    TextView text_note18;
    TextView text_note19;
    TextView text_note20;
    /**
     * Shows either the update message or the welcome message chosen in onCreate; a tap runs
     * ClickMessageCategorie, which makes the same update/no-update choice.
     */
    TextView textViewMessage;
    /**
     * Header area; loaded from a generated local "entete.html" file when the "entete_cat0" key is
     * non-empty.
     */
    WebView wventete;




    public String url;
    public static final String TAG = "Network Connect";
    public String retour_DownloadTask = "";
    public int max_size_download = 10000;
    /**
     * Set to true in onCreate only when the install timestamp file did not exist yet, meaning this
     * is the first launch of this volume.
     */
    boolean flag_premiere_utilisation = false;
    /**
     * Category number written to "requette_affichage_categorie" in onCreate and used to build the
     * debug-mode title.
     */
    String categorie = "1";

    /**
     * Cache of the whole settings text, loaded on the first lookup; while the file is missing or
     * empty, the cache stays "" and every lookup tries to read it again.
     */
    String contenu_brut_fichier_remote_ini = "";


    /**
     * Stays null until Pub decides to show a banner; the lifecycle methods check for null, so they
     * work whether or not an ad was created.
     */
    AdView mAdView;

    /**
     * Sizes come from two ini files and are applied as raw pixels, titles with one size and notes
     * plus the message with the other; a missing or non-numeric file makes ConvertStringToInt
     * return 0, so the text gets size 0 px. This must run after onCreate has looked up all 41
     * views.
     */
    private void SetTextesSize() {
        int taille_texte_nom = ConvertStringToInt(LectureFichier("taille_caracteres_titres.ini"));
        int taille_texte_note = ConvertStringToInt(LectureFichier("taille_caracteres_textes.ini"));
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
        textViewMessage.setTextSize(TypedValue.COMPLEX_UNIT_PX, taille_texte_note);
    }

    /**
     * The mAdView null check means a second call never adds a second banner. An ad is shown only
     * if all three tests pass: the pro-version file does not contain the pro key string, the
     * display status file does not contain "nopub", and the "type_banniere_tete" setting contains
     * "google". For example, a setting of "google" with no status file and no pro key gives a
     * banner.
     */
    public void Pub() {
        if (mAdView == null) {
            boolean pub_ok = LectureFichier("pro_version_valide.ini").contains(getString(R.string.pro_version_key).toString()) == false;
            if (LectureFichier("status_affichage_pub.ini").contains("nopub")) pub_ok = false;
            if (LectureStringRemoteParametre("type_banniere_tete").contains("google") == false)
                pub_ok = false;
            if (pub_ok) {
                mAdView = new AdView(Niveau1.this);
                // An empty remote "id_banniere" falls back to the ad unit id in resources;
                // otherwise the remote value replaces it.
                if (LectureStringRemoteParametre("id_banniere").isEmpty()) {
                    mAdView.setAdUnitId(getString(R.string.banner_ad_unit_id));
                } else {
                    mAdView.setAdUnitId(LectureStringRemoteParametre("id_banniere"));
                }
                mAdView.setAdSize(AdSize.SMART_BANNER);
                LinearLayout layout = (LinearLayout) findViewById(R.id.admoblayout);
                layout.addView(mAdView);
                // The view is attached to the layout before the request is built and loaded, so
                // the banner fills in place once the ad arrives.
                AdRequest adRequest = new AdRequest.Builder().build();
                mAdView.loadAd(adRequest);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mAdView != null) {
            mAdView.resume();
        }
    }

    /**
     * The ad is paused before super.onPause, the reverse of onResume, where it resumes after
     * super.onResume.
     */
    @Override
    public void onPause() {
        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
    }

    /**
     * Besides freeing the ad, this stops the download timer and drops any runnable it has already
     * posted to the handler, so no download request runs after the activity is gone.
     */
    @Override
    public void onDestroy() {
        if (mAdView != null) {
            mAdView.destroy();
        }
        if (myTimer != null) {
            myTimer.cancel();
        }
        handlerTimerDownload.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_niveau1);
        SetOrientation();

        //****************************************************************************
        //******   Initialisation des composants  ************************************
        //****************************************************************************
        bouton_doc1 = (ImageView) findViewById(R.id.imageBout1);
        // The same pattern repeats for all twenty images: look the view up by its id and route a
        // tap to ClickCategorie with the slot number.
        bouton_doc1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ClickCategorie(1);
            }
        });
        bouton_doc2 = (ImageView) findViewById(R.id.imageBout2);
        bouton_doc2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ClickCategorie(2);
            }
        });
        bouton_doc3 = (ImageView) findViewById(R.id.imageBout3);
        bouton_doc3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ClickCategorie(3);
            }
        });
        bouton_doc4 = (ImageView) findViewById(R.id.imageBout4);
        bouton_doc4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ClickCategorie(4);
            }
        });
        bouton_doc5 = (ImageView) findViewById(R.id.imageBout5);
        bouton_doc5.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ClickCategorie(5);
            }
        });
        bouton_doc6 = (ImageView) findViewById(R.id.imageBout6);
        bouton_doc6.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ClickCategorie(6);
            }
        });
        bouton_doc7 = (ImageView) findViewById(R.id.imageBout7);
        bouton_doc7.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ClickCategorie(7);
            }
        });
        bouton_doc8 = (ImageView) findViewById(R.id.imageBout8);
        bouton_doc8.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ClickCategorie(8);
            }
        });
        bouton_doc9 = (ImageView) findViewById(R.id.imageBout9);
        bouton_doc9.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ClickCategorie(9);
            }
        });
        bouton_doc10 = (ImageView) findViewById(R.id.imageBout10);
        bouton_doc10.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ClickCategorie(10);
            }
        });
        bouton_doc11 = (ImageView) findViewById(R.id.imageBout11);
        bouton_doc11.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ClickCategorie(11);
            }
        });
        bouton_doc12 = (ImageView) findViewById(R.id.imageBout12);
        bouton_doc12.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ClickCategorie(12);
            }
        });
        bouton_doc13 = (ImageView) findViewById(R.id.imageBout13);
        bouton_doc13.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ClickCategorie(13);
            }
        });
        bouton_doc14 = (ImageView) findViewById(R.id.imageBout14);
        bouton_doc14.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ClickCategorie(14);
            }
        });
        bouton_doc15 = (ImageView) findViewById(R.id.imageBout15);
        bouton_doc15.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ClickCategorie(15);
            }
        });
        bouton_doc16 = (ImageView) findViewById(R.id.imageBout16);
        bouton_doc16.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ClickCategorie(16);
            }
        });
        bouton_doc17 = (ImageView) findViewById(R.id.imageBout17);
        bouton_doc17.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ClickCategorie(17);
            }
        });
        bouton_doc18 = (ImageView) findViewById(R.id.imageBout18);
        bouton_doc18.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ClickCategorie(18);
            }
        });
        bouton_doc19 = (ImageView) findViewById(R.id.imageBout19);
        bouton_doc19.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ClickCategorie(19);
            }
        });
        bouton_doc20 = (ImageView) findViewById(R.id.imageBout20);
        bouton_doc20.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ClickCategorie(20);
            }
        });
        // Titles route taps to the same handler as the images, so tapping anywhere on a slot's
        // picture or name opens that category.
        text_doc1 = (TextView) findViewById(R.id.textViewTitreZone1);
        text_doc1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ClickCategorie(1);
            }
        });

        text_doc2 = (TextView) findViewById(R.id.textViewTitreZone2);
        text_doc2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ClickCategorie(2);
            }
        });

        text_doc3 = (TextView) findViewById(R.id.textViewTitreZone3);
        text_doc3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ClickCategorie(3);
            }
        });

        text_doc4 = (TextView) findViewById(R.id.textViewTitreZone4);
        text_doc4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ClickCategorie(4);
            }
        });

        text_doc5 = (TextView) findViewById(R.id.textViewTitreZone5);
        text_doc5.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ClickCategorie(5);
            }
        });

        text_doc6 = (TextView) findViewById(R.id.textViewTitreZone6);
        text_doc6.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ClickCategorie(6);
            }
        });

        text_doc7 = (TextView) findViewById(R.id.textViewTitreZone7);
        text_doc7.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ClickCategorie(7);
            }
        });

        text_doc8 = (TextView) findViewById(R.id.textViewTitreZone8);
        text_doc8.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ClickCategorie(8);
            }
        });

        text_doc9 = (TextView) findViewById(R.id.textViewTitreZone9);
        text_doc9.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ClickCategorie(9);
            }
        });

        text_doc10 = (TextView) findViewById(R.id.textViewTitreZone10);

        text_doc10.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ClickCategorie(10);
            }
        });

        text_doc11 = (TextView) findViewById(R.id.textViewTitreZone11);
        text_doc11.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ClickCategorie(11);
            }
        });

        text_doc12 = (TextView) findViewById(R.id.textViewTitreZone12);
        text_doc12.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ClickCategorie(12);
            }
        });

        text_doc13 = (TextView) findViewById(R.id.textViewTitreZone13);
        text_doc13.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ClickCategorie(13);
            }
        });

        text_doc14 = (TextView) findViewById(R.id.textViewTitreZone14);
        text_doc14.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ClickCategorie(14);
            }
        });

        text_doc15 = (TextView) findViewById(R.id.textViewTitreZone15);
        text_doc15.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ClickCategorie(15);
            }
        });

        text_doc16 = (TextView) findViewById(R.id.textViewTitreZone16);
        text_doc16.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ClickCategorie(16);
            }
        });

        text_doc17 = (TextView) findViewById(R.id.textViewTitreZone17);
        text_doc17.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ClickCategorie(17);
            }
        });

        text_doc18 = (TextView) findViewById(R.id.textViewTitreZone18);
        text_doc18.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ClickCategorie(18);
            }
        });

        text_doc19 = (TextView) findViewById(R.id.textViewTitreZone19);
        text_doc19.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ClickCategorie(19);
            }
        });

        text_doc20 = (TextView) findViewById(R.id.textViewTitreZone20);
        text_doc20.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ClickCategorie(20);
            }
        });

        // Notes are only displayed and have no listener.
        text_note1 = (TextView) findViewById(R.id.textViewNoteZone1);
        text_note2 = (TextView) findViewById(R.id.textViewNoteZone2);
        text_note3 = (TextView) findViewById(R.id.textViewNoteZone3);
        text_note4 = (TextView) findViewById(R.id.textViewNoteZone4);
        text_note5 = (TextView) findViewById(R.id.textViewNoteZone5);
        text_note6 = (TextView) findViewById(R.id.textViewNoteZone6);
        text_note7 = (TextView) findViewById(R.id.textViewNoteZone7);
        text_note8 = (TextView) findViewById(R.id.textViewNoteZone8);
        text_note9 = (TextView) findViewById(R.id.textViewNoteZone9);
        text_note10 = (TextView) findViewById(R.id.textViewNoteZone10);
        text_note11 = (TextView) findViewById(R.id.textViewNoteZone11);
        text_note12 = (TextView) findViewById(R.id.textViewNoteZone12);
        text_note13 = (TextView) findViewById(R.id.textViewNoteZone13);
        text_note14 = (TextView) findViewById(R.id.textViewNoteZone14);
        text_note15 = (TextView) findViewById(R.id.textViewNoteZone15);
        text_note16 = (TextView) findViewById(R.id.textViewNoteZone16);
        text_note17 = (TextView) findViewById(R.id.textViewNoteZone17);
        text_note18 = (TextView) findViewById(R.id.textViewNoteZone18);
        text_note19 = (TextView) findViewById(R.id.textViewNoteZone19);
        text_note20 = (TextView) findViewById(R.id.textViewNoteZone20);

        wventete = (WebView) findViewById(R.id.webviewEntete);

        textViewMessage = (TextView) findViewById(R.id.textViewMessage);
        textViewMessage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ClickMessageCategorie();
            }
        });


        // Sizes are applied here, after every view field has been assigned, because SetTextesSize
        // uses all of them.
        SetTextesSize();

        // With no "entete_cat0" value, the header layout is emptied so the screen takes no space
        // for it.
        String txt_entete = LectureStringRemoteParametre("entete_cat0");
        if (txt_entete.isEmpty()) {
            LinearLayout layoutEntete = (LinearLayout) findViewById(R.id.layoutEntete);
            layoutEntete.removeAllViews();
        } else {
            WebSettings settings = wventete.getSettings();
            settings.setDefaultTextEncodingName("utf-8");
            settings.setJavaScriptEnabled(true);
            settings.setAppCacheEnabled(true);
            // Setting values end at the first ";" in LectureStringRemoteParametre, so the header
            // HTML stores its semicolons as "£", and they are restored here before rendering.
            String webcontaint = txt_entete.replace("£",";");
            // Title-size placeholders are scaled from the title size file: with a base of 30,
            // {{title_size}} becomes "24.0px", {{title_size_plus}} "27.0px" and
            // {{title_size_moins}} "21.0px". The ".0" comes from turning a double into text.
            if (webcontaint.contains("{{title_size") == true) {
                double taille_texte_base = ConvertStringToInt(LectureFichier("taille_caracteres_titres.ini"));
                double taille_texte = taille_texte_base * 0.8;
                taille_texte = Math.round(taille_texte);
                double taille_texte_plus = taille_texte_base * 0.9;
                taille_texte_plus = Math.round(taille_texte_plus);
                double taille_texte_moins = taille_texte_base * 0.7;
                taille_texte_moins = Math.round(taille_texte_moins);
                // Each replace targets the full placeholder with its closing braces, so
                // "{{title_size}}" does not also match "{{title_size_moins}}".
                webcontaint = webcontaint.replace("{{title_size}}", String.valueOf(taille_texte) + "px");
                webcontaint = webcontaint.replace("{{title_size_moins}}", String.valueOf(taille_texte_moins) + "px");
                webcontaint = webcontaint.replace("{{title_size_plus}}", String.valueOf(taille_texte_plus) + "px");
            }
            // Same scaling as for titles, but based on the text size file and the {{text_size...}}
            // placeholders.
            if (webcontaint.contains("{{text_size") == true) {
                double taille_texte_base = ConvertStringToInt(LectureFichier("taille_caracteres_textes.ini"));
                double taille_texte = taille_texte_base * 0.8;
                taille_texte = Math.round(taille_texte);
                double taille_texte_plus = taille_texte_base * 0.9;
                taille_texte_plus = Math.round(taille_texte_plus);
                double taille_texte_moins = taille_texte_base * 0.7;
                taille_texte_moins = Math.round(taille_texte_moins);
                webcontaint = webcontaint.replace("{{text_size}}", String.valueOf(taille_texte) + "px");
                webcontaint = webcontaint.replace("{{text_size_moins}}", String.valueOf(taille_texte_moins) + "px");
                webcontaint = webcontaint.replace("{{text_size_plus}}", String.valueOf(taille_texte_plus) + "px");
            }
            EcritureFichier("entete.html", webcontaint);
            File dir = getDir("fichiers_utilisateur", MODE_PRIVATE);
            File newfile = new File(dir.getAbsolutePath() + File.separator + "entete.html");
            wventete.loadUrl("file:///" + newfile);
        }

        // Each slot block does the same steps. It loads the image named by "image_catN" from the
        // private directory (BitmapFactory.decodeFile gives null when the file cannot be decoded,
        // which leaves the image empty). It then sets the title and note, and removes the slot and
        // its separator when the title is empty.
        if (LectureStringRemoteParametre("image_cat1").isEmpty() == false) {
            Bitmap bitmap = BitmapFactory.decodeFile(getDir("fichiers_utilisateur", Context.MODE_PRIVATE) + "/" + LectureStringRemoteParametre("image_cat1"));
            bouton_doc1.setImageBitmap(bitmap);
        }
        text_doc1.setText(LectureStringRemoteParametre("nom_cat1"));
        text_note1.setText(LectureStringRemoteParametre("note_cat1"));
        // An empty "nom_catN" is the signal that slot N is unused; clearing both layouts hides it
        // without changing the layout file.
        if (text_doc1.getText().toString().contentEquals("")) {
            LinearLayout layoutDoc1 = (LinearLayout) findViewById(R.id.layoutDoc1);
            layoutDoc1.removeAllViews();
            LinearLayout layoutSeparateur1 = (LinearLayout) findViewById(R.id.layoutSeparateur1);
            layoutSeparateur1.removeAllViews();
        }
        if (LectureStringRemoteParametre("image_cat2").isEmpty() == false) {
            Bitmap bitmap = BitmapFactory.decodeFile(getDir("fichiers_utilisateur", Context.MODE_PRIVATE) + "/" + LectureStringRemoteParametre("image_cat2"));
            bouton_doc2.setImageBitmap(bitmap);
        }
        text_doc2.setText(LectureStringRemoteParametre("nom_cat2"));
        text_note2.setText(LectureStringRemoteParametre("note_cat2"));
        if (text_doc2.getText().toString().contentEquals("")) {
            LinearLayout layoutDoc2 = (LinearLayout) findViewById(R.id.layoutDoc2);
            layoutDoc2.removeAllViews();
            LinearLayout layoutSeparateur2 = (LinearLayout) findViewById(R.id.layoutSeparateur2);
            layoutSeparateur2.removeAllViews();
        }
        if (LectureStringRemoteParametre("image_cat3").isEmpty() == false) {
            Bitmap bitmap = BitmapFactory.decodeFile(getDir("fichiers_utilisateur", Context.MODE_PRIVATE) + "/" + LectureStringRemoteParametre("image_cat3"));
            bouton_doc3.setImageBitmap(bitmap);
        }
        text_doc3.setText(LectureStringRemoteParametre("nom_cat3"));
        text_note3.setText(LectureStringRemoteParametre("note_cat3"));
        if (text_doc3.getText().toString().contentEquals("")) {
            LinearLayout layoutDoc3 = (LinearLayout) findViewById(R.id.layoutDoc3);
            layoutDoc3.removeAllViews();
            LinearLayout layoutSeparateur3 = (LinearLayout) findViewById(R.id.layoutSeparateur3);
            layoutSeparateur3.removeAllViews();
        }
        if (LectureStringRemoteParametre("image_cat4").isEmpty() == false) {
            Bitmap bitmap = BitmapFactory.decodeFile(getDir("fichiers_utilisateur", Context.MODE_PRIVATE) + "/" + LectureStringRemoteParametre("image_cat4"));
            bouton_doc4.setImageBitmap(bitmap);
        }
        text_doc4.setText(LectureStringRemoteParametre("nom_cat4"));
        text_note4.setText(LectureStringRemoteParametre("note_cat4"));
        if (text_doc4.getText().toString().contentEquals("")) {
            LinearLayout layoutDoc4 = (LinearLayout) findViewById(R.id.layoutDoc4);
            layoutDoc4.removeAllViews();
            LinearLayout layoutSeparateur4 = (LinearLayout) findViewById(R.id.layoutSeparateur4);
            layoutSeparateur4.removeAllViews();
        }
        if (LectureStringRemoteParametre("image_cat5").isEmpty() == false) {
            Bitmap bitmap = BitmapFactory.decodeFile(getDir("fichiers_utilisateur", Context.MODE_PRIVATE) + "/" + LectureStringRemoteParametre("image_cat5"));
            bouton_doc5.setImageBitmap(bitmap);
        }
        text_doc5.setText(LectureStringRemoteParametre("nom_cat5"));
        text_note5.setText(LectureStringRemoteParametre("note_cat5"));
        if (text_doc5.getText().toString().contentEquals("")) {
            LinearLayout layoutDoc5 = (LinearLayout) findViewById(R.id.layoutDoc5);
            layoutDoc5.removeAllViews();
            LinearLayout layoutSeparateur5 = (LinearLayout) findViewById(R.id.layoutSeparateur5);
            layoutSeparateur5.removeAllViews();
        }
        if (LectureStringRemoteParametre("image_cat6").isEmpty() == false) {
            Bitmap bitmap = BitmapFactory.decodeFile(getDir("fichiers_utilisateur", Context.MODE_PRIVATE) + "/" + LectureStringRemoteParametre("image_cat6"));
            bouton_doc6.setImageBitmap(bitmap);
        }
        text_doc6.setText(LectureStringRemoteParametre("nom_cat6"));
        text_note6.setText(LectureStringRemoteParametre("note_cat6"));
        if (text_doc6.getText().toString().contentEquals("")) {
            LinearLayout layoutDoc6 = (LinearLayout) findViewById(R.id.layoutDoc6);
            layoutDoc6.removeAllViews();
            LinearLayout layoutSeparateur6 = (LinearLayout) findViewById(R.id.layoutSeparateur6);
            layoutSeparateur6.removeAllViews();
        }
        if (LectureStringRemoteParametre("image_cat7").isEmpty() == false) {
            Bitmap bitmap = BitmapFactory.decodeFile(getDir("fichiers_utilisateur", Context.MODE_PRIVATE) + "/" + LectureStringRemoteParametre("image_cat7"));
            bouton_doc7.setImageBitmap(bitmap);
        }
        text_doc7.setText(LectureStringRemoteParametre("nom_cat7"));
        text_note7.setText(LectureStringRemoteParametre("note_cat7"));
        if (text_doc7.getText().toString().contentEquals("")) {
            LinearLayout layoutDoc7 = (LinearLayout) findViewById(R.id.layoutDoc7);
            layoutDoc7.removeAllViews();
            LinearLayout layoutSeparateur7 = (LinearLayout) findViewById(R.id.layoutSeparateur7);
            layoutSeparateur7.removeAllViews();
        }
        if (LectureStringRemoteParametre("image_cat8").isEmpty() == false) {
            Bitmap bitmap = BitmapFactory.decodeFile(getDir("fichiers_utilisateur", Context.MODE_PRIVATE) + "/" + LectureStringRemoteParametre("image_cat8"));
            bouton_doc8.setImageBitmap(bitmap);
        }
        text_doc8.setText(LectureStringRemoteParametre("nom_cat8"));
        text_note8.setText(LectureStringRemoteParametre("note_cat8"));
        if (text_doc8.getText().toString().contentEquals("")) {
            LinearLayout layoutDoc8 = (LinearLayout) findViewById(R.id.layoutDoc8);
            layoutDoc8.removeAllViews();
            LinearLayout layoutSeparateur8 = (LinearLayout) findViewById(R.id.layoutSeparateur8);
            layoutSeparateur8.removeAllViews();
        }
        if (LectureStringRemoteParametre("image_cat9").isEmpty() == false) {
            Bitmap bitmap = BitmapFactory.decodeFile(getDir("fichiers_utilisateur", Context.MODE_PRIVATE) + "/" + LectureStringRemoteParametre("image_cat9"));
            bouton_doc9.setImageBitmap(bitmap);
        }
        text_doc9.setText(LectureStringRemoteParametre("nom_cat9"));
        text_note9.setText(LectureStringRemoteParametre("note_cat9"));
        if (text_doc9.getText().toString().contentEquals("")) {
            LinearLayout layoutDoc9 = (LinearLayout) findViewById(R.id.layoutDoc9);
            layoutDoc9.removeAllViews();
            LinearLayout layoutSeparateur9 = (LinearLayout) findViewById(R.id.layoutSeparateur9);
            layoutSeparateur9.removeAllViews();
        }
        if (LectureStringRemoteParametre("image_cat10").isEmpty() == false) {
            Bitmap bitmap = BitmapFactory.decodeFile(getDir("fichiers_utilisateur", Context.MODE_PRIVATE) + "/" + LectureStringRemoteParametre("image_cat10"));
            bouton_doc10.setImageBitmap(bitmap);
        }
        text_doc10.setText(LectureStringRemoteParametre("nom_cat10"));
        text_note10.setText(LectureStringRemoteParametre("note_cat10"));
        if (text_doc10.getText().toString().contentEquals("")) {
            LinearLayout layoutDoc10 = (LinearLayout) findViewById(R.id.layoutDoc10);
            layoutDoc10.removeAllViews();
            LinearLayout layoutSeparateur10 = (LinearLayout) findViewById(R.id.layoutSeparateur10);
            layoutSeparateur10.removeAllViews();
        }
        if (LectureStringRemoteParametre("image_cat11").isEmpty() == false) {
            Bitmap bitmap = BitmapFactory.decodeFile(getDir("fichiers_utilisateur", Context.MODE_PRIVATE) + "/" + LectureStringRemoteParametre("image_cat11"));
            bouton_doc11.setImageBitmap(bitmap);
        }
        text_doc11.setText(LectureStringRemoteParametre("nom_cat11"));
        text_note11.setText(LectureStringRemoteParametre("note_cat11"));
        if (text_doc11.getText().toString().contentEquals("")) {
            LinearLayout layoutDoc11 = (LinearLayout) findViewById(R.id.layoutDoc11);
            layoutDoc11.removeAllViews();
            LinearLayout layoutSeparateur11 = (LinearLayout) findViewById(R.id.layoutSeparateur11);
            layoutSeparateur11.removeAllViews();
        }
        if (LectureStringRemoteParametre("image_cat12").isEmpty() == false) {
            Bitmap bitmap = BitmapFactory.decodeFile(getDir("fichiers_utilisateur", Context.MODE_PRIVATE) + "/" + LectureStringRemoteParametre("image_cat12"));
            bouton_doc12.setImageBitmap(bitmap);
        }
        text_doc12.setText(LectureStringRemoteParametre("nom_cat12"));
        text_note12.setText(LectureStringRemoteParametre("note_cat12"));
        if (text_doc12.getText().toString().contentEquals("")) {
            LinearLayout layoutDoc12 = (LinearLayout) findViewById(R.id.layoutDoc12);
            layoutDoc12.removeAllViews();
            LinearLayout layoutSeparateur12 = (LinearLayout) findViewById(R.id.layoutSeparateur12);
            layoutSeparateur12.removeAllViews();
        }
        if (LectureStringRemoteParametre("image_cat13").isEmpty() == false) {
            Bitmap bitmap = BitmapFactory.decodeFile(getDir("fichiers_utilisateur", Context.MODE_PRIVATE) + "/" + LectureStringRemoteParametre("image_cat13"));
            bouton_doc13.setImageBitmap(bitmap);
        }
        text_doc13.setText(LectureStringRemoteParametre("nom_cat13"));
        text_note13.setText(LectureStringRemoteParametre("note_cat13"));
        if (text_doc13.getText().toString().contentEquals("")) {
            LinearLayout layoutDoc13 = (LinearLayout) findViewById(R.id.layoutDoc13);
            layoutDoc13.removeAllViews();
            LinearLayout layoutSeparateur13 = (LinearLayout) findViewById(R.id.layoutSeparateur13);
            layoutSeparateur13.removeAllViews();
        }
        if (LectureStringRemoteParametre("image_cat14").isEmpty() == false) {
            Bitmap bitmap = BitmapFactory.decodeFile(getDir("fichiers_utilisateur", Context.MODE_PRIVATE) + "/" + LectureStringRemoteParametre("image_cat14"));
            bouton_doc14.setImageBitmap(bitmap);
        }
        text_doc14.setText(LectureStringRemoteParametre("nom_cat14"));
        text_note14.setText(LectureStringRemoteParametre("note_cat14"));
        if (text_doc14.getText().toString().contentEquals("")) {
            LinearLayout layoutDoc14 = (LinearLayout) findViewById(R.id.layoutDoc14);
            layoutDoc14.removeAllViews();
            LinearLayout layoutSeparateur14 = (LinearLayout) findViewById(R.id.layoutSeparateur14);
            layoutSeparateur14.removeAllViews();
        }
        if (LectureStringRemoteParametre("image_cat15").isEmpty() == false) {
            Bitmap bitmap = BitmapFactory.decodeFile(getDir("fichiers_utilisateur", Context.MODE_PRIVATE) + "/" + LectureStringRemoteParametre("image_cat15"));
            bouton_doc15.setImageBitmap(bitmap);
        }
        text_doc15.setText(LectureStringRemoteParametre("nom_cat15"));
        text_note15.setText(LectureStringRemoteParametre("note_cat15"));
        if (text_doc15.getText().toString().contentEquals("")) {
            LinearLayout layoutDoc15 = (LinearLayout) findViewById(R.id.layoutDoc15);
            layoutDoc15.removeAllViews();
            LinearLayout layoutSeparateur15 = (LinearLayout) findViewById(R.id.layoutSeparateur15);
            layoutSeparateur15.removeAllViews();
        }
        if (LectureStringRemoteParametre("image_cat16").isEmpty() == false) {
            Bitmap bitmap = BitmapFactory.decodeFile(getDir("fichiers_utilisateur", Context.MODE_PRIVATE) + "/" + LectureStringRemoteParametre("image_cat16"));
            bouton_doc16.setImageBitmap(bitmap);
        }
        text_doc16.setText(LectureStringRemoteParametre("nom_cat16"));
        text_note16.setText(LectureStringRemoteParametre("note_cat16"));
        if (text_doc16.getText().toString().contentEquals("")) {
            LinearLayout layoutDoc16 = (LinearLayout) findViewById(R.id.layoutDoc16);
            layoutDoc16.removeAllViews();
            LinearLayout layoutSeparateur16 = (LinearLayout) findViewById(R.id.layoutSeparateur16);
            layoutSeparateur16.removeAllViews();
        }
        if (LectureStringRemoteParametre("image_cat17").isEmpty() == false) {
            Bitmap bitmap = BitmapFactory.decodeFile(getDir("fichiers_utilisateur", Context.MODE_PRIVATE) + "/" + LectureStringRemoteParametre("image_cat17"));
            bouton_doc17.setImageBitmap(bitmap);
        }
        text_doc17.setText(LectureStringRemoteParametre("nom_cat17"));
        text_note17.setText(LectureStringRemoteParametre("note_cat17"));
        if (text_doc17.getText().toString().contentEquals("")) {
            LinearLayout layoutDoc17 = (LinearLayout) findViewById(R.id.layoutDoc17);
            layoutDoc17.removeAllViews();
            LinearLayout layoutSeparateur17 = (LinearLayout) findViewById(R.id.layoutSeparateur17);
            layoutSeparateur17.removeAllViews();
        }
        if (LectureStringRemoteParametre("image_cat18").isEmpty() == false) {
            Bitmap bitmap = BitmapFactory.decodeFile(getDir("fichiers_utilisateur", Context.MODE_PRIVATE) + "/" + LectureStringRemoteParametre("image_cat18"));
            bouton_doc18.setImageBitmap(bitmap);
        }
        text_doc18.setText(LectureStringRemoteParametre("nom_cat18"));
        text_note18.setText(LectureStringRemoteParametre("note_cat18"));
        if (text_doc18.getText().toString().contentEquals("")) {
            LinearLayout layoutDoc18 = (LinearLayout) findViewById(R.id.layoutDoc18);
            layoutDoc18.removeAllViews();
            LinearLayout layoutSeparateur18 = (LinearLayout) findViewById(R.id.layoutSeparateur18);
            layoutSeparateur18.removeAllViews();
        }
        if (LectureStringRemoteParametre("image_cat19").isEmpty() == false) {
            Bitmap bitmap = BitmapFactory.decodeFile(getDir("fichiers_utilisateur", Context.MODE_PRIVATE) + "/" + LectureStringRemoteParametre("image_cat19"));
            bouton_doc19.setImageBitmap(bitmap);
        }
        text_doc19.setText(LectureStringRemoteParametre("nom_cat19"));
        text_note19.setText(LectureStringRemoteParametre("note_cat19"));
        if (text_doc19.getText().toString().contentEquals("")) {
            LinearLayout layoutDoc19 = (LinearLayout) findViewById(R.id.layoutDoc19);
            layoutDoc19.removeAllViews();
            LinearLayout layoutSeparateur19 = (LinearLayout) findViewById(R.id.layoutSeparateur19);
            layoutSeparateur19.removeAllViews();
        }
        if (LectureStringRemoteParametre("image_cat20").isEmpty() == false) {
            Bitmap bitmap = BitmapFactory.decodeFile(getDir("fichiers_utilisateur", Context.MODE_PRIVATE) + "/" + LectureStringRemoteParametre("image_cat20"));
            bouton_doc20.setImageBitmap(bitmap);
        }
        text_doc20.setText(LectureStringRemoteParametre("nom_cat20"));
        text_note20.setText(LectureStringRemoteParametre("note_cat20"));
        if (text_doc20.getText().toString().contentEquals("")) {
            LinearLayout layoutDoc20 = (LinearLayout) findViewById(R.id.layoutDoc20);
            layoutDoc20.removeAllViews();
            LinearLayout layoutSeparateur20 = (LinearLayout) findViewById(R.id.layoutSeparateur20);
            layoutSeparateur20.removeAllViews();
        }

        // The install file holds the hour count at first launch, keyed by volume number;
        // GetTempsDepuisInitialisation later reads it back.
        String time_init = LectureFichier("install_" + getString(R.string.num_volume) + ".dat");
        if (time_init.contentEquals("")) {
            flag_premiere_utilisation = true;
            // Milliseconds divided by 3,600,000 give whole hours since the epoch, for example
            // 1,620,000,000,000 ms gives 450,000.
            Long ts = System.currentTimeMillis() / (3600 * 1000);     //1h
            EcritureFichier("install_" + getString(R.string.num_volume) + ".dat", ts.toString());
        }

        // When a newer version exists, the update message takes priority over the welcome message;
        // a value of "vide" leaves the message view unchanged. "{{br}}" becomes a line break,
        // although LectureStringRemoteParametre has already replaced it.
        if (DetectionMiseAjourDisponible()) {
            String message_mise_a_jour = LectureStringRemoteParametre("message_mise_a_jour");
            if (message_mise_a_jour.contentEquals("vide") == false) {
                textViewMessage.setText(message_mise_a_jour.replace("{{br}}", "\n"));
            }
        } else {
            String message = LectureStringRemoteParametre("message_accueil");
            if (message.contentEquals("vide") == false) {
                textViewMessage.setText(message.replace("{{br}}", "\n"));
            }
        }

        // First download check after 50 ms, then one every second until onDestroy cancels the
        // timer.
        StartTimerDownload(50, 1000);
        setTitle(getString(R.string.app_name));
        // The debug title appends the name of the category held in categorie, which is "1" on this
        // screen.
        if (LectureFichier("status_debug.ini").contentEquals("debug"))
            setTitle(getText(R.string.app_name) + " " + LectureStringRemoteParametre("nom_cat" + categorie) + " (mode debug)");

        EcritureFichier("requette_affichage_categorie", categorie);

        EnvoiStats();

        Pub();

        // Colour keys are looked up for slots 1 to 20; an empty value keeps the layout's colour,
        // and a value of the wrong length is ignored inside SetTitreColor.
        for (int i = 1; i < 21; i++) {
            String adresse = "couleurnom_cat" + String.valueOf(i);
            String parametrecouleur = LectureStringRemoteParametre(adresse);
            if (parametrecouleur.isEmpty() == false) SetTitreColor(i, parametrecouleur);
        }
        // Same loop for the note colours, through SetNoteColor.
        for (int i = 1; i < 21; i++) {
            String adresse = "couleurnote_cat" + String.valueOf(i);
            String parametrecouleur = LectureStringRemoteParametre(adresse);
            if (parametrecouleur.isEmpty() == false) SetNoteColor(i, parametrecouleur);
        }

    }

    /**
     * Accepts 6 or 8 hex digits without "#"; a 6-digit value gets full opacity, so "3366CC"
     * becomes "#FF3366CC". Any other length changes nothing, and characters that Color.parseColor
     * cannot read make it throw IllegalArgumentException. Slot numbers outside 1 to 20 match no
     * branch.
     */
    private void SetTitreColor(int i, String parametrecouleur) {


        if (parametrecouleur.length() == 6 || parametrecouleur.length() == 8) {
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
     * Same colour rules as SetTitreColor, applied to the note views.
     */
    private void SetNoteColor(int i, String parametrecouleur) {

        if (parametrecouleur.length() == 6 || parametrecouleur.length() == 8) {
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

    private int GetColorFromString(String str_color) {
        int coul = Color.parseColor(str_color);
        return coul;
    }



    /**
     * Runs only when a network is connected. It builds a line such as "Apli=7_Niveau1_or:v" (7
     * standing for the volume number) and cleans it to "Apli=7_Niveau1_or_v". The stats service
     * starts only when this line differs from the last one stored, so repeated visits in the same
     * orientation send nothing new.
     */
    public void EnvoiStats() {
        if (ConnexionOK() == true) {
            String parametre = "Apli=" + getString(R.string.num_volume);
            parametre = parametre + "_Niveau1";
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int largeur_ecran = metrics.widthPixels;
            int hauteur_ecran = metrics.heightPixels;

            String orientation = "h";
            // A square screen counts as portrait ("v"); only a width strictly greater than the
            // height gives "h".
            if (largeur_ecran <= hauteur_ecran) {
                orientation = "v";
            } else {
                orientation = "h";
            }
            parametre = parametre + "_or:" + orientation;
            parametre = parametre.replace("/", "|").replace(" - ", "-").replace(" :", ":").replace(" ", "_");
            parametre = MiseEnFormeStringStats(parametre);


            // The file is updated before the service starts, so the stored line always matches the
            // request that was last launched.
            if (LectureFichier("ligne_parametres_stats").contentEquals(parametre) == false) {
                EcritureFichier("ligne_parametres_stats", parametre);
                startService(new Intent(this, ServiceEnvoiStats.class));
            }

        }
    }

    /**
     * Folds the listed accented letters to plain ones, then keeps only a-z, A-Z, 0-9 and "=",
     * turning every other character into "_". For example "à propos:" becomes "a_propos_". Only
     * the first replacements, such as " - " to "-", can change the length.
     */
    public String MiseEnFormeStringStats(String txt) {
        String ligne;
        String ret = "";
        ligne = txt.replace("/", "|").replace(" - ", "-").replace(" :", ":").replace(" ", "_").replace("é", "e").replace("è", "e").replace("ê", "e").replace("à", "a").replace("â", "a").replace("ï", "i").replace("î", "i").replace("ô", "o").replace("ö", "o").replace("û", "u").replace("ü", "u").replace("ù", "u").replace("ç", "c").replace("°", "o");


        //par sécurité on ne garde que les car compris entre "a" et z" ou "A" et "Z" ou "0" et "9" ainsi que le "=" servant de séparateur de paramètre
        boolean nochange = false;
        // Builds the result one character at a time, so the output has exactly as many characters
        // as the folded string.
        for (int i = 0; i < ligne.length(); i++) {
            nochange = false;
            if (ligne.charAt(i) == '=') nochange = true;
            if (ligne.charAt(i) >= 'a' && ligne.charAt(i) <= 'z') nochange = true;
            if (ligne.charAt(i) >= 'A' && ligne.charAt(i) <= 'Z') nochange = true;
            if (ligne.charAt(i) >= '0' && ligne.charAt(i) <= '9') nochange = true;
            if (nochange == true) {
                ret = ret + ligne.charAt(i);
            } else {
                ret = ret + "_";
            }
        }

        return ret;

    }


    /**
     * Only "portrait" and "paysage" lock the orientation; any other value, including an empty one,
     * leaves the default behaviour.
     */
    public void SetOrientation() {
        String orientation = LectureStringRemoteParametre("orientation");
        if (orientation.contentEquals("portrait")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        if (orientation.contentEquals("paysage")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }


    /**
     * The target "0" means home. Otherwise the comma-separated list picks the depth. One value
     * opens Niveau2 for that category, two open Niveau3 with a sub-category, and three open
     * Niveau4 with a zone. For example "4,2" writes category 4 and sub-category 2, then starts
     * Niveau3. A list of more than three values opens nothing.
     */
    public void Saut(String cible) {
        if (cible.contentEquals("0")) {
            RetourAccueil();
        } else {
            String[] table_cible = cible.split(",");
            if (table_cible.length == 1) {
                // The request files are written before startActivity, so they are in place when
                // the next screen starts.
                EcritureFichier("requette_affichage_categorie", table_cible[0]);
                Intent intent1 = new Intent(this, Niveau2.class);
                startActivity(intent1);
            }
            if (table_cible.length == 2) {
                EcritureFichier("requette_affichage_categorie", table_cible[0]);
                EcritureFichier("requette_affichage_souscategorie", table_cible[1]);
                Intent intent1 = new Intent(this, Niveau3.class);
                startActivity(intent1);

            }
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
     * Marks the splash start as "instantanee" before starting Splash again.
     */
    public void RetourAccueil() {
        EcritureFichier("requette_spash_demarrage", "instantanee");
        Intent intent1 = new Intent(this, Splash.class);
        startActivity(intent1);

    }


    /**
     * The "special_catN" setting decides the tap. "paragraphe" ignores it, and "saut" jumps to
     * "cible_catN". Otherwise a non-empty "url_docdirect_catN" opens that document with the slot's
     * name and note. With none of these, the slot number is written as the requested category and
     * Niveau2 opens.
     */
    public void ClickCategorie(int tzone) {
        String str_zone = String.valueOf(tzone);

        String special = LectureStringRemoteParametre("special_cat" + str_zone);
        if (special.contentEquals("paragraphe") == false) {
            if (special.contentEquals("saut")) {
                Saut(LectureStringRemoteParametre("cible_cat" + str_zone));
            } else {

                String doc_direct = LectureStringRemoteParametre("url_docdirect_cat" + str_zone);
                if (doc_direct.isEmpty()) {
                    EcritureFichier("requette_affichage_categorie", str_zone);
                    Intent intent1 = new Intent(this, Niveau2.class);
                    startActivity(intent1);
                } else {
                    String nom_doc_direct = LectureStringRemoteParametre("nom_cat" + str_zone);
                    String note_doc_direct = LectureStringRemoteParametre("note_cat" + str_zone);
                    EnvoiDocumentDirect(doc_direct, nom_doc_direct, note_doc_direct);
                }
            }
        }
    }


    /**
     * Stores the URL, name and note in request files first, then picks the viewer. A URL
     * containing "{{external_app}}" is treated as a package name once the marker is removed.
     * Otherwise the last six characters choose the viewer: a ".txt" ending opens the text viewer,
     * ".html", ".htm", ".php" or ".asp" opens the HTML viewer, and anything else opens the generic
     * document viewer.
     */
    public void EnvoiDocumentDirect(String url_doc_direct, String nom_doc_direct, String note_doc_direct) {
        EcritureFichier("requette_affichage_url_doc", url_doc_direct);
        EcritureFichier("requette_affichage_nom_doc", nom_doc_direct);
        EcritureFichier("requette_affichage_note_doc", note_doc_direct);

        String urldoc = url_doc_direct;
        if (urldoc.contains("{{external_app}}")) {
            String str_appli = urldoc.replace("{{external_app}}", "");
            LancementAppliExterne(str_appli);
        } else {
            // A URL shorter than 7 characters, such as "a.txt", opens no viewer at all, although
            // the request files have already been written.
            if (urldoc.length() >= 7) {
                String fin = "";
                fin = fin + urldoc.charAt(urldoc.length() - 6);
                fin = fin + urldoc.charAt(urldoc.length() - 5);
                fin = fin + urldoc.charAt(urldoc.length() - 4);
                fin = fin + urldoc.charAt(urldoc.length() - 3);
                fin = fin + urldoc.charAt(urldoc.length() - 2);
                fin = fin + urldoc.charAt(urldoc.length() - 1);
                // The test uses contains on six characters, so "/x.htm" and "x.html" both match
                // ".HTM". A ".php" followed by two more characters, such as "a.php?x", also
                // matches.
                if (fin.toUpperCase().contains(".TXT") || fin.toUpperCase().contains(".HTML") || fin.toUpperCase().contains(".HTM") || fin.toUpperCase().contains(".PHP") || fin.toUpperCase().contains(".ASP") == true) {
                    if (fin.toUpperCase().contains(".TXT")) {
                        Intent intent1 = new Intent(this, DisplayDocumentTexte2.class);
                        startActivity(intent1);
                    } else {
                        Intent intent1 = new Intent(this, DisplayDocumentHtml2.class);
                        startActivity(intent1);
                    }
                } else {
                    Intent intent1 = new Intent(this, DisplayDocument2.class);
                    startActivity(intent1);
                }
            }
        }
    }

    public void LancementAppliExterne(String str_package) {
        //Launch android app if installed else launch link_googleplay in browser
        Intent intent = getPackageManager().getLaunchIntentForPackage(str_package);
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            Intent intent1 = new Intent(Intent.ACTION_VIEW);
            intent1.setData(Uri.parse("market://details?id=" + str_package));
            startActivity(intent1);
        }
    }


    /**
     * The two banner tap handlers differ only in the setting key that holds the link; AccesURL
     * then checks the connection.
     */
    public void ClickBannierePubImage() {

        String url = LectureStringRemoteParametre("banniere_sup_link");
        AccesURL(url);
    }

    public void ClickBannierePubImageBas() {

        String url = LectureStringRemoteParametre("banniere_inf_link");
        AccesURL(url);
    }


    /**
     * An available update sends the user to the store page of the "package" setting. Otherwise the
     * welcome link opens only when it is neither empty nor "vide".
     */
    public void ClickMessageCategorie() {
        if (DetectionMiseAjourDisponible()) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            String nm_package = LectureStringRemoteParametre("package");
            intent.setData(Uri.parse("market://details?id=" + nm_package));
            startActivity(intent);
        } else {
            String url_message = LectureStringRemoteParametre("url_message_accueil");
            if (url_message.isEmpty() == false && url_message.contentEquals("vide") == false) {
                AccesURL(url_message);
            }
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_accueil, menu);
        return true;
    }

    /**
     * Only the options item is handled here, by opening Options; every other id is passed to the
     * superclass, whose return value is used.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.menu_options:
                Intent intent1 = new Intent(this, Options.class);
                startActivity(intent1);
                break;
            case R.menu.menu_accueil:
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * An update counts as available only when the local app_version resource is a non-zero number
     * and the remote "app_version" is larger. For example, remote 12 and local 10 gives true,
     * while a missing remote value reads as 0 and gives false.
     */
    private boolean DetectionMiseAjourDisponible() {
        //update control
        boolean updateAvailable = false;
        int num_ver = LectureIntRemoteParametreParametre("app_version");
        int ver_encours = 0;
        if (getString(R.string.app_version).isEmpty() == false)
            ver_encours = Integer.parseInt(getString(R.string.app_version));
        if (ver_encours != 0 && num_ver > ver_encours) updateAvailable = true;
        return updateAvailable;
    }

    /**
     * Settings are stored as "<key> = value;" runs. A language-specific key "<key_lang>" is used
     * when it exists, so with language "fr", "<nom_cat1_fr> = Sport;" wins over "<nom_cat1> =
     * ...;". An empty key returns the whole text, and a missing key or file returns "".
     */
    private String LectureStringRemoteParametre(String _nm_valeur) {

        String nm_valeur = _nm_valeur;
        if (contenu_brut_fichier_remote_ini.isEmpty()) {
            contenu_brut_fichier_remote_ini = LectureFichier("remote_ini.ini");
        }
        if (contenu_brut_fichier_remote_ini.contains("<" + nm_valeur + "_" + getString(R.string.language) + "> = ")) {
            nm_valeur = nm_valeur + "_" + getString(R.string.language);
        }
        String ret;
        if (contenu_brut_fichier_remote_ini.contentEquals("")) {
            ret = "";
        } else {
            if (nm_valeur.contentEquals("")) {
                ret = contenu_brut_fichier_remote_ini;
            } else {
                String recherche = "<" + nm_valeur + "> = ";
                if (contenu_brut_fichier_remote_ini.contains(recherche) == false) {
                    ret = "";
                } else {
                    // The value runs from just after the "> = " marker to the next ";". Because
                    // LectureFichier joins lines with no separator, a line break never ends a
                    // value.
                    int index1, index2 = 0;
                    index1 = contenu_brut_fichier_remote_ini.indexOf(recherche, 0);
                    index1 = index1 + recherche.length();
                    index2 = contenu_brut_fichier_remote_ini.indexOf(";", index1);
                    ret = contenu_brut_fichier_remote_ini.substring(index1, index2);
                    ret = ret.replace("{{br}}", "\n");
                    ret = ret.replace("{{BR}}", "\n");
                    // A value holding "[[other_key]]" works as an alias: both bracket pairs are
                    // removed and the remaining text is looked up again, so "[[nom_cat2]]" returns
                    // the value of nom_cat2.
                    if (ret.contains("[[") == true && ret.contains("]]") == true) {
                        String ret1 = ret.replace("[[", "");
                        ret1 = ret1.replace("]]", "");
                        ret = LectureStringRemoteParametre(ret1);
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Returns 0 when the key is missing, empty or not a whole number, so callers cannot tell a
     * stored 0 from an absent value.
     */
    private int LectureIntRemoteParametreParametre(String nm_valeur) {
        int intvaleur = 0;
        String stringvaleur = LectureStringRemoteParametre(nm_valeur);
        if (stringvaleur.contentEquals("") == false) {
            try {
                intvaleur = Integer.parseInt(stringvaleur);
            } catch (Exception e) {
            }
        }
        return intvaleur;
    }

    /**
     * Replaces the file's whole content with the given text; errors are printed and not reported,
     * and the writer is closed in finally when it was opened.
     */
    private void EcritureFichier(String nomFichier, String monText) {
        BufferedWriter writer = null;
        try {
            File dir = getDir("fichiers_utilisateur", Context.MODE_PRIVATE);
            File newfile = new File(dir.getAbsolutePath() + File.separator + nomFichier);
            newfile.createNewFile();
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(newfile)));
            writer.write(monText);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (writer != null) try {
                writer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns "" for a missing file or a read error. Lines are joined with no separator, so a file
     * holding "12" and "34" on two lines reads as "1234".
     */
    private String LectureFichier(String nomFichier) {
        File dir = getDir("fichiers_utilisateur", Context.MODE_PRIVATE);
        File newfile = new File(dir.getAbsolutePath() + File.separator + nomFichier);

        String monText = "";
        if (newfile.exists() == true) {
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(new FileInputStream(newfile)));
                StringBuffer buffer = new StringBuffer();
                String line = "";
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }
                monText = buffer.toString();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (reader != null) try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return monText;
    }

    /**
     * Shown when the help-tips file holds exactly "oui", or always when force is true; the toast
     * is centred with yellow text.
     */
    private void InfoBulle(String message, boolean force) {
        if (LectureFichier("info_bulles_aide.ini").contentEquals("oui") == true || force) {
            Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);

            TextView v = (TextView) toast.getView().findViewById(android.R.id.message);
            v.setTextColor(Color.YELLOW);
            toast.show();
        }
    }




    /**
     * Simple dialog whose OK button only closes it.
     */
    public void MessageBox(String message, String titre) {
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
     * Opens the URL with the system viewer only while a network is connected; otherwise it shows a
     * forced not-connected tip.
     */
    public void AccesURL(String url) {
        if (ConnexionOK() == true) {

            Intent i = new Intent(Intent.ACTION_VIEW);
            Uri u = Uri.parse(url);
            i.setData(u);
            startActivity(i);
        } else {
            InfoBulle(getString(R.string.message_non_connecte), true);
        }
    }

    /**
     * Returns true as soon as any network reports CONNECTED; with no connectivity service or no
     * network entries, it returns false.
     */
    public boolean ConnexionOK() {
        //To check internet connection
        ConnectivityManager connectivity = (ConnectivityManager) getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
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
     * Returns the hours elapsed since the stored install hour, for example 450024 now minus 450000
     * stored gives 24. A missing install file returns 9999999.
     */
    public int GetTempsDepuisInitialisation() {
        String time_init = LectureFichier("install_" + getString(R.string.num_volume) + ".dat");
        int duree;
        if (time_init.contentEquals("")) {
            duree = 9999999;
        } else {
            BigInteger big = new BigInteger(time_init);
            BigInteger veryBigIntForSure = big;
            // Hours since the epoch are well within int range, so intValue keeps the exact value
            // here.
            int start = veryBigIntForSure.intValue();
            Long tsnow = System.currentTimeMillis() / (3600 * 1000);     //1h
            int now = tsnow.intValue();
            duree = now - start;
        }
        return duree;
    }


    /**
     * Assigned by StartTimerDownload and cancelled in onDestroy.
     */
    private Timer myTimer;

    /**
     * A time_repet of 0 schedules one run after time_initial ms; otherwise the task repeats every
     * time_repet ms, counted from the end of the previous run. Calling this again replaces
     * myTimer, and only the newest timer is then cancelled in onDestroy.
     */
    public void StartTimerDownload(long time_initial, long time_repet) {
        myTimer = new Timer();
        if (time_repet == 0) {
            myTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    OnTimerDownload();
                }
            }, time_initial);
        } else {
            myTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    OnTimerDownload();
                }
            }, time_initial, time_repet);
        }

    }

    /**
     * Created when the activity is constructed on the main thread, so the runnables posted to it
     * run on that thread.
     */
    final Handler handlerTimerDownload = new Handler();

    /**
     * Runs on the Timer's background thread, so the work is posted to the handler instead of being
     * done here.
     */
    private void OnTimerDownload() {
        handlerTimerDownload.post(new Runnable() {
            public void run() {
                TelechargementFichiersGraphiques();
            }
        });
    }


    /**
     * Both banners are checked on every tick, but DownloadFile skips files that already exist, so
     * the repeating timer only requests missing ones.
     */
    public void TelechargementFichiersGraphiques() {
        DownloadFile(LectureStringRemoteParametre("banniere_sup_url"), LectureStringRemoteParametre("banniere_sup_fichier"), false);
        DownloadFile(LectureStringRemoteParametre("banniere_inf_url"), LectureStringRemoteParametre("banniere_inf_fichier"), false);

    }

    /**
     * Acts as a one-request lock. A request is sent only when both arguments are non-empty, the
     * target file is missing (or force is true), and the occupation file holds exactly "libre".
     * The file is then set to "occupe" and the URL and file name are written before the service
     * starts. A missing occupation file reads as "" and blocks every request.
     */
    public void DownloadFile(String url_to_download, String nm_fich, boolean force) {
        if (url_to_download.isEmpty() == false && nm_fich.isEmpty() == false) {
            File dirtest = getDir("fichiers_utilisateur", Context.MODE_PRIVATE);
            File filetest = new File(dirtest.getAbsolutePath() + File.separator + nm_fich);
            if (filetest.exists() == false || force) {
                if (LectureFichier("downloadservice1_occupation").contentEquals("libre")) {
                    EcritureFichier("downloadservice1_occupation", "occupe");
                    EcritureFichier("downloadservice1_url_to_download", url_to_download);
                    EcritureFichier("downloadservice1_nm_fichier", nm_fich);
                    startService(new Intent(this, DownloadService1.class));
                }
            }
        }
    }


    /**
     * Like EnvoiStats but for a named page: an empty name falls back to "_niveau4". Only the
     * listed characters are replaced, with no whitelist pass, and the service starts only when the
     * line has changed.
     */
    public void EnvoiEnregistrement(String enregistrement) {
        if (ConnexionOK() == true) {
            String parametre = "Apli=" + getString(R.string.num_volume);
            String page = "_" + enregistrement;
            if (page.contentEquals("_") == false) {
                parametre = parametre + page;
            } else {
                parametre = parametre + "_niveau4";
            }
            parametre = parametre.replace("/", "|").replace(" - ", "-").replace(" :", ":").replace(" ", "_").replace("é","e").replace("è","e").replace("à","a");
            if (LectureFichier("ligne_parametres_stats").contentEquals(parametre) == false) {
                EcritureFichier("ligne_parametres_stats", parametre);
                startService(new Intent(this, ServiceEnvoiStats.class));
            }

        }
    }

    /**
     * Any text that is not a whole number, such as "" or "12px", gives 0.
     */
    public int ConvertStringToInt(String str) {
        int myNum = 0;
        try {
            myNum = Integer.parseInt(str);
        } catch (NumberFormatException nfe) {
        }
        return myNum;
    }

}
