/*
 * Turns device properties and text dumps from the IMS bridge service, the QMI status and the
 * telephony registry into a StatusSnapshot with a headline in Chinese and one in English. It also
 * builds the root shell scripts that deploy, upgrade or roll back that bridge. parseStatusSummary
 * checks identity through verifyPassportIdentity, scans the dumps with the regex helpers and
 * labels the carrier through formatCarrierLabel. It then passes these flags to the StatusSnapshot
 * constructor, which derives volteHealthy and chooses the headline. The script builders all pass
 * their paths through quoteSh, share the same device guard and broadcast to IMS_PKG.
 */
package org.brirotix.voltemanager;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Pure helpers for VoLTEManager — status parsing, PII redaction, PLMN labels, Root shell scripts (no Android SDK deps).
 */
public final class VolteManagerLogic {

    public static final String EXPECTED_MODEL = "Passport";
    public static final String EXPECTED_DEVICE = "wolverine";
    public static final int EXPECTED_SDK = 30;
    public static final String IMS_PKG = "org.brirotix.volteims";

    /**
     * The \b on each side requires the digits to stand between non-word characters, so
     * "ab12345678901" is not matched, because the letters and digits are all word characters.
     */
    private static final Pattern PII_DIGITS = Pattern.compile("\\b\\d{11,20}\\b");

    private VolteManagerLogic() {}

    /**
     * The SDK is checked before the strings. A null model or device becomes empty and so fails the
     * check, while " WOLVERINE " passes because the value is trimmed and compared ignoring case.
     */
    public static boolean verifyPassportIdentity(String model, String device, int sdk) {
        if (sdk != EXPECTED_SDK) {
            return false;
        }
        String d = device == null ? "" : device.trim();
        String m = model == null ? "" : model.trim();
        return EXPECTED_DEVICE.equalsIgnoreCase(d) && EXPECTED_MODEL.equalsIgnoreCase(m);
    }

