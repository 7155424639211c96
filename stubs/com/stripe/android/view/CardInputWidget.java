// Stand-in for the Stripe SDK's CardInputWidget (billing is not rebuilt): a field for the card number.
package com.stripe.android.view;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.stripe.android.model.Card;

public class CardInputWidget extends LinearLayout
    {
    private final EditText number;

    public CardInputWidget(Context context, AttributeSet attrs)
        {
        super(context, attrs);
        number = new EditText(context);
        number.setHint("Card number");
        number.setInputType(InputType.TYPE_CLASS_NUMBER);
        addView(number, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }

    /** The card entered, or null while no number is entered. */
    public Card getCard()
        {
        String entered = number.getText().toString().trim();
        return entered.isEmpty() ? null : new Card(entered);
        }
    }
