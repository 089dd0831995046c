/*
 * Fills list rows for EmailOption values, reusing the recycled row view when one is given and
 * inflating email_option_row otherwise. Each row shows the option's title, description and enabled
 * flag. A click on the checkbox writes the checked state back into that EmailOption and marks it
 * dirty.
 */
package com.jalrafen.audiobible.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.login.EmailOption;

import java.util.List;

public class EmailOptionAdapter extends ArrayAdapter<EmailOption>
{

    public EmailOptionAdapter(Context context, List<EmailOption> details)
    {
        super(context, R.layout.email_option_row, details);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        if (convertView == null)
        {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = inflater.inflate(R.layout.email_option_row, parent, false);
        }

        EmailOption delivery = getItem(position);

        if (delivery != null)
        {
            TextView titleTextView = convertView.findViewById(R.id.optiontitle);
            TextView descriptionTextView = convertView.findViewById(R.id.optionDescription);
            CheckBox checkBox = convertView.findViewById(R.id.optionCheckbox);

            titleTextView.setText(delivery.option);
            descriptionTextView.setText(delivery.description);
            checkBox.setChecked(delivery.enabled);
            // The listener finds its option through the tag at click time rather than through the
            // bound position.
            checkBox.setTag(delivery);

            checkBox.setOnClickListener(view -> {
                CheckBox for_box = (CheckBox) view;
                EmailOption for_delivery = (EmailOption) for_box.getTag();
                // dirty is set on every click, even one that puts the box back to its original
                // state.
                for_delivery.enabled = for_box.isChecked();
                for_delivery.dirty = true;
            });
        }

        return convertView;
    }
}
