package com.dorvovia.starledger.ui

/** 「更多」面板的一项操作：标题 + 危险态 + 点击。 */
data class MoreAction(val label: String, val danger: Boolean = false, val onClick: () -> Unit)
