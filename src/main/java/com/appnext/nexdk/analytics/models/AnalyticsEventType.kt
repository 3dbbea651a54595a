package com.appnext.nexdk.analytics.models

enum class AnalyticsEventType {
    action
}
