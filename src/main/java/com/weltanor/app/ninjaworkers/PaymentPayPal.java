package com.weltanor.app.ninjaworkers;

/**
 * The PayPal payment screen: the same extras and flow as PaymentStripe, paid through PayPal.
 */
public class PaymentPayPal extends PaymentStripe
    {
    @Override
    String method()
        {
        return "paypal";
        }
    }
