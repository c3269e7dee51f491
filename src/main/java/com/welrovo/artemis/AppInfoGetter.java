/*
 * Static helpers that return results as strings: the package name, a string resource looked up by
 * name, a hashed DRM device ID, a flag from RootChecker, and a three-button dialog. The dialog is
 * asynchronous: openAppRatingCheckWin shows it and returns at once, and the caller then polls
 * getAppRatingCheckWinRet until the button code replaces -1. Both methods share the static fields
 * below.
 */
package com.welrovo.artemis;

import android.app.AlertDialog;
import android.app.NativeActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.media.MediaDrm;
import android.os.Build;

import java.security.MessageDigest;
import java.util.UUID;

import org.apache.commons.codec.binary.Hex;

public class AppInfoGetter{

    public static String getPackageName(NativeActivity thisActivity, String argStr) {
        return thisActivity.getPackageName();
    }

    public static String getResourceString(Context aContext, String aKey) {
        Resources res = aContext.getResources();
        // getIdentifier returns 0 when no string resource has this name, and getString then throws
        // Resources.NotFoundException.
        int resourceID = res.getIdentifier(aKey, "string", aContext.getPackageName());
        return res.getString(resourceID);
    }

    public static String getDeviceUUID(NativeActivity thisActivity, String argStr) {
        UUID widevineUuid = new UUID(0xedef8ba979d64aceL, 0xa3c827dcd51d21edL);
        MediaDrm mediaDrm = null;
        byte[] widevineId = null;
        try {
            mediaDrm = new MediaDrm(widevineUuid);
            // The DRM property bytes are hashed with SHA-256 and hex-encoded, giving 64 lowercase
            // hex characters.
            widevineId = mediaDrm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID);
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(widevineId);
            byte[] hash = digest.digest();
            return new String(Hex.encodeHex(hash));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on success and on failure; API 28 and later use close, and older levels use
            // release.
            if (mediaDrm != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    mediaDrm.close();
                } else {
                    mediaDrm.release();
                }
            }
        }
        // Reached only after an exception, so callers get an empty string when the device ID is
        // unavailable.
        return "";
    }

    public static String isRootDevice(NativeActivity thisActivity, String argStr) {
        // Returns "0" when RootChecker.pass is true and "1" otherwise.
        return RootChecker.pass(thisActivity)?"0":"1";
    }
    /**
     * Holds -1 while no button has been tapped, then 0, 1 or 2 for the positive, neutral or
     * negative button.
     */
    private static int _appRatingRet = -1;
    private static AlertDialog.Builder _builder = null;
    public static String openAppRatingCheckWin(NativeActivity thisActivity, String argStr) {
        _appRatingRet = -1;
        // ダイアログメッセージとボタンラベルを区切り文字で分割
        String[] strs = argStr.split(",", 2);
        String message = strs[0];
        // For example, "Rate us?,Yes,Later,No" gives message "Rate us?" and labels Yes, Later and
        // No. The message cannot contain a comma, and fewer than three labels throw an
        // ArrayIndexOutOfBoundsException.
        String[] buttonLabels = strs[1].split(",");
        _builder = new AlertDialog.Builder(thisActivity);
        _builder.setMessage(message);
        // ボタンタップ時のイベント処理
        _builder.setPositiveButton(buttonLabels[0], new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                _appRatingRet = 0;
                _builder = null;
            }
        });
        _builder.setNeutralButton(buttonLabels[1], new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                _appRatingRet = 1;
                _builder = null;
            }
        });
        _builder.setNegativeButton(buttonLabels[2], new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                _appRatingRet = 2;
                _builder = null;
            }
        });

        // ダイアログをキャンセルできないようにする
        _builder.setCancelable(false);
        
        // ダイアログ表示
        final AlertDialog.Builder builder = _builder;
        // The dialog must be created on the UI thread. The local copy is used because a click
        // handler sets _builder to null.
        thisActivity.runOnUiThread(new Runnable(){
            @Override public void run(){
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        });
        return "";
    }

    public static String getAppRatingCheckWinRet(NativeActivity thisActivity, String argStr){
        return String.format("%d", _appRatingRet);
    }
}
