// Stand-in for the Braintree drop-in's DropInResult (billing is not rebuilt).
package com.braintreepayments.api.dropin;

import android.os.Parcel;
import android.os.Parcelable;

import com.braintreepayments.api.models.PaymentMethodNonce;

public class DropInResult implements Parcelable
    {
    public static final String EXTRA_DROP_IN_RESULT = "com.braintreepayments.api.dropin.EXTRA_DROP_IN_RESULT";

    private final PaymentMethodNonce nonce;

    public DropInResult(PaymentMethodNonce nonce)
        {
        this.nonce = nonce;
        }

    public PaymentMethodNonce getPaymentMethodNonce()
        {
        return nonce;
        }

    @Override
    public int describeContents()
        {
        return 0;
        }

    @Override
    public void writeToParcel(Parcel dest, int flags)
        {
        dest.writeString(nonce.getNonce());
        }

    public static final Creator<DropInResult> CREATOR = new Creator<DropInResult>()
        {
        public DropInResult createFromParcel(Parcel in)
            {
            return new DropInResult(new PaymentMethodNonce(in.readString()));
            }

        public DropInResult[] newArray(int size)
            {
            return new DropInResult[size];
            }
        };
    }
