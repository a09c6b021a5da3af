// Stand-in for the billing SDK's PaymentActivity: there is no billing service here, so every
// payment answers unpaid (onPaymentFailed). Nothing in it sets the purchase to paid.
package com.fortumo.android;

import android.app.Activity;

public abstract class PaymentActivity extends Activity {

	protected void makePayment() {
		onPaymentFailed(null);
	}

	protected abstract void onPaymentCanceled(String product);

	protected abstract void onPaymentFailed(String product);

	protected abstract void onPaymentPending(long messageId, String product);

	protected abstract void onPaymentSuccess(String productId, String priceAmount, String priceCurrency,
			String creditAmount, String creditName);
}
