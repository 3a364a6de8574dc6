package net.welvilin.vpn.ng.ui.main.nodes

/**
 * 정렬 순서 열거형
 */
public enum class RelaySortOrder {
    /**
     * Direction applied to whichever RelaySortField is currently selected.
     */
    ASCENDING,
    DESCENDING,
}
