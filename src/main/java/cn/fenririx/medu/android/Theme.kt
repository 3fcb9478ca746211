package cn.fenririx.medu.android

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Surfaces: a light grey page, white cards, a slightly darker card for nested or selected blocks.
internal val AppBackground = Color(0xFFF5F6F8)
internal val CardBackground = Color(0xFFFFFFFF)
internal val StrongCard = Color(0xFFECEFF3)
internal val SoftGray = Color(0xFFDDE1E7)
internal val AppBorder = Color(0xFFD0D5DC)

// Text.
internal val PrimaryText = Color(0xFF1C2026)
internal val MutedText = Color(0xFF5E6875)

// Accents: orange for progress and attention, blue/cyan for information, green for success, red for danger.
internal val AppAccent = Color(0xFFE0652E)
internal val AppBlue = Color(0xFF1F5FBF)
internal val AppCyan = Color(0xFFB9E9F2)
internal val SoftCyan = Color(0xFFE4F6FA)
internal val SuccessGreen = Color(0xFF2E8B57)
internal val DangerRed = Color(0xFFC62828)

internal val CompactShape = RoundedCornerShape(12.dp)
