/*
 * Checks AppPackageUtils' helpers against Robolectric's package manager, where each test installs
 * the companion package and makes its activities resolvable. Every test starts with nothing
 * installed and nothing resolvable, and adds only what its case needs. It then reads back what the
 * helper left: a started intent, a toast, a component state or a log entry.
 */
package com.zennerix.android.papyruslicense

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.Settings
import app.papyrus.util.AppPackageUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AppPackageUtilsTest {

    /**
     * This is Robolectric's application, and each test gets a fresh one, so installs and
     * resolutions never carry over between tests.
     */
    private val context = RuntimeEnvironment.getApplication()
    /**
     * The package manager's shadow, through which the tests install the companion and decide which
     * intents resolve.
     */
    private val packages = shadowOf(context.packageManager)
    /**
     * The companion's package name; the expected store URLs and launch component below are built
     * from it.
     */
    private val companion = "com.zennerix.android.projectpapyrus"

    /**
     * Installs the companion with the given version; versionMustBeAbove40 calls this with 40 and
     * then 41 and expects the later version to be the one read.
     */
    private fun installCompanion(versionCode: Long) {
        packages.installPackage(PackageInfo().apply {
            packageName = companion
            longVersionCode = versionCode
        })
    }

    /**
     * Makes intents equal to the given one resolve to a companion activity named activity. The
     * store cases leave the name empty because only whether the URL resolves matters there.
     */
    private fun answer(intent: Intent, activity: String = "") = packages.addResolveInfoForIntent(
        intent,
        ResolveInfo().apply { activityInfo = ActivityInfo().also { it.packageName = companion; it.name = activity } },
    )

    /**
     * A view intent for a URL from string resources; answer only takes effect if the helper's own
     * intent matches this one.
     */
    private fun viewIntent(url: Int) = Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(url)))

    @Test
    fun emailDomainIsLowerCasedAfterTheAt() {
        assertEquals("school.example", AppPackageUtils.getEmailDomain("Pupil@School.EXAMPLE"))
        // Without an @ the whole string is taken, still lower-cased: NoDomain gives nodomain.
        assertEquals("nodomain", AppPackageUtils.getEmailDomain("NoDomain"))
    }

    @Test
    fun versionMustBeAbove40() {
        // With nothing installed, the check is simply false.
        assertFalse(AppPackageUtils.isPapyrusVersionAbove40(context))
        installCompanion(40)
        assertTrue(AppPackageUtils.isPapyrusInstalled(context))
        // The comparison is strict: version 40 counts as installed but not as above 40, and 41
        // passes.
        assertFalse(AppPackageUtils.isPapyrusVersionAbove40(context))
        installCompanion(41)
        assertTrue(AppPackageUtils.isPapyrusVersionAbove40(context))
    }

    @Test
    fun launchStartsTheCompanionInANewTask() {
        // Without the companion, the launch returns false and starts nothing.
        assertFalse(AppPackageUtils.launchPapyrus(context))

        installCompanion(41)
        // Registers the launcher entry that a MAIN/LAUNCHER query limited to the companion package
        // finds, so the helper can name the activity it starts.
        answer(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(companion), "$companion.Main")

        assertTrue(AppPackageUtils.launchPapyrus(context))
        val started = shadowOf(context).nextStartedActivity
        assertEquals(ComponentName(companion, "$companion.Main"), started.component)
        assertEquals(Intent.ACTION_MAIN, started.action)
        // The flags must be exactly NEW_TASK, because the start comes from an application context
        // rather than an activity, and Android needs a new task for that.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.flags)
    }

    @Test
    fun launcherIsDisabledOnlyForAValidLicenceAndANewCompanion() {
        val launcher = ComponentName(context, MainActivity::class.java)

        // With no companion installed, the launcher stays enabled even when true is passed.
        AppPackageUtils.setLauncherEnabled(context, true)
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, context.packageManager.getComponentEnabledSetting(launcher))

        installCompanion(41)
        // With companion 41 installed, the same call now disables MainActivity's launcher entry.
        AppPackageUtils.setLauncherEnabled(context, true)
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, context.packageManager.getComponentEnabledSetting(launcher))
    }

    @Test
    fun storeOpensMarketThenWebThenToasts() {
        // Makes starting an intent that nothing resolves fail, as on a device, so the helper's
        // fallbacks get exercised.
        shadowOf(context).checkActivities(true)

        AppPackageUtils.openPapyrusStore(context)
        // Neither store URL resolves, so nothing is started and the failure toast is shown.
        assertNull(shadowOf(context).nextStartedActivity)
        assertEquals(context.getString(R.string.openFailedMessage), ShadowToast.getTextOfLatestToast())

        answer(viewIntent(R.string.webUrl))
        AppPackageUtils.openPapyrusStore(context)
        // Only the web URL resolves, so the helper falls back to it.
        assertEquals("https://play.google.com/store/apps/details?id=$companion", shadowOf(context).nextStartedActivity.dataString)

        answer(viewIntent(R.string.marketUrl))
        AppPackageUtils.openPapyrusStore(context)
        // Once the market URL also resolves, it wins over the web one.
        assertEquals("market://details?id=$companion", shadowOf(context).nextStartedActivity.dataString)
    }

    @Test
    fun appSettingsOpenThisPackagesDetails() {
        // It is called with an activity: outside one, Android refuses an intent without a new task.
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        AppPackageUtils.openAppSettings(activity)

        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.action)
        // The data names this app's own package, so Settings opens this app's details page.
        assertEquals("package:${context.packageName}", started.dataString)
    }

    @Test
    fun reportStartsAtTheCallersFrame() {
        AppPackageUtils.reportError("broken")

        // reportError leaves exactly one entry under this tag, and that entry carries a throwable
        // with the reported message.
        val report = ShadowLog.getLogsForTag("FirebaseCrashlytics").single().throwable
        assertEquals("broken", report.message)
        // The top frame is this test method, so the report's stack starts at the caller and not
        // inside reportError.
        assertEquals("reportStartsAtTheCallersFrame", report.stackTrace[0].methodName)
    }
}
