/*
 * Inline sub-form for one phone or intern entry inside a MaterialDialog. A text watcher on the
 * number field relabels the dialog's positive button. hasPendingEntry either consumes a typed
 * number, turning it into an Entry for the CommitListener and clearing the fields, or returns
 * false when the number is blank. Both collaborators are optional: without setDialog the label
 * never changes, and without setCommitListener an entry is cleared without being delivered.
 */
package ar.com.raltarex.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import android.support.v7.recyclerview.R;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

/**
 * Sub-form of the area dialog for one extra phone or intern. While a number is typed the dialog's
 * positive button adds the entry instead of saving the area.
 */
public class NewAreaFormLayout extends LinearLayout {

    private MaterialDialog dialog;
    private CommitListener commitListener;
    private EditText entryName;
    private EditText entryNumber;
    private CheckBox entryIntern;

    public NewAreaFormLayout(Context context) {
        super(context);
    }

    public NewAreaFormLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NewAreaFormLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Children can only be looked up once inflation is done, so hasPendingEntry needs the
        // layout inflated first.
        entryName = (EditText) findViewById(R.id.entryName);
        entryNumber = (EditText) findViewById(R.id.entryNumber);
        entryIntern = (CheckBox) findViewById(R.id.entryIntern);
        entryNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (dialog != null) {
                    // The text is trimmed before checking, so "  " keeps the save label and " 5"
                    // switches to the add label.
                    dialog.setActionButton(DialogAction.POSITIVE, s.toString().trim().isEmpty()
                            ? R.string.dialog_button_save_area : R.string.dialog_button_add_number);
                }
            }
        });
    }

    public void setDialog(MaterialDialog dialog) {
        this.dialog = dialog;
    }

    public void setCommitListener(CommitListener commitListener) {
        this.commitListener = commitListener;
    }

    /**
     * A typed number is a pending entry: it is handed to the listener and the sub-form is cleared.
     */
    public boolean hasPendingEntry() {
        // Trims the same way as the watcher, so the button label and this result agree.
        String number = entryNumber.getText().toString().trim();
        if (number.isEmpty()) {
            return false;
        }
        if (commitListener != null) {
            // A checked box gives type 1 (intern), unchecked 0 (phone); the name may be empty,
            // only the number is required.
            commitListener.onCommit(new Entry(entryIntern.isChecked() ? 1 : 0,
                    entryName.getText().toString().trim(), number));
        }
        // Clearing the number fires the watcher again, which turns the button back to the save
        // label.
        entryName.setText("");
        entryNumber.setText("");
        entryIntern.setChecked(false);
        return true;
    }

    /**
     * Called once per committed entry, before the fields are cleared.
     */
    public interface CommitListener {
        void onCommit(Entry entry);
    }

    /**
     * Type 0 is a phone, 1 an intern.
     */
    public static class Entry {
        private final int type;
        private final String name;
        private final String number;

        public Entry(int type, String name, String number) {
            this.type = type;
            this.name = name;
            this.number = number;
        }

        public int getType() {
            return type;
        }

        public String getName() {
            return name;
        }

        public String getNumber() {
            return number;
        }
    }
}
