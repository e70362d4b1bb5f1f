package com.quadevel.motsflechesmelanges;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;

import org.junit.Test;

/** The free version's banner in admoblayout, on a list screen and a grid screen reached from Splash. */
public class PubTest extends Grilles {

    @Test
    public void laBanniereLaisseSaPlaceAuxLignesEtALaGrille() {
        niveau4ParSplash();
        assertTrue(contenuAffiche(((ViewGroup) host.view("admoblayout").getParent()).getChildAt(0)));
        ligne(1, GrilleFleche.class);
        assertTrue(contenuAffiche(host.view("scrollView1")));
    }

    /** The banner is in admoblayout and, after layout, the view that holds the content has some height. */
    private boolean contenuAffiche(View contenu) {
        ViewGroup pub = (ViewGroup) host.view("admoblayout");
        return pub.getChildCount() == 1 && pub.getChildAt(0) instanceof AdView && contenu.getHeight() > 0;
    }
}
