/*
 * Robolectric shadow of Resources: getText answers "00000" for R.string.num_volume and hands every
 * other id to the real method.
 */
package com.quadevel.motsflechesmelanges;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** Tests only: R.string.num_volume reads "00000", as in a build whose index is chosen with IndexID. */
@Implements(Resources.class)
public class ShadowNumVolumeVariable extends ShadowResources {

    @RealObject
    private Resources reel;

    @Implementation
    protected CharSequence getText(int id) {
        return id == R.string.num_volume ? "00000" : reflector(Original.class, reel).getText(id);
    }

    @ForType(Resources.class)
    interface Original {
        @Direct
        CharSequence getText(int id);
    }
}
