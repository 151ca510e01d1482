/*
 * Makes Robolectric's package manager look like a phone that has Google Play services and the Play
 * Store, and clears Firebase's static instances between tests. install registers two system
 * packages built by systemPackage, both signed with the one certificate that libraryCertificate
 * pulls by reflection out of the Play services library on the test classpath. resetFirebase
 * belongs in teardown, so that the next test in the same JVM builds its FirebaseApp again.
 */
package com.proj.eden.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;

import java.lang.reflect.Method;

/**
 * Plays the phone: Robolectric's package manager holds Google Play services and the Play Store, signed with the
 * certificate play-services-basement 18.1.0 itself accepts (read from the library at run time), so the app's own
 * GoogleApiAvailability check passes unchanged. Also resets Firebase's process-wide state between tests.
 */
public final class PlayServices {
    private PlayServices() {}

    public static void install(Context context) {
        // Read once and used for both packages; if the library's class, field or method is not
        // found, this throws IllegalStateException before anything is installed.
        byte[] google = libraryCertificate();
        PackageInfo gms = systemPackage("com.google.android.gms", 234_414_044, google);
        // The requested permissions and their flags are parallel arrays: flag 0 marks permission 0
        // as granted.
        gms.requestedPermissions = new String[] {"com.google.android.c2dm.permission.SEND"};
        gms.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED};
        shadowOf(context.getPackageManager()).installPackage(gms);
        shadowOf(context.getPackageManager()).installPackage(systemPackage("com.android.vending", 83_651_710, google));
        // The app itself is recorded as installed by the Play Store package added just above.
        context.getPackageManager().setInstallerPackageName(context.getPackageName(), "com.android.vending");
        // With this flag, bindService calls onServiceConnected directly, so code that binds to
        // Play services gets its connection within the same call instead of waiting on a bind that
        // never completes.
        shadowOf((Application) context.getApplicationContext()).setBindServiceCallsOnServiceConnectedDirectly(true);
    }

    public static void resetFirebase() {
        // Both registries are static, so without clearing them the next test would reuse this
        // test's Firebase instances.
        FirebaseInstanceId.clearInstancesForTest();
        FirebaseApp.clearInstancesForTest();
    }

    /**
     * Writes one number into versionCode, the long version code and versionName; for example,
     * 83_651_710 gives versionName "83651710". The flags mark the package as an installed, updated
     * system app.
     */
    private static PackageInfo systemPackage(String name, int versionCode, byte[] certificate) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = name;
        pi.versionCode = versionCode;
        pi.setLongVersionCode(versionCode);
        pi.versionName = String.valueOf(versionCode);
        pi.signatures = new Signature[] {new Signature(certificate)};
        ApplicationInfo ai = new ApplicationInfo();
        ai.packageName = name;
        ai.flags = ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP | ApplicationInfo.FLAG_INSTALLED;
        ai.enabled = true;
        pi.applicationInfo = ai;
        return pi;
    }

    /** Certificate 0 of basement 18.1.0's list (com.google.android.gms.common.zzm.zza[0].zzf()). */
    private static byte[] libraryCertificate() {
        try {
            java.lang.reflect.Field f = Class.forName("com.google.android.gms.common.zzm").getDeclaredField("zza");
            f.setAccessible(true);
            Object cert = ((Object[]) f.get(null))[0];
            // Walks up from the element's own class through its superclasses, because the method
            // may be declared on a parent class. The first no-argument method with that name that
            // returns byte[] is taken.
            for (Class<?> k = cert.getClass(); k != null; k = k.getSuperclass()) {
                for (Method m : k.getDeclaredMethods()) {
                    if (m.getName().equals("zzf") && m.getParameterCount() == 0 && m.getReturnType() == byte[].class) {
                        m.setAccessible(true);
                        return (byte[]) m.invoke(cert);
                    }
                }
            }
            // Reached only when no class in the chain has such a method; the catch below turns
            // this into IllegalStateException.
            throw new NoSuchMethodException("zzf");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("play-services-basement's certificate list is not where 18.1.0 keeps it", e);
        }
    }
}
