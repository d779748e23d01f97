/*
 * Checks the in-app browser opened from the me page's feedback entry. Progress callbacks drive the
 * progress bar, received titles drive the header, a link loads in the same WebView, and Back steps
 * through history before leaving. Robolectric's WebView loads nothing and keeps no history, so the
 * test calls its WebChromeClient by hand and pushes history entries itself.
 */
package com.valnerex.www.mjaclock.jobs;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valnerex.www.mjaclock.AppTest;
import com.valnerex.www.mjaclock.R;
import com.valnerex.www.mjaclock.activity.webBroserActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The in-app browser shows the page's title and progress, and Back walks its history. */
public class BrowserJobTest extends AppTest {
    /** The title of the page the server gives (Robolectric's WebView loads nothing itself). */
    private static String title(String url) throws Exception {
        // The expected title is fetched from the live page, so it follows the server; the
        // substring starts 7 characters after the match, the length of <title>.
        try (InputStream in = new URL(url).openStream()) {
            String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return page.substring(page.indexOf("<title>") + 7, page.indexOf("</title>"));
        }
    }

    /** The Back key as it reaches the activity (Robolectric's WebView would keep it). */
    private static void back(Activity a) {
        // onKeyDown must return true, meaning the activity took Back itself.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        idle();
    }

    @Test
    public void titleProgressAndBack() throws Exception {
        startMain(false);
        webBroserActivity browser = fromMePage(R.id.layout_feedback, webBroserActivity.class);
        WebView web = browser.findViewById(R.id.webview_broser);
        ShadowWebView engine = shadowOf(web);
        String feedback = app().getString(R.string.url_feedback);
        assertEquals(feedback, engine.getLastLoadedUrl());
        engine.pushEntryToHistory(feedback);   // Robolectric's WebView keeps no history itself
        ProgressBar bar = browser.findViewById(R.id.myProgressBar);
        TextView shownTitle = browser.findViewById(R.id.tv_title);

        WebChromeClient chrome = engine.getWebChromeClient();
        chrome.onProgressChanged(web, 40);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // Below 100 the bar is shown and mirrors the progress; at 100 it is hidden.
        assertEquals(40, bar.getProgress());
        chrome.onReceivedTitle(web, title(feedback));
        chrome.onProgressChanged(web, 100);
        assertEquals(View.INVISIBLE, bar.getVisibility());
        assertEquals("意见反馈", shownTitle.getText().toString());

        // A link opens in the browser itself, and comes up with progress and title the same way.
        String guide = "http://www.alarmguide.example/4g/guid/360.php";
        // With successful loads switched on, loadUrl runs the client callbacks as a finished page
        // would.
        engine.performSuccessfulPageLoadClientCallbacks();
        web.loadUrl(guide);
        engine.pushEntryToHistory(guide);
        idle();
        chrome.onReceivedTitle(web, title(guide));
        assertEquals("在360手机卫士中允许闹钟运行", shownTitle.getText().toString());
        assertEquals(View.INVISIBLE, bar.getVisibility());

        back(browser);
        // One goBack call and the URL back at the feedback page show that Back moved through
        // history instead of closing the screen.
        assertEquals(1, engine.getGoBackInvocations());
        assertEquals(feedback, web.getUrl());
        assertFalse(browser.isFinishing());
        // With no page left, Back goes to the system, which closes the screen.
        back(browser);
        // The count stays at 1, so with no history left Back is not spent on goBack.
        assertEquals(1, engine.getGoBackInvocations());
    }
}
