package com.quadevel.motsflechesmelanges;

import android.content.Intent;

import com.quadevel.motsflechesmelanges.host.Host;

/** The first list screen reached from Splash, as a user gets there (shared by SplashTest and OptionsTest). */
final class Depart {

    /** remote_ini.ini as MyService1 stored it on a first (free) start, reused by later starts. */
    private static String indexStocke;

    private Depart() {
    }

    /** Starts Splash as the launcher does, whatever screen it opens at once. */
    static void lancer(Host host) {
        host.app.startActivity(new Intent(host.app, Splash.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.step();
    }

    /** First start: the index is downloaded from the stand-in, then Niveau1 opens. */
    static Niveau1 premierDemarrage(Host host) {
        host.start(Splash.class);
        Niveau1 n1 = host.await(Niveau1.class, 30);
        if (Host.read("pro_version_valide.ini").equals("null")) indexStocke = Host.read("remote_ini.ini");
        return n1;
    }

    /** Niveau1 through Splash; once an index was downloaded, a start within duree_validite_index.ini (2 s, no download). */
    static Niveau1 niveau1(Host host) {
        if (indexStocke == null) return premierDemarrage(host);
        Host.write("remote_ini.ini", indexStocke);
        Host.write("time_last_download_index.txt", String.valueOf(System.currentTimeMillis() / 60000));
        host.start(Splash.class);
        return host.await(Niveau1.class, 15);
    }
}
