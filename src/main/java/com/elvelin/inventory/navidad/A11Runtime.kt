/*
 * Implements the public A11Api. Values set before init are kept in a pre-init store and replayed
 * into the services of O7AdsNavidad once init runs; values set after init go straight to those
 * services. Both init overloads first load error reporting and the core library, then share
 * initInternal, which applies the stored values and only then marks the runtime as initialized.
 * Most public methods hold one private lock, so storing, replaying and the flag change cannot
 * interleave. Ad getters throw until an init has completed. Host loggers are fanned out through
 * one Timber tree, which stays planted while at least one logger is registered.
 */
package com.elvelin.inventory.navidad

import android.app.Activity
import android.app.Application
import android.content.Context
import com.elvelin.felis.base.logger.ClientTree
import com.elvelin.felis.base.logger.client
import com.elvelin.felis.base.logger.internal
import com.elvelin.felis.core.FelisCore
import com.elvelin.felis.core.networking.servicediscovery.HostProvider
import com.elvelin.felis.errorreporting.FelisErrorReporting
import com.elvelin.inventory.navidad.a11.dev.A11DevelopmentModeService
import com.elvelin.inventory.navidad.a11.pps.A11PublisherProvidedSignalsContext
import com.elvelin.inventory.navidad.a11.privacy.A11PrivacyService
import com.elvelin.sirius.api.A11Api
import com.elvelin.sirius.api.BannerAd
import com.elvelin.sirius.api.InterstitialAd
import com.elvelin.sirius.api.Logger
import com.elvelin.sirius.api.MrecAd
import com.elvelin.sirius.api.Privacy
import com.elvelin.sirius.api.PublisherProvidedSignals
import com.elvelin.sirius.api.RewardedAd
import com.elvelin.sirius.api.UserConsent
import timber.log.Timber
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The runtime asks o7AdsNavidad.appServices for services only after o7AdsNavidad.init has been
 * called, either during replay or once isInitialized is true.
 */
