package com.gardafen.members.sdk

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import org.junit.Assert.assertNotNull
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stub.backend.BackendServer
import java.time.Duration

/**
 * What the tests that drive the app share: MainActivity started against the backend stand-in on
 * this machine, the main looper run until something holds, the screens opened from the start
 * screen's menu, and the views below a view.
 *
 * [clockStep] is how far each turn of the main looper moves Robolectric's clock on while
 * [waitFor] waits (null: each turn runs only what is due); [idleStep] is the same for [idleFor].
 * [settleMillis] is how long [waitForScreen] lets a new screen settle, [timeoutMillis] how long
 * [waitFor] waits at most.
 */
abstract class AppTestSupport(
    private val clockStep: Duration? = null,
    private val idleStep: Duration? = clockStep,
    private val settleMillis: Long = 100,
    private val timeoutMillis: Long = 10_000,
) {

    protected lateinit var activity: MainActivity

    /** The backend stand-in's URL, which the preferences point the app at. */
    protected lateinit var serverUrl: String

    /** Points the preferences at the backend stand-in, which it starts, and builds MainActivity. */
    protected fun startApp() {
        val app = RuntimeEnvironment.getApplication()
        val preferences = GardafenSdkPreferences.getInstance()
        preferences.setSharedPreferences(app.getSharedPreferences(MainActivity.PREFERENCES_NAME, Context.MODE_PRIVATE))
        serverUrl = BackendServer.start()
        preferences.setServerUrl(serverUrl)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** Starts the app and waits for its start screen. */
    protected fun startOnHome() {
        startApp()
        waitFor("the start screen") { visible()?.screenData?.name == "Home" }
    }

    protected fun visible(): BaseViewController? = activity.navigationController?.visibleController

    /** Taps the start screen's menu button of [path] and waits for the screen [name]. */
    protected fun open(path: String, name: String): BaseViewController {
        val home = visible()!!
        val button = home.fields["menu_" + path.replace(Regex("[^A-Za-z0-9]+"), "_")]
        assertNotNull("menu button for $path", button)
        button!!.performClick()
        return waitForScreen(name)
    }

    protected fun waitForScreen(name: String): BaseViewController {
        waitFor("screen $name") { visible()?.screenData?.name == name }
        idleFor(settleMillis)
        return visible()!!
    }

    /** Runs the main looper for [millis] of real time. */
    protected fun idleFor(millis: Long) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            turnLooper(idleStep)
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Runs the main looper until [condition] holds; the backend answers on its own threads. */
    protected fun waitFor(what: String? = null, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (System.currentTimeMillis() < end) {
            turnLooper(clockStep)
            if (condition()) return
            Thread.sleep(20)
        }
        throw AssertionError("Timed out waiting" + (what?.let { " for $it" } ?: ""))
    }

    private fun turnLooper(step: Duration?) {
        if (step == null) {
            shadowOf(Looper.getMainLooper()).idle()
        } else {
            shadowOf(Looper.getMainLooper()).idleFor(step)
        }
    }

    /** The views below [view], each before the views below it. */
    protected fun descendants(view: View): List<View> =
        if (view is ViewGroup) {
            (0 until view.childCount).map(view::getChildAt).flatMap { listOf(it) + descendants(it) }
        } else {
            emptyList()
        }
}
