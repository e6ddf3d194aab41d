/*
 * Fetches the about page by passing the api to aboutPage.
 */
package ca.elrilia.app

suspend fun loadAboutPage(api: ChurchApi): AboutPageData = aboutPage(api)
