/*
 * Robolectric tests that the anonymous id is made once and kept in preferences, that a key read as
 * the wrong type gives the default, and that SafeCallbackWrapper swallows a host callback's
 * exceptions.
 */
package com.pelberix.sdk.system

import com.pelberix.sdk.InitCallback
import com.pelberix.sdk.utils.SafeCallbackWrapper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SystemInfoProviderTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun anonIdMadeOnceAndKept() {
        val first = SystemInfoProvider(app, AndroidPreferences(app))
        val second = SystemInfoProvider(app, AndroidPreferences(app))

        assertEquals(36, first.anonId.length)
        // The second provider, over its own AndroidPreferences, reads the stored id rather than
        // making a new one.
        assertEquals(first.anonId, second.anonId)
        assertEquals(35, first.systemInfo.os.sdk)
        assertEquals(app.packageName, first.packageInfo.name)
    }

    @Test
    fun keyOfAnotherTypeReadsAsDefault() {
        val prefs = AndroidPreferences(app)
        prefs.putString("key", "value")
        prefs.putBoolean("flag", true)

        // A string key read as a boolean gives false, and a boolean key read as a string gives
        // null; neither throws.
        assertFalse(prefs.getBoolean("key"))
        assertNull(prefs.getString("flag"))
    }

    @Test
    fun throwingCallbackIsSwallowed() {
        val wrapper = SafeCallbackWrapper(object : InitCallback {
            override fun onSuccess() = throw IllegalStateException("host failed")
            override fun onFailure(error: String) = throw IllegalStateException(error)
        })

        // The test passes only if both calls return although the wrapped callback throws.
        wrapper.onSuccess()
        wrapper.onFailure("refused")
    }
}
