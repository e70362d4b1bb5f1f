/*
 * Splash activity that picks one of three start-up paths. If the volume resource is "00000" and no
 * imposed index file exists, it opens IndexID. If a one-shot "instantanee" request is stored, it
 * launches at once. Otherwise it shows progress, writes default settings, refreshes the remote
 * index through MyService1 when the cached copy is too old, then polls with timer 1 until the
 * index is ready and with timer 3 to fetch each resource file through DownloadServiceMulti before
 * Lancement opens a Niveau screen. Nearly all state passes through small text files in the private
 * "fichiers_utilisateur" directory, read by LectureFichier and written by EcritureFichier.
 */
package com.quadevel.motsflechesmelanges;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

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

public class Splash extends Activity {

	private ProgressBar mProgress;

	/**
	 * Assigned only in the splash branch of onCreate; FonctionTimer1, DownloadFile and OnTimer3
	 * write status text to it and are reached only through that branch.
	 */
	TextView progresstext;
	private int valeur_progress=0;

	/**
	 * Refilled from remote_ini.ini on every LectureStringRemoteParametre call, so it always holds
	 * the file as it was at the last lookup.
	 */
	String contenu_brut_fichier_remote_ini ="";

	/**
	 * Set by EnvoiStats when no install-time file exists yet, which adds the _INIT_ marker to the
	 * stats line.
	 */
	boolean flag_premiere_utilisation=false;

	/**
	 * tb_liste_url and tb_liste_nom_fichier are parallel arrays built in FonctionTimer1; the same
	 * index gives a URL and the file name it is saved under.
	 */
	String[] tb_liste_url;
	String[] tb_liste_nom_fichier;
	String liste_url="";
	String liste_nom_fichier="";
	/**
	 * Index of the next entry OnTimer3 will hand to DownloadFile; it advances only after a
	 * download has been started or skipped.
	 */
	int pointeur_download=0;

	/**
	 * Guards Lancement in OnTimer3, because ticks already posted to the handler can still run
	 * after timer3 is cancelled.
	 */
	boolean application_lancee=false;

	/**
	 * Counts FonctionTimer1 retries while the index id is still "DEFAUT"; at 27 the wait stops.
	 */
	int nombre_tentative_telechargement = 0;

	boolean pro_version_valide = false;



	/**
	 * Both handlers are created with the activity on the main thread, so Runnables posted to them
	 * from Timer threads run on the UI thread.
	 */
	final Handler handler1 = new Handler();
	final Handler handlerTimer3 = new Handler();
	/**
	 * Kept so that onDestroy and OnTimer3 can stop the resource-polling timer; only the most
	 * recent StartTimer3 timer is held.
	 */
	Timer timer3 = null;


