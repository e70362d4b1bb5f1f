/*
 * Screen asking for an index identifier. The button handler trims the typed text and refuses an
 * empty value with a centred yellow toast. Otherwise it writes the value to
 * external_index_impose.ini in the private fichiers_utilisateur directory, starts Splash and
 * finishes itself.
 */
package com.quadevel.motsflechesmelanges;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

//Choix de l'index quand l'application n'a pas de num_volume (00000) :
//l'identifiant saisi est ecrit dans external_index_impose.ini puis Splash est relance
public class IndexID extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_index_id);

		final EditText editTextIndexID = (EditText) findViewById(R.id.editTextIndexID);
		Button buttonIndexID = (Button) findViewById(R.id.buttonIndexID);
		buttonIndexID.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Trimming before the check means input made only of spaces counts as empty and is
				// refused.
				ValidationIndex(editTextIndexID.getText().toString().trim());
			}
		});
	}

	private void ValidationIndex(String id_index) {
		if (id_index.length() == 0) {
			InfoBulle("Saisissez l'identifiant de l'index.");
			return;
		}
		// The file is written before Splash starts, so Splash can read the identifier as soon as
		// it launches.
		EcritureFichier("external_index_impose.ini", id_index);
		startActivity(new Intent(this, Splash.class));
		// finish removes this screen from the back stack, so pressing Back from Splash does not
		// come back to it.
		finish();
	}

	private void InfoBulle(String message) {
		Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		// The toast text view is looked up through the toast's own view in order to recolour it
		// yellow.
		TextView v = (TextView) toast.getView().findViewById(android.R.id.message);
		v.setTextColor(Color.YELLOW);
		toast.show();
	}

	private void EcritureFichier(String nomFichier, String monText) {
		BufferedWriter fileWriter = null;
		try {
			File dir = getDir("fichiers_utilisateur", Context.MODE_PRIVATE);
			// FileOutputStream truncates the file, so it holds only the latest identifier. Write
			// errors are only printed, and ValidationIndex still starts Splash afterwards.
			fileWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(dir, nomFichier))));
			fileWriter.write(monText);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fileWriter != null) {
				try {
					fileWriter.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
