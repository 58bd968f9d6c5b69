/*
 * Robolectric tests for the owner's create, edit, enable and delete flows, run on
 * DumpsterMainActivity and its create activity. Forms are filled through their real views, photos
 * are handed to the screen's onActivityResult as ClipData of temp files, and results are checked
 * against what is stored under dumpsters/<key>. Seeded listings use https URLs outside the app's
 * upload, while photos the app uploads get localhost URLs, so tests can tell kept images from new
 * ones. Deleting a picked temp file before submit makes its upload fail, which creation skips and
 * an update reports as an error. setUp and tearDown reset accounts and the geocoder's known
 * addresses so each test starts empty.
 */
package com.galnetix.fmd.fragment.dumpster

import android.app.Activity
import android.content.ClipData
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.CheckBox
import android.widget.DatePicker
import android.widget.EditText
import android.widget.GridView
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import android.widget.TimePicker
import com.galnetix.fmd.Accounts
import com.galnetix.fmd.AppDriver
import com.galnetix.fmd.R
import com.galnetix.fmd.activity.DumpsterCreateNewList
import com.galnetix.fmd.activity.DumpsterMainActivity
import com.galnetix.fmd.models.AvailableModel
import com.galnetix.fmd.models.Dumpster
import com.galnetix.fmd.models.DumpsterImage
import com.galnetix.fmd.models.LatLng
import com.galnetix.fmd.utils.FDatabaseManager
import com.galnetix.fmd.utils.UserType
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.firebase.database.FirebaseDatabase
import com.google.maps.GeocodingApiRequest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

// A tall screen, so every row of the home list is laid out.
@Config(qualifiers = "h2000dp")
@RunWith(RobolectricTestRunner::class)
class CreateEditDumpsterTest {
    private lateinit var ownerId: String
    private lateinit var main: DumpsterMainActivity

    @Before
    fun setUp() {
        Accounts.reset()
        GeocodingApiRequest.clearKnownAddresses()
        ownerId = Accounts.register("owner@example.com")
        main = Accounts.openAppAs("owner@example.com", UserType.DUMPSTER) as DumpsterMainActivity
    }

    @After
    fun tearDown() = Accounts.reset()

    private fun home() = main.activeFragment as MyDumpsterListFragment
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun View.error(id: Int) = findViewById<TextView>(id).error?.toString()
    /**
     * Idles with an argument of 100 where the other helpers use the default, so uploads and
     * database writes started by the click finish first.
     */
    private fun View.click(id: Int) { findViewById<View>(id).performClick(); AppDriver.idle(100) }
    private fun stored(key: String) = FirebaseDatabase.read("dumpsters/$key")
    private fun value(key: String, path: String) = stored(key).child(path).value
    private fun menu(id: Int) { main.toolbar().menu.performIdentifierAction(id, 0); AppDriver.idle() }
    /**
     * A view of the given type is returned itself without searching its children; otherwise every
     * child is searched in order.
     */
    private fun <T : View> View.all(type: Class<T>): List<T> =
            if (type.isInstance(this)) listOf(type.cast(this)) else (0 until ((this as? ViewGroup)?.childCount ?: 0)).flatMap { (this as ViewGroup).getChildAt(it).all(type) }
    /**
     * True when the field's autocomplete adapter holds exactly this text.
     */
    private fun View.suggests(id: Int, text: String) = findViewById<AutoCompleteTextView>(id).adapter.let { a -> (0 until a.count).any { a.getItem(it) == text } }

    private fun openCreateForm(button: Int): Pair<DumpsterCreateNewList, View> {
        home().requireView().findViewById<View>(button).performClick()
        // follow() returns the activity the click started, which owns the form fragment.
        val create = AppDriver.follow(main) as DumpsterCreateNewList
        return create to (create.activeFragment as CreateEditDumpster).requireView()
    }

    private fun fill(form: View, address: String, city: String = "Springfield", state: String = "IL", zip: String = "62701") {
        form.findViewById<EditText>(R.id.edtAddress).setText(address)
        form.findViewById<EditText>(R.id.edtCity).setText(city)
        form.findViewById<EditText>(R.id.edtState).setText(state)
        form.findViewById<EditText>(R.id.edtZip).setText(zip)
    }

