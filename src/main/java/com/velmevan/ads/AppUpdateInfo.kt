/*
 * Describes an available app update as read from JSON by Gson; each property is bound to a
 * snake_case key through @SerializedName, with one optional release-notes string per language key.
 */
package com.velmevan.ads

import com.google.gson.annotations.SerializedName

/**
 * Because every parameter has a default, Kotlin generates a no-argument constructor, so a key
 * absent from the JSON keeps its default: 0, an empty string, or null for notes.
 */
data class AppUpdateInfo(
    @SerializedName("version_code") val versionCode: Int = 0,
    @SerializedName("version_name") val versionName: String = "",
    @SerializedName("update_url") val updateUrl: String = "",
    // Localized release notes
    @SerializedName("notes_en")    val notesEn: String? = null,
    @SerializedName("notes_ar")    val notesAr: String? = null,
    @SerializedName("notes_bn")    val notesBn: String? = null,
    @SerializedName("notes_de")    val notesDe: String? = null,
    @SerializedName("notes_es")    val notesEs: String? = null,
    @SerializedName("notes_fa")    val notesFa: String? = null,
    @SerializedName("notes_fr")    val notesFr: String? = null,
    @SerializedName("notes_hi")    val notesHi: String? = null,
    @SerializedName("notes_it")    val notesIt: String? = null,
    @SerializedName("notes_ko")    val notesKo: String? = null,
    @SerializedName("notes_ru")    val notesRu: String? = null,
    @SerializedName("notes_tk")    val notesTk: String? = null,
    @SerializedName("notes_tr")    val notesTr: String? = null,
    @SerializedName("notes_ur")    val notesUr: String? = null,
    @SerializedName("notes_zh_cn") val notesZhCn: String? = null,
    @SerializedName("notes_zh_tw") val notesZhTw: String? = null
)
