package com.elnovik.di;

import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.features.soapbox.SoapboxManager;

import javax.inject.Inject;

/**
 * Hands the app's managers to screens; its fields are injected from the AppComponent on first use.
 */
public class ManagersProvider {

    private final ElnoVikApplication app;

    @Inject SoapboxManager soapboxManager;

    public ManagersProvider(ElnoVikApplication app) {
        this.app = app;
    }

    public SoapboxManager getSoapboxManager() {
        if (soapboxManager == null) {
            app.getAppComponent().inject(this);
        }
        return soapboxManager;
    }
}
