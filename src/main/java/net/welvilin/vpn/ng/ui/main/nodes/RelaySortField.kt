package net.welvilin.vpn.ng.ui.main.nodes

/**
 * 정렬 필드 열거형
 */
public enum class RelaySortField {
    /**
     * Key the relay list is sorted by; RelaySortOrder gives the direction.
     */
    LOCATION,
    RTT,
}
