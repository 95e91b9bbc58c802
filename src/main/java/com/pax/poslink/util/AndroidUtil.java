/*
 * Queries the Android PackageManager for installed packages, or for apps offering a service for an
 * intent action, and returns matching package names. lookForApps filters the list from
 * listInstalledPackageNames. lookForApp and lookForAppsWithAction query the manager directly. No
 * state is kept between calls, so each result reflects what is installed at that moment.
 */
package com.pax.poslink.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.List;

public class AndroidUtil {

    /**
     * 根据baseName列出所有相关的apk包（以 test 结尾的包除外）。
     *
     * @param baseName 包名前缀
     * @return 匹配的包名列表
     */
    public static List<String> lookForApps(Context context, String baseName) {
        List<String> packageNames = listInstalledPackageNames(context);

        List<String> ret = new ArrayList<>();

        for (String packName : packageNames) {
            // This prefix match is case-sensitive, unlike lookForApp, and an empty baseName
            // matches every package. For example, baseName "com.x" keeps "com.x.pay" but drops
            // "com.x.paytest".
            if (packName.startsWith(baseName)) {
                // endsWith is case-sensitive, so a name ending in "Test" is still kept.
                if (packName.endsWith("test")) {
                    continue;
                }

                ret.add(packName);
            }
        }
        return ret;
    }

    /**
     * 检查是否安装了指定包名的应用（忽略大小写）。
     *
     * @param packageName 包名
     */
    public static boolean lookForApp(Context context, String packageName) {
        PackageManager manager = context.getPackageManager();
        // Flags of 0 request only basic package info, which is enough because only packageName is
        // read.
        int flags = 0;
        List<PackageInfo> packageInfos = manager.getInstalledPackages(flags);

        for (int j = 0; j < packageInfos.size(); j++) {
            PackageInfo packageInfo = packageInfos.get(j);
            // Returns on the first case-insensitive match. A null packageName yields false,
            // because equalsIgnoreCase(null) returns false.
            if (packageInfo.packageName.equalsIgnoreCase(packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取设备上安装的所有应用的包名。
     */
    private static List<String> listInstalledPackageNames(Context context) {
        PackageManager manager = context.getPackageManager();
        int flags = 0;
        List<PackageInfo> packageInfos = manager.getInstalledPackages(flags);

        List<String> ret = new ArrayList<>();

        for (PackageInfo packageInfo : packageInfos) {
            ret.add(packageInfo.packageName);
        }
        return ret;
    }

    /**
     * 列出提供指定 action 服务的所有应用包名（不重复）。
     *
     * @param action 服务的 intent action
     * @return 匹配的包名列表
     */
    public static List<String> lookForAppsWithAction(Context context, String action) {
        // Services are resolved by action alone, and one app may expose several matching services.
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(new Intent(action), 0);
        List<String> ret = new ArrayList<>();
        for (ResolveInfo info : services) {
            // Entries with a null serviceInfo are skipped. The contains check drops repeated
            // packages and keeps them in first-seen order.
            if (info.serviceInfo != null && !ret.contains(info.serviceInfo.packageName)) {
                ret.add(info.serviceInfo.packageName);
            }
        }
        return ret;
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }
}
