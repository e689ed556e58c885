// Stand-in for Firebase's FirebaseInstanceId: one messaging token per install, made at random on
// first use and kept in the app's shared preferences. A new token is sent to the app's messaging
// service (the manifest's service that extends FirebaseMessagingService) as a started intent with
// FirebaseMessagingService.ACTION_NEW_TOKEN.
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessagingService;

import java.security.SecureRandom;
import java.util.Base64;

public final class FirebaseInstanceId {

    private static final String PREFERENCES = "com.google.firebase.iid";
    private static final String KEY_TOKEN = "token";

    private final Application application;

    private FirebaseInstanceId(Application application) {
        this.application = application;
    }

    public static FirebaseInstanceId getInstance() {
        // Each call makes a new object, unlike Firebase, whose getInstance gives the one instance
        // of the default FirebaseApp; calls share state only through the preferences.
        return new FirebaseInstanceId(ActivityThread.currentApplication());
    }

    public Task<InstanceIdResult> getInstanceId() {
        if (application == null) {
            return Tasks.forException(new IllegalStateException("No application is running."));
        }
        synchronized (FirebaseInstanceId.class) {
            SharedPreferences preferences = application.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
            String token = preferences.getString(KEY_TOKEN, null);
            if (token == null) {
                byte[] bytes = new byte[32];
                // The token is random bytes made on the device, unlike Firebase, which gets its
                // token from the Firebase servers over the network.
                new SecureRandom().nextBytes(bytes);
                token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
                preferences.edit().putString(KEY_TOKEN, token).commit();
                sendNewToken(token);
            }
            return Tasks.forResult(new InstanceIdResult(token));
        }
    }

    private void sendNewToken(String token) {
        ServiceInfo[] services;
        try {
            services = application.getPackageManager()
                    .getPackageInfo(application.getPackageName(), PackageManager.GET_SERVICES).services;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (services == null) {
            return;
        }
        for (ServiceInfo service : services) {
            try {
                Class<?> serviceClass = Class.forName(service.name, false, application.getClassLoader());
                if (FirebaseMessagingService.class.isAssignableFrom(serviceClass)) {
                    application.startService(new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN)
                            .setClassName(application, service.name)
                            .putExtra(FirebaseMessagingService.EXTRA_TOKEN, token));
                }
            } catch (ClassNotFoundException e) {
                // Not a class of this app, so not its messaging service.
            }
        }
    }
}