internal class A11Runtime(
    private val o7AdsNavidad: O7AdsNavidad = O7AdsNavidad(),
) : A11Api {
    /**
     * Read and written only under lock. It becomes true at the end of initInternal and is never
     * reset, so the first completed init is final. An init that returns early leaves it false, so
     * a corrected init can follow.
     */
    private var isInitialized = false

    /**
     * CopyOnWriteArrayList lets the tree iterate on any logging thread while addLogger or
     * removeLogger change the list.
     */
    private val loggers: MutableList<Logger> = CopyOnWriteArrayList()
    /**
     * Kept as a single instance, so the tree that was planted is the same object that is later
     * uprooted.
     */
    private val apiLoggerTree: ClientTree by lazy {
        ClientTree { priority, message ->
            loggers.forEach { logger -> logger.log(priority, message) }
        }
    }

    /**
     * In each field, null means "not set", so replay skips it instead of passing a default.
     */
    private class PreInitStorage {
        var isChildDirected: Boolean? = null
        var userConsent: UserConsent? = null
        var doNotSell: Boolean? = null
        var userId: String? = null
        var installedApps: List<String>? = null
        var isPaidUser: Boolean? = null
        var testAds: Boolean? = null
        var devMode: Boolean? = null

        /**
         * Called once, after replay. From then on, setters route to the services and nothing
         * writes the store again.
         */
        fun clear() {
            isChildDirected = null
            userConsent = null
            doNotSell = null
            userId = null
            installedApps = null
            isPaidUser = null
            testAds = null
            devMode = null
        }
    }

    private val preInitStore: PreInitStorage = PreInitStorage()

    override val privacy: Privacy =
        object : Privacy {
            // Before init, each call overwrites the stored value. For example, true then false
            // stores false, and only false is replayed.
            override fun setUserConsent(userConsent: UserConsent) = synchronized(lock) {
                log("setUserConsent($userConsent)")
                if (isInitialized) privacyService().setUserConsent(userConsent)
                else preInitStore.userConsent = userConsent
            }

            override fun setDoNotSell(doNotSell: Boolean) = synchronized(lock) {
                log("setDoNotSell($doNotSell)")
                if (isInitialized) privacyService().setDoNotSell(doNotSell)
                else preInitStore.doNotSell = doNotSell
            }

            override fun setChildDirected(isChildDirected: Boolean) = synchronized(lock) {
                log("setChildDirected($isChildDirected)")
                // Child-directed is passed into o7AdsNavidad.init itself, so a later call is
                // logged as a client error and dropped.
                if (isInitialized) Timber.client("init").e("isChildDirected can only be set before init()")
                else preInitStore.isChildDirected = isChildDirected
            }
        }

    override val publisherProvidedSignals: PublisherProvidedSignals =
        object : PublisherProvidedSignals {
            override fun setPaidUser(isPaidUser: Boolean?) = synchronized(lock) {
                log("setPaidUser($isPaidUser)")
                // Before init, a null argument looks the same as "never set" and is not replayed.
                // After init, the null reaches the context.
                if (isInitialized) publisherProvidedSignalsContext().setPaidUser(isPaidUser)
                else preInitStore.isPaidUser = isPaidUser
            }

            override fun setInstalledApps(installedApps: List<String>?) = synchronized(lock) {
                log("setInstalledApps($installedApps)")
                if (isInitialized) publisherProvidedSignalsContext().setInstalledApps(installedApps)
                else preInitStore.installedApps = installedApps
            }

            override fun setUserId(userId: String?) = synchronized(lock) {
                log("setUserId($userId)")
                if (isInitialized) publisherProvidedSignalsContext().setUserId(userId)
                else preInitStore.userId = userId
            }
        }

    override fun init(application: Application, appKey: String, hostUrls: List<String>) = synchronized(lock) {
        log("init(appKey=$appKey, hostUrls=$hostUrls)")

        // The already-initialized check comes before validation, so a later init with bad
        // arguments is still ignored.
        if (isInitialized) {
            logAlreadyInitialized()
            return
        }

        // Returns before initCore runs, leaving nothing started.
        if (hostUrls.isEmpty()) {
            Timber.client("init").e(
                "init() failed: hostUrls is empty! Please provide at least one url."
            )
            return
        }

        initCore(application)

        // Each rejected URL is logged on its own. For example, with two URLs and one rejected, one
        // error is logged and init continues with the other.
        val result = HostProvider.setUrls(hostUrls)
        result.rejected.forEach { url ->
            Timber.client("init").e(
                "init(): invalid host URL ignored: '$url'. URLs must be valid HTTPS URLs."
            )
        }
        // Not fatal: init still completes with zero accepted URLs, and isInitialized becomes true,
        // so any later init is ignored.
        if (result.accepted.isEmpty()) {
            Timber.client("init").e(
                "init(): no valid host URLs provided! All URLs were rejected. " +
                    "URLs must be valid HTTPS URLs. Ad loads will fail with " +
                    "LoadError.INVALID_HOST_URL until a valid host URL is configured."
            )
        }

        // A null staticConfig selects the host-URL path in o7AdsNavidad.init.
        initInternal(application, appKey, staticConfig = null)
    }

    override fun init(application: Application, appKey: String, staticConfig: String) = synchronized(lock) {
        log("init(appKey=$appKey, staticConfig)")

        if (isInitialized) {
            logAlreadyInitialized()
            return
        }
        // Only an empty string is rejected. A whitespace-only or malformed config is passed on to
        // o7AdsNavidad.init.
        if (staticConfig.isEmpty()) {
            Timber.client("init").e("init() failed: staticConfig is empty! Please provide a valid config JSON.")
            return
        }

        initCore(application)
        initInternal(application, appKey, staticConfig)
    }

    /**
     * Performs one-time initialization that must only happen once regardless of how [init] is
     * called (with host URLs or with a static config).
     */
    private fun initCore(application: Application) {
        // Error reporting is loaded first because initFelisCore reports breadcrumbs through
        // FelisErrorReporting.
        initErrorReporting(application.applicationContext)
        initFelisCore(application.applicationContext)
    }

    /**
     * Common initialization logic shared by all [init] overloads.
     */
    private fun initInternal(application: Application, appKey: String, staticConfig: String?) {
        // isChildDirected is handed over here instead of being replayed later. It is null if it
        // was never set.
        o7AdsNavidad.init(
            applicationContext = application.applicationContext,
            appKey = appKey,
            isChildDirected = preInitStore.isChildDirected,
            staticConfig = staticConfig,
        )

        // Replay runs while the caller holds lock, so a setter on another thread waits. It then
        // sees isInitialized true and goes to the service, instead of writing into a store that
        // has already been cleared.
        applyOtherPreInitStoreContent()

        o7AdsNavidad.telemetryService.onSdkInit()
        // The flag is set after telemetry. If any step above throws, it stays false and a later
        // init is not ignored.
        isInitialized = true

        // Runs after the flag is set. The debug module is optional and is found by reflection.
        initA11DebugIfPresent(application.applicationContext)
    }

    private fun logAlreadyInitialized() {
        Timber.client("init").e(
            "init() ignored: already initialized. " +
                "First init() call wins; subsequent calls are no-ops."
        )
    }

    @Synchronized
    override fun addLogger(logger: Logger) {
        log("addLogger(logger=$logger)")
        loggers += logger
        // Planting happens only on the change from zero to one logger: adding A then B plants
        // once. Adding the same logger twice stores it twice, so it logs each message twice and
        // needs two removes.
        if (loggers.size == 1) {
            Timber.plant(apiLoggerTree)
        }
    }

    @Synchronized
    override fun removeLogger(logger: Logger) {
        log("removeLogger(logger=$logger)")
        val removed = loggers.remove(logger)
        // Uproots only when a removal happened and emptied the list. Removing an unknown logger
        // does nothing.
        if (removed && loggers.isEmpty()) {
            Timber.uproot(apiLoggerTree)
        }
    }

    /**
     * Takes no lock and needs no init; it only reaches the debug module by reflection.
     */
    override fun launchDebugMenu(activity: Activity) {
        log("launchDebugMenu()")
        launchA11DebugToolsActivityIfPresent(activity)
    }

    /**
     * A stored value is replayed through developmentModeService.setTestAds during init. After
     * init, the setting is fixed.
     */
    override fun setTestAds(enabled: Boolean) = synchronized(lock) {
        log("setTestAds(enabled=$enabled)")
        if (isInitialized)
            Timber.client("init").e(
                "setTestAds($enabled) ignored: This must be set before .init() call."
            )
        else
            preInitStore.testAds = enabled
    }

    override fun getInterstitialAd(adUnitId: String): InterstitialAd = synchronized(lock) {
        log("getInterstitialAd(adUnitId=$adUnitId)")
        // check throws IllegalStateException when called before a completed init.
        check(isInitialized) { "A11 is not initialized!" }
        o7AdsNavidad.getInterstitial(adUnitId)
    }

    override fun getRewardedAd(adUnitId: String): RewardedAd = synchronized(lock) {
        log("getRewardedAd(adUnitId=$adUnitId)")
        check(isInitialized) { "A11 is not initialized!" }
        o7AdsNavidad.getRewarded(adUnitId)
    }

    override fun getBannerAd(adUnitId: String): BannerAd = synchronized(lock) {
        log("getBannerAd(adUnitId=$adUnitId)")
        check(isInitialized) { "A11 is not initialized!" }
        o7AdsNavidad.getBanner(adUnitId)
    }

    override fun getMrecAd(adUnitId: String): MrecAd = synchronized(lock) {
        log("getMrecAd(adUnitId=$adUnitId)")
        check(isInitialized) { "A11 is not initialized!" }
        o7AdsNavidad.getMrec(adUnitId)
    }
    /**
     * These accessors look the services up on every call and do not cache them.
     */
    private fun privacyService(): A11PrivacyService = o7AdsNavidad.appServices.privacyService

    private fun developmentModeService(): A11DevelopmentModeService =
        o7AdsNavidad.appServices.developmentModeService

    private fun publisherProvidedSignalsContext(): A11PublisherProvidedSignalsContext =
        o7AdsNavidad.appServices.publisherProvidedSignalsContext

    /**
     * with makes the store the receiver. Each non-null field is forwarded once, in order: privacy,
     * then signals, then development mode. clear() then drops the values.
     */
    private fun applyOtherPreInitStoreContent() = with(preInitStore) {
        val privacyService = privacyService()
        val publisherProvidedSignalsContext = publisherProvidedSignalsContext()
        val developmentModeService = developmentModeService()

        userConsent?.let(privacyService::setUserConsent)
        doNotSell?.let(privacyService::setDoNotSell)
        userId?.let(publisherProvidedSignalsContext::setUserId)
        installedApps?.let(publisherProvidedSignalsContext::setInstalledApps)
        isPaidUser?.let(publisherProvidedSignalsContext::setPaidUser)
        testAds?.let(developmentModeService::setTestAds)
        devMode?.let(developmentModeService::setDevMode)

        clear()
    }

    private fun initA11DebugIfPresent(applicationContext: Context) {
        runCatching {
            // Reflection keeps the debug module optional. The class is found by name, and its
            // object instance is read from the static INSTANCE field.
            val a11DebugClass = Class.forName("com.elvelin.sirius.sdk.A11Debug")
            val a11Debug = a11DebugClass.getField("INSTANCE").get(null)
            val initFn = a11DebugClass.getMethod("init", Context::class.java)
            initFn.invoke(a11Debug, applicationContext)
        }.onFailure { e ->
            if (e !is ClassNotFoundException) {
                Timber.internal("init").e(e, "Could not init A11Debug!")
            }
        }
    }

    private fun launchA11DebugToolsActivityIfPresent(activity: Activity) {
        runCatching {
            val a11DebugClass = Class.forName("com.elvelin.sirius.sdk.A11Debug")
            val a11Debug = a11DebugClass.getField("INSTANCE").get(null)
            val initFn = a11DebugClass.getMethod("launchDebugActivity", Activity::class.java)
            initFn.invoke(a11Debug, activity)
        }.onFailure { e ->
            if (e is ClassNotFoundException) {
                Timber.client("debug").e(
                    "Could not find A11DebugActivity. " +
                            "Did you include a11-sdk-debug dependency?"
                )
            } else {
                Timber.internal("debug").e(e, "Could not launch A11DebugActivity!")
            }
        }
    }

    private fun initErrorReporting(context: Context) {
        FelisErrorReporting.load(application = context)
    }

    private fun initFelisCore(context: Context) {
        // Breadcrumbs surround FelisCore.initialize, so a report with "start" but no "end" places
        // the failure inside it.
        FelisErrorReporting.reportBreadcrumb("init", "start")
        FelisCore.initialize(context)
        FelisErrorReporting.reportBreadcrumb("init", "end")
    }

    private fun log(message: String) {
        Timber.client("api-call").d(message)
    }

    /**
     * The shared monitor for the API methods. It is declared last but set during construction,
     * before any method can use it.
     */
    private val lock: Any = Any()
}
