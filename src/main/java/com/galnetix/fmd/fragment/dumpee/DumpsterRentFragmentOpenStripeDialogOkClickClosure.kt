/*
 * Handles the OK tap in the card dialog. It builds a Stripe Card from the CardForm's number,
 * expiry month and year, and CVV. It then shows an error toast if the card is invalid, or hands
 * the card on to the fragment.
 */
package com.galnetix.fmd.fragment.dumpee

import android.view.View
import android.widget.Toast
import com.braintreepayments.cardform.view.CardForm
import com.galnetix.fmd.R
import com.stripe.android.model.Card

internal class DumpsterRentFragmentOpenStripeDialogOkClickClosure(private val cardForm: CardForm, private val fragment: DumpsterRentFragment) : View.OnClickListener {
    override fun onClick(view: View?) {
        val card = Card(cardForm.cardNumber, cardForm.expirationMonth.toInt(), cardForm.expirationYear.toInt(), cardForm.cvv)

        if (card.validateCard() == false) {
            Toast.makeText(fragment.mContext!!, R.string.credit_card_error, Toast.LENGTH_SHORT).show()
        } else {
            // Payment processing starts first, then the dialog closes and the payment HUD is
            // shown.
            fragment.processStripe(card)
            fragment.stripeDialog?.dismiss()
            fragment.paymentHud?.show()
        }
    }
}
