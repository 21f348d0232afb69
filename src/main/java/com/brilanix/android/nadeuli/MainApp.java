/*
 * Publishes the application instance and its display metrics through static fields once the
 * process starts.
 */
package com.brilanix.android.nadeuli;

import android.app.Application;
import android.util.DisplayMetrics;

import appcontext.AppContextHolder;

public class MainApp extends Application {
	public static Application application;
	public static DisplayMetrics displayMetrics;
	
    @Override
    public void onCreate() {
        super.onCreate();
        application=this;
        AppContextHolder.context=this;
        
        // The returned path is discarded; the call is made only for its side effect.
        getExternalFilesDir(null);
               
        displayMetrics=getResources().getDisplayMetrics();
    }

}
