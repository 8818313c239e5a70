/*
 * Checks how a launch's kokoro_entry extra reaches the app's web side. takeEntry answers a known
 * entry once, then an empty name. A new intent to the running activity first fires an entry event.
 * An unknown name, or a relaunch from recent history, leaves nothing to take.
 */
package com.dalvinex.companion;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class QuickEntryTest extends AppTest {

    private String taken() throws Exception {
        return data("takeEntry", "{}").getString("name");
    }

    private static Intent opening(String entry) {
        return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("kokoro_entry", entry);
    }

    @Test
    public void coldStartAnswersTheEntryOnce() throws Exception {
        start(opening("journal"));
        assertEquals("journal", taken());
        // The second take is empty, because the first take cleared the entry.
        assertEquals("", taken());
    }

    @Test
    public void relaunchSendsEntryEvent() throws Exception {
        start();
        String entry = listen("entry");
        controller.newIntent(opening("morning"));
        // Waiting on the entry event first makes takeEntry run only after the new intent was
        // handled.
        answer(entry);
        assertEquals("morning", taken());
    }

    @Test
    public void unknownNamesAndHistoryRelaunchesAreDropped() throws Exception {
        start(opening("elsewhere"));
        assertEquals("", taken());
        controller.newIntent(opening("steady").addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY));
        assertEquals("", taken());
    }
}
