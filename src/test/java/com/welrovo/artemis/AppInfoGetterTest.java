/*
 * Robolectric tests of the AppInfoGetter bridge methods, each called with the activity and a
 * string argument and answering a string. A fresh NativeActivity is built before each test. The
 * widevine.device.id system property, which the MediaDrm shadow reads, is cleared after each test
 * so one test's device id cannot reach the next.
 */
package com.welrovo.artemis;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NativeActivity;
import android.content.pm.PackageInfo;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.apache.commons.codec.binary.Hex;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class AppInfoGetterTest {

    private NativeActivity activity;

    @Before
    public void startApp() {
        activity = Robolectric.buildActivity(NativeActivity.class).setup().get();
    }

    @After
    public void clearDeviceId() {
        System.clearProperty("widevine.device.id");
    }

    @Test
    public void answersThePackageName() {
        assertEquals("jp.co.nordatra.olympiasmp", AppInfoGetter.getPackageName(activity, ""));
    }

    @Test
    public void answersAStringResourceByName() {
        assertEquals(activity.getString(jp.co.nordatra.olympiasmp.R.string.app_name),
                AppInfoGetter.getResourceString(activity, "app_name"));
    }

    @Test
    public void deviceIdIsTheSha256OfTheWidevineIdOrEmptyWithoutWidevine() throws Exception {
        // No device id property is set yet, so the DRM lookup fails and the method answers an
        // empty string.
        assertEquals("", AppInfoGetter.getDeviceUUID(activity, ""));

        System.setProperty("widevine.device.id", "device-0001");
        byte[] expected = MessageDigest.getInstance("SHA-256").digest("device-0001".getBytes(StandardCharsets.UTF_8));
        // The expected value is the lowercase hex of SHA-256 over the id's UTF-8 bytes, a
        // 64-character string.
        assertEquals(new String(Hex.encodeHex(expected)), AppInfoGetter.getDeviceUUID(activity, ""));
    }

    @Test
    public void rootCheckPassesOnlyWithoutTestKeysOrARootManager() {
        // The fresh test environment clears every root check, so the answer is 0.
        assertEquals("0", AppInfoGetter.isRootDevice(activity, ""));

        ShadowBuild.setTags("release-keys,test-keys");
        assertEquals("1", AppInfoGetter.isRootDevice(activity, ""));
        // The tags are reset so that the next assertion turns only on the installed manager
        // package.
        ShadowBuild.setTags("release-keys");

        PackageInfo manager = new PackageInfo();
        manager.packageName = "eu.chainfire.supersu";
        shadowOf(activity.getPackageManager()).installPackage(manager);
        assertEquals("1", AppInfoGetter.isRootDevice(activity, ""));
    }

    @Test
    public void ratingDialogAnswersTheTappedButton() {
        // The argument is split on commas into the message and the positive, neutral and negative
        // button labels, in that order, as the assertions below show.
        AppInfoGetter.openAppRatingCheckWin(activity, "Rate us?,Yes,Later,No");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Rate us?", shadowOf(dialog).getMessage().toString());
        assertEquals("Yes", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Later", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        assertEquals("No", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // The method answers -1 while no button has been tapped.
        assertEquals("-1", AppInfoGetter.getAppRatingCheckWinRet(activity, ""));

        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Idling the main looper runs the work the click queued, so the result is recorded before
        // it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1", AppInfoGetter.getAppRatingCheckWinRet(activity, ""));
    }
}
