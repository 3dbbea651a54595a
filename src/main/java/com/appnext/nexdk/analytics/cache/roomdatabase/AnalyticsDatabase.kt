package com.appnext.nexdk.analytics.cache.roomdatabase

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.appnext.nexdk.analytics.cache.roomdao.AnalyticsEventDao
import com.appnext.nexdk.analytics.cache.roomentity.AnalyticsEvent

@Database(entities = [AnalyticsEvent::class], version = 1, exportSchema = false)
abstract class AnalyticsDatabase : RoomDatabase() {
    abstract fun analyticsEventDao(): AnalyticsEventDao

    companion object {
        @Volatile
        private var INSTANCE: AnalyticsDatabase? = null

        fun getDatabase(context: Context): AnalyticsDatabase? =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: Room.databaseBuilder(context.applicationContext, AnalyticsDatabase::class.java, "appnext_analytics.db")
                    .build().also { INSTANCE = it }
            }
    }
}
