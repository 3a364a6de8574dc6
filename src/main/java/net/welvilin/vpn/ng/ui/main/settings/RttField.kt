package net.welvilin.vpn.ng.ui.main.settings

import net.welvilin.vpn.ng.R
import net.welvilin.vpn.ng.serializable.SerializableRttSettings

/**
 * Editable RTT settings.
 *
 * @property title resource ID for the setting label
 * @property description resource ID for the setting explanation
 * @property maximum largest accepted integer value
 * @property unit resource ID for the value's unit
 */
enum class RttField(val title: Int, val description: Int, val maximum: Int, val unit: Int) {
    /**
     * The third argument is the largest accepted value: 10 for the counts, 20 for concurrent
     * pings.
     */
    CYCLES(R.string.rtt_test_cycles, R.string.rtt_test_cycles_desc, 10, R.string.rtt_count_unit),
    SYNC_COUNT(R.string.rtt_server_sync_count, R.string.rtt_server_sync_count_desc, 10, R.string.rtt_count_unit),
    CONCURRENT(R.string.rtt_concurrent_pings, R.string.rtt_concurrent_pings_desc, 20, R.string.rtt_concurrent_unit),
    /**
     * The last three fields are in seconds, each up to 30.
     */
    INTERVAL(R.string.rtt_check_interval, R.string.rtt_check_interval_desc, 30, R.string.seconds_suffix),
    SCREEN_OFF(R.string.rtt_screen_off_wait, R.string.rtt_screen_off_wait_desc, 30, R.string.seconds_suffix),
    VPN_RUNNING(R.string.rtt_service_running_wait, R.string.rtt_service_running_wait_desc, 30, R.string.seconds_suffix);

    /** Returns this field's current value in [settings]. */
    fun value(settings: SerializableRttSettings): Long = when (this) {
        // The count fields are Int and are widened, so value() returns Long for every field.
        CYCLES -> settings.maxRttTestCycles.toLong()
        SYNC_COUNT -> settings.maxServerSyncCount.toLong()
        CONCURRENT -> settings.maxConcurrentPings.toLong()
        INTERVAL -> settings.rttCheckIntervalSeconds
        SCREEN_OFF -> settings.screenOffWaitSeconds
        VPN_RUNNING -> settings.serviceRunningWaitSeconds
    }

    /** Returns a copy of [settings] with this field set to [value]. */
    fun update(settings: SerializableRttSettings, value: Int): SerializableRttSettings = when (this) {
        // update takes an Int while the three seconds fields hold a Long. A Long from value() must
        // be narrowed before it is passed back here.
        CYCLES -> settings.copy(maxRttTestCycles = value)
        SYNC_COUNT -> settings.copy(maxServerSyncCount = value)
        CONCURRENT -> settings.copy(maxConcurrentPings = value)
        INTERVAL -> settings.copy(rttCheckIntervalSeconds = value.toLong())
        SCREEN_OFF -> settings.copy(screenOffWaitSeconds = value.toLong())
        VPN_RUNNING -> settings.copy(serviceRunningWaitSeconds = value.toLong())
    }
}
