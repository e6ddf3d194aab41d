/*
 * Removes a service time by passing its id to removeService.
 */
package ca.elrilia.app

internal suspend fun serviceTimeRemove(api: ChurchApi, s: ServiceTime) = removeService(api, s.id)
