/*
 * Reads the candidate snapshot state once and passes that value, which may be null, to the
 * shortest-path singleton's candidate calculation, suspending until the list comes back.
 */
package net.welvilin.vpn.ng.ui.main.dashboard.snapshot.node_selection

import androidx.compose.runtime.State

import net.welvilin.vpn.ng.serializable.SerializableSnapshotConfig
import net.welvilin.vpn.ng.singleton.ShortestPathEntry
import net.welvilin.vpn.ng.singleton.SingletonShortest

suspend fun calculateCandidateShortestPaths(
    shortest: SingletonShortest,
    candidateSnapshot: State<SerializableSnapshotConfig?>,
): List<ShortestPathEntry> = shortest.candidateSnapshotCalculateShortestPaths(
    candidateSnapshot.value
)
