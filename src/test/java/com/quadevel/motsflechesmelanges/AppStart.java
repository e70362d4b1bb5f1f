package com.quadevel.motsflechesmelanges;

import android.app.Activity;

import com.quadevel.motsflechesmelanges.host.AppTest;

import org.junit.Test;

/**
 * The start (not part of the test run): the stand-in server and the app from Splash, as a user
 * starts it. Prints each screen shown (activity, title, visible texts); the view ids (or menu
 * item ids) given in -Dclicks=id1,id2,... are clicked in order on the screen shown.
 */
public class AppStart extends AppTest {

    private int printed;

    @Test
    public void start() {
        host.start(Splash.class);
        host.rest(8);
        print();
        for (String id : System.getProperty("clicks", "").split(",")) {
            if (id.trim().isEmpty()) continue;
            System.out.println("> click " + id.trim());
            if (host.view(id.trim()) != null) host.click(id.trim()); else host.menu(id.trim());
            host.rest(3);
            print();
        }
    }

    private void print() {
        while (printed < host.shown.size() - 1) {
            System.out.println("== shown: " + host.shown.get(printed++).getClass().getSimpleName());
        }
        Activity current = host.current();
        printed = host.shown.size();
        System.out.println("== " + current.getClass().getSimpleName() + " | " + current.getTitle());
        for (String text : host.texts()) System.out.println("   " + text.replace("\n", "\n   "));
    }
}