    /**
     * Each start-up path ends in startActivity, and the splash itself is never finished here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);



		setContentView(R.layout.activity_splash);



		SetOrientation();


		if (getText(R.string.num_volume).toString().contentEquals("00000") && LectureFichier("external_index_impose.ini").isEmpty() ) // mode index identifiant variable
		{
			Intent intent = new Intent(this, IndexID.class);
			startActivity(intent);
		}
		else
		if (LectureFichier("requette_spash_demarrage").contentEquals("instantanee"))  // lancement instantané, sans splash
		{
			// The request is cleared before launching so that only this one start skips the
			// splash; the next start shows it again.
			EcritureFichier("requette_spash_demarrage","");

			Lancement();

		}
		else  // mode affichage avec splash et barre de chargement
		{

			mProgress = (ProgressBar) findViewById(R.id.progress_bar);
			progresstext = (TextView) findViewById(R.id.progresstext);
			progresstext.setText(getText(R.string.message_loading));

			// Must run before the cache-age check below, since it writes the default
			// duree_validite_index.ini value of 1440 when none exists.
			CreationIniDefaut(); //créé les fichiers de paramétrage par défaut
			CreationParametreAffichage();


			// ecriture de la validité de la pro version
			String licence = "null";
			if (IsProVersion()) {
				pro_version_valide = true;
				licence = getString(R.string.pro_version_key).toString();
			}
			// The file gets either the pro key resource or the literal "null", so it is rewritten
			// on every splash start.
			EcritureFichier("pro_version_valide.ini", licence);

			String str_time_cache = LectureFichier("time_last_download_index.txt");
			int int_time_cache = 0;
			// With no stored time the value stays 0, so the age equals the whole current minute
			// count and the index is always refreshed.
			if (str_time_cache.isEmpty() == false) {
				int_time_cache = Integer.parseInt(str_time_cache);
			}

			// Both values are minutes since the epoch; a cache saved at minute 1000 and read at
			// minute 1500 is 500 minutes old, below the default 1440, so no download happens.
			int age_cache = GetTimeNowMinutes() - int_time_cache;

			String str_param_age_cache = LectureFichier("duree_validite_index.ini");
			int int_param_age_cache = 0;
			if (str_param_age_cache.isEmpty() == false) {
				int_param_age_cache = Integer.parseInt(str_param_age_cache);
			}

			// A "debug" status file forces a refresh even when the cache is still valid.
			if (age_cache < int_param_age_cache && !LectureFichier("status_debug.ini").contains("debug")) {
				StartTimer1(2000, 0);
			} else {
				progresstext.setText(getText(R.string.message_updating_index));

				if (ConnexionOK()) {
					startService(new Intent(Splash.this, MyService1.class)); // lance le service de téléchargement de l'index
					if (LectureFichier("status_debug.ini").contains("debug")) {
						InfoBulle("DEBUG : Lancement service telechargement index", true);
					}
				} else {
					InfoBulle(getString(R.string.message_non_connecte), false);
				}

				// The timer starts even with no connection; FonctionTimer1 then waits for the
				// index to leave its default state or gives up after its retries.
				StartTimer1(6000, 0); // lance le timer qui va vérifier que l'index à été téléchargé, dans 6 secondes

			}


			// Counts this start as online or offline; EnvoiStats later reports both counters.
			ControleConnexion();


		}

    }



	@Override
	protected void onDestroy() {
		// Only the resource timer is cancelled; one-shot timer 1 tasks cancel themselves after
		// firing.
		if (timer3 != null) {
			timer3.cancel();
		}
		super.onDestroy();
	}


	/**
	 * The first call only stores the current version and returns false. A later call returns true
	 * once when the stored version differs, then stores the new one, so a second call returns
	 * false. EnvoiStats calls it exactly once per launch for that reason.
	 */
	public boolean IsMiseAjour()
	{
		boolean retour = false;

		String ancienne_version = LectureFichier("app_version.ini");
		String current_version = getString(R.string.app_version);
		if (ancienne_version.isEmpty())
		{
			EcritureFichier("app_version.ini",current_version);
		}
		else
		if (!current_version.contentEquals(ancienne_version)) {
			retour=true;
			EcritureFichier("app_version.ini",current_version);
		}

		return retour;
	}


	/**
	 * Checks up to five package names from resources in order; a slot set to "no" is skipped, and
	 * the first installed package with a launch intent makes the result true.
	 */
	public boolean IsProVersion()
	{
		if (!getString(R.string.pro_licence_package_1).contentEquals("no"))
		{
			Intent intent = getPackageManager().getLaunchIntentForPackage(getString(R.string.pro_licence_package_1));
			if (intent != null) {
				return true;
			}
		}

		if (!getString(R.string.pro_licence_package_2).contentEquals("no"))
		{
			Intent intent = getPackageManager().getLaunchIntentForPackage(getString(R.string.pro_licence_package_2));
			if (intent != null) {
				return true;
			}
		}

		if (!getString(R.string.pro_licence_package_3).contentEquals("no"))
		{
			Intent intent = getPackageManager().getLaunchIntentForPackage(getString(R.string.pro_licence_package_3));
			if (intent != null) {
				return true;
			}
		}

		if (!getString(R.string.pro_licence_package_4).contentEquals("no"))
		{
			Intent intent = getPackageManager().getLaunchIntentForPackage(getString(R.string.pro_licence_package_4));
			if (intent != null) {
				return true;
			}
		}

		if (!getString(R.string.pro_licence_package_5).contentEquals("no"))
		{
			Intent intent = getPackageManager().getLaunchIntentForPackage(getString(R.string.pro_licence_package_5));
			if (intent != null) {
				return true;
			}
		}


		return false;
	}


