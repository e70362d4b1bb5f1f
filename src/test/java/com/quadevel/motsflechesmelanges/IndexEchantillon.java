package com.quadevel.motsflechesmelanges;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quadevel.motsflechesmelanges.host.AppTest;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import com.quadevel.motsflechesmelanges.host.Host;

/** The sample index loaded from Splash, and what the browsing tests share. */
public abstract class IndexEchantillon extends AppTest {

    /** The stored index of the first real download, reused by the next starts of the run. */
    private static String index;

    /** Starts the app from Splash on the sample index, the given entries placed before it (the first one of a key wins). */
    protected Niveau1 demarrer(String avant) {
        if (index == null) {
            host.start(Splash.class);
            host.await(Niveau1.class, 40);
            index = Host.read("remote_ini.ini");
            if (avant.isEmpty()) return (Niveau1) host.current();
        }
        // a second start within duree_validite_index.ini: Splash uses the stored index and the files already there
        Host.write("remote_ini.ini", avant + index);
        for (String[] f : new String[][] {{"ressources/cat1.png", "cat1.png"}, {"ressources/cat2.png", "cat2.png"},
                {"pub/haut.png", "banniere_haut.png"}, {"pub/bas.png", "banniere_bas.png"}}) {
            try {
                Files.copy(new File(CONTENT, "www.editeur.example/" + f[0]).toPath(), Host.userFile(f[1]).toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        Host.write("time_last_download_index.txt", String.valueOf(System.currentTimeMillis() / 60000));
        host.start(Splash.class);
        return host.await(Niveau1.class, 20);
    }

    /** Grilles / Faciles / Série 1, tapped line by line from Splash. */
    protected Niveau4 zone1(String avant) {
        demarrer(avant);
        host.click("textViewTitreZone1");
        host.click("textViewTitreZone1");
        host.click("textViewTitreZone1");
        return host.await(Niveau4.class, 5);
    }

    /** Taps the view and returns the activity it asked for, before the host shows it (null: none). */
    protected Intent tap(String idName) {
        host.view(idName).performClick();
        return shadowOf(host.app).getNextStartedActivity();
    }

    protected static String cls(Intent intent) {
        return intent == null ? null : intent.getComponent() == null ? intent.getAction() + " " + intent.getData() : intent.getComponent().getShortClassName().replaceAll(".*\\.", "");
    }

    protected String text(String idName) {
        return ((TextView) host.view(idName)).getText().toString();
    }

    protected boolean hidden(int line) {
        return ((ViewGroup) host.view("layoutDoc" + line)).getChildCount() == 0
                && ((ViewGroup) host.view("layoutSeparateur" + line)).getChildCount() == 0;
    }

    protected void offline() {
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setDefaultNetworkActive(false);
    }

    protected static boolean visible(View v) {
        return v.getVisibility() == View.VISIBLE;
    }
}
