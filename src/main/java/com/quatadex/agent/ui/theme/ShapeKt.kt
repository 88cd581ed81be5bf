/*
 * Builds a Material 3 Shapes set of rounded corners whose radius grows from 8 dp at extraSmall to
 * 28 dp at extraLarge.
 */
@file:JvmName("ShapeKt")

package com.quatadex.agent.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Shapes
import androidx.compose.ui.unit.dp

val DreamShapes = Shapes(
    extraSmall = RoundedCornerShape(8.dp),
    small = RoundedCornerShape(12.dp),
    medium = RoundedCornerShape(16.dp),
    large = RoundedCornerShape(24.dp),
    extraLarge = RoundedCornerShape(28.dp)
)
