/*
 * Answers questions about the running app's own manifest: whether a named receiver, activity or
 * service is declared and currently enabled, whether some declared receiver or service extends a
 * given class, and whether a permission is declared or requested. It can also switch a component
 * on at runtime and read the app's label. Every query first fetches PackageInfo for the app's own
 * package with the flags its question needs. A null result there makes the query answer false.
 * Component matches are then settled by isComponentEnabled, which weighs the runtime enabled
 * setting over the manifest's.
 */
package com.localytics.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

class ManifestUtil {
    /**
     * Returns true only if a receiver whose name equals receiverClassName, ignoring case, is
     * declared and is enabled.
     */
    static boolean isReceiverInManifest(
            @NonNull final Context appContext,
            @NonNull final String receiverClassName) {
        // GET_DISABLED_COMPONENTS keeps manifest-disabled components in the array, so a receiver
        // disabled in the manifest but enabled at runtime can still be found; the enabled decision
        // is left to isComponentEnabled.
        final PackageInfo packageInfo = getPackageInfo(appContext, PackageManager.GET_RECEIVERS | PackageManager.GET_DISABLED_COMPONENTS);
        return packageInfo != null && isClassInManifest(appContext, packageInfo.receivers, receiverClassName);
    }

    /**
     * Returns true if some declared receiver is a proper subclass of the named class and that
     * first such receiver is enabled.
     */
    static boolean isReceiverSubclassedInManifest(
            @NonNull final Context appContext,
            @NonNull final String receiverClassName) {
        final PackageInfo packageInfo = getPackageInfo(appContext, PackageManager.GET_RECEIVERS | PackageManager.GET_DISABLED_COMPONENTS);
        return packageInfo != null && isClassSubclassedInManifest(appContext, packageInfo.receivers, receiverClassName);
    }

    static boolean isActivityInManifest(
            @NonNull final Context appContext,
            @NonNull final String activityClassName) {
        final PackageInfo packageInfo = getPackageInfo(appContext, PackageManager.GET_ACTIVITIES | PackageManager.GET_DISABLED_COMPONENTS);
        return packageInfo != null && isClassInManifest(appContext, packageInfo.activities, activityClassName);
    }

    static boolean isServiceSubclassedInManifest(
            @NonNull final Context appContext,
            @NonNull final String serviceSuperClassName) {
        final PackageInfo packageInfo = getPackageInfo(appContext, PackageManager.GET_SERVICES | PackageManager.GET_DISABLED_COMPONENTS);
        return packageInfo != null && isClassSubclassedInManifest(appContext, packageInfo.services, serviceSuperClassName);
    }

    static boolean isServiceInManifest(
            @NonNull final Context appContext,
            @NonNull final String serviceClassName) {
        final PackageInfo packageInfo = getPackageInfo(appContext, PackageManager.GET_SERVICES | PackageManager.GET_DISABLED_COMPONENTS);
        return packageInfo != null && isClassInManifest(appContext, packageInfo.services, serviceClassName);
    }

