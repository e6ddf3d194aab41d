/*
 * Suspends while tweening the given Animatable to 1 over 650 milliseconds, with FastOutSlowIn
 * easing so the motion starts quickly and slows near the end.
 */
package ca.elrilia.app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

private suspend fun animateRing(ring: Animatable<Float, AnimationVector1D>) {
    ring.animateTo(
        targetValue = 1f,
        animationSpec = tween(650, easing = FastOutSlowInEasing),
    )
}