    /** Picks new photos in the image picker of the form's screen. */
    private fun pick(screen: android.support.v4.app.Fragment, count: Int, bytes: ByteArray = byteArrayOf(1, 2, 3)): List<File> {
        screen.view!!.click(R.id.buttonAddImage)
        val files = List(count) { File.createTempFile("photo", ".jpg").apply { writeBytes(bytes) } }
        val clip = ClipData.newRawUri("", Uri.fromFile(files[0]))
        files.drop(1).forEach { clip.addItem(ClipData.Item(Uri.fromFile(it))) }
        // Calls the fragment's result handler directly, skipping the picker, with every file as an
        // item of one ClipData.
        screen.onActivityResult(553, Activity.RESULT_OK, Intent().apply { clipData = clip })
        // Returned so a test can delete a file and make its upload fail.
        return files
    }

    /** A listing another writer stored, its photos under https URLs as the real storage gives them. */
    private fun seed(address: String, rented: Boolean = false): String {
        val dumpster = Dumpster(ownerId, address, "Springfield", "IL", "62701", LatLng(39.8, -89.6), 30f, 30f,
                hashMapOf("Yard" to true), AvailableModel("Jun 1, 2030", "Jun 9, 2030"), AvailableModel("08:00 AM", "05:00 PM"), true, false,
                listOf(DumpsterImage("a", "https://storage.invalid/a.jpg"), DumpsterImage("b", "https://storage.invalid/b.jpg")), 1L, 1L, true, null, 30f)
        // Any entry under rents marks the listing as rented, which blocks deleting it.
        if (rented) dumpster.rents = hashMapOf("r1" to true)
        FDatabaseManager.getInstance().addDumpster(dumpster) { _, _ -> }
        AppDriver.idle(100)
        return dumpster.key
    }

    private fun openListing(address: String): View {
        val rows = home().requireView().findViewById<RecyclerView>(R.id.recyclerView)
        (0 until rows.childCount).map { rows.getChildAt(it) }.first { AppDriver.texts(it)[0].startsWith(address) }.performClick()
        AppDriver.idle(100)
        return (main.activeFragment as CreateEditDumpster).requireView()
    }

