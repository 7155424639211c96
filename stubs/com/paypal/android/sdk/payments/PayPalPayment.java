// Stand-in for the PayPal SDK's PayPalPayment (billing is not rebuilt): what is to be paid.
package com.paypal.android.sdk.payments;

import java.io.Serializable;
import java.math.BigDecimal;

public class PayPalPayment implements Serializable
    {
    public static final String PAYMENT_INTENT_SALE = "sale";

    final BigDecimal amount;
    final String currencyCode;
    final String shortDescription;
    final String paymentIntent;

    public PayPalPayment(BigDecimal amount, String currencyCode, String shortDescription, String paymentIntent)
        {
        this.amount = amount;
        this.currencyCode = currencyCode;
        this.shortDescription = shortDescription;
        this.paymentIntent = paymentIntent;
        }
    }
