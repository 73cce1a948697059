/*
 * Lists the device's accounts in a dialog: start() reads their names through AccountManager and
 * shows them as the dialog's items under a localized title, with an OK button that only closes it.
 */
package yo.app.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;

import rs.lib.locale.Localizer;

/**
 * The account helper: shows the accounts on the device (GET_ACCOUNTS is granted before start()).
 */
public class AccountController {
    private final MainFragment myFragment;

    public AccountController(MainFragment fragment) {
        myFragment = fragment;
    }

    public void start() {
        Activity activity = myFragment.getActivity();
        Account[] accounts = AccountManager.get(activity).getAccounts();
        String[] names = new String[accounts.length];
        for (int i = 0; i < accounts.length; i++) names[i] = accounts[i].name;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(Localizer.get("Accounts"));
        // With no accounts, a localized message replaces the empty item list, so the dialog never
        // opens blank.
        if (names.length == 0) builder.setMessage(Localizer.get("No accounts"));
        else builder.setItems(names, null);
        builder.setPositiveButton(android.R.string.ok, null).show();
    }
}
