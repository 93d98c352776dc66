package com.ralvetix.app.ui.components

/** Which ABC / 123 / symbol layer the keyboard shows. */
internal enum class NKLayer { ALPHA, NUM, SYM }
