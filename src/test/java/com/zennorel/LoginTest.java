/*
 * Checks that sessions stored with Profile.setProfiles fill Login's sessions spinner in the stored
 * order: two names give two items, with "work" at position 1.
 */
package com.zennorel;

import static org.junit.Assert.assertEquals;

import android.widget.Spinner;

import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void listsTheSavedSessions() {
        Profile.setProfiles(RuntimeEnvironment.getApplication(), Arrays.asList("home", "work"));
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        Spinner sessions = login.findViewById(R.id.sessions);
        assertEquals(2, sessions.getCount());
        assertEquals("work", sessions.getItemAtPosition(1));
    }
}
