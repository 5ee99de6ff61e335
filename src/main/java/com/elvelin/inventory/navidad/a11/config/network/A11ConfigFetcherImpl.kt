package com.elvelin.inventory.navidad.a11.config.network

import com.elvelin.felis.base.logger.client
import com.elvelin.felis.base.logger.`internal`
import com.elvelin.felis.core.info.EnvironmentInfo
import com.elvelin.felis.core.networking.servicediscovery.HostProvider
import com.elvelin.felis.core.networking.servicediscovery.ServiceDiscovery
import com.elvelin.inventory.api.errors.ConfigCode
import com.elvelin.inventory.api.errors.SiriusError
import com.elvelin.inventory.api.errors.SiriusResult
import com.elvelin.inventory.navidad.core.common.mapOfNotNull
import com.elvelin.inventory.navidad.core.json.Json
import com.elvelin.inventory.navidad.o7.config.InventoryConfig
import com.elvelin.inventory.navidad.o7.services.HttpException
import com.elvelin.inventory.navidad.o7.services.NetworkRequestType
import com.elvelin.inventory.navidad.o7.services.NetworkingService

import java.io.IOException
import java.io.InputStream
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import javax.inject.Inject

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import okio.Buffer
import okio.buffer
import okio.source

import timber.log.Timber

