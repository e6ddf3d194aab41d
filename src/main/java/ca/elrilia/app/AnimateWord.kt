/*
 * Suspends while tweening the given Animatable from its current value to 1 over 600 milliseconds.
 */
package ca.elrilia.app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

private suspend fun animateWord(word: Animatable<Float, AnimationVector1D>) {
    word.animateTo(1f, tween(600))
}
