/*
 * Tests the admin Settings tab: changing the password, inviting a team member and changing a role,
 * editing, sending and picturing the About page, and adding and removing service times. signIn
 * takes a password so the password test can sign back in with the new one; outcomes are read from
 * the screen, the last mail or the Stub's staff and churches rows.
 */
package ca.elrilia.app.admin

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextReplacement
import ca.elrilia.app.appRule
import ca.elrilia.app.signInAdmin
import ca.elrilia.app.tap
import ca.elrilia.app.type
import ca.elrilia.app.waitForText
import ca.elrilia.stub.Stub
import ca.elrilia.stub.StubRule
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AdminSettingsTest {
    @get:Rule(order = 0) val stub = StubRule()
    @get:Rule(order = 1) val rule = appRule()

    private fun signIn(password: String = "correct horse battery") {
        rule.signInAdmin(password)
        rule.tap("Settings")
    }

    @Test
    fun changesPasswordAndSignsInWithTheNewOne() {
        signIn()
        // A wrong current password comes first, so its error shows before the right one is put in.
        rule.type(0, "not my password")
        rule.type(1, "a brand new long password")
        rule.tap("Save new password")
        rule.waitForText("Your current password isn't right.")
        // Replaces rather than appends, since field 0 still holds the wrong password.
        rule.onAllNodes(hasSetTextAction())[0].performTextReplacement("correct horse battery")
        rule.tap("Save new password")
        rule.waitForText("Password changed.")
        rule.tap("Sign out")
        // Reaching Settings with the new password shows the change took effect.
        signIn("a brand new long password")
        rule.waitForText("Save new password")
    }

    @Test
    fun invitesAndChangesARole() {
        signIn()
        rule.tap("Team")
        rule.waitForText("Tom Helper")
        rule.type(0, "new.helper@example.org")
        rule.tap("Send invitation")
        rule.waitForText("Invitation sent.")
        rule.waitForText("new.helper@example.org · admin")
        assertEquals("Join St Mary's Church on Elrilia", Stub.lastMail("new.helper@example.org").subject)
        rule.tap("Member")
        rule.tap("Make admin")
        // The role change is checked in the staff table: row u2 must reach role admin.
        rule.waitUntil(10_000) { Stub.find("staff", "id", "u2")!!["role"] == "admin" }
    }

    @Test
    fun savesSubmitsAndSetsThePhotoOfTheAboutPage() {
        signIn()
        rule.tap("About page")
        rule.waitForText("Live. The public sees this version.")
        // Field 1 holds the tagline, which the draft assertion below reads back.
        rule.onAllNodes(hasSetTextAction())[1].performTextReplacement("Everyone welcome")
        rule.tap("Save")
        rule.waitForText("Draft. The public still sees the last approved version.")
        rule.tap("Send for review")
        rule.waitForText("Waiting for Elrilia to check it.")
        // The saved edit sits in the draft map of church c1.
        assertEquals("Everyone welcome", (Stub.find("churches", "id", "c1")!!["draft"] as Map<*, *>)["tagline"])

        val file = File(rule.activity.cacheDir, "photo.png")
        // A 40 by 30 red PNG in the cache gives the picker a real image file to return.
        val picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(android.graphics.Color.RED) }
        file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        rule.tap("Choose a photo")
        val asked = shadowOf(rule.activity).nextStartedActivityForResult
        // Hands the picker request back as if the file had been chosen, by its file URI.
        shadowOf(rule.activity).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        rule.waitForText("Change photo")
        rule.tap("Remove photo")
        rule.waitForText("Choose a photo")
    }

    @Test
    fun addsAndRemovesAWeeklyTimeAndASpecialDate() {
        signIn()
        rule.tap("Service times")
        rule.tap("Add every week")
        rule.type(0, "Sunday Mass")
        rule.tap("Add")
        rule.waitForText("Sunday at ")
        rule.tap("Remove")
        rule.waitForText("Nothing yet. Add your first service.")
        rule.tap("Add a special date")
        rule.type(0, "Christmas Eve Mass")
        rule.tap("Add date")
        rule.waitForText("Christmas Eve Mass")
        rule.tap("Remove")
        rule.waitForText("None coming up.")
    }
}
