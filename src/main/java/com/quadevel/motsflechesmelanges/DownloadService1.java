/*
 * Downloads one file in the background into the private fichiers_utilisateur directory. The URL
 * and target name come from two small parameter files rather than from the start intent. onStart
 * reads both files and hands them to DownloadTask, which streams the response into a temporary
 * file on a worker thread. onPostExecute then writes "libre" to the occupation file and stops the
 * service. Callers such as Niveau4.DownloadFile write "occupe" and both parameters before starting
 * the service, so the occupation file works as a one-download-at-a-time lock shared through
 * storage. The prefixe field selects which set of files is used.
 */
package com.quadevel.motsflechesmelanges;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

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
import java.net.HttpURLConnection;
import java.net.URL;

//Telechargement d'un fichier (bannieres) dans fichiers_utilisateur
//Parametres : <prefixe>url_to_download et <prefixe>nm_fichier ; <prefixe>occupation repasse a "libre" a la fin
public class DownloadService1 extends Service
{

	public static final String TAG = "Network Connect";

	/**
	 * Prefix of the three parameter file names, e.g. "downloadservice1_url_to_download". A
	 * subclass constructor reassigns it before onStart runs, which gives that subclass its own
	 * URL, name and occupation files and so an independent lock.
	 */
	String prefixe = "downloadservice1_";

	@Override
	public IBinder onBind(Intent intent)
	{
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override
	public void onStart(Intent intent, int startId) {
	super.onStart(intent, startId);
	// LectureFichier returns "" for a missing file. An unset URL therefore reaches the task as "",
	// the URL constructor throws a MalformedURLException (an IOException), and the result becomes
	// NO_CONNECT.
	new DownloadTask().execute(LectureFichier(prefixe + "url_to_download"), LectureFichier(prefixe + "nm_fichier"));
	}

	//To stop this service from outside
	  public void StopService(  ) {
		  stopSelf();
	  }

	//Thread de lecture en tache de fond
	private class DownloadTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			// params[0] : url, params[1] : nom du fichier
			try {
				return loadFromNetwork(params[0], params[1]);
			} catch (IOException e) {
				// Every I/O failure is turned into a result string instead of an exception, so
				// onPostExecute still runs and the lock is still released.
				return "NO_CONNECT";
			}
		}
		// onPostExecute libere le service pour le telechargement suivant et l'arrete.
		@Override
		protected void onPostExecute(String result) {
			Log.i(TAG, result);
			// The lock is released here on success and on failure alike. Without this, the
			// occupation file would stay "occupe" and no later DownloadFile request could start.
			EcritureFichier(prefixe + "occupation", "libre");
			StopService();
		}
	}

	//Copie des octets dans un fichier temporaire, renomme seulement si tout est recu
	private String loadFromNetwork(String urlString, String nomFichier) throws IOException {
		File dir = getDir("fichiers_utilisateur", Context.MODE_PRIVATE);
		File fichier = new File(dir, nomFichier);
		// Bytes go first to name + ".download", so the real file name only ever appears once the
		// whole body has been received.
		File temporaire = new File(dir, nomFichier + ".download");
		InputStream stream = null;
		OutputStream out = null;
		boolean complet = false;
		try {
			stream = downloadUrl(urlString);
			out = new FileOutputStream(temporaire);
			byte[] buffer = new byte[8192];
			int lu;
			while ((lu = stream.read(buffer)) != -1) {
				out.write(buffer, 0, lu);
			}
			out.close();
			// Setting out to null tells the finally block the stream is already closed, so it is
			// not closed a second time.
			out = null;
			// renameTo is reached only after the input hit end of stream and the output was
			// closed. Its boolean result decides both the returned value and whether the temporary
			// file is deleted.
			complet = temporaire.renameTo(fichier);
		} finally {
			if (out != null) out.close();
			if (stream != null) stream.close();
			// After any failure, including a failed rename, the partial temporary file is removed.
			// This method does not touch the target file in that case.
			if (!complet) temporaire.delete();
		}
		return complet ? nomFichier : "NO_CONNECT";
	}

	//Lecture web
	private InputStream downloadUrl(String urlString) throws IOException {
	    URL url = new URL(urlString);
	    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
	    // Read timeout is 20 s and connect timeout is 15 s. When either expires, an IOException is
	    // thrown and the task reports NO_CONNECT.
	    conn.setReadTimeout(20000 /* milliseconds */);
	    conn.setConnectTimeout(15000 /* milliseconds */);
	    conn.setRequestMethod("GET");
	    conn.setDoInput(true);
	    conn.connect();
	    // Only a 200 response is accepted. Any other status becomes an IOException, so an error
	    // page is not saved under the target name.
	    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + conn.getResponseCode());
	    return conn.getInputStream();
	}

	//Les ecritures de fichiers
	private void EcritureFichier(String nomFichier, String monText){
		BufferedWriter fw = null;
		try {
			File dir = getDir("fichiers_utilisateur", Context.MODE_PRIVATE);
			fw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(dir, nomFichier))));
			fw.write(monText);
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
		  File newfile = new File(getDir("fichiers_utilisateur", Context.MODE_PRIVATE), nomFichier);
		  StringBuffer sb = new StringBuffer();
		  if (newfile.exists()){
		  try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(newfile)))) {
		   String line;
		   // Lines are joined with no separator. A stored URL or file name split over several
		   // lines therefore comes back as one concatenated string.
		   while ((line = br.readLine()) != null) {
		   sb.append(line);
		   }
		   }
		   catch (Exception e) {
		                e.printStackTrace();
		             }
		  }
		 return sb.toString();
		}
}
