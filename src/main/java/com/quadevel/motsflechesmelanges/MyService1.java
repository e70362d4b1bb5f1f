package com.quadevel.motsflechesmelanges;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

//Service1

public class MyService1 extends Service
{
	public static final String TAG = "Network Connect";
	public String url;
	public String retour_DownloadTask=""; 
	public int max_size_download = 5000000;
	public int nb_lectures_donnees=0;

	String contenu_brut_fichier_remote_ini =""; 

	String ststus_debug = "rien";
	
	
	@Override
	public IBinder onBind(Intent intent)
	{
		throw new UnsupportedOperationException("Not yet implemented");

	}

	@Override
	public void onStart(Intent intent, int startId) {
	super.onStart(intent, startId); 

	
	String  num_volume = getString(R.string.num_volume);
	
	getString(R.string.app_version);

	
	ststus_debug = LectureFichier("status_debug.ini");
	
	
	//By default, the volume index will be the index hardcoded in the java code !

	
	////////////////// CODES EXTERNES /////////////////////////
		//EXTERNAL index can be set in the file external_index_impose.ini !
		//But if it does not exist or if the line is empty, just continue with the hardcoded index.
		String index_impose = "";
		index_impose = LectureFichier("external_index_impose.ini");
		if (!index_impose.isEmpty()){
			num_volume = index_impose;
			InfoBulle("Index externe impose : " + index_impose, true);	
		}
	
		
	if (!ststus_debug.contentEquals("debug")){
		url = "http://www.editeur.example/applications_remote_settings/" + num_volume   + ".txt";
	}
	else
	{
		url = "http://www.editeur.example/applications_remote_settings/" + num_volume  + "_debug.txt";
	}
	SendRequette(url);

	
	//Tout est lance. Un timer gere les lectures des donnees .
	}

	
	//To stop this service from outside
	  public void StopService(  ) {
		  stopSelf();	       
	  }


