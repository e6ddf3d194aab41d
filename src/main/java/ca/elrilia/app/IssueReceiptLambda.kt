package ca.elrilia.app

/**
 * Holds states, not values, so invoke sends the fields as typed at call time.
 */
internal class IssueReceiptLambda(
    private val giftId: String,
    private val nameState: androidx.compose.runtime.MutableState<String>,
    private val emailState: androidx.compose.runtime.MutableState<String>,
    private val streetState: androidx.compose.runtime.MutableState<String>,
    private val cityState: androidx.compose.runtime.MutableState<String>,
    private val provinceState: androidx.compose.runtime.MutableState<String>,
    private val postalState: androidx.compose.runtime.MutableState<String>,
) : suspend (ChurchApi) -> GiftDetail {
    /**
     * All Strings, so a swapped argument still compiles.
     */
    override suspend fun invoke(api: ChurchApi): GiftDetail = api.issueReceipt(giftId, nameState.value,
                                emailState.value, streetState.value, cityState.value, provinceState.value, postalState.value)
}
