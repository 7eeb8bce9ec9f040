/*
 * Builds a vertical settings form at runtime: the caller adds fields one at a time with the add...
 * methods, and each lands below the previous one. The view keeps a reference to each added widget
 * so the matching has..., get... and set... methods can reach it. Text fields and choice rows sit
 * in their own row under a label, while the switch and the buttons go straight into the form. Taps
 * on choice rows and buttons, and switch changes, go to the single listener and are dropped while
 * none is set. removeAllFields empties the form so fields can be added again in a new order.
 */
package com.zenlavik.fnmulticam.fragment.livestream.view;

import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.livestream.LiveStreamSession;

/**
 * The broadcast settings form: the fields are added one by one in the order the screen wants,
 * followed by a create or a delete button. Privacy, category and resolution show the chosen name;
 * tapping them asks the listener to pick one.
 */
public class LiveStreamView extends LinearLayout {

    /**
     * Receives the form's user actions. Each call passes this view, so one listener can serve
     * several forms.
     */
    public interface GroupLayoutListener {
        void onCreateClick(LiveStreamView view);

        void onDeleteClick(LiveStreamView view);

        void onPrivacyClick(LiveStreamView view);

        void onCategoryClick(LiveStreamView view);

        void onResolutionClick(LiveStreamView view);

        void onSwitchChanged(LiveStreamView view, boolean checked);
    }

    /**
     * Null until setOnLiveSteamGroupLayoutListener runs. Every callback checks it, so events that
     * happen before a listener is set are lost.
     */
    private GroupLayoutListener listener;
    /**
     * Each widget field stays null until its add... method runs, and the has... methods test
     * exactly that. The get... and set... methods use the field without a check, so call them only
     * after the matching add... method.
     */
    private EditText titleEdit;
    private EditText descriptionEdit;
    private TextView privacyText;
    private TextView categoryText;
    private TextView resolutionText;
    private Switch degreesSwitch;
    private Button createButton;
    private Button deleteButton;

    public LiveStreamView(Context context, LiveStreamSession.LiveStreamType type) {
        super(context);
        setOrientation(VERTICAL);
        // Converts 16 dp to pixels; at density 2.0 the padding is 32 px on each side.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
    }

    public void setOnLiveSteamGroupLayoutListener(GroupLayoutListener listener) {
        this.listener = listener;
    }

    /**
     * Clears the references as well as the views. Otherwise has... would still report fields that
     * are gone, and the enable methods would act on buttons no longer in the form.
     */
    public void removeAllFields() {
        removeAllViews();
        titleEdit = null;
        descriptionEdit = null;
        privacyText = null;
        categoryText = null;
        resolutionText = null;
        degreesSwitch = null;
        createButton = null;
        deleteButton = null;
    }

