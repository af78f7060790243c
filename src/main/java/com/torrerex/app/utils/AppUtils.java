/*
 * Checks whether one fixed target package is installed, opens it if so, and otherwise offers a
 * dialog that sends the user to a download link. launchApp drives the flow: it calls
 * isAppInstalled, starts the package's launch intent or a fixed launcher component, and falls back
 * to showDownloadDialog when the package is missing or a start step throws. The only shared state
 * is the constant package name and download URL.
 */
package com.torrerex.app.utils;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import java.util.List;

public class AppUtils {
    private static final String TAG = "AppUtils";
    private static final String LIHUAXIONG_PACKAGE = "com.lihuaxiongxiongapp.app";
    private static final String LIHUAXIONG_DOWNLOAD_URL = "https://download.example/app";

    /**
     * Returns true as soon as either lookup finds the package; a failed direct lookup only logs
     * and moves on to the list scan, so false means both lookups missed or the scan threw.
     */
    public static boolean isAppInstalled(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            pm.getPackageInfo(LIHUAXIONG_PACKAGE, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, "PackageManager check failed: " + e.getMessage());
        }

        // Fall back to scanning the installed application list
        try {
            PackageManager pm = context.getPackageManager();
            // On Android 11 and later, both this list and the direct lookup only include packages
            // this app is allowed to query.
            List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
            for (ApplicationInfo packageInfo : packages) {
                if (LIHUAXIONG_PACKAGE.equals(packageInfo.packageName)) {
                    return true;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Installed apps check failed: " + e.getMessage());
        }

        return false;
    }

    public static void launchApp(Context context) {
        try {
            Log.d(TAG, "尝试启动梨花熊应用");

            if (isAppInstalled(context)) {
                Intent intent = context.getPackageManager().getLaunchIntentForPackage(LIHUAXIONG_PACKAGE);
                if (intent != null) {
                    // FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context, which
                    // would otherwise throw.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    context.startActivity(intent);
                    Log.d(TAG, "成功启动梨花熊应用");
                } else {
                    // No launch intent available: start the known launcher activity directly
                    Intent openIntent = new Intent();
                    // The component name is fixed; if the target has no such activity,
                    // startActivity throws and the catch below shows the download dialog instead.
                    openIntent.setComponent(new ComponentName(LIHUAXIONG_PACKAGE, "com.waquan.ui.LauncherActivity"));
                    openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    context.startActivity(openIntent);
                    Log.d(TAG, "成功启动梨花熊应用（方法2）");
                }
            } else {
                showDownloadDialog(context);
            }
        } catch (Exception e) {
            Log.e(TAG, "启动梨花熊应用失败: " + e.getMessage());
            showDownloadDialog(context);
        }
    }

    public static void showDownloadDialog(Context context) {
        // The dialog needs a context that can show windows, normally an Activity.
        new AlertDialog.Builder(context)
                .setTitle("提示")
                .setMessage("您尚未安装梨花熊应用，是否立即下载安装？")
                .setPositiveButton("下载", (dialog, which) -> {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(LIHUAXIONG_DOWNLOAD_URL));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    } catch (Exception e) {
                        Log.e(TAG, "打开下载链接失败: " + e.getMessage());
                        // Reached when no installed app can open the URL, for example when no
                        // browser handles it.
                        Toast.makeText(context, "打开下载链接失败，请稍后重试", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }
}
