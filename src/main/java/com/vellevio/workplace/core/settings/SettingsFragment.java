package com.vellevio.workplace.core.settings;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.vellevio.account.ccs.CCSAccount;
import com.vellevio.account.ccs.CCSAccountManager;
import com.vellevio.account.login.LegacyResolveRedirectLoader;
import com.vellevio.android.utilslibrary.generic.CortadoUtils;
import com.vellevio.android.utilslibrary.generic.GenericUtils;
import com.vellevio.android.utilslibrary.generic.VersionUtils;
import com.vellevio.android.utilslibrary.logging.LogzUtil;
import com.vellevio.commons.utils.RuntimePermission.CheckRuntimePermission;
import com.vellevio.workplace.core.R;
import com.vellevio.workplace.core.browsing.BrowsingActivity;
import com.vellevio.workplace.core.browsing.sorting.SortManager;
import com.vellevio.workplace.core.settings.reset.LogoutDialogFragment;
import com.vellevio.workplace.core.settings.reset.ResetDialogFragment;

import java.util.List;

public class SettingsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Intent> {
    //======================================================================================
    // Constant Definitions
    //======================================================================================
    private final String TAG = GenericUtils.getClassSimpleName(SettingsFragment.class);

    /**
     * Request code that links the confirmation dialog's result to the logging switch in
     * onActivityResult.
     */
    private final int REQUEST_CODE_LOG = 11410708;

    //======================================================================================
    // Member Variables
    //======================================================================================

    private CheckBox logLevelCheckBox;
    private TextView logLevelView;
    private TextView displayNameView;
    private TextView reportView;
    private TextView versionView;
    private long lastClickTime = 0;
    private long lastMdmRequestTime = 0;
    private int clickCount = 0;
    private LinearLayout copyrightContainer;

    //======================================================================================
    // Lifecycle Methods
    //======================================================================================
    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    //======================================================================================
    // Overriding Methods
    //======================================================================================
    private void openServicePortal() {
        // Builds a login URL on the account host with the account token as a query parameter. It
        // starts the URL only if some activity can handle ACTION_VIEW for it.
        CCSAccount ccsAccount = CCSAccountManager.getInstance().getCcsAccount(getActivity());
        String accountDomain = ccsAccount.getConfiguration().getSystemConfiguration().getHostEx();
        String token = ccsAccount.getCredentials().getToken();

        // appendEncodedPath adds the path as given, while appendQueryParameter encodes each value,
        // so a token with reserved characters still arrives intact.
        Uri.Builder serviceportalLoginUrl = Uri.parse(accountDomain).buildUpon();
        serviceportalLoginUrl.appendEncodedPath("up/Account/LogOnByTokenToHome");
        serviceportalLoginUrl.appendQueryParameter("routeToHome", "true");
        serviceportalLoginUrl.appendQueryParameter("token", token);
        serviceportalLoginUrl.appendQueryParameter("type", "ccs");
        Intent intent = new Intent(Intent.ACTION_VIEW, serviceportalLoginUrl.build());
        // MATCH_DEFAULT_ONLY checks for activities that accept the implicit intent as
        // startActivity would resolve it. With an empty list, startActivity would throw
        // ActivityNotFoundException, so the tap then does nothing.
        List<ResolveInfo> list = getActivity().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (list.size() > 0)
            getActivity().startActivity(intent);
    }

