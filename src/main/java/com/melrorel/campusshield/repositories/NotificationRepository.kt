/*
 * Wraps NotificationDao one call per method. allNotifications is queried once at construction, and
 * neither insert nor setAsViewed refreshes it.
 */
package com.melrorel.campusshield.repositories

import androidx.annotation.WorkerThread

class NotificationRepository(private val notificationDao: NotificationDao) {

    val allNotifications: List<Notification> = notificationDao.getAllNotifications()

    fun getNoteByNotificationId(id: Int): Notification? {
        return notificationDao.getNoteByNotificationId(id)
    }

    @WorkerThread
    suspend fun insert(notification: Notification) {
        notificationDao.insert(notification)
    }

    fun getUnviewedCount(): Int {
        return notificationDao.getUnviewedCount()
    }

    fun setAsViewed(id: Int) {
        notificationDao.setAsViewed(id)
    }
}
