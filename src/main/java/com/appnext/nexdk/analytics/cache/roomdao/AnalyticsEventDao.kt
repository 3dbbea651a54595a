package com.appnext.nexdk.analytics.cache.roomdao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import com.appnext.nexdk.analytics.cache.roomentity.AnalyticsEvent

@Dao
interface AnalyticsEventDao {
    @Insert
    fun insert(event: AnalyticsEvent)

    @Query("SELECT * FROM analytics_events ORDER BY id")
    fun getAll(): List<AnalyticsEvent>

    @Delete
    fun delete(event: AnalyticsEvent)
}
