/*
 * Starts each file download service directly on a picture URL that yields no file, and checks that
 * it releases its lock, leaves neither the file nor its .download partial, and stops itself;
 * MyService1 is also checked to stop when offline. Each download service takes its work from three
 * user files that share a prefix: lock, URL and target name.
 */
package com.quadevel.motsflechesmelanges;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;

import com.quadevel.motsflechesmelanges.host.Host;

import org.junit.Test;
import org.robolectric.Robolectric;

/** DownloadService1 and DownloadServiceMulti on a failed download (their successes: SplashTest), MyService1 offline. */
public class ServicesTest extends IndexEchantillon {

    /**
     * The lock is set to "occupe" first, so the test can see the service set it back to "libre"
     * even when the download fails.
     */
    private void echec(Class<? extends Service> classe, String prefixe) {
        String url = "http://www.editeur.example/pub/absente_" + prefixe + ".png";
        Host.write(prefixe + "occupation", "occupe");
        Host.write(prefixe + "url_to_download", url);
        Host.write(prefixe + "nm_fichier", "absente.png");
        Service service = Robolectric.buildService(classe).create().startCommand(0, 1).get();
        assertTrue(host.until(() -> Host.read(prefixe + "occupation").equals("libre"), 10));
        assertTrue(server.requests.contains(url)); // answered 404 by the stand-in
        assertFalse(Host.userFile("absente.png").exists());
        // Neither the target nor the .download partial may be left behind.
        assertFalse(Host.userFile("absente.png.download").exists());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void telechargementEchoueSansFichierEtVerrouLibere() {
        echec(DownloadService1.class, "downloadservice1_");
        echec(DownloadServiceMulti.class, "downloadservicemulti_");
    }

    @Test
    public void indexHorsConnexionLeServiceSArrete() {
        // With the network off, MyService1 must stop without any request.
        offline();
        Service service = Robolectric.buildService(MyService1.class).create().startCommand(0, 1).get();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
