/*
 * Hosts a single-screen companion activity that checks a phone's SIM, IMS and root state and runs
 * confirmed root shell operations on it. The UI is built in code, and labels switch between
 * English and Chinese. Every slow step (a status check, a root operation or a reboot) runs in
 * order on one background worker thread, then posts its results back to the UI thread. The busy
 * flag and setBusy disable the action buttons while a job runs. Root operations first check the
 * device identity and su access, then stage hash-checked assets, build a shell script in
 * VolteManagerLogic and run it through su.
 */
package org.brirotix.voltemanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Native Stage 6A + ImsService v2.3 companion activity.
 *
 * <p>Opening it only runs the automatic status inspection, while modem/persistence mutations
 * run only after an explicit confirmation.</p>
 */
public final class MainActivity extends Activity {

    /**
     * Fixed palette for the code-built UI; the accent and danger colours also show result state on
     * the status badge.
     */
    private static final int COLOR_CANVAS = Color.parseColor("#F4F5F0");
    private static final int COLOR_SURFACE = Color.parseColor("#FCFCF8");
    private static final int COLOR_TEXT = Color.parseColor("#202923");
    private static final int COLOR_MUTED = Color.parseColor("#657068");
    private static final int COLOR_LINE = Color.parseColor("#D7DDD4");
    private static final int COLOR_ACCENT = Color.parseColor("#2E654D");
    private static final int COLOR_DANGER = Color.parseColor("#984B3E");

