/*
 * A single-line outlined search field whose text belongs to the caller and which also handles the
 * soft keyboard. rememberCloseConnectionSearch builds a lambda that hides the keyboard and clears
 * focus. The field uses that lambda for the back press, the leading back arrow and the keyboard's
 * search key. On each recomposition it checks the IME inset to decide whether the keyboard is
 * open, and that result turns the back handler on or off and swaps the search icon for a back
 * button. Edits go out through onQueryChange, and the clear button sends an empty string.
 */
package net.welvilin.vpn.ng.ui.main.dashboard.snapshot.node_selection

import androidx.activity.compose.BackHandler
import androidx.annotation.StringRes
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import net.welvilin.vpn.ng.R

@Composable
fun rememberCloseConnectionSearch(): () -> Unit {
    val keyboard = LocalSoftwareKeyboardController.current
    val focus = LocalFocusManager.current

    // The locals are read during composition because they can only be read there, and the returned
    // lambda runs later from click and key handlers.
    return {
        // If no keyboard controller is available, the hide step is skipped but focus is still
        // cleared.
        keyboard?.hide()
        focus.clearFocus()
    }
}

@Composable
fun UiConnectionSearchField(
    query: String,
    onQueryChange: (String) -> Unit,
    @StringRes placeholder: Int,
    modifier: Modifier = Modifier
) {
    // The bottom IME inset is above zero only while the keyboard takes up space, so this value is
    // recomputed when the insets change.
    val isKeyboardOpen = WindowInsets.ime.getBottom(LocalDensity.current) > 0
    val closeKeyboard = rememberCloseConnectionSearch()
    // Back presses are caught only while the keyboard is open; otherwise they reach other
    // handlers.
    BackHandler(enabled = isKeyboardOpen, onBack = closeKeyboard)
    // A surface luminance below 0.5 means a dark theme, so the light color is picked; for example,
    // luminance 0.1 gives welvilin_light.
    val inputFieldColor =
        if (MaterialTheme.colorScheme.surface.luminance() < 0.5f)
            R.color.welvilin_light
        else
            R.color.welvilin_dark
    val inputFieldColorRes = colorResource(id = inputFieldColor)
    OutlinedTextField(
        value = query,
        onValueChange = onQueryChange,
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        placeholder = {
            Text(
                stringResource(id = placeholder),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        },
        leadingIcon = {
            if (isKeyboardOpen) {
                IconButton(
                    onClick = closeKeyboard,
                    content = { androidx.compose.material3.Icon(Icons.AutoMirrored.Filled.ArrowBack, null) }
                )
            } else {
                androidx.compose.material3.Icon(Icons.Default.Search, null)
            }
        },
        trailingIcon = when {
            // While the query is empty, the null hides the clear button.
            query.isEmpty() -> null
            else -> ({
                // Clearing only reports "" to the caller, and the field shows the change once the
                // caller passes the new query back in.
                IconButton(onClick = { onQueryChange("") }, content = { androidx.compose.material3.Icon(Icons.Default.Close, null) })
            })
        },
        singleLine = true,
        keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(onSearch = { closeKeyboard() }),
        shape = MaterialTheme.shapes.large,
        colors = OutlinedTextFieldDefaults.colors(cursorColor = inputFieldColorRes, focusedBorderColor = inputFieldColorRes)
    )
}
