package net.welvilin.vpn.ng.ui.main.settings

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * RTT 전송 프로토콜 하나를 선택 가능한 버튼 형태로 렌더링합니다.
 *
 * 선택 여부에 따라 색상 및 굵기가 시각적으로 구분되며,
 * [heightIn] 내에 [padding]이 적용된 Box 구조입니다.
 *
 * @param selected 현재 선택된 프로토콜 여부
 * @param accent 선택 시 사용할 강조 색상 (Color 값)
 * @param protocol 표시할 프로토콜 이름
 */
private class UiMainRttBoxLambda(
    private val selected: Boolean,
    private val accent: Long,
    private val protocol: String
) : Function2<Composer, Int, Unit> {

    override fun invoke(composer: Composer, i: Int) {
        // Skips the group only when (i and 11) equals 2 and the composer is skipping; any other
        // bit pattern draws the box.
        if ((i and 11) == 2) {
            if (composer.skipping) {
                composer.skipToGroupEnd()
                return
            }
        }

        // Padding comes after heightIn, so the 48dp minimum includes the 12dp top and bottom
        // padding, which leaves the text at least 24dp.
        val displayModifier = Modifier
            .heightIn(min = 48.dp) // 최소 높이 48dp
            .padding(horizontal = 8.dp, vertical = 12.dp)

        Box(
            modifier = displayModifier,
            contentAlignment = Alignment.Center
        ) {
            val textWeight = if (selected) FontWeight.Bold else FontWeight.Medium

            // Unselected text follows the theme. Only a selected protocol uses accent, whose bits
            // are read as a packed Color.
            val textColor = if (!selected) {
                MaterialTheme.colorScheme.onSurface
            } else {
                Color(accent.toULong())
            }

            Text(
                text = protocol,
                color = textColor,
                fontWeight = textWeight,
                style = MaterialTheme.typography.titleSmall
            )
        }
    }
}
