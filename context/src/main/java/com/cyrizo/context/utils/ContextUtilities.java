package com.cyrizo.context.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;

import com.cyrizo.context.FlyingContextConstants;
import com.cyrizo.context.models.BasicData;
import com.cyrizo.context.models.ContextData;

import java.util.List;

public class ContextUtilities
{

    /**
     * Sends broadcast info about the status of the plugin via intent with Action extra.
     * The broadcast is sent twice: once with the general update action and once with the plugin ID as action.
     *
     * @param context     Mandatory parameter needed to get the application context
     * @param pluginID    Plugin ID that uniquely identifies the plugin in string format of the Action.
     * @param timeOccurred Epoch time in milliseconds when the update happened.
     *
     */
    public static void broadcastContextUpdate(Context context, ContextData data, String pluginID, long timeOccurred)
    {
        Intent intent = new Intent(FlyingContextConstants.BROADCAST_CONTEXT_UPDATE);
        intent.putExtra(FlyingContextConstants.BROADCAST_CONTEXT_UPDATE_EXTRA_PLUGIN, pluginID);
        intent.putExtra(FlyingContextConstants.BROADCAST_CONTEXT_UPDATE_EXTRA_TIME, timeOccurred);
        intent.putExtra(FlyingContextConstants.BROADCAST_CONTEXT_UPDATE_EXTRA_DATA, data);
        context.sendBroadcast(intent);
        // The same Intent is reused, so the second broadcast carries the same plugin, time and
        // data extras. Only the action changes, which lets a receiver listen for one plugin's ID
        // instead of the general update action.
        intent.setAction(pluginID);
        context.sendBroadcast(intent);
    }

    /**
     * Checks for permission against the runtime grant and the manifest in Android devices
     *
     * @param context     Mandatory parameter needed to get the application context
     * @param permission    This parameter is a String that carries the definition of the permission to be checked
     *
     * @return from API 23, whether the permission is granted at runtime; below, whether it is requested in the manifest
     *
     */
    public static boolean isPermissionGranted (@NonNull Context context, @NonNull String permission)
    {
        if(context == null || permission == null)
            return false;

        // Runtime permission checks only apply from API 23 upward, and their answer is final.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            int result = ContextCompat.checkSelfPermission(context, permission);
            return result == PackageManager.PERMISSION_GRANTED;
        }
        // Below API 23, permissions are granted at install, so being declared in the manifest is
        // what this method reports.
        return hasPermission(context, permission);
    }

    /**
     * Checks whether any service matches the given intent.
     */
    public static boolean isServiceDefined (@NonNull Context context, @NonNull Intent intent)
    {
        if(context == null || intent == null)
            return false;

        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> services = packageManager.queryIntentServices(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // MATCH_DEFAULT_ONLY limits the match to components accepting the default category. An
        // empty result means no matching service is declared.
        return services.size() > 0;
    }

    /**
     * Used for the purpose of getting JSON representation of passed plugins as a List
     *
     * @param plugins Passed as List to indicate all the plugins that are included to make up to whole query string to be used
     *                for the rule creation
     *
     * @return String representation of the JSON plugins.
     */
    public static String getContextData (@NonNull List<BasicData> plugins)
    {
        if(plugins == null)
            return "[]";

        // Builds a JSON array by joining each item's toString(), so every BasicData must render
        // itself as valid JSON. Two items "{a}" and "{b}" give "[{a},{b}]". An empty list gives
        // "[]".
        String contextDataToSend = "[";
        for (int i = 0; i < plugins.size(); i++)
        {
            contextDataToSend += plugins.get(i).toString();
            // A comma is added only between items, so there is never a trailing comma.
            if (i < plugins.size() - 1)
            {
                contextDataToSend += ",";
            }
        }
        contextDataToSend += "]";

        return contextDataToSend;
    }

    private static boolean hasPermission(Context context, String permission){
        try {
            PackageManager packageManager = context.getPackageManager();
            if(packageManager != null){
                // If this package name is unknown, getPackageInfo throws NameNotFoundException.
                // The catch below then reports false.
                PackageInfo mPackageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
                //check the permissions requested by this package
                if (mPackageInfo.requestedPermissions != null) {
                    for (String p : mPackageInfo.requestedPermissions) {
                        if (p.equals(permission)) {
                            //the permission is requested in the manifest
                            return true;
                        }
                    }
                }

            }
        } catch (Exception e) {
            //no permission

            return false;
        }

        return false;
    }
}
