/*
 * Launches the backend script once, on the first read of url, and hands its address to the app
 * through a system property; settle polls the main looper until a condition holds.
 */
package `in`.obvelin.app

import org.robolectric.shadows.ShadowLooper

/** The backend stand-in (stubs/backend.py), started once per test run; Api is pointed at it. */
object TestBackend {
    val url: String by lazy {
        val process = ProcessBuilder("python3", "stubs/backend.py", "0").start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        // Blocks until the script prints its first line, and takes the text after " on " in it as
        // the address.
        process.inputStream.bufferedReader().readLine().substringAfter(" on ")
    }

    fun start() {
        System.setProperty("obvelin.backend", url)
    }
}

/** Runs the main looper until [done] holds, for work that finishes on other threads. */
fun settle(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        ShadowLooper.idleMainLooper()
        Thread.sleep(20)
    }
}
