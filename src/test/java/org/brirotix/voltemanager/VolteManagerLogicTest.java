/*
 * Plain JUnit checks, without Robolectric, of the static rules in VolteManagerLogic: the device
 * identity check, the order in which a StatusSnapshot picks its headline, the parsing of the three
 * probe dumps into flags, carrier labels, digit redaction, and the quoting and validation of paths
 * placed into the root scripts.
 */
package org.brirotix.voltemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.brirotix.voltemanager.VolteManagerLogic.StatusSnapshot;
import org.junit.Test;

/** The rules the jobs rest on. */
public class VolteManagerLogicTest {

    @Test
    public void identityNeedsPassportWolverineOnSdk30() {
        // Model and device match regardless of case and surrounding spaces. SDK 29, a null model
        // or another device each fails.
        assertTrue(VolteManagerLogic.verifyPassportIdentity(" PASSPORT ", " WOLVERINE ", 30));
        assertFalse(VolteManagerLogic.verifyPassportIdentity("Passport", "wolverine", 29));
        assertFalse(VolteManagerLogic.verifyPassportIdentity(null, "wolverine", 30));
        assertFalse(VolteManagerLogic.verifyPassportIdentity("Passport", "oslo", 30));
    }

    @Test
    public void headlineFollowsBranchOrder() {
        // A false first argument selects the unsupported headline even when every other flag is
        // set. With the first argument true, a false second argument still leaves the snapshot
        // healthy.
        StatusSnapshot other = new StatusSnapshot(false, true, true, "2.3", true, true, true, null);
        assertFalse(other.volteHealthy);
        assertTrue(other.headlineEn.startsWith("Unsupported device"));
        StatusSnapshot healthyWithoutSu = new StatusSnapshot(true, false, true, "2.3", true, true, true, null);
        assertTrue(healthyWithoutSu.volteHealthy);
        assertTrue(healthyWithoutSu.headlineEn.startsWith("VoLTE active"));
        // When the snapshot is not healthy, the second and third flags choose among the bridge,
        // no-su and not-registered headlines. The last case checks the Chinese text of the
        // not-registered branch.
        assertTrue(new StatusSnapshot(true, false, true, null, false, false, false, null)
                .headlineEn.startsWith("Bridge APK installed (no local su"));
        assertTrue(new StatusSnapshot(true, false, false, null, false, false, false, null)
                .headlineEn.startsWith("No local su found"));
        assertTrue(new StatusSnapshot(true, true, true, null, true, true, false, null)
                .headlineZh.startsWith("尚未完成 VoLTE 注册"));
    }

    /**
     * Every input except the three dump texts is fixed.
     */
    private static StatusSnapshot parse(String ims, String qmi, String registry) {
        return VolteManagerLogic.parseStatusSummary("Passport", "wolverine", 30, true, ims, qmi, registry, "46001", "LTE");
    }

    @Test
    public void qmiNeedsWholeKeysWithConnectedRegisteredVoip() {
        // Keys must match whole, so ims_pdp_connected does not count. reg_status must be 2, and a
        // voip value too large for an int is rejected.
        assertTrue(parse(null, "pdp_connected=1 reg_status=2 voip=2", null).qmiRegistered);
        assertFalse(parse(null, "ims_pdp_connected=1 reg_status=2 voip=2", null).qmiRegistered);
        assertFalse(parse(null, "pdp_connected=1 reg_status=1 voip=2", null).qmiRegistered);
        assertFalse(parse(null, "pdp_connected=1 reg_status=2 voip=99999999999", null).qmiRegistered);
    }

    @Test
    public void imsDumpAndRegistryGiveBridgeAndFramework() {
        // The version is the text after version= up to the next space. A service dump alone does
        // not mean framework registration.
        StatusSnapshot s = parse("package=org.brirotix.volteims\nversion=2.3 x\nrilConnected=true", null, null);
        assertTrue(s.imsServicePresent && s.rilConnected);
        assertEquals("2.3", s.imsServiceVersion);
        assertFalse(s.frameworkRegistered);
        // Framework registration comes from publishedFrameworkReg=2 in the service dump or from
        // mImsRegistered=true in the registry dump. A V2 marker is not recognised as the service.
        assertTrue(parse("publishedFrameworkReg=2", null, null).frameworkRegistered);
        assertFalse(parse("publishedFrameworkReg=0", null, "mImsRegistered=false").frameworkRegistered);
        assertTrue(parse(null, null, "mImsRegistered=true").frameworkRegistered);
        assertFalse(parse("PASSPORT_VOLTE_IMS_V2", null, null).imsServicePresent);
    }

    @Test
    public void carrierLabels() {
        // Surrounding spaces in the code are trimmed. A blank or null network type becomes
        // UNKNOWN, an unlisted code is shown as PLMN, and a null code reads as no SIM.
        assertEquals("China Unicom (46001) · UNKNOWN", VolteManagerLogic.formatCarrierLabel("46009", " "));
        assertEquals("China Mobile (46007) · LTE", VolteManagerLogic.formatCarrierLabel(" 46007 ", "LTE"));
        assertEquals("China Telecom (46011) · LTE", VolteManagerLogic.formatCarrierLabel("46011", "LTE"));
        assertEquals("PLMN 310260 · LTE", VolteManagerLogic.formatCarrierLabel("310260", "LTE"));
        assertEquals("No SIM / Unknown · UNKNOWN", VolteManagerLogic.formatCarrierLabel(null, null));
    }

    @Test
    public void redactionCoversElevenToTwentyDigitRuns() {
        // Runs of 11 to 20 digits become <REDACTED_DIGITS>. A 10-digit run stays, a 21-digit run
        // stays whole, digits attached to letters stay, and null gives an empty string.
        assertEquals("a 1234567890 b <REDACTED_DIGITS> c <REDACTED_DIGITS>",
                VolteManagerLogic.redactSensitiveDigits("a 1234567890 b 12345678901 c 12345678901234567890"));
        assertEquals("123456789012345678901 ab12345678901",
                VolteManagerLogic.redactSensitiveDigits("123456789012345678901 ab12345678901"));
        assertEquals("", VolteManagerLogic.redactSensitiveDigits(null));
    }

    @Test
    public void scriptsQuotePathsAndRefuseUnsafeOnes() {
        // The directory is single-quoted in the script, so its space and $ reach cp literally.
        assertTrue(VolteManagerLogic.buildRootDeployScript("/a b/$x", "/u")
                .contains("cp '/a b/$x'/pp_regconfig_provision_v6 \"$TMP_PROV\"\n"));
        // A null or empty path, or one containing a quote, newline or carriage return, is refused
        // with IllegalArgumentException. The deploy script's second path is refused for a quote as
        // well.
        for (String bad : new String[] {null, "", "/a'b", "/a\nb", "/a\rb"}) {
            try {
                VolteManagerLogic.buildRootRollbackScript(bad);
                fail(bad);
            } catch (IllegalArgumentException expected) {
            }
        }
        try {
            VolteManagerLogic.buildRootDeployScript("/bin", "/u'");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
