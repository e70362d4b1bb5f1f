/*
 * Runs a settings screen: onCreate binds checkboxes and buttons, and each choice is saved as a
 * small text file in the private "fichiers_utilisateur" directory through EcritureFichier and read
 * back with LectureFichier, which returns an empty string for a missing file. Remote settings come
 * from remote_ini.ini, which LectureStringRemoteParametre parses as "<name> = value;" entries and
 * keeps in a field after the first non-empty read. Keyboard choices, index reload, cache clearing,
 * reset and the DEBUG/EXIT commands end by starting Splash. A repeating Timer posts banner-image
 * downloads to the main thread through a Handler, and onDestroy stops both. Statistics and
 * downloads are handed to ServiceEnvoiStats and DownloadService1 by writing parameter files before
 * calling startService.
 */
package com.quadevel.motsflechesmelanges;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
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
import java.util.Timer;
import java.util.TimerTask;

public class Options extends AppCompatActivity
{
    /**
     * Has two roles: its first press reveals the debug input, and later presses submit the
     * password or a command typed into editText1.
     */
    Button bouton_debug;
    Button bouton_envoi_duree_cache;
    Button bouton_index;
    Button bouton_vide_cache;
    Button bouton_reinitialiser;
    /**
     * Shows the cache lifetime in minutes, while duree_validite_cache.ini stores it in seconds.
     */
    EditText edit_duree_cache;
    /**
     * Holds the debug password and then debug commands; whether it is INVISIBLE decides which
     * branch OnClickBoutonDebug takes.
     */
    EditText editText1;
    TextView edit_version;
    /**
     * Output area for the debug help text, file listings and file contents.
     */
    TextView textview_debug;

    /**
     * The three keyboard boxes are kept mutually exclusive by SetChekClavier, which derives their
     * state from type_clavier.ini.
     */
    private CheckBox checkqwerty;
    private CheckBox checkazerty;
    private CheckBox checkabcdef;
    /**
     * Mirrors info_bulles_aide.ini, which InfoBulle reads to decide whether to show non-forced
     * toasts.
     */
    private CheckBox checkinfobulles;
    /**
     * Mirrors sons.ini, which holds "oui" or "non".
     */
    private CheckBox checkoptionsons;

    // Gestion de la banniere
    AdView mAdView;

    /**
     * An empty value means the file has not been loaded yet, so a missing or empty remote_ini.ini
     * is read again on every call.
     */
    String contenu_brut_fichier_remote_ini = ""; // Un garde fou au cas ou on appelle plusieur fois LectureStringRemoteParametre, evitera d'ouvrir plusieur fois le fichier remote.

    /**
     * Set once the correct word is entered and never cleared while this activity lives, so later
     * presses of the debug button run commands.
     */
    boolean password_ok = false;

    /**
     * Created while the activity is constructed on the main thread, so the runnables posted to it
     * run on the UI thread; onDestroy clears its queue.
     */
    final Handler handlerTimerDownload = new Handler();

    /**
     * Its tasks run on the Timer's own background thread and only post work to
     * handlerTimerDownload.
     */
    Timer myTimer;

    /**
     * Creates the banner only while mAdView is still null, so later calls do nothing after one
     * banner exists. The pro key file, the pub status file and the remote banner type can each
     * turn ads off.
     */
    public void Pub()
    {
        // Indiquat True pour lancer la pub
        boolean pub_ok = true;

        // Recherche de la cle en local
        if (mAdView == null)
        {
            // A contains test, so the key counts wherever it appears in the file.
            if (LectureFichier("pro_version_valide.ini").contains(getString(R.string.pro_version_key).toString()))
            {
                pub_ok = false;
            }

            // status_affichage_pub.ini is written by the NOPUB and PUB debug commands; "pub" does
            // not contain "nopub", so it leaves ads on.
            if (LectureFichier("status_affichage_pub.ini").contains("nopub"))
            {
                pub_ok = false;
            }

            // Verification du flag global
            if (!LectureStringRemoteParametre("type_banniere_tete").contains("google"))
            {
                // A missing remote key reads as an empty string, which contains nothing, so the
                // banner stays off unless remote_ini.ini names the type.
                pub_ok = false;
            }

            if (pub_ok)
            {
                mAdView  = new AdView(this);

                // An empty remote id falls back to the id in resources; the second lookup uses the
                // cached content rather than reading the file again.
                if (LectureStringRemoteParametre("id_banniere").isEmpty())
                {
                    mAdView.setAdUnitId(getString(R.string.banner_ad_unit_id));
                } // Dans remote
                else
                {
                    mAdView.setAdUnitId(LectureStringRemoteParametre("id_banniere"));
                }

                // The banner is added to the admoblayout container, so that view must exist in
                // activity_options.
                mAdView.setAdSize(AdSize.SMART_BANNER);
                LinearLayout layout = (LinearLayout) findViewById(R.id.admoblayout);
                layout.addView(mAdView);

                AdRequest adRequest = new AdRequest.Builder().build();
                mAdView.loadAd(adRequest);
            }
        }
    }

