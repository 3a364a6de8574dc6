/*
 * Shows a dialog that first lists bundled license and notice files, then shows the chosen file's
 * text read from app assets. One remembered value picks the view: null shows the list, and an
 * entry shows that file. The Back button clears it to return to the list. The sources-notices
 * entry also gets a button that opens the source archive address.
 */
package net.welvilin.vpn.ng.ui.main.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import net.welvilin.vpn.ng.R

/**
 * This name is both a list entry and the marker checked when showing a file, so renaming it needs
 * both uses kept equal.
 */
private const val sourceNoticesFile = "SOURCES.txt"

/** Download location of the OpenVPN 3 sources. */
private const val sourceUrl =
    "https://github.com/OpenVPN/openvpn3/archive/refs/tags/release/3.11.8.tar.gz"

// License texts bundled under assets/licenses/openvpn/.
private val licenses = listOf(
    License(sourceNoticesFile, label = R.string.licenses_sources_notices),
    License("MPL-2.0.txt", "OpenVPN 3 — MPL 2.0"),
    License("OpenVPN3-stub-framing.patch", label = R.string.licenses_openvpn_patch),
    License("Asio-LICENSE.txt", "Asio — Boost 1.0"),
    License("OpenSSL-LICENSE.txt", "OpenSSL — Apache 2.0"),
    License("Unicode-NOTICE.txt", "Unicode"),
    License("LLVM-NOTICE.txt", "LLVM / Android NDK"),
)

// Entries with a string resource use it; the rest show their plain name.
@Composable
private fun title(license: License): String =
    if (license.label == 0) license.name else stringResource(license.label)

@Composable
fun OpenSourceLicensesDialog(onDismiss: () -> Unit) {
    // Kept only while the dialog is composed, so reopening the dialog always starts at the list.
    var openLicense by remember { mutableStateOf<License?>(null) }
    val context = LocalContext.current
    val uriHandler = LocalUriHandler.current

    // In list view dismissButton is null, so only OK shows; OK closes the whole dialog even while
    // a file is open.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(android.R.string.ok)) } },
        dismissButton = openLicense?.let {
            { TextButton(onClick = { openLicense = null }) { Text(stringResource(R.string.common_back)) } }
        },
        title = { Text(openLicense?.let { title(it) } ?: stringResource(R.string.settings_open_source_licenses)) },
        text = {
            Column(modifier = Modifier.heightIn(max = 480.dp)) {
                // The file name decides the view and is the key for caching and list state below.
                when (val f = openLicense?.file) {
                    null -> licenses.forEach { entry ->
                        TextButton(onClick = { openLicense = entry }) { Text(title(entry)) }
                    }
                    else -> {
                        // Failures from openUri are swallowed by runCatching, so a device that
                        // cannot open the address just ignores the tap.
                        if (f == sourceNoticesFile) {
                            // Offer to open the source archive as well.
                            TextButton(onClick = {
                                runCatching { uriHandler.openUri(sourceUrl) }
                            }) {
                                Text(stringResource(R.string.licenses_open_source_url))
                            }
                        }
                        // Keyed on the file name, so each file is read and split once and read
                        // again only when another file is opened; an asset name with no matching
                        // file throws here during composition.
                        val paragraphs = remember(f) {
                            // Splits on a blank line that may hold spaces or tabs, with LF or CRLF
                            // endings: "a\n \nb" gives ["a", "b"], while "a\nb" stays one
                            // paragraph.
                            context.assets.open("licenses/openvpn/$f").bufferedReader()
                                .use { it.readText() }
                                .split(Regex("\\r?\\n[ \\t]*\\r?\\n"))
                        }
                        SelectionContainer {
                            // A new key per file discards the list's scroll state, so each opened
                            // file starts at its top.
                            key(f) { LazyColumn(Modifier.fillMaxWidth()) {
                                // Each paragraph is its own item, so only the visible paragraphs
                                // of a long text are composed.
                                items(paragraphs) { paragraph ->
                                    Text(
                                        paragraph,
                                        style = MaterialTheme.typography.bodySmall,
                                        modifier = Modifier.padding(bottom = 12.dp),
                                    )
                                }
                            } }
                        }
                    }
                }
            }
        },
    )
}
