/*
 * Shows a fixed help page in a WebView describing the app's list areas, menu and bottom bar. It
 * sits under a toolbar whose up arrow, like backButton, closes the screen.
 */
package com.belmeza.catcconnect.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;

import com.belmeza.catcconnect.R;

public class HelpActivity extends AppCompatActivity {

    private Context c = this;

    /**
     * Closes the screen the same way as the toolbar's up arrow; the View parameter matches the
     * shape of a click handler.
     */
    public void backButton(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        //we alter the standard title bar
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The toolbar from the layout replaces the default action bar, which is why
        // getSupportActionBar is then checked for null and configured.
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            // The up arrow is shown but the title is hidden, leaving the page's own heading to
            // carry the screen's name.
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        WebView webView = findViewById(R.id.helpText);
        // The page is built in code as one HTML string with inline styles, so changing the help
        // text means editing this literal.
        String html = "" +
                "<string name=\"html\"><h1 style=\"color:purple;\">CATC Connect Help</h1><h2 style=\"color:green;\">Welcome to CATC Connect App</h2><p>This app will show and remind you of all your upcoming appointments, doses, and samples.</p><p>All of these events will be entered in your calendar.</p><h2 style=\"color:purple;\">List Area</h2><p>When you open the app, the <b>first</b> on the list is your <b>appointment</b>. " +
                "<i style=\"color:green;\"><b>Click</b> on an <b>appointment</b> to see the details.</i></p>" +
                "<p>The <b>second Items</b> on the list are your requirements for <b>sample submissions</b>. " +
                "<i style=\"color:green;\"><b>Click</b> on a <b>sample</b> to see the details.</i></p>" +
                "<p>The <b>third Items</b> on the list are your <b>dosess</b>. " +
                "<i style=\"color:green;\"><b>Click</b> on a <b>dose</b> to see additional information about it.</i></p>" +
                "<p>The <b>fourth Items</b> on the list are <b>messages</b>, you may not have any showing and only appear if the clinic wants to advise you of an upcoming event or other item that needs attention. " +
                "<i style=\"color:green;\"><b>Click</b> on a <b>message</b> to see the details.</i></p>" +
                "<h2 style=\"color:purple;\">Menu</h2><i style =\"color:green\"><b>Tap</b> the <b>3 bars</b> at the top left to display a menu.</i>" +
                "<p><b>Refresh</b> will look for new and changed events.</p>" +
                "<p><b>Help</b> will show this help page.</p>" +
                "<p><b>About</b> will display the version of the app you are using.</p>" +
                "<p><b>Deregister</b> will remove any personal information from this device and remove the registration from the server.</p>" +
                "<h2 style=\"color:purple;\">Bottom Bar</h2><p>The bottom of the screen will show the <b>last time</b> your list of events was <b>refreshed</b>." +
                "<br><br>" +
                "<br>" +
                "<br>" +
                "</p></string>\n";

        // The markup is passed directly with an explicit MIME type and encoding so the WebView
        // renders it as UTF-8 HTML.
        webView.loadData(html, "text/html", "utf-8");
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