    /**
     * The banner gets lifecycle calls only if Pub created it.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        if (mAdView != null)
        {
            mAdView.resume();
        }
    }

    /**
     * The banner is paused before super.onPause, the reverse of the order used in onResume.
     */
    @Override
    public void onPause()
    {
        if (mAdView != null)
        {
            mAdView.pause();
        }
        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        // Cancelling the timer first stops new posts. removeCallbacksAndMessages(null) then drops
        // any runnable already queued, so no download is started after destruction.
        if (mAdView != null)
        {
            mAdView.destroy();
        }
        if (myTimer != null)
        {
            myTimer.cancel();
        }
        handlerTimerDownload.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override

    protected void onCreate(Bundle savedInstanceState)
    {
        // setContentView must come before every findViewById below.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_options);
        // Requested before the views are bound; the lookup it makes also loads remote_ini.ini into
        // the cache field.
        SetOrientation();

        checkqwerty = (CheckBox) findViewById(R.id.qwerty);
        // The keyboard boxes use click listeners rather than checked-change listeners, so the
        // setChecked calls in SetChekClavier do not write the file and restart Splash again.
        checkqwerty.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Onqwerty();
            }
        });

        checkazerty = (CheckBox) findViewById(R.id.azerty);
        checkazerty.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Onazerty();
            }
        });

        checkabcdef = (CheckBox) findViewById(R.id.abcdef);
        checkabcdef.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Onabcdef();
            }
        });

        // On coche par defaut la bonne case.
        SetChekClavier();

        // The listener is attached before the saved value is restored, so if the box starts
        // unchecked, the setChecked(true) below fires it and writes "oui" back.
        checkinfobulles = (CheckBox) findViewById(R.id.checkBox2);
        checkinfobulles.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (checkinfobulles.isChecked() == true)
                {
                    EcritureFichier("info_bulles_aide.ini","oui");
                }
                else
                {
                    EcritureFichier("info_bulles_aide.ini","non");
                }
            }
        });

        // contentEquals needs an exact match; an empty or other value leaves the box in its layout
        // state.
        if (LectureFichier("info_bulles_aide.ini").contentEquals("oui"))
        {
            checkinfobulles.setChecked(true);
        }

        // CheckBox des sons
        checkoptionsons = (CheckBox) findViewById(R.id.checkBoxsons);
        checkoptionsons.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (checkoptionsons.isChecked() == true)
                {
                    EcritureFichier("sons.ini","oui");
                }
                else
                {
                    EcritureFichier("sons.ini","non");
                }
            }
        });

        // Same restore rule as the tooltip box: only an exact "oui" checks it.
        if (LectureFichier("sons.ini").contentEquals("oui"))
        {
            checkoptionsons.setChecked(true);
        }

        textview_debug = (TextView) findViewById(R.id.textViewDebug);
        edit_duree_cache = (EditText) findViewById(R.id.editTextDurreValiditeCache);

        edit_version  = (TextView) findViewById(R.id.textView134);
        // Builds a line of the form "<name> <label> <version> <label> <core version>" from five
        // string resources.
        edit_version.setText(getString(R.string.app_name) + " " + getString(R.string.text_version) + " " + getString(R.string.app_version) + " " + getString(R.string.txt_core) + " " + getString(R.string.core_version));

        editText1 = (EditText) findViewById(R.id.editText1);

        if (editText1.getText().toString().isEmpty() == true)
        {
            editText1.setText("");
        }

        editText1.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            }
        });

        bouton_debug = (Button) findViewById(R.id.button1);

        bouton_debug.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                OnClickBoutonDebug();
            }
        });

        bouton_envoi_duree_cache = (Button) findViewById(R.id.buttonvalidvaliditecache);

        bouton_envoi_duree_cache.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                EnregistrementDureeValiditeCache();
            }
        });

        bouton_index = (Button) findViewById(R.id.buttonindex);

        bouton_index.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                OnClickBoutonIndex();
            }
        });

        bouton_vide_cache = (Button) findViewById(R.id.buttonvidecache);

        bouton_vide_cache.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                OnClickBoutonVideCache();
            }
        });

        bouton_reinitialiser = (Button) findViewById(R.id.buttonreinitialiser);

        bouton_reinitialiser.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                OnClickBoutonReinitialiser();
            }
        });

        // ACTION BAR
        if (LectureFichier("status_debug.ini").contentEquals("debug"))
        {
            // The language resource is added to the title only when status_debug.ini holds exactly
            // "debug", the value written by the DEBUG command.
            this.setTitle(getText(R.string.title_activity_options) + " (" + getString(R.string.language) + ")");
        }
        else
        {
            this.setTitle(getText(R.string.title_activity_options));
        }

        // Telechargement periodique des fichiers graphiques
        StartTimerDownload(50, 1000);

        // Shows the stored lifetime as soon as the screen opens.
        Set_edit_duree_cache();

        // Transmission des statistiques
        EnvoiStats();

        // Called last, after the layout holding admoblayout has been set.
        Pub();
    }

    /**
     * Runs only when some network is connected. Example with num_volume "7" on a 1920x1080
     * landscape screen: "Apli=7_Options_or:h", which is written to ligne_parametres_stats for
     * ServiceEnvoiStats.
     */
    public void EnvoiStats()
    {
        if (ConnexionOK() == true)
        {
            // Remplissage de la ligne a transmettre
            String parametre = "Apli=" + getString(R.string.num_volume);

            // The result is discarded; the only effect is loading remote_ini.ini into the cache
            // field if it is still empty.
            LectureStringRemoteParametre("id_index");

            parametre = parametre + "_" + "Options";

            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int largeur_ecran = metrics.widthPixels;
            int hauteur_ecran = metrics.heightPixels;

            String orientation;
            // A square screen, where width equals height, is reported as "v".
            if (largeur_ecran > hauteur_ecran)
            {
                orientation = "h";
            }
            else
            {
                orientation = "v";
            }

            parametre = parametre + "_" + "or:" + orientation;

            // Correction des caracteres speciaux
            parametre = parametre.replace("/", "|").replace(" - ", "-").replace(" :", ":").replace(" ", "_");

            // Les parametres a transmettre
            EcritureFichier("ligne_parametres_stats", parametre);

            // On lance l'envoi
            startService(new Intent(this, ServiceEnvoiStats.class));
        }
    }

    /**
     * Converts minutes typed by the user to seconds and stores them; for example "5" is stored as
     * "300". Empty or non-numeric input stores nothing, and the field then shows the stored value
     * again.
     */
    public void EnregistrementDureeValiditeCache()
    {
        String str_min = edit_duree_cache.getText().toString(); // Nombre de minute saisi par l'utilisateur

        String str_sec; // Conversion en secondes

        if (str_min.isEmpty() == false)
        {
            try
            {
                int int_param_age_cache = Integer.parseInt(str_min);

                // Bounds the value so the multiplication cannot overflow: Integer.MAX_VALUE / 60
                // is 35791394, and 35791394 * 60 = 2147483640 still fits, while 35791395 is
                // rejected. Negative values within the lower bound are accepted.
                if (int_param_age_cache <= Integer.MAX_VALUE / 60 && int_param_age_cache >= Integer.MIN_VALUE / 60)
                {
                    str_sec = String.valueOf(int_param_age_cache * 60); // conversion en secondes
                    EcritureFichier("duree_validite_cache.ini",str_sec);
                }
            }
            catch (NumberFormatException e)
            {
            }
        }

        // Reloads from the file, so the field shows what was actually saved in minutes.
        Set_edit_duree_cache();

        // Uses force false, so this toast appears only when tooltips are enabled.
        InfoBulle(getText(R.string.Saved).toString(), false);
    }

    /**
     * Reads the lifetime in seconds and shows whole minutes; a missing file counts as 0.
     */
    public void Set_edit_duree_cache()
    {
        String str_min = LectureFichier("duree_validite_cache.ini");

        if (str_min.isEmpty() == true)
        {
            str_min = "0";
        }

        int int_param_age_cache = Integer.parseInt(str_min);

        // Integer division truncates, so 90 stored seconds are shown as 1 minute.
        str_min = String.valueOf(int_param_age_cache / 60); // convertion en minutes
        edit_duree_cache.setText(str_min);
    }

    /**
     * Only the exact values "portrait" and "paysage" change the orientation; any other value,
     * including empty, leaves the default.
     */
    public void SetOrientation()
    {
        String orientation = LectureStringRemoteParametre("orientation");

        if (orientation.contentEquals("portrait") == true)
        {
            setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        if (orientation.contentEquals("paysage") == true)
        {
            setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    /**
     * Reuses the menu_accueil menu; returning true makes it shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_accueil, menu);
        return true;
    }

    /**
     * Ids handled here return true; any other id goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intent ;
        switch (item.getItemId())
        {
            case R.id.menu_options:
                // Opens a new Options screen on top of the current one.
                intent = new Intent(this, Options.class);
                startActivity(intent);
                break;
            case R.menu.menu_accueil:
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Stores "0" as the last index download time and then starts Splash.
     */
    public void OnClickBoutonIndex()
    {
        EcritureFichier("time_last_download_index.txt","0");

        Intent intent = new Intent(this, Splash.class);
        startActivity(intent);
    }

    /**
     * The file is written before SetChekClavier runs because SetChekClavier reads the choice back
     * from it to set the three boxes.
     */
    public void Onqwerty()
    {
        EcritureFichier("type_clavier.ini","qwerty");
        SetChekClavier();
        RetourAccueil();
    }

    public void Onazerty()
    {
        EcritureFichier("type_clavier.ini","azerty");
        SetChekClavier();
        RetourAccueil();
    }

    public void Onabcdef()
    {
        EcritureFichier("type_clavier.ini","abcdef");
        SetChekClavier();
        RetourAccueil();
    }

    /**
     * Writes the "instantanee" request before starting Splash.
     */
    public void RetourAccueil()
    {
        EcritureFichier("requette_spash_demarrage","instantanee"); // Il n'y avendra pas de notification.
        Intent intent = new Intent(this, Splash.class); // Retour a page accueil
        startActivity(intent);
    }

    /**
     * Checks exactly one box when the file holds a known layout; a missing or unknown value
     * changes none of them.
     */
    public void SetChekClavier()
    {
        String type_clavier = LectureFichier("type_clavier.ini");

        if (type_clavier.contentEquals("qwerty") == true)
        {
            checkqwerty.setChecked(true);
            checkazerty.setChecked(false);
            checkabcdef.setChecked(false);
        }

        if (type_clavier.contentEquals("azerty") == true)
        {
            checkqwerty.setChecked(false);
            checkazerty.setChecked(true);
            checkabcdef.setChecked(false);
        }

        if (type_clavier.contentEquals("abcdef") == true)
        {
            checkqwerty.setChecked(false);
            checkazerty.setChecked(false);
            checkabcdef.setChecked(true);
        }
    }

    /**
     * Only the positive button empties the cache; the negative button has an empty handler and
     * just closes the dialog.
     */
    public void OnClickBoutonVideCache()
    {
        AlertDialog alertDialog;
        alertDialog  = new AlertDialog.Builder(this)
                .setTitle(getText(R.string.app_name))
                .setMessage(getText(R.string.message_demande_confirm_vider_cache))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Vidage du cache
                        File dir = getDir("fichiers_utilisateur", Context.MODE_PRIVATE);
                        EmptyCache(dir);
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                })
                .show();
    }

    /**
     * Asks for confirmation; only the positive button runs Reinitialisation on the private
     * directory.
     */
    public void OnClickBoutonReinitialiser()
    {
        AlertDialog alertDialog ;
        alertDialog  = new AlertDialog.Builder(this)
                .setTitle(getText(R.string.app_name))
                .setMessage(getText(R.string.message_demande_confirm_reinitialiser))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Reinitilisation du fichier
                        File dir = getDir("fichiers_utilisateur", Context.MODE_PRIVATE);
                        Reinitialisation(dir);
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                })
                .show();
    }

    /**
     * Deletes every entry in the directory except six kept name patterns: the util and install
     * files for this volume, the two click counters and the two connection counters. Matching uses
     * contains, so any name that includes a kept pattern survives. It then shows a forced toast
     * and starts Splash.
     */
    public void Reinitialisation(File repertoire)
    {
        int i ;
        File[] fichiers = null;

        if (repertoire.exists() && repertoire.isDirectory())
        {
            fichiers = repertoire.listFiles();
        }

        for (i = 0; i < fichiers.length; i++)
        {
            // Si ce n'est pas un des fichiers a conserver
            if ((fichiers[i].getName().contains("util_" + getString(R.string.num_volume) + ".dat") == false) & (fichiers[i].getName().contains("install_" + getString(R.string.num_volume) + ".dat") == false) &
                    (fichiers[i].getName().contains("nb_clic_glg_banniere.dat") == false) & (fichiers[i].getName().contains("nb_clic_glg_interstil.dat") == false) &
                    (fichiers[i].getName().contains("compteur_connexions_off.dat") == false) & (fichiers[i].getName().contains("compteur_connexions_on.dat") == false))
            {
                // Suppression du fichier
                fichiers[i].delete();
            }
        }

        InfoBulle(getText(R.string.message_appli_reinitialisee).toString(), true);

        Intent intent = new Intent(this, Splash.class); // Retour a page accueil
        startActivity(intent);
   }

    /**
     * Removes only entries whose path contains "cache_document_" or "cache_miniature_", then shows
     * a non-forced toast and starts Splash.
     */
    private void EmptyCache(File repertoire)
    {
        int i ;
        File[] fichiers = null;

        if (repertoire.exists() && repertoire.isDirectory())
        {
            fichiers = repertoire.listFiles();
        }

        for (i = 0; i < fichiers.length; i++)
        {
            // Seuls les fichiers de cache sont concernes
            if ((fichiers[i].getPath().toString().contains("cache_document_") | fichiers[i].getPath().toString().contains("cache_miniature_")))
            {
                // Suppression du fichier
                fichiers[i].delete();
            }
        }

        InfoBulle(getText(R.string.message_cache_vide).toString(),false);

        Intent intent = new Intent(this, Splash.class); // Retour a page accueil
        startActivity(intent);
    }

    /**
     * Three stages. The first press makes the input visible; the next presses check the password,
     * case-insensitively, and show the help text; after that, each press runs the command typed.
     */
    public void OnClickBoutonDebug()
    {
        if (editText1.getVisibility() == View.INVISIBLE)
        {
            editText1.setVisibility(View.VISIBLE);
            textview_debug.setText("Enter diagnostic password");
            bouton_debug.setText("Send");
        }
        else
        {
            if (password_ok == false)
            {
                // The upper-cased input must equal a fixed word exactly.
                if (editText1.getText().toString().toUpperCase().contentEquals("SURINAME"))
                {
                    password_ok = true;
                    String aide_commandes = "";

                    // The help text starts with the versions and four remote ids, each followed by
                    // a blank line.
                    aide_commandes = aide_commandes + "CORE VERSION : " + getString(R.string.core_version) + "\n\n";
                    aide_commandes = aide_commandes + "APP VERSION : " + getString(R.string.app_version) + "\n\n";
                    aide_commandes = aide_commandes + "CODE_INDEX : " + LectureStringRemoteParametre("code_index") + "\n\n";
                    aide_commandes = aide_commandes + "ID_INDEX : " + LectureStringRemoteParametre("id_index") + "\n\n";
                    aide_commandes = aide_commandes + "ID_BANNIERE : " + LectureStringRemoteParametre("id_banniere") + "\n\n";
                    aide_commandes = aide_commandes + "ID_INTERSTITIEL : " + LectureStringRemoteParametre("id_interstitiel") + "\n\n";

                    aide_commandes = aide_commandes + "DEBUG : entrer dans le mode debug\n" +
                            "EXIT : sortir du mode debug\n" +
                            "LIST : afficher la liste des fichiers\n" +
                            "DEL : efface la liste des fichiers\n" +
                            "NOPUB : masquer les bannieres\n" +
                            "PUB : afficher las bannieres\n" +
                            "SAVE;nm_file;data; : enregistrement de data dans nm_file\n" +
                            "OPEN;nm_file; : Lecture de nm_file\n" +
                            "CH_INDEX=num_index : Chargement d'un index\n" +
                            "INDEX : Affichage de l'index";

                    textview_debug.setText(aide_commandes);
                    bouton_debug.setText("Send");
                    editText1.setText("");
                }
                else
                {
                    // Forced, so it shows even when tooltips are off.
                    InfoBulle("Acces denied",true);
                }
            }
            else
            {
                // DEBUG, EXIT, LIST, DEL, NOPUB, PUB and INDEX need an exact match after
                // upper-casing. SAVE, OPEN and CH_INDEX use contains, so one input can run several
                // branches; for example "SAVE;x;open;" runs both SAVE and OPEN.
                if (editText1.getText().toString().toUpperCase().contentEquals("DEBUG") == true)
                {
                    CommandeDebugEnter();
                    InfoBulle("DEBUG",true);
                }

                if (editText1.getText().toString().toUpperCase().contentEquals("EXIT") == true)
                {
                    CommandeDebugExit();
                    InfoBulle("EXIT",true);
                }

                if (editText1.getText().toString().toUpperCase().contentEquals("LIST") == true)
                {
                    String list;
                    list = GetListefichierDebug();

                    textview_debug.setText(list);
                    InfoBulle("LIST",true);
                }

                if (editText1.getText().toString().toUpperCase().contentEquals("DEL") == true)
                {
                    // DEL only clears the display; no file is deleted.
                    textview_debug.setText("");
                    InfoBulle("DEL",true);
                }

                if (editText1.getText().toString().toUpperCase().contentEquals("NOPUB") == true)
                {
                    CommandePUBNOPUB("nopub");
                    InfoBulle("NOPUB",true);
                }

                if (editText1.getText().toString().toUpperCase().contentEquals("PUB") == true)
                {
                    CommandePUBNOPUB("pub");
                    InfoBulle("PUB",true);
                }

                if (editText1.getText().toString().toUpperCase().contains("SAVE") == true)
                {
                    // Passes the text with its original case, so file names and data keep their
                    // case.
                    EnregistrementValeur(editText1.getText().toString());
                    InfoBulle("ENREGISTREMENT VALEUR",true);
                }

                if (editText1.getText().toString().toUpperCase().contains("OPEN") == true)
                {
                    OuvertureFichier(editText1.getText().toString());
                    InfoBulle("OPEN",true);
                }

                if (editText1.getText().toString().toUpperCase().contains("CH_INDEX") == true)
                {
                    // Strips only the all-upper or all-lower prefix; for example "CH_INDEX=42"
                    // gives "42".
                    String str_index = editText1.getText().toString().replace("CH_INDEX=", "").replace("ch_index=", "");
                    InfoBulle("Chargement de l'index " + str_index,true);

                    // On met dans le cache le fichier
                    String valeur = "SAVE;external_index_impose.ini;" + str_index;

                    // Reinitilisation du fichier
                    File dir = getDir("fichiers_utilisateur", Context.MODE_PRIVATE);
                    // The reset runs before the SAVE, so external_index_impose.ini is written
                    // after the deletions and is kept. startActivity returns before Splash runs,
                    // so the write finishes first.
                    Reinitialisation(dir);

                    EnregistrementValeur(valeur);
                }

                if (editText1.getText().toString().toUpperCase().contentEquals("INDEX") == true)
                {
                    InfoBulle("INDEX",true);
                    // Shows the raw remote file with a blank line after each ";" separator.
                    String ind = LectureFichier("remote_ini.ini");
                    ind = ind.replace(";", ";\n\n");

                    textview_debug.setText(ind);
                }
            }
        }
    }

    /**
     * Expects "SAVE;name;data;". split drops trailing empty strings, so "SAVE;f;d;" gives three
     * parts and writes "d" to f. "SAVE;f;" gives two parts, and data containing ";" gives more
     * than three; both show the error. The first part is not checked.
     */
    public void EnregistrementValeur(String commande_brute)
    {
        String[] tb_commande = commande_brute.split(";");

        if (tb_commande.length != 3)
        {
            MessageBox("Format incorrect. Le format doit etre [SAVE;nm_file;data;]", "ERREUR");
        }
        else
        {
            EcritureFichier(tb_commande[1] , tb_commande[2]);
        }
    }

    /**
     * "OPEN;f;" splits into two parts, and the content of f is shown; any other count shows the
     * error.
     */
    public void OuvertureFichier(String commande_brute)
    {
        String[] tb_commande = commande_brute.split(";");

        if (tb_commande.length != 2)
        {
            MessageBox("Format incorrect. Le format doit etre [OPEN;nm_file;]", "ERREUR");
        }
        else
        {
            String cont_file = LectureFichier(tb_commande[1]);
            textview_debug.setText(cont_file);
        }
    }

    /**
     * Pub disables the banner when this file contains "nopub"; the effect appears the next time a
     * screen calls Pub.
     */
    public void CommandePUBNOPUB(String status)
    {
        EcritureFichier("status_affichage_pub.ini",status);
    }

    /**
     * Any value other than "debug" gives the normal title. It then goes through
     * OnClickBoutonIndex, which resets the index time and restarts Splash.
     */
    public void CommandeDebugExit()
    {
        // Deja en mode debug, on y sort
        EcritureFichier("status_debug.ini","non");

        OnClickBoutonIndex();
    }

    /**
     * Writes the flag that puts the language in the title, then restarts through
     * OnClickBoutonIndex.
     */
    public void CommandeDebugEnter()
    {
        EcritureFichier("status_debug.ini","debug");
        OnClickBoutonIndex();
    }

    /**
     * Puts a version header before the directory listing. Every ";" then becomes a newline,
     * including those inside file contents such as stored statistics lines.
     */
    private String GetListefichierDebug()
    {
        String ret;

        File dir = getDir("fichiers_utilisateur", Context.MODE_PRIVATE);

        String liste = "version : ";
        liste = liste + getString(R.string.app_version);
        liste = liste + "\n \n";

        ret = liste + listeRepertoire(dir);
        ret = ret.replace(";", "\n");

        return ret;
    }

    /**
     * For each entry it adds the path and a blank line, then the content, the word INDEX or a size
     * label, then another blank line.
     */
    private String listeRepertoire(File repertoire)
    {
        int i;
        String ret = "";

        System.out.println(repertoire.getAbsolutePath());

        File[] fichiers = null;

        if (repertoire.exists() && repertoire.isDirectory())
        {
            fichiers = repertoire.listFiles();
        }

        //parcours du tableau pour afficher le nom de chaque fichier

        ret = "";
        for (i = 0; i < fichiers.length; i++)
        {
            //affichage du nom du fichier contenu dans le repertoire DATA
            ret = ret + fichiers[i].getPath();
            ret = ret + "\n";
            ret = ret + "\n";

            // Extensions are tested with contains on the whole path, in lower or upper case.
            // Images and .tmp files show their size in bytes, written with the suffix "o.", rather
            // than their content.
            if ((fichiers[i].getPath().toString().contains(".jpg") | fichiers[i].getPath().toString().contains(".JPG") | fichiers[i].getPath().toString().contains(".png") | fichiers[i].getPath().toString().contains(".PNG") | fichiers[i].getPath().toString().contains(".tmp") | fichiers[i].getPath().toString().contains(".TMP")) == false)
            {
                // remote_ini.ini is shown as "INDEX" instead of its full content.
                if (fichiers[i].getPath().toString().contains("remote_ini.ini") == false)
                {
                    ret = ret + this.LectureFichier2(fichiers[i].getPath());
                }
                else
                {
                    ret = ret + "INDEX";
                }
            }
            else
            {
                if (fichiers[i].getPath().toString().toUpperCase().contains(".TMP"))
                {
                    ret = ret + "FICHIER TEMPORAIRE.";
                    ret = ret + " " + String.valueOf(fichiers[i].length()) + "o.";
                }
                else
                {
                    ret = ret + "FICHIER GRAPHIQUE.";
                    ret = ret + " " + String.valueOf(fichiers[i].length()) + "o.";
                }
            }

            ret = ret + "\n";
            ret = ret + "\n";
        }

        return (ret);
    }

    /**
     * Reads a file by full path, where LectureFichier takes a name in the private directory. Lines
     * are joined without separators, so "a\nb" becomes "ab". A missing file or a read error
     * returns whatever was read before, which is an empty string if nothing was.
     */
    private String LectureFichier2(String path)
    {
        String monText = "";
        BufferedReader input = null;
        File newfile = null;

        try
        {
            newfile = new File(path);

            if (newfile.exists() == true)
            {
                input = new BufferedReader(new InputStreamReader(new FileInputStream(newfile)));
                StringBuffer buffer = new StringBuffer();
                String line = "";

                while ((line = input.readLine()) != null)
                {
                    buffer.append(line);
                }
                monText = buffer.toString();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // The reader is closed in finally, whether or not the read succeeded.
            if (input != null)
            {
                try
                {
                    input.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        return monText;
    }

    /**
     * Does nothing when offline; otherwise ACTION_VIEW hands the parsed URL to any app that can
     * open it.
     */
    public void AccesURL(String url)
    {
        if (ConnexionOK() == true)
        {
            Intent i = new Intent(Intent.ACTION_VIEW);
            Uri u = Uri.parse(url);

            i.setData(u);
            startActivity(i);
        }
    }

    /**
     * Shows a long, centered toast with yellow text. Non-forced messages appear only when
     * info_bulles_aide.ini holds exactly "oui"; with the non-short-circuit |, the file is read
     * even when force is true.
     */
    private void InfoBulle(String message, boolean force)
    {
        if (LectureFichier("info_bulles_aide.ini").contentEquals("oui") | (force == true))
        {
            Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER,0,0);
            TextView v = (TextView) toast.getView().findViewById(android.R.id.message);
            v.setTextColor(Color.YELLOW);
            toast.show();
        }
    }

    /**
     * The OK button has an empty handler, so it only closes the dialog.
     */
    public void MessageBox(String message, String titre)
    {
        AlertDialog alertDialog ;

        alertDialog  = new AlertDialog.Builder(this)
                .setTitle(titre)
                .setMessage(message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which) { // action du click sur bouton OK
                    }
                })
                .show();
    }

    /**
     * Returns true if any network reports CONNECTED. The loop does not stop at the first match,
     * but the result is the same.
     */
    public boolean ConnexionOK()
    {
        boolean ret = false;

        ConnectivityManager connectivity = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivity != null)
        {
            NetworkInfo[] info = connectivity.getAllNetworkInfo();

            if (info != null)
            {
                for (int i = 0; i < info.length; i++)
                {
                    if (info[i].getState() == NetworkInfo.State.CONNECTED)
                    {
                        ret = true;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Entries take the form "<name> = value;". A language-specific key, name_<language>, is used
     * in place of the plain name when present. The second identical test checks the
     * already-suffixed name, so a key with the suffix twice would win.
     */
    private String LectureStringRemoteParametre(String _nm_valeur)
    {
        if (contenu_brut_fichier_remote_ini.isEmpty())
        {
            contenu_brut_fichier_remote_ini = LectureFichier("remote_ini.ini");
        }

        String nm_valeur = _nm_valeur;

        // D'abort on cherche s'il existe une valeur specifique pour la langue
        if (contenu_brut_fichier_remote_ini.contains("<" + nm_valeur + "_" + getString(R.string.language) + "> = "))
        {
            nm_valeur = nm_valeur + "_" + getString(R.string.language);
        }

        if (contenu_brut_fichier_remote_ini.contains("<" + nm_valeur + "_" + getString(R.string.language) + "> = "))
        {
            nm_valeur = nm_valeur + "_" + getString(R.string.language);
        }

        String ret;

        // An empty file gives "" for every name, and an empty name returns the whole content.
        if (contenu_brut_fichier_remote_ini.contentEquals(""))
        {
            ret = "";
        }
        else if (nm_valeur.contentEquals(""))
        {
            ret = contenu_brut_fichier_remote_ini;
        }
        else
        {
            String recherche = "<" + nm_valeur + "> = ";

            if (!contenu_brut_fichier_remote_ini.contains(recherche))
            {
                ret = "";
            }
            else
            {
                // The value runs from just after "= " to the next ";". For example, in
                // "<orientation> = portrait;<id> = x;", the name "orientation" gives "portrait".
                // Only the first occurrence counts, and a value cannot contain ";".
                int index1 = contenu_brut_fichier_remote_ini.indexOf(recherche, 0) + recherche.length();
                int index2 = contenu_brut_fichier_remote_ini.indexOf(";", index1);

                // {{br}} and {{BR}} in values become real line breaks.
                ret = contenu_brut_fichier_remote_ini.substring(index1, index2).replace("{{br}}", "\n").replace("{{BR}}", "\n");
            }
        }

        return ret;
    }

    /**
     * Replaces the whole file with monText; FileOutputStream without append truncates it. getDir
     * creates the private directory if needed. Errors are printed and swallowed, so callers cannot
     * tell whether the write worked.
     */
    private void EcritureFichier(String nomFichier, String monText)
    {
        BufferedWriter writer = null;

        try
        {
            // emplacement "interne" qui DETRUIT son contenu lors de la desinstallation de l'application.
            // Cette methode ne necessite pas la permission <uses-permission android:name="android.permission.WRITE_EXTERNAL_STORAGE"/>
             File dir = getDir("fichiers_utilisateur", Context.MODE_PRIVATE);

             File newfile = new File(dir.getAbsolutePath() + File.separator + nomFichier);

            newfile.createNewFile();
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(newfile)));
            writer.write(monText);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if(null != writer)
            {
                try
                {
                    writer.close();
                }
                catch(IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns "" for a missing file or a failed read. Lines are joined without newlines, which is
     * why the exact contentEquals tests elsewhere still match if a file ends with a line break.
     */
    private String LectureFichier(String nomFichier)
    {
            File dir = getDir("fichiers_utilisateur", Context.MODE_PRIVATE);
            File newfile = new File(dir.getAbsolutePath() + File.separator + nomFichier);
            String monText = "";

        if (newfile.exists() == true)
        {
            BufferedReader input = null;

            try
            {
                input = new BufferedReader(new InputStreamReader(new FileInputStream(newfile)));
                StringBuffer buffer = new StringBuffer();
                String ligne = "";

                while((ligne = input.readLine()) != null)
                {
                    buffer  .append(ligne);
                }
                monText = buffer.toString();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                if (input != null)
                {
                    try
                    {
                        input.close();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
        return monText;
    }

    // Gestion des taches planifiees
    public void StartTimerDownload(long time_initial, long time_repet)
    {
        // A time_repet of 0 means a single run after time_initial ms; otherwise Timer.schedule
        // repeats with a fixed delay of time_repet ms between runs.
        myTimer = new Timer();

        if (time_repet == 0)
        {
            // Timer en mode ONE_SHOT
            myTimer.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    OnTimerDownload();
                }
            }, time_initial);
        }
        else
        {
            // Demarrage Timer en mode REPETEE avec delai de 'time_repet' millisecondes
            myTimer.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    OnTimerDownload();
                }
            }, time_initial, time_repet);
        }
    }

    private void OnTimerDownload()
    {
        // The timer thread only posts, so file access, field reads and startService run on the
        // main thread, in order with the UI callbacks.
        handlerTimerDownload.post(new Runnable()
        {
            @Override
            public void run()
            {
                TelechargementFichiersGraphiques();
            }
        });
    }


    /**
     * Tries the upper and lower banner images; a missing remote URL or file name makes
     * DownloadFile skip that one.
     */
    public void TelechargementFichiersGraphiques()
    {
        DownloadFile((LectureStringRemoteParametre("banniere_sup_url")),(LectureStringRemoteParametre("banniere_sup_fichier")),false);
        DownloadFile((LectureStringRemoteParametre("banniere_inf_url")),(LectureStringRemoteParametre("banniere_inf_fichier")),false);
    }

    /**
     * Skips when the URL or name is empty, when the file already exists unless force is true, or
     * when the slot file does not hold exactly "libre". A missing slot file reads as "" and so
     * blocks every download.
     */
    public void DownloadFile(String url_to_download, String nm_fich, boolean force)
    {
        if (url_to_download.isEmpty() == false)
        {
            if (nm_fich.isEmpty() == false)
            {
                File dirtest = getDir("fichiers_utilisateur", Context.MODE_PRIVATE);
                File filetest = new File(dirtest.getAbsolutePath() + File.separator + nm_fich);

                if ((filetest.exists() == false) | (force == true))
                {
                    if (LectureFichier("downloadservice1_occupation").contentEquals("libre"))
                    {
                        // On memorise les parametres a utiliser par le service
                        EcritureFichier("downloadservice1_occupation","occupe"); // Pour eviter de le lancer plusieur fois en simultane
                        EcritureFichier("downloadservice1_url_to_download",url_to_download); // Url
                        EcritureFichier("downloadservice1_nm_fichier",nm_fich); // nom du fichier
                        startService(new Intent(this, DownloadService1.class)); // On lance le service de telechargement
                    }
                }
            }
        }
    }

    /**
     * Runs only when connected. With num_volume "7", "home" gives "Apli=7_home" and an empty
     * string gives "Apli=7_niveau4". The line is sent only when it differs from the last line
     * stored, so repeating the same record sends nothing.
     */
    public void EnvoiEnregistrement(String enregistrement)
    {
        if (ConnexionOK() == true)
        {
            // Remplissage de la ligne a transmettre
            String parametre = "Apli=" + getString(R.string.num_volume);

            String page = "_" + enregistrement;

            if (page.contentEquals("_") == false)
            {
                parametre = parametre + page;
            }
            else
            {
                parametre = parametre + "_" + "niveau4";
            }

            // Correction des caracteres speciaux
            parametre = parametre.replace("/", "|").replace(" - ", "-").replace(" :", ":").replace(" ", "_").replace("é", "e").replace("è", "e").replace("à", "a");

            // Les parametres a transmettre si diff avec dernier envoi
            if (LectureFichier("ligne_parametres_stats").contentEquals(parametre) == false)
            {
                EcritureFichier("ligne_parametres_stats", (parametre));

                // On lance l'envoi
                startService(new Intent(this, ServiceEnvoiStats.class));
            }
        }
    }

    /**
     * Returns 0 for any text Integer.parseInt rejects, including null, empty text and values
     * outside the int range.
     */
    public int ConvertStringToInt(String str)
    {
        int myNum = 0;
        try
        {
            myNum = Integer.parseInt(str);
        }
        catch (NumberFormatException e)
        {
        }
        return myNum;
    }
}
