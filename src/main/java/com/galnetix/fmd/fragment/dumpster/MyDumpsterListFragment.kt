/*
 * Shows the signed-in user's dumpsters and their active rents, either as a list or on a map, and
 * keeps both views in step with live database updates. Observation starts in onCreate: database
 * callbacks reach the fragment through a weak reference and call the added/updated/removed
 * methods, which change the filtered lists, the adapter and the map marker set together. A search
 * box, the toolbar list/map toggle and EventBus login/logout events drive the view state. Rent
 * updates also post or cancel a "complete dump" rating notification, with reminder counts and
 * notification IDs kept in the "DumpsterRentRate" shared preferences.
 */
package com.galnetix.fmd.fragment.dumpster

import android.annotation.SuppressLint
import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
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
import android.widget.EditText
import android.widget.LinearLayout

import com.google.firebase.auth.FirebaseAuth
import com.galnetix.fmd.R
import com.galnetix.fmd.activity.BaseActivity
import com.galnetix.fmd.activity.DumpsterCreateNewList
import com.galnetix.fmd.activity.DumpsterMainActivity
import com.galnetix.fmd.adapter.dumpster.MyDumpstersAdapter
import com.galnetix.fmd.models.Dumpster
import com.galnetix.fmd.models.Rent
import com.galnetix.fmd.utils.AppManager
import com.galnetix.fmd.utils.FDatabaseManager
import com.galnetix.fmd.utils.MessageEvent
import com.galnetix.fmd.utils.MessageEventType