    @Test
    fun createListingsWithPhotosEnableOneAndFillTheAddressFromTheMap() {
        val (create, form) = openCreateForm(R.id.fabAddDumpster)
        assertTrue(form.suggests(R.id.edtCity, "Springfield") && form.suggests(R.id.edtState, "Illinois"))
        form.findViewById<SeekBar>(R.id.seekbarDumpsterSize).progress = 3
        form.findViewById<SeekBar>(R.id.seekbarPrice).progress = 15
        // Size progress 3 gives 2.0 and price progress 15 gives $40.00; the edit test's 20 gives
        // 45, so one price step is one dollar.
        assertEquals("2.0", form.text(R.id.txtDumpsterSize))
        assertEquals("$40.00", form.text(R.id.txtPrice))

        form.click(R.id.txtDateAvailable)
        var dialog = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        // Months count from 0, so 5 is June, stored as "June 05, 2030".
        dialog.window!!.decorView.all(DatePicker::class.java).zip(listOf(5, 9)) { picker, day -> picker.updateDate(2030, 5, day) }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppDriver.idle()
        form.click(R.id.txtTimeAvailable)
        dialog = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        dialog.window!!.decorView.all(TimePicker::class.java).zip(listOf(8, 18)) { picker, hour -> picker.hour = hour; picker.minute = 30 }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppDriver.idle()
        assertEquals("08:30 AM  -  06:30 PM", form.text(R.id.txtTimeAvailable))

        form.findViewById<Switch>(R.id.switchUnloadAvailable).isChecked = true
        form.findViewById<CheckBox>(R.id.checkboxTypeYard).isChecked = true
        pick(create.activeFragment!!, 2)
        fill(form, "12 Main St", state = "Illinois")
        form.click(R.id.buttonSubmit)

        // Finds the shown dialogs' progress bar with max 200 and checks that it is full once the
        // submit finished.
        val bar = ShadowDialog.getShownDialogs().flatMap { it.window!!.decorView.all(ProgressBar::class.java) }.first { it.max == 200 }
        assertEquals(200, bar.progress)
        val key = home().myAllDumpsters.single().key
        // A new listing is stored disabled until the enable screen's switch is used.
        assertEquals(false, value(key, "enable"))
        // The form was filled with "Illinois", but the stored state is the abbreviation.
        assertEquals("IL", value(key, "state"))
        assertEquals(2.0, (value(key, "availableSize") as Number).toDouble(), 0.0)
        assertEquals(40L, value(key, "unitPrice"))
        assertEquals("June 05, 2030", value(key, "availableDate/from"))
        assertEquals("08:30 AM", value(key, "availableTime/from"))
        assertEquals("06:30 PM", value(key, "availableTime/to"))
        assertEquals(true, value(key, "availableUnload"))
        assertEquals(true, value(key, "type/Yard"))
        assertTrue(stored(key).child("location/lat").exists())
        assertEquals(2L, stored(key).child("images").childrenCount)
        // The second image's URL serves the very bytes that were picked.
        assertArrayEquals(byteArrayOf(1, 2, 3), java.net.URL(value(key, "images/1/url") as String).readBytes())

        val enable = create.activeFragment as CreateDumpsterEnableFragment
        enable.view!!.click(R.id.switchEnable)
        assertEquals(true, value(key, "enable"))
        enable.view!!.click(R.id.buttonViewMyList)
        // View my list finishes the create activity and returns to the home list, which shows the
        // full address.
        assertTrue(create.isFinishing)
        assertTrue(AppDriver.texts(home().requireView()).contains("12 Main St, Springfield, IL 62701"))

        // The second listing's address comes from the map, which opens again after a pick.
        val (create2, second) = openCreateForm(R.id.btnAddDumpster)
        // Runs twice to check that the map dialog opens again after a pick and refills the cleared
        // fields.
        repeat(2) {
            fill(second, "", "", "", "")
            second.click(R.id.buttonSelectLocationInMap)
            val mapDialog = ShadowDialog.getLatestDialog()
            assertTrue(mapDialog.isShowing)
            var map: GoogleMap? = null
            (create2.supportFragmentManager.findFragmentById(R.id.myMap) as SupportMapFragment).getMapAsync { map = it }
            // Taps the first listing's stored location, which reverse geocodes back to its
            // address.
            map!!.clickMap(home().myAllDumpsters.single().location!!.toAndroidGmsMapsLatLng())
            mapDialog.findViewById<Button>(R.id.buttonSelectLocation).performClick()
            AppDriver.idle()
            assertEquals(listOf("12 Main St", "Springfield", "IL", "62701"), listOf(R.id.edtAddress, R.id.edtCity, R.id.edtState, R.id.edtZip).map { second.text(it) })
        }
    }

