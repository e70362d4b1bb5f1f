package com.quadevel.motsflechesmelanges;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quadevel.motsflechesmelanges.host.AppTest;
import com.quadevel.motsflechesmelanges.host.Host;

import org.junit.Test;

public class SplashTest extends AppTest {

    @Test
    public void firstStartOnlineLoadsIndexAndOpensNiveau1() {
        host.start(Splash.class);
        Niveau1 n1 = host.await(Niveau1.class, 30);
        assertTrue(Host.read("remote_ini.ini").contains("<id_index> = DEMO-0001;"));
        assertEquals("Grilles", ((android.widget.TextView) host.view("textViewTitreZone1")).getText().toString());
    }
}
