/*
 * Suspends while the given Animatable tweens from its current value to 1 over 300 milliseconds.
 */
package ca.elrilia.app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

private suspend fun animateLampGone(lampGone: Animatable<Float, AnimationVector1D>) {
    lampGone.animateTo(1f, tween(300))
}
