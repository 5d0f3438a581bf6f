/*
 * Manages one device contact with ContactsContract batch operations. insertContact writes a raw
 * contact plus its name and phone rows in a single batch and returns the raw contact's URI. The
 * other functions take that URI back: updateContact deletes and re-inserts, which yields a new URI
 * that the caller must keep, while contactExists and getContactPhoneNumbers query it.
 * listAllContacts only logs every contact's name and id.
 */
package com.melrorel.campusshield.helpers

import android.content.ContentProviderOperation
import android.content.Context
import android.content.OperationApplicationException
import android.database.Cursor
import android.net.Uri
import android.os.RemoteException
import android.provider.ContactsContract
import com.melrorel.campusshield.models.InstitutionContact
import timber.log.Timber

fun insertContact(context: Context, contactName: String, contactNumbers: List<String>) : String? {
    val ops = ArrayList<ContentProviderOperation>()
    // This operation sits at index 0 of the batch. Each later row uses withValueBackReference(...,
    // 0) to take the raw contact id that this insert produces, so the name and number rows attach
    // to it within the same batch.
    ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
        .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, "accountType")
        .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, "authAccount")
        .build())

    ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
        .withValue(ContactsContract.Data.MIMETYPE,
            ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
        .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, contactName)
        .build())

    // Each number adds its own phone row. An empty list leaves a contact with a name and no
    // numbers.
    for (contactNumber in contactNumbers) {
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
            .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
            .withValue(ContactsContract.Data.MIMETYPE,
                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
            .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, contactNumber)
            .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, "Safety Services")
            .build())
    }

    try {
        val res = context.contentResolver.applyBatch(ContactsContract.AUTHORITY, ops)
        // Element 0 of the results belongs to the raw contact insert, so its URI identifies the
        // new contact. If the batch throws either caught exception, the trace is printed and the
        // function returns null.
        return res[0].uri.toString()
    } catch (e: RemoteException) {
        e.printStackTrace()
    } catch (e: OperationApplicationException) {
        e.printStackTrace()
    }

    return null
}

/**
 * The delete's result is not checked, so the insert runs whether or not the old contact was
 * removed. The returned URI is the new contact's, or null if the insert failed.
 */
fun updateContact(context: Context, contactUri: String, contactName: String, contactNumbers: List<String>): String? {
    deleteContact(context, contactUri)
    return insertContact(context, contactName, contactNumbers)
}

fun deleteContact(context: Context, contactUri: String) : Boolean {
    val ops = ArrayList<ContentProviderOperation>()
    ops.add(ContentProviderOperation.newDelete(Uri.parse(contactUri)).build())
    // Any exception from the batch is printed and reported as false.
    return try {
        context.contentResolver.applyBatch(ContactsContract.AUTHORITY, ops)
        true
    } catch (e: Exception) {
        e.printStackTrace()
        false
    }
}

/**
 * True only when the query returns a cursor with at least one row; a null cursor or an empty
 * result gives false.
 */
fun contactExists(context: Context, contactUri: String): Boolean {
    context.contentResolver.query(
        Uri.parse(contactUri),
        null,
        null,
        null,
        null)?.use { cursor ->
        if (cursor.moveToFirst()) {
            return true
        }
    }

    return false
}

fun getContactPhoneNumbers(context: Context, contactUri: String): InstitutionContact {
    val cursor: Cursor? = context.contentResolver.query(
        Uri.parse(contactUri),
        null,
        null,
        null,
        null)
    val numbers = arrayListOf<String>()
    var name = ""

    // Only the first row is read. The URI is the raw contact's that insertContact returned, so its
    // id is matched against the phone rows' raw contact id.
    cursor?.use { cursor ->
        if (cursor.moveToFirst()) {
            // A null display name becomes an empty string.
            name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)) ?: ""
            val id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID))
            val phones = context.contentResolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                null,
                ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID + " = " + id,
                null, null)
            // One number is collected per matching phone row; if the phone query returns null, the
            // list stays empty.
            while (phones != null && phones.moveToNext()) {
                val phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
                numbers.add(phoneNumber)
            }
            phones?.close()
        }

    }

    // When the contact cursor is null or empty, the result carries an empty name and an empty
    // number list.
    return InstitutionContact(name, numbers)
}

fun listAllContacts(context: Context) {
    val cursor: Cursor? = context.contentResolver.query(
        ContactsContract.Contacts.CONTENT_URI,
        null,
        null,
        null,
        null)
    // A null cursor or zero rows skips the loop, so nothing is logged.
    if ((cursor?.count ?: 0) > 0) {
        while (cursor != null && cursor.moveToNext()) {
            val id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID))
            val name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME))
            Timber.d("Phone book user - $name - $id")
        }
        cursor?.close()
    }
}
