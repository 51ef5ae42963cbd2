/*
 * A CheckBoxPreference whose title may wrap onto several lines instead of being held to one.
 */
package com.renrevia.djtemollaremixfullbassofflineterbarubonus;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {

    public CustomCheckboxPreference(final Context context, final AttributeSet attrs, final int defStyle,
                                    final int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    public CustomCheckboxPreference(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomCheckboxPreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(final Context context) {
        super(context);
    }

    @Override
    public final void onBindViewHolder(final PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        final TextView titleView = (TextView)holder.findViewById(android.R.id.title);
        if (titleView != null) {
            titleView.setSingleLine(false);
        }
    }
}
