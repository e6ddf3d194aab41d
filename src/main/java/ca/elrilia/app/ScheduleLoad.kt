/*
 * Loads schedule data by handing the API straight to schedule.
 */
package ca.elrilia.app

internal suspend fun scheduleLoad(api: ChurchApi): ScheduleData = schedule(api)
