package ru.brivavia

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.facebook.soloader.SoLoader
import com.microsoft.signalr.HubConnection
import java.io.File
import java.time.Duration
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import io.reactivex.subjects.BehaviorSubject
import ru.brivavia.chat.network.ConnectionService
import ru.brivavia.data.device.photo.PhotoPickerManager
import ru.brivavia.internal.di.Injection
import ru.brivavia.utils.RxBus
import stub.server.StubServer
import timber.log.Timber

/**
 * Runs the app as a user would: the company's server stand-in answers on loopback (the build's settings point the
 * app's host names at it), and screens are started, read and drawn under Robolectric.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class AppTest {

    companion object {
        lateinit var server: StubServer

        @BeforeClass
        @JvmStatic
        fun startServer() {
            // The JVM host has none of the app's native libraries: Fresco's loader is told so (as its tests do)
            SoLoader.setInTestMode()
            server = StubServer(address = System.getProperty("stub.address", "127.0.0.1")).start()
            // The first TLS exchange of a fresh JVM loads the whole TLS and HTTP stack on both ends; on a busy machine
            // that outlasts the app's read timeout, so it is done once here without one
            OkHttpClient.Builder().readTimeout(0, TimeUnit.SECONDS).build()
                    .newCall(Request.Builder().url(server.baseUrl + "api/v3/users/by_id/1").build()).execute().close()
        }

        @AfterClass
        @JvmStatic
        fun stopServer() = server.shutdown()
    }

    /**
     * Each test is a fresh install in a new process on a phone; here the JVM and its statics live on: what the app
     * keeps for the life of its process goes with the test.
     */
    @After
    fun endProcess() {
        Timber.uprootAll()
        // the chat hub's connection and its process-wide state
        Injection.instance?.let { service ->
            // the process ends with its hub connection: it does not reconnect (its closing handler would) into the next test
            (ConnectionService::class.java.getDeclaredField("connection").apply { isAccessible = true }.get(service) as HubConnection?)
                ?.let { (HubConnection::class.java.getDeclaredField("onClosedCallbackList").apply { isAccessible = true }.get(it) as MutableList<*>?)?.clear() }
            runCatching { service.disconnect() }
        }
        ConnectionService::class.java.getDeclaredField("isConnected").apply { isAccessible = true }.setBoolean(null, false)
        ConnectionService.signalRState = "Not initiated"
        Injection.globalBusInstance = RxBus()
        // the picked photos that the picker hands to its next subscriber
        PhotoPickerManager.callback = null
        PhotoPickerManager::class.java.getDeclaredField("behaviourSubject").apply { isAccessible = true }
                .set(PhotoPickerManager, BehaviorSubject.create<List<File>>())
        for (name in listOf("instance", "notifications", "messengerDataSource", "networkSettings")) {
            Injection::class.java.getDeclaredField(name).apply { isAccessible = true }.set(Injection, null)
        }
    }

    /** Lets the main looper run until [condition] holds (network answers arrive on other threads). */
    fun waitUntil(what: String, timeoutMs: Long = 15000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // the device's clock moves on with the wait, so delayed posts and click throttles behave as on a phone
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (condition()) return
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            Thread.sleep(50)
        }
    }

    fun <T : Activity> launch(cls: Class<T>): T = Robolectric.buildActivity(cls).setup().get()

    /** Waits for [from] to start another activity, and starts that one as the system would. */
    fun next(from: Activity): Activity {
        var intent: android.content.Intent? = null
        waitUntil("an activity started by ${from.javaClass.simpleName}") {
            intent = shadowOf(from).nextStartedActivity
            intent != null
        }
        val cls = Class.forName(intent!!.component!!.className).asSubclass(Activity::class.java)
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /** Clicks the shown view whose text is [text], as a user taps a button. */
    fun clickText(activity: Activity, text: String) {
        fun find(v: View): View? {
            if (!v.isShown) return null
            if (v is TextView && v.text.toString().equals(text, ignoreCase = true)) return v
            if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i))?.let { return it }
            return null
        }
        val view = find(activity.window.decorView)
        assertTrue("no \"$text\" on ${activity.javaClass.simpleName}: ${texts(activity)}", view != null)
        view!!.performClick()
    }

    /** The texts a user sees on the screen, top to bottom. */
    fun texts(activity: Activity, root: View = activity.window.decorView): List<String> {
        val out = ArrayList<String>()
        fun walk(v: View) {
            if (!v.isShown) return
            if (v is TextView && v.text.isNotBlank()) out += v.text.toString()
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return out
    }

    /** Draws the screen as a user sees it into target/screens/[name].png. */
    fun snapshot(activity: Activity, name: String): File {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/screens/$name.png").absoluteFile
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }
}
