/*
 * Full-screen dialog that shows a titled page whose body is HTML. newInstance puts the title and
 * text in the fragment arguments, onCreate reads them back, and onCreateView renders them. The
 * close button is the only click it handles.
 */
package net.welvivan.topup.dialogs;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import net.welvivan.topup.R;

public class FullscreenDialogPages extends DialogFragment implements View.OnClickListener {

    /**
     * Filled from the "title" argument in onCreate; getString yields null if the key is absent.
     */
    private String cTitle;
    private String cText;

    public FullscreenDialogPages() {
    }

    /**
     * Private so callers go through newInstance; values live in the arguments so the framework can
     * rebuild the dialog from them.
     */
    private FullscreenDialogPages(String title, String page_text) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("page_text", page_text);
        setArguments(args);
    }

    public static FullscreenDialogPages newInstance(String title, String page_text) {
        return new FullscreenDialogPages(title, page_text);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cTitle = requireArguments().getString("title");
        cText = requireArguments().getString("page_text");
        setStyle(STYLE_NO_TITLE, R.style.AppTheme_FullscreenDialogTheme);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.dialog_pages, container, false);
        ImageButton close = rootView.findViewById(R.id.fullscreen_dialog_close);
        TextView page_title = rootView.findViewById(R.id.page_title);
        TextView page_text = rootView.findViewById(R.id.page_text);
        page_title.setText(cTitle);
        // Html.fromHtml turns tags such as <b> or <p> into styled text instead of literal markup.
        page_text.setText(Html.fromHtml(cText));
        close.setOnClickListener(this);

        return rootView;
    }

    // Commits without state checks so showing after onSaveInstanceState does not crash
    @Override
    public void show(FragmentManager fragmentManager, String tag) {
        // Any IllegalStateException from the transaction is swallowed, so the dialog then simply
        // does not appear.
        try {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
        } catch (IllegalStateException ignored) {
        }
    }

    @Override
    public void onClick(View v) {

        // Only the close id is handled; clicks from any other view fall through the switch and do
        // nothing.
        switch (v.getId()) {
            case R.id.fullscreen_dialog_close:
                this.dismiss();
                break;
        }

    }
}
