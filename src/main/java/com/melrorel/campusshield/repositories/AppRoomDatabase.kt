/*
 * Keeps one Room database per process that holds the notification and Bluetooth tables. It is
 * built on the first getDatabase call and shared through INSTANCE. The DAO accessors return
 * Room-generated implementations tied to that instance. A stored file at versions 2 to 7 is walked
 * up to 8 through the migrations in order. A version with no path, such as 1, is dropped and
 * recreated empty.
 */
package com.melrorel.campusshield.repositories

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase
import com.melrorel.campusshield.App
import kotlinx.coroutines.CoroutineScope

/**
 * Raising version needs a matching Migration added in getDatabase, or the destructive fallback
 * wipes both tables.
 */
@Database(entities = [Notification::class, Bluetooth::class], version = 8, exportSchema = false)
abstract class AppRoomDatabase : RoomDatabase() {

    abstract fun notificationDao(): NotificationDao
    abstract fun bluetoothDao(): BluetoothDao

    private class AppDatabaseCallback(
        private val scope: CoroutineScope
    ) : Callback() {
        override fun onOpen(db: SupportSQLiteDatabase) {
            super.onOpen(db)
        }
    }

    companion object {
        @Volatile
        private var INSTANCE: AppRoomDatabase? = null

        fun getDatabase(context: Context, scope: CoroutineScope): AppRoomDatabase {
            // Double-checked locking: the volatile read skips the lock once built, and a second
            // caller entering the block takes the instance the first one built.
            return INSTANCE ?: synchronized(this) {
                INSTANCE?.let { return it }
                val instance = Room.databaseBuilder(
                    App.applicationContext(),
                    AppRoomDatabase::class.java,
                    "notification_database"
                )
                    .addMigrations(MIGRATION_2_3)
                    .addMigrations(MIGRATION_3_4)
                    .addMigrations(MIGRATION_4_5)
                    .addMigrations(MIGRATION_5_6)
                    .addMigrations(MIGRATION_6_7)
                    .addMigrations(MIGRATION_7_8)
                    .fallbackToDestructiveMigration()
                    .addCallback(AppDatabaseCallback(scope))
                    .build()
                // Stored only after build() returns, so no thread reads a half-built instance.
                INSTANCE = instance
                instance
            }
        }
    }
}
