/*
 * Fetches one gift's detail by id through the API's gift call.
 */
package ca.elrilia.app

suspend fun ChurchApi.loadGift(giftId: String): GiftDetail = gift(giftId)
