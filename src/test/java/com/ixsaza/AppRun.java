/*
 * Logs in through the app's real start and opens MainActivity with the intent that start produced.
 * It then prints the user id with the nickname the server keeps, the tab titles, and the text of
 * the page loaded by the visible web tab. main runs this through JUnitCore, prints each failure
 * trace and exits with 0 only on success.
 */
package com.ixsaza;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixsaza.qingwanke.R;
import com.ixsaza.shike.activities.MainActivity;
import com.ixsaza.shike.api.Oola;
import com.ixsaza.shike.fragments.WebViewFragment;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

/**
 * The start command: stand-in servers in this process, the launcher activity under Robolectric,
 * then prints what MainActivity shows.
 */
public class AppRun extends AppTest {
    @Test
    public void run() throws Exception {
        Intent intent = login();
        MainActivity main = start(MainActivity.class, intent);
        LinearLayout bar = (LinearLayout) main.findViewById(R.id.tab_bar);
        StringBuilder tabs = new StringBuilder();
        for (int i = 0; i < bar.getChildCount(); i++) {
            // Titles are joined with " | ", e.g. "A | B | C"; each tab child must hold a tab_title
            // TextView.
            tabs.append(i == 0 ? "" : " | ").append(((TextView) bar.getChildAt(i).findViewById(R.id.tab_title)).getText());
        }
        System.out.println("logged in as mid " + Oola.mid + " (" + me().str("nick") + ")");
        System.out.println("tabs: " + tabs);
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof WebViewFragment && f.isVisible()) {
                String url = ((WebViewFragment) f).getWebView().getUrl();
                System.out.println("first tab page: " + url);
                InputStream in = new URL(url).openStream();
                // The \A delimiter makes the whole stream a single token.
                String html = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
                in.close();
                // Script blocks are removed first, across lines, so their code is not kept as
                // text; then tags become spaces and whitespace runs collapse, so
                // "<p>a</p>\n<b>b</b>" prints "a b".
                System.out.println(html.replaceAll("(?s)<script.*?</script>", "").replaceAll("<[^>]+>", " ").replaceAll("\\s+", " ").trim());
            }
        }
    }

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppRun.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
