/*
 * Drives QuickJSHelper.ExecuteBuilder end to end under Robolectric, with a ConfigServer serving
 * <key>.js files from a fresh temp folder and the MMKV store where the helper caches scripts.
 * Tests put scripts in the folder, as served code, or straight into the store, then call run,
 * which starts the builder and turns the main looper until a callback completes a future. With 1
 * and 2.5, the bundled calc.js adds (3.5), the served one multiplies (2.5) and the stored one
 * subtracts (-1.5), so the result shows which script ran.
 */
package com.transsion.quickjs

import android.os.Looper
import com.quickjs.*
import com.tencent.mmkv.MMKV
import com.tn.lib.net.manager.NetServiceGenerator
import com.tn.lib.util.UtilApplication
import com.transsion.quickjs.api.QuickJSAPI
import com.transsion.quickjs.plugin.AddFunctionPlugin
import java.io.File
import java.nio.file.Files
import java.util.Vector
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit.SECONDS
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import stubs.ConfigServer

@RunWith(RobolectricTestRunner::class)
class QuickJSHelperTest {
    private val app = RuntimeEnvironment.getApplication().also { MMKV.initialize(it); UtilApplication.init(it) }
    private val mmkv = MMKV.mmkvWithID("kv_app_js_config")
    private val scripts = Files.createTempDirectory("scripts").toFile()
    private val server = ConfigServer.start(0, scripts)
        .also { System.setProperty("net.base.url", "http://127.0.0.1:${it.address.port}/") }
    private var onMainLooper = false

    @After
    fun tearDown() = server.stop(0)

    /** The result, or "failed(code): message". */
    private fun run(key: String, function: String, configure: QuickJSHelper.ExecuteBuilder.() -> Unit): Any? {
        val outcome = CompletableFuture<Any?>()
        fun done(result: Any?) {
            onMainLooper = Looper.myLooper() == Looper.getMainLooper()
            outcome.complete(result)
        }
        QuickJSHelper.ExecuteBuilder().fileKey(key).functionName(function).apply(configure).callback(object : JSCallback {
            override fun onSuccess(result: Any?) { done(result) }
            override fun onFailed(message: String?, code: Int) { done("failed($code): $message") }
        }).start()
        // Idling runs callbacks posted to the main looper, where callbackOnUIThread results
        // arrive; if none comes within about 10 s, get throws TimeoutException.
        await { shadowOf(Looper.getMainLooper()).idle(); outcome.isDone }
        return outcome.get(0, SECONDS)
    }

    /**
     * Sleeps 5 ms after each false check, up to 2000 times, and never fails by itself.
     */
    private fun await(done: () -> Boolean) = repeat(2000) { if (!done()) Thread.sleep(5) }

    private fun add(network: Boolean = false) = run("calc", "add") { appendParam(1).appendParam(2.5).executeUseNetworkCode(network) }

    @Test
    fun runsBuiltInScriptThenCachesNewerOne() {
        File(scripts, "calc.js").writeText("function add(a, b) { return a * b }")
        // Nothing is cached yet, so the bundled script runs; the served one is stored after the
        // callback, hence the await.
        assertEquals(3.5, add())
        await { mmkv.getString("calc_version", "") != "" }
        assertEquals("function add(a, b) { return a * b }", mmkv.getString("calc", ""))
        assertEquals(2.5, add())
    }

    @Test
    fun runsNetworkCodeElseCachedOrBuiltInScript() {
        // The folder is empty, so nothing is served and the bundled add runs.
        assertEquals(3.5, add(network = true))
        File(scripts, "calc.js").writeText("function add(a, b) { return a * b }")
        // Newly served code runs on the same call.
        assertEquals(2.5, add(network = true))
        // The version is current: the server sends no script, the cached one runs.
        mmkv.putString("calc", "function add(a, b) { return a - b }")
        assertEquals(-1.5, add(network = true))
        // With the server down, the cached script still runs.
        server.stop(0)
        assertEquals(-1.5, add(network = true))
    }

