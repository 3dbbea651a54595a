package com.appnext.nexdk.analytics.models

enum class ModuleType {
    Suggested_Apps_Wider
}
