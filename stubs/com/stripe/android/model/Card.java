// Stand-in for the Stripe SDK's Card (billing is not rebuilt).
package com.stripe.android.model;

public class Card
    {
    private final String number;

    public Card(String number)
        {
        this.number = number;
        }
    }
