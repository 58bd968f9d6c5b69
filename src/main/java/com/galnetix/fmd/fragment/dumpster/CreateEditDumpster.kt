/*
 * Drives a form that either creates a new dumpster listing or shows an existing one for viewing,
 * editing and deletion, chosen by the arguments built in newInstance. In edit mode the dumpster
 * passed in is kept as originalDumpster, and a copy in dumpster is what the form loads and what
 * update writes back, so Cancel can restore the untouched values. Saving runs as a fixed chain.
 * checkDumpsterInformation validates the form, checkAddressInformation geocodes the typed address
 * and accepts it only if compareAddress agrees, and then submit or update saves the record.
 * uploadImages then sends local photos one at a time before the progress HUD closes. The map
 * dialog and reverseGeocode only prefill the address fields, while the stored address and location
 * come from the geocoding check at save time.
 */
package com.galnetix.fmd.fragment.dumpster

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import com.afollestad.materialdialogs.MaterialDialog
import com.borax12.materialdaterangepicker.date.DatePickerDialog
import com.borax12.materialdaterangepicker.time.TimePickerDialog
import com.esafirm.imagepicker.features.ImagePicker
import com.esafirm.imagepicker.model.Image
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.MarkerOptions
import com.google.firebase.auth.FirebaseAuth
import com.google.maps.GeoApiContext
import com.google.maps.GeocodingApi
import com.google.maps.model.AddressComponent
import com.google.maps.model.AddressComponentType
import com.google.maps.model.LatLng
import com.galnetix.fmd.R
import com.galnetix.fmd.activity.BaseActivity
import com.galnetix.fmd.activity.DumpsterCreateNewList
import com.galnetix.fmd.adapter.dumpster.DumpsterImagesAdapter
import com.galnetix.fmd.custom.ExpandableHeightGridView
import com.galnetix.fmd.custom.isHttpURL
import com.galnetix.fmd.models.AvailableModel
import com.galnetix.fmd.models.Dumpster
import com.galnetix.fmd.utils.AppManager
import com.galnetix.fmd.utils.FDatabaseManager
import com.galnetix.fmd.utils.FStorageManager
import com.galnetix.fmd.utils.Global
import com.galnetix.fmd.utils.getColorExt
import com.kaopiz.kprogresshud.KProgressHUD

import java.text.DateFormatSymbols
import java.util.Calendar
import java.util.Date

class CreateEditDumpster : DumpsterBaseFragment() {
    /**
     * Both pickers are created in initComponents with their ranges preset and are reused for every
     * later show.
     */
    private lateinit var datePickerDialog: DatePickerDialog
    private lateinit var timePickerDialog: TimePickerDialog
    /**
     * Created in initComponents. changeEditMode uses it behind the isCreatedView guard.
     */
    private lateinit var imageAdapter: DumpsterImagesAdapter
    /**
     * Built once in onCreate from a key in string resources. The forward and reverse geocoding
     * requests share it.
     */
    private lateinit var geoContext: GeoApiContext

    /**
     * Defaults to true when the argument is missing. It decides the title, the menu, the submit
     * label, whether the delete and enable controls are visible, and whether saving goes to submit
     * or update.
     */
    internal var isCreateMode = true
    private var googleMap: GoogleMap? = null
    /**
     * The revered fields hold the address that last passed the geocoding check in
     * checkAddressInformation, or the stored one in edit mode. submit and update save these values
     * rather than reading the text fields again.
     */
    var reversedAddress: String? = null
    var reveredCity: String? = null
    var reveredState: String? = null
    var reveredZipCode: String? = null
    /**
     * Date and time ranges kept as display strings. initComponents presets them, the pickers
     * overwrite them, and checkDumpsterInformation only tests that none of them is null.
     */
    private var availableDatesFrom: String? = null
    private var availableDatesTo: String? = null
    private var availableTimeFrom: String? = null
    private var availableTimeTo: String? = null
    /**
     * A Google Maps services LatLng for the verified address, converted to the app's own LatLng
     * type when saved.
     */
    var selectedLocation: LatLng? = null
    /**
     * Kept while the map dialog exists so that opening it again reuses it. It is set back to null
     * after a location is picked, so the next open builds a fresh dialog.
     */
    private var mapDialog: MaterialDialog? = null

    /**
     * The working copy that the form loads and that update changes in place. originalDumpster
     * stays untouched, and deletePrompt also reads its rent ids.
     */
    private var dumpster: Dumpster? = null
    private var originalDumpster: Dumpster? = null // Backup for Cancel
    /**
     * Saved in onCreateOptionsMenu so the edit and cancel items can be swapped later, both from
     * the menu handler and after a successful update.
     */
    private var optionMenu: Menu? = null
    private var isEditing = false
    /**
     * Every change of the flag goes through here, so the enabled state of the controls is
     * refreshed at once.
     */
    private fun setEditing(value: Boolean) {
        this.isEditing = value
        changeEditMode()
    }

