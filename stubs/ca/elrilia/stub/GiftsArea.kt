package ca.elrilia.stub

/** The stand-in server's paths for the admin app's gifts, receipts, e-Transfers and payouts (issue 12). */
object GiftsArea : Area() {
    init {
    }
}
