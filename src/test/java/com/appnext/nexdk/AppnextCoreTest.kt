/*
 * Robolectric tests for the Appnext SDK core, run against one MockWebServer that answers the
 * update-info, bundle and analytics paths. setUp points both base-url properties at that server
 * and clears the SDK and database singletons, so each test begins with a fresh initialize(app).
 * The dispatcher records every request and answers from mutable fields (offer, analyticsCode) that
 * a test sets before initializing. The tests then check recorded paths, extracted files, stored
 * analytics rows, consent and preferences.
 */
package com.appnext.nexdk

import com.appnext.nexdk.analytics.cache.roomdatabase.AnalyticsDatabase
import com.appnext.nexdk.analytics.cache.roomentity.AnalyticsEvent
import com.appnext.nexdk.analytics.cache.utils.DBFlusher
import com.appnext.nexdk.analytics.managers.impl.AnalyticsManager
import com.appnext.nexdk.data.network.reports.model.CrashReport
import com.appnext.nexdk.data.repository.sendReport
import com.appnext.nexdk.domain.model.AdUnitType
import com.appnext.nexdk.sharedpref.SharedPrefsSource
import com.appnext.nexdk.update.ZipVersionManager
import com.google.gson.Gson
import com.velmevan.ads.Host
import com.velmevan.ads.Host.app
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class AppnextCoreTest {
    private val server = MockWebServer()
    /**
     * A CopyOnWriteArrayList because the dispatcher appends from the server's threads while the
     * test thread reads the list.
     */
    private val requests = CopyOnWriteArrayList<RecordedRequest>()
    /**
     * Body served for /sdk/update-info; it stays empty until a test calls offer(...).
     */
    private var offer = ""
    /**
     * Status code for /sdk/analytics; tests set 500 so sending fails and events stay in the
     * database.
     */
    private var analyticsCode = 200
    /**
     * A zip built in memory with a single index.html entry, so a download can be checked against
     * the text it extracts to.
     */
    private val zip = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { it.putNextEntry(ZipEntry("index.html")); it.write("<html>bundle</html>".toByteArray()) }
    }.toByteArray()
    /**
     * Lowercase hex, two digits per byte, in the form the offer's md5 field carries; any other
     * 32-character value fails the check.
     */
    private val zipMd5 = MessageDigest.getInstance("MD5").digest(zip).joinToString("") { "%02x".format(it) }

    @Before
    fun setUp() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests += request
                // Paths not listed get an empty response with the default 200 status, which is all
                // /sdk/report needs here.
                return when (request.path) {
                    "/sdk/update-info" -> MockResponse().setBody(offer)
                    "/bundle.zip" -> MockResponse().setBody(Buffer().write(zip))
                    "/sdk/analytics" -> MockResponse().setResponseCode(analyticsCode)
                    else -> MockResponse()
                }
            }
        }
        server.start()
        // Both base urls point at the same server, so update and analytics traffic land in the one
        // requests list.
        System.setProperty("appnext.baseUrl", server.url("/").toString())
        System.setProperty("appnext.analyticsBaseUrl", server.url("/").toString())
        // The SDK and its database are singletons that outlive one test's application.
        AppnextSDK::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        AnalyticsDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * The zip url is this server's own /bundle.zip, and md5 defaults to the real digest unless a
     * test passes another.
     */
    private fun offer(version: String, md5: String = zipMd5) {
        offer = """{"zipVersion":"$version","zipUrl":"${server.url("/bundle.zip")}","md5":"$md5"}"""
    }

    private fun paths() = requests.map { it.path }

    /**
     * runBlocking on Dispatchers.IO keeps the database query off the test's main thread;
     * getDatabase returns a nullable, hence the !!.
     */
    private fun stored(): List<AnalyticsEvent> =
        runBlocking(Dispatchers.IO) { AnalyticsDatabase.getDatabase(app)!!.analyticsEventDao().getAll() }

    @Test
    fun initializeDownloadsANewerBundleAndRecordsItsVersion() {
        // One patch step above the offer that olderOfferDownloadsNothing rejects, so this one
        // counts as newer and is fetched.
        offer("1.0.61")
        AppnextSDK.getInstance().initialize(app)

        val index = File(app.filesDir, "www/1.0.61/index.html")
        // The download runs in the background, so the test idles until the recorded version
        // changes, then reads the extracted file under www/<version>.
        assertTrue(Host.idleUntil { ZipVersionManager(app).lastDownloadedZipVersion == "1.0.61" })
        assertEquals("<html>bundle</html>", index.readText())
    }

    @Test
    fun olderOfferDownloadsNothing() {
        offer("1.0.60")
        AppnextSDK.getInstance().initialize(app)

        // First wait until the offer has been fetched.
        assertTrue(Host.idleUntil { "/sdk/update-info" in paths() })
        // The condition never holds, so this only lets time pass and gives a late download the
        // chance to show up in paths().
        Host.idleUntil(1_000) { false }
        assertFalse("/bundle.zip" in paths())
        assertEquals("", ZipVersionManager(app).lastDownloadedZipVersion)
    }

    @Test
    fun md5MismatchExtractsNothingAndStoresAFailureEvent() {
        // A well-formed digest that differs from zipMd5, so the bundle downloads but fails its
        // check.
        offer("1.0.61", md5 = "0".repeat(32))
        // With analytics failing too, the failure event can't be sent and has to stay in the
        // database, where stored() finds it.
        analyticsCode = 500
        AppnextSDK.getInstance().initialize(app)

        assertTrue(Host.idleUntil { "/sdk/analytics" in paths() })
        // The analytics request marks the point where the failure has been handled; by then
        // nothing has been extracted and no version recorded.
        assertFalse(File(app.filesDir, "www/1.0.61").exists())
        assertEquals("", ZipVersionManager(app).lastDownloadedZipVersion)
        assertEquals(listOf("zip_download_failure"), stored().map { it.eventId })
    }

    @Test
    fun withdrawnConsentIsKeptAndGivesAZeroAdvertisingId() {
        val sdk = AppnextSDK.getInstance()
        // Before initialize the consent is unknown and reads as false, and setting it throws.
        assertFalse("unknown before initialize", sdk.hasConsent())
        assertThrows(Exception::class.java) { sdk.setConsent(false) }
        sdk.initialize(app)
        // After initialize, with nothing stored, consent reads as granted.
        assertTrue(sdk.hasConsent())

        sdk.setConsent(false)

        assertFalse(sdk.hasConsent())
        // A fresh SharedPrefsSource reads false as well, so the withdrawal was written to
        // preferences and not only kept in memory.
        assertFalse(SharedPrefsSource(app, Gson()).hasConsent())
        assertEquals("00000000-0000-0000-0000-000000000000", sdk.getGAID(app))
    }

    @Test
    fun reportedEventIsKeptOnAServerErrorAndDeletedOnceSent() {
        analyticsCode = 500
        AppnextSDK.getInstance().initialize(app)
        // reportEvent tries to send straight away; the 500 fails that attempt, so the event is
        // kept.
        AnalyticsManager.reportEvent(app, "ad_clicked", value = "yes")

        assertTrue(Host.idleUntil { "/sdk/analytics" in paths() })
        assertEquals(listOf("ad_clicked"), stored().map { it.eventId })

        analyticsCode = 200
        // The result is false when the flush has nothing left unsent; here it sends the stored
        // event and then deletes it.
        val failed = runBlocking { DBFlusher.flushDB(app) }

        assertFalse(failed)
        assertTrue(stored().isEmpty())
        // The value passed to reportEvent travels under the key answer next to the event id.
        val sent = requests.last { it.path == "/sdk/analytics" }.body.readUtf8()
        assertTrue(sent, sent.contains("\"eventId\":\"ad_clicked\"") && sent.contains("\"answer\":\"yes\""))
    }

    @Test
    fun sendReportPostsTheReport() {
        AppnextSDK.getInstance().initialize(app)
        // sendReport suspends; runBlocking returns only once the POST has reached the server.
        runBlocking { sendReport(CrashReport(methodName = "loadAds", message = "timeout")) }

        val report = requests.single { it.path == "/sdk/report" }
        assertEquals("POST", report.method)
        // Exact JSON: just the two fields given, in this order.
        assertEquals("""{"methodName":"loadAds","message":"timeout"}""", report.body.readUtf8())
    }

    @Test
    fun storageKeepsValuesPerUnitAndPlacementAndANewSdkKeepsOnlyCounterAndConsent() {
        // Each value is keyed by unit type and placement, so a different type or a different
        // placement reads back as an empty string.
        val prefs = SharedPrefsSource(app, Gson())
        prefs.saveAppsNew("apps-1", AdUnitType.SmallBanner, "p1")
        prefs.saveAppsFilterNew("filtered-1", AdUnitType.SmallBanner, "p1")
        prefs.savePostback("postback-1", AdUnitType.SmallBanner, "p1")
        prefs.saveParams("params-1", AdUnitType.SmallBanner, "p1")
        prefs.setEventCounter(7)
        prefs.setConsent(false)
        assertEquals("apps-1", prefs.getAppsNew(AdUnitType.SmallBanner, "p1"))
        assertEquals("", prefs.getAppsNew(AdUnitType.LargeBanner, "p1"))
        assertEquals("", prefs.getAppsNew(AdUnitType.SmallBanner, "p2"))
        assertEquals("filtered-1", prefs.getFilterAppsNew(AdUnitType.SmallBanner, "p1"))
        assertEquals("postback-1", prefs.getPostback(AdUnitType.SmallBanner, "p1"))
        // clearParams empties only the key for this type and placement.
        prefs.clearParams(AdUnitType.SmallBanner, "p1")
        assertEquals("", prefs.getParams(AdUnitType.SmallBanner, "p1"))

        // checkIfNewSDK treats this run as a new SDK version: cached apps, filters and postbacks
        // are cleared, while the counter of 7 and the withdrawn consent stay.
        ZipVersionManager(app).checkIfNewSDK(app)

        assertEquals("", prefs.getAppsNew(AdUnitType.SmallBanner, "p1"))
        assertEquals("", prefs.getFilterAppsNew(AdUnitType.SmallBanner, "p1"))
        assertEquals("", prefs.getPostback(AdUnitType.SmallBanner, "p1"))
        assertEquals(7, prefs.getEventCounter())
        assertFalse(prefs.hasConsent())
    }

    @Test
    fun isNewVersionComparesDottedVersionsByNumber() {
        // Parts compare as numbers, not text: 10 beats 9 and 1.1 beats 1.0.99. Any version beats
        // an empty one, and a missing trailing part counts as 0, so 1.0 equals 1.0.0 and is not
        // newer.
        assertTrue(ZipVersionManager.isNewVersion("1.0.61", "1.0.60"))
        assertTrue(ZipVersionManager.isNewVersion("1.0.10", "1.0.9"))
        assertTrue(ZipVersionManager.isNewVersion("1.1", "1.0.99"))
        assertTrue(ZipVersionManager.isNewVersion("1.0.1", ""))
        assertFalse(ZipVersionManager.isNewVersion("1.0.60", "1.0.60"))
        assertFalse(ZipVersionManager.isNewVersion("1.0", "1.0.0"))
        assertFalse(ZipVersionManager.isNewVersion("1.0.59", "1.0.60"))
    }
}
