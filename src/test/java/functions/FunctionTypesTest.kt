/*
 * Shows that Kotlin function types accept supertypes as parameters and return subtypes, so the
 * assignment keeps the same object.
 */
package functions

import org.junit.Assert.assertSame
import org.junit.Test

class FunctionTypesTest {
    @Test
    fun everyParameterTakesASupertype() {
        val general = object : Function6<Any, Any, Any, Any, Any, Any, String> {}
        val specific: Function6<String, String, String, String, String, String, Any> = general
        assertSame(general, specific)
    }
}
