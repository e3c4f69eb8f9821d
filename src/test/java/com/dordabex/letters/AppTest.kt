/*
 * Robolectric tests that launch the app through Host.launch or Ui.start, locate views by type with
 * Ui.find, tap them or their named rects, and check the views that result and the text TextStore
 * has saved.
 */
package com.dordabex.letters

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The build's resources, the start with its terms, the help card and clearing. */
@RunWith(RobolectricTestRunner::class)
class AppTest {

    @Test
    fun everyIdOfRNamesItsResource() {
        val resources = RuntimeEnvironment.getApplication().resources
        // R holds one nested class per resource type, each with one field per entry; every id must
        // resolve to that type name and that entry name, and each assertion message names the
        // field or the type.
        for (type in R::class.java.declaredClasses) for (field in type.declaredFields) {
            val id = field.getInt(null)
            assertEquals(field.name, type.simpleName, resources.getResourceTypeName(id))
            assertEquals(type.simpleName, field.name, resources.getResourceEntryName(id))
        }
    }

    @Test
    fun termsShowUntilAccepted() {
        // The three launches share this test's application, so what one launch stores is seen by
        // the next.
        val first = Host.launch().get()
        val terms = Ui.find<TermsDialogView>(first)!!
        assertNotNull(Ui.find<TopHalfView>(first))
        assertNotNull(Ui.find<KeyboardView>(first))
        Ui.tapRect(terms, "buttonRect", cardLocal = true)   // closed, not accepted
        assertNull(Ui.find<TermsDialogView>(first))

        // Closing without accepting means this second launch shows the terms again.
        val second = Host.launch().get()
        Ui.tapRect(Ui.find<TermsDialogView>(second)!!, "acceptRect", cardLocal = true)
        assertNull(Ui.find<TermsDialogView>(second))
        // After acceptance, a third launch shows no terms.
        assertNull(Ui.find<TermsDialogView>(Host.launch().get()))
    }

    @Test
    fun helpCardShowsVersionOpensTermsAndGuideAndClosesItself() {
        val activity = Ui.start()
        Ui.tap(Ui.find<HelpButtonView>(activity)!!)
        val help = Ui.find<HelpDialogView>(activity)!!
        // The version is read from the help view's private field by reflection.
        assertEquals("1.0", Host.field(help, "version"))

        Ui.tapRect(help, "termsButtonRect")
        val terms = Ui.find<TermsDialogView>(activity)!!
        Ui.tapRect(terms, "buttonRect", cardLocal = true)
        assertNull(Ui.find<TermsDialogView>(activity))
        Ui.tapRect(help, "guideButtonRect")
        val guide = Ui.find<GuideDialogView>(activity)!!
        Ui.tapRect(guide, "buttonRect", cardLocal = true)
        assertNull(Ui.find<GuideDialogView>(activity))

        // The card is still up after 29 s of idle time and gone after one more second.
        Ui.idle(29_000)
        assertNotNull(Ui.find<HelpDialogView>(activity))
        Ui.idle(1_000)
        assertNull(Ui.find<HelpDialogView>(activity))
    }

    @Test
    fun clearAsksFirst() {
        val activity = Ui.start()
        val keyboard = Ui.find<KeyboardView>(activity)!!
        val clear = Ui.find<ClearButtonView>(activity)!!
        // Clear starts disabled because the text is empty.
        assertFalse(clear.isEnabled)
        Ui.type(keyboard, "ДА")
        assertTrue(clear.isEnabled)

        Ui.tap(clear)
        Ui.tapRect(Ui.find<ClearConfirmDialogView>(activity)!!, "closeButtonRect")
        assertNull(Ui.find<ClearConfirmDialogView>(activity))
        // Closing the confirmation leaves the stored text as it was.
        assertEquals("ДА", TextStore(activity).load())

        Ui.tap(clear)
        Ui.tapRect(Ui.find<ClearConfirmDialogView>(activity)!!, "clearButtonRect")
        assertNull(Ui.find<ClearConfirmDialogView>(activity))
        // Confirming empties the stored text and disables clear again.
        assertEquals("", TextStore(activity).load())
        assertFalse(clear.isEnabled)
    }
}
