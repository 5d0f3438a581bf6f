/*
 * Shows the user's safety contacts in a list and lets them add new ones from the phone's contact
 * book. The saved contacts are loaded from the API when the screen is created. contactsList is the
 * one list shared by the adapter, the initial load and the add flow, and each insert into it is
 * followed by a matching notifyItemInserted call. Adding a contact needs READ_CONTACTS: the button
 * either opens the picker at once or requests the permission with code 11113, and
 * onRequestPermissionsResult opens the picker once it is granted. onActivityResult then reads the
 * picked contact's name and numbers, shows a chooser, posts the chosen number to the API and puts
 * the returned contact at the top.
 */
package com.melrorel.campusshield.registration

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.graphics.Color
import android.os.Bundle
import android.provider.ContactsContract
import android.widget.Button
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melrorel.campusshield.R
import com.melrorel.campusshield.api.ApiResultHandler
import com.melrorel.campusshield.api.MelroRelApiService
import com.melrorel.campusshield.dataAdapters.SafetyContactAdapter
import com.melrorel.campusshield.dataAdapters.SwipeToDeleteCallback
import com.melrorel.campusshield.helpers.AppColors
import com.melrorel.campusshield.helpers.isPermissionGranted
import com.melrorel.campusshield.helpers.showSnackBar
import com.melrorel.campusshield.models.SafetyContact
import com.squareup.picasso.Picasso
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class SafetyContactsActivity : AppCompatActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var viewManager: RecyclerView.LayoutManager

    /**
     * Handed to SafetyContactAdapter by reference, so items added here show once the adapter is
     * notified; it starts empty and is filled by getContactList.
     */
    private var contactsList: MutableList<SafetyContact> = ArrayList()
    private lateinit var viewAdapter: RecyclerView.Adapter<*>

    val apiService = MelroRelApiService.getMelroRelApi()

    /**
     * onActivityResult ignores any result that does not carry this code.
     */
    private val CONTACT_REQUEST_CODE = 1977

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_safety_contacts)

        //set header colors
        AppColors(this).appColorPrimary.apply {
            val layout: ConstraintLayout = findViewById(R.id.headerSafetyContacts)
            // Inside apply, this is the primary colour string from AppColors, not the activity, so
            // it is what gets parsed as the header colour.
            layout.setBackgroundColor(Color.parseColor(this))
        }

        val addContactButton: Button = findViewById(R.id.buttonAddContact)
        // The request code 11113 ties this request to the branch in onRequestPermissionsResult
        // that opens the picker after a grant.
        addContactButton.setOnClickListener {
            //check if have contact permission
            if (this.isPermissionGranted(Manifest.permission.READ_CONTACTS)){
                openContactBook()
            } else{
                //request permission to access Contacts
                ActivityCompat.requestPermissions(this,
                        arrayOf(Manifest.permission.READ_CONTACTS),
                        11113)
            }
        }


        //set up contact recycler
        viewManager = LinearLayoutManager(this)
        // The adapter is given the same list instance that getContactList and onActivityResult add
        // to.
        viewAdapter = SafetyContactAdapter(contactsList, apiService)
        recyclerView = findViewById<RecyclerView>(R.id.safetyContactRecycler).apply {
            // use this setting to improve performance if you know that changes
            // in content do not change the layout size of the RecyclerView
            setHasFixedSize(true)
            // use a linear layout manager
            layoutManager = viewManager
            // adapter is setup here
            adapter = viewAdapter
        }

        //attach swipe action to recycler
        val itemTouchHelper = ItemTouchHelper(SwipeToDeleteCallback(viewAdapter, this))
        itemTouchHelper.attachToRecyclerView(recyclerView)

        //request permission to access Contacts
        ActivityCompat.requestPermissions(this,
                arrayOf(Manifest.permission.READ_CONTACTS),
                11112)

        // Runs after the adapter is attached, so inserts from the load are shown by the recycler.
        getContactList()
    }

    private fun getContactList() {

        // Runs on the main dispatcher so the list and adapter are changed on the UI thread, while
        // await suspends rather than blocking it.
        GlobalScope.launch(Dispatchers.Main) {
            val result = ApiResultHandler().safeApiCall(
                    call = { apiService.getContactListAsync().await() },
                    errorMessage = "Error getting user lists"
            )
            // A null result leaves the list unchanged.
            result?.let {
                // Contacts are appended and notified one at a time; with an empty list and three
                // results, inserts are notified at positions 0, 1 and 2.
                if(it.size > 0) {
                    it.forEach { safetyContact ->
                        contactsList.add(safetyContact)
                        viewAdapter.notifyItemInserted(contactsList.size - 1)
                    }
                }
            }
        }
    }

    /**
     * The logo is set on every resume, so a URL changed in preferences shows up when the screen
     * returns to the front.
     */
    override fun onResume() {
        super.onResume()

        //get shared preferences and set header logo
        val sharedPref = this.getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE)

        // A missing key gives a blank default, which skips the Picasso load and leaves the
        // layout's own logo in place.
        val logoUrl = sharedPref.getString(this.getString(R.string.institution_logo_url), "")

        if(!logoUrl.isNullOrBlank()){
            Picasso.get()
                    .load(logoUrl)
                    .into(findViewById<ImageView>(R.id.safetyContactsHeaderLogo))
        }
    }

    private fun openContactBook() {
        // ACTION_PICK with the contacts content type opens the system contact picker, whose result
        // comes back to onActivityResult with CONTACT_REQUEST_CODE.
        val contactPickerIntent = Intent(Intent.ACTION_PICK)
        contactPickerIntent.type = ContactsContract.Contacts.CONTENT_TYPE
        startActivityForResult(contactPickerIntent, CONTACT_REQUEST_CODE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        //check if contact is correctly selected in contact book
        if(resultCode == Activity.RESULT_OK && requestCode == CONTACT_REQUEST_CODE){
            val phones =  ArrayList<String>()
            // Stays empty if no contact row is read, and phones then stays empty too, so no dialog
            // is shown.
            var name: String = ""
            //get selected contact uri
            val contactUri = data?.data
            //cursor to hold contact
            var cursor: Cursor? = contactUri?.let { contentResolver.query(it, null, null, null, null) }
            cursor?.run {
                //if at least one item exists
                if(moveToFirst()){
                    //get contact name and ID
                    name = getString(getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME))
                    // The contact id selects every row in the phone table that belongs to this
                    // contact.
                    val contactId = getString(getColumnIndex(ContactsContract.Contacts._ID))
                    //contact phones
                    val phoneCurs: Cursor? = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                            arrayOf(contactId),
                            null)
                    // Comparing with true treats a null cursor as having no rows; each row adds
                    // one number, so a contact with two numbers gives two dialog entries.
                    while (phoneCurs?.moveToNext() == true){
                        val phoneNo = phoneCurs.getString(phoneCurs.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
                        phones.add(phoneNo)
                    }
                    phoneCurs?.close()
                }
                // Closes the contact cursor whether or not a row was found.
                close()
            }

            // A contact with no phone numbers gets no dialog, and nothing is sent.
            if(phones.size > 0){
                //show dialog to select preferred phone

                //create a dialog with listed contacts
                val builder = AlertDialog.Builder(this)
                builder.setTitle(getString(R.string.contacts_choose_preferred_number, name))
                // index is the position of the tapped entry, which matches the order of phones.
                builder.setItems(phones.toTypedArray()) { dialogInterface, index ->
                    //set contact number
                    val contactDetails = SafetyContact(name, phones[index])
                    GlobalScope.launch(Dispatchers.Main) {

                        ApiResultHandler().safeApiCall(
                            call = { apiService.addEmergencyContactAsync(contactDetails).await() },
                            errorMessage = "Error confirming registration"
                        )?.let {
                            // Inserts the contact returned by the API rather than contactDetails,
                            // at position 0 to match the notifyItemInserted call.
                            contactsList.add(0, it)
                            viewAdapter.notifyItemInserted(0)
                        }
                    }
                }
                builder.create()?.show()
            }
        }
    }

    override fun onRequestPermissionsResult(
            requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Only code 11113 is handled; any other code, including the 11112 request from onCreate,
        // falls through.
        when (requestCode) {
            // matches the request code from the add contact button
            11113 -> {
                // Checks the current permission state rather than grantResults.
                if (this.isPermissionGranted(Manifest.permission.READ_CONTACTS)){
                    openContactBook()
                }
                else if (isUserCheckNeverAskAgain()){
                    // set snack bar with resource string notification
                    val myString = getString(R.string.contact_book_permissions_required)
                    // The snackbar is anchored to this screen's root layout.
                    val view: ConstraintLayout = findViewById(R.id.safetyContactsView);
                    showSnackBar(myString,view)
                }

                return
            }
        }

    }

    /*
     * Check if user has selected never ask again
     * return true if user has selected never ask again
     */
    fun isUserCheckNeverAskAgain(): Boolean {
        // This is only reached after the permission is not granted, so a false rationale flag here
        // is taken to mean the system prompt will not appear again.
        return !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)
    }
}
