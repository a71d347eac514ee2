// The example app under Robolectric: does the app's part and runs one function (see README).
import com.tencent.mmkv.MMKV
import com.tn.lib.util.UtilApplication
import com.transsion.quickjs.JSCallback
import com.transsion.quickjs.QuickJSHelper
import java.util.concurrent.SynchronousQueue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        // Sends android.util.Log output, such as script console lines, to standard output.
        ShadowLog.stream = System.out
        MMKV.initialize(RuntimeEnvironment.getApplication())
        UtilApplication.init(RuntimeEnvironment.getApplication())
        // Key and function come from -Dkey and -Dfunction, else calc and add; network code is used
        // only when -Dnetwork is exactly true.
        val builder = QuickJSHelper.ExecuteBuilder().fileKey(System.getProperty("key", "calc"))
            .functionName(System.getProperty("function", "add"))
            .executeUseNetworkCode(System.getProperty("network") == "true")
        // Each piece is tried as Int, then Double, then strict Boolean, else kept as String, so
        // the default 1,2.5 passes Int 1 and Double 2.5; empty pieces are dropped.
        for (p in System.getProperty("params", "1,2.5").split(",").filter { it.isNotEmpty() }) {
            p.toIntOrNull()?.let(builder::appendParam) ?: p.toDoubleOrNull()?.let(builder::appendParam)
                ?: p.toBooleanStrictOrNull()?.let(builder::appendParam) ?: builder.appendParam(p)
        }
        // take blocks until the first callback puts its line, with no timeout.
        val printed = SynchronousQueue<String>()
        builder.callback(object : JSCallback {
            override fun onSuccess(result: Any?) = printed.put("onSuccess: $result")
            override fun onFailed(message: String?, code: Int) = printed.put("onFailed($code): $message")
        }).start()
        println(printed.take())
    }
}
