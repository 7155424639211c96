// Stand-in for the PayPal SDK's PayPalConfiguration (billing is not rebuilt); the app only declares a field of it.
package com.paypal.android.sdk.payments;

public final class PayPalConfiguration
    {
    }
