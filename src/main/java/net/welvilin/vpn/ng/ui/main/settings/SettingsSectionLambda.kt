package net.welvilin.vpn.ng.ui.main.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import net.welvilin.vpn.ng.serializable.SerializableRttSettings

/**
 * 설정 그룹 내 개별 항목들을 렌더링하는 섹션 컴포넌트.
 * 특정 섹션(항목 리스트)에 [Material 3] 스타일의 디바이더를 삽입하여
 * 시각적 분리를 제공하며, 각 설정 필드에 대한 상호작용을 담당
 * [fields] 렌더링할 Field 객체들의 목록
 * [accent] 값 표시에 사용할 강조 색상 (Color 값)
 * [draftState] 현재 설정 초안 데이터 상태
 * [numberInputState] 입력 필드 텍스트 상태
 * [editingFieldNameState] 현재 편집 중인 필드 식별자 상태
 */
private class SettingsSectionLambda(
    private val fields: List<RttField>,
    private val accent: Long,
    private val draftState: MutableState<SerializableRttSettings>,
    private val numberInputState: MutableState<TextFieldValue>,
    private val editingFieldNameState: MutableState<String>
) : Function3<ColumnScope, Composer, Int, Unit> {

    // 수신한 필드 데이터를 기반으로 UI 구성
    override fun invoke(columnScope: ColumnScope, composer: Composer, i: Int) {
        // Skips the whole section only when these bits of i equal 16 and the composer is skipping.
        if ((i and 81) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }

        // An empty list draws nothing, and a single field gets no divider.
        fields.forEachIndexed { index, field ->
            // 첫 항목을 제외하고 각 항목 앞에 구분선 삽입
            if (index > 0) {
                HorizontalDivider(
                    modifier = Modifier.padding(horizontal = 16.dp),
                    color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f)
                )
            }

            // 외부에서 캡처된 draftState를 활용하여 현재 필드 값 계산
            val state = draftState
            // Reading draftState.value during composition makes this section recompose when the
            // draft changes.
            val fieldValue = field.value(state.value)

            /**
             * 키 값으로 전달된 데이터([field], [draftState], [numberInputState] 등)가 변경되지 않는 한
             * 기억된 클릭 콜백을 재사용
             */
            val onInteraction = remember(field, draftState, numberInputState, editingFieldNameState) {
                {
                    // Reads the draft at click time instead of using fieldValue. The remember keys
                    // are the state objects, not their values, so a captured value would go stale
                    // after edits.
                    val currentFieldVal = field.value(draftState.value).toString()

                    // 현재 값을 전체 선택한 상태로 입력 필드에 채움
                    numberInputState.value = TextFieldValue(
                        text = currentFieldVal,
                        selection = TextRange(0, currentFieldVal.length)
                    )

                    // field.name records which field the number input now edits.
                    editingFieldNameState.value = field.name
                }
            }

            /**
             * 설정 표시 행(Row) 구성 변수 전달
             */
            RttValueRow(
                field = field,
                value = fieldValue,
                accent = Color(accent.toULong()),
                onItemClick = onInteraction
            )
        }
    }
}
