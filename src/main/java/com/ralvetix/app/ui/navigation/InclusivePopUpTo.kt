/*
 * Sets inclusive on a popUpTo builder, so the target route is popped as well.
 */
package com.ralvetix.app.ui.navigation

import androidx.navigation.PopUpToBuilder

internal object InclusivePopUpTo : (PopUpToBuilder) -> Unit { override fun invoke(builder: PopUpToBuilder) { builder.inclusive = true } }
