/*
 * Runs one Robolectric test that launches MainActivity through its full create, start and resume
 * setup, then prints what that launch left behind: the application and activity classes, the
 * fragment in the Flutter container, the channels registered on the cached "cinema_engine" Dart
 * executor, the reply to one app_info call made as Dart would make it, and the calls the app sent
 * to Dart on the main channel.
 */
package com.belnera.browser.examples

import com.belnera.browser.MainActivity
import com.belnera.browser.R
import io.flutter.embedding.engine.FlutterEngineCache
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import kotlin.system.exitProcess

/** Starts the app as the launcher would (CinemaApp, then MainActivity) under Robolectric. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // the host's install record of a sideloaded app (Robolectric keeps none by itself)
        shadowOf(app.packageManager).setInstallSourceInfo(app.packageName, null, null)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("application: ${activity.application.javaClass.name}")
        println("activity: ${activity.javaClass.name} (resumed)")
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.flutter_container)
        println("flutter_container: ${fragment?.javaClass?.name}")
        // The `!!` fails the test with a NullPointerException if the launch put no engine into the
        // cache under "cinema_engine".
        val dart = FlutterEngineCache.getInstance().get("cinema_engine")!!.dartExecutor
        println("cinema_engine channels:")
        dart.handledChannels().forEach { println("  $it") }
        println("Dart -> app_info.getInstallInfo: " +
            dart.callFromDart("com.belnera.browser/app_info", "getInstallInfo", null))
        println("Dart <- main: ${dart.callsToDart("com.belnera.browser/main")}")
    }
}

fun main() {
    // Running the class through JUnitCore lets it work as a plain program; the exit code is 0 only
    // when every test passed and 1 otherwise, after each failure's stack trace is printed.
    val result = JUnitCore.runClasses(StartApp::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
