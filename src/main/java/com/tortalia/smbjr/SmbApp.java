package com.tortalia.smbjr;

import android.app.Application;

import pro.welronia.apps.AppUpdater;

/** The application: starts the updater once, as AppUpdater asks. */
public class SmbApp extends Application
{
  @Override
  public void onCreate()
  {
    super.onCreate();
    AppUpdater.init(this);
  }
}
