/*
 * Keeps one shared queue of prepared web views. touchAllWebEngines builds one ahead of time on the
 * FX thread, and getWebView hands out a kept view or builds a new one. Both methods work on the
 * queue under the factory's own lock.
 */
package jalvazo.app.icon.web;

import jalvazo.com.fx.FXThread;

import java.util.Deque;
import java.util.LinkedList;

import javafx.scene.web.WebView;

/**
 * Makes web views ahead of need: the first one loads the web engine, which takes a while, so it is
 * made at the start and kept until a browser asks for one.
 */
public final class WebEngineFactory {

    private static WebEngineFactory instance = null;

    public static synchronized WebEngineFactory getInstance() {
        if (instance == null) {
            instance = new WebEngineFactory();
        }

        return instance;
    }

    private Deque<WebView> webViews;

    private WebEngineFactory() {
        this.webViews = new LinkedList<>();
    }

    /**
     * Makes a web view on the FX thread and keeps it, unless one is kept already.
     */
    public void touchAllWebEngines() {
        // The work is handed to FXThread as a callable with a null result.
        new FXThread<Void>(() -> {
            synchronized (this) {
                // At most one view is kept, so repeated calls before it is taken build nothing
                // more.
                if (this.webViews.isEmpty()) {
                    this.webViews.offer(new WebView());
                    System.out.println("[WebEngine] web engine is ready.");
                }
            }
            return null;
        });
    }

    /**
     * A kept web view, or a new one when none is kept. Call it on the FX thread.
     */
    public synchronized WebView getWebView() {
        // poll gives null on an empty queue, which leads to building a new view, so a call made
        // before the prepared view exists still gets one.
        WebView webView = this.webViews.poll();
        return webView == null ? new WebView() : webView;
    }
}
