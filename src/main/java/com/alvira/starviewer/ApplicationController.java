package com.alvira.starviewer;

import android.app.Application;
import android.content.Context;

/**
 * The application: hands its context to classes that have none, and knows whether MainActivity
 * is between its resume and its pause.
 */
public class ApplicationController extends Application {

    private static Context sAppContext;
    private static boolean sActivityVisible;

    @Override
    public void onCreate() {
        super.onCreate();
        sAppContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return sAppContext;
    }

    public static boolean isActivityVisible() {
        return sActivityVisible;
    }

    static void activityResumed() {
        sActivityVisible = true;
    }

    static void activityPaused() {
        sActivityVisible = false;
    }
}
