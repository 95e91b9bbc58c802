/*
 * Makes a payment-app service answer bindings inside a Robolectric test. It registers a package
 * and a POSLinkCommunicationService component with the shadow package manager. It then creates one
 * service instance and maps each action in ACTIONS, plus an explicit-component intent, to that
 * instance's binder. As a result, bindService on the test application reaches the returned
 * service, and tests can drive that service directly.
 */
package com.pax.poslink.aidl;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.pax.us.pay.std.poslink.communication.POSLinkCommunicationService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPackageManager;

/** Installs the payment-app stand-in under a package name, as the device's package manager would list it. */
public final class PaymentApp {
    /**
     * Every action here gets both an intent filter on the component and its own bind mapping, so
     * adding an action to this array is enough to make it bindable.
     */
    static final String[] ACTIONS = {"com.pax.us.std.poslink.aidl", "com.pax.POSLinkMessengerService",
            "com.pax.us.std.poslink.callback.aidl", "com.pax.us.std.ecr.aidl.qchip"};

    public static POSLinkCommunicationService install(String pkg) throws PackageManager.NameNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName cn = new ComponentName(pkg, POSLinkCommunicationService.class.getName());
        ShadowPackageManager spm = shadowOf(app.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // The package is installed before the component is added, so the service is listed under a
        // package the shadow manager knows.
        spm.installPackage(info);
        spm.addServiceIfNotPresent(cn);
        POSLinkCommunicationService service = new POSLinkCommunicationService();
        // onCreate runs once, before any onBind, as the framework would order it; every binding
        // below reaches this same instance.
        service.onCreate();
        ShadowApplication shadowApp = shadowOf(app);
        for (String action : ACTIONS) {
            spm.addIntentFilterForService(cn, new IntentFilter(action));
            Intent intent = new Intent(action).setPackage(pkg);
            // The mapping is keyed by the whole intent, so only a bind that uses this action
            // together with setPackage(pkg) receives this binder.
            shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, cn, service.onBind(intent));
        }
        // A bind that names the component directly, with no action, also reaches the same service.
        Intent byComponent = new Intent().setComponent(cn);
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(byComponent, cn, service.onBind(byComponent));
        return service;
    }
}
