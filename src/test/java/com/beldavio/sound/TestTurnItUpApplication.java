package com.beldavio.sound;

import com.facebook.soloader.SoLoader;

/**
 * Robolectric picks this class up for TurnItUpApplication: SoLoader finds no native library
 * directory under Robolectric, so it runs in test mode before the real application starts.
 */
public class TestTurnItUpApplication extends TurnItUpApplication {

    @Override
    public void onCreate() {
        // Set before super.onCreate so test mode is on before any start-up code of the real
        // application runs.
        SoLoader.setInTestMode();
        super.onCreate();
    }
}
