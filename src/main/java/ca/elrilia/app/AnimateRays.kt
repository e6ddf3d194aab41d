/*
 * Tweens the given Animatable to 1 across 450 milliseconds, suspending the calling coroutine until
 * it finishes.
 */
package ca.elrilia.app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

private suspend fun animateRays(rays: Animatable<Float, AnimationVector1D>) {
    rays.animateTo(1f, tween(450))
}