	/**
	 * Only runs when a network is connected. It increments the usage counter, records the install
	 * hour on first use and builds one flat stats line of device, app, index, counters and screen
	 * data.
	 */
	public void EnvoiStats()
	{


		if (ConnexionOK())
		{

			String util = LectureFichier("util_" + getString(R.string.num_volume) + ".dat");
			if (util.contentEquals("")) {
				util = "0";
			}
			int int_util = Integer.parseInt(util);
			int_util++;
			util = String.valueOf(int_util);

			EcritureFichier("util_" + getString(R.string.num_volume) + ".dat",util);

			String time_init = LectureFichier("install_" + getString(R.string.num_volume) + ".dat");
			if (time_init.contentEquals("")) {

				flag_premiere_utilisation=true;

				// Hours since the epoch; GetTempsDepuisInitialisation subtracts this value from
				// the current hour.
				Long tsLong = System.currentTimeMillis()/3600000;
				String ts = tsLong.toString();

				EcritureFichier("install_" + getString(R.string.num_volume) + ".dat",ts);

			}

			// The optional _PRO_, _INIT_ and _MAJ_ markers are appended directly after the volume
			// number, before "Device:".
			String parametre="Apli="+getString(R.string.num_volume);


			if (pro_version_valide)
			{
				parametre = parametre + "_PRO_";
			}

			if (flag_premiere_utilisation)
			{
				parametre = parametre + "_INIT_";
			}

			if (IsMiseAjour())
			{
				parametre = parametre + "_MAJ_";
			}


			int temps_depuis_init = GetTempsDepuisInitialisation();
			String str_temps_depuis_init = String.valueOf(temps_depuis_init);

			String marque = Build.BRAND;
			if (marque.contentEquals(""))
			{
				marque = Build.MANUFACTURER;
			}

			String id_index = LectureStringRemoteParametre("id_index");
			String code_index = LectureStringRemoteParametre("code_index");


			parametre = parametre + "Device:"+marque+"_"
					+Build.MODEL+
					"_Serial:"+Build.SERIAL+
					"_OS:"+Build.VERSION.RELEASE+
					"_Version:"+getString(R.string.app_version)+
					"_Core:"+getString(R.string.core_version)+
					"_Temps:"+str_temps_depuis_init;

			parametre = parametre +
					"_Util:"+util+

					"_Lang:"+getString(R.string.language);

			parametre = parametre +
					"_INDEX:"+code_index+"-"+id_index;



			// Missing counters are written as "0" here so the line never carries empty counter
			// fields.
			String off= LectureFichier("compteur_connexions_off.dat");
			if (off.isEmpty()) {
				off="0";
				EcritureFichier("compteur_connexions_off.dat",off);
			}

			String on= LectureFichier("compteur_connexions_on.dat");
			if (on.isEmpty()) {
				on="0";
				EcritureFichier("compteur_connexions_on.dat",on);
			}

			parametre = parametre +
					"_off:"+off+
					"_on:"+on;


			DisplayMetrics  dm = new DisplayMetrics ();
			getWindowManager(). getDefaultDisplay(). getMetrics(dm);
			int largeur_ecran = dm.widthPixels;
			int hauteur_ecran = dm.heightPixels;

			int dpi = dm.densityDpi;
			// Pixels divided by dpi gives inches, times 25.4 gives millimetres; 1080 px at 480 dpi
			// is 2.25 in, or 57.15 mm, truncated to 57.
			double dblargeurecranmm = (((double) largeur_ecran/dpi) * 25.4);
			double dbhauteurecranmm = (((double) hauteur_ecran/dpi) * 25.4);

			int intlargeurecranmm = (int)dblargeurecranmm;
			int intdbhauteurecranmm = (int)dbhauteurecranmm;

			String orientation;
			// A square screen counts as "V".
			if (largeur_ecran>hauteur_ecran)
			{
				orientation = "H";
			}
			else
			{
				orientation = "V";
			}

			parametre = parametre +
					"_scr:"+String.valueOf(String.valueOf(largeur_ecran))+"px_x_"+String.valueOf(""+hauteur_ecran+"px")+
					"_"+String.valueOf(String.valueOf(intlargeurecranmm))+"mm_x_"+String.valueOf(""+intdbhauteurecranmm+"mm")+

					"_or:"+orientation;



			// Order matters: " - " and " :" are tightened before the remaining spaces become
			// underscores, and slashes become "|".
			parametre  = parametre.replace("/","|");
			parametre  = parametre.replace(" - ","-");
			parametre  = parametre.replace(" :",":");
			parametre  = parametre.replace(" ","_");

			// Because the usage counter changes on every call, the line normally differs from the
			// stored one, and ServiceEnvoiStats is started after the new line is saved.
			if (!LectureFichier("ligne_parametres_stats").contentEquals(parametre)) {

				EcritureFichier("ligne_parametres_stats",parametre);

				startService(new Intent(Splash.this, ServiceEnvoiStats.class));
			}

		} // connexion ok;

	}