	//Verifie la connection reseau G ou WIFI
	public boolean ConnexionOK() {
		   boolean res = false;

	       ConnectivityManager cm =(ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	       if (cm != null) {
	           NetworkInfo[] info = cm.getAllNetworkInfo();
	           if (info != null) {
	               for (int i = 0; i < info.length; i++) {
	                   if (info[i].getState() == NetworkInfo.State.CONNECTED) {
	                       res= true;
	                       break;
	                   }
	               }
	           }
	       }

	       return res;
	}


	//Lance un thread pour recuperer le fichier web - lances en tache de fond.
	private void SendRequette(String requette){
		if (ConnexionOK())
		{
			retour_DownloadTask ="";
			new DownloadTask().execute(requette);
			
			//check for data
			StartTimerLectureDonnees(1000, 0);		
		}
		else
		{
			retour_DownloadTask = "NO_CONNECT";
			StopService();
		}
	}


	//message d'info dans un petit bandeau
	private void InfoBulle(String message, boolean forcer) {
		String   info_b_a = LectureFichier("info_bulles_aide.ini");
		if (info_b_a.contentEquals("oui") || forcer==true)
		{
	    Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        TextView v = (TextView) toast.getView().findViewById(android.R.id.message);
        v.setTextColor(Color.YELLOW);
        toast.show();
		}
	}



	
	//Timer
	public void StartTimerLectureDonnees(long time_initial, long time_repet){
	//At this point we start a TimerTask to read controle the download

	final Timer myTimer = new Timer();
	if (time_repet==0) {
		myTimer.schedule(new TimerTask() {			
		   @Override
		   public void run() {			   
			   OnTimerLectureDonnees();
			   myTimer.cancel();
		   }
		}, time_initial);
	}
	else {		
		myTimer.schedule(new TimerTask() {

		   @Override
		   public void run() {
			   OnTimerLectureDonnees();
		   }

		}, time_initial, time_repet);		
		}
	}

	//Handler pour le timer de controle de lecture donnees
	final Handler handlerLectureDonnees = new Handler();

	//Evenement timer pour verif donnees de lectures
	private void OnTimerLectureDonnees() {
		handlerLectureDonnees.post(new Runnable() {
	        public void run() {                           
	        	FonctionTimerLectureDonnees();  

	        }});
		}

	//Fonction du timer de verif de donnees recues 
	public void FonctionTimerLectureDonnees(){		
		if  (retour_DownloadTask.equals(""))
		{
			//Si pas de nouvelle donnee, on recommence si pas trop loin apres une minute env. le tst aura aboutit 
			nb_lectures_donnees ++;
			if (nb_lectures_donnees > 20)
			 {
				if (ststus_debug.contains("debug"))	InfoBulle("DEBUG : Arret du service aucune donnee recue", true);
				StopService();
				return;
			 }
			
			StartTimerLectureDonnees(1000, 0);	
		}
		else
		{


			if (ststus_debug.contains("debug"))
			{
				String test ="DEBUG:\n";
				int nb_car_save = 500;
				if (retour_DownloadTask.length() > nb_car_save)
				{
					for (int i = 0; i < nb_car_save; i++) {
					 test += retour_DownloadTask.charAt(i);
					}
					test += "[...]";
				}
				else
				{
					test += retour_DownloadTask;
				}
				InfoBulle(test, true);
			}

			//else save the index ini
			if (!retour_DownloadTask.contentEquals("NO_CONNECT"))
			{

				String contenu_fichier_debug = "";
				if (!ststus_debug.contentEquals("debug"))
				{
					//Save the remote ini file
					String rien =""; 
					EcritureFichier("remote_ini.ini", rien + retour_DownloadTask);
				}
				else //We add a indeicator in the remote ini file that we are in DEBUG mode
				{
					contenu_fichier_debug = "<INFO_STATUS_FICHIER_REMOTE_INI>" + " = " + "DEBUG" + ";";
					contenu_fichier_debug +=  retour_DownloadTask;
					EcritureFichier("remote_ini.ini", contenu_fichier_debug);
				}

				//Save time in minutes of the last download
				EcritureFichier("time_last_download_index.txt",  String.valueOf(GetTimeNowMinutes()));
			}

			   StopService();	
		}
	}
	
	
	
	//Heure en minutes 
	public int GetTimeNowMinutes()
	{
		int NB_MILISEC_SECONDE = 1000;
		int NB_MILISEC_MINUTE = NB_MILISEC_SECONDE * 60;
		Long tsnow =( System.currentTimeMillis() ) / NB_MILISEC_MINUTE;  
		int now = tsnow.intValue();
		return now;
	}
	
	
	//Thread de lecture en tache de fond
	private class DownloadTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... urls) {
			// params comes from the execute() call: params[0] is the url.
			String retour_thread;
			String _result_to_test_OK="NO_CONNECT";		
			try {
				_result_to_test_OK = loadFromNetwork(urls[0]);
				
			} catch (IOException e) {
				//on garde NO_CONNECT
				retour_DownloadTask = "NO_CONNECT";
			}
			
			  
			retour_thread = _result_to_test_OK; 	
			return retour_thread;
		}
		// onPostExecute logs the results of the AsyncTask.
		@Override
		protected void onPostExecute(String result) {
			Log.i(TAG, result);	
		}
	}
	




	//Fonction de lecture des donnees 
	private String loadFromNetwork(String urlString) throws IOException {

		InputStream stream = null;
		String str ="";

		try {


			stream = downloadUrl(urlString);

			 	
			char[] carActuel = new char[max_size_download];
			
			for (int loop=0; loop<max_size_download;++loop){
				
				   char carLu = (char) stream.read();
				   
				   if ((carLu <= 255)&&(carLu >= 1) ) {
					   carActuel[loop] = carLu; 
				   } else {   
					   carActuel[loop] = ' '; 
				   }	  
			}			
			
			str = new String(carActuel);
			
			while (str.contains("  ")) {
				str =	str.replace("  ", " ");
				}		

		} 
		finally {
			if (stream != null) 
			{
				stream.close();
				
			}
		}
		
		
		//
		//Si le texte n'est pas la, retour = NO_CONNECT
		
		boolean texte_valide = false;
		
		if ((str.contains("<DEBUT>"))&&(str.contains("<FIN>")))
			{
			texte_valide = true;
			}
		
		
		if (!texte_valide) {
			str = "NO_CONNECT";
			retour_DownloadTask = "NO_CONNECT";
			}
		else
		{
			//Le texte entre deux balises <pro> ou <nopro> non retenues ne doit pas etre copie
			// il faut donc le supprimer
			String sauver_remote_ini_valide =""; 
			
			String  LECT_pro_version_valide = LectureFichier("pro_version_valide.ini");
			if (LECT_pro_version_valide.contentEquals(getString(R.string.pro_version_key))) 
			{
					//On peut optimiser les perfs ici avec stringBuffer si besoin 
					
					//Identifier les parties de textes a supprimer
					
					sauver_remote_ini_valide  = str  ;
					
					sauver_remote_ini_valide = sauver_remote_ini_valide.replace("<nopro>", "#").replace("<NOPRO>", "#").replace("<pro>", "").replace("<PRO>", "");
			}
			else
			{
					//On peut optimiser les perfs ici avec stringBuffer si besoin 
			
					sauver_remote_ini_valide  = str  ;
					sauver_remote_ini_valide =sauver_remote_ini_valide.replace("<pro>", "#").replace("<PRO>", "#").replace("<nopro>", "").replace("<NOPRO>", "");
			}
			
		
			
			
			while (sauver_remote_ini_valide.contains("#")){
				//finir de supprimer
				int debut_cpy = sauver_remote_ini_valide.indexOf("#",0 )+1;
				int fin_cpy = sauver_remote_ini_valide.indexOf("#", debut_cpy );
				//un # sans fermeture : rien de plus a supprimer
				if (fin_cpy < 0) break;
				String a_supprimer = ""; 
				a_supprimer += "#";
				a_supprimer += sauver_remote_ini_valide.substring(debut_cpy, fin_cpy);
				a_supprimer += "#";
				sauver_remote_ini_valide =sauver_remote_ini_valide.replace(a_supprimer, "");
				}
			//Remplacer les marques de debut et fin
			sauver_remote_ini_valide =sauver_remote_ini_valide.replace("<DEBUT>","").replace("<FIN>", "");
			
			str = sauver_remote_ini_valide;
			retour_DownloadTask = str;
			}
		
		return str;
	}

	//Lecture web
	private InputStream downloadUrl(String urlString) throws IOException {
	    URL url = new URL(urlString);
	    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
	    
	    conn.setReadTimeout(20000 /* milliseconds */);
	    conn.setConnectTimeout(15000 /* milliseconds */);
	    conn.setRequestMethod("GET");
	    conn.setDoInput(true);
	    
	    // Starts the query
	    
	    conn.connect();
	    InputStream stream = conn.getInputStream();
	    
	    return stream;
	}


	//Les ecritures de fichiers
	private void EcritureFichier(String nomFichier, String monText){
		File newfile;
		BufferedWriter fw =null;

		try {

			File dir = getDir("fichiers_utilisateur", Context.MODE_PRIVATE);
			newfile = new File(dir.getAbsolutePath() + File.separator + nomFichier);
			newfile.createNewFile();
			fw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(newfile)));
			fw.write(monText );
		} catch (Exception e) {
		e.printStackTrace();
		}
		finally {
			if (fw != null)
			{ 
				try {
				fw.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}
	
	private String LectureFichier(String nomFichier){
		  File newfile;
		  BufferedReader br = null;
		  File dir = getDir("fichiers_utilisateur" , Context.MODE_PRIVATE);
		  newfile = new File(dir.getAbsolutePath() + File.separator + nomFichier);
		  String monText = ""; 
		  
		  if (newfile.exists()){	

		  try { 

		   br = new BufferedReader(new InputStreamReader(new FileInputStream(newfile)));

		   StringBuffer sb = new StringBuffer();
		   String line;
		   while ((line = br.readLine()) != null) {
		   sb.append(line);
		   }
		   monText = sb.toString();

		   }
		   catch (Exception e) {
		                e.printStackTrace();
		             } finally {
		             if (br != null)
		             {
		             try {
		                    br.close();
		                   } catch (IOException e) {
		                      e.printStackTrace();
		                   }
		          }
		       }
		  }

		 return monText;
		}

	  
	  
}