    /**
     * Holds both already uploaded images, whose path is an http URL, and newly picked local files.
     * The grid, the picker preselection and uploadImages all work from this list and tell the two
     * kinds apart by isHttpURL.
     */
    private var selectedImages = mutableListOf<Image>()
    /**
     * Filled when an image is removed from the grid and cleared when the original info is
     * reloaded.
     */
    private var removedImages = mutableListOf<Image>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // A missing flag means create mode. The dumpster argument exists only when newInstance
            // was called for edit mode with a non-null dumpster.
            isCreateMode = it.getBoolean(ARG_PARAM1, true)
            (it.getSerializable(ARG_PARAM2) as? Dumpster)?.let {
                // Backup from Arguments
                originalDumpster = it

                // Apply to active dumpster (copy)
                dumpster = it.copy()
            }
        }
        // The geocoding context must exist before any click reaches reverseGeocode or
        // checkAddressInformation, so it is built here rather than with the view.
        geoContext = GeoApiContext.Builder()
                .apiKey(getString(R.string.google_geocoding_key))
                .build()

        // Only edit mode has the edit and cancel menu items.
        if (!isCreateMode) setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_dumpster_create_new_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Listeners and create-mode defaults are installed first. In edit mode the stored values
        // then overwrite those defaults and lock the controls.
        initComponents()

        // Both conditions are needed because showOriginalDumpsterInfo dereferences dumpster
        // without a null check.
        if (!isCreateMode && dumpster != null) {
            showOriginalDumpsterInfo()
        }
    }

    override fun onResume() {
        super.onResume()
        // The back button and the detail title are set again on every resume, and only in edit
        // mode.
        if (!isCreateMode) {
            (mContext as BaseActivity).showBackButton(true, getString(R.string.detail_dumpster))
        }
    }

    override fun getTitle(): String {
        return if (isCreateMode) getString(R.string.create_new_list)
        else getString(R.string.edit)
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)

        // After inflation, the visibility of edit and cancel is changed only by
        // onOptionsItemSelected and by a successful update.
        if (!isCreateMode)
            inflater?.inflate(R.menu.dumpster_edit_cancel, menu)

        optionMenu = menu
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.cancel -> {
                // Cancel reloads a fresh copy of the backup, so edits left in dumpster are
                // dropped. Without a backup the item is reported as not handled and nothing
                // changes.
                dumpster = originalDumpster?.copy() ?: return false
                // Editing is turned off before the reload. showOriginalDumpsterInfo turns it off
                // again at its end.
                this.setEditing(false)
                showOriginalDumpsterInfo()

                optionMenu?.findItem(R.id.edit)?.isVisible = true
                optionMenu?.findItem(R.id.cancel)?.isVisible = false

            }
            R.id.edit -> {
                // Edit unlocks the controls and swaps the menu so that only cancel is offered.
                setEditing(true)
                optionMenu?.findItem(R.id.cancel)?.isVisible = true
                optionMenu?.findItem(R.id.edit)?.isVisible = false
            }
            else -> return super.onOptionsItemSelected(item)
        }

        return true
    }

    private fun initComponents() {
        // The enable row exists only for an existing dumpster.
        requireView().findViewById<LinearLayout>(R.id.viewEnableDumpster).visibility =
                if (isCreateMode) View.GONE else View.VISIBLE
        // The checked state is set before the listener is attached, so loading the value does not
        // trigger a database write.
        requireView().findViewById<Switch>(R.id.switchEnableDumpster).isChecked = dumpster?.enable ?: false
        requireView().findViewById<Switch>(R.id.switchEnableDumpster).setOnCheckedChangeListener { _, isChecked ->
            val hud = showProgressHUD(mContext)
            // Each toggle writes straight to the database, whatever the edit mode and without the
            // submit button. On failure only a toast is shown, and the switch keeps its new
            // position.
            FDatabaseManager.getInstance().dumpsterEnable(isChecked, dumpster!!.key) { success, msg ->
                hud.dismiss()
                if (!success)
                    Global.showToast(mContext as BaseActivity, msg)
            }
        }

        // The suggestions list every city of every state in AppManager, capitalized, and are not
        // narrowed to the chosen state. The state and city pair is checked later in
        // checkDumpsterInformation.
        val city = AppManager.getInstance().states.flatMap { it.cities }.map { it.capitalize() }
        val cityAdapter = ArrayAdapter(
                mContext,
                android.R.layout.simple_dropdown_item_1line, city
        )
        requireView().findViewById<AutoCompleteTextView>(R.id.edtCity).setAdapter(cityAdapter)

        val states = AppManager.getInstance().states.map { it.name }
        val stateAdapter = ArrayAdapter(
                mContext,
                android.R.layout.simple_dropdown_item_1line, states
        )
        requireView().findViewById<AutoCompleteTextView>(R.id.edtState).setAdapter(stateAdapter)
        requireView().findViewById<TextView>(R.id.buttonSelectLocationInMap).setOnClickListener {
            openMapDialog()
        }

        // The size label is 0.5 plus half the progress, the same formula the listener, submit and
        // update use. It starts at the seek bar maximum; a maximum of 19, for example, would show
        // 10.0.
        requireView().findViewById<TextView>(R.id.txtDumpsterSize).text = String.format(
                "%.1f",
                0.5.toFloat() + requireView().findViewById<SeekBar>(R.id.seekbarDumpsterSize).max / 2.0.toFloat()
        )
        // Starting at the largest size keeps the seek bar in step with the label computed just
        // above.
        requireView().findViewById<SeekBar>(R.id.seekbarDumpsterSize).progress =
                requireView().findViewById<SeekBar>(R.id.seekbarDumpsterSize).max
        requireView().findViewById<SeekBar>(R.id.seekbarDumpsterSize).setOnSeekBarChangeListener(
                object : SeekBar.OnSeekBarChangeListener {
                    override fun onStopTrackingTouch(seekBar: SeekBar?) {}

                    override fun onStartTrackingTouch(seekBar: SeekBar?) {}

                    // Each step is half a unit: progress 0 shows 0.5 and progress 3 shows 2.0.
                    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                        requireView().findViewById<TextView>(R.id.txtDumpsterSize).text = String.format(
                                "%.1f", 0.5.toFloat() + progress.toFloat() / 2
                        )
                    }
                })

        requireView().findViewById<SeekBar>(R.id.seekbarPrice).progress = 10 // 25 + 10 = 35$
        // The price is 25 plus the progress in whole units, shown with two decimals.
        requireView().findViewById<TextView>(R.id.txtPrice).text = String.format(
                "$%.2f",
                0.0.toFloat() + 25 + requireView().findViewById<SeekBar>(R.id.seekbarPrice).progress
        )
        requireView().findViewById<SeekBar>(R.id.seekbarPrice)
                .setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {

                    override fun onStopTrackingTouch(seekBar: SeekBar?) {}

                    override fun onStartTrackingTouch(seekBar: SeekBar?) {}

                    // Progress 0 shows the lowest price, $25.00, and each step adds one unit.
                    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                        requireView().findViewById<TextView>(R.id.txtPrice).text =
                                String.format("$%.2f", 0.0.toFloat() + 25 +  progress)
                    }

                })

        // Date Available
        val calendar = Calendar.getInstance()
        // The default range runs from today to ten days later. Calendar.add on DAY_OF_YEAR carries
        // over into the next month or year, and the year, month and day of both ends are read to
        // preset the picker.
        this.availableDatesFrom = Global.getDateString(calendar)
        // Calendar months are zero based, and the picker and the DateFormatSymbols lookup below
        // use the same numbering.
        val fromYear = calendar.get(Calendar.YEAR)
        val fromMonth = calendar.get(Calendar.MONTH)
        val fromDay = calendar.get(Calendar.DAY_OF_MONTH)
        calendar.add(Calendar.DAY_OF_YEAR, 10)
        this.availableDatesTo = Global.getDateString(calendar)
        val toYear = calendar.get(Calendar.YEAR)
        val toMonth = calendar.get(Calendar.MONTH)
        val toDay = calendar.get(Calendar.DAY_OF_MONTH)

        requireView().findViewById<TextView>(R.id.txtDateAvailable).text = String.format(
                "%s  -  %s",
                availableDatesFrom, availableDatesTo
        )
        // The picker returns both ends at once. Each end is formatted as the full month name, a
        // two-digit day and a four-digit year, with monthOfYear used as a zero-based index into
        // the month names of the default locale.
        datePickerDialog = DatePickerDialog.newInstance(
                { _, year, monthOfYear, dayOfMonth, yearEnd, monthOfYearEnd, dayOfMonthEnd ->
                    val fromDate = String.format(
                            "%s %02d, %04d",
                            DateFormatSymbols().months[monthOfYear], dayOfMonth, year
                    )
                    val toDate = String.format(
                            "%s %02d, %04d",
                            DateFormatSymbols().months[monthOfYearEnd], dayOfMonthEnd, yearEnd
                    )
                    requireView().findViewById<TextView>(R.id.txtDateAvailable).text = String.format(
                            "%s  -  %s", fromDate, toDate
                    )
                    // The darker text color marks a range the user has actually chosen, as opposed
                    // to the preset.
                    requireView().findViewById<TextView>(R.id.txtDateAvailable)
                            .setTextColor(resources.getColorExt(R.color.colorPrimaryDark))
                    availableDatesFrom = fromDate
                    availableDatesTo = toDate
                }, fromYear, fromMonth, fromDay, toYear, toMonth, toDay
        )
        requireView().findViewById<TextView>(R.id.txtDateAvailable).setOnClickListener {
            // The library dialog is shown through the activity's framework fragment manager. If
            // mContext is not an Activity, a null manager is passed.
            datePickerDialog.show((mContext as? Activity)?.fragmentManager, "DatePickerDialog")
        }

        // Time Available
        val timeString = CreateEditDumpsterInitComponentsTimeFormatClosure
        // timeString gives the hh:mm a form every reader parses, so the defaults read 09:00 AM
        // and 05:00 PM and a pick of 20:05 becomes 08:05 PM.
        this.availableTimeFrom = timeString(9, 0)
        this.availableTimeTo = timeString(17, 0)
        requireView().findViewById<TextView>(R.id.txtTimeAvailable).text = String.format(
                "%s  -  %s",
                availableTimeFrom, availableTimeTo
        )
        // The picker opens preset to the same 09:00 to 17:00 range and returns both ends together.
        timePickerDialog = TimePickerDialog.newInstance(
                { _, hourOfDay, minute, hourOfDayEnd, minuteEnd ->
                    val fromTime = timeString(hourOfDay, minute)
                    val toTime = timeString(hourOfDayEnd, minuteEnd)
                    requireView().findViewById<TextView>(R.id.txtTimeAvailable).text = String.format(
                            "%s  -  %s",
                            fromTime, toTime
                    )
                    requireView().findViewById<TextView>(R.id.txtTimeAvailable)
                            .setTextColor(resources.getColorExt(R.color.colorPrimaryDark))
                    availableTimeFrom = fromTime
                    availableTimeTo = toTime
                }, 9,
                0,
                false,
                17,
                0
        )
        requireView().findViewById<TextView>(R.id.txtTimeAvailable).setOnClickListener {
            timePickerDialog.show((mContext as? Activity)?.fragmentManager, "TimePickerDialog")
        }

        // Both availability switches start off. In edit mode they are then loaded from the
        // dumpster.
        requireView().findViewById<Switch>(R.id.switchUnloadAvailable).isChecked = false
        requireView().findViewById<Switch>(R.id.switchPickUpAvailable).isChecked = false

        // Images
        requireView().findViewById<TextView>(R.id.buttonAddImage).setOnClickListener { openImagePicker() }
        // The adapter starts empty and is refilled from selectedImages after every change, always
        // as a list of paths.
        imageAdapter = DumpsterImagesAdapter(mContext!!, listOf())
        imageAdapter.setClickListener(object :
                DumpsterImagesAdapter.DumpsterImagesListener {
            override fun onRemove(position: Int) {
                // The position is range-checked against selectedImages, because the grid shows
                // that list in the same order.
                if (position in 0 until selectedImages.size) {
                    // Remove - Replace
                    val image = selectedImages.removeAt(position)
                    removedImages.add(image)

                    // The grid is rebuilt from the remaining paths so that later positions still
                    // line up with selectedImages.
                    imageAdapter.replaceImagesWith(selectedImages.map { it.path })
                }
            }

            override fun onSelectItem(position: Int, imageUrl: String?) {
                // Tapping any image previews the whole list of paths. The position and URL given
                // by the adapter are not used.
                previewPhotos(ArrayList(selectedImages.map { it.path }))
            }
        })
        requireView().findViewById<ExpandableHeightGridView>(R.id.gridViewImages).isExpanded = true
        requireView().findViewById<ExpandableHeightGridView>(R.id.gridViewImages).adapter = imageAdapter

        requireView().findViewById<Button>(R.id.buttonSubmit).setText(if (isCreateMode) R.string.submit else R.string.update)
        requireView().findViewById<Button>(R.id.buttonSubmit).setOnClickListener {
            // Address verification is asynchronous and ends in saving. It runs only when the local
            // form checks pass.
            if (checkDumpsterInformation())
                checkAddressInformation()
        }

        // Delete is shown only for an existing dumpster, and changeEditMode disables it until
        // editing starts.
        requireView().findViewById<Button>(R.id.buttonDelete).visibility =
                if (isCreateMode) View.GONE else View.VISIBLE
        requireView().findViewById<Button>(R.id.buttonDelete).setOnClickListener {
            deletePrompt()
        }
    }

    @SuppressLint("SetTextI18n")
    private fun showOriginalDumpsterInfo() {
        // Requires dumpster to be set. Callers reach this point only in edit mode with a dumpster
        // loaded.
        val dumpster = dumpster!!

        requireView().findViewById<EditText>(R.id.edtAddress).setText(dumpster.address)
        requireView().findViewById<EditText>(R.id.edtAddress).error = null
        requireView().findViewById<AutoCompleteTextView>(R.id.edtCity).setText(dumpster.city)
        requireView().findViewById<AutoCompleteTextView>(R.id.edtState).setText(dumpster.state)
        requireView().findViewById<EditText>(R.id.edtZip).setText(dumpster.zip)

        // The stored address counts as already verified, so update could save it unchanged. The
        // geocoding check on update replaces these values anyway.
        reversedAddress = dumpster.address
        reveredCity = dumpster.city
        reveredState = dumpster.state
        reveredZipCode = dumpster.zip
        // Converted to the Google Maps services LatLng that the geocoding code uses. It is null
        // when the dumpster has no location.
        selectedLocation = dumpster.location?.toGoogleMapsLatLng()

        val availableSize = dumpster.availableSize
        requireView().findViewById<TextView>(R.id.txtDumpsterSize).text = String.format(
                "%.1f",
                availableSize
        )
        // This inverts the label formula: a size of 2.0 gives progress 3, and 0.5 gives progress
        // 0.
        requireView().findViewById<SeekBar>(R.id.seekbarDumpsterSize).progress = (availableSize * 2 - 1).toInt()

        // Types are stored as a map keyed by these exact names. A missing key leaves its box
        // unchecked, and a null map leaves all boxes as they were.
        dumpster.type?.let { type ->
            requireView().findViewById<CheckBox>(R.id.checkboxTypeHousehold).isChecked =
                    type["Household"] ?: false
            requireView().findViewById<CheckBox>(R.id.checkboxTypeYard).isChecked =
                    type["Yard"] ?: false
            requireView().findViewById<CheckBox>(R.id.checkboxTypeConstruction).isChecked =
                    type["Construction"] ?: false
            requireView().findViewById<CheckBox>(R.id.checkboxTypeConcrete).isChecked =
                    type["Concrete"] ?: false
            requireView().findViewById<CheckBox>(R.id.checkboxTypeMetal).isChecked =
                    type["Metal"] ?: false
        }

        // The saved strings are loaded as they are, without reparsing. The pickers keep the
        // presets given in initComponents.
        requireView().findViewById<TextView>(R.id.txtDateAvailable).text = dumpster.availableDate?.formattedString()
        this.availableDatesFrom = dumpster.availableDate?.from
        this.availableDatesTo = dumpster.availableDate?.to

        requireView().findViewById<TextView>(R.id.txtTimeAvailable).text = dumpster.availableTime?.formattedString()
        this.availableTimeFrom = dumpster.availableTime?.from
        this.availableTimeTo = dumpster.availableTime?.to

        requireView().findViewById<Switch>(R.id.switchUnloadAvailable).isChecked = dumpster.availableUnload
        requireView().findViewById<Switch>(R.id.switchPickUpAvailable).isChecked = dumpster.availablePickup
        // Rebuilds selectedImages from the stored images. Each one becomes an Image whose path is
        // its URL, so isHttpURL marks it as already uploaded and uploadImages skips it; the list
        // index serves as the id.
        dumpster.images?.let { images ->
            selectedImages.clear()
            removedImages.clear()

            images.forEachIndexed { index, image ->
                val imageObject = Image(index.toLong(), image.fileName, image.url)
                selectedImages.add(imageObject)
            }

            imageAdapter.replaceImagesWith(images.map { it.url })
        }

        // The price text here is the plain float, so 40 reads $40.0. The seek bar goes back to the
        // price minus 25, so 40 gives progress 15.
        dumpster.unitPrice?.let { price ->
            val priceValue = price.toFloat()

            requireView().findViewById<TextView>(R.id.txtPrice).text = "$$priceValue"
            requireView().findViewById<SeekBar>(R.id.seekbarPrice).progress = (priceValue - 25).toInt()
        }

        // Loading ends in view-only mode. The user must choose Edit from the menu to change
        // anything.
        this.setEditing(false)
    }

    private fun openMapDialog() {
        // On the first open the dialog is built and shown. Its map loads asynchronously, and its
        // select button is wired in the same pass.
        if (mapDialog == null) {
            mapDialog = MaterialDialog.Builder(mContext!!)
                    .customView(R.layout.view_maps, false)
                    .show()

            val customView = mapDialog!!.customView
            if (customView != null) {
                // The tapped point belongs to this build of the dialog only. A rebuilt dialog
                // starts with no selection.
                var selectPoint: com.google.android.gms.maps.model.LatLng? = null
                (fragmentManager?.findFragmentById(R.id.myMap) as? SupportMapFragment)?.getMapAsync { map ->
                    googleMap = map
                    showMyLocation()

                    // The tapped point becomes the selected location
                    map.setOnMapClickListener { point ->
                        map.clear()
                        // Clearing first leaves at most one marker on the map, for the latest tap.
                        map.addMarker(MarkerOptions().position(point))
                        selectPoint = point
                    }
                }

                customView.findViewById<Button>(R.id.buttonSelectLocation).setOnClickListener {
                    // Without a tap the dialog simply closes and the fields stay as they were.
                    if (selectPoint != null)
                        reverseGeocode(selectPoint!!)
                    mapDialog?.dismiss()
                    mapDialog = null
                    // Its map fragment goes too, so the next dialog can add one under the same id.
                    fragmentManager?.findFragmentById(R.id.myMap)?.let { fragmentManager?.beginTransaction()?.remove(it)?.commitNow() }
                }
            }
        } else {
            // A reused dialog keeps its map, its marker and its tapped point.
            mapDialog?.show()
        }
    }

    private fun openImagePicker() {
        // Only local files are passed as the picker's preselection, so remote images are neither
        // shown nor counted there. At most five images can be chosen in one run.
        ImagePicker.create(this)
                .toolbarArrowColor(Color.BLACK)
                .limit(5)
                .showCamera(true)
                .origin(ArrayList(selectedImages.filter { !it.path.isHttpURL() }))
                .enableLog(true)
                .toolbarArrowColor(Color.WHITE)
                .theme(R.style.ImagePickerTheme)
                .start()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (ImagePicker.shouldHandle(requestCode, resultCode, data)) {
            // Remote images are kept, and every local one is replaced by the picker's result,
            // which includes the preselected files the user left checked.
            selectedImages = selectedImages.filter { it.path.isHttpURL() }.toMutableList()
            selectedImages.addAll(ImagePicker.getImages(data))
            (requireView().findViewById<ExpandableHeightGridView>(R.id.gridViewImages).adapter as DumpsterImagesAdapter)
                    .replaceImagesWith(selectedImages.map { it.path })
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    @SuppressLint("MissingPermission")
    internal fun showMyLocation() {
        // The result is null when mContext is not a BaseActivity, and in that case nothing
        // happens.
        val hasPermissions = (mContext as? BaseActivity)?.checkLocationPermissions()
        hasPermissions?.let {
            if (it) { //permission already allowed
                // This branch runs only with permission already granted, which is why the lint
                // check is suppressed.
                googleMap?.isMyLocationEnabled = true
            } else {
                (mContext as? BaseActivity)?.requestLocationPermissions()
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // A grant under this request code enables the my-location layer through showMyLocation. A
        // denial leaves the map without it.
        if (requestCode == REQUEST_PERMISSIONS_REQUEST_CODE) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                grantedLocationPermission()
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    private fun grantedLocationPermission() {
        showMyLocation()
    }

    /**
     * Called with the point tapped in the map dialog. It converts the point to the services LatLng
     * and fills the address fields from the first result, a US address, keeping it as the revered
     * fields until the check at save time replaces them.
     */
    private fun reverseGeocode(selectedLocation: com.google.android.gms.maps.model.LatLng) {
        val hud = Global.showProgressHUD(mContext)

        val latLng = LatLng(selectedLocation.latitude, selectedLocation.longitude)
        GeocodingApi.reverseGeocode(geoContext, latLng)
                .setCallback(CreateEditDumpsterReverseGeocodeClosure(this, hud))
    }

    /**
     * Validates in two stages. Address, city, state and zip come first; each bad field is marked
     * with an error, and the method returns early without a toast. Only when those pass are waste
     * type, dates, times and images checked, with every missing item added to a single toast.
     */
    private fun checkDumpsterInformation(): Boolean {
        val stringBuilder = StringBuilder("Require following fields: ")
        var result = true

        if (requireView().findViewById<EditText>(R.id.edtAddress).text.isEmpty() || requireView().findViewById<EditText>(
                        R.id.edtAddress
                ).text.length < 3
        ) {
            requireView().findViewById<EditText>(R.id.edtAddress).error = getText(R.string.invalid_address)
            result = false
        } else {
            requireView().findViewById<EditText>(R.id.edtAddress).error = null
        }
        if (requireView().findViewById<AutoCompleteTextView>(R.id.edtCity).text.isEmpty() || requireView().findViewById<AutoCompleteTextView>(
                        R.id.edtCity
                ).text.length < 3
        ) {
            requireView().findViewById<AutoCompleteTextView>(R.id.edtCity).error = getText(R.string.invalid_city)
            result = false
        } else {
            requireView().findViewById<AutoCompleteTextView>(R.id.edtCity).error = null
        }
        // The state needs at least two characters and must pass AppManager.isValidState.
        if (requireView().findViewById<AutoCompleteTextView>(R.id.edtState).text.isEmpty() || requireView().findViewById<AutoCompleteTextView>(
                        R.id.edtState
                ).text.length < 2 || !AppManager.getInstance().isValidState(
                        requireView().findViewById<AutoCompleteTextView>(R.id.edtState).text.toString()
                )
        ) {
            requireView().findViewById<AutoCompleteTextView>(R.id.edtState).error = getText(R.string.invalid_state)
            result = false
        } else {
            requireView().findViewById<AutoCompleteTextView>(R.id.edtState).error = null
        }
        // The zip needs at least four characters.
        if (requireView().findViewById<EditText>(R.id.edtZip).text
                        .isEmpty() || requireView().findViewById<EditText>(R.id.edtZip).text.length < 4
        ) {
            requireView().findViewById<EditText>(R.id.edtZip).error = getText(R.string.invalid_zip)
            result = false
        } else {
            requireView().findViewById<EditText>(R.id.edtZip).error = null
        }
        // The state and city must also form a pair AppManager knows. This step sets or clears the
        // errors on both fields.
        if (!AppManager.getInstance().isValidStateAndCity(
                        requireView().findViewById<AutoCompleteTextView>(R.id.edtState).text.toString(),
                        requireView().findViewById<AutoCompleteTextView>(R.id.edtCity).text.toString()
                )
        ) {
            requireView().findViewById<AutoCompleteTextView>(R.id.edtState).error = getText(R.string.invalid_state)
            requireView().findViewById<AutoCompleteTextView>(R.id.edtCity).error = getText(R.string.invalid_city)
            result = false
        } else {
            requireView().findViewById<AutoCompleteTextView>(R.id.edtState).error = null
            requireView().findViewById<AutoCompleteTextView>(R.id.edtCity).error = null
        }
        // Field errors stop the check here, so the toast below only ever lists non-address items.
        if (!result) return result
        val selectedTypes = mapOf(
                "Household" to requireView().findViewById<CheckBox>(R.id.checkboxTypeHousehold).isChecked,
                "Yard" to requireView().findViewById<CheckBox>(R.id.checkboxTypeYard).isChecked,
                "Construction" to requireView().findViewById<CheckBox>(R.id.checkboxTypeConstruction).isChecked,
                "Concrete" to requireView().findViewById<CheckBox>(R.id.checkboxTypeConcrete).isChecked,
                "Metal" to requireView().findViewById<CheckBox>(R.id.checkboxTypeMetal).isChecked
        )
        // At least one waste type must be checked.
        if (selectedTypes.none { it.value }) {
            stringBuilder.append(getString(R.string.waste_types)).append(", ")
            result = false
        }
        if (availableDatesFrom == null || availableDatesTo == null) {
            stringBuilder.append(getString(R.string.date_available)).append(", ")
            result = false
        }
        if (availableTimeFrom == null || availableTimeTo == null) {
            stringBuilder.append(getString(R.string.time_available)).append(", ")
            result = false
        }

        // At least one image, local or remote, is required.
        if (selectedImages.isEmpty()) {
            stringBuilder.append(getString(R.string.images_of_dumpster)).append(", ")
            result = false
        }


        if (!result) {
            // Drops the separator after the last item, so the message ends with the last missing
            // label.
            val message = stringBuilder.removeSuffix(", ")

            Toast.makeText(mContext, message.toString(), Toast.LENGTH_LONG).show()
        }

        return result
    }

    /**
     * Builds one query line from the form, geocodes it, and only on an exact match stores the
     * values and saves. The same HUD is handed on to submit or update, so it stays up through the
     * upload.
     */
    private fun checkAddressInformation() {
        val address = requireView().findViewById<EditText>(R.id.edtAddress).text.toString()
        val city = requireView().findViewById<AutoCompleteTextView>(R.id.edtCity).text.toString()
        var state = requireView().findViewById<AutoCompleteTextView>(R.id.edtState).text.toString()
        // A state longer than two characters is turned into its abbreviation by AppManager, so the
        // query, the comparison and the stored value all use the short form.
        if (state.length > 2) {
            state = AppManager.getInstance().abbreviation(state)
        }
        val zipcode = requireView().findViewById<EditText>(R.id.edtZip).text.toString()
        val hud = Global.showProgressHUD(mContext)

        // The query reads address, city, then state and zip, with the country fixed to USA.
        val addressRequest = "$address, $city, $state $zipcode, USA"
        GeocodingApi.newRequest(geoContext)
                .address(addressRequest)
                .setCallback(CreateEditDumpsterCheckAddressInformationClosure(this, address, city, state, zipcode, hud))
    }

    /**
     * Accepts a geocoding result only when the zip, state and city each equal the long or short
     * name of the matching component, ignoring case. The typed street must also equal the street
     * number followed by the short or long route name.
     */
    fun compareAddress(addressModel: AddressModel): Boolean {
        if (addressModel.geocodingResult.formattedAddress == null)
            return false

        var streetNumber: AddressComponent? = null
        var route: AddressComponent? = null
        var city: AddressComponent? = null
        var state: AddressComponent? = null
        var code: AddressComponent? = null

        // Components are sorted by type the same way as in reverseGeocode. A component with
        // several types is kept under the first type that matches in this chain.
        addressModel.geocodingResult.addressComponents.forEach { addCom ->
            val types = addCom.types

            if (types.contains(AddressComponentType.STREET_NUMBER))
                streetNumber = addCom
            else if (types.contains(AddressComponentType.ROUTE))
                route = addCom
            else if (types.contains(AddressComponentType.LOCALITY))
                city = addCom
            else if (types.contains(AddressComponentType.ADMINISTRATIVE_AREA_LEVEL_1))
                state = addCom
            else if (types.contains(AddressComponentType.POSTAL_CODE))
                code = addCom
        }

        // A missing component yields null, which never equals the typed string, so that part
        // fails.
        val codeMatches = addressModel.code.equals(code?.longName, ignoreCase = true) ||
                addressModel.code.equals(code?.shortName, ignoreCase = true)
        val stateMatches = addressModel.state.equals(state?.longName, ignoreCase = true) ||
                addressModel.state.equals(state?.shortName, ignoreCase = true)
        val cityMatches = addressModel.city.equals(city?.longName, ignoreCase = true) ||
                addressModel.city.equals(city?.shortName, ignoreCase = true)
        if (codeMatches && stateMatches && cityMatches) {
            // Street number followed by the route name
            val shortRouteAddress = "${streetNumber?.shortName} ${route?.shortName}"
            // For example, 12 Main St matches number 12 with the short route Main St, and 12 Main
            // Street matches the long route. A missing number or route is rendered as the word
            // null, so the typed address will not match it.
            val longRouteAddress = "${streetNumber?.shortName} ${route?.longName}"

            if (addressModel.address.equals(shortRouteAddress, ignoreCase = true) ||
                    addressModel.address.equals(longRouteAddress, ignoreCase = true)) {
                return true
            }
        }

        return false
    }

    /**
     * Requires a signed-in user, the revered fields and selectedLocation set by
     * checkAddressInformation, and non-null date and time strings.
     */
    internal fun submit(hud: KProgressHUD? = null) {
        val progress: KProgressHUD = hud ?: Global.showProgressHUD(mContext)
        val currentUser = FirebaseAuth.getInstance().currentUser!!
        val userId = currentUser.uid
        val selectedTypes = mapOf(
                "Household" to requireView().findViewById<CheckBox>(R.id.checkboxTypeHousehold).isChecked,
                "Yard" to requireView().findViewById<CheckBox>(R.id.checkboxTypeYard).isChecked,
                "Construction" to requireView().findViewById<CheckBox>(R.id.checkboxTypeConstruction).isChecked,
                "Concrete" to requireView().findViewById<CheckBox>(R.id.checkboxTypeConcrete).isChecked,
                "Metal" to requireView().findViewById<CheckBox>(R.id.checkboxTypeMetal).isChecked
        )
        // Max size comes from the seek bar's maximum and available size from its current position,
        // both through the 0.5 plus half formula. The image list starts empty because images are
        // attached as they upload.
        val newDumpster = Dumpster(
                userId,
                reversedAddress!!,
                reveredCity!!,
                reveredState!!,
                reveredZipCode!!,
                com.galnetix.fmd.models.LatLng(selectedLocation!!),
                0.5.toFloat() + requireView().findViewById<SeekBar>(R.id.seekbarDumpsterSize).max / 2.0.toFloat(),
                0.5.toFloat() + requireView().findViewById<SeekBar>(R.id.seekbarDumpsterSize).progress.toFloat() / 2,
                HashMap(selectedTypes),
                AvailableModel(availableDatesFrom!!, availableDatesTo!!),
                AvailableModel(availableTimeFrom!!, availableTimeTo!!),
                requireView().findViewById<Switch>(R.id.switchUnloadAvailable).isChecked,
                requireView().findViewById<Switch>(R.id.switchPickUpAvailable).isChecked,
                listOf(),
                Date().time,
                Date().time,
                false,
                null,
                25.0.toFloat() + requireView().findViewById<SeekBar>(R.id.seekbarPrice).progress
        )

        // On success the HUD switches to a determinate ring with 100 units per selected image. On
        // failure the second callback value is shown as the error text.
        FDatabaseManager.getInstance().addDumpster(newDumpster) { success, dumpsterId ->
            if (success) {
                progress.setStyle(KProgressHUD.Style.ANNULAR_DETERMINATE).setMaxProgress(selectedImages.size * 100)

                uploadImages(dumpsterId!!, 0, progress)
            } else {
                progress.dismiss()
                Global.showToast(mContext as BaseActivity, dumpsterId, true)
            }
        }
    }

    internal fun update(hud: KProgressHUD? = null) {
        // Without a loaded dumpster nothing is saved, and the HUD that was handed in is closed.
        val dumpster = this.dumpster
        if (dumpster != null) {
            val progress: KProgressHUD = hud ?: Global.showProgressHUD(mContext)
            val selectedTypes = mapOf(
                    "Household" to requireView().findViewById<CheckBox>(R.id.checkboxTypeHousehold).isChecked,
                    "Yard" to requireView().findViewById<CheckBox>(R.id.checkboxTypeYard).isChecked,
                    "Construction" to requireView().findViewById<CheckBox>(R.id.checkboxTypeConstruction).isChecked,
                    "Concrete" to requireView().findViewById<CheckBox>(R.id.checkboxTypeConcrete).isChecked,
                    "Metal" to requireView().findViewById<CheckBox>(R.id.checkboxTypeMetal).isChecked
            )
            // The dumpster is changed in place, so it keeps the new values even if the database
            // write fails.
            dumpster.address = reversedAddress
            dumpster.city = reveredCity
            dumpster.state = reveredState
            dumpster.zip = reveredZipCode
            dumpster.location = com.galnetix.fmd.models.LatLng(selectedLocation!!)
            // As in submit, maxSize is taken from the seek bar's maximum and availableSize from its
            // current position.
            dumpster.maxSize =
                    0.5.toFloat() + requireView().findViewById<SeekBar>(R.id.seekbarDumpsterSize).max / 2.0.toFloat()
            dumpster.availableSize =
                    0.5.toFloat() + requireView().findViewById<SeekBar>(R.id.seekbarDumpsterSize).progress.toFloat() / 2
            dumpster.type = HashMap(selectedTypes)
            dumpster.availableDate = AvailableModel(availableDatesFrom!!, availableDatesTo!!)
            dumpster.availableTime = AvailableModel(availableTimeFrom!!, availableTimeTo!!)
            dumpster.availableUnload = requireView().findViewById<Switch>(R.id.switchUnloadAvailable).isChecked
            dumpster.availablePickup = requireView().findViewById<Switch>(R.id.switchPickUpAvailable).isChecked
            dumpster.unitPrice =
                    25.0.toFloat() + requireView().findViewById<SeekBar>(R.id.seekbarPrice).progress

            // After a successful write, editing ends and the menu swaps back before the images
            // upload. The image list itself is written only when uploadImages finishes.
            FDatabaseManager.getInstance().updateDumpster(dumpster) { success, msg ->
                if (success) {
                    this.setEditing(false)

                    optionMenu?.findItem(R.id.edit)?.isVisible = true
                    optionMenu?.findItem(R.id.cancel)?.isVisible = false

                    Global.showToast(mContext as BaseActivity, R.string.update_successful)
                    uploadImages(dumpster.key, 0, progress)
                } else {
                    progress.dismiss()

                    Global.showToast(mContext as BaseActivity, msg)
                }
            }
        } else {
            hud?.dismiss()
        }
    }

    /**
     * The rent check uses originalDumpster. A dumpster with rent ids cannot be deleted, and an
     * error dialog is shown instead of the confirmation.
     */
    private fun deletePrompt() {
        originalDumpster?.let { newDumpster ->
            if (newDumpster.rentIds().isNotEmpty()) {
                Global.showErrorDialog(
                        mContext!!,
                        R.string.cant_delete_dumpster_because_in_progressing_rents
                )
            } else {
                Global.showDialog(
                        mContext!!,
                        getString(R.string.delete),
                        getString(R.string.are_you_sure_delete_this_dumpster),
                        getString(R.string.delete),
                        getString(R.string.cancel),
                        CreateEditDumpsterDeletePromptConfirmClosure(this, newDumpster),
                        CreateEditDumpsterDeletePromptCancelClosure
                )
            }
        }
    }

    /**
     * Uploads selectedImages one after another by recursion. Each call handles one index and calls
     * itself with the next index from the upload callback, so only one upload runs at a time.
     * Images whose path is already a URL are skipped. Past the end, create mode hands the new id
     * to the host screen and edit mode writes the whole list.
     */
    private fun uploadImages(dumpsterId: String, index: Int, hud: KProgressHUD) {
        if (index < selectedImages.size) {
            if (selectedImages[index].path.isHttpURL()) { // Already uploaded
                uploadImages(dumpsterId, index + 1, hud)
            } else {
                // The upload time in milliseconds serves as the stored name and is passed along
                // with the URL in create mode.
                val uploadTime = Date().time.toString()
                // Progress is the index times 100 plus the current percent. With three images and
                // the second at 40, the ring shows 140 of 300.
                FStorageManager.getInstance().uploadDumpsterImage(selectedImages[index].path, dumpsterId, uploadTime,
                        UploadImagesAction(this, hud, index)) { success, url, error ->
                    if (success && url != null) {
                        // Create mode records each URL as soon as it uploads. Edit mode rewrites
                        // the entry in place so that the later updateImages call stores URLs
                        // instead of local paths.
                        if (isCreateMode) {
                            FDatabaseManager.getInstance().addImageUrl(dumpsterId, uploadTime, url, index)
                        } else {
                            selectedImages[index].path = url
                            selectedImages[index].name = uploadTime
                        }
                    } else {
                        // A failed upload is logged. Create mode goes on with the next image; edit
                        // mode stops with the error, so no local path is stored as a URL.
                        Log.d("Upload", error ?: "")
                        if (!isCreateMode) {
                            hud.dismiss()
                            Global.showToast(mContext as BaseActivity, R.string.error_update_images)
                            return@uploadDumpsterImage
                        }
                    }

                    uploadImages(dumpsterId, index + 1, hud)
                }
            }
        } else {
            if (isCreateMode) {
                hud.dismiss()

                (mContext as? DumpsterCreateNewList)?.openEnableFragment(dumpsterId)
            } else {
                // Edit mode writes the full list at once, including images that were already
                // remote, so removals are saved too.
                FDatabaseManager.getInstance().updateImages(dumpsterId, selectedImages) { success, _ ->
                    hud.dismiss()

                    if (!success)
                        Global.showToast(mContext as BaseActivity, R.string.error_update_images)
                }
            }
        }
    }

    /**
     * Text fields, the map link and the buttons use isEnabled, while seek bars, checkboxes and
     * switches are made non-clickable, and the seek bars are also disabled at the end. Submit and
     * delete are dimmed to half opacity while locked.
     */
    private fun changeEditMode() {
        if (isCreatedView) {
            requireView().findViewById<EditText>(R.id.edtAddress).isEnabled = isEditing
            requireView().findViewById<AutoCompleteTextView>(R.id.edtCity).isEnabled = isEditing
            requireView().findViewById<AutoCompleteTextView>(R.id.edtState).isEnabled = isEditing
            requireView().findViewById<EditText>(R.id.edtZip).isEnabled = isEditing
            requireView().findViewById<TextView>(R.id.buttonSelectLocationInMap).isEnabled = isEditing
            requireView().findViewById<SeekBar>(R.id.seekbarDumpsterSize).isClickable = isEditing
            requireView().findViewById<CheckBox>(R.id.checkboxTypeHousehold).isClickable = isEditing
            requireView().findViewById<CheckBox>(R.id.checkboxTypeYard).isClickable = isEditing
            requireView().findViewById<CheckBox>(R.id.checkboxTypeConstruction).isClickable = isEditing
            requireView().findViewById<CheckBox>(R.id.checkboxTypeConcrete).isClickable = isEditing
            requireView().findViewById<CheckBox>(R.id.checkboxTypeMetal).isClickable = isEditing
            requireView().findViewById<SeekBar>(R.id.seekbarPrice).isClickable = isEditing
            requireView().findViewById<Switch>(R.id.switchUnloadAvailable).isClickable = isEditing
            requireView().findViewById<Switch>(R.id.switchPickUpAvailable).isClickable = isEditing
            // INVISIBLE keeps the add-image button's space in the layout.
            requireView().findViewById<TextView>(R.id.buttonAddImage).visibility =
                    if (isEditing) View.VISIBLE else View.INVISIBLE
            imageAdapter.setEditMode(isEditing)

            requireView().findViewById<Button>(R.id.buttonSubmit).isEnabled = isEditing
            requireView().findViewById<Button>(R.id.buttonDelete).isEnabled = isEditing
            requireView().findViewById<Button>(R.id.buttonSubmit).alpha = if (isEditing) 1.toFloat() else 0.5.toFloat()
            requireView().findViewById<Button>(R.id.buttonDelete).alpha = if (isEditing) 1.toFloat() else 0.5.toFloat()

            requireView().findViewById<SeekBar>(R.id.seekbarDumpsterSize).isEnabled = isEditing
            requireView().findViewById<SeekBar>(R.id.seekbarPrice).isEnabled = isEditing
        }
    }

    companion object {
        private const val ARG_PARAM1 = "isCreateMode"
        private const val ARG_PARAM2 = "dumpster"
        /**
         * Compared in onRequestPermissionsResult; only results with this code lead to
         * showMyLocation.
         */
        private const val REQUEST_PERMISSIONS_REQUEST_CODE = 34

        /**
         * The dumpster is stored only for edit mode with a non-null dumpster; create mode gets
         * just the flag.
         */
        @JvmStatic
        fun newInstance(isCreateMode: Boolean, dumpster: Dumpster?) =
                CreateEditDumpster().apply {
                    arguments = Bundle().apply {
                        putBoolean(ARG_PARAM1, isCreateMode)

                        if (!isCreateMode && dumpster != null)
                            putSerializable(ARG_PARAM2, dumpster)
                    }
                }
    }
}