	/**
	 * Returns whole hours since the recorded install hour, or 9999999 when no install time has
	 * been stored. Example: install hour 480000 and current hour 480050 gives 50.
	 */
	public int GetTempsDepuisInitialisation()
	{
		int duree;

		String time_init = LectureFichier("install_"+getString(R.string.num_volume)+".dat");
		if (time_init.contentEquals("")) {
			duree=9999999;
		}
		else {
			BigInteger big = new BigInteger(time_init);
			int start = big.intValue();

			Long tsnow = System.currentTimeMillis()/3600000;
			int now = tsnow.intValue();

			duree = now-start;
		}

		return duree;
	}


	/**
	 * Increments either the online or the offline counter file by one, starting from 0 when the
	 * file is empty.
	 */
	public void ControleConnexion()
	{
		if (ConnexionOK())
		{
			// --------  connexion ON

			String str_compteur_connexions_on = LectureFichier("compteur_connexions_on.dat");
			int compteur_connexions_on = 0;
			if (str_compteur_connexions_on.isEmpty() == false)
			{
				compteur_connexions_on = Integer.parseInt(str_compteur_connexions_on);
			}
			compteur_connexions_on++;
			EcritureFichier("compteur_connexions_on.dat",String.valueOf(compteur_connexions_on));

		}
		else
		{
			// --------  connexion OFF

			String str_compteur_connexions_off = LectureFichier("compteur_connexions_off.dat");
			int compteur_connexions_off = 0;
			if (str_compteur_connexions_off.isEmpty() == false)
			{
				compteur_connexions_off = Integer.parseInt(str_compteur_connexions_off);
			}
			compteur_connexions_off++;
			EcritureFichier("compteur_connexions_off.dat",String.valueOf(compteur_connexions_off));

		}
	}


	/**
	 * Any value other than "portrait" or "paysage", including an empty one, leaves the default
	 * orientation. This runs before CreationIniDefaut, so on the very first start remote_ini.ini
	 * may not exist yet.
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

	/**
	 * Minutes since the epoch truncated to int; the cache timestamp in
	 * time_last_download_index.txt is compared against this value.
	 */
	public int GetTimeNowMinutes()
	{
		Long tsnow = System.currentTimeMillis()/60000;
		int now = tsnow.intValue();
		return now;
	}


	/**
	 * Converts millimetres to pixels at the display density, then shrinks the result on small
	 * screens, judged by screen area in mm². Example: 4 mm at 480 dpi is 75.6 px; on a 57 x 123 mm
	 * screen the area is 7011, below 7500, so the size is divided by 1.5, giving 50.
	 */
	private int GetPixel(double lmm) { // valeur en mm
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		int largeurecranpix = dm.widthPixels;
		int hauteurecrapix = dm.heightPixels;

		// calcul du nombre de mm disponible
		int dpi = dm.densityDpi;
		double dblargeurecranmm = (((double) largeurecranpix / dpi) * 25.4);
		double dbhauteurecranmm = (((double) hauteurecrapix / dpi) * 25.4);

		int intlargeurecranmm = (int) dblargeurecranmm;
		int intdbhauteurecranmm = (int) dbhauteurecranmm;
		int intsurface = intlargeurecranmm * intdbhauteurecranmm;

		double lg = lmm / 25.4; // nombre de pouces (1 pouces = 25.4 mm)
		double nb_pix = lg * dpi;

		// Screens of 15000 mm² or more keep the full size.
		if (intsurface < 7500)
			nb_pix = nb_pix / 1.5;
		if (intsurface >= 7500 && intsurface < 15000)
			nb_pix = nb_pix / 1.25;

		int int_pix = (int) nb_pix;

		return (int_pix);
	}



	/**
	 * Rewritten on every splash start, so the font sizes follow the current display.
	 */
	private void CreationParametreAffichage() {
		EcritureFichier("taille_caracteres_titres.ini", "" + GetPixel(4.0)); // lettre normale
		EcritureFichier("taille_caracteres_textes.ini",""+GetPixel(3.0)); // lettre normale
	}


