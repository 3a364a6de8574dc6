/*
 * Derives display labels and search text from server location strings, then filters and sorts two
 * kinds of server lists for the node picker. Both list functions call serverLabel for each server
 * and keep a server only when every whitespace-separated query term appears in its label's search
 * text. Sorting is by lowercased location with an id tiebreak; the static-node list can also sort
 * by measured round-trip time.
 */
package net.welvilin.vpn.ng.ui.main.dashboard.snapshot.node_selection

import java.util.Locale
import net.welvilin.vpn.ng.serializable.FreeVpnServer
import net.welvilin.vpn.ng.serializable.SerializableStaticNodeInfo
import net.welvilin.vpn.ng.serializable.isPbeNode

// Matches "<country code> <region> (<name>)" and captures the name in parentheses.
private val serverLocationPattern = Regex("^([A-Z]{2})\\s+[^()]+\\((.+)\\)$")

/**
 * When the first word of a location is not in this set, the code is null and the country name is
 * empty.
 */
private val countryCodes = Locale.getISOCountries().toSet()

fun serverLabel(location: String, locale: Locale): ServerLabel {
    val code = location
        .substringBefore(' ')
        // "BZ South America ..." locations are mapped to Brazil.
        .let { value -> if (value == "BZ" && location.startsWith("BZ South America ")) "BR" else value }
        .takeIf { it in countryCodes }
    val country = code?.let { Locale.Builder().setRegion(it).build().getDisplayCountry(locale) }.orEmpty()
    // For example, "JP Tokyo (Node 3)" gives "Node 3"; a location that doesn't match keeps the
    // whole string.
    val fullName = serverLocationPattern.matchEntire(location)?.groupValues?.get(2) ?: location
    // Search text joins the raw location, the code, and the localized and English country names,
    // so a query can match any of them.
    return ServerLabel(
        fullName,
        code,
        country,
        listOf(
            location,
            code.orEmpty(),
            country,
            code
                ?.let { Locale.Builder().setRegion(it).build() }
                ?.getDisplayCountry(Locale.ENGLISH)
                .orEmpty(),
            if (code == "KR") "한국" else "",
        ).joinToString(" ")
    )
}

fun filterAndSortServers(
    servers: List<SerializableStaticNodeInfo>,
    query: String,
    sort: String,
    pbeOnly: Boolean,
    locale: Locale,
): List<SerializableStaticNodeInfo> {
    // A blank query gives no terms, and all() on an empty list is true, so only the Auto and PBE
    // checks apply.
    val terms = query.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
    val filtered = servers.filter { node ->
        node.location != "Auto" &&
            (!pbeOnly || node.isPbeNode()) &&
            terms.all { serverLabel(node.location, locale).searchText.contains(it, ignoreCase = true) }
    }
    val byLocation = compareBy<SerializableStaticNodeInfo> { it.location.lowercase() }
    // Nodes with a measured ping come first. For RTT_DESC, the average is negated, so 120 sorts
    // before 40. Unmeasured nodes all get a null key, so location and sid order them.
    val comparator = when (sort) {
        "RTT_ASC", "RTT_DESC" -> compareByDescending<SerializableStaticNodeInfo> { it.hasMeasuredPing }
            .thenBy { node ->
                if (node.hasMeasuredPing && sort == "RTT_DESC") -node.rttAvg else node.rttAvg.takeIf { node.hasMeasuredPing }
            }
            .thenComparing(byLocation)
            .thenBy { it.sid }

        "LOCATION_DESC" -> byLocation.thenBy { it.sid }.reversed()
        else -> byLocation.thenBy { it.sid }
    }
    return filtered.sortedWith(comparator)
}

/**
 * Zero, negative, NaN or infinite averages count as unmeasured.
 */
val SerializableStaticNodeInfo.hasMeasuredPing: Boolean
    get() = rttAvg.isFinite() && rttAvg > 0

fun filterAndSortFreeVpnServers(
    servers: List<FreeVpnServer>,
    query: String,
    sort: String,
    country: String?,
    locale: Locale,
): List<FreeVpnServer> {
    val terms = query.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
    val filtered = servers.filter { server ->
        val label = serverLabel(server.location, locale)
        (country == null || label.countryCode == country) &&
            terms.all {
                // A term also matches a substring of the public IP or the digits of vid.
                label.searchText.contains(it, ignoreCase = true) ||
                    server.publicIp.contains(it) ||
                    server.vid.toString().contains(it)
            }
    }
    val byLocation = compareBy<FreeVpnServer> { it.location.lowercase() }
    val comparator = when (sort) {
        "LOCATION_DESC" -> byLocation.thenBy { it.vid }.reversed()
        else -> byLocation.thenBy { it.vid }
    }
    return filtered.sortedWith(comparator)
}
