/*
 * Shows the signed-in user's rents and the dumpsters that pass the user's filter options, in
 * either a list or a map, and reminds the user through notifications to rate recent rents.
 * Database observers are started once, from onCreate, through FDatabaseManager. Their callbacks
 * reach the fragment through closures that hold a WeakReference and land in the added, updated and
 * removed methods, which keep mFilteredRents and mFilteredDumpsters in step with the adapter and
 * the map fragment. refreshFilter rebuilds the filtered dumpster list from mAllDumpsters, and
 * EventBus messages received between onStart and onStop restart or tear down the observers on
 * login, distance change and logout. A dialog opened 2.5 seconds after the view is created reports
 * how many dumpsters lie within the filter radius.
 */
package com.galnetix.fmd.fragment.dumpee

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.NotificationCompat
import android.support.v4.app.NotificationManagerCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.google.firebase.auth.FirebaseAuth
import com.galnetix.fmd.R
import com.galnetix.fmd.activity.BaseActivity
import com.galnetix.fmd.activity.DumpeeMainActivity
import com.galnetix.fmd.adapter.dumpee.FilteredDumpstersAdapter
import com.galnetix.fmd.custom.getDate
import com.galnetix.fmd.custom.getTimeSeconds
import com.galnetix.fmd.fragment.dumpster.MyMapFragment
import com.galnetix.fmd.models.Dumpster
import com.galnetix.fmd.models.Rent
import com.galnetix.fmd.utils.AppManager
import com.galnetix.fmd.utils.FDatabaseManager
import com.galnetix.fmd.utils.MessageEvent
import com.galnetix.fmd.utils.MessageEventType
import com.galnetix.fmd.utils.calculateDistance
import java.lang.ref.WeakReference
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class FilteredDumpstersListFragment : DumpeeBaseFragment() {
    /**
     * Created in onViewCreated; the observer callbacks use it inside try blocks, so an event
     * arriving before then throws and is dropped.
     */
    private lateinit var adapter: FilteredDumpstersAdapter
    internal lateinit var mapFragment: MyMapFragment

    private var optionMenu: Menu? = null

    /**
     * Internal; the inline rent-changed callback in observeMyDumpsters merges or removes entries
     * here by key.
     */
    internal val mAllRents = mutableListOf<Rent>()
    /**
     * Holds only rents that passed isWorkingRent in addedRent; this list is handed to the
     * adapter's constructor.
     */
    private val mFilteredRents = mutableListOf<Rent>()

    /**
     * Read here only by refreshFilter, and cleared on logout.
     */
    internal val mAllDumpsters = mutableListOf<Dumpster>()
    /**
     * Dumpsters currently passing both isMatchWithFilterOption and checkFilterDistance; the map's
     * ready handler and info-window handler search this list.
     */
    private val mFilteredDumpsters = mutableListOf<Dumpster>()

    /**
     * Guards observeMyDumpsters so observers are registered at most once, until a LOGGED_OUT event
     * resets it.
     */
    private var isObserved: Boolean = false
    /**
     * Outlives the view, so onViewCreated restores whichever of list or map was last chosen in the
     * options menu.
     */
    private var isShowMap: Boolean = false

    internal var mainDialog: MaterialDialog? = null
    internal var messageLabel: TextView? = null
    /**
     * Set false by the first openDialog call, so the radius dialog appears at most once per
     * fragment instance.
     */
    var isFirstShow = true

    /**
     * Count of filtered dumpsters: reset to 0 in onViewCreated, incremented by addedDumpster and
     * overwritten by refreshFilter.
     */
    internal var numberDumpster: Int by FilteredDumpstersListFragmentNumberDumpsterObservableClosure(0, 0, this)

    /// LifeCycle
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
        }

        setHasOptionsMenu(true)
        // Started here rather than in onViewCreated, so the subscription is kept across view
        // recreation; observeMyDumpsters needs a signed-in Firebase user.
        observeMyDumpsters()
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_filtered_dumpsters_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<EditText>(R.id.edtSearchQuery).addTextChangedListener(object: TextWatcher{
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Each keystroke reruns the whole filter over mAllDumpsters.
                refreshFilter()
            }

        })

        // Reset before the adapter exists, so each new view starts its count at zero.
        numberDumpster = 0

        adapter = FilteredDumpstersAdapter(mFilteredRents, mFilteredDumpsters)

        val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.adapter = adapter

        val layoutManager = LinearLayoutManager(mContext, RecyclerView.VERTICAL, false)
        recyclerView.layoutManager = layoutManager

        // The item-select closure and the marker handler reach navigation through this weak
        // reference; get() yields null once the fragment has been collected.
        val that = WeakReference<FilteredDumpstersListFragment>(this@FilteredDumpstersListFragment)

        adapter.itemSelectHandler = FilteredDumpstersListFragmentOnViewCreatedItemSelectClosure(that)

        mapFragment = childFragmentManager.findFragmentById(R.id.mapView) as MyMapFragment
        // The map fragment serves as its own map-ready callback; dumpsters filtered before the map
        // is ready get their markers from onMapReadyHandler below.
        mapFragment.getMapAsync(mapFragment)
        mapFragment.isPhotoMode = true
        // The handler receives a dumpster key; a key no longer in mFilteredDumpsters is ignored.
        mapFragment.onMarkerInfoWindowClickHandler = {
            mFilteredDumpsters.firstOrNull { dumpster -> dumpster.key == it }?.let {
                that.get()?.gotoDumpsterDetail(it)
            }
        }
        mapFragment.onMapReadyHandler = {
            for (dumpster in mFilteredDumpsters) {
                mapFragment.addDumpster(dumpster)
            }
        }

        // optionMenu is null until onCreateOptionsMenu has run, and the menu item toggles here do
        // nothing in that case.
        if (!isShowMap) {
            view.findViewById<LinearLayout>(R.id.viewList).visibility = View.VISIBLE
            view.findViewById<LinearLayout>(R.id.viewMapContainer).visibility = View.GONE

            optionMenu?.findItem(R.id.list)?.isVisible = false
            optionMenu?.findItem(R.id.map)?.isVisible = true
        }
        else {
            view.findViewById<LinearLayout>(R.id.viewList).visibility = View.GONE
            view.findViewById<LinearLayout>(R.id.viewMapContainer).visibility = View.VISIBLE

            optionMenu?.findItem(R.id.list)?.isVisible = true
            optionMenu?.findItem(R.id.map)?.isVisible = false

            mapFragment.zoomToAllMarkers()
        }

        // openDialog runs 2500 ms later; it returns at once on every call after the first.
        if (!activity!!.isFinishing) {
            Handler().postDelayed({
                openDialog()
            }, DELAY_OPEN_DIALOG_MILLISECOND)
        }
    }

    override fun onResume() {
        super.onResume()
        (mContext as BaseActivity).showBackButton(false, getString(R.string.dumpee_screen_title))
    }

    override fun onPause() {
        // Cancels a dialog still showing; because isFirstShow is already false, openDialog will
        // not show it again for this fragment.
        mainDialog?.let {
            if (it.isShowing) {
                it.cancel()
            }
        }

        super.onPause()
    }

    /// Implementation
    override fun getTitle(): String {
        return getString(R.string.dumpsters)
    }

    /// UI
    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater?.inflate(R.menu.dumpee_list_map_filter, menu)
        // Kept so onViewCreated and onOptionsItemSelected can swap the list and map items.
        optionMenu = menu
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            R.id.list -> {
                // Shows the list, hides the map, swaps which menu item is offered and records the
                // mode in isShowMap.
                view!!.findViewById<LinearLayout>(R.id.viewList).visibility = View.VISIBLE
                view!!.findViewById<LinearLayout>(R.id.viewMapContainer).visibility = View.GONE

                optionMenu?.findItem(R.id.list)?.isVisible = false
                optionMenu?.findItem(R.id.map)?.isVisible = true

                isShowMap = false

                true
            }
            R.id.map -> {
                view!!.findViewById<LinearLayout>(R.id.viewList).visibility = View.GONE
                view!!.findViewById<LinearLayout>(R.id.viewMapContainer).visibility = View.VISIBLE

                optionMenu?.findItem(R.id.list)?.isVisible = true
                optionMenu?.findItem(R.id.map)?.isVisible = false

                // Zooms so all current markers are in view once the map container is visible.
                mapFragment.zoomToAllMarkers()

                isShowMap = true
                true
            }
            R.id.searchFilter -> {
                (mContext as DumpeeMainActivity).openFilterNavigationMenu()

                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    /// Eventbus
    override fun onStart() {
        super.onStart()
        // EventBus throws if the same subscriber registers twice, hence the isRegistered check;
        // events arrive only while the fragment is started.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    override fun onStop() {
        super.onStop()

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    /// Logic
    private fun observeMyDumpsters() {
        // Validate input
        if (isObserved) {
            // A repeated LOGGED_IN or UPDATE_DISTANCE event ends here while observers are already
            // active.
            return
        }

        isObserved = true

        val that = WeakReference<FilteredDumpstersListFragment>(this@FilteredDumpstersListFragment)

        // Throws if no Firebase user is signed in.
        val currentUser = FirebaseAuth.getInstance().currentUser!!
        FDatabaseManager.getInstance().observeMyRents(
                currentUser.uid,
                AppManager.getInstance().userType,
                FilteredDumpstersListFragmentObserveMyDumpstersRentAddedClosure(that),
                { rent: Rent ->
                    if (isWorkingRent(rent)) {
                        // A changed rent that is still working is merged into the mAllRents entry
                        // with the same key, then into the filtered list and adapter.
                        that.get()?.mAllRents?.first { it.key == rent.key }?.updateWith(rent)
                        that.get()?.updatedRent(rent)
                    } else {
                        // A rent that is no longer working is dropped from mAllRents; if no entry
                        // has its key, first throws and the empty catch absorbs it.
                        try {
                            that.get()?.mAllRents?.let { list ->
                                if (list.size > 0) {
                                    list.remove(list.first { it.key == rent.key })
                                }
                            }
                        } catch (e: Exception) {
                        }

                        // removedRent then takes it out of mFilteredRents and the adapter.
                        that.get()?.removedRent(rent)
                    }
                },
                FilteredDumpstersListFragmentObserveMyDumpstersRentRemovedClosure(that)
        )

        // Dumpster add, change and remove events go to three separate closures, each given the
        // weak reference.
        FDatabaseManager.getInstance().observeDumpsters(
                FilteredDumpstersListFragmentObserveMyDumpstersDumpsterAddedClosure(that),
                FilteredDumpstersListFragmentObserveMyDumpstersDumpsterChangedClosure(that),
                FilteredDumpstersListFragmentObserveMyDumpstersDumpsterRemovedClosure(that))
    }

    internal fun addedDumpster(dumpster: Dumpster) {
        try {
            // A new dumpster must pass the option checks and then lie within
            // filterOptions.distance of the current location; any exception, such as a missing
            // current user, drops it silently.
            if (isMatchWithFilterOption(dumpster)) {
                if (checkFilterDistance(
                                dumpster,
                                AppManager.getInstance().currentUser!!.filterOptions.distance)) {
                    adapter.addDumpster(dumpster)
                    mapFragment.addDumpster(dumpster)

                    // The count is raised only for dumpsters that passed, matching what this list
                    // gains.
                    mFilteredDumpsters.add(dumpster)
                    numberDumpster++
                }
            }
        } catch (e: Exception) {
        }
    }

    internal fun updatedDumpster(dumpster: Dumpster) {
        try {
            // Only an entry already in the filtered list is merged; the adapter and map are called
            // in any case.
            mFilteredDumpsters.firstOrNull { it.key == dumpster.key }?.updateWith(dumpster)

            adapter.updateDumpster(dumpster)
            mapFragment.updateDumpster(dumpster)
        } catch (e: Exception) {
        }
    }

    internal fun removedDumpster(dumpster: Dumpster) {
        try {
            // Removal from the filtered list is by key; the adapter and map are called even when
            // no entry matched.
            mFilteredDumpsters.firstOrNull { it.key == dumpster.key }?.let {
                mFilteredDumpsters.remove(it)
            }

            adapter.removeDumpster(dumpster)
            mapFragment.removeDumpster(dumpster)
        } catch (e: Exception) {
        }
    }

    internal fun addedRent(rent: Rent) {
        try {
            // Only working rents are listed and may trigger a rating reminder.
            if (isWorkingRent(rent)) {
                adapter.addRent(rent)
                mFilteredRents.add(rent)

                // Number of reminders already sent for this rent; it is null when the fragment has
                // no activity, and the !! below then throws into the catch.
                var time = remindTime(rent.key)
                val offsetTime = System.currentTimeMillis() - rent.rentDate

                // Example: a rent made 3 hours ago with count 0 sends a reminder and stores 1, and
                // a later add event sends another and stores 2. From then on, or once 24 hours
                // have passed, the code falls through.
                if (offsetTime < ONE_DAY_TIME_MILLISECOND && time!! < 2) {
                    time++
                    notifyRating(rent)
                    updateTime(rent.key, time)
                    return
                }

                // Past the reminder window, a reminder notification still recorded for this rent
                // is cancelled using the id saved by notifyRating.
                val sharedPref = activity?.getSharedPreferences(RENT_RATE, Context.MODE_PRIVATE)
                val notificationID = sharedPref?.getInt(rent.key, -1)
                if (notificationID != null && notificationID > -1) {
                    val manager = NotificationManagerCompat.from(mContext!!)
                    manager.cancel(notificationID)
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Reads the count stored under key + "time"; a rent never reminded gives 0.
     */
    private fun remindTime(key: String): Int? {
        val sharedPref = activity?.getSharedPreferences(RENT_RATE, Context.MODE_PRIVATE)
        return sharedPref?.getInt(key + "time", 0)
    }

    /**
     * apply writes to disk in the background, but the in-memory SharedPreferences value changes at
     * once, so the next remindTime sees it.
     */
    private fun updateTime(key: String, newTime: Int){
        val sharedPref = activity?.getSharedPreferences(RENT_RATE, Context.MODE_PRIVATE)
        sharedPref?.edit()?.putInt(key + "time", newTime)?.apply()
    }

    /**
     * Posts one notification per rent. In RENT_RATE each rent key maps to its own notification id,
     * so a repeat reminder replaces the earlier one instead of stacking.
     */
    @SuppressLint("ServiceCast")
    private fun notifyRating(rent: Rent){
        val sharedPref = activity?.getSharedPreferences(RENT_RATE, Context.MODE_PRIVATE)
        var notificationID = sharedPref?.getInt(rent.key, -1)

        if (notificationID != null && notificationID >= 0) {
        }
        else {
            // New ids come from a counter that starts at 0, so the first rent gets 1 and the next
            // 2; both the counter and the rent's id are saved.
            notificationID = sharedPref?.getInt(CURRENT_NOTIFICATION_ID, 0)!! + 1

            val editor = sharedPref.edit()
            editor.putInt(CURRENT_NOTIFICATION_ID, notificationID)
            editor.putInt(rent.key, notificationID)
            editor.apply()
        }

        // Tapping opens DumpeeMainActivity with the rent key, a rating flag and the notification
        // id as extras.
        val mainIntent = Intent(activity, DumpeeMainActivity::class.java).apply {
            putExtra(RENT_KEY, rent.key)
            putExtra(NEED_RATE, true)
            putExtra(NOTIFICATION_DUMPSTER_ID, notificationID)
            setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        }

        // Using the notification id as request code keeps each rent's PendingIntent distinct;
        // FLAG_UPDATE_CURRENT replaces the extras of an existing one.
        val pendingIntent: PendingIntent = PendingIntent.getActivity(activity, notificationID!!, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT)

        // The channel ID of the notification.
        val id = getString(R.string.notification_channel)

        // Build the notification
        val builder = activity?.let {
            // Before API 26 there are no notification channels, so the builder without a channel
            // id is used.
            if (Build.VERSION.SDK_INT < 26) NotificationCompat.Builder(it)
            else NotificationCompat.Builder(it, id)
        }

        val builtNotification = builder
                ?.setContentTitle(rent.dumpee?.fullName())
                ?.setContentText(context?.getText(R.string.complete_dump))
                ?.setSmallIcon(R.mipmap.ic_notification)
                ?.setPriority(NotificationCompat.PRIORITY_DEFAULT)
                ?.setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                ?.setChannelId(id)
                ?.setContentIntent(pendingIntent)
                ?.build()

        val manager = NotificationManagerCompat.from(mContext!!)
        builtNotification?.let { manager.notify(notificationID!!, it) }
    }

    private fun updatedRent(rent: Rent) {
        try {
            // Merges into the filtered copy when present, then refreshes the adapter's row.
            mFilteredRents.firstOrNull { it.key == rent.key }?.updateWith(rent)
            adapter.updateRent(rent)
        } catch (e: Exception) {
        }
    }

    internal fun removedRent(rent: Rent) {
        try {
            // When the filtered list is empty, the adapter call is skipped too.
            if (mFilteredRents.size > 0) {
                mFilteredRents.firstOrNull { it.key == rent.key }?.let {
                    mFilteredRents.remove(it)
                }

                adapter.removeRent(rent)
            }
        } catch (e: Exception) {
        }
    }



    /**
     * Returns false when either the user's or the dumpster's location is unknown; otherwise
     * compares calculateDistance with the limit, inclusive.
     */
    private fun checkFilterDistance(dumpster: Dumpster, _distance: Float): Boolean {
        var result = false

        // Calculate distance
        AppManager.getInstance().currentLocation?.let {
            if (dumpster.location != null) {
                if (calculateDistance(it, dumpster.location!!) <= _distance) {
                    result = true
                }
            }
        }

        return result
    }

    private fun isMatchWithFilterOption(dumpster: Dumpster): Boolean {
        val currentUser = AppManager.getInstance().currentUser!!
        val filterOptions = currentUser.filterOptions

        // 1. Check date
        val dateOption = filterOptions.date
        // Overlap test, skipped when either side has no date: a dumpster available from day 1 to
        // day 5 fails a filter starting on day 6 or one ending before day 1. A null filter bound
        // is not checked.
        if (dateOption != null && dumpster.availableDate != null) {
            val fromDumpsterDate = dumpster.availableDate!!.from.getDate()
            val toDumpsterDate = dumpster.availableDate!!.to.getDate()

            val fromFilterDate = dateOption.from.getDate()
            if (fromFilterDate != null) {
                if (fromFilterDate.after(toDumpsterDate)) {
                    return false
                }
            }

            val toFilterDate = dateOption.to.getDate()
            if (toFilterDate != null) {
                if (toFilterDate.before(fromDumpsterDate)) {
                    return false
                }
            }
        }

        // 2. Check time
        val timeOption = filterOptions.time
        if (timeOption != null && dumpster.availableTime != null) {
            // Times are compared as seconds from getTimeSeconds with the same overlap test as
            // dates; a filter bound of 0 counts as unset.
            val fromTimeInterval = dumpster.availableTime!!.from.getTimeSeconds()
            val toTimeInterval = dumpster.availableTime!!.to.getTimeSeconds()

            val fromTimeFilter = timeOption.from.getTimeSeconds()
            if (fromTimeFilter != 0L) {
                if (fromTimeFilter > toTimeInterval) {
                    return false
                }
            }

            val toTimeFilter = timeOption.to.getTimeSeconds()
            if (toTimeFilter != 0L) {
                if (toTimeFilter < fromTimeInterval) {
                    return false
                }
            }
        }

        // 3. Check size
        if (dumpster.availableSize < filterOptions.dumpsterSize) {
            // Dumpsters smaller than the requested size are rejected.
            return false
        }

        // 4. Check waste type
        dumpster.type?.let {
            // The dumpster needs at least one waste type set true both in its own map and in the
            // filter's; with no type map at all, the check is skipped.
            val dumpsterTypes = it.filter { it.value }.keys.toList()
            filterOptions.wasteType.filter { it.value }.keys.firstOrNull { dumpsterTypes.contains(it) } ?: return false
        }

        // 5. Check state
        if (filterOptions.additional["In progress"]!! ||
                dumpster.state != "working") {
            // A dumpster whose state is "working" passes only when the "In progress" option is on;
            // any other state passes.
            return true
        }

        return false
    }

    private fun isWorkingRent(rent: Rent): Boolean {
        // A rent stops counting as working only once it has both a complete date and a review id.
        return rent.completeDate == null || rent.reviewId == null
    }

    internal fun gotoDumpsterDetail(dumpster: Dumpster) {
        (mContext as DumpeeMainActivity).gotoDumpsterDetail(dumpster)
    }

    internal fun gotoCompleteRent(rent: Rent) {
        (mContext as DumpeeMainActivity).gotoCompleteRentFragment(rent)
    }

    /**
     * Rebuilds the filtered dumpsters from scratch, checking distance before options, then pushes
     * the whole list to the adapter and map and sets numberDumpster to its size.
     */
    fun refreshFilter() {
        mFilteredDumpsters.clear()

        val filteredDumpsters = mAllDumpsters.filter {
            checkFilterDistance(it, AppManager.getInstance().currentUser!!.filterOptions.distance) &&
                    isMatchWithFilterOption(it)
        }
        mFilteredDumpsters.addAll(filteredDumpsters)
        numberDumpster = mFilteredDumpsters.size
        adapter.refreshDumpsters(mFilteredDumpsters)
        mapFragment.refresh(mFilteredDumpsters)
    }

    /// Eventbus Callback
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: MessageEvent) {
        // LOGGED_IN and UPDATE_DISTANCE call observeMyDumpsters, which does nothing while
        // isObserved is true. LOGGED_OUT removes both observers, empties all four lists and clears
        // isObserved, so the next login subscribes again.
        when (event.type) {
            MessageEventType.LOGGED_IN,
            MessageEventType.UPDATE_DISTANCE -> {
                observeMyDumpsters()
            }

            MessageEventType.LOGGED_OUT -> {
                FDatabaseManager.getInstance().removeObserveForFilteredDumpster()
                FDatabaseManager.getInstance().removeObserveForMyRents()

                mAllRents.clear()
                mFilteredRents.clear()
                mFilteredDumpsters.clear()
                mAllDumpsters.clear()

                isObserved = false
            }
        }
    }

    /// Utilities
    internal fun buildMessage(numberDumpster: Int, distance: Float): String {
        // Fills the format string with the dumpster count and then the distance.
        return getString(R.string.dialog_message_dumpster_in_radius_format,
                numberDumpster, distance)
    }

    private fun openDialog() {
        if (!isFirstShow){
            return
        }

        isFirstShow = false

        if (mainDialog == null) {
            // Built once and kept in mainDialog; its custom view is wired after show.
            mainDialog = MaterialDialog.Builder(mContext!!)
                    .customView(R.layout.dumpsters_dialog, false).build()
            if (!activity!!.isFinishing) {
                mainDialog!!.show()
            }

            // Custom dialog
            mainDialog!!.customView?.let {
                // Kept in a field; with no filter options, the text is set to null and the label
                // shows nothing.
                messageLabel = it.findViewById<TextView>(R.id.messageLabel)
                messageLabel?.text =
                        AppManager.getInstance().currentUser?.filterOptions?.let {
                            buildMessage(numberDumpster, it.distance)
                        }

                it.findViewById<Button>(com.fmd.R.id.buttonCancel).setOnClickListener {
                    mainDialog!!.dismiss()
                }
                // Filter closes the dialog and opens the activity's filter menu; the as? cast
                // skips that when the host is another activity.
                it.findViewById<Button>(R.id.buttonFilter).setOnClickListener {
                    mainDialog!!.dismiss()

                    (mContext as? DumpeeMainActivity)?.openFilterNavigationMenu()
                }
            }
        } else {
            if (!mainDialog!!.isShowing) {
                mainDialog!!.show()
            }
        }
    }

    companion object {
        private const val RENT_RATE = "RentRate"
        private const val RENT_KEY = "rentKey"
        private const val NEED_RATE = "needRate"
        /**
         * 86,400,000 ms, the reminder window used by addedRent.
         */
        private const val ONE_DAY_TIME_MILLISECOND = (1000L * 60 * 60 * 24)
        private const val CURRENT_NOTIFICATION_ID = "currentNotificationID"
        private const val NOTIFICATION_DUMPSTER_ID = "notificationDumpsterID"
        private const val DELAY_OPEN_DIALOG_MILLISECOND = 2500L

        @JvmStatic
        fun newInstance() = FilteredDumpstersListFragment().apply {
            arguments = Bundle().apply {

            }
        }
    }
}
