/*
 * Defines the schema steps that AppRoomDatabase chains to move a stored database from version 2 up
 * to 8. Room runs each step once, when the stored version equals its start number. The resulting
 * tables must match the Bluetooth and Notification entities, or opening fails Room's schema check.
 */
package com.melrorel.campusshield.repositories

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Creates bluetooth_table without batteryVoltage and sdk, which arrive in 5→6. IF NOT EXISTS lets
 * the step pass when the table is already there.
 */
val MIGRATION_2_3 = object : Migration(2,3) {
    override fun migrate(database: SupportSQLiteDatabase) {
        database.execSQL(
            "CREATE TABLE IF NOT EXISTS `bluetooth_table` (`uuid` TEXT NOT NULL, " +
                    "`publicKey` TEXT NOT NULL, `macAddress` TEXT NOT NULL, " +
                    "`name` TEXT NOT NULL, `nickname` TEXT NOT NULL, `registrationDateMillis` " +
                    "INTEGER NOT NULL, `batteryLife` INTEGER NOT NULL, `connectionState` " +
                    "INTEGER NOT NULL, PRIMARY KEY(`macAddress`))"
        )
    }
}

val MIGRATION_3_4 = object : Migration(3,4) {
    override fun migrate(database: SupportSQLiteDatabase) {
        // extraId has no NOT NULL, matching its Int? field, so existing rows read it as null.
        database.execSQL(
            "ALTER TABLE notification_table " +
                    "ADD COLUMN extraId INTEGER DEFAULT NULL"
        )
    }
}

val MIGRATION_4_5 = object : Migration(4,5) {
    override fun migrate(database: SupportSQLiteDatabase) {
        // Adding a NOT NULL column to a table with rows needs a DEFAULT, so existing notifications
        // get safetyPolling false and notificationId 0.
        database.execSQL("ALTER TABLE notification_table ADD COLUMN safetyPolling INTEGER NOT NULL DEFAULT 0")
        database.execSQL("ALTER TABLE notification_table ADD COLUMN notificationId INTEGER NOT NULL DEFAULT 0")

    }
}

val MIGRATION_5_6 = object : Migration(5,6) {
    override fun migrate(database: SupportSQLiteDatabase) {
        // batteryVoltage is nullable like its Float? field, yet existing buttons get 0.0 rather
        // than null, and sdk starts at 1.
        database.execSQL("ALTER TABLE bluetooth_table ADD COLUMN batteryVoltage REAL DEFAULT 0.0")
        database.execSQL("ALTER TABLE bluetooth_table ADD COLUMN sdk INTEGER NOT NULL DEFAULT 1")
    }
}

val MIGRATION_6_7 = object : Migration(6,7) {
    override fun migrate(database: SupportSQLiteDatabase) {
        // Existing notifications are marked viewed (1), so they do not add to the unviewed count
        // after upgrading.
        database.execSQL("ALTER TABLE notification_table ADD COLUMN viewed INTEGER NOT NULL DEFAULT 1")
    }
}

/**
 * Version 8 generates notification ids; an INTEGER PRIMARY KEY column already does that in
 * SQLite, so the table stays as it is.
 */
val MIGRATION_7_8 = object : Migration(7,8) {
    override fun migrate(database: SupportSQLiteDatabase) {
    }
}