import java.lang.ref.WeakReference

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MyDumpsterListFragment : DumpsterBaseFragment() {

    private lateinit var adapter: MyDumpstersAdapter

    /**
     * Guards observeMyRentsAndDumpsters so database observers are registered once. It is reset
     * only on LOGGED_OUT, so the next LOGGED_IN event registers them again.
     */
    private var isObserved: Boolean = false

    /**
     * Remembers whether the map or the list was showing, so onViewCreated can restore the same
     * mode when the view is rebuilt.
     */
    private var isShowMap: Boolean = false
    private lateinit var mapFragment: MyMapFragment

    /**
     * Kept from onCreateOptionsMenu so the list/map toggles can be shown or hidden later. Until
     * the menu is created, the safe calls below skip those changes.
     */
    private var optionMenu: Menu? = null

    /**
     * Every rent seen from the database. The rent-change callback in observeMyRentsAndDumpsters
     * removes entries from it or updates them in place.
     */
    internal val mAllRents: MutableList<Rent> = ArrayList()
    /**
     * Rents currently shown. This list object is passed to the adapter's constructor and is then
     * changed only together with an adapter call.
     */
    private val mFilteredRents: MutableList<Rent> = ArrayList()

    /**
     * The full dumpster set, which refreshFilter rebuilds mFilteredDumpsters from.
     */
    internal val myAllDumpsters = ArrayList<Dumpster>()
    /**
     * Dumpsters currently shown. The adapter, the map-ready handler and the marker-click lookup
     * all read it.
     */
    private val mFilteredDumpsters: MutableList<Dumpster> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.apply {

        }

        setHasOptionsMenu(true)
        observeMyRentsAndDumpsters()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_my_dumpster_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<FloatingActionButton>(R.id.fabAddDumpster).setOnClickListener {
            val intent = Intent(activity, DumpsterCreateNewList::class.java)
            activity?.startActivity(intent)
        }

        requireView().findViewById<LinearLayout>(R.id.btnAddDumpster).setOnClickListener {
            val intent = Intent(activity, DumpsterCreateNewList::class.java)
            activity?.startActivity(intent)
        }

        requireView().findViewById<EditText>(R.id.edtSearchQuery).addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                refreshFilter()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable?) {}
        })

        // mContext is force-unwrapped here, so the fragment must be attached to a context before
        // its view is built.
        adapter = MyDumpstersAdapter(mContext!!, mFilteredRents, mFilteredDumpsters)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(mContext, RecyclerView.VERTICAL, false)

        // Only Dumpster and Rent items open a detail screen; the position and any other item type
        // are ignored.
        adapter.itemSelectHandler = { pos, item ->
            when {
                item is Dumpster -> {
                    gotoDumpsterDetail(item)
                }
                item is Rent -> {
                    gotoRentDetail(item)
                }
            }
        }

        // The map is a child fragment declared in the layout. It is passed itself as the map
        // callback, and photo mode is switched on before any markers are added.
        mapFragment = childFragmentManager.findFragmentById(R.id.mapView) as MyMapFragment
        mapFragment.getMapAsync(mapFragment)
        mapFragment.isPhotoMode = true
        // The handler gets a dumpster key and opens the first matching dumpster in the filtered
        // list; an unknown key does nothing.
        mapFragment.onMarkerInfoWindowClickHandler = {
            mFilteredDumpsters.firstOrNull { d -> d.key == it }?.let { d ->
                gotoDumpsterDetail(d)
            }
        }
        // Once the map fragment reports it is ready, every dumpster already in the filtered list
        // is drawn, so items that arrived earlier still get markers.
        mapFragment.onMapReadyHandler = {
            for (d in mFilteredDumpsters) {
                mapFragment.addDumpster(d)
            }
        }
        when {
            !isShowMap -> {
                requireView().findViewById<LinearLayout>(R.id.viewList).visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.viewMapContainer).visibility = View.GONE

                optionMenu?.findItem(R.id.list)?.isVisible = false
                optionMenu?.findItem(R.id.map)?.isVisible = true
            }
            isShowMap -> {
                requireView().findViewById<LinearLayout>(R.id.viewList).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.viewMapContainer).visibility = View.VISIBLE

                optionMenu?.findItem(R.id.list)?.isVisible = true
                optionMenu?.findItem(R.id.map)?.isVisible = false

                mapFragment.zoomToAllMarkers()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        (mContext as BaseActivity).showBackButton(false, getString(R.string.my_dumpsters))
    }

    override fun getTitle(): String {
        return getString(R.string.my_dumpsters)
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater?.inflate(R.menu.dumpster_list_map, menu)
        optionMenu = menu
    }

    /**
     * Switches between the list and map views and flips which menu toggle is visible. isShowMap is
     * updated so a rebuilt view reopens in the same mode.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            R.id.list -> {
                requireView().findViewById<LinearLayout>(R.id.viewList).visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.viewMapContainer).visibility = View.GONE

                optionMenu?.findItem(R.id.list)?.isVisible = false
                optionMenu?.findItem(R.id.map)?.isVisible = true

                isShowMap = false

                true
            }
            R.id.map -> {
                requireView().findViewById<LinearLayout>(R.id.viewList).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.viewMapContainer).visibility = View.VISIBLE

                optionMenu?.findItem(R.id.list)?.isVisible = true
                optionMenu?.findItem(R.id.map)?.isVisible = false

                mapFragment.zoomToAllMarkers()

                isShowMap = true

                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onStart() {
        super.onStart()

        // The isRegistered checks keep a repeated start or stop from registering twice or
        // unregistering an unregistered subscriber, which EventBus rejects.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()

        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this)
    }

    private fun observeMyRentsAndDumpsters() {
        if (isObserved) return
        isObserved = true

        if (FirebaseAuth.getInstance().currentUser == null) return
        val uid = FirebaseAuth.getInstance().currentUser!!.uid

        // Database callbacks hold only a weak reference. Once the fragment is collected, get()
        // returns null and every call through refThis is skipped.
        val refThis = WeakReference<MyDumpsterListFragment>(this)

        // Observe rents list
        FDatabaseManager.getInstance().observeMyRents(uid, AppManager.getInstance().userType, MyDumpsterListFragmentObserveMyRentsAndDumpstersRentAddedClosure(refThis), { rent ->
            if (!isWorkingRent(rent)) {
                // A rent that is no longer working leaves both lists. With an empty list nothing
                // is searched. If no key matches, first throws, the exception is swallowed and
                // removedRent still runs.
                try {
                    refThis.get()?.mAllRents?.let {
                        if (it.size > 0) {
                            val filtered = it.first { r -> r.key == rent.key }
                            it.remove(filtered)
                        }
                    }
                } catch (ex: Exception) {}

                refThis.get()?.removedRent(rent)
            } else {
                // A still-working rent has its matching entry in mAllRents updated in place, then
                // updatedRent refreshes the display and the reminder state.
                refThis.get()?.mAllRents?.let {
                    val filtered = it.first { r -> r.key == rent.key }
                    filtered.updateWith(rent)
                }

                refThis.get()?.updatedRent(rent)
            }
        }, MyDumpsterListFragmentObserveMyRentsAndDumpstersRentRemovedClosure(refThis))
        // Observe dumpster list
        FDatabaseManager.getInstance().observeMyDumpster(uid, MyDumpsterListFragmentObserveMyRentsAndDumpstersDumpsterAddedClosure(refThis), MyDumpsterListFragmentObserveMyRentsAndDumpstersDumpsterChangedClosure(refThis), MyDumpsterListFragmentObserveMyRentsAndDumpstersDumpsterRemovedClosure(refThis))
    }

    /**
     * isMatchWithFilterOption always returns true, so every added dumpster reaches the adapter,
     * the map and the filtered list.
     */
    internal fun addedDumpster(dumpster: Dumpster) {
        // Check whether the dumpster is matched with current search query?
        if (!isMatchWithFilterOption())
            return

        adapter.addDumpster(dumpster)
        mapFragment.addDumpster(dumpster)
        mFilteredDumpsters.add(dumpster)
    }

    /**
     * The existing filtered entry with the same key is updated in place. The adapter and the map
     * are each given the incoming object.
     */
    internal fun updatedDumpster(dumpster: Dumpster) {
        mFilteredDumpsters.firstOrNull { d -> d.key == dumpster.key }?.apply {
            updateWith(dumpster)
        }
        adapter.updateDumpster(dumpster)
        mapFragment.updateDumpster(dumpster)
    }

    internal fun removedDumpster(dumpster: Dumpster) {
        mFilteredDumpsters.firstOrNull { d -> d.key == dumpster.key }?.let {
            mFilteredDumpsters.remove(it)
        }
        adapter.removeDumpster(dumpster)
        mapFragment.removeDumpster(dumpster)
    }

    /**
     * Rents that are already finished (see isWorkingRent) are never displayed.
     */
    internal fun addedRent(rent: Rent) {
        if (isWorkingRent(rent)) {
            adapter.addRent(rent)
            mFilteredRents.add(rent)
        }
    }

    /**
     * If the rent date is under one day old and fewer than two reminders were sent, a rating
     * notification is posted and the count goes up. For example, with a rent made an hour ago the
     * first two updates notify (count 0→1→2). The third update falls through and cancels the
     * notification stored under the rent key.
     */
    private fun updatedRent(rent: Rent) {
        mFilteredRents.firstOrNull { r -> r.key == rent.key }?.updateWith(rent)
        adapter.updateRent(rent)
        // Returns 0 when no count is stored for this key, and null when the fragment has no
        // activity. In the null case no reminder is sent.
        val remindTime = remindTime(rent.key)
        if (System.currentTimeMillis() - rent.rentDate < ONE_DAY_MILLISECOND) {
            if (remindTime != null && remindTime < 2) {
                notifyRating(rent)
                updateTime(rent.key, remindTime + 1)
                return
            }
        }
        val cancelSharedPreferences = activity?.getSharedPreferences("DumpsterRentRate", Context.MODE_PRIVATE)
        // -1 means no notification ID was ever stored for this rent, so there is nothing to
        // cancel.
        val cancelID = cancelSharedPreferences?.getInt(rent.key, -1)
        val cancelNotificationManager = NotificationManagerCompat.from(mContext!!)

        if (cancelID != null && cancelID > -1) {
            cancelNotificationManager.cancel(cancelID)
        }

    }

    internal fun removedRent(rent: Rent) {
        mFilteredRents.firstOrNull { r -> r.key == rent.key }?.let {
            mFilteredRents.remove(it)
        }
        adapter.removeRent(rent)
    }

    /**
     * A rent counts as working until it has both a completeDate and a dumpeeReviewId; if either is
     * null it stays listed.
     */
    private fun isWorkingRent(rent: Rent): Boolean {
        return rent.completeDate == null || rent.dumpeeReviewId == null
    }

    private fun gotoDumpsterDetail(dumpster: Dumpster) {
        (mContext as? DumpsterMainActivity)?.gotoDumpsterDetail(dumpster)
    }

    private fun gotoRentDetail(rent: Rent) {
        (mContext as? DumpsterMainActivity)?.gotoCompleteRentFragment(rent)
    }

    /**
     * Rebuilds the filtered dumpsters from myAllDumpsters and pushes the result to the adapter and
     * the map. With the current filter this keeps every dumpster, whatever the search text.
     */
    fun refreshFilter() {
        this.mFilteredDumpsters.clear()
        this.mFilteredDumpsters.addAll(this.myAllDumpsters.filter { isMatchWithFilterOption() })
        this.adapter.refreshDumpsters(this.mFilteredDumpsters)
        this.mapFragment.refresh(this.mFilteredDumpsters)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: MessageEvent) {
        when (event.type) {
            // Both events call the idempotent observe method, so observers are only registered
            // when isObserved is false.
            MessageEventType.LOGGED_IN,
            MessageEventType.UPDATE_DISTANCE -> {
                observeMyRentsAndDumpsters()
            }
            // Stops both database observers and empties all four lists. Resetting isObserved lets
            // a later LOGGED_IN event subscribe again.
            MessageEventType.LOGGED_OUT -> {
                FDatabaseManager.getInstance().removeObserveForMyDumpster()
                FDatabaseManager.getInstance().removeObserveForMyRents()

                mFilteredDumpsters.clear()
                myAllDumpsters.clear()
                mFilteredRents.clear()
                mAllRents.clear()
                isObserved = false
            }
            else -> {}
        }
    }

    override fun onDestroy() {
        System.gc()
        super.onDestroy()
    }

    /**
     * The reminder count lives under the key "dumpster" + rent key + "time", apart from the
     * notification ID, which is stored under the bare rent key.
     */
    private fun remindTime(key:String): Int? {
        val remindTimeSharedPreferences = activity?.getSharedPreferences("DumpsterRentRate", Context.MODE_PRIVATE)
        return remindTimeSharedPreferences?.getInt("dumpster" + key +"time",0)
    }

    private fun updateTime(key:String,time:Int) {
        val updateTimeSharedPreferences = activity?.getSharedPreferences("DumpsterRentRate", Context.MODE_PRIVATE)
        val editor = updateTimeSharedPreferences?.edit()
        editor?.putInt("dumpster" + key +"time",time)?.apply()
    }

    /**
     * Each rent gets a stable notification ID. A stored ID is reused, otherwise the
     * "currentDumpsterNotificationID" counter is incremented, and both the counter and the rent's
     * ID are saved. With nothing stored, the first ID is 1.
     */
    @SuppressLint("ServiceCast")
    private fun notifyRating(rent: Rent) {
        var notificationID: Int?
        var notification: Notification? = null

        val sharedPreferences = activity?.getSharedPreferences("DumpsterRentRate", Context.MODE_PRIVATE)
        notificationID = sharedPreferences?.getInt(rent.key, -1)
        if (notificationID != null && notificationID < 0 && sharedPreferences != null) {
            val previousID = sharedPreferences.getInt("currentDumpsterNotificationID", 0)
            val newID = previousID + 1
            notificationID = newID
            sharedPreferences.edit().apply {
                this.putInt("currentDumpsterNotificationID", newID)
                this.putInt(rent.key, newID)
                apply()
            }
        }

        val notificationIntent = Intent(
                activity, DumpsterMainActivity::class.java
        )

        notificationIntent.putExtra("drentKey", rent.key)
        notificationIntent.putExtra("dneedRate", true)
        notificationIntent.putExtra("notificationDumpsterID_Dumpster", notificationID)
        notificationIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK
        // The notification ID is also the PendingIntent request code, so each rent gets its own
        // intent. FLAG_UPDATE_CURRENT replaces the extras when the same rent is notified again.
        val pendingIntent = PendingIntent.getActivity(activity, notificationID ?: 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        val channelId = getString(R.string.notification_channel)

        activity?.apply {
            // From Android O on, the builder is given the notification channel ID.
            val nBuilder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationCompat.Builder(this, channelId)
            } else {
                NotificationCompat.Builder(this)
            }

            notification = nBuilder.setContentTitle(rent.dumpee?.fullName())
                    .setContentText(context?.getText(R.string.complete_dump))
                    .setSmallIcon(R.mipmap.ic_notification)
                    .setPriority(Notification.PRIORITY_DEFAULT)
                    .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                    .setChannelId(channelId).setContentIntent(pendingIntent).build()
        }

        val notificationManager = NotificationManagerCompat.from(mContext!!)

        // Nothing is posted unless an activity was available to build the notification and an ID
        // was obtained.
        notification?.let {
            if (notificationID != null) {
                notificationManager.notify(notificationID, it)
            }
        }
    }

    private fun isMatchWithFilterOption(): Boolean = true

    companion object {
        /**
         * 24 × 60 × 60 × 1000 = 86,400,000 ms, the one-day window in which rating reminders may be
         * sent.
         */
        private const val ONE_DAY_MILLISECOND = 86400000
        @JvmStatic
        fun newInstance() = MyDumpsterListFragment().apply {
            arguments = Bundle().apply {

            }
        }
    }
}