    /**
     * Checks permissions the app itself defines (PackageInfo.permissions), not ones it asks for;
     * the name comparison ignores case.
     */
    static boolean isPermissionInManifest(@NonNull final Context appContext, @NonNull final String permission) {
        final PackageInfo packageInfo = getPackageInfo(appContext, PackageManager.GET_PERMISSIONS);
        if (packageInfo != null && packageInfo.permissions != null) {
            for (final PermissionInfo pi : packageInfo.permissions) {
                if (permission.equalsIgnoreCase(pi.name)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks the permissions the app asks for (PackageInfo.requestedPermissions) and matches names
     * ignoring case; with no requested permissions the array is null and the result is false.
     */
    static boolean isRequestedPermissionInManifest(
            @NonNull final Context appContext,
            @NonNull final String requestedPermission) {
        final PackageInfo packageInfo = getPackageInfo(appContext, PackageManager.GET_PERMISSIONS);
        if (packageInfo != null && packageInfo.requestedPermissions != null) {
            for (final String rp : packageInfo.requestedPermissions) {
                if (requestedPermission.equalsIgnoreCase(rp)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Forces the component for clazz into the enabled state at runtime, overriding the manifest;
     * any failure is logged and swallowed.
     */
    static void enableClassInManifest(@NonNull final Context context, final Class clazz) {
        try {
            final PackageManager pm = context.getPackageManager();
            final ComponentName component = new ComponentName(context, clazz);
            // DONT_KILL_APP asks the package manager not to stop the app's process when the
            // component state changes.
            pm.setComponentEnabledSetting(component, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        } catch (final Throwable t) {
            Localytics.Log.e("Failed to enable class in manifest", t);
        }
    }

    /**
     * Returns the label shown for the app, or an empty string if the lookup throws.
     */
    static CharSequence getAppName(@NonNull final Context context) {
        try {
            final ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
            return context.getPackageManager().getApplicationLabel(applicationInfo);
        } catch (final Throwable t) {
            Localytics.Log.w("Failed to get application name", t);
            return "";
        }
    }

    private static boolean isClassInManifest(
            @NonNull final Context context,
            @Nullable final ComponentInfo[] infoArray,
            @NonNull final String className) {
        if (infoArray != null) {
            // Only the first entry whose name matches counts: its enabled state is the answer, and
            // later entries with the same name are never looked at.
            for (final ComponentInfo si : infoArray) {
                if (className.equalsIgnoreCase(si.name)) {
                    return isComponentEnabled(context, si);
                }
            }
        }
        return false;
    }

    private static boolean isClassSubclassedInManifest(
            @NonNull final Context context,
            @Nullable final ComponentInfo[] infoArray,
            @NonNull final String superclassName) {
        try {
            // If the superclass itself cannot be loaded, the outer catch turns the whole query
            // into false.
            final Class superClass = Class.forName(superclassName);
            if (infoArray != null) {
                for (final ComponentInfo ci : infoArray) {
                    try {
                        final Class serviceClass = Class.forName(ci.name);
                        // isAssignableFrom is also true for the class itself, so the exact-name
                        // check keeps a declaration of the superclass from counting. For example,
                        // with superclass A declared along with B extends A, A is skipped and B's
                        // enabled state is returned.
                        if (superClass.isAssignableFrom(serviceClass) && !ci.name.equals(superclassName)) {
                            return isComponentEnabled(context, ci);
                        }
                    } catch (final ClassNotFoundException | NoClassDefFoundError e) {
                        // skip components whose class cannot be loaded
                    }
                }
            }
            return false;
        } catch (final ClassNotFoundException | NoClassDefFoundError e) {
            return false;
        }
    }

    /**
     * A runtime ENABLED or DISABLED setting decides on its own. Every other state, DEFAULT
     * included, falls back to ComponentInfo.isEnabled(), the state taken from the manifest.
     */
    private static boolean isComponentEnabled(@NonNull final Context context, @NonNull final ComponentInfo component) {
        final ComponentName componentName = new ComponentName(context, component.name);
        switch (context.getPackageManager().getComponentEnabledSetting(componentName)) {
            case PackageManager.COMPONENT_ENABLED_STATE_ENABLED:
                return true;
            case PackageManager.COMPONENT_ENABLED_STATE_DISABLED:
                return false;
            case PackageManager.COMPONENT_ENABLED_STATE_DEFAULT:
            case PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED:
            case PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER:
            default:
                return component.isEnabled();
        }
    }

    /**
     * Returns null instead of throwing when the lookup fails, which is why every caller checks for
     * null before reading the arrays.
     */
    @Nullable
    private static PackageInfo getPackageInfo(@NonNull final Context appContext, final int flags) {
        try {
            return appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), flags);
        } catch (final Throwable t) {
            Localytics.Log.w("Failed to retrieve package info.", t);
            return null;
        }
    }
}
