// Stand-in for Google Play services' PlaceAutocompleteFragment (not served; no place search is rebuilt): a text field
// whose entered text becomes the selected Place's address when the user is done, and a clear button with the id
// place_autocomplete_clear_button.
package com.google.android.gms.location.places.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.location.places.Place;

public class PlaceAutocompleteFragment extends Fragment
    {
    private EditText input;
    private PlaceSelectionListener listener;

    public PlaceAutocompleteFragment()
        {
        }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
        LinearLayout view = new LinearLayout(inflater.getContext());
        input = new EditText(inflater.getContext());
        input.setSingleLine(true);
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        input.setOnEditorActionListener(new TextView.OnEditorActionListener()
            {
            public boolean onEditorAction(TextView v, int actionId, android.view.KeyEvent event)
                {
                final String address = v.getText().toString().trim();
                if (listener != null && !address.isEmpty())
                    {
                    listener.onPlaceSelected(new Place()
                        {
                        public CharSequence getAddress()
                            {
                            return address;
                            }
                        });
                    }
                return false;
                }
            });
        view.addView(input, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button clear = new Button(inflater.getContext());
        clear.setId(getResources().getIdentifier("place_autocomplete_clear_button", "id", getActivity().getPackageName()));
        clear.setText("X");
        view.addView(clear);
        return view;
        }

    public void setHint(CharSequence hint)
        {
        input.setHint(hint);
        }

    public void setText(CharSequence text)
        {
        input.setText(text);
        }

    public void setOnPlaceSelectedListener(PlaceSelectionListener listener)
        {
        this.listener = listener;
        }
    }
