package com.pelvero

import android.os.Looper
import android.view.View
import com.pelvero.brokenegg.launcher.MainActivity
import com.squareup.picasso.PicassoProvider
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Duration
import java.util.Base64
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

const val LAUNCHER = "com.example.launcher"
const val UNREACHABLE = "http://127.0.0.1:9/service.json"

fun theme(pname: String, time: Long = 0, downloads: Int = 500, rating: Float = 4.8f) =
    """{"packageName":"$pname","name":"$pname","urlThumb":"http://127.0.0.1:9/$pname.png","downloads":$downloads,"time":$time,"rating":$rating}"""

fun catalogue(vararg themes: String): String {
    // The app reads LAUNCHER_P and LAUNCHER_C from pn and cn in this Base64 JSON.
    val root = Base64.getEncoder().encodeToString("""{"pn":"$LAUNCHER","cn":"$LAUNCHER.Apply"}""".toByteArray())
    return """{"root":"$root","themes":[${themes.joinToString(",")}]}"""
}

/** The test's catalogue server on loopback: answers [body] and counts the requests; the app is pointed at it. */
class Catalogue(@Volatile var body: String) : AutoCloseable {
    val requests = AtomicInteger()
    @Volatile var delay = 0L
    /**
     * Port 0 takes any free port, which is read back below.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    init {
        server.createContext("/service.json") { exchange ->
            requests.incrementAndGet()
            Thread.sleep(delay)
            val bytes = body.toByteArray()
            // For the JDK server, -1 means no body; 0 would mean chunked.
            exchange.sendResponseHeaders(200, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        // Replaces the unreachable URL set in @Before. The last server started wins.
        System.setProperty("service.url", "http://127.0.0.1:${server.address.port}/service.json")
    }

    override fun close() = server.stop(0)
}

/** Runs the main looper until [done], while the catalogue loads on its own thread. */
fun waitFor(done: () -> Boolean) {
    // 400 rounds of 25 ms sleep give about 10 seconds of real time before failing.
    repeat(400) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25))
        if (done()) return
        // idleFor only moves the looper's clock, so real time must pass for the loading thread.
        Thread.sleep(25)
    }
    fail("timed out")
}

/** Opens MainActivity as Android would, its content providers first, and waits for the catalogue's answer. */
fun launch(): MainActivity {
    Robolectric.setupContentProvider(PicassoProvider::class.java)
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // tv_more leaves GONE once a load has been handled, even a failed one, which leaves it
    // INVISIBLE.
    waitFor { activity.findViewById<View>(R.id.tv_more).visibility != View.GONE }
    return activity
}

@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    private val servers = mutableListOf<Catalogue>()

    fun serve(body: String) = Catalogue(body).also { servers += it }

    @Before
    fun newProcess() {
        // the launcher is read from the catalogue once a process; each test is a new start
        ServerUtils.LAUNCHER_P = ""
        ServerUtils.LAUNCHER_C = ""
        // Port 9 on loopback refuses, so a test that never calls serve sees a failed load.
        System.setProperty("service.url", UNREACHABLE)
    }

    @After
    fun stopServers() = servers.forEach { it.close() }
}