	/**
	 * Fills in settings only where their files are empty, except the two download-occupation
	 * flags.
	 */
	private void CreationIniDefaut()
	{


		if (LectureFichier("info_bulles_aide.ini").contentEquals("")) {
			EcritureFichier("info_bulles_aide.ini","oui");
		}

		if (LectureFichier("sons.ini").contentEquals("")) {
			EcritureFichier("sons.ini","oui");
		}

		if (LectureFichier("duree_validite_cache.ini").contentEquals("")) {
			EcritureFichier("duree_validite_cache.ini","120");
		}

		if (LectureFichier("duree_validite_index.ini").contentEquals("")) {
			EcritureFichier("duree_validite_index.ini","1440");
		}

		// Both flags are reset to "libre" on every start, so a flag left at "occupe" by an
		// interrupted run cannot block DownloadFile.
		EcritureFichier("downloadservice1_occupation","libre");
		EcritureFichier("downloadservicemulti_occupation","libre");


		//remote
		if (LectureFichier("remote_ini.ini").contentEquals("")) {

			String contenu_remote = "";
			String remote_defaut = "";
			remote_defaut = getText(R.string.index_defaut).toString(); // en string ressources
			// The resource text uses square brackets; they become angle brackets so that keys
			// match the "<name> = " pattern LectureStringRemoteParametre searches for.
			remote_defaut = remote_defaut.replace('[', '<');
			remote_defaut = remote_defaut.replace(']', '>');

			contenu_remote = remote_defaut;
			EcritureFichier("remote_ini.ini",contenu_remote);
		}


		//clavier
		String type_clavier = LectureFichier("type_clavier.ini");
		// Any value other than the three known layouts, including an empty one, is replaced by a
		// default chosen from the language resource.
		if (!type_clavier.contentEquals("qwerty") && !type_clavier.contentEquals("azerty") && ! type_clavier.contentEquals("abcdef")) {

			if (getText(R.string.language).toString().contentEquals("FR")) {
				EcritureFichier("type_clavier.ini","azerty");
			}
			else {
				EcritureFichier("type_clavier.ini","qwerty");
			}

		}

	}



	/**
	 * Returns 0 for text that is not a plain integer, including null, since parseInt reports both
	 * with NumberFormatException.
	 */
	public int ConvertStringToInt(String str) {
		int myNum = 0;
		try {
			myNum = Integer.parseInt(str);
		} catch(NumberFormatException nfe) {
		}
		return(myNum);
	}



	/**
	 * Each call creates a new Timer thread. In one-shot mode the task cancels its own timer before
	 * the callback so the thread ends.
	 */
	public void StartTimer1(long time_initial, long time_repet) {

		final Timer myTimer = new Timer();
		if (time_repet==0)
		{
			myTimer.schedule(new TimerTask() {
				@Override
				public void run() { myTimer.cancel(); OnTimer1(); }
			}, time_initial);
		}
		else
		{
			myTimer.schedule(new TimerTask() {
				@Override
				public void run() { OnTimer1(); }
			}, time_initial, time_repet);
		}

	}



	/**
	 * The TimerTask runs on the timer thread; posting to handler1 moves FonctionTimer1 onto the UI
	 * thread, which it needs to change views and start activities.
	 */
	private void OnTimer1() {

		handler1.post(new Runnable() {
			public void run() {
				FonctionTimer1();;
			}
		});

	}

	public void FonctionTimer1() {

		// While the index id is still "DEFAUT", the check is rescheduled every 2 s. On the 27th
		// call the counter reaches 27 and the code falls through after 26 retries, about 52 s.
		if (LectureStringRemoteParametre("id_index").contentEquals("DEFAUT")) {
			nombre_tentative_telechargement++;
			if (nombre_tentative_telechargement < 27) {
				StartTimer1(2000, 0);
				return;
			}

		}


		String base_url = LectureStringRemoteParametre("ressources_directory");

		liste_nom_fichier = LectureStringRemoteParametre("ressources_files");

		if (base_url.isEmpty() == false && liste_nom_fichier.isEmpty() == false)
		{

			// Both arrays come from the same comma list; only the URL copy gets the base prefix.
			// With base "B" and list "a,b", names are {a,b} and URLs {Ba,Bb}.
			tb_liste_nom_fichier = liste_nom_fichier.split(",");
			tb_liste_url = liste_nom_fichier.split(",");

			for (int i = 0; i < tb_liste_url.length; i++) {
				tb_liste_url[i] = base_url + tb_liste_url[i];
			}

			pointeur_download=0;
			// The flag is reset so that the first OnTimer3 tick can start a download.
			EcritureFichier("downloadservicemulti_occupation","libre");
			StartTimer3(100,100);
			progresstext.setText(getText(R.string.message_checking_ressources));
		}
		else
		{
			// With no resource directory or file list there is nothing to fetch, so the app
			// launches at once.
			Lancement();
		}

	}



	///////////////////////  Fonction pour AFFICHER UN MESSAGE ///////////////////

