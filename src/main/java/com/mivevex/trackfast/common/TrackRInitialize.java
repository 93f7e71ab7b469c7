package com.mivevex.trackfast.common;

import android.content.pm.PackageManager;

/**
 * The steps a screen takes to set itself up: find its views, set their state, attach listeners and
 * load its data.
 */
public interface TrackRInitialize {

    void initWidget() throws PackageManager.NameNotFoundException;

    void initWidgetState();

    void initWidgetListener();

    void addWidgetListener();

    void initDataSource();
}
