/*
 * Exercises the app's Room database under Robolectric, in three tests, through its notification
 * DAO and a BluetoothRepository. The first test checks that notification rows get distinct ids and
 * that the unviewed count falls as single rows are marked viewed. The second checks that a
 * Bluetooth button is renamed by MAC address and removed by uuid. The third opens a hand-built
 * version-2 file, which keeps its old row and counts it as viewed. Each test first drops the
 * cached database, so the migration test can write its old file before getDatabase opens it.
 */
package com.melrorel.campusshield.repositories

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RoomTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun forgetOpenDatabase() {
        // The database is a process-wide singleton; each test here starts from its own file.
        AppRoomDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    }

    /**
     * Both test rows pass 0 as the first field, so the two distinct ids counted below must be
     * given on insert.
     */
    private fun note(notificationId: Int, viewed: Boolean) = Notification(0, null, "Title $notificationId",
        "Message", "massNote", null, 1L, null, notificationId, false, viewed)

    @Test
    fun notificationsGetTheirOwnIdsAndAreMarkedViewedByRow() = runBlocking(Dispatchers.IO) {
        val dao = AppRoomDatabase.getDatabase(app, GlobalScope).notificationDao()
        dao.insert(note(41, false))
        dao.insert(note(42, false))
        val rows = dao.getAllNotifications()
        assertEquals(2, rows.map { it.id }.distinct().size)
        assertEquals(2, dao.getUnviewedCount())
        val second = dao.getNoteByNotificationId(42)!!
        // setAsViewed takes the row id read back, not notification id 42, and the unviewed count
        // then goes from 2 to 1.
        dao.setAsViewed(second.id)
        assertEquals(1, dao.getUnviewedCount())
        assertNull(dao.getNoteByNotificationId(7))
    }

    @Test
    fun bluetoothButtonsAreRenamedByAddressAndDeletedByUuid() = runBlocking(Dispatchers.IO) {
        val repository = BluetoothRepository(AppRoomDatabase.getDatabase(app, GlobalScope).bluetoothDao())
        repository.insert(Bluetooth("uuid-1", "key", "80:E4:DA:00:00:01", "F2", "", 5L, 100, 0, 3.0f, 2))
        repository.updateNickname("Backpack", "80:E4:DA:00:00:01")
        assertEquals("Backpack", repository.getBluetoothButtonByMacAddress("80:E4:DA:00:00:01")!!.nickname)
        repository.delete("uuid-1")
        assertNull(repository.getBluetoothButtonByMacAddress("80:E4:DA:00:00:01"))
    }

    @Test
    fun aVersionTwoDatabaseMigratesAndKeepsItsNotificationsAsViewed() = runBlocking(Dispatchers.IO) {
        // Writes the old table, which has no viewed column, before any Room instance exists.
        val old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("notification_database").apply { parentFile!!.mkdirs() }, null)
        old.execSQL("CREATE TABLE notification_table (id INTEGER NOT NULL, communicationId INTEGER, title TEXT NOT NULL, " +
                "message TEXT NOT NULL, communicationType TEXT NOT NULL, icon TEXT, date INTEGER NOT NULL, PRIMARY KEY(id))")
        old.insert("notification_table", null, ContentValues().apply {
            put("id", 1); put("title", "Old"); put("message", "Kept"); put("communicationType", "massNote"); put("date", 1L)
        })
        // SQLite's user version is what Room reads as the schema version, so opening the file runs
        // the migration from 2.
        old.version = 2
        old.close()

        val database = AppRoomDatabase.getDatabase(app, GlobalScope)
        val dao = database.notificationDao()
        assertEquals(listOf("Kept"), dao.getAllNotifications().map { it.message })
        assertEquals(0, dao.getUnviewedCount())
        dao.insert(note(9, false))
        assertEquals(1, dao.getUnviewedCount())
        // The Bluetooth table is present after the migration and is empty.
        assertEquals(0, database.bluetoothDao().getAllBluetoothButtons().size)
    }
}
