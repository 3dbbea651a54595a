/*
 * Checks a remote update feed some time after an activity starts. If the feed lists a higher
 * version code for this app, it shows a localized dialog that sends the user to an app store or a
 * download page. check is the only public entry: on the activity's lifecycle scope it waits,
 * fetches a map of entries through a lazily built Retrofit service, picks the entry under APP_KEY
 * and compares its versionCode with the installed one. When the entry is newer, it switches to the
 * main thread and calls showUpdateDialog, which picks texts by device language and asks
 * getStoreUrl for a link based on the installing package.
 */
package com.velmevan.ads

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.velmevan.calculator.R
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object UpdateChecker {

    /**
     * Retrofit rejects a base URL that does not end in a slash, so both this value and any value
     * set through BASE_URL_PROPERTY must keep the trailing slash.
     */
    private const val BASE_URL = "https://updates.example/"
    /** A system property that, when set, replaces BASE_URL (a local server for runs and tests). */
    private const val BASE_URL_PROPERTY = "velmevan.update.baseUrl"
    /**
     * Key of this app's entry in the map returned by getAllUpdateData; when the map has no such
     * key, check ends silently.
     */
    private const val APP_KEY = "CalcPro"

    /**
     * The service is built on first access, so BASE_URL_PROPERTY must be set before the first
     * fetch runs; later changes to the property are ignored.
     */
    private val apiService: UpdateApiService by lazy { createApiService() }

    private fun createApiService(): UpdateApiService {
        val retrofit = Retrofit.Builder()
            .baseUrl(System.getProperty(BASE_URL_PROPERTY) ?: BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
        return retrofit.create(UpdateApiService::class.java)
    }

    /**
     * Returns the installed version code, or 0 when the package lookup throws, so any positive
     * remote code then counts as newer in check.
     */
    private fun getCurrentVersionCode(activity: AppCompatActivity): Int {
        return try {
            // API 33 and up need the PackageInfoFlags overload; older releases take the plain int
            // flags.
            val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                activity.packageManager.getPackageInfo(
                    activity.packageName,
                    PackageManager.PackageInfoFlags.of(0)
                )
            } else {
                @Suppress("DEPRECATION")
                activity.packageManager.getPackageInfo(activity.packageName, 0)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // longVersionCode packs versionCodeMajor into the high 32 bits, and toInt keeps
                // only the low 32 bits, which hold versionCode.
                packageInfo.longVersionCode.toInt()
            } else {
                @Suppress("DEPRECATION")
                packageInfo.versionCode
            }
        } catch (e: Exception) {
            0
        }
    }

    /**
     * Maps the package that installed this app to a link that opens its store page. It returns
     * null for an unknown or missing installer, and showUpdateDialog then offers the website
     * button instead.
     */
    private fun getStoreUrl(activity: AppCompatActivity): String? {
        val packageName = activity.packageName
        // A failed lookup is treated like having no installer, so sideloaded and unknown installs
        // share the null path.
        val installerPackage: String? = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                activity.packageManager.getInstallSourceInfo(packageName).installingPackageName
            } else {
                @Suppress("DEPRECATION")
                activity.packageManager.getInstallerPackageName(packageName)
            }
        } catch (e: Exception) {
            null
        }

        return when (installerPackage) {
            "com.android.vending" -> "market://details?id=$packageName"
            "com.huawei.appmarket" -> "appmarket://details?id=$packageName"
            "com.sec.android.app.samsungapps" -> "samsungapps://ProductDetail/$packageName"
            "com.xiaomi.market", "com.xiaomi.mipicks" -> "mimarket://details?id=$packageName"
            "com.bbk.appstore", "com.vivo.appstore" -> "vivomarket://details?id=$packageName"
            "com.oppo.market", "com.heytap.market" -> "oppomarket://details?id=$packageName"
            "com.aurora.store", "com.apkpure.aegon", "com.uptodown",
            "com.indus.appstore",
            "com.nashstore", "ru.nashstore.nashstoreapp",
            "cm.aptoide.pt", "com.phonepe.appstore",
            "com.transsnet.store", "com.hihonor.appmarket",
            "com.meizu.mstore", "com.tencent.android.qqdownloader",
            "com.google.android.feedback",
            "com.vk.store", "ru.vk.store" -> "market://details?id=$packageName"
            "org.fdroid.fdroid" -> "fdroid.app://details?id=$packageName"
            "com.amazon.venezia" -> "amzn://apps/android?p=$packageName"
            // OneStore
            "com.onestorecorp.gaa.storeapp",
            "com.dti.folderlauncher",
            "com.skt.skaf.A000Z00040" -> {
                // جلب الـ ID من strings.xml
                val onestoreProductId = activity.getString(R.string.onestore_product_id)
                // The locale is read at each call, so a language change while the app runs is
                // picked up the next time the dialog is built.
                val locale = Locale.getDefault()
                val lang = locale.language // مثلاً "ko", "zh", "ja", "en"
                val country = locale.country
                
                // An empty product id resource skips the web pages and uses the package-name deep
                // link instead.
                if (onestoreProductId.isNotEmpty()) {
                    // استخدام رابط OneStore المخصص لكل دولة
                    when {
                        // Language is tested before country: a device set to "ko" in region "TW"
                        // gets the Korean page, not the TW one.
                        lang == "ko" -> "https://m.onestore.co.kr/v2/ko-kr/app/$onestoreProductId"
                        country.equals("TW", ignoreCase = true) -> "https://m.enjoystore.com.tw/zh-TW-tw/apps/appsDetail?prodId=$onestoreProductId"
                        country.equals("SG", ignoreCase = true) -> "https://m.onestore.net/en-sg/apps/appsDetail?prodId=$onestoreProductId"
                        else -> "https://m.onestore.net/en-us/apps/appsDetail?prodId=$onestoreProductId"
                    }
                } else {
                    // في حال لم يتوفر الـ ID، نعتمد على رابط Deep Link العالمي لمتجر ون
                    "onestore://common/product/$packageName"
                }
            }
            // Iran
            "ir.mservices.market" -> "myket://details?id=$packageName"
            "com.farsitel.bazaar" -> "bazaar://details?id=$packageName"
            else -> null
        }
    }

    /**
     * Must run on the main thread, because it builds and shows a dialog; check calls it from
     * Dispatchers.Main.
     */
    private fun showUpdateDialog(activity: AppCompatActivity, info: AppUpdateInfo) {
        val lang = Locale.getDefault().language
        val country = Locale.getDefault().country
        val storeUrl = getStoreUrl(activity)

        val title: String
        val storeBtn: String
        val websiteBtn: String
        val laterBtn: String
        // Each branch assigns all four button and title texts and yields the notes, so adding a
        // language means supplying every value. The notes fall back from the localized field to
        // notesEn to a fixed text: with "de", a null notesDe and notesEn "Fixes", the dialog shows
        // "Fixes".
        val notes: String = when (lang) {
            "ar" -> { title = "تحديث متاح"; storeBtn = "تحديث من المتجر"; websiteBtn = "تحميل مباشر"; laterBtn = "لاحقاً"; info.notesAr ?: info.notesEn ?: "New version available." }
            "fr" -> { title = "Mise à jour disponible"; storeBtn = "Via Store"; websiteBtn = "Téléchargement direct"; laterBtn = "Plus tard"; info.notesFr ?: info.notesEn ?: "New version available." }
            "es" -> { title = "Actualización disponible"; storeBtn = "Desde la tienda"; websiteBtn = "Descarga directa"; laterBtn = "Más tarde"; info.notesEs ?: info.notesEn ?: "New version available." }
            "de" -> { title = "Update Verfügbar"; storeBtn = "Vom Store"; websiteBtn = "Direkter Download"; laterBtn = "Später"; info.notesDe ?: info.notesEn ?: "New version available." }
            "ru" -> { title = "Доступно обновление"; storeBtn = "В магазине"; websiteBtn = "Скачать APK"; laterBtn = "Позже"; info.notesRu ?: info.notesEn ?: "New version available." }
            "tr" -> { title = "Güncelleme Mevcut"; storeBtn = "Mağazadan"; websiteBtn = "Doğrudan İndir"; laterBtn = "Sonra"; info.notesTr ?: info.notesEn ?: "New version available." }
            "it" -> { title = "Aggiornamento disponibile"; storeBtn = "Dallo Store"; websiteBtn = "Download diretto"; laterBtn = "Dopo"; info.notesIt ?: info.notesEn ?: "New version available." }
            "hi" -> { title = "अपडेट उपलब्ध"; storeBtn = "स्टोर से"; websiteBtn = "सीधा डाउनलोड"; laterBtn = "बाद में"; info.notesHi ?: info.notesEn ?: "New version available." }
            "ko" -> { title = "새로운 업데이트"; storeBtn = "스토어에서 업데이트"; websiteBtn = "직접 다운로드"; laterBtn = "나중에"; info.notesKo ?: info.notesEn ?: "New version available." }
            "fa" -> { title = "بروزرسانی در دسترس"; storeBtn = "از فروشگاه"; websiteBtn = "دانلود مستقیم"; laterBtn = "بعداً"; info.notesFa ?: info.notesEn ?: "New version available." }
            "ur" -> { title = "نئی اپ ڈیٹ"; storeBtn = "اسٹور سے"; websiteBtn = "براہ راست ڈاؤن لوڈ"; laterBtn = "بعد میں"; info.notesUr ?: info.notesEn ?: "New version available." }
            "bn" -> { title = "নতুন আপডেট"; storeBtn = "স্টোর থেকে আপডেট"; websiteBtn = "সরাসরি ডাউনলোড"; laterBtn = "পরে"; info.notesBn ?: info.notesEn ?: "New version available." }
            "tk" -> { title = "Täze täzelenme"; storeBtn = "Marketden"; websiteBtn = "Goni yukle"; laterBtn = "Sonra"; info.notesTk ?: info.notesEn ?: "New version available." }
            "zh" -> {
                title = if (country == "TW" || country == "HK") "新版本提示" else "新版本提示"
                storeBtn = if (country == "TW" || country == "HK") "商店更新" else "商店更新"
                websiteBtn = if (country == "TW" || country == "HK") "直接下載" else "直接下载"
                laterBtn = if (country == "TW" || country == "HK") "稍後" else "稍后"
                // Regions TW and HK read notesZhTw; every other zh region reads notesZhCn.
                if (country == "TW" || country == "HK") info.notesZhTw ?: info.notesEn ?: "New version available."
                else info.notesZhCn ?: info.notesEn ?: "New version available."
            }
            else -> { title = "New Update Available"; storeBtn = "Update from Store"; websiteBtn = "Visit Website"; laterBtn = "Later"; info.notesEn ?: "New version available." }
        }

        // Any exception while building or showing the dialog is logged, and no dialog appears.
        try {
            val builder = MaterialAlertDialogBuilder(activity)
                .setTitle("$title (v${info.versionName})")
                .setMessage(notes)
                .setCancelable(false)
            // A known store gets the store button; otherwise the positive button opens
            // info.updateUrl directly.
            if (storeUrl != null) {
                builder.setPositiveButton(storeBtn) { _, _ ->
                    try {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl))
                        activity.startActivity(intent)
                    } catch (e: Exception) {
                        // Reached when no app handles the store link, for example when a store
                        // scheme has no installed handler; the download URL is opened instead.
                        activity.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse(info.updateUrl))
                        )
                    }
                }
            } else {
                builder.setPositiveButton(websiteBtn) { _, _ ->
                    activity.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(info.updateUrl))
                    )
                }
            }
            // A null listener makes the later button only dismiss the dialog.
            builder
                .setNegativeButton(laterBtn, null)
                .show()
        } catch (e: Exception) {
            Log.e("UpdateChecker", "Dialog failed: ${e.message}")
        }
    }

    /**
     * Each call launches its own job on the activity's lifecycle scope, so the job is cancelled
     * when the activity is destroyed.
     */
    fun check(activity: AppCompatActivity) {
        activity.lifecycleScope.launch(Dispatchers.IO) {
            try {
                // Waits 15000 ms before any network work; the wait ends early if the scope is
                // cancelled.
                delay(15000)

                // The activity may have finished during the wait, and in that case no request is
                // made.
                if (activity.isFinishing || activity.isDestroyed) return@launch

                // The blocking network call and JSON parsing run on the IO dispatcher chosen at
                // launch.
                val response = apiService.getAllUpdateData()

                Log.d("UpdateChecker", "Keys found: ${response.keys}")

                // A missing entry for APP_KEY ends the check without a dialog.
                val info = response[APP_KEY] ?: return@launch

                val currentVersionCode = getCurrentVersionCode(activity)

                // The comparison is strict: a remote code of 12 against an installed 11 shows the
                // dialog, while 11 against 11 does not.
                if (info.versionCode > currentVersionCode) {
                    // The activity state is checked again on the main thread, because it can
                    // finish while the request is in flight.
                    withContext(Dispatchers.Main) {
                        if (!activity.isFinishing && !activity.isDestroyed) {
                            showUpdateDialog(activity, info)
                        }
                    }
                }

            } catch (e: Exception) {
                // Network, parsing and other errors end the check here with only a log line, and
                // the user sees nothing.
                Log.e("UpdateChecker", "Update check failed: ${e.message}")
            }
        }
    }
}
