/*
 * Checks through reflection that each constant in every nested class of R resolves to a resource
 * of that type and name in the app package, with more than 50 constants in all. It then checks the
 * start of the raw intro sound and that the Montserrat Bold font loads.
 */
package com.ralvetix.app

import android.content.Context
import androidx.core.content.res.ResourcesCompat
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test fun everyIdInRResolvesToItsNamedResource() {
        var count = 0
        for (type in R::class.java.declaredClasses) {
            for (field in type.declaredFields) {
                // Style constants use underscores where the resource names have dots, so a field
                // Foo_Bar is compared as Foo.Bar.
                val name = if (type.simpleName == "style") field.name.replace('_', '.') else field.name
                assertEquals("com.ralvetix.app:${type.simpleName}/$name", context.resources.getResourceName(field.getInt(null)))
                count++
            }
        }
        assertTrue("only $count ids", count > 50)
        // The raw intro sound must begin with the four ASCII bytes RIFF.
        context.resources.openRawResource(R.raw.bump_hyprgate_intro).use { assertEquals("RIFF", String(it.readNBytes(4))) }
        assertNotNull(ResourcesCompat.getFont(context, R.font.montserrat_bold))
    }
}
