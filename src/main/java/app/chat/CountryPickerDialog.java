/*
 * Builds the country list in the constructor, so once per instance, and shows it in a list dialog
 * whose title comes from the fragment arguments. Each entry pairs a region code with a label made
 * of the country's name in the default locale and its calling code, and the entries are sorted by
 * that label.
 */
package app.chat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/**
 * Lists the countries with their calling codes; a tap hands the region code to the listener
 * (ListItemClickListener).
 */
public final class CountryPickerDialog extends DialogFragment {
    final ArrayList<ListItem> items = new ArrayList<ListItem>();
    CountryPickListener listener;

    public CountryPickerDialog() {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        ArrayList<String[]> countries = new ArrayList<String[]>();
        for (String region : Locale.getISOCountries()) {
            // A region without numbers of its own (AQ, BV, ...) is not listed, and not asked for.
            int callingCode = phoneUtil.getSupportedRegions().contains(region) ? phoneUtil.getCountryCodeForRegion(region) : 0;
            // Zero means the region was skipped above. For example, FR gives 33, which makes the
            // label France (+33) in an English locale.
            if (callingCode != 0) {
                countries.add(new String[] { region, new Locale("", region).getDisplayCountry() + " (+" + callingCode + ")" });
            }
        }
        // The collator follows the default locale, so accented names sort the way the user's
        // language expects rather than by raw char values; region codes play no part in the order.
        final Collator collator = Collator.getInstance();
        Collections.sort(countries, new Comparator<String[]>() {
            @Override
            public int compare(String[] a, String[] b) {
                return collator.compare(a[1], b[1]);
            }
        });
        for (String[] country : countries) {
            items.add(new ListItem(country[1], country[0]));
        }
    }

    /**
     * Use this rather than the bare constructor, because onCreateDialog reads the title from the
     * arguments and needs them to be set.
     */
    public static CountryPickerDialog newInstance(String title) {
        CountryPickerDialog dialog = new CountryPickerDialog();
        Bundle args = new Bundle();
        args.putString("title", title);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ListView list = new ListView(getActivity());
        list.setAdapter(new ArrayAdapter<ListItem>(getActivity(), android.R.layout.simple_list_item_1, items));
        list.setOnItemClickListener(new ListItemClickListener(this));
        return new AlertDialog.Builder(getActivity()).setTitle(getArguments().getString("title")).setView(list).create();
    }
}
