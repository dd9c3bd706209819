/*
 * Holds process-wide state reached through getInstance. It keeps the settings read once in
 * onCreate, hands out the AppSession singleton, and keeps one Volley request queue that is built
 * on first use and shared by every later request.
 */
package com.weldaza.fma;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.weldaza.fma.model.AppSettings;
import com.weldaza.fma.session.AppSession;

public class Application extends android.app.Application {

    private static Application instance;
    private AppSettings settings;
    private RequestQueue requestQueue;

    public static Application getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance returns null until this line runs.
        instance = this;
        settings = new AppSettings(this);
    }

    public AppSettings getSettings() {
        return settings;
    }

    public AppSession getSessionManager() {
        return AppSession.getInstance(this);
    }

    public RequestQueue getRequestQueue() {
        // Created lazily on the first call and reused from then on.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }
        return requestQueue;
    }
}
