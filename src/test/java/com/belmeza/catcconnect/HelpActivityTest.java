/*
 * Robolectric check that the help screen loads its text as HTML data into the WebView and that
 * both the toolbar's up arrow and the screen's back button finish it.
 */
package com.belmeza.catcconnect;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.app.ActionBar;
import android.view.View;
import android.webkit.WebView;

import com.belmeza.catcconnect.activity.HelpActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    @Test
    public void showsTheHelpTextAndItsButtonsClose() {
        HelpActivity activity = Robolectric.setupActivity(HelpActivity.class);
        WebView webView = activity.findViewById(R.id.helpText);
        assertTrue(shadowOf(webView).getLastLoadData().data.contains("<b>Deregister</b> will remove any personal information"));
        ActionBar actionBar = activity.getSupportActionBar();
        assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        activity.onSupportNavigateUp();
        assertTrue(activity.isFinishing());

        activity = Robolectric.setupActivity(HelpActivity.class);
        // The cast picks the View overload, and a null view still finishes the screen.
        activity.backButton((View) null);
        assertTrue(activity.isFinishing());
    }
}
