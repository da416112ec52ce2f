/*
 * UI tests of the account sheet in MainActivity. Host.setUp runs when the test instance is
 * constructed, before @Before. Each test then starts signed out, signs in with the Apple button,
 * reads the new uid and opens Account from the gear menu. Tests drive the sheet through the
 * compose helpers settle, tap and openGear, and check stored data directly in Firestore.
 */
package app.dorvoro.ui

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import app.dorvoro.Host
import app.dorvoro.MainActivity
import app.dorvoro.data.BasketStore
import app.dorvoro.data.Paths
import app.dorvoro.data.UserRepository
import app.dorvoro.domain.Alert
import app.dorvoro.domain.Basket
import app.dorvoro.domain.Booking
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = Host.setUp()
    private val db = FirebaseFirestore.getInstance()
    private lateinit var uid: String
    private lateinit var scenario: ActivityScenario<MainActivity>

    /** Signed in with Apple, the account sheet opened from the gear menu. */
    @Before
    fun openAccountSheet() {
        // Signs out first so the launched activity shows its sign-in buttons.
        FirebaseAuth.getInstance().signOut()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.settle(1500)
        compose.tap("Continue with Apple")
        // The uid is known only after the sign-in tap, so it is read here.
        uid = FirebaseAuth.getInstance().currentUser!!.uid
        compose.openGear()
        compose.tap("Account")
    }

    @After
    fun close() = scenario.close()

    /**
     * Lists the users collection and picks this uid, so a deleted document reads as null.
     */
    private fun userDoc() = db.collection(Paths.USERS).get().result.documents.firstOrNull { it.id == uid }

    @Test
    fun deleteRemovesTheUsersDataThisPhonesDataAndTheUser() {
        val booking = Booking("b1", "eastfield-park", "2030-05-06", 600, 660, "Court 1")
        runBlocking {
            UserRepository(uid).run {
                addHomeVenue("eastfield-park")
                saveBooking(booking)
                saveAlert(Alert("a1", "eastfield-park", fromMinute = 600, toMinute = 660, date = "2030-05-06"))
            }
        }
        // The basket is kept on the phone under this uid, apart from the user's Firestore
        // documents, and the delete must clear it too.
        BasketStore(app, uid).save(Basket(drops = listOf(Basket.Drop.of(booking, "Eastfield Park"))))
        compose.tap("Delete account")
        compose.onNodeWithText("Delete your account?").assertExists()
        compose.tap("Delete")
        // Part of it runs off the main thread; it ends with the user deleted and signed out.
        compose.waitUntil(5000) { FirebaseAuth.getInstance().currentUser == null }
        assertNull(userDoc())
        // Both subcollections must be empty as well, not just the user document.
        assertEquals(0, listOf(Paths.bookings(uid), Paths.alerts(uid)).sumOf { db.collection(it).get().result.documents.size })
        assertTrue(BasketStore(app, uid).load().isEmpty)
        compose.onNodeWithText("Account and data deleted.").assertExists()
        compose.onNodeWithText("Continue with Apple").assertExists()
    }

    @Test
    fun aNotifySwitchWritesTheUsersSetting() {
        compose.onNodeWithText("Cancel-by reminders").performScrollTo()
        // A single tap must write false to the cancelBy entry, which is read through the dotted
        // path notify.cancelBy.
        compose.tap("Cancel-by reminders")
        assertEquals(false, userDoc()?.get("notify.cancelBy"))
    }
}
