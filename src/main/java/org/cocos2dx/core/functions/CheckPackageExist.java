/*
 * Reports whether the package manager knows a package name. Null or empty names return false
 * before any lookup is made.
 */
package org.cocos2dx.core.functions;

import android.content.Context;
import android.content.pm.PackageManager;

import org.cocos2dx.core.Cocos2dxActivityWrapper;

public class CheckPackageExist {
    public static boolean apply(String packageName){
        boolean isExist = false;
        Context ctx = Cocos2dxActivityWrapper.getContext();

        if(packageName == null || "".equals(packageName)){
            return false;
        }

        try {
            // GET_UNINSTALLED_PACKAGES also matches packages removed with their data kept. A
            // NameNotFoundException is the only sign of absence and maps to false.
            ctx.getPackageManager().getApplicationInfo(packageName,
                    PackageManager.GET_UNINSTALLED_PACKAGES);
            isExist = true;
        } catch (PackageManager.NameNotFoundException e) {
            isExist = false;
        }

        return isExist;
    }

}
