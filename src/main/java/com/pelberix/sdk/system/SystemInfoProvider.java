/*
 * Gathers a stable anonymous user id, the OS and device description, and the host app's package
 * name and version, all once at construction, and exposes them through read-only getters. The id
 * is read from the preferences passed in. On first use it is created and written back there, so
 * later instances given the same store return the same value. Nothing is refreshed after the
 * constructor returns.
 */
package com.pelberix.sdk.system;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.UUID;

import kotlin.collections.ArraysKt;

/**
 * Aggregates static system info.
 */
public final class SystemInfoProvider {
    public static final Companion Companion = new Companion(null);
    /**
     * Preference key under which the anonymous id is persisted; changing it makes every existing
     * install generate a new id.
     */
    private static final String USER_ID_KEY = "anonId";
    private final String anonId;
    private final PackageInfo packageInfo;
    private final SystemInfo systemInfo;

    /**
     * @param context Application context
     * @param prefs   Local prefs
     */
    public SystemInfoProvider(Context context, IPreferences prefs) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(prefs, "prefs");
        String string = prefs.getString(USER_ID_KEY);
        // Only a null result from the store leads to a new id, so a stored one survives across
        // runs.
        this.anonId = string == null ? generateAndSaveAnonId(prefs) : string;
        String release = Build.VERSION.RELEASE;
        Intrinsics.checkNotNullExpressionValue(release, "RELEASE");
        OSInfo oSInfo = new OSInfo(release, Build.VERSION.SDK_INT);
        String model = Build.MODEL;
        Intrinsics.checkNotNullExpressionValue(model, "MODEL");
        String brand = Build.BRAND;
        Intrinsics.checkNotNullExpressionValue(brand, "BRAND");
        String device = Build.DEVICE;
        Intrinsics.checkNotNullExpressionValue(device, "DEVICE");
        String[] abis = Build.SUPPORTED_ABIS;
        Intrinsics.checkNotNullExpressionValue(abis, "SUPPORTED_ABIS");
        // The ABI list is joined with ", " and limit -1, so none are cut off; for example two ABIs
        // give "arm64-v8a, armeabi-v7a".
        DeviceInfo deviceInfo = new DeviceInfo(model, brand, device, ArraysKt.joinToString(abis, ", ", "", "", -1, "...", null));
        this.systemInfo = new SystemInfo(oSInfo, deviceInfo);
        PackageManager packageManager = context.getPackageManager();
        // Without a PackageManager, both the package name and the version are left empty and
        // construction still completes.
        if (packageManager == null) {
            this.packageInfo = new PackageInfo("", "");
        } else {
            String packageName = context.getPackageName();
            String name = "";
            if (packageName == null) {
                packageName = "";
            }

            // getPackageInfo throws when the package can't be found; the package name is still
            // recorded, with an empty version.
            try {
                String versionName = packageManager.getPackageInfo(packageName, 0).versionName;
                if (versionName != null) {
                    name = versionName;
                }
            } catch (Exception exc) {
                // The version stays empty when the package can't be queried.
            }

            this.packageInfo = new PackageInfo(packageName, name);
        }
    }

    private final String generateAndSaveAnonId(IPreferences prefs) {
        String uuid = UUID.randomUUID().toString();
        Intrinsics.checkNotNullExpressionValue(uuid, "toString(...)");
        prefs.putString(USER_ID_KEY, uuid);
        return uuid;
    }

    public final String getAnonId() {
        return this.anonId;
    }

    public final PackageInfo getPackageInfo() {
        return this.packageInfo;
    }

    public final SystemInfo getSystemInfo() {
        return this.systemInfo;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
