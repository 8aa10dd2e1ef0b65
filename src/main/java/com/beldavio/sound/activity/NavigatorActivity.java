package com.beldavio.sound.activity;

import com.beldavio.sound.manager.ContactInformationManager;

// Skeleton: being written.
public class NavigatorActivity extends BaseActivity {

    public ContactInformationManager getContactInformationManager() {
        return null;
    }

    public void checkForNewVersion(boolean userAsked, CheckNewVersionListener listener) {
    }

    public interface CheckNewVersionListener {
        void onStart();

        void done();
    }
}
