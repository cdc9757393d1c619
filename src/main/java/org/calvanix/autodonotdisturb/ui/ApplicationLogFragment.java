/*
 * Shows the stored rolling log as text and offers an export button that asks the system to create
 * a text document. The detail flag is restored from saved state before the log is read, so the
 * chosen detail level survives recreation. The document pick is started on the host activity under
 * MainActivity.REQUEST_EXPORT_LOG, so the result goes to the activity rather than to this
 * fragment.
 */
package org.calvanix.autodonotdisturb.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.calvanix.autodonotdisturb.R;
import org.calvanix.autodonotdisturb.logging.RollingLog;

public class ApplicationLogFragment extends Fragment {
    public ApplicationLogFragment() {

    }

    /**
     * Chooses between the detailed and the plain log text passed to getLogText; saved under
     * "isDetailed".
     */
    private boolean showDetails = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Activity act = getActivity();
        if (act instanceof MainActivity) {
            ((MainActivity) act).setCheckedNavigationItem(R.id.nav_log);
            act.setTitle("Application Log");
            ((MainActivity) act).showDrawerToggle();
        }

        // Has to run before the log text is loaded below, or a recreated view would show the
        // default non-detailed log.
        if (savedInstanceState != null && savedInstanceState.containsKey("isDetailed")) {
            ApplicationLogFragment.this.setShowDetails(savedInstanceState.getBoolean("isDetailed"));
        }

        View v = inflater.inflate(R.layout.fragment_application_log, container, false);
        TextView text = v.findViewById(R.id.log_text);
        text.setText(RollingLog.loadInstance(getContext()).getLogText(showDetails));

        Button b = v.findViewById(R.id.export_log_button);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Below API 21 a toast is shown and no intent is sent.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    Toast.makeText(getContext(), "Unsupported on Android KitKat (4.4)", Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("application/text");
                // The suggested name is "Log " plus the current year_month_day, formatted in the
                // default locale, plus ".txt".
                intent.putExtra(
                        Intent.EXTRA_TITLE,
                        "Log " + new SimpleDateFormat("yyyy_MM_dd").format(new Date()) + ".txt"
                );
                // Started on the activity, so onActivityResult there receives the chosen document
                // under REQUEST_EXPORT_LOG.
                getActivity().startActivityForResult(Intent.createChooser(intent, getString(R.string.export_log_chooser_title)), MainActivity.REQUEST_EXPORT_LOG);
            }
        });

        return v;
    }

    /**
     * Only read when the view is built, so it must be called before the fragment is displayed to
     * take effect.
     */
    public void setShowDetails(boolean b) {
        showDetails = b;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The key onCreateView reads back when the fragment is recreated.
        outState.putBoolean("isDetailed", showDetails);
        super.onSaveInstanceState(outState);
    }
}