    /**
     * A single thread means a status check, a root script and a reboot command can never overlap,
     * because each waits for the one before it to finish.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    private TextView titleView;
    private TextView subtitleView;
    private TextView statusBadgeView;
    private TextView statusDetailsView;
    private TextView logView;
    private Button refreshButton;
    private Button deployButton;
    private Button upgradeButton;
    private Button rollbackButton;
    private Button copyButton;
    private Button langButton;
    /**
     * Set from the system locale in onCreate and flipped by the language button; every
     * user-visible string and dialog reads it at the time it is built.
     */
    private boolean englishMode = false;
    /**
     * Only read and written on the UI thread; worker tasks clear it through setBusy inside
     * runOnUiThread.
     */
    private boolean busy = false;
    /**
     * Holds the most recent redacted text shown in the log panel, so the copy button works without
     * a new check; it starts empty, so copying before the first check finishes does nothing.
     */
    private String lastSanitizedReport = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // English unless the system language is Chinese
        String sysLang = Locale.getDefault().getLanguage();
        // Any language code starting with "zh" (for example "zh" from a zh-CN or zh-TW locale)
        // selects Chinese; every other language selects English.
        englishMode = !sysLang.toLowerCase(Locale.ROOT).startsWith("zh");
        // The views must exist before refreshLabels sets their text and before runCheckStatus
        // writes the badge, so this order is required.
        buildSquareUi();
        refreshLabels();
        runCheckStatus();
    }

    @Override
    protected void onDestroy() {
        // shutdownNow interrupts the running job and drops queued jobs, so a check queued when the
        // activity dies never starts.
        worker.shutdownNow();
        super.onDestroy();
    }

    private int dp(int value) {
        // Converts density-independent pixels to whole device pixels; on a screen with density
        // 2.0, dp(18) returns 36.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics()));
    }

    /**
     * Builds a filled, rounded rectangle with a 1dp border; each caller gets a new drawable, so no
     * two views share one background.
     */
    private GradientDrawable roundedBox(int color, int strokeColor, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radiusDp));
        drawable.setStroke(dp(1), strokeColor);
        return drawable;
    }

    /**
     * primary takes priority over danger: a button created with both flags set gets the accent
     * style.
     */
    private Button createActionButton(String text, boolean primary, boolean danger) {
        Button button = new Button(this);
        button.setAllCaps(false);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        button.setPadding(dp(16), dp(12), dp(16), dp(12));
        if (primary) {
            button.setTextColor(Color.WHITE);
            button.setBackground(roundedBox(COLOR_ACCENT, COLOR_ACCENT, 4));
        } else if (danger) {
            button.setTextColor(COLOR_DANGER);
            button.setBackground(roundedBox(COLOR_SURFACE, COLOR_DANGER, 4));
        } else {
            button.setTextColor(COLOR_TEXT);
            button.setBackground(roundedBox(COLOR_SURFACE, COLOR_LINE, 4));
        }
        // Full-width buttons with a 10dp bottom margin, so they stack vertically in the root
        // column.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = dp(10);
        button.setLayoutParams(params);
        button.setText(text);
        return button;
    }

    /**
     * The whole screen sits inside a ScrollView, so the long log panel at the bottom can scroll on
     * small displays.
     */
    private void buildSquareUi() {
        ScrollView scrollView = new ScrollView(this);
        scrollView.setBackgroundColor(COLOR_CANVAS);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(18), dp(18), dp(18), dp(18));

        // Header Row (Title + Lang Button)
        LinearLayout headerRow = new LinearLayout(this);
        headerRow.setOrientation(LinearLayout.HORIZONTAL);
        headerRow.setGravity(Gravity.CENTER_VERTICAL);

        LinearLayout headerTextCol = new LinearLayout(this);
        headerTextCol.setOrientation(LinearLayout.VERTICAL);
        // Width 0 with weight 1 lets the title column take all the horizontal space left over
        // after the language button.
        headerTextCol.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        titleView = new TextView(this);
        titleView.setTextColor(COLOR_TEXT);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        headerTextCol.addView(titleView);

        subtitleView = new TextView(this);
        subtitleView.setTextColor(COLOR_MUTED);
        subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        headerTextCol.addView(subtitleView);

        langButton = new Button(this);
        langButton.setAllCaps(false);
        langButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        langButton.setTextColor(COLOR_ACCENT);
        langButton.setBackground(roundedBox(COLOR_SURFACE, COLOR_LINE, 4));
        langButton.setPadding(dp(12), dp(6), dp(12), dp(6));
        // refreshLabels only renames buttons and titles; the status headline comes from the last
        // snapshot, so a new check is started to show it in the other language. If a job is
        // already running, runCheckStatus returns at once and the old-language headline stays.
        langButton.setOnClickListener(v -> {
            englishMode = !englishMode;
            refreshLabels();
            runCheckStatus();
        });

        headerRow.addView(headerTextCol);
        headerRow.addView(langButton);
        root.addView(headerRow);

        // Status Card
        LinearLayout statusCard = new LinearLayout(this);
        statusCard.setOrientation(LinearLayout.VERTICAL);
        statusCard.setBackground(roundedBox(COLOR_SURFACE, COLOR_LINE, 6));
        statusCard.setPadding(dp(16), dp(14), dp(16), dp(14));
        LinearLayout.LayoutParams statusCardParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        statusCardParams.topMargin = dp(14);
        statusCardParams.bottomMargin = dp(14);
        statusCard.setLayoutParams(statusCardParams);

        statusBadgeView = new TextView(this);
        statusBadgeView.setTextColor(COLOR_ACCENT);
        statusBadgeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        statusBadgeView.setTypeface(Typeface.DEFAULT_BOLD);
        statusCard.addView(statusBadgeView);

        statusDetailsView = new TextView(this);
        statusDetailsView.setTextColor(COLOR_TEXT);
        statusDetailsView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        statusDetailsView.setTypeface(Typeface.MONOSPACE);
        LinearLayout.LayoutParams detailsParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        detailsParams.topMargin = dp(8);
        statusDetailsView.setLayoutParams(detailsParams);
        statusCard.addView(statusDetailsView);
        root.addView(statusCard);

        // Action Buttons
        refreshButton = createActionButton("", false, false);
        refreshButton.setOnClickListener(v -> runCheckStatus());
        root.addView(refreshButton);

        deployButton = createActionButton("", true, false);
        deployButton.setOnClickListener(v -> confirmAndRunDeploy());
        root.addView(deployButton);

        upgradeButton = createActionButton("", false, false);
        upgradeButton.setOnClickListener(v -> confirmAndRunUpgrade());
        root.addView(upgradeButton);

        rollbackButton = createActionButton("", false, true);
        rollbackButton.setOnClickListener(v -> confirmAndRunRollback());
        root.addView(rollbackButton);

        copyButton = createActionButton("", false, false);
        copyButton.setOnClickListener(v -> copyReportToClipboard());
        root.addView(copyButton);

        // Log Panel
        logView = new TextView(this);
        logView.setTextColor(COLOR_MUTED);
        logView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        logView.setTypeface(Typeface.MONOSPACE);
        logView.setBackground(roundedBox(COLOR_SURFACE, COLOR_LINE, 6));
        logView.setPadding(dp(14), dp(12), dp(14), dp(12));
        root.addView(logView);

        scrollView.addView(root);
        setContentView(scrollView);
    }

    /**
     * The title is the same in both languages; the status badge and details are not touched here
     * and only change on the next check.
     */
    private void refreshLabels() {
        if (englishMode) {
            titleView.setText("Passport Android 11 VoLTE");
            subtitleView.setText("OCTOLAB · Native Stage 6A + ImsService v2.3 Companion");
            langButton.setText("中文");

            refreshButton.setText("Check Live VoLTE & SIM Status");
            deployButton.setText("Backup EFS & Activate VoLTE (Requires Magisk Root)");
            upgradeButton.setText("Update ImsService Bridge APK Only (Zero EFS Write)");
            rollbackButton.setText("Restore Factory Modem EFS & Uninstall");
            copyButton.setText("Copy Redacted Diagnostic Report");
        } else {
            titleView.setText("Passport Android 11 VoLTE");
            subtitleView.setText("OCTOLAB · 原生基带 Stage 6A + ImsService v2.3 伴侣管理端");
            langButton.setText("English");

            refreshButton.setText("检查当前 SIM / 4G / VoLTE 状态");
            deployButton.setText("备份原值并一键激活 VoLTE（需手机本地 Magisk Root）");
            upgradeButton.setText("仅原位更新桥接服务 APK（零基带 EFS 写入）");
            rollbackButton.setText("一键恢复出厂基带配置并卸载桥接服务");
            copyButton.setText("复制脱敏诊断摘要");
        }
    }

    /**
     * The copy and language buttons are left enabled, so the user can still copy the previous
     * report or switch language while a job runs.
     */
    private void setBusy(boolean value) {
        busy = value;
        refreshButton.setEnabled(!value);
        deployButton.setEnabled(!value);
        upgradeButton.setEnabled(!value);
        rollbackButton.setEnabled(!value);
    }

    private void runCheckStatus() {
        // A second click during a check or a root job is ignored rather than queued.
        if (busy) return;
        setBusy(true);
        statusBadgeView.setText(englishMode ? "Checking device & IMS state..." : "正在读取设备与 IMS 状态…");
        worker.execute(() -> {
            // Collect base data
            String model = android.os.Build.MODEL;
            String device = android.os.Build.DEVICE;
            int sdk = android.os.Build.VERSION.SDK_INT;
            // An empty string comes back if getprop fails; parseStatusSummary receives it
            // unchanged.
            String simProp = readSystemProp("gsm.sim.operator.numeric");
            String netTypeProp = readSystemProp("gsm.network.type");

            boolean imsPackageFound = false;
            String imsVersion = null;
            try {
                // NameNotFoundException means the IMS bridge is not installed; imsPackageFound
                // stays false and imsVersion stays null.
                PackageInfo pi = getPackageManager().getPackageInfo(VolteManagerLogic.IMS_PKG, 0);
                imsPackageFound = true;
                imsVersion = pi.versionName;
            } catch (PackageManager.NameNotFoundException ignored) {
            }

            boolean suAvailable = checkSuAvailable();
            String imsDumpsys = "";
            String qmiProbeToken = "";
            String phoneDumpsys = "";

            if (imsPackageFound) {
                // Without su this one-line description is all the IMS input the parser gets; with
                // su, live dumpsys output is placed in front of it.
                imsDumpsys = "package=" + VolteManagerLogic.IMS_PKG + "\nversion=" + imsVersion;
            }

            if (suAvailable) {
                // Read runtime services
                imsDumpsys = execRoot("dumpsys activity service " + VolteManagerLogic.IMS_PKG + "/.PassportVolteImsService || true")
                        + "\n" + imsDumpsys;
                phoneDumpsys = execRoot("dumpsys activity service com.android.phone/.TelephonyDebugService | grep -E 'mImsRegistered=' | head -n 4 || true");
                try {
                    // The probe is staged from hash-checked assets, then copied to
                    // /data/local/tmp, made owner-only executable, run and removed. The rm -f runs
                    // whatever the probe's result, because it follows a semicolon.
                    File dir = stageVerifiedAssets();
                    qmiProbeToken = execRoot("cp '" + new File(dir, "libimsa_probe.so").getAbsolutePath()
                            + "' /data/local/tmp/pp_imsa_probe && chmod 0700 /data/local/tmp/pp_imsa_probe && "
                            + "/data/local/tmp/pp_imsa_probe; rm -f /data/local/tmp/pp_imsa_probe");
                } catch (Exception e) {
                    // Any staging or su failure here becomes a text token for the parser, so the
                    // rest of the check still runs.
                    qmiProbeToken = "probe_error=" + e.getMessage();
                }
            }

            // Parse snapshot using pure Logic
            VolteManagerLogic.StatusSnapshot snapshot = VolteManagerLogic.parseStatusSummary(
                    model, device, sdk, suAvailable, imsDumpsys, qmiProbeToken, phoneDumpsys, simProp, netTypeProp);

            // Formulate details string
            String details = "Model / Device : " + model + " (" + device + ", SDK " + sdk + ")\n"
                    + "SIM / Network  : " + snapshot.carrierSummary + "\n"
                    + "Local Root (su): " + (snapshot.suAvailable ? "YES (UID 0)" : "NO (Use PC ADB Root tool)") + "\n"
                    + "ImsService APK : " + (snapshot.imsServicePresent ? "Installed (" + snapshot.imsServiceVersion + ")" : "Not installed") + "\n"
                    + "rild_ims0 Link : " + (snapshot.suAvailable ? String.valueOf(snapshot.rilConnected) : "Requires su / PC") + "\n"
                    + "QMI_IMSA VoIP  : " + (snapshot.suAvailable ? String.valueOf(snapshot.qmiRegistered) : "Requires su / PC") + "\n"
                    + "Framework IMS  : " + (snapshot.suAvailable ? String.valueOf(snapshot.frameworkRegistered) : "Requires su / PC");

            // Only the text that went through redactSensitiveDigits is shown in the log and stored
            // for copying. QMI and Phone lines appear only when their command produced output.
            String fullLogs = VolteManagerLogic.redactSensitiveDigits(
                    "[Sanitized Diagnostic Log]\n" + details + "\n"
                    + (qmiProbeToken.isEmpty() ? "" : "QMI: " + qmiProbeToken.trim() + "\n")
                    + (phoneDumpsys.isEmpty() ? "" : "Phone: " + phoneDumpsys.trim() + "\n")
            );

            // All view updates and the busy reset happen on the UI thread; the worker thread only
            // builds strings.
            runOnUiThread(() -> {
                // The snapshot holds headlines in both languages, so the headline shown depends on
                // englishMode when this runs, not when the check started.
                statusBadgeView.setText(englishMode ? snapshot.headlineEn : snapshot.headlineZh);
                // The badge turns accent-coloured only when the snapshot reports VoLTE healthy;
                // otherwise it uses the normal text colour.
                statusBadgeView.setTextColor(snapshot.volteHealthy ? COLOR_ACCENT : COLOR_TEXT);
                statusDetailsView.setText(details);
                logView.setText(fullLogs);
                lastSanitizedReport = fullLogs;
                setBusy(false);
            });
        });
    }

    private void confirmAndRunDeploy() {
        // Checked when the dialog opens; nothing runs until the positive button calls
        // executeRootOperation.
        if (busy) return;
        String title = englishMode ? "Backup & Activate VoLTE" : "备份原值并激活 VoLTE";
        String msg = englishMode
                ? "This will:\n1. Verify SHA-256 of bundled Stage 6A payloads;\n2. Save original EFS backups locally;\n3. Provision Stage 6A modem EFS + EFS_SYNC;\n4. Install PassportVolteIms v2.3 & apply persistent CarrierConfig.\n\nA normal phone reboot is required afterwards. Proceed?"
                : "即将执行：\n1. 校验内置 Stage 6A 载荷 SHA-256；\n2. 备份本机基带原始 EFS 配置到本地安全目录；\n3. 写入 Stage 6A 基带配置并完成 EFS_SYNC；\n4. 安装 PassportVolteIms v2.3 并写入跨重启绑定。\n\n完成后需正常重启一次手机生效。确认继续？";
        // The negative button has a null listener, so cancelling only closes the dialog and
        // changes no state.
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(englishMode ? "Activate" : "确认激活", (dialog, which) -> executeRootOperation("deploy"))
                .setNegativeButton(englishMode ? "Cancel" : "取消", null)
                .show();
    }

    private void confirmAndRunUpgrade() {
        if (busy) return;
        new AlertDialog.Builder(this)
                .setTitle(englishMode ? "Update ImsService APK" : "更新桥接服务 APK")
                .setMessage(englishMode
                        ? "Updates PassportVolteIms.apk v2.3 in place without touching modem EFS."
                        : "仅原位更新 PassportVolteIms.apk v2.3，不写入任何基带 EFS 项。")
                .setPositiveButton(englishMode ? "Update" : "确认更新", (dialog, which) -> executeRootOperation("upgrade"))
                .setNegativeButton(englishMode ? "Cancel" : "取消", null)
                .show();
    }

    private void confirmAndRunRollback() {
        // The rollback dialog goes through the same guarded path as deploy, with the op name
        // "rollback".
        if (busy) return;
        new AlertDialog.Builder(this)
                .setTitle(englishMode ? "Restore Factory Modem EFS" : "恢复出厂基带并卸载")
                .setMessage(englishMode
                        ? "Clears CarrierConfig overrides, uninstalls PassportVolteIms, deletes all 52 Stage 6A EFS files, and restores IMS_enable=00 & voice_domain_pref=00."
                        : "将清除 CarrierConfig 持久覆盖、卸载 PassportVolteIms、删除全部 52 项新建 EFS 文件，并将 IMS_enable 与 voice_domain_pref 恢复为 00。")
                .setPositiveButton(englishMode ? "Restore" : "确认恢复", (dialog, which) -> executeRootOperation("rollback"))
                .setNegativeButton(englishMode ? "Cancel" : "取消", null)
                .show();
    }

    /**
     * Any op string other than "deploy" or "upgrade" builds the rollback script. Each check below
     * throws, so the catch block reports the failure and no script runs.
     */
    private void executeRootOperation(String op) {
        setBusy(true);
        statusBadgeView.setText(englishMode ? "Running guarded root operation..." : "正在执行受控 Root 操作，请勿断开电源…");
        worker.execute(() -> {
            try {
                // Initial security & identity check
                if (!VolteManagerLogic.verifyPassportIdentity(android.os.Build.MODEL, android.os.Build.DEVICE, android.os.Build.VERSION.SDK_INT)) {
                    throw new IllegalStateException("Unsupported hardware: " + android.os.Build.MODEL + " / " + android.os.Build.DEVICE);
                }
                if (!checkSuAvailable()) {
                    throw new IllegalStateException(englishMode 
                            ? "Local su (Magisk) is not available. Please connect USB and use the Windows/Desktop tool via ADB Root." 
                            : "当前手机没有本地 su (Magisk) 权限。若是纯净 LineageOS 18.1，请连电脑使用桌面一键激活器（走自带 ADB Root）。");
                }

                // Stage verified assets to local filesDir (SHA-256 verification inside stageVerifiedAssets)
                File stageDir = stageVerifiedAssets();
                String script;

                if ("deploy".equals(op)) {
                    // Gives a second-resolution stamp (eight date digits, a dash, six time
                    // digits), so each deploy writes its backup into a new folder under filesDir.
                    String timestamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
                    File backupDir = new File(getFilesDir(), "efs-backups/backup-" + timestamp);
                    backupDir.mkdirs();
                    script = VolteManagerLogic.buildRootDeployScript(stageDir.getAbsolutePath(), backupDir.getAbsolutePath());
                } else if ("upgrade".equals(op)) {
                    script = VolteManagerLogic.buildRootUpgradeApkScript(stageDir.getAbsolutePath());
                } else {
                    script = VolteManagerLogic.buildRootRollbackScript(stageDir.getAbsolutePath());
                }

                // execRoot throws when su exits non-zero, so the success branch below runs only
                // for a zero exit status.
                String stdout = execRoot(script);
                String safeOutput = VolteManagerLogic.redactSensitiveDigits(stdout);
                // Every successful op, including upgrade and rollback, ends with the reboot
                // prompt.
                runOnUiThread(() -> {
                    logView.setText(safeOutput);
                    lastSanitizedReport = safeOutput;
                    setBusy(false);
                    promptNormalReboot();
                });
            } catch (Exception e) {
                showStoppedSafely(e);
                runOnUiThread(() -> setBusy(false));
            }
        });
    }

    /**
     * Called on the worker thread when a root step fails. The exception message goes through
     * redaction too, because execRoot puts script output into its messages. lastSanitizedReport is
     * not updated here, so copying gives the previous report.
     */
    private void showStoppedSafely(Exception e) {
        String errMsg = VolteManagerLogic.redactSensitiveDigits("ERROR: " + e.getMessage());
        runOnUiThread(() -> {
            statusBadgeView.setText(englishMode ? "Operation stopped safely" : "操作已安全中止");
            statusBadgeView.setTextColor(COLOR_DANGER);
            logView.setText(errMsg);
        });
    }

    /**
     * Rebooting runs on the worker thread because execRoot blocks, and a failed reboot shows its
     * redacted error; choosing later refreshes the status instead.
     */
    private void promptNormalReboot() {
        new AlertDialog.Builder(this)
                .setTitle(englishMode ? "Completed — Reboot Required" : "已完成 — 请正常重启手机")
                .setMessage(englishMode
                        ? "Operation succeeded and EFS_SYNC completed. Reboot now to apply cleanly?"
                        : "操作与基带 EFS_SYNC 均已核验完成。是否现在正常重启手机使其生效？")
                .setPositiveButton(englishMode ? "Reboot Now" : "立即正常重启", (dialog, which) -> {
                    worker.execute(() -> {
                        try {
                            execRoot("svc power reboot");
                        } catch (Exception e) {
                            showStoppedSafely(e);
                        }
                    });
                })
                .setNegativeButton(englishMode ? "Reboot Later" : "稍后手动重启", (dialog, which) -> {
                    runCheckStatus();
                })
                .show();
    }

    private void copyReportToClipboard() {
        // Nothing is copied until a check or root operation has stored a report.
        if (lastSanitizedReport == null || lastSanitizedReport.isEmpty()) return;
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText("PassportVoLTE", lastSanitizedReport));
            Toast.makeText(this, englishMode ? "Redacted report copied" : "已复制脱敏诊断摘要", Toast.LENGTH_SHORT).show();
        }
    }

    // ─── Low-level staging & executing helpers ──────────────────────────────────────────

    private File stageVerifiedAssets() throws Exception {
        AssetManager assetManager = getAssets();
        // The manifest is a JSON object that maps each asset name to its expected SHA-256 hex;
        // getString throws if a name is missing, which stops staging.
        JSONObject manifest = new JSONObject(new String(readAssetBytes(assetManager, "payload-manifest.json"), StandardCharsets.UTF_8));
        File targetDir = new File(getFilesDir(), "staged-payloads");
        // An existing directory is reused; exists() is checked first because mkdirs returns false
        // for a directory that already exists.
        if (!targetDir.exists() && !targetDir.mkdirs()) {
            throw new IOException("Could not create staged-payloads directory");
        }
        String[] targets = new String[] {"pp_regconfig_provision_v6", "libimsa_probe.so", "PassportVolteIms.apk"};
        for (String name : targets) {
            String expected = manifest.getString(name);
            byte[] bytes = readAssetBytes(assetManager, name);
            String actual = VolteManagerLogic.sha256Hex(bytes);
            // Compared case-insensitively, so upper- and lower-case hex in the manifest both match
            // the computed digest.
            if (!expected.equalsIgnoreCase(actual)) {
                throw new SecurityException("Asset SHA-256 mismatch for " + name);
            }
            // Each file is written only after its own hash matches, and earlier files may already
            // be written when a later one fails. Files are overwritten on every staging.
            File out = new File(targetDir, name);
            try (FileOutputStream fos = new FileOutputStream(out)) {
                fos.write(bytes);
            }
            // Passing false as ownerOnly sets the permission for all users; everything except the
            // APK is also marked executable.
            out.setReadable(true, false);
            if (!name.endsWith(".apk")) {
                out.setExecutable(true, false);
            }
        }
        return targetDir;
    }

    private static byte[] readAssetBytes(AssetManager manager, String name) throws IOException {
        // Reads the whole asset into memory in 16 KiB chunks; the same bytes are hashed and then
        // written, so the file on disk is exactly the data that was checked.
        try (InputStream input = manager.open(name); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[16_384];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }

    private static String readSystemProp(String key) {
        try {
            // Runs getprop without root; stderr is merged into the value, and the result is
            // trimmed to drop the trailing newline.
            Process p = new ProcessBuilder("getprop", key).redirectErrorStream(true).start();
            byte[] out = readStream(p.getInputStream());
            p.waitFor();
            return new String(out, StandardCharsets.UTF_8).trim();
        } catch (Exception e) {
            // Any failure gives an empty string, so callers never get null.
            return "";
        }
    }

    private static boolean checkSuAvailable() {
        try {
            // Returns true only when su starts, exits with 0 and prints exactly "0" for the user
            // id; a refused grant or any exception gives false.
            Process p = new ProcessBuilder("su", "-c", "id -u").redirectErrorStream(true).start();
            String out = new String(readStream(p.getInputStream()), StandardCharsets.UTF_8).trim();
            int exit = p.waitFor();
            return exit == 0 && "0".equals(out);
        } catch (Exception ignored) {
            return false;
        }
    }

    private static String execRoot(String script) {
        try {
            // Runs an interactive su shell with stderr merged into stdout, so any output or error
            // text reaches the caller in one string.
            Process process = new ProcessBuilder("su").redirectErrorStream(true).start();
            // Closing the stream after writing "exit" sends end-of-input, so the shell ends even
            // if the script leaves it waiting.
            try (OutputStream os = process.getOutputStream()) {
                os.write(VolteManagerLogic.utf8Bytes(script + "\nexit\n"));
                os.flush();
            }
            // All output is read before waitFor, so a shell that prints a lot cannot block on a
            // full pipe while this thread waits for it to exit.
            String output = new String(readStream(process.getInputStream()), StandardCharsets.UTF_8);
            int exitCode = process.waitFor();
            // A non-zero exit status turns into an exception whose message includes the trimmed
            // output, which callers pass through redaction.
            if (exitCode != 0) {
                throw new IllegalStateException("su exited with code " + exitCode + ": " + output.trim());
            }
            return output;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("Root execution failed: " + e.getMessage(), e);
        }
    }

    /**
     * Reads until end of stream in 8 KiB chunks; it does not close the stream, which is left to
     * the process or the caller.
     */
    private static byte[] readStream(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8_192];
        int read;
        while ((read = input.read(buffer)) != -1) {
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }
}
