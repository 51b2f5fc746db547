package com.galvevik.vera;

import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import androidx.work.impl.WorkManagerImpl;

/**
 * The app as Android starts it. Android installs the content providers the manifest declares
 * (WorkManager's and the process lifecycle's initializers, the FileProvider) before
 * Application.onCreate; Robolectric leaves that step out, so this host does it, then runs App.
 * Each test is a new process for the app, so WorkManager's process-wide instance is dropped first.
 * robolectric.properties names this class as the application.
 */
public class HostApp extends App {

    @Override
    public void onCreate() {
        WorkManagerImpl.setDelegate(null);
        try {
            ProviderInfo[] providers = getPackageManager().getPackageInfo(getPackageName(),
                    PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA).providers;
            for (ProviderInfo info : providers == null ? new ProviderInfo[0] : providers) {
                ContentProvider provider = (ContentProvider) Class.forName(info.name)
                        .getDeclaredConstructor().newInstance();
                provider.attachInfo(this, info);
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("cannot install the manifest's providers", e);
        }
        super.onCreate();
    }
}