    /**
     * Puts the field in a vertical row under its label and appends the row to the form. The
     * visibility setters later hide this whole row, label included, through the field's parent.
     */
    private void addField(int labelRes, View field) {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(VERTICAL);
        TextView label = new TextView(getContext());
        label.setText(labelRes);
        row.addView(label);
        row.addView(field, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(row, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private EditText newEdit(boolean multiLine) {
        EditText edit = new EditText(getContext());
        // Multi-line adds the multi-line flag to plain text input and turns single-line off;
        // otherwise the edit stays on one line.
        edit.setInputType(InputType.TYPE_CLASS_TEXT | (multiLine ? InputType.TYPE_TEXT_FLAG_MULTI_LINE : 0));
        edit.setSingleLine(!multiLine);
        return edit;
    }

    /**
     * The value of which picks the callback: 0 means privacy, 1 means category, and any other
     * value means resolution.
     */
    private TextView newChoice(final int which) {
        TextView choice = new TextView(getContext());
        // The 40 dp minimum height keeps the row tappable while it has no text yet; at density 2.0
        // that is 80 px.
        choice.setMinHeight((int) (40 * getResources().getDisplayMetrics().density));
        choice.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener == null) {
                    return;
                }
                if (which == 0) {
                    listener.onPrivacyClick(LiveStreamView.this);
                } else if (which == 1) {
                    listener.onCategoryClick(LiveStreamView.this);
                } else {
                    listener.onResolutionClick(LiveStreamView.this);
                }
            }
        });
        return choice;
    }

    /**
     * Unlike the other factories, this one adds the button to the form itself, at full width,
     * after whatever was added before it.
     */
    private Button newButton(int textRes, final boolean create) {
        Button button = new Button(getContext());
        button.setText(textRes);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // When create is true the button calls onCreateClick, otherwise onDeleteClick;
                // nothing is called when there is no listener.
                if (listener != null && create) {
                    listener.onCreateClick(LiveStreamView.this);
                } else if (listener != null) {
                    listener.onDeleteClick(LiveStreamView.this);
                }
            }
        });
        addView(button, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return button;
    }

    public void addTitleField(boolean multiLine) {
        titleEdit = newEdit(multiLine);
        addField(StringRes.fn_live_stream_setting_title, titleEdit);
    }

    public void addDescriptionField(boolean multiLine) {
        descriptionEdit = newEdit(multiLine);
        addField(StringRes.fn_live_stream_setting_description, descriptionEdit);
    }

    public void addPrivacyField() {
        privacyText = newChoice(0);
        addField(StringRes.fn_live_stream_setting_privacy, privacyText);
    }

    public void addCategoryField() {
        categoryText = newChoice(1);
        addField(StringRes.fn_live_stream_setting_category, categoryText);
    }

    public void addResolutionField() {
        resolutionText = newChoice(2);
        addField(StringRes.fn_live_stream_setting_resolution, resolutionText);
    }

    public void addDegreesField() {
        // The switch carries its own text instead of a label row, so it has no row for a
        // visibility setter to hide.
        degreesSwitch = new Switch(getContext());
        degreesSwitch.setText(StringRes.fn_live_stream_setting_degrees);
        degreesSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // CompoundButton also fires this when setDegrees changes the state, so the
                // listener hears changes made in code as well as by the user.
                if (listener != null) {
                    listener.onSwitchChanged(LiveStreamView.this, isChecked);
                }
            }
        });
        addView(degreesSwitch, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void addCreateButton() {
        createButton = newButton(StringRes.fn_live_stream_setting_create, true);
    }

    public void addDeleteButton() {
        deleteButton = newButton(StringRes.fn_live_stream_setting_delete, false);
    }

    /**
     * Does nothing while the create button has not been added, so it is safe to call whatever
     * fields the form has.
     */
    public void setCreateBroadcastingEnable(boolean enable) {
        if (createButton != null) {
            createButton.setEnabled(enable);
        }
    }

    public void setDeleteBroadcastingEnable(boolean enable) {
        if (deleteButton != null) {
            deleteButton.setEnabled(enable);
        }
    }

    public boolean hasTitle() {
        return titleEdit != null;
    }

    public String getTitle() {
        return titleEdit.getText().toString();
    }

    public void setTitle(String title) {
        titleEdit.setText(title);
    }

    public boolean hasDescription() {
        return descriptionEdit != null;
    }

    public String getDescription() {
        return descriptionEdit.getText().toString();
    }

    public void setDescription(String description) {
        descriptionEdit.setText(description);
    }

    public boolean hasPrivacy() {
        return privacyText != null;
    }

    public String getPrivacy() {
        return privacyText.getText().toString();
    }

    public void setPrivacy(String privacy) {
        privacyText.setText(privacy);
    }

    /**
     * Uses GONE rather than INVISIBLE, so the hidden row gives up its space and the fields below
     * move up.
     */
    public void setPrivacyVisible(boolean visible) {
        ((View) privacyText.getParent()).setVisibility(visible ? VISIBLE : GONE);
    }

    public boolean hasCategory() {
        return categoryText != null;
    }

    public String getCategory() {
        return categoryText.getText().toString();
    }

    public void setCategory(String category) {
        categoryText.setText(category);
    }

    public void setCategoryVisible(boolean visible) {
        ((View) categoryText.getParent()).setVisibility(visible ? VISIBLE : GONE);
    }

    public boolean hasResolution() {
        return resolutionText != null;
    }

    public String getResolution() {
        return resolutionText.getText().toString();
    }

    public void setResolution(String resolution) {
        resolutionText.setText(resolution);
    }

    public void setResolutionVisible(boolean visible) {
        ((View) resolutionText.getParent()).setVisibility(visible ? VISIBLE : GONE);
    }

    public boolean hasDegrees() {
        return degreesSwitch != null;
    }

    public boolean getDegrees() {
        return degreesSwitch.isChecked();
    }

    public void setDegrees(boolean degrees) {
        degreesSwitch.setChecked(degrees);
    }
}
