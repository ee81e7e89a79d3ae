/*
 * Spinner adapter over a list of Option entries that draws each entry, both in the closed spinner
 * and in its drop-down, as the upper-cased label in parentheses next to the raw value. The list is
 * kept in its own field and not handed to the ArrayAdapter superclass, so getCount and getItem are
 * overridden to read it, and getItemId turns each value into a number.
 */
package app.adapter;

import af.edu.milera.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.model.Option;

import java.util.ArrayList;

public class CountryCodeAdapter extends ArrayAdapter<Option> {

    public ArrayList<Option> countries;
    public Context context;

    public CountryCodeAdapter(Context context, int viewResourceId, ArrayList<Option> countries) {
        // Only the context and layout id reach the superclass, so its own item list stays empty;
        // the count and item lookups below must therefore read countries.
        super(context, viewResourceId);
        this.context = context;
        this.countries = countries;
    }

    @Override
    public Option getItem(int i) {
        return countries.get(i);
    }

    @Override
    public int getCount() {
        return countries.size();
    }

    @Override
    public long getItemId(int position) {
        // The value must parse as an int: a value of "93" gives id 93, while any non-numeric value
        // throws NumberFormatException.
        return Integer.parseInt(countries.get(position).getValue());
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is, since both getView and getDropDownView inflate the same
        // layout and always hold the same two text views.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.list_item_country_code, parent, false);
        }

        TextView nameCodeView = convertView.findViewById(R.id.tvNameCode);
        TextView phoneCodeView = convertView.findViewById(R.id.tvPhoneCode);

        Option ic = countries.get(position);
        // The label is upper-cased and wrapped, so a label "af" with value "93" shows "(AF)" and
        // "93".
        nameCodeView.setText(String.format("(%s)", ic.getLabel().toUpperCase()));
        phoneCodeView.setText(ic.getValue());

        return convertView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.list_item_country_code, parent, false);
        }

        TextView nameCodeView = convertView.findViewById(R.id.tvNameCode);
        TextView phoneCodeView = convertView.findViewById(R.id.tvPhoneCode);

        Option ic = countries.get(position);
        nameCodeView.setText(String.format("(%s)", ic.getLabel().toUpperCase()));
        phoneCodeView.setText(ic.getValue());

        return convertView;
    }
}
