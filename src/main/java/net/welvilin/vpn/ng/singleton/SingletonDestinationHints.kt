/*
 * Keeps the list of destination hints in memory, falling back to a saved file and then to an empty
 * list when nothing is cached. fetchDestinationHints downloads fresh hints on a background IO
 * scope and hands the body to parseDestinationHints. That method replaces the cache and saves the
 * response to file only when the payload reports status 200. The loading flow is true from the
 * start of a fetch until its coroutine ends, and calls made while a fetch is still active get the
 * same Job back.
 */
package net.welvilin.vpn.ng.singleton

import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

import net.welvilin.vpn.ng.network.HttpResponse
import net.welvilin.vpn.ng.network.awaitText
import net.welvilin.vpn.ng.serializable.SerializableDestinationHint
import net.welvilin.vpn.ng.serializable.SerializableDestinationHintsResponse

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * DestinationHints repository with coroutines.
 * Uses application-level scope for background operations.
 */
class SingletonDestinationHints(
	private val clientFactory: () -> OkHttpClient = {
		OkHttpClient.Builder()
			.callTimeout(30, TimeUnit.SECONDS)
			.connectTimeout(10, TimeUnit.SECONDS)
			.readTimeout(30, TimeUnit.SECONDS)
			.writeTimeout(10, TimeUnit.SECONDS)
			.build()
	}
) {

	private val logger: SingletonLogger = SingletonLogger.getInstance()

	private var appConfig: SingletonAppConfig = SingletonAppConfig.getInstance()

	// Application-level scope - not tied to ViewModel
	private val repositoryScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
	// ignoreUnknownKeys lets the server add fields to the response without making decoding throw.
	private val json: Json = Json {
		prettyPrint = true
		ignoreUnknownKeys = true
	}

	// Loading state - exposed as StateFlow
	private val _loading: MutableStateFlow<Boolean> = MutableStateFlow(false)
	val loading: StateFlow<Boolean> = _loading.asStateFlow()

	// Cache
	private var cachedDestinationHints: List<SerializableDestinationHint>? = null
	// Holds the most recent fetch so a repeated call can return it while it is still running.
	private var fetchJob: Job? = null

	private fun parseDestinationHints(jsonData: String) {
		try {
			val responseParser: Json = json
			responseParser.serializersModule
			val response: SerializableDestinationHintsResponse = responseParser.decodeFromString(
				SerializableDestinationHintsResponse.serializer(),
				jsonData
			)

			// A non-200 payload leaves the cache untouched, so earlier hints, or a cached empty
			// list, stay in place.
			if (response.status == 200) {
				logger.d("destination_hints", "Successfully parsed static nodes.")
				// Update cache immediately
				cachedDestinationHints = response.destinationHints

				// Persist to file
				if (!SerializableDestinationHintsResponse.saveToFile(response)) {
					logger.w("destination_hints", "MUDEXP_00136: Failed to save destination hints after parsing.")
				}
			} else {
				logger.w(
					"destination_hints",
					"MUDEXP_00137: Failed to parse destination hints: status ${response.status}, error: ${response.error}"
				)
			}
		} catch (e: Exception) {
			// Cancellation is rethrown so the coroutine still cancels instead of being logged as a
			// parse error.
			if (e is CancellationException) throw e
			logger.e("destination_hints", "MUDEXP_00138: Error parsing destination hints: $e", e)
		}
	}

	/**
	 * Get the destination hints.
	 * Returns cached value or loads from file if available.
	 */
	fun getDestinationHints(): List<SerializableDestinationHint> {
		// A cached empty list also returns here, so after one unusable file the file is not read
		// again until a successful parse replaces the cache.
		cachedDestinationHints?.let { return it }

		// Try to load from file
		val loaded = SerializableDestinationHintsResponse.loadFromFile()
		// A saved file with status 200 but no hints skips both branches and falls through to the
		// empty result without a warning.
		if (loaded != null && loaded.status == 200 && loaded.destinationHints.isNotEmpty()) {
			cachedDestinationHints = loaded.destinationHints
			return loaded.destinationHints
		} else if (loaded != null) {
			logger.w(
				"destination_hints",
				"MUDEXP_00139: Invalid destination hints data from file: status ${loaded.status}, error: ${loaded.error}"
			)
		}

		// Return empty list if not available
		val empty: List<SerializableDestinationHint> = emptyList()
		cachedDestinationHints = empty
		return empty
	}

	/**
	 * Fetch destination hints from the remote server.
	 * Returns a Job for optional awaiting.
	 */
	fun fetchDestinationHints(): Job {
		// If there's an active job, return it
		val existingJob = fetchJob
		// Without this check, repeated taps would start parallel downloads that race to overwrite
		// the cache.
		if (existingJob != null && existingJob.isActive) {
			return existingJob
		}

		// Set before launching so collectors see true at once, even before the coroutine is
		// scheduled.
		_loading.value = true

		val job = repositoryScope.launch {
			try {
				logger.i("destination_hints", "Starting to fetch the destination hints.")

				val request = Request.Builder()
					.url(appConfig.u("https://api.example/api/android/ng/destination_hints"))
					.build()

				// The factory is called on every fetch, so each download uses a newly built client
				// with the timeouts above.
				val response: HttpResponse = clientFactory().newCall(request).awaitText()

				if (response.isSuccessful) {
					parseDestinationHints(response.text)
				} else {
					logger.w("destination_hints", "MUDEXP_00140: Failed to fetch destination hints: ${response.code}")
				}
			} catch (e: Exception) {
				if (e is CancellationException) throw e
				logger.e("destination_hints", "MUDEXP_00141: Error fetching destination hints: $e", e)
			} finally {
				// Runs on success, failure and cancellation alike, so the loading flag cannot stay
				// true.
				_loading.value = false
			}
		}

		fetchJob = job
		return job
	}

	companion object {
		private var instance: SingletonDestinationHints? = null

		/**
		 * Synchronized so that concurrent first calls create only one instance.
		 */
		@Synchronized
		fun getInstance(): SingletonDestinationHints {
			if (instance == null) {
				instance = SingletonDestinationHints()
			}
			return instance!!
		}
	}
}