class A11ConfigFetcherImpl @Inject constructor(
  private val networking: NetworkingService,
  private val environmentInfo: EnvironmentInfo,
  private val serviceDiscovery: ServiceDiscovery
) : A11ConfigFetcher {

  /**
   * Volatile because the fast path reads this outside the mutex, and the completion handler clears
   * it from another thread.
   */
  @Volatile
  private var inFlight: Deferred<SiriusResult<InventoryConfig>>? = null

  // Scope owned by the fetcher; survive caller cancellation
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
  private val inFlightMutex = Mutex()

  // JSON headers for all requests
  private val requestHeaders = mapOf(
    "Accept" to "application/json",
    "Content-Type" to "application/json"
  )

  override suspend fun fetchConfig(
    policy: FetchPolicy,
    variant: String?
  ): SiriusResult<InventoryConfig> {
    logger().d("ConfigFetcher - fetchConfig - Entry")

    // Join if a fetch is already running
    inFlight?.let {
      // A joining caller gets the result of whichever policy and variant started the running
      // fetch, not its own.
      val joined = it.await()
      logger().d("ConfigFetcher - fetchConfig - joined inFlight result: $joined - Exit")
      return joined
    }

    // Single-flight, tie network work to scope, clear in-flight on completion
    val job = inFlightMutex.withLock {
      // Re-check under the lock so that a caller which raced past the fast path joins the fetch
      // another caller just started instead of launching a second one.
      inFlight ?: scope.async(start = CoroutineStart.DEFAULT) {
        fetchConfigInternal(policy, variant) // Network Call Internal Handling
      }.also { new ->
        inFlight = new
        // ensure we clean up after completion (set first: a fetch that already ended clears it at once)
        new.invokeOnCompletion { inFlight = null }
      }
    }
    // Cancelling this caller only cancels its wait. The deferred runs in the fetcher's own scope
    // and keeps going for other joiners.
    val result = job.await()
    logger().d("ConfigFetcher - fetchConfig - result: $result - Exit")
    return result
  }

  internal suspend fun fetchConfigInternal(
    policy: FetchPolicy,
    variant: String?
  ): SiriusResult<InventoryConfig> {
    // With no hosts configured, fail before starting an attempt cycle.
    if (HostProvider.getHostUrls().isEmpty()) {
      return SiriusResult.Failure(
        SiriusError(
          code = ConfigCode.INVALID_HOST_URL
        )
      )
    }

    // This is returned unchanged if serviceDiscovery offers no first attempt.
    var lastResult: SiriusResult<InventoryConfig> = SiriusResult.Failure(
      SiriusError(
        code = ConfigCode.FETCH_TIMEOUT
      )
    )

    serviceDiscovery.beginAttemptCycle()
    if (!serviceDiscovery.nextAttempt()) return lastResult

    while (true) {
      lastResult = singleAttempt(variant)
      when (lastResult) {
        is SiriusResult.Success -> return lastResult
        is SiriusResult.Failure -> {
          // Failures such as PARSE_FAILED or APP_KEY_MISMATCH return at once without trying
          // another attempt.
          if (!isHostFallbackEligible(lastResult.error)) {
            return lastResult
          }
          // The delay applies only between attempts, never before the first one.
          delay(policy.immediateRetryDelayMs)
          if (!serviceDiscovery.nextAttempt()) return lastResult
        }
      }
    }
  }

  private fun isHostFallbackEligible(error: SiriusError): Boolean {
    return when (error.code) {
      ConfigCode.FETCH_TIMEOUT,
      ConfigCode.FETCH_FAILED_IO,
      ConfigCode.FETCH_FAILED_UNKNOWN,
      ConfigCode.NO_NETWORK -> true

      // httpCode is stored as a string in the context. A missing or non-numeric value is not
      // eligible. For example, "503" gives true and "302" gives false.
      ConfigCode.FETCH_HTTP_ERROR ->
        (error.context["httpCode"] as String?)?.toIntOrNull()?.let(::isRetryableHttp) == true

      else -> false
    }
  }

  /**
   * Single attempt without jitter/retries responsible only for:
   *  performing the HTTP request,
   *  parsing the response to InventoryConfig model,
   *  mapping errors to SiriusError, and
   *  emitting SDK public lifecycle events.
   */
  private suspend fun singleAttempt(
    variant: String?,
  ): SiriusResult<InventoryConfig> {
    // Build query params only if we have a variant
    val params = buildMap {
      variant?.let { put(queryParamVariant, it) }
    }

    // NetworkingService.fetch returns InputStream and may throw HttpException
    val streamOrError: Result<InputStream> = runCatching {
      networking.fetch(
        type = NetworkRequestType.GET,
        path = ENDPOINT_PATH,
        params = params,
        headers = requestHeaders
      )
    }

    // Map to SiriusResult and emit SDK lifecycle events here
    val result: SiriusResult<InventoryConfig> = streamOrError.fold(
      onSuccess = { stream ->
        stream.use { input ->
          // The body is read before parsing, so an IOException while reading is mapped like
          // other network failures rather than reported as PARSE_FAILED.
          val jsonStr = try {
            input.source().buffer().readUtf8()
          } catch (e: IOException) {
            logger().e(e)
            return@use mapThrowableToError(e)
          }
          // Parse the InputStream to InventoryConfig model
          val parsed = runCatching {
            logRawConfigForDiagnostics(jsonStr)

            decode(jsonStr) // Convert JSON to InventoryConfig object
          }
          parsed.fold(
            onSuccess = { cfg ->
              SiriusResult.Success(cfg)
            },
            onFailure = { e ->
              logger().e(e)

              SiriusResult.Failure(
                SiriusError(
                  code = ConfigCode.PARSE_FAILED,
                  throwable = e
                )
              )
            }
          )
        }
      },
      onFailure = { t ->
        if (t is HttpException) {
          // Map HTTP errors to SiriusError and emit the failure event
          val error = if (isFalsAppKeyHttp(t.statusCode)) {
            loggerClient().e("Config fetch failed: appKey rejected by backend (APP_KEY_MISMATCH). Verify SDK appKey matches this app/environment.")
            SiriusError(
              code = ConfigCode.APP_KEY_MISMATCH,
              context = mapOfNotNull(
                "httpCode" to t.statusCode.toString(),
                "httpMessage" to t.message
              )
            )
          } else {
            SiriusError(
              code = ConfigCode.FETCH_HTTP_ERROR,
              context = mapOfNotNull(
                "httpCode" to t.statusCode.toString(),
                "httpMessage" to t.message
              )
            )
          }

          events.tryEmit(A11ConfigFetcher.Event.OnFetchFailure(error))
          // This return leaves singleAttempt directly from the inline fold, so HTTP and throwable
          // failures emit their failure event once here and skip the logging and emit below.
          return SiriusResult.Failure(error)
        } else {
          // Map other failures (IO, network, unknown) to SiriusErrors
          val failure = mapThrowableToError(t)
          events.tryEmit(A11ConfigFetcher.Event.OnFetchFailure(failure.error))
          return failure
        }
      }
    )

    val ok = result is SiriusResult.Success
    if (ok) loggerClient().i("Sirius config fetched.") else loggerClient().i("Sirius config fetch failed.")
    // Only read and parse outcomes reach here, so each attempt emits exactly one event.
    when (result) {
      is SiriusResult.Success ->
        events.tryEmit(A11ConfigFetcher.Event.OnFetchSuccess)
      is SiriusResult.Failure ->
        events.tryEmit(A11ConfigFetcher.Event.OnFetchFailure(result.error))
    }

    return result
  }

  /**
   * Branch order matters. SocketTimeoutException is an InterruptedIOException, and
   * UnknownHostException and ConnectException are IOExceptions, so they must be matched before the
   * IOException branch.
   */
  private fun mapThrowableToError(t: Throwable): SiriusResult.Failure {
    return when (t) {
      is SocketTimeoutException -> SiriusResult.Failure(
        SiriusError(code = ConfigCode.FETCH_TIMEOUT)
      )

      is UnknownHostException, is ConnectException -> SiriusResult.Failure(
        SiriusError(code = ConfigCode.NO_NETWORK)
      )

      is InterruptedIOException, is java.io.IOException -> SiriusResult.Failure(
        SiriusError(code = ConfigCode.FETCH_FAILED_IO, throwable = t)
      )

      else -> SiriusResult.Failure(
        SiriusError(
          code = ConfigCode.FETCH_FAILED_UNKNOWN,
          throwable = t
        )
      )
    }
  }

  /**
   * This parses without any network call but emits the same success and failure events as a fetch.
   */
  override fun parseStaticConfig(json: String): SiriusResult<InventoryConfig> =
    runCatching { decode(json) }.fold(
      onSuccess = { cfg ->
        events.tryEmit(A11ConfigFetcher.Event.OnFetchSuccess)
        SiriusResult.Success(cfg)
      },
      onFailure = {
        logger().e(it)
        val e = SiriusError(
          code = ConfigCode.PARSE_FAILED,
          throwable = it
        )
        events.tryEmit(A11ConfigFetcher.Event.OnFetchFailure(e))
        SiriusResult.Failure(e)
      }
    )

  /**
   * A null parse result throws via error(). Callers' runCatching turns that into PARSE_FAILED.
   * Both version fields are overwritten whatever the JSON holds.
   */
  @Throws(IOException::class)
  private fun decode(json: String): InventoryConfig =
    (Json.parser.fromJson(InventoryConfig::class.java, Buffer().writeUtf8(json))
      ?: error("InventoryConfig decoded to null"))
      .also { cfg ->
        // set SDK Version into config
        cfg.navidadVersion = "3.2.1"

        // Use app version from EnvironmentInfo
        cfg.appVersion = environmentInfo.appVersionName
      }

  private fun loggerClient(): Timber.Tree = Timber.client("conf")
  private fun logger(): Timber.Tree = Timber.`internal`("conf")

  /**
   * Any status in 400..499 but the retryable ones (429, 425) is reported as APP_KEY_MISMATCH, not
   * FETCH_HTTP_ERROR.
   */
  private fun isFalsAppKeyHttp(code: Int) = code in 400..499 && !isRetryableHttp(code)

  /**
   * For example, 429 and 503 give true, and 404 gives false.
   */
  private fun isRetryableHttp(code: Int) = when {
    code == 429 || code == 425 -> true    // throttle / too early
    code in 500..599 -> true    // 5xx
    else -> false
  }

  private fun logRawConfigForDiagnostics(rawJson: String) {
  }

  companion object {
    // Public SDK Specific Endpoint: Sirius Configuration - fetch
    const val ENDPOINT_PATH = "/rest/sC/v1"
    const val RAW_CFG_LOG_MARKER = "A11_RAW_CFG_B64:"
    const val RAW_CFG_MAX_BYTES_FOR_LOG = 204800
  }

  private val queryParamVariant = "v"

  /**
   * replay = 1 lets a late collector see the last event. tryEmit never suspends, and if a slow
   * collector leaves the buffer full, the event is dropped.
   */
  override val events = MutableSharedFlow<A11ConfigFetcher.Event>(
    replay = 1,
    extraBufferCapacity = 3
  )
}
