package com.quadevel.motsflechesmelanges;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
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

public class ServiceEnvoiStats extends Service
{

	public static final String TAG = "Network Connect";
	public String retour_DownloadTask=""; 
	public int max_size_download = 10000;

	String contenu_brut_fichier_remote_ini =""; 

	

	@Override
	public IBinder onBind(Intent intent)
	{
		throw new UnsupportedOperationException("Not yet implemented");

	}
	
	@Override
	public void onStart(Intent intent, int startId) {
	super.onStart(intent, startId); 
	EnvoiStat();
	}

	private void EnvoiStat(){
		
		String parametre = LectureFichier("ligne_parametres_stats");

		new DownloadTask().execute("http://www.editeur-stats.example/stats/stats2010_hor_java.php?" + parametre);
		
	}

	//To stop this service from outside
	  public void StopService(  ) {
		  stopSelf();	       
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

	
	//Thread de lecture en tache de fond
	private class DownloadTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... urls) {
			// params comes from the execute() call: params[0] is the url.
			String retour_thread;
			String _result_to_test_OK="NO_CONNECT";		
			try {
				//On recupere une chaine de caracteres pour vérifier que le texte recu est correct
				_result_to_test_OK = loadFromNetwork(urls[0]);
				
			} catch (IOException e) {
				//on garde NO_CONNECT
			}
			
			  
			retour_thread = _result_to_test_OK; 	
			return retour_thread;
		}
		// onPostExecute logs the results of the AsyncTask and stops the service.
		@Override
		protected void onPostExecute(String result) {
			Log.i("Network Connect", result);	
			StopService();	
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
			
			

			//Text cleaning - remove double spaces
			while (str.contains("  "))
			{
				str =	str.replace("  ", " ");
			}

			
			//
			//Si le texte n'est pas la, retour = NO_CONNECT
			
		} finally {
			if (stream != null) {
				stream.close();
			}
			retour_DownloadTask = "NO_CONNECT";
		}
		
		
		
		boolean texte_valide = false;
		
		if ((str.contains("<DEBUT>"))&&(str.contains("<FIN>")))
			{
			texte_valide = true;
			}
		
		
		if (!texte_valide) {
			str = "NO_CONNECT";
			}
		else
		{
			//Le texte entre deux # ne doit pas etre copie
			// il faut donc le supprimer
			String sauver_remote_ini_valide =""; 
				
			//On peut optimiser les perfs ici avec stringBuffer si besoin 
			
				sauver_remote_ini_valide  =str  ;
				

			
			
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
		  File dir = getDir("fichiers_utilisateur", Context.MODE_PRIVATE);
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