    /**
     * Each byte is masked with 0xff so a negative byte prints as two hex digits, for example
     * (byte)-1 gives "ff". The result is always 64 lowercase characters, and a missing SHA-256
     * provider becomes an IllegalStateException.
     */
    public static String sha256Hex(byte[] input) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] dig = md.digest(input);
            StringBuilder sb = new StringBuilder(dig.length * 2);
            for (byte b : dig) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }

    /** Replaces runs of 11 to 20 digits (IMSI/ICCID-style) with a placeholder. */
    public static String redactSensitiveDigits(String s) {
        // Returns an empty string, never null, for null or empty input.
        if (s == null || s.isEmpty()) {
            return "";
        }
        return PII_DIGITS.matcher(s).replaceAll("<REDACTED_DIGITS>");
    }

    /**
     * The PLMN is trimmed before matching, and a null or blank network type becomes UNKNOWN. For example,
     * ("46006", null) gives "China Unicom (46001) · UNKNOWN", while China Mobile and China Telecom
     * labels echo the actual code. Any other code, such as "310260", gives "PLMN 310260", and an
     * empty code gives "No SIM / Unknown".
     */
    public static String formatCarrierLabel(String plmn, String networkType) {
        String p = plmn == null ? "" : plmn.trim();
        String n = networkType == null ? "" : networkType.trim();
        if (n.isEmpty()) {
            n = "UNKNOWN";
        }
        String carrier;
        switch (p) {
            case "46001":
            case "46006":
            case "46009":
                carrier = "China Unicom (46001)";
                break;
            case "46000":
            case "46002":
            case "46004":
            case "46007":
            case "46008":
                carrier = "China Mobile (" + p + ")";
                break;
            case "46003":
            case "46005":
            case "46011":
                carrier = "China Telecom (" + p + ")";
                break;
            default:
                carrier = p.isEmpty() ? "No SIM / Unknown" : "PLMN " + p;
                break;
        }
        return carrier + " · " + n;
    }

    /**
     * Immutable result whose derived fields, volteHealthy and both headlines, are fixed once in
     * the constructor.
     */
    public static final class StatusSnapshot {
        public final boolean isPassportAndroid11;
        public final boolean suAvailable;
        public final boolean imsServicePresent;
        public final String imsServiceVersion;
        public final boolean rilConnected;
        public final boolean qmiRegistered;
        public final boolean frameworkRegistered;
        public final boolean volteHealthy;
        public final String carrierSummary;
        public final String headlineZh;
        public final String headlineEn;

        public StatusSnapshot(
                boolean isPassportAndroid11,
                boolean suAvailable,
                boolean imsServicePresent,
                String imsServiceVersion,
                boolean rilConnected,
                boolean qmiRegistered,
                boolean frameworkRegistered,
                String carrierSummary) {
            this.isPassportAndroid11 = isPassportAndroid11;
            this.suAvailable = suAvailable;
            this.imsServicePresent = imsServicePresent;
            // A null version is shown as an em dash rather than stored as null.
            this.imsServiceVersion = imsServiceVersion == null ? "—" : imsServiceVersion;
            this.rilConnected = rilConnected;
            this.qmiRegistered = qmiRegistered;
            this.frameworkRegistered = frameworkRegistered;
            // All five checks must hold; suAvailable does not count towards health and only
            // affects the headline.
            this.volteHealthy = isPassportAndroid11 && imsServicePresent && rilConnected && qmiRegistered && frameworkRegistered;
            this.carrierSummary = carrierSummary == null ? "UNKNOWN" : carrierSummary;
            // Branch order matters. An unsupported device always gets the device message, and a
            // healthy device never gets a su message. The "bridge installed but no su" case is
            // tested before the generic no-su case so that it is not hidden by it.
            if (!isPassportAndroid11) {
                this.headlineZh = "非目标设备：仅支持 BlackBerry Passport (wolverine / Android 11)";
                this.headlineEn = "Unsupported device: BlackBerry Passport (wolverine / Android 11) required";
            } else if (volteHealthy) {
                this.headlineZh = "VoLTE 已激活并注册就绪（请用系统拨号器实测通话与 4G 保持）";
                this.headlineEn = "VoLTE active & IMS registered (verify with native Dialer call + LTE)";
            } else if (imsServicePresent && !suAvailable) {
                this.headlineZh = "桥接服务已安装（当前无本地 su，深度基带状态请连电脑查看或直接拨号实测）";
                this.headlineEn = "Bridge APK installed (no local su; test a native call or check via PC)";
            } else if (!suAvailable) {
                this.headlineZh = "未检测到本地 Root (su)：请使用 Windows/电脑端工具通过 ADB Root 激活";
                this.headlineEn = "No local su found: use the Desktop tool via ADB Root to activate";
            } else {
                this.headlineZh = "尚未完成 VoLTE 注册：可点击下方「备份并激活 VoLTE」或重启后复查";
                this.headlineEn = "VoLTE not yet registered: tap 'Backup & Activate VoLTE' or reboot to recheck";
            }
        }
    }

    /**
     * Each null dump is treated as an empty string, so a missing dump only turns its checks false.
     */
    public static StatusSnapshot parseStatusSummary(
            String model,
            String device,
            int sdk,
            boolean suAvailable,
            String imsServiceDump,
            String qmiStatusDump,
            String registryDump,
            String plmn,
            String networkType) {
        boolean identityOk = verifyPassportIdentity(model, device, sdk);
        String ims = imsServiceDump == null ? "" : imsServiceDump;
        String qmiStatus = qmiStatusDump == null ? "" : qmiStatusDump;
        String registration = registryDump == null ? "" : registryDump;

        // Either marker in the IMS dump counts as presence.
        boolean imsPresent = ims.contains("PASSPORT_VOLTE_IMS_V1") || ims.contains("package=" + IMS_PKG);
        // Takes the first non-whitespace run after the first "version=" in the dump; null when
        // absent, which becomes an em dash.
        String version = extractValue(ims, "version=([^\\s]+)");
        boolean rilConnected = ims.contains("rilConnected=true");

        // The \b keeps keys such as "ims_pdp_connected" from matching, because the underscore
        // before "pdp" is a word character.
        Integer pdpConn = extractInt(qmiStatus, "\\bpdp_connected=(-?\\d+)");
        Integer regStat = extractInt(qmiStatus, "\\breg_status=(-?\\d+)");
        Integer voip = extractInt(qmiStatus, "\\bvoip=(-?\\d+)");
        // True only when pdp_connected is 1, reg_status is 2 and voip is 2. A missing or
        // unparseable key yields null and makes the result false.
        boolean qmi = pdpConn != null && pdpConn == 1 && regStat != null && regStat == 2 && voip != null && voip == 2;

        // Framework registration is accepted from the registry dump or from publishedFrameworkReg
        // values 1 or 2 in the IMS dump.
        boolean fw = registration.contains("mImsRegistered=true")
                || ims.contains("publishedFrameworkReg=1")
                || ims.contains("publishedFrameworkReg=2");

        String carrier = formatCarrierLabel(plmn, networkType);
        return new StatusSnapshot(
                identityOk,
                suAvailable,
                imsPresent,
                version,
                rilConnected,
                qmi,
                fw,
                carrier);
    }

    /**
     * Compiles the regex on every call and returns group 1 of the first match only, or null.
     */
    private static String extractValue(String haystack, String regex) {
        Matcher m = Pattern.compile(regex).matcher(haystack);
        if (m.find()) {
            return m.group(1);
        }
        return null;
    }

    private static Integer extractInt(String haystack, String regex) {
        String v = extractValue(haystack, regex);
        if (v == null) {
            return null;
        }
        try {
            // The regex allows only an optional minus and digits, so only an overflow such as
            // "99999999999" reaches the catch and returns null.
            return Integer.parseInt(v);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Throws IllegalArgumentException for null, empty, or any path containing a single quote or
     * line break. Otherwise it wraps the path in single quotes so spaces and $ reach the shell
     * literally.
     */
    private static String quoteSh(String p) {
        if (p == null || p.isEmpty() || p.contains("'") || p.contains("\n") || p.contains("\r")) {
            throw new IllegalArgumentException("Unsafe shell path: " + p);
        }
        return "'" + p + "'";
    }

    /**
     * set -e stops at the first failing command, and a device other than wolverine exits with 21.
     * The trap deletes both temp copies on every exit. The state is inspected before stage 6a
     * provisioning, whose output is saved and printed. The APK is installed only after
     * provisioning succeeds, and the final marker line prints only if every step passed.
     */
    public static String buildRootDeployScript(String binAbs, String shareUserAbs) {
        String b = quoteSh(binAbs);
        String u = quoteSh(shareUserAbs);
        return "set -e\n"
                + "DEV=$(getprop ro.product.device)\n"
                + "if [ \"$DEV\" != \"" + EXPECTED_DEVICE + "\" ]; then echo \"ERR_UNSUPPORTED_DEVICE:$DEV\"; exit 21; fi\n"
                + "TMP_PROV='/data/local/tmp/pp_regconfig_provision_v6'\n"
                + "TMP_APK='/data/local/tmp/PassportVolteIms.apk'\n"
                + "trap 'rm -f /data/local/tmp/pp_regconfig_provision_v6 /data/local/tmp/PassportVolteIms.apk' EXIT\n"
                + "mkdir -p " + u + "\n"
                + "cp " + b + "/pp_regconfig_provision_v6 \"$TMP_PROV\"\n"
                + "cp " + b + "/PassportVolteIms.apk \"$TMP_APK\"\n"
                + "chmod 0700 \"$TMP_PROV\"\n"
                + "chmod 0644 \"$TMP_APK\"\n"
                + "\"$TMP_PROV\" --inspect-state > " + u + "/efs-inspect-before.txt\n"
                + "\"$TMP_PROV\" --provision-stage6a > " + u + "/efs-provision-stage6a.txt\n"
                + "cat " + u + "/efs-provision-stage6a.txt\n"
                + "pm install -r \"$TMP_APK\"\n"
                + "am broadcast -n " + IMS_PKG + "/.VolteAdminReceiver -a " + IMS_PKG + ".ACTION_ADMIN --es cmd apply_override --include-stopped-packages\n"
                + "echo 'DEPLOY_STAGE6A_AND_APK_OK'\n";
    }

    /**
     * Uses the same guard and trap as the deploy script but reinstalls only the APK and reapplies
     * the override, with no provisioning step.
     */
    public static String buildRootUpgradeApkScript(String binAbs) {
        String b = quoteSh(binAbs);
        return "set -e\n"
                + "DEV=$(getprop ro.product.device)\n"
                + "if [ \"$DEV\" != \"" + EXPECTED_DEVICE + "\" ]; then echo \"ERR_UNSUPPORTED_DEVICE:$DEV\"; exit 21; fi\n"
                + "TMP_APK='/data/local/tmp/PassportVolteIms.apk'\n"
                + "trap 'rm -f /data/local/tmp/PassportVolteIms.apk' EXIT\n"
                + "cp " + b + "/PassportVolteIms.apk \"$TMP_APK\"\n"
                + "chmod 0644 \"$TMP_APK\"\n"
                + "pm install -r \"$TMP_APK\"\n"
                + "am broadcast -n " + IMS_PKG + "/.VolteAdminReceiver -a " + IMS_PKG + ".ACTION_ADMIN --es cmd apply_override --include-stopped-packages\n"
                + "echo 'UPGRADE_APK_OK'\n";
    }

    /**
     * The broadcast and the uninstall end in "|| true" so the rollback continues when the package
     * is absent. The one-second sleep lets the clear_override broadcast run before the uninstall.
     * --rollback-all still runs under set -e, so its failure suppresses ROLLBACK_ALL_OK.
     */
    public static String buildRootRollbackScript(String binAbs) {
        String b = quoteSh(binAbs);
        return "set -e\n"
                + "DEV=$(getprop ro.product.device)\n"
                + "if [ \"$DEV\" != \"" + EXPECTED_DEVICE + "\" ]; then echo \"ERR_UNSUPPORTED_DEVICE:$DEV\"; exit 21; fi\n"
                + "TMP_PROV='/data/local/tmp/pp_regconfig_provision_v6'\n"
                + "trap 'rm -f /data/local/tmp/pp_regconfig_provision_v6' EXIT\n"
                + "am broadcast -n " + IMS_PKG + "/.VolteAdminReceiver -a " + IMS_PKG + ".ACTION_ADMIN --es cmd clear_override --include-stopped-packages || true\n"
                + "sleep 1\n"
                + "pm uninstall " + IMS_PKG + " || true\n"
                + "cp " + b + "/pp_regconfig_provision_v6 \"$TMP_PROV\"\n"
                + "chmod 0700 \"$TMP_PROV\"\n"
                + "\"$TMP_PROV\" --rollback-all\n"
                + "echo 'ROLLBACK_ALL_OK'\n";
    }

    /**
     * Encodes with UTF-8 whatever the platform default is; a null argument throws
     * NullPointerException.
     */
    public static byte[] utf8Bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
