/*
 * Shows the stored notifications in a list, with a message when there are none. onAttach empties
 * the shared list and starts a background load. That load reads every record from the Room-backed
 * repository, formats its timestamp, adds a row on the main thread and at the end sets
 * hasUpdatedNotifications. onCreate builds the layout manager and adapter around the list, and
 * onCreateView attaches them to the RecyclerView. updateNotificationList polls the flag every half
 * second, then refreshes the adapter and the empty-list message.
 */
package com.melrorel.campusshield.main

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.melrorel.campusshield.APP_COLOR_EMERGENCY
import com.melrorel.campusshield.APP_COLOR_PRIMARY
import com.melrorel.campusshield.R
import com.melrorel.campusshield.dataAdapters.NotificationsAdapter
import com.melrorel.campusshield.helpers.AppColors
import com.melrorel.campusshield.helpers.getOffsetGrey
import com.melrorel.campusshield.models.UserNotification
import com.melrorel.campusshield.repositories.AppRoomDatabase
import com.melrorel.campusshield.repositories.NotificationRepository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.threeten.bp.Instant
import org.threeten.bp.LocalDateTime
import org.threeten.bp.ZoneId
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.format.FormatStyle

import timber.log.Timber

class NotificationsFragment : Fragment() {


    private var recyclerView: RecyclerView? = null
    /**
     * Both are set in onCreate, which runs before onCreateView attaches them to the RecyclerView.
     */
    private lateinit var viewAdapter: RecyclerView.Adapter<*>
    private lateinit var viewManager: RecyclerView.LayoutManager

    /**
     * False while a load is running and set true only after the last row is added; the polling
     * loop reads it.
     */
    private var hasUpdatedNotifications: Boolean = false

    private lateinit var repository: NotificationRepository
    /**
     * The adapter built in onCreate gets this list, and rows are added to it only on the main
     * thread.
     */
    private var userNotifications: MutableList<UserNotification> = arrayListOf()

    private var primaryColor: String = APP_COLOR_PRIMARY
    private var emergencyColor: String = APP_COLOR_EMERGENCY

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Timber.tag("Notifications")

        viewManager = LinearLayoutManager(context)

        // onAttach has already run, so primaryColor here is the AppColors value, not the default.
        viewAdapter = NotificationsAdapter(userNotifications, primaryColor)

        updateNotificationList()
    }

    override fun onResume() {
        super.onResume()

        updateNotificationList()
    }

    private fun updateNotificationList() {
        GlobalScope.launch(
            Dispatchers.Main
        ) {
            // onCreate and onResume both start this loop; each waits until the load in onAttach
            // has set the flag.
            while (!hasUpdatedNotifications) {
                // Each round waits 500 ms before checking again, so a load that ends at 1.2 s is
                // seen after the third wait, at 1.5 s.
                delay(500L)
            }
            // The view is null if the loop ends before onCreateView or after the view is
            // destroyed; the empty message is then skipped, but the adapter is still notified.
            if (this@NotificationsFragment.view?.findViewById<TextView>(R.id.textZeroNotifications) != null) {
                val zeroNotify = this@NotificationsFragment.view?.findViewById<TextView>(R.id.textZeroNotifications)
                zeroNotify!!.visibility = if (userNotifications.size == 0) View.VISIBLE else View.GONE
            }
            // Asks the adapter to rebind every row, since rows were added without per-item
            // notifications.
            viewAdapter.notifyDataSetChanged()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(R.layout.fragment_notifications, container, false);
        val background = view.findViewById<ConstraintLayout>(R.id.notificationsBackground)
        background.setBackgroundColor(getOffsetGrey(Color.parseColor(primaryColor)));


        var textZeroNotifications: TextView = view.findViewById(R.id.textZeroNotifications);
        // Kept hidden until a load finishes, so the empty message doesn't show while rows are
        // still being read.
        textZeroNotifications.visibility = View.GONE;

        val recyclerView = view.findViewById<RecyclerView>(R.id.notificationsRecycler).apply {
            // use this setting to improve performance if you know that changes
            // in content do not change the layout size of the RecyclerView
            setHasFixedSize(true)

            // use a linear layout manager
            layoutManager = viewManager

            // specify an viewAdapter
            adapter = viewAdapter

        }

        // The local of the same name shadows this field, so the field is assigned explicitly.
        this.recyclerView = recyclerView

        return view
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        val appColors = AppColors(context)
        primaryColor = appColors.appColorPrimary
        emergencyColor = appColors.appColorEmergency


        // A re-attached fragment keeps this list, so it is emptied before the notes are read again,
        // and the list waits for that load.
        userNotifications.clear()
        hasUpdatedNotifications = false

        // No dispatcher is given, so this runs on Dispatchers.Default, off the main thread.
        GlobalScope.launch {
            val database =
                AppRoomDatabase.getDatabase(context, this)
            val notificationDao = database.notificationDao()

            repository = NotificationRepository(notificationDao)

            for (notification in repository.allNotifications) {
                Timber.d(" TIMER note - " + notification.date)
                // Each epoch-millisecond timestamp becomes a long localized date-time string in
                // the device's current zone; a value 3,600,000 greater than another shows one hour
                // later.
                val dateString: String = LocalDateTime.ofInstant(
                    Instant.ofEpochMilli(notification.date),
                    ZoneId.systemDefault()
                ).format(
                    DateTimeFormatter.ofLocalizedDateTime(
                        FormatStyle.LONG
                    ).withZone(
                        ZoneId.systemDefault()
                    )
                )
                // The list the adapter shows changes on the main thread only.
                withContext(Dispatchers.Main) { userNotifications.add(
                    UserNotification(
                        notification.message,
                        notification.communicationType,
                        notification.notificationId,
                        notification.title,
                        notification.id,
                        notification.extraId,
                        notification.icon,
                        dateString,
                        notification.safetyPolling,
                        notification.viewed
                    )
                ) }
            }

            // Set after the loop, so a waiting updateNotificationList sees the full list and not a
            // partial one.
            hasUpdatedNotifications = true
        }
    }
}