    @Test
    fun submitShowsEachFieldErrorAndAnAddressGeocodingCannotMatch() {
        val (create, form) = openCreateForm(R.id.fabAddDumpster)
        form.click(R.id.buttonSubmit)
        assertEquals(listOf("Invalid address", "Invalid city", "Invalid state", "Invalid zip code"),
                listOf(R.id.edtAddress, R.id.edtCity, R.id.edtState, R.id.edtZip).map { form.error(it) })

        fill(form, "12 Main St", city = "Phoenix")
        form.click(R.id.buttonSubmit)
        // With city Phoenix and state IL, both city and state are flagged while address and zip
        // pass.
        assertEquals(listOf(null, "Invalid city", "Invalid state", null),
                listOf(R.id.edtAddress, R.id.edtCity, R.id.edtState, R.id.edtZip).map { form.error(it) })

        fill(form, "12 Main St")
        form.click(R.id.buttonSubmit)
        // Once the address fields pass, the missing waste types and images are listed in one
        // toast.
        assertEquals("Require following fields: Waste types, Images of dumpster", ShadowToast.getTextOfLatestToast())

        // Geocoding finds no street number in the first, and nothing at all for the second.
        form.findViewById<CheckBox>(R.id.checkboxTypeMetal).isChecked = true
        val photo = pick(create.activeFragment!!, 1).single()
        for (address in listOf("Main Street", ",,,")) {
            ShadowToast.reset()
            fill(form, address)
            form.click(R.id.buttonSubmit)
            // Each failing address keeps the form open and stores nothing.
            assertEquals(main.getString(R.string.cant_get_your_geocode), ShadowToast.getTextOfLatestToast())
            assertTrue(create.activeFragment is CreateEditDumpster)
        }
        assertFalse(FirebaseDatabase.read("dumpsters").exists())

        // A map point whose nearest address has no street number fills nothing, and says so.
        form.click(R.id.buttonSelectLocationInMap)
        var map: GoogleMap? = null
        (create.supportFragmentManager.findFragmentById(R.id.myMap) as SupportMapFragment).getMapAsync { map = it }
        // This point's nearest address has no street number, so no field is changed.
        map!!.clickMap(com.google.android.gms.maps.model.LatLng(39.8, -89.6))
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.buttonSelectLocation).performClick()
        AppDriver.idle()
        assertEquals(main.getString(R.string.cant_reverse_geocode), ShadowToast.getTextOfLatestToast())
        assertEquals(",,,", form.text(R.id.edtAddress))

