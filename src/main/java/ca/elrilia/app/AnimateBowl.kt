/*
 * Suspends while tweening the given Animatable to 1 over 300 milliseconds, using tween's default
 * easing.
 */
package ca.elrilia.app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

private suspend fun animateBowl(bowl: Animatable<Float, AnimationVector1D>) {
    bowl.animateTo(1f, tween(300))
}
