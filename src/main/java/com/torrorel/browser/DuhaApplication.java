/*
 * Creates the shared news, visit and engine stores lazily and caches them. The synchronized
 * getters make concurrent first calls share one instance each, and visits are kept in the private
 * "duha" preferences.
 */
package com.torrorel.browser;

import android.app.Application;

public final class DuhaApplication extends Application {
    private NewsStore news;
    private VisitStore visits;
    private EngineRepository engine;
    synchronized NewsStore news() { if (news == null) news = new NewsStore(this); return news; }
    synchronized VisitStore visits() {
        if (visits == null) visits = new VisitStore(getSharedPreferences("duha", MODE_PRIVATE)); return visits;
    }
    synchronized EngineRepository engine() {
        if (engine == null) engine = new EngineRepository(this); return engine;
    }
}
