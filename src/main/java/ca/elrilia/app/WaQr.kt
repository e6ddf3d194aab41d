/*
 * Serializable wrapper for one QR string; qr has no default, so decoding fails without it.
 */
package ca.elrilia.app

import kotlinx.serialization.Serializable

@Serializable
data class WaQr(val qr: String)