	public void MessageBox(String message, String titre) {
		// The OK button only closes the dialog.
		new AlertDialog.Builder(this)
				.setTitle(titre)
				.setMessage(message)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).show();
	}


	/**
	 * Deletes every zero-length file in the user directory together with its age file. For
	 * cache_document12.jpg the age file is time_save_cache_document12.txt.
	 */
	public void SuppressionRessourcesVides()
	{
		File repertoire = getDir("fichiers_utilisateur", Context.MODE_PRIVATE);  // parcourir tous les ressources téléchargés
		File[] liste_fichiers = null;
		if (repertoire.exists()) // si le répertoire existe
		{
			if (repertoire.isDirectory()) // si c'est bien un répertoire
			{
				liste_fichiers = repertoire.listFiles();
			}
		}

		for (int i = 0; i < liste_fichiers.length; i++)
		{
			if (liste_fichiers[i].length()<1)
			{
				// effacer le fichier vide et son fichier d'age
				String extention;
				extention = "."+GetExtensionFichier(liste_fichiers[i].getAbsolutePath().toString());
				String nm_fich_age = liste_fichiers[i].getAbsolutePath().toString().replace("cache_document","time_save_cache_document");
				nm_fich_age = nm_fich_age.replace(extention,".txt");

				liste_fichiers[i].delete();
				File age_file = new File(nm_fich_age);
				if (age_file.exists())
				{
					age_file.delete();
				}

			}

		}

	}


	/**
	 * Returns the text after the last dot without the dot, or an empty string when there is no
	 * dot. Example: "a.b.png" gives "png".
	 */
	public String GetExtensionFichier(final String nm_file) {
		String ret = "";
		// There is an extension
		if(nm_file.contains("."))
		{
			final int index = nm_file.lastIndexOf(".");
			ret = nm_file.substring(index,nm_file.length());
			ret = ret.replace(".","");
		}

		return ret;
	}


	/**
	 * Each "£"-separated entry is split on "|" or ";" and kept only when it gives exactly two
	 * parts with a non-empty key. The value is then written to the file named by the key. The text
	 * must contain at least one "£", so a single entry on its own is ignored.
	 */
	public void EnregistrementValeursImposees()
	{

		// format : rubrique|valeur£rubrique2|valeur2£rubrique3|valeur3

		String valeurs = LectureStringRemoteParametre("parametres_imposes");

		if (!valeurs.isEmpty() && valeurs.contains("£") )
		{
			String[] tb_valeurs = valeurs.split("£");



			for (int i = 0; i < tb_valeurs.length; i++) {

				String temp="";

				temp = temp + tb_valeurs[i];

				String[] tb_temp = temp.replace("|", ";").split(";");

				if (tb_temp.length==2) {
					if (!tb_temp[0].isEmpty()) {

						// Escapes are decoded only after splitting, so a value may contain ";",
						// "£" and the other encoded characters without breaking the split.
						tb_temp[1] = tb_temp[1].replace("{{diese}}", "#");
						tb_temp[1] = tb_temp[1].replace("{{inf_a}}", "<");
						tb_temp[1] = tb_temp[1].replace("{{sup_a}}", ">");
						tb_temp[1] = tb_temp[1].replace("{{point_vir}}", ";");
						tb_temp[1] = tb_temp[1].replace("{{egal}}", "=");
						tb_temp[1] = tb_temp[1].replace("{{livre}}", "£");

						EcritureFichier(tb_temp[0], tb_temp[1]);
					}

				}
			}

		}

	}


	/**
	 * Cleans empty resources, resets the document click counter, writes imposed values and sends
	 * stats before choosing the first screen. Imposed values are written before any other setting
	 * here is read.
	 */
	public void Lancement()
	{

		SuppressionRessourcesVides();

		EcritureFichier("str_compteur_clic_doc.txt", "0");

		EnregistrementValeursImposees();



		EnvoiStats();

		String niveau_demarrage = LectureStringRemoteParametre("niveau_demarrage");

		// An explicit start level of 1 to 4 opens that level directly after resetting all four
		// selections to 1.
		if (       niveau_demarrage.contentEquals("1")
				|| niveau_demarrage.contentEquals("2")
				|| niveau_demarrage.contentEquals("3")
				|| niveau_demarrage.contentEquals("4")
				)
		{
			EcritureFichier("requette_affichage_categorie","1");
			EcritureFichier("requette_affichage_souscategorie","1");
			EcritureFichier("requette_affichage_zone","1");
			EcritureFichier("requette_affichage_document","1");


			if (niveau_demarrage.contentEquals("1")) {
				Intent intent = new Intent(this, Niveau1.class);
				startActivity(intent);
			}

			if (niveau_demarrage.contentEquals("2")) {
				Intent intent = new Intent(this, Niveau2.class);
				startActivity(intent);
			}

			if (niveau_demarrage.contentEquals("3")) {
				Intent intent = new Intent(this, Niveau3.class);
				startActivity(intent);
			}

			if (niveau_demarrage.contentEquals("4")) {
				Intent intent = new Intent(this, Niveau4.class);
				startActivity(intent);
			}

		}
		else
		{


			// With no start level, the first screen depends on which names the index defines: a
			// first category opens Niveau1, only a first sub-category opens Niveau2, and neither
			// opens Niveau3.
			if (LectureStringRemoteParametre("nom_cat1").isEmpty()) {


				if (LectureStringRemoteParametre("nom_cat1_scat1").isEmpty()) {
					EcritureFichier("requette_affichage_categorie","1");
					EcritureFichier("requette_affichage_souscategorie","1");
					Intent intent = new Intent(this, Niveau3.class);
					startActivity(intent);

				} else {
					EcritureFichier("requette_affichage_categorie","1");
					EcritureFichier("requette_affichage_souscategorie","1");
					Intent intent = new Intent(this, Niveau2.class);
					startActivity(intent);
				}


			} else {
				EcritureFichier("requette_affichage_categorie","1");
				EcritureFichier("requette_affichage_souscategorie","1");
				Intent intent = new Intent(this, Niveau1.class);
				startActivity(intent);
			}

		}


	}


	/**
	 * Errors are ignored; a missing file is simply left alone.
	 */
	private void SuppressionFichier(String nomFichier) {
		try {
			File dir = getDir("fichiers_utilisateur", Context.MODE_PRIVATE);
			File newfile = new File(dir.getAbsolutePath() + File.separator + nomFichier);

			if (newfile.exists()) {
				newfile.delete();
			}
		} catch (Exception e) {

		}
	}


	/**
	 * Replaces the whole content of the named file, creating it if needed. Failures are only
	 * printed, so callers cannot tell that a write did not happen.
	 */
	private void EcritureFichier(String nomFichier, String monText) {

		BufferedWriter fileWriter = null;

		try	{

			File dir = getDir("fichiers_utilisateur", Context.MODE_PRIVATE);
			File newfile = new File(dir.getAbsolutePath() + File.separator + nomFichier);

			newfile.createNewFile();
			fileWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(newfile)));

			fileWriter.write(monText);


		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fileWriter != null)
				try {
					fileWriter.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
		}
	}


	/**
	 * Returns an empty string when the file is missing or cannot be read. Line breaks are dropped
	 * and lines are joined with no separator, which is why multi-line values use "{{br}}" markers.
	 */
	private String LectureFichier(String nomFichier) {

		File dir = getDir("fichiers_utilisateur", Context.MODE_PRIVATE);
		File newfile = new File(dir.getAbsolutePath() + File.separator + nomFichier);
		String monText = "";

		if (newfile.exists()) {

			BufferedReader input = null;

			try {
				input = new BufferedReader(new InputStreamReader(new FileInputStream(newfile)));

				StringBuffer buffer = new StringBuffer();

				String line = null;

				while ((line = input.readLine()) != null) {
					buffer.append(line);
				}
				monText = buffer.toString();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (input != null)
					try {
						input.close();
					} catch (IOException ex) {
						ex.printStackTrace();
					}

			}
		}

		return monText;

	}


	/**
	 * Shown only when help tips are set to "oui", unless force is true.
	 */
	private void InfoBulle(String message, boolean force) {
		if (LectureFichier("info_bulles_aide.ini").contentEquals("oui") || force) {
			Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);

			toast.setGravity(Gravity.CENTER, 0, 0);
			TextView v = (TextView) toast.getView().findViewById(android.R.id.message);
			v.setTextColor(Color.YELLOW);
			toast.show();
		}

	}


	/**
	 * True as soon as any reported network is in the CONNECTED state; false when the service or
	 * its list is unavailable.
	 */
	public boolean ConnexionOK()
	{

		ConnectivityManager conMgr =  (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (conMgr != null)
		{
			NetworkInfo[] info = conMgr.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED)
					{
						return true;
					}

				}
			}
		}


		return false;

	}


	/**
	 * Rereads remote_ini.ini on every call. The value runs from just after "<name> = " up to the
	 * next ";", and "{{br}}"/"{{BR}}" become newlines. Example: "<orientation> = portrait;" gives
	 * "portrait".
	 */
	private String LectureStringRemoteParametre(String _nm_valeur)
	{

		contenu_brut_fichier_remote_ini = LectureFichier("remote_ini.ini");

		String nm_valeur = _nm_valeur;

		// A language-specific key such as "<name_FR> = " is preferred over the plain key when it
		// exists.
		if (contenu_brut_fichier_remote_ini.contains("<" + nm_valeur + "_" + getString(R.string.language) + "> = ")) nm_valeur = nm_valeur + "_" + getString(R.string.language);
		if (contenu_brut_fichier_remote_ini.contains("<" + nm_valeur + "_" + getString(R.string.language) + "> = ")) nm_valeur = nm_valeur + "_" + getString(R.string.language);

		if (contenu_brut_fichier_remote_ini.contentEquals("")) {
			return "";
		} else // contenu du fichier index non vide
		{
			// An empty name returns the whole file content.
			if (nm_valeur.contentEquals("")) {
				return contenu_brut_fichier_remote_ini;
			} else {

				String recherche = "<" + nm_valeur + "> = ";

				if (contenu_brut_fichier_remote_ini.contains(recherche) == false) {
					return "";
				} else {
					int index1 = contenu_brut_fichier_remote_ini.indexOf(recherche, 0) + recherche.length() ;//ex : <zone_billetterie> = {zone}
					int index2 = contenu_brut_fichier_remote_ini.indexOf(";", index1);//ex : <zone_billetterie> = {zone}

					return contenu_brut_fichier_remote_ini.substring(index1, index2).replace("{{br}}", "\n").replace("{{BR}}", "\n");
				}
			}
		}


	}


	/**
	 * Skips an existing file unless force is set, and marks the slot free so OnTimer3 moves on.
	 * Otherwise it starts a download only while the slot is "libre": it marks it "occupe" and
	 * passes the URL and file name to DownloadServiceMulti through files.
	 */
	public void DownloadFile(final String url_to_download, final String nm_fich, boolean force) {

		if (!url_to_download.isEmpty() && !nm_fich.isEmpty()) {


			File dirtest = getDir("fichiers_utilisateur", Context.MODE_PRIVATE);
			File filetest = new File(dirtest.getAbsolutePath() + File.separator + nm_fich);


			if (filetest.exists() && !force) {

				EcritureFichier("downloadservicemulti_occupation", "libre");

			} else {

				if (LectureFichier("downloadservicemulti_occupation").contentEquals("libre")) {


					EcritureFichier("downloadservicemulti_occupation", "occupe");
					EcritureFichier("downloadservicemulti_url_to_download", url_to_download);
					EcritureFichier("downloadservicemulti_nm_fichier", nm_fich);

					// The status uses the current pointer, so OnTimer3 must call this before it
					// increments pointeur_download.
					progresstext.setText(getText(R.string.message_telechargement)+" "+tb_liste_nom_fichier[pointeur_download]);
					startService(new Intent(Splash.this, DownloadServiceMulti.class));

				}
			}
		}
	}




	/**
	 * The new timer replaces the field, so only this latest timer can be cancelled later.
	 */
	public void StartTimer3(long time_initial, long time_repet) {

		Timer myTimer = new Timer();
		timer3 = myTimer;

		if (time_repet == 0)
		{
			myTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					OnTimer3();
				}
			}, time_initial);
		}
		else
		{
			myTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					OnTimer3();
				}
			}, time_initial, time_repet);
		}

	}



	/**
	 * Runs one step per tick on the UI thread: it starts the next entry only while the slot is
	 * free, and launches once every entry has been handled and the slot is free again.
	 */
	private void OnTimer3() {

		handlerTimer3.post(new Runnable() {
			public void run() {

				// Because of the flag check, downloads run one at a time, in list order.
				if ((pointeur_download < tb_liste_url.length) && LectureFichier("downloadservicemulti_occupation").contentEquals("libre")) {

					DownloadFile(tb_liste_url[pointeur_download], tb_liste_nom_fichier[pointeur_download], false);
					pointeur_download++;

				}

				if ((pointeur_download >= tb_liste_url.length) &&LectureFichier("downloadservicemulti_occupation").contentEquals("libre") && !application_lancee) {
					progresstext.setText(getText(R.string.message_ok));
					Lancement(); // Lancement
					// Set before the cancel takes effect, so any tick already queued cannot launch
					// a second time.
					application_lancee=true;
					if (timer3 != null) {
						timer3.cancel();
					}
				}

			}
		});
	}


}