    private void updateVersionText() {
        StringBuilder b = new StringBuilder();
        // If the package lookup fails, the label is shown with nothing after the colon.
        b.append(getString(R.string.set_version) + ": ");
        try {
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            String version = pInfo.versionName;
            b.append(version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        versionView.setText(b.toString());
    }

    private void updateActionBar() {
        FragmentActivity activity = getActivity();
        // Only a BrowsingActivity host gets its action bar title changed; other hosts are left as
        // they are.
        if (!(activity instanceof BrowsingActivity)) return;
        BrowsingActivity browsingActivity = (BrowsingActivity) activity;
        browsingActivity.setActionBarTitleRes(R.string.abt_settings);
        // The cast picks the String overload, and passing null clears the subtitle.
        browsingActivity.setActionBarSubtitle((String) null);
    }

    @Override
    public Loader<Intent> onCreateLoader(int id, Bundle args) {
        // The loader is given the data protection link, and onLoadFinished opens the URL that
        // comes back in the resulting Intent.
        return new LegacyResolveRedirectLoader(getActivity(), getString(R.string.link_data_protection));
    }

    @Override
    public void onResume() {
        super.onResume();
        updateActionBar();
        // The name takes this color while the fragment is resumed, and onPause sets it back.
        displayNameView.setTextColor(ContextCompat.getColor(getActivity(), R.color.tmd_manage_btn_blue));
    }

    @Override
    public void onPause() {
        super.onPause();
        displayNameView.setTextColor(ContextCompat.getColor(getActivity(), R.color.brw_bg));
    }

    private void setupLogSection(View view) {
        logLevelView = view.findViewById(R.id.tv_settings_log_level);
        logLevelCheckBox = view.findViewById(R.id.cb_log_level);
        reportView = view.findViewById(R.id.tv_settings_report);

        // The switch starts from the persisted logging flag, and the report row is matched to that
        // flag at the end of setup.
        boolean isChecked = LogzUtil.isLoggingEnabled(getActivity());

        logLevelCheckBox.setChecked(isChecked);

        // The listener is attached after setChecked, so the initial state does not trigger it.
        logLevelCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // Unchecking does not disable logging yet. The dialog reports back through the
                // target fragment and REQUEST_CODE_LOG, and setCancelable(false) means only its
                // buttons can close it.
                if (!isChecked) {
                    ConfirmDeleteLogFileDialogFragment confirmDeleteLogFileDialogFragment = new ConfirmDeleteLogFileDialogFragment();
                    confirmDeleteLogFileDialogFragment.setTargetFragment(SettingsFragment.this, REQUEST_CODE_LOG);
                    confirmDeleteLogFileDialogFragment.setCancelable(false);
                    confirmDeleteLogFileDialogFragment.show(getParentFragmentManager(), ConfirmDeleteLogFileDialogFragment.TAG);
                } else {
                    // Turning logging on needs no confirmation.
                    LogzUtil.setLoggingEnabled(getActivity(), true);
                    setReportEnabled(reportView, true);
                }
            }
        });

        logLevelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the label toggles the box, which runs the same listener as tapping the
                // box itself.
                logLevelCheckBox.setChecked(!logLevelCheckBox.isChecked());
            }
        });

        reportView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                CheckRuntimePermission.getInstance().checkPermissions(getActivity(), permissions,
                        1,
                        new CheckRuntimePermission.CheckRuntimePermissionCallback() {
                            @Override
                            public void onPermissionsResult(String[] permissions, int[] grantResults, int requestCode) {
                                // Only the first entry of grantResults decides whether the log is
                                // sent.
                                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                                    LogzUtil.sendLogByEmail(getActivity(), "com.vellevio.workplace.core.fileprovider");
                                } else {
                                    // On denial an explanatory dialog opens, and its Close button
                                    // only dismisses it.
                                    new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.Theme_Browsing))
                                            .setTitle(R.string.rp_permission_read_storage_required_title)
                                            .setMessage(R.string.rp_permission_read_storage_required)
                                            .setNeutralButton(R.string.app_close, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            }).show();
                                }
                            }
                        });
            }
        });

        // The report row starts enabled only if logging is already on.
        setReportEnabled(reportView, isChecked);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.set_fragment, container, false);

        CCSAccount ccsAccount = CCSAccountManager.getInstance().getCcsAccount(getActivity());
        // The name shown is the Android account name held by the CCS account.
        String displayName = ccsAccount.getAccount().name;

        displayNameView = view.findViewById(R.id.tv_user_displayname);
        displayNameView.setText(displayName);
        // Selecting the view lets marquee scrolling run on long names if the layout sets marquee.
        displayNameView.setSelected(true);

        view.findViewById(R.id.tv_settings_service_portal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View vv) {
                openServicePortal();
            }
        });

        view.findViewById(R.id.tv_setting_reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ResetDialogFragment resetDialogFragment = new ResetDialogFragment();
                resetDialogFragment.show(getParentFragmentManager(), "reset");
            }
        });
        view.findViewById(R.id.tv_setting_logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogoutDialogFragment logoutDialogFragment = new LogoutDialogFragment();
                logoutDialogFragment.show(getParentFragmentManager(), "logout");
            }
        });

        view.findViewById(R.id.tv_setting_reset_sort_prefs).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the stored sort choices at once, without a confirmation step.
                SortManager.clearSortPreferences(getActivity());
                Toast.makeText(getActivity(), R.string.set_reset_sort_prefs_toast, Toast.LENGTH_LONG).show();
            }
        });

        setupLogSection(view);

        if (VersionUtils.isDeviceOrProfileOwner(getActivity())) {
            copyrightContainer = view.findViewById(R.id.copyright_container);
            copyrightContainer.setOnClickListener(copyrightClickListener);
        }

        view.findViewById(R.id.tv_settings_about).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CortadoUtils.openUrl(getActivity(), getString(R.string.link_about));
            }
        });

        view.findViewById(R.id.tv_settings_data_protection).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // initLoader reuses an existing loader with this id. onLoadFinished destroys it,
                // so the next tap starts a fresh lookup.
                getLoaderManager().initLoader(1214618, null, SettingsFragment.this);
            }
        });

        view.findViewById(R.id.tv_settings_data_imprint).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CortadoUtils.openUrl(getActivity(), getString(R.string.link_imprint));
            }
        });

        view.findViewById(R.id.tv_settings_help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CortadoUtils.openUrl(getActivity(), getString(R.string.link_help));
            }
        });

        versionView = view.findViewById(R.id.tv_settings_version);
        updateVersionText();

        TextView copyright = view.findViewById(R.id.tv_settings_copyright);
        copyright.setText(getString(R.string.copyright, getString(R.string.year)));

        return view;
    }

    private void setReportEnabled(TextView reportView, boolean enable) {
        // Disabled means not clickable and half transparent. Only the enabled branch also resets
        // the text color.
        reportView.setClickable(enable);
        if (enable) {
            reportView.setTextColor(getResources().getColor(R.color.brw_primary_text_font_default));
            reportView.setAlpha(1f);
        } else
            reportView.setAlpha(0.5f);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the log confirmation result is handled; other request codes are ignored.
        switch (requestCode) {
            case REQUEST_CODE_LOG:
                if (resultCode == Activity.RESULT_OK) {
                    LogzUtil.setLoggingEnabled(getActivity(), false);
                    setReportEnabled(reportView, false);
                } else {
                    // Cancel checks the box again. That fires the listener's checked branch, which
                    // calls setLoggingEnabled(true) and enables the report row, matching the state
                    // before the toggle.
                    logLevelCheckBox.setChecked(true);
                }
                break;
        }
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Intent> loader, Intent data) {
        LoaderManager loaderManager = getLoaderManager();
        // The loader is destroyed before the URL opens, so a later initLoader with this id runs a
        // new load instead of delivering this result again.
        loaderManager.destroyLoader(1214618);
        // The URL is read from the extraURL extra of the loader's Intent.
        CortadoUtils.openUrl(getActivity(), data.getStringExtra("extraURL"));
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Intent> loader) {
    }

    // Five taps within 2.5 seconds request MDM commands; further requests are ignored for 5 seconds.
    private View.OnClickListener copyrightClickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    long currentTime = System.currentTimeMillis();
                    // Within 5 seconds of the last request every tap is ignored and not counted.
                    if (currentTime - lastMdmRequestTime < 5000) {
                        return;
                    }
                    // A tap more than 2.5 seconds after the window start opens a new window at
                    // count one. For example, taps at 0, 0.5, 1, 1.5 and 2 seconds reach five and
                    // fire, while a fifth tap at 3 seconds would restart the count at one.
                    if (currentTime - lastClickTime > 2500) {
                        lastClickTime = currentTime;
                        clickCount = 0;
                    }
                    clickCount++;
                    if (clickCount == 5) {
                        clickCount = 0;
                        lastMdmRequestTime = currentTime;
                        Toast.makeText(getActivity(), "Request MDM commands", Toast.LENGTH_LONG).show();
                        Intent newIntent = new Intent("com.vellevio.mdm.START_REQUEST_COMMAND_SERVICE");
                        // setPackage limits the broadcast to receivers inside this app's own
                        // package.
                        getActivity().sendBroadcast(newIntent.setPackage(getActivity().getPackageName()));
                    }
                }
            };
}
