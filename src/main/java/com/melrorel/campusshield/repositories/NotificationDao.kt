/*
 * Room access to notification_table: insert suspends, and every other query blocks the caller.
 * Lists come newest date first, and viewed is stored as 0 or 1.
 */
package com.melrorel.campusshield.repositories

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface NotificationDao {
    @Insert
    suspend fun insert(notification: Notification)

    @Query("DELETE FROM notification_table WHERE id = :id")
    fun delete(id: Int)

    @Query("SELECT * FROM notification_table ORDER BY date DESC")
    fun getAllNotifications(): List<Notification>

    /**
     * Null when no row matches; migrated rows can share notificationId 0.
     */
    @Query("SELECT * FROM notification_table WHERE notificationId = :id")
    fun getNoteByNotificationId(id: Int): Notification?

    @Query("SELECT COUNT(viewed) " +
            "FROM notification_table WHERE viewed = 0")
    /**
     * Counts rows whose viewed is 0, and returns 0 when there are none.
     */
    fun getUnviewedCount(): Int

    @Query("UPDATE notification_table " +
            "SET viewed = 1 WHERE id = :id")
    /**
     * Matches the generated id, not notificationId; an unknown id changes nothing.
     */
    fun setAsViewed(id: Int)
}
