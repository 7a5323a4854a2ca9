/*
 * Drives MainActivity under Robolectric by pressing its buttons, then checks the screen, the
 * clipboard, the app's files directory and the phone state directory named by PHONE. Each test
 * calls launch first. launch rebuilds that directory and waits for the first status check, so
 * every test begins from the same phone state. Views are found by their position in the list that
 * texts returns, so the index constants must follow the layout order. press clicks a button,
 * answers the confirmation, waits in settle for the background job and returns the newest dialog,
 * which is the reboot prompt after a job succeeds.
 */
package org.brirotix.voltemanager;

import static org.brirotix.voltemanager.StartApp.PHONE;
import static org.brirotix.voltemanager.StartApp.launch;
import static org.brirotix.voltemanager.StartApp.settle;
import static org.brirotix.voltemanager.StartApp.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

/** The jobs of the screen, started as a user starts them, on the stand-in phone of stubs/. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Indexes into the list from texts, counted from 0. The title and subtitle take 0 and 1, so
     * the language button is 2 and the log, the last view, is 10. REFRESH must stay 5 because
     * settle checks whether index 5 is enabled.
     */
    private static final int LANG = 2, BADGE = 3, DETAILS = 4, REFRESH = 5, DEPLOY = 6, UPGRADE = 7,
            ROLLBACK = 8, COPY = 9, LOG = 10;
    /**
     * The badge shows this text whenever the phone state reports no registration: in the default
     * state, and after the reboot prompt is declined and the check runs again.
     */
    private static final String NOT_REGISTERED =
            "VoLTE not yet registered: tap 'Backup & Activate VoLTE' or reboot to recheck";

    /**
     * trim drops the trailing newline written by setPhone, so a file holding "01\n" compares equal
     * to "01".
     */
    private static String phone(String name) throws Exception {
        return new String(Files.readAllBytes(Paths.get(PHONE, name))).trim();
    }

    /**
     * Parent folders are created first so that nested names such as
     * dumpsys/com.android.phone/.TelephonyDebugService can be written. Files.write replaces an
     * existing file whole.
     */
    private static void setPhone(String name, String text) throws Exception {
        Files.createDirectories(Paths.get(PHONE, name).getParent());
        Files.write(Paths.get(PHONE, name), text.getBytes());
    }

    /**
     * Trimmed so that whitespace around a label does not affect equality.
     */
    private static String text(MainActivity activity, int index) {
        return texts(activity).get(index).getText().toString().trim();
    }

    /** Presses an action button and answers its dialog; returns the dialog that is open afterwards. */
    private static AlertDialog press(MainActivity activity, int button, int answer) throws Exception {
        texts(activity).get(button).performClick();
        // answer is a DialogInterface button constant. BUTTON_NEGATIVE declines, so no job starts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(answer).performClick();
        settle(activity);
        // If the job opened no new dialog, this is the confirmation that was just answered and is
        // already dismissed. rootOperationsStopSafely relies on this when it expects isShowing to
        // be false.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * A successful root job ends by offering a reboot. The prompt is recognised by the label of
     * its positive button.
     */
    private static void assertRebootPrompt(AlertDialog dialog) {
        assertTrue(dialog.isShowing());
        assertEquals("Reboot Now", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void startShowsEnglishScreenAndRunsTheCheck() throws Exception {
        MainActivity activity = launch();
        assertEquals("Check Live VoLTE & SIM Status", text(activity, REFRESH));
        assertEquals("中文", text(activity, LANG));
        assertEquals(NOT_REGISTERED, text(activity, BADGE));
        // The colour of the not-registered badge. The healthy and the stopped badges are checked
        // against other colours further down.
        assertEquals(Color.parseColor("#202923"), texts(activity).get(BADGE).getCurrentTextColor());
        assertTrue(text(activity, DETAILS).contains("SIM / Network  : China Unicom (46001) · LTE"));
        assertTrue(text(activity, DETAILS).contains("Local Root (su): YES (UID 0)"));
        // The log holds the raw probe output one source per line, so the QMI line is followed
        // directly by the framework line.
        assertTrue(text(activity, LOG).contains("QMI: pdp_connected=0 reg_status=0 voip=0\n"
                + "Phone: mImsRegistered=false"));
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void startInChineseSystemLanguage() throws Exception {
        // The zh-rCN qualifier alone sets the starting language, so the language button offers
        // English.
        MainActivity activity = launch();
        assertEquals("检查当前 SIM / 4G / VoLTE 状态", text(activity, REFRESH));
        assertEquals("English", text(activity, LANG));
        assertTrue(text(activity, BADGE).startsWith("尚未完成 VoLTE 注册"));
    }

    @Test
    public void statusCheckShowsARegisteredModemAsHealthy() throws Exception {
        MainActivity activity = launch();
        // All three sources are switched to registered before the refresh: QMI connected with
        // reg_status=2 and voip=2, the service dump with its marker line and rilConnected=true,
        // and the framework flag.
        setPhone("imsa", "pdp_connected=1\nreg_status=2\nvoip=2\n");
        setPhone("dumpsys/org.brirotix.volteims/.PassportVolteImsService",
                "PASSPORT_VOLTE_IMS_V1 version=2.3 rilConnected=true\n");
        setPhone("dumpsys/com.android.phone/.TelephonyDebugService", "mImsRegistered=true\n");
        texts(activity).get(REFRESH).performClick();
        settle(activity);
        assertEquals("VoLTE active & IMS registered (verify with native Dialer call + LTE)", text(activity, BADGE));
        assertEquals(Color.parseColor("#2E654D"), texts(activity).get(BADGE).getCurrentTextColor());
        assertTrue(text(activity, DETAILS).endsWith("ImsService APK : Installed (2.3)\n"
                + "rild_ims0 Link : true\nQMI_IMSA VoIP  : true\nFramework IMS  : true"));
    }

    @Test
    public void languageButtonFlipsLabelsAndChecksAgain() throws Exception {
        MainActivity activity = launch();
        // The first two checks run before settle. The labels change at once, and the badge shows
        // the in-progress text while the new check runs in the background.
        texts(activity).get(LANG).performClick();
        assertEquals("检查当前 SIM / 4G / VoLTE 状态", text(activity, REFRESH));
        assertEquals("正在读取设备与 IMS 状态…", text(activity, BADGE));
        settle(activity);
        assertTrue(text(activity, BADGE).startsWith("尚未完成 VoLTE 注册"));
    }

    @Test
    public void deployBacksUpProvisionsAndInstalls() throws Exception {
        MainActivity activity = launch();
        assertRebootPrompt(press(activity, DEPLOY, DialogInterface.BUTTON_POSITIVE));
        assertTrue(text(activity, LOG).contains("wrote IMS_enable=01\nSuccess\n"));
        assertTrue(text(activity, LOG).endsWith("DEPLOY_STAGE6A_AND_APK_OK"));
        // One deploy should leave exactly one backup folder. It keeps the EFS state as it was read
        // before the change, still IMS_enable=00, plus the provisioning output.
        File[] backups = new File(activity.getFilesDir(), "efs-backups").listFiles();
        assertEquals(1, backups.length);
        assertTrue(new String(Files.readAllBytes(new File(backups[0], "efs-inspect-before.txt").toPath()))
                .contains("IMS_enable=00"));
        assertTrue(new File(backups[0], "efs-provision-stage6a.txt").exists());
        // The deploy's effects on the phone: IMS_enable becomes 01, the bridge package is added at
        // the end of the package list, and an apply_override broadcast appears in the command log.
        assertEquals("01", phone("efs/IMS_enable"));
        assertTrue(phone("packages").endsWith("\norg.brirotix.volteims"));
        assertTrue(phone("log").contains("--es cmd apply_override"));
    }

    @Test
    public void upgradeInstallsTheApkAlone() throws Exception {
        MainActivity activity = launch();
        assertRebootPrompt(press(activity, UPGRADE, DialogInterface.BUTTON_POSITIVE));
        assertTrue(text(activity, LOG).endsWith("Success\nBroadcast completed: result=0\nUPGRADE_APK_OK"));
        assertTrue(phone("packages").endsWith("\norg.brirotix.volteims"));
        // Upgrade installs only the APK, so the EFS value stays 00.
        assertEquals("00", phone("efs/IMS_enable"));
    }

    @Test
    public void rollbackRestoresEfsAndUninstalls() throws Exception {
        MainActivity activity = launch();
        // The phone is first put in a deployed state so that rollback has something to undo: the
        // package is installed, both EFS values are set and the stage6a file exists.
        setPhone("packages", "org.brirotix.volteims\n");
        setPhone("efs/IMS_enable", "01\n");
        setPhone("efs/voice_domain_pref", "03\n");
        setPhone("efs/stage6a_ims_config", "01\n");
        assertRebootPrompt(press(activity, ROLLBACK, DialogInterface.BUTTON_POSITIVE));
        assertTrue(text(activity, LOG).endsWith("ROLLBACK_ALL_OK"));
        // Rollback empties the package list and writes 00 back to both values. It deletes the
        // stage6a file rather than resetting it.
        assertEquals("", phone("packages"));
        assertEquals("00", phone("efs/IMS_enable"));
        assertEquals("00", phone("efs/voice_domain_pref"));
        assertFalse(new File(PHONE, "efs/stage6a_ims_config").exists());
        assertTrue(phone("log").contains("--es cmd clear_override"));
    }

    @Test
    public void rebootPromptRebootsNowOrChecksAgain() throws Exception {
        MainActivity activity = launch();
        press(activity, UPGRADE, DialogInterface.BUTTON_POSITIVE).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The reboot runs off the UI thread, so the test polls the command log up to 500 times at
        // 20 ms intervals, about ten seconds, until its last entry is reboot.
        for (int i = 0; i < 500 && !phone("log").endsWith("reboot"); i++) Thread.sleep(20);
        assertTrue(phone("log").endsWith("reboot"));

        // This time the prompt is declined, so the status is checked again. The log must still
        // hold only the single reboot from the first round, which is why indexOf and lastIndexOf
        // must agree.
        press(activity, UPGRADE, DialogInterface.BUTTON_POSITIVE).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle(activity);
        assertEquals(NOT_REGISTERED, text(activity, BADGE));
        assertEquals(phone("log").indexOf("reboot"), phone("log").lastIndexOf("reboot"));
    }

    @Test
    public void copyPutsTheReportOnTheClipboard() throws Exception {
        MainActivity activity = launch();
        texts(activity).get(COPY).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard must hold exactly the log view's text, and a toast must confirm the copy.
        assertEquals(texts(activity).get(LOG).getText().toString(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Redacted report copied", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void copyBeforeAnyReportDoesNothing() throws Exception {
        StartApp.resetPhone();
        // Only create() runs, and the main looper is not idled before the copy, so the check has
        // not yet posted a report. The closing settle lets that worker finish.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        assertEquals("Checking device & IMS state...", text(activity, BADGE));
        texts(activity).get(COPY).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertFalse(clipboard.hasPrimaryClip());
        assertNull(ShadowToast.getTextOfLatestToast());
        settle(activity);
    }

    @Test
    public void cancelRunsNothing() throws Exception {
        MainActivity activity = launch();
        // Declining the confirmation must leave no backup folder, the EFS value unchanged, and no
        // command log at all.
        press(activity, DEPLOY, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(NOT_REGISTERED, text(activity, BADGE));
        assertFalse(new File(activity.getFilesDir(), "efs-backups").exists());
        assertEquals("00", phone("efs/IMS_enable"));
        assertFalse(new File(PHONE, "log").exists());
    }

    @Test
    public void rootOperationsStopSafely() throws Exception {
        MainActivity activity = launch();
        List<TextView> views = texts(activity);

        // Refusal is checked at three levels in turn. Here the app's own Build.DEVICE check
        // refuses before any root command runs, so the dialog press returns is the dismissed
        // confirmation.
        ShadowBuild.setDevice("other");
        assertFalse(press(activity, DEPLOY, DialogInterface.BUTTON_POSITIVE).isShowing());
        assertEquals("Operation stopped safely", text(activity, BADGE));
        assertEquals(Color.parseColor("#984B3E"), views.get(BADGE).getCurrentTextColor());
        assertEquals("ERROR: Unsupported hardware: Passport / other", text(activity, LOG));

        // Build says wolverine, but the phone's own property does not: the script's guard stops it.
        ShadowBuild.setDevice("wolverine");
        setPhone("build.prop", "ro.product.device=other\n");
        press(activity, DEPLOY, DialogInterface.BUTTON_POSITIVE);
        // The script's guard exits with code 21 before any logged command, so no command log is
        // created.
        assertEquals("ERROR: su exited with code 21: ERR_UNSUPPORTED_DEVICE:other", text(activity, LOG));
        assertFalse(new File(PHONE, "log").exists());

        // With root denied, the upgrade stops before installing anything, and the bridge package
        // stays absent.
        setPhone("root", "denied\n");
        press(activity, UPGRADE, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Operation stopped safely", text(activity, BADGE));
        assertTrue(text(activity, LOG).startsWith("ERROR: Local su (Magisk) is not available."));
        assertFalse(phone("packages").contains("volteims"));

        // su is still denied here. Installing the bridge package through the package manager
        // shadow switches the headline to the bridge-without-su wording, and the details mark
        // which link needs su.
        PackageInfo bridge = new PackageInfo();
        bridge.packageName = "org.brirotix.volteims";
        bridge.versionName = "2.3";
        shadowOf(activity.getPackageManager()).installPackage(bridge);
        views.get(REFRESH).performClick();
        settle(activity);
        assertEquals("Bridge APK installed (no local su; test a native call or check via PC)", text(activity, BADGE));
        assertTrue(text(activity, DETAILS).contains("Local Root (su): NO (Use PC ADB Root tool)\n"
                + "ImsService APK : Installed (2.3)\nrild_ims0 Link : Requires su / PC"));
    }
}
