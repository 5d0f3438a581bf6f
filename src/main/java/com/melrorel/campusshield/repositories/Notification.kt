package com.melrorel.campusshield.repositories

import androidx.annotation.NonNull
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * id is generated on insert; callers pass 0.
 */
@Entity(tableName = "notification_table")
class Notification (
    @PrimaryKey(autoGenerate = true) @NonNull val id: Int,
    @ColumnInfo val communicationId: Int?,
    @ColumnInfo val title: String,
    @ColumnInfo val message: String,
    @ColumnInfo val communicationType: String,
    @ColumnInfo val icon: String?,
    @ColumnInfo val date: Long = System.currentTimeMillis(),
    @ColumnInfo val extraId: Int?,
    @ColumnInfo val notificationId: Int,
    @ColumnInfo val safetyPolling: Boolean,
    @ColumnInfo val viewed: Boolean
)
