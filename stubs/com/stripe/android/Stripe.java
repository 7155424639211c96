// Stand-in for the Stripe SDK's Stripe client (billing is not rebuilt). It answers unpaid: every card is declined,
// unless a test's own call to setTestApproval(true) lets it issue a token.
package com.stripe.android;

import android.content.Context;

import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

import java.util.UUID;

public class Stripe
    {
    private static boolean approve = false;

    public Stripe(Context context, String publishableKey)
        {
        }

    public static void setTestApproval(boolean approveCards)
        {
        approve = approveCards;
        }

    public void createToken(Card card, TokenCallback callback)
        {
        if (approve)
            {
            callback.onSuccess(new Token("tok_" + UUID.randomUUID()));
            }
        else
            {
            callback.onError(new Exception("Your card was declined."));
            }
        }
    }
