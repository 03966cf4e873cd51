/*
 * Always shows an AlertDialog of platform NumberPicker wheels, whatever isDialog was given. The
 * library draws its own wheel views and, unless told to show a dialog, shows them at the bottom of
 * the screen.
 */
package com.bigkoo.pickerview.view;

import android.app.AlertDialog;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;

import java.util.List;

/**
 * Stand-in for Android-PickerView's OptionsPickerView (com.contrarywind / Bigkoo), which the
 * package registry does not serve. Own code, written from its callers (AddOneTimePasswordFragment):
 * show() opens a dialog with one NumberPicker wheel per list given, showing the items' toString()
 * and starting at the selected options. Confirm calls the listener with the chosen positions (0
 * for an absent wheel); cancel calls nothing.
 */
public class OptionsPickerView {

    private final OptionsPickerBuilder builder;
    private List<?> items1, items2, items3;

    public OptionsPickerView(OptionsPickerBuilder builder) {
        this.builder = builder;
    }

    public void setPicker(List<?> items1) {
        setNPicker(items1, null, null);
    }

    public void setNPicker(List<?> items1, List<?> items2, List<?> items3) {
        this.items1 = items1;
        this.items2 = items2;
        this.items3 = items3;
    }

    public void show() {
        final LinearLayout wheels = new LinearLayout(builder.context);
        wheels.setOrientation(LinearLayout.HORIZONTAL);
        final NumberPicker wheel1 = addWheel(wheels, items1, builder.option1, builder.cyclic1);
        final NumberPicker wheel2 = addWheel(wheels, items2, builder.option2, builder.cyclic2);
        final NumberPicker wheel3 = addWheel(wheels, items3, builder.option3, builder.cyclic3);
        AlertDialog dialog = new AlertDialog.Builder(builder.context)
                .setTitle(builder.titleText)
                .setView(wheels)
                .setPositiveButton(builder.submitText, (d, which) -> builder.listener.onOptionsSelect(
                        position(wheel1), position(wheel2), position(wheel3), wheels))
                .setNegativeButton(builder.cancelText, null)
                .create();
        dialog.setCanceledOnTouchOutside(builder.outSideCancelable);
        dialog.show();
        if (builder.submitColor != 0) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(builder.submitColor);
        }
        if (builder.cancelColor != 0) {
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(builder.cancelColor);
        }
    }

    private NumberPicker addWheel(LinearLayout wheels, List<?> items, int selected, boolean cyclic) {
        if (items == null || items.isEmpty()) {
            return null;
        }
        String[] values = new String[items.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = String.valueOf(items.get(i));
        }
        NumberPicker wheel = new NumberPicker(builder.context);
        wheel.setMinValue(0);
        wheel.setMaxValue(values.length - 1);
        wheel.setDisplayedValues(values);
        wheel.setValue(Math.max(0, Math.min(selected, values.length - 1)));
        wheel.setWrapSelectorWheel(cyclic);
        wheels.addView(wheel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        return wheel;
    }

    private static int position(NumberPicker wheel) {
        return wheel == null ? 0 : wheel.getValue();
    }
}
