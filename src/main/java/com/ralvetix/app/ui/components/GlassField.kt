/*
 * Wraps Material3's OutlinedTextField in one fixed look: full width, a single line, a 12 dp
 * rounded outline, 13 sp text in the theme colours and a faint white fill. The field keeps no
 * state of its own. It shows value as given, so the caller must store whatever onValueChange
 * sends, or typing has no effect.
 */
package com.ralvetix.app.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvetix.app.ui.theme.BitcoinOrange
import com.ralvetix.app.ui.theme.TextMuted
import com.ralvetix.app.ui.theme.TextPrimary

/** Full-width single-line text field on the translucent "glass" rows of the menu sections. */
@Composable
fun GlassField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
) {
    // Only the value, change callback, placeholder, masking and keyboard settings come from the
    // caller. The focused and unfocused fills are the same 4 % white, so focus shows only in the
    // border, which changes from 8 % white to 40 % orange, and in the orange cursor.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        placeholder = { Text(placeholder, color = TextMuted, fontSize = 13.sp) },
        singleLine = true,
        visualTransformation = visualTransformation,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        shape = RoundedCornerShape(12.dp),
        textStyle = TextStyle(color = TextPrimary, fontSize = 13.sp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedContainerColor = Color.White.copy(alpha = 0.04f),
            unfocusedContainerColor = Color.White.copy(alpha = 0.04f),
            focusedBorderColor = BitcoinOrange.copy(alpha = 0.4f),
            unfocusedBorderColor = Color.White.copy(alpha = 0.08f),
            cursorColor = BitcoinOrange,
        ),
    )
}
