/*
 * Collects a phone number plus a country dial code and passes the combined string to the host
 * activity. onCreate loads the country list into countryCodes, and the inner CountryCodeAdapter
 * reads that list directly to fill the spinner. onViewCreated wires the spinner and the continue
 * button. On continue, the number is normalized, checked for a selected country and non-empty
 * text, and then prefixed with the chosen dial code.
 */
package app.fragments;

import af.edu.milera.R;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import fr.ganfra.materialspinner.MaterialSpinner;

import app.model.Option;
import app.util.AppUtils;

import java.util.ArrayList;

public class PhoneEntryFragment extends Fragment implements AdapterView.OnItemSelectedListener {
    private static final String TAG = PhoneEntryFragment.class.getSimpleName();
    private PhoneEnteredListener listener;
    /**
     * Read directly by CountryCodeAdapter for items, count and dial codes. It is replaced in
     * onCreate, before the adapter is built in onViewCreated.
     */
    private ArrayList<Option> countryCodes = new ArrayList<>();

    private MaterialSpinner countrySpinner;
    private CountryCodeAdapter countryAdapter;
    private EditText phoneInput;

    public PhoneEntryFragment() {
        // Required empty public constructor
    }

    public static PhoneEntryFragment newInstance() {
        PhoneEntryFragment fragment = new PhoneEntryFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        countryCodes = AppUtils.getCountryList();
        Log.d(TAG, "onCreate: getCountryCodesSize:" + countryCodes.size());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_phone_auth_enter_phone, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Button continueButton = view.findViewById(R.id.btnContinue);
        phoneInput = view.findViewById(R.id.etPhoneNumber);

        countryAdapter = new CountryCodeAdapter(getContext(), R.layout.simple_spinner_item_selected_country);
        countryAdapter.setDropDownViewResource(R.layout.simple_spinner_item);

        countrySpinner = view.findViewById(R.id.spCountryCodes);
        countrySpinner.setAdapter(countryAdapter);

        countrySpinner.setOnItemSelectedListener(this);

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dial code is joined to the number with no plus sign or separator. For
                // example, dial code "93" and a normalized number "701234567" give "93701234567".
                String phone = AppUtils.normalizePhoneNumber(phoneInput.getText().toString());
                phone = AppUtils.normalizePhoneNumber(phone);
                if (isPhoneInputValid(phone)) {
                    // Look up the dial code only once a country is known to be selected
                    String dialCode = countryAdapter.getDialCode(countrySpinner.getSelectedItemPosition());
                    notifyPhoneEntered(dialCode + phone);
                }
            }
        });
    }

    public void notifyPhoneEntered(String phone) {
        if (listener != null) listener.onPhoneEntered(phone);
    }

    public void showPhoneError(String error) {
        phoneInput.setError(error);
    }

    /**
     * Nothing is tracked on selection; the continue button reads the spinner's selected position
     * when it is pressed.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    /**
     * The country check runs first, so the number is not checked while no country is selected. -1
     * is AdapterView's invalid position. Both errors are shown on the phone field.
     */
    private boolean isPhoneInputValid(String phone) {

        if (countrySpinner.getSelectedItemPosition() == -1) {
            phoneInput.setError(getString(R.string.select_a_country_code));
            return false;
        }
        if (phone.trim().isEmpty()) {
            phoneInput.setError(getString(R.string.enter_your_phone_number_text));
            return false;
        }
        return true;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement PhoneEnteredListener throws.
        if (context instanceof PhoneEnteredListener) {
            listener = (PhoneEnteredListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement onPhoneEnteredListener");
        }
    }

    public interface PhoneEnteredListener {
        public void onPhoneEntered(String phone);
    }

    /**
     * Declared as an inner class so it can read the enclosing fragment's countryCodes list; every
     * lookup goes to that list.
     */
    public class CountryCodeAdapter extends ArrayAdapter<Option> {

        private Context context;

        public CountryCodeAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId, countryCodes);
            this.context = context;
        }

        /**
         * Returns the raw value without a plus sign; pos must be a valid index, or get throws.
         */
        public String getDialCode(int pos) { return countryCodes.get(pos).getValue(); }

        @Override
        public Option getItem(int i) {
            return countryCodes.get(i);
        }

        @Override
        public int getCount() {
            return countryCodes.size();
        }

        @Override
        public long getItemId(int i) {
            // Every row reports the same id, 0.
            return 0;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            if (row == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                row = inflater.inflate(R.layout.simple_spinner_item2, parent, false);
            }
            Option country = countryCodes.get(position);

            String value = country.getLabel();

            TextView text1 = (TextView) row.findViewById(R.id.text1);
            TextView text2 = (TextView) row.findViewById(R.id.text2);

            text1.setText(value);
            text2.setText(String.format("+%s", country.getValue()));

            return row;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            if (row == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                row = inflater.inflate(R.layout.simple_spinner_item_selected_country, parent, false);
            }

            String value = "+" + countryCodes.get(position).getValue();
            TextView text1 = (TextView) row.findViewById(R.id.text1);
            text1.setText(value);

            return row;
        }
    }
}
