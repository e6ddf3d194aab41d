/*
 * Fetches the summary by delegating to the API's summary call.
 */
package ca.elrilia.app

suspend fun ChurchApi.loadSummary(): Summary = summary()
