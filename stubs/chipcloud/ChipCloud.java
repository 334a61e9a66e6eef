/*
 * Stand-in for the ChipCloud library, which no registry serves: adds each chip as a text view in
 * the configured unchecked colours to the given flexbox layout.
 */
package chipcloud;

import android.content.Context;
import android.widget.TextView;

import com.google.android.flexbox.FlexboxLayout;

public class ChipCloud {

    public enum SelectMode { none }

    private final Context context;
    private final FlexboxLayout layout;
    private final ChipCloudConfig config;

    public ChipCloud(Context context, FlexboxLayout layout, ChipCloudConfig config) {
        this.context = context;
        this.layout = layout;
        this.config = config;
    }

    /**
     * Unlike the library, this ignores select mode and checked colours.
     */
    public void addChip(String text) {
        TextView chip = new TextView(context);
        chip.setText(text);
        chip.setPadding(24, 12, 24, 12);
        chip.setBackgroundColor(config.uncheckedChipColor);
        chip.setTextColor(config.uncheckedTextColor);
        layout.addView(chip);
    }
}
