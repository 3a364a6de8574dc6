/*
 * Resolves a free-form location string to an ISO country code, then builds a localized label and
 * search text from that code. destinationCountryCode tries each source in turn: a leading code,
 * then a name before any parenthesis, then comma-separated context parts as country names, and
 * last those parts as regions in a small city table. destinationLabel and destinationMatches build
 * on that result. All lookup tables are built once, when the file loads.
 */
package net.welvilin.vpn.ng.ui.main.dashboard.snapshot.node_selection

import java.util.Locale

/**
 * Holds every region code the platform Locale reports, so a prefix is accepted only when it is a
 * real code.
 */
private val destinationCountryCodes: Set<String> = Locale.getISOCountries().toSet()

// Two-letter country code at the start of a location, e.g. "KR Seoul" or "DE-Frankfurt".
private val countryPrefix = Regex("^([A-Z]{2})(?:\\s|[-(]|\$)", RegexOption.IGNORE_CASE)

// Normalized English country name (plus common aliases) -> ISO country code.
private val destinationCountryNames: Map<String, String> =
    buildMap {
        for (code in destinationCountryCodes) {
            val displayCountry = Locale.Builder().setRegion(code).build().getDisplayCountry(Locale.ENGLISH)
            put(normalizedPlace(displayCountry), code)
        }
        // putAll runs after the generated entries, so an alias replaces a generated key with the
        // same text.
        putAll(
            mapOf(
                "south korea" to "KR",
                "s. korea" to "KR",
                "hong kong" to "HK",
                "taiwan" to "TW",
                "vietnam" to "VN",
                "russia" to "RU",
                "uk" to "GB",
                "turkey" to "TR",
                "turkiye" to "TR",
                "t\u00fcrkiye" to "TR",
            ),
        )
    }

// Region -> (city -> ISO country code).
private val destinationCityCountries: Map<String, Map<String, String>> =
    mapOf(
        "asia" to
            mapOf(
                "bangkok" to "TH",
                "jakarta" to "ID",
                "kuala lumpur" to "MY",
                "manila" to "PH",
                "mumbai" to "IN",
                "seoul" to "KR",
                "tokyo" to "JP",
                "osaka" to "JP",
            ),
        "europe" to
            mapOf(
                "amsterdam" to "NL",
                "berlin" to "DE",
                "brussels" to "BE",
                "budapest" to "HU",
                "dublin" to "IE",
                "falkenstein" to "DE",
                "frankfurt" to "DE",
                "gravelines" to "FR",
                "hamburg" to "DE",
                "helsinki" to "FI",
                "london" to "GB",
                "madrid" to "ES",
                "milan" to "IT",
                "moscow" to "RU",
                "paris" to "FR",
                "rotterdam" to "NL",
                "st. petersburg" to "RU",
                "stockholm" to "SE",
                "strasbourg" to "FR",
                "vienna" to "AT",
                "warsaw" to "PL",
                "zurich" to "CH",
            ),
        "south america" to
            mapOf(
                "buenos aires" to "AR",
                "santiago" to "CL",
                "sao paulo" to "BR",
            ),
    )

/**
 * Locale.ROOT keeps lowercasing independent of the device language, so table keys and lookups
 * agree.
 */
private fun normalizedPlace(place: String): String = place.trim().lowercase(Locale.ROOT)

/**
 * Returns null when no step matches. Example: for "Frankfurt (Europe)" there is no code prefix,
 * and neither "frankfurt" nor "europe" is a country name, so the region table yields DE.
 */
internal fun destinationCountryCode(location: String): String? {
    val trimmed = location.trim()
    // The letters must be followed by whitespace, '-', '(' or the end, so "KR Seoul" gives KR but
    // "Frankfurt" gives nothing. A code outside the set other than UK falls through to the name
    // checks.
    countryPrefix.find(trimmed)?.groupValues?.get(1)?.uppercase(Locale.ROOT)?.let { code ->
        if (code in destinationCountryCodes) return code
        if (code == "UK") return "GB"
    }
    val openParen = trimmed.indexOf('(')
    val city = normalizedPlace(
        if (openParen >= 0) trimmed.substring(0, openParen) else trimmed,
    )
    destinationCountryNames[city]?.let { return it }
    val contextStart = if (openParen >= 0) openParen + 1 else 0
    // Without a later ')', the context runs to the end, and with no '(' it is the whole string.
    // "Berlin, Germany" splits into berlin and germany, which gives DE.
    val contextEnd = trimmed.lastIndexOf(')').takeIf { it >= contextStart } ?: trimmed.length
    val context = trimmed.substring(contextStart, contextEnd)
    val contextParts = context.split(',').map(::normalizedPlace)
    contextParts.firstNotNullOfOrNull(destinationCountryNames::get)?.let { return it }
    // The first context part that names a known region decides the city lookup.
    return contextParts.firstNotNullOfOrNull { destinationCityCountries[it]?.get(city) }
}

internal fun destinationLabel(location: String, locale: Locale): DestinationLabel {
    val code = destinationCountryCode(location)
    // Both names are empty when no code was found.
    val displayCountry = code?.let { Locale.Builder().setRegion(it).build().getDisplayCountry(locale) }.orEmpty()
    val englishName =
        code
            ?.let { Locale.Builder().setRegion(it).build().getDisplayCountry(Locale.ENGLISH) }
            .orEmpty()
    val korean = if (code == "KR") "한국" else ""
    return DestinationLabel(
        countryCode = code,
        countryName = displayCountry,
        searchText = listOf(location, displayCountry, englishName, code.orEmpty(), korean).joinToString(" "),
    )
}

internal fun destinationMatches(location: String, query: String, locale: Locale): Boolean {
    val label = destinationLabel(location, locale)
    // Every whitespace-separated query word must appear in the search text, ignoring case. A blank
    // query splits into one empty word, which matches every location.
    return query.trim().split(Regex("\\s+")).all { label.searchText.contains(it, ignoreCase = true) }
}