        // A photo that fails to upload is left out, and the listing is still made.
        photo.delete()
        fill(form, "12 Main St")
        form.click(R.id.buttonSubmit)
        assertTrue(create.activeFragment is CreateDumpsterEnableFragment)
        assertFalse(stored(home().myAllDumpsters.single().key).hasChild("images"))
    }

    @Test
    fun viewEditUpdateCancelAndEnableAListing() {
        val key = seed("12 Main St")
        val form = openListing("12 Main St")
        assertEquals("12 Main St", form.text(R.id.edtAddress))
        assertEquals("08:00 AM  -  05:00 PM", form.text(R.id.txtTimeAvailable))
        // An opened listing is read-only until the edit menu item is chosen.
        assertFalse(form.findViewById<EditText>(R.id.edtAddress).isEnabled)
        assertFalse(form.findViewById<Button>(R.id.buttonSubmit).isEnabled)

        menu(R.id.edit)
        assertTrue(form.findViewById<EditText>(R.id.edtAddress).isEnabled)
        fill(form, "14 Main St")
        form.findViewById<SeekBar>(R.id.seekbarPrice).progress = 20
        form.findViewById<SeekBar>(R.id.seekbarDumpsterSize).progress = 3
        form.findViewById<GridView>(R.id.gridViewImages).getChildAt(0).findViewById<View>(R.id.buttonRemove).performClick()
        pick(main.activeFragment!!, 1)
        form.click(R.id.buttonSubmit)
        assertEquals(main.getString(R.string.update_successful), ShadowToast.getTextOfLatestToast())
        assertEquals("14 Main St", value(key, "address"))
        // Price progress 20 gives 45.
        assertEquals(45L, value(key, "unitPrice"))
        assertEquals(listOf(10.0, 2.0), listOf("maxSize", "availableSize").map { (value(key, it) as Number).toDouble() })
        // Removing image "a" moves "b" to index 0, and the new upload is added after it with a
        // localhost URL.
        assertEquals("https://storage.invalid/b.jpg", value(key, "images/0/url"))
        assertTrue((value(key, "images/1/url") as String).startsWith("http://localhost:"))
        assertEquals(2L, stored(key).child("images").childrenCount)
        assertFalse(form.findViewById<EditText>(R.id.edtAddress).isEnabled)

        // A photo that fails to upload stops the image save with its error; the stored images stay.
        menu(R.id.edit)
        pick(main.activeFragment!!, 1).single().delete()
        form.click(R.id.buttonSubmit)
        assertEquals(main.getString(R.string.error_update_images), ShadowToast.getTextOfLatestToast())
        // The failed update leaves the stored images as they were.
        assertTrue((value(key, "images/1/url") as String).startsWith("http://localhost:"))

        menu(R.id.edit)
        fill(form, "99 Elm St")
        menu(R.id.cancel)
        // Cancel puts back the stored address and makes the form read-only again.
        assertEquals("14 Main St", form.text(R.id.edtAddress))
        assertFalse(form.findViewById<EditText>(R.id.edtAddress).isEnabled)

        // Each switch tap writes enable straight away, with no submit.
        form.click(R.id.switchEnableDumpster)
        assertEquals(false, value(key, "enable"))
        form.click(R.id.switchEnableDumpster)
        assertEquals(true, value(key, "enable"))
    }

    @Test
    fun editAListingWhosePhotosTheAppUploaded() {
        val (create, form) = openCreateForm(R.id.fabAddDumpster)
        form.findViewById<CheckBox>(R.id.checkboxTypeYard).isChecked = true
        pick(create.activeFragment!!, 3)
        fill(form, "12 Main St")
        form.click(R.id.buttonSubmit)
        val key = home().myAllDumpsters.single().key
        val uploaded = (0..2).map { value(key, "images/$it/url") as String }
        (create.activeFragment as CreateDumpsterEnableFragment).view!!.click(R.id.buttonViewMyList)

        val edit = openListing("12 Main St")
        menu(R.id.edit)
        fill(edit, "14 Main St")
        edit.findViewById<GridView>(R.id.gridViewImages).getChildAt(1).findViewById<View>(R.id.buttonRemove).performClick()
        pick(main.activeFragment!!, 1, byteArrayOf(7, 8))
        ShadowToast.reset()
        edit.click(R.id.buttonSubmit)
        // The whole update, images included, shows a single toast.
        assertEquals(1, ShadowToast.shownToastCount())
        assertEquals(main.getString(R.string.update_successful), ShadowToast.getTextOfLatestToast())
        assertEquals("14 Main St", value(key, "address"))
        // Removing the middle photo keeps the first and third uploads in order at indexes 0 and 1,
        // and the new photo goes to index 2.
        assertEquals(listOf(uploaded[0], uploaded[2]), (0..1).map { value(key, "images/$it/url") })
        assertArrayEquals(byteArrayOf(7, 8), java.net.URL(value(key, "images/2/url") as String).readBytes())
        assertEquals(3L, stored(key).child("images").childrenCount)
    }

    @Test
    fun deleteAsksFirstAndIsRefusedWhileTheListingHasRents() {
        val free = seed("12 Main St")
        val later = seed("14 Main St")
        seed("16 Main St", rented = true)

        var form = openListing("16 Main St")
        menu(R.id.edit)
        form.click(R.id.buttonDelete)
        assertEquals(main.getString(R.string.cant_delete_dumpster_because_in_progressing_rents),
                (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString())
        main.onBackPressed()
        AppDriver.idle(100)

        // Rented while the owner confirms: the backend refuses.
        form = openListing("14 Main St")
        menu(R.id.edit)
        form.click(R.id.buttonDelete)
        // The listing becomes rented after the confirmation opens, so the check happens again when
        // delete is confirmed.
        FirebaseDatabase.getInstance().reference.child("dumpsters/$later/rents/r2").setValue(true)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppDriver.idle(100)
        assertEquals("This dumpster has rents, so it can't be deleted.", ShadowToast.getTextOfLatestToast())
        assertTrue(stored(later).exists())
        main.onBackPressed()
        AppDriver.idle(100)

        form = openListing("12 Main St")
        menu(R.id.edit)
        form.click(R.id.buttonDelete)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // The negative button deletes nothing.
        assertTrue(stored(free).exists())
        form.click(R.id.buttonDelete)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppDriver.idle(100)
        assertNull(stored(free).value)
        assertTrue(main.activeFragment is MyDumpsterListFragment)
        // Of the three seeded listings, two remain after the delete.
        assertEquals(2, home().myAllDumpsters.size)
    }
}