    @Test
    fun getJsConfigSendsHostKeysAndVersion() {
        val path = "/wefeed-mobile-bff/app/js-config"
        val requests = mutableListOf<String>()
        server.removeContext(path)
        server.createContext(path) {
            requests.add(it.requestURI.toString())
            it.sendResponseHeaders(200, 2)
            it.responseBody.use { o -> o.write("{}".toByteArray()) }
        }
        val api = NetServiceGenerator.getInstance().getService(QuickJSAPI::class.java)
        runBlocking { api.getJsConfig(keys = "calc", version = "3"); api.getJsConfig(keys = "calc", version = null) }
        // A null version drops the parameter, as Retrofit does with null query values.
        assertEquals(listOf("$path?host=localhost&keys=calc&version=3", "$path?host=localhost&keys=calc"), requests)
    }

    @Test
    fun reportsFailuresAndCallsBackOnMainLooperWhenAsked() {
        mmkv.putString("bad", "function boom() { throw new Error('boom') }")
        // A thrown JS error comes to onFailed with code 0.
        assertTrue((run("bad", "boom") {} as String).matches(Regex("failed\\(0\\): .*Error: boom.*")))
        // A missing function fails with its name in the message; callbackOnUIThread brings the
        // failure to the main looper.
        assertTrue((run("calc", "missing") { callbackOnUIThread(true) } as String).contains("missing") && onMainLooper)
        assertEquals(3, run("calc", "add") { appendParam(1).appendParam(2).callbackOnUIThread(true) })
        assertTrue(onMainLooper)
        assertThrows(RuntimeException::class.java) { QuickJSHelper.ExecuteBuilder().fileKey("calc").start() }
    }

    @Test
    fun passesParamsAndJavaCallbacks() {
        // join gets 2 + 0.5 and x, giving 2.5x, and the script appends !.
        mmkv.putString("params", "function mix(b, i, d, s, log, join) { log(b, i, d, s); return join(i + d, s) + '!' }")
        val logged = mutableListOf<Any?>()
        val result = run("params", "mix") {
            appendParam(true).appendParam(2).appendParam(0.5).appendParam("x")
            appendParam(JavaVoidCallback { _, args -> (0..3).forEach { logged.add(args!!.get(it)) } })
            appendParam(JavaCallback { _, args -> "${args!!.get(0)}${args.getString(1)}" })
        }
        assertEquals(listOf(true, 2, 0.5, "x", "2.5x!"), logged + result)
    }

    @Test
    fun offersCallersAndBuiltInPlugins() {
        // report runs at load time, so the caller's plugin is set up before the script is
        // evaluated.
        mmkv.putString("plugins", """report('loaded'); function builtIns(wait) {
            addFunction(function (x) { return x + 1 }, 'inc');
            console.log('hello', 1);
            setTimeout(function () { report(inc(1)) }, 10);
            wait();
        }""")
        // Vector, since the timer reports from another thread.
        val reported = Vector<Any?>()
        run("plugins", "builtIns") {
            addPlugin(object : Plugin() {
                override fun setup(context: JSContext?) =
                    context!!.registerJavaMethod({ _, args -> reported.add(args!!.get(0)) }, "report")
                override fun close(context: JSContext?) {}
            })
            // wait holds the call until both reports are in, so the 10 ms timer reports inc(1) = 2
            // before the run ends.
            appendParam(JavaVoidCallback { _, _ -> await { reported.size == 2 } })
        }
        assertEquals(listOf("loaded", 2), reported)
        assertTrue(ShadowLog.getLogsForTag("console").any { it.msg == "hello 1" })
    }

    @Test
    fun addJSMethodDefinesGlobalFunctionAndReadAssetFileReadsText() {
        val context = QuickJS.createRuntime().createContext()
        context.addPlugin(AddFunctionPlugin())
        context.addJSMethod("function (a) { return a * 3 }", "triple", "triple.js")
        // A null source defines nothing, so typeof none is undefined.
        context.addJSMethod(null, "none", "none.js")
        assertEquals(listOf(6, "undefined"), listOf(context.executeScript("triple(2)", ""), context.executeScript("typeof none", "")))
        assertTrue(readAssetFile("calc.js", app)!!.contains("function add(a, b)"))
        assertNull(readAssetFile("missing.js", app))
    }
}
