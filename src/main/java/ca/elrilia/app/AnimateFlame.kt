/*
 * Suspends until the given Animatable reaches 1, tweened from its current value over 450
 * milliseconds.
 */
package ca.elrilia.app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

private suspend fun animateFlame(flame: Animatable<Float, AnimationVector1D>) {
    flame.animateTo(1f, tween(450))
}
