/*
 * Robolectric tests that set up Main before each test so its receivers are registered, then send
 * broadcasts named com.evvonor.fotaagent.intent.<action> with string extras and run the main
 * looper until idle. They then check what the receivers left behind: files at fixed absolute
 * paths, reboot reasons from the shadow PowerManager, toasts, started services, system properties
 * and settings. Those files outlive a test on the host, so each test first deletes the ones it
 * asserts on. The later tests check rules shared across jobs: values stay single arguments,
 * senders without the permission are ignored, and edge cases of set_locale, check_b2b, suw_skip
 * and silent_ims_disable.
 */
package com.evvonor.fotaagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.os.SystemProperties;
import android.provider.Settings;

import com.android.internal.app.LocalePicker;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Jobs 2 to 15 of PROJECT.md, each sent to the application as adb would, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    /**
     * The tests expect one line here per command run, written as the command name followed by each
     * argument in square brackets, e.g. "setprop [sys.powerctl] [reboot,recovery]".
     */
    private static final String COMMANDS = "/data/local/tmp/commands.log";
    private static final String RECOVERY_COMMAND = "/cache/recovery/command";
    private static final String LOCALE_RESULT = "/sdcard/LocaleResult.txt";
    private static final String PROFILE = "/efs/umc/BulkEnrollmentProfile";
    /**
     * Written to ro.build.description where a test expects eng-build behaviour: suw_skip then
     * finishes the setup wizard, and check_emtoken writes "exist".
     */
    private static final String ENG_BUILD = "phone-eng 15 AP3A test-keys";
    /**
     * Shared start of the line both setldu jobs are expected to log; each test appends the "--es"
     * pairs its extras produce.
     */
    private static final String RETAIL_AGENT_START = "am [start] [-n] [com.samsung.rms.retailagent.global/"
            + "com.samsung.sea.rm.ui.IntentActivationActivity] [--es] [source] [com.evvonor.fdmagent]";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Application app;

    /**
     * setup() runs create, start and resume, so Main's receivers exist before any send. The
     * controller is not kept, so the activity is never destroyed within a test.
     */
    @Before
    public void launchMain() {
        app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(Main.class).setup();
    }

    /**
     * Sends as this application itself. By contrast, the other-package sender in
     * sendersWithoutThePermissionReachNoReceiver is expected to reach no receiver.
     */
    private void send(String action, String... extras) {
        sendFrom(app, action, extras);
    }

    private void sendFrom(Context sender, String action, String... extras) {
        Intent intent = new Intent("com.evvonor.fotaagent.intent." + action);
        // Extras are read as key, value pairs: ("LANG", "fr-fr") adds one extra. An odd count
        // throws ArrayIndexOutOfBoundsException on extras[i + 1].
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        sender.sendBroadcast(intent);
        // Runs the delivery and anything the receivers post, so the assertions that follow a send
        // see their effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> lines(String path) throws IOException {
        File file = new File(path);
        // A missing file gives an empty list instead of an exception, so "nothing was written" can
        // be asserted as an empty list.
        return file.exists() ? Files.readAllLines(file.toPath()) : Collections.emptyList();
    }

    private static void delete(String... paths) {
        for (String path : paths) {
            // File.delete only returns false for an absent path, so clearing outputs that were
            // never written is harmless.
            new File(path).delete();
        }
    }

    private static void writeProfile(String content) throws IOException {
        // Creates /efs/umc first; Files.write then replaces any earlier content, so the profile
        // size is exactly the length of content.
        new File(PROFILE).getParentFile().mkdirs();
        Files.write(new File(PROFILE).toPath(), content.getBytes());
    }

    private static List<String> hiddenMenuState() throws IOException {
        // Order is keystr, HiddenMenu, factorymode, matching the expected lists, e.g. OFF, ON, ON
        // after hidden_on_verizon. A missing or empty file throws IndexOutOfBoundsException from
        // get(0).
        return Arrays.asList(lines("/efs/FactoryApp/keystr").get(0), lines("/efs/carrier/HiddenMenu").get(0),
                lines("/efs/FactoryApp/factorymode").get(0));
    }

    private List<String> rebootReasons() {
        // Reasons passed to PowerManager.reboot, in call order; an empty list means no reboot was
        // asked for.
        return shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).getRebootReasons();
    }

    private void assertStartedService(String service, String... extras) {
        // getNextStartedService removes the intent it returns, so successive calls check services
        // in the order they were started. If no service is left it returns null, and getComponent
        // then throws.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals("com.sec.imslogger.services." + service, intent.getComponent().getClassName());
        for (int i = 0; i < extras.length; i += 2) {
            // String.valueOf lets an int extra 16 match "16"; a missing key compares as "null".
            assertEquals(extras[i + 1], String.valueOf(intent.getExtras().get(extras[i])));
        }
    }

    @Test
    public void checkSigningFlagsAnUnsignedPackageAndOnlyLogsAMissingOne() throws IOException {
        delete("/sdcard/deltaConsistencyFail");
        // A path that does not exist must neither create the failure marker nor show a toast.
        send("check_signing_of_delta", "CHECK_FILE", temp.getRoot() + "/missing.zip");
        assertFalse(new File("/sdcard/deltaConsistencyFail").exists());
        assertEquals(0, ShadowToast.shownToastCount());

        // Bytes that are not a signed package must fail verification, with SignatureException in
        // the toast and the marker created.
        File unsigned = temp.newFile("delta.zip");
        Files.write(unsigned.toPath(), "not a signed package".getBytes());
        send("check_signing_of_delta", "CHECK_FILE", unsigned.getPath());
        assertTrue(new File("/sdcard/deltaConsistencyFail").exists());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("SignatureException"));
    }

    @Test
    public void cpFileMovesThePackageWritesTheRecoveryFilesAndReboots() throws IOException {
        delete(RECOVERY_COMMAND, "/cache/recovery/uncrypt_file", "/cache/fota/fota.status");
        File update = temp.newFile("update.zip");
        File destination = new File(temp.getRoot(), "fota");

        // CP_FILE names the package and CP_LOC the folder it is moved into under the same name.
        send("CP_FILE", "CP_FILE", update.getPath(), "CP_LOC", destination.getPath());

        File moved = new File(destination, "update.zip");
        assertTrue(moved.exists());
        assertFalse(update.exists());
        // These expected lines do not change with CP_LOC; only uncrypt_file must hold the
        // canonical path of the moved file.
        assertEquals(Arrays.asList("--update_package=@/cache/recovery/block.map",
                "--update_org_package=/data/fota/update.zip", "--carry_out=open_fota",
                "--locale=" + Locale.getDefault()), lines(RECOVERY_COMMAND));
        assertEquals(Arrays.asList(moved.getCanonicalPath()), lines("/cache/recovery/uncrypt_file"));
        assertEquals(Arrays.asList("FOTA"), lines("/cache/fota/fota.status"));
        assertEquals(Arrays.asList("recovery-update"), rebootReasons());
    }

    @Test
    public void recoveryRebootRebootsIntoRecoveryUpdate() {
        send("recovery_reboot");
        assertEquals(Arrays.asList("recovery-update"), rebootReasons());
    }

    @Test
    public void hiddenMenuIsTurnedOnAndOff() throws IOException {
        delete("/efs/FactoryApp/keystr", "/efs/carrier/HiddenMenu", "/efs/FactoryApp/factorymode");
        send("hidden_on_verizon");
        assertEquals(Arrays.asList("OFF", "ON", "ON"), hiddenMenuState());
        assertEquals("Turn On the Hidden Mode", ShadowToast.getTextOfLatestToast());

        send("hidden_off_verizon");
        assertEquals(Arrays.asList("ON", "OFF", "OFF"), hiddenMenuState());
        assertEquals("Turn Off the Hidden Mode", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setLocaleChangesTheSystemLocale() throws IOException {
        delete(LOCALE_RESULT);
        // Lower-case "fr-fr" is expected to come out as the tag fr-FR, i.e. Locale.FRANCE.
        send("set_locale", "LANG", "fr-fr");
        assertEquals(Locale.FRANCE, LocalePicker.getLocales().get(0));
        assertEquals(Arrays.asList("Successfully change locale: fr-FR"), lines(LOCALE_RESULT));
        assertEquals("Successfully change locale: fr-FR", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void multiCommandFailsWithoutTheKernelParameter() {
        delete("/sdcard/multiCommandFail");
        // Nothing in this environment supplies the kernel parameter, so the job is expected to
        // leave the marker and not reboot.
        send("set_multicmd");
        assertTrue(new File("/sdcard/multiCommandFail").exists());
        assertTrue(rebootReasons().isEmpty());
    }

    @Test
    public void factoryResetWritesTheWipeCommandAndRebootsToRecovery() throws IOException {
        delete(RECOVERY_COMMAND, COMMANDS);
        // The LANG value is passed through unchanged, underscore included, into --locale.
        send("factory_reset", "LANG", "de_DE");
        assertEquals(Arrays.asList("--wipe_data", "--reason=FactoryResetByFDM", "--locale=de_DE"), lines(RECOVERY_COMMAND));
        assertEquals("Start Factory Reset", ShadowToast.getTextOfLatestToast());
        // Here the reboot is expected only as a logged setprop command, not through PowerManager.
        assertEquals(Arrays.asList("setprop [sys.powerctl] [reboot,recovery]"), lines(COMMANDS));
    }

    @Test
    public void silentImsEnableStartsTheLoggerAndTheSilentLog() {
        send("silent_ims_enable");
        // The order matters: the events service must start before ExternalCommandService.
        assertStartedService("IntentServiceForEvents", "DebugInfoType", "16", "action_type", "0");
        assertStartedService("ExternalCommandService", "modem_profile", "default", "action", "2");
    }

    @Test
    public void checkB2bFailsWithTheProfileSize() throws IOException {
        // Five bytes of profile, so the expected state is "fail|5".
        writeProfile("12345");
        send("check_b2b");
        assertEquals("fail|5", SystemProperties.get("sys.fota_agent.b2bstate"));
        // Without an OPTION extra, the process must not be killed.
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void setLduByChannelStartsTheRetailAgent() throws IOException {
        delete(COMMANDS);
        // Each key is expected as a lower-case "--es" name, with SUBCHANNEL becoming sub_channel.
        // "Open Market" stays one bracketed argument despite its space.
        send("setldu_bychannel", "PASSWORD", "pw", "REGION", "EU", "SUBSIDIARY", "SEUK", "CHANNEL", "Open Market",
                "SUBCHANNEL", "Web");
        assertEquals(Arrays.asList(RETAIL_AGENT_START + " [--es] [password] [pw] [--es] [region] [EU]"
                + " [--es] [subsidiary] [SEUK] [--es] [channel] [Open Market] [--es] [sub_channel] [Web]"), lines(COMMANDS));
    }

    @Test
    public void checkNetworkReportsTheConnection() {
        delete("/sdcard/NetworkConnected", "/sdcard/NetworkDisconnected");
        send("check_network");
        assertTrue(new File("/sdcard/NetworkConnected").exists());
        assertFalse(new File("/sdcard/NetworkDisconnected").exists());
    }

    @Test
    public void suwSkipOnAnEngBuildFinishesTheSetupWizard() throws Exception {
        delete(COMMANDS);
        // Eng build plus an unprovisioned device: the state in which suw_skip is expected to
        // finish the wizard.
        SystemProperties.set("ro.build.description", ENG_BUILD);
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 0);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.USER_SETUP_COMPLETE, 0);

        // LANG "UK" is expected to select Locale.UK.
        send("suw_skip", "LANG", "UK");

        assertEquals(Locale.UK, LocalePicker.getLocales().get(0));
        assertEquals(1, Settings.Global.getInt(app.getContentResolver(), Settings.Global.DEVICE_PROVISIONED));
        assertEquals(1, Settings.Secure.getInt(app.getContentResolver(), Settings.Secure.USER_SETUP_COMPLETE));
        for (String terms : new String[] {"samsung_eula_agree", "samsung_pp_agree", "samsung_errorlog_agree"}) {
            assertEquals(1, Settings.System.getInt(app.getContentResolver(), terms));
        }
        assertEquals("FINISH", SystemProperties.get("persist.sys.setupwizard"));
        // The force-stop of this package is expected last, after both setup wizards are disabled.
        assertEquals(Arrays.asList("pm [disable] [com.sec.android.app.SecSetupWizard]",
                "pm [disable] [com.google.android.setupwizard]", "am [force-stop] [com.evvonor.fotaagent]"), lines(COMMANDS));
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void checkEmTokenReportsNoTokenOnAUserBuild() throws IOException {
        delete("/sdcard/emtokenCheckResult.txt");
        // ro.build.description is left unset here and EngineeringModeManager.getStatus always
        // returns 0, so "not exist" is expected.
        send("check_emtoken");
        assertEquals(Arrays.asList("not exist"), lines("/sdcard/emtokenCheckResult.txt"));
    }

    @Test
    public void fileCopierCopiesAFolderTree() throws IOException {
        File source = temp.newFolder("source");
        new File(source, "sub").mkdir();
        Files.write(new File(source, "a.txt").toPath(), "first".getBytes());
        Files.write(new File(source, "sub/b.txt").toPath(), "second".getBytes());
        File destination = temp.newFolder("destination");

        // Copies recursively, so sub/b.txt must appear under destination/sub.
        new FileCopier().copyDir(source, destination);

        assertEquals(Arrays.asList("first"), lines(destination + "/a.txt"));
        assertEquals(Arrays.asList("second"), lines(destination + "/sub/b.txt"));
    }

    // The rules the jobs rest on.

    @Test
    public void valuesStayOneArgument() throws IOException {
        // A quote, a semicolon or a shell command inside a value must stay inside one bracketed
        // argument and never run. Likewise, set_locale must report the whole upper-cased LANG as
        // an unknown locale.
        delete(COMMANDS, LOCALE_RESULT, RECOVERY_COMMAND);
        send("setldu_bystore", "PASSWORD", "p'w; setprop x y", "REGION", "EU", "SUBSIDIARY", "SEUK", "STORECODE", "42");
        send("set_locale", "LANG", "fr-f'r;setprop x y");
        assertEquals(Arrays.asList(RETAIL_AGENT_START + " [--es] [password] [p'w; setprop x y] [--es] [region] [EU]"
                + " [--es] [subsidiary] [SEUK] [--es] [store_code] [42]"), lines(COMMANDS));
        assertEquals(Arrays.asList("No such locale: fr-F'R;SETPROP X Y"), lines(LOCALE_RESULT));

        // The newline is expected to be dropped, so --wipe_cache stays part of the --locale line
        // and the command file keeps exactly three lines.
        send("factory_reset", "LANG", "en_US\n--wipe_cache");
        assertEquals(Arrays.asList("--wipe_data", "--reason=FactoryResetByFDM", "--locale=en_US--wipe_cache"),
                lines(RECOVERY_COMMAND));
    }

    @Test
    public void sendersWithoutThePermissionReachNoReceiver() throws Exception {
        delete(COMMANDS, LOCALE_RESULT, "/sdcard/multiCommandFail");
        PackageInfo otherApp = new PackageInfo();
        otherApp.packageName = "com.example.other";
        // createPackageContext throws NameNotFoundException for a package the package manager does
        // not know, so the package is installed first.
        shadowOf(app.getPackageManager()).installPackage(otherApp);
        Context sender = app.createPackageContext(otherApp.packageName, 0);
        for (String action : new String[] {"recovery_reboot", "hidden_on_verizon", "set_locale", "set_multicmd",
                "factory_reset", "silent_ims_enable", "check_b2b", "setldu_bystore", "suw_skip"}) {
            // Each action gets LANG; the other extras are absent. Every check below expects no
            // trace of any of these sends.
            sendFrom(sender, action, "LANG", "fr-fr");
        }
        assertTrue(rebootReasons().isEmpty());
        assertEquals(0, ShadowToast.shownToastCount());
        assertFalse(new File(LOCALE_RESULT).exists());
        assertFalse(new File("/sdcard/multiCommandFail").exists());
        assertTrue(lines(COMMANDS).isEmpty());
        assertEquals(null, shadowOf(app).getNextStartedService());
        // SystemProperties.get returns "" for a property that was never set.
        assertEquals("", SystemProperties.get("sys.fota_agent.b2bstate"));
    }

    @Test
    public void setLocaleRejectsALangWithoutDashAndTakesScriptLocales() throws IOException {
        delete(LOCALE_RESULT);
        send("set_locale", "LANG", "french");
        // Without a dash, the expected result keeps the trailing space after LANG, and the locale
        // stays Locale.US.
        assertEquals(Arrays.asList("Parameter Error: LANG "), lines(LOCALE_RESULT));
        assertEquals(Locale.US, LocalePicker.getLocales().get(0));

        // The script part is expected title-cased and the region upper-cased: zh-hans-cn gives
        // zh-Hans-CN.
        send("set_locale", "LANG", "zh-hans-cn");
        assertEquals(Arrays.asList("Successfully change locale: zh-Hans-CN"), lines(LOCALE_RESULT));
        assertEquals(Locale.forLanguageTag("zh-Hans-CN"), LocalePicker.getLocales().get(0));
    }

    @Test
    public void checkB2bPassesWithoutAProfileAndOptionsEndTheProcess() throws IOException {
        delete(PROFILE, "/efs/umc");
        // No profile and no /efs/umc folder gives "pass", and OPTION "f" is expected to leave the
        // process running here.
        send("check_b2b", "OPTION", "f");
        assertEquals("pass", SystemProperties.get("sys.fota_agent.b2bstate"));
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        writeProfile("1");
        // Cleared so that the next "pass" must be written afresh by this send.
        SystemProperties.set("sys.fota_agent.b2bstate", "");
        // A one-byte profile still passes, but OPTION "X" must now kill the process.
        send("check_b2b", "OPTION", "X");
        assertEquals("pass", SystemProperties.get("sys.fota_agent.b2bstate"));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        // Clears the kill from the previous send so wasKilled reflects only the next one. A
        // two-byte profile then fails as "fail|2".
        ShadowProcess.clearKilledProcesses();
        writeProfile("12");
        send("check_b2b", "OPTION", "f");
        assertEquals("fail|2", SystemProperties.get("sys.fota_agent.b2bstate"));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void withoutATokenSuwSkipOnlyStopsAndOnAnEngBuildTheTokenCheckPasses() throws Exception {
        delete(COMMANDS, "/sdcard/emtokenCheckResult.txt");
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 0);
        // With no eng build the token check fails: the expected outcome is the toast, only the
        // force-stop command, and DEVICE_PROVISIONED left at 0.
        send("suw_skip", "LANG", "US");
        assertEquals("There isn't EM Token, Please check your device's EM token", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("am [force-stop] [com.evvonor.fotaagent]"), lines(COMMANDS));
        assertEquals(0, Settings.Global.getInt(app.getContentResolver(), Settings.Global.DEVICE_PROVISIONED));

        // Switching to the eng build alone turns check_emtoken's answer into "exist".
        SystemProperties.set("ro.build.description", ENG_BUILD);
        send("check_emtoken");
        assertEquals(Arrays.asList("exist"), lines("/sdcard/emtokenCheckResult.txt"));
    }

    @Test
    public void silentImsDisableStopsAStartedSilentLogOnANonExynosChip() {
        // "On" marks the silent log as running. Disable is then expected to send action_type 1 and
        // action 3, against 0 and 2 for enable.
        SystemProperties.set("dev.silentlog.on", "On");
        send("silent_ims_disable");
        assertStartedService("IntentServiceForEvents", "DebugInfoType", "16", "action_type", "1");
        assertStartedService("ExternalCommandService", "modem_profile", "default", "action", "3");
    }
}
