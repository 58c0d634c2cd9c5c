/*
 * Finishes a logout or account removal when its result broadcast arrives. A value of 1 runs the
 * cleanup, and any other value shows an error toast. The cleanup runs in a fixed order: it
 * announces the deleted account id, wipes the database, clears the token-sent flag, drops the
 * Retrofit interfaces and restarts at PreloaderActivity.
 */
package ru.torronor.torronor.receivers;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import ru.torronor.torronor.PreloaderActivity;
import ru.torronor.torronor.R;
import ru.torronor.torronor.database.DbHelper;
import ru.torronor.torronor.managers.AccountManager;
import ru.torronor.torronor.managers.RetrofitInterfaceManager;
import ru.torronor.torronor.preferences.Preferences;
import ru.torronor.torronor.utils.ToastUtils;

public class LogoutReceiver extends BroadcastReceiver {
    public static final String BROADCAST_LOGOUT_OR_REMOVE_PERMISSION = "broadcast_logout_or_remove_account_permission";
    public static final String BROADCAST_LOGOUT_OR_REMOVE_VALUE = "broadcast_logout_or_remove_account_value";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            // A missing extra reads as -1 and is handled like a failure, so only an explicit 1
            // logs the user out.
            long result = intent.getLongExtra(BROADCAST_LOGOUT_OR_REMOVE_VALUE, -1);
            if (result == 1) {
                // The account id is captured first so the ACCOUNT_DELETED broadcast can carry it.
                Long torronorId = AccountManager.getInstance().getAccount().id;

                //посылаем бродкаст об удалении аккаунта
                Intent logOutOrRemoveAccountIntent = new Intent("ru.torronor.sip.service.ACCOUNT_DELETED");
                logOutOrRemoveAccountIntent.putExtra("id", torronorId);
                logOutOrRemoveAccountIntent.putExtra("registration.activity.renew.account", 1);
                context.sendBroadcast(logOutOrRemoveAccountIntent);

                //удаляем данные БД
                ContentResolver contentResolver = context.getContentResolver();
                DbHelper dbHelper = new DbHelper(context);
                dbHelper.deleteAllDataFromDB(contentResolver);

                //обнуляет флаг успешной отправки токена
                Preferences.setPrefSentTokenToServer(context, false);

                //сбрасываем интерфейсы

                RetrofitInterfaceManager.getInstance().setInterfacesNull();

                //переходим на активити загрузки
                Intent i = new Intent(context, PreloaderActivity.class);
                // NEW_TASK is needed to start an activity from a receiver's context. CLEAR_TASK
                // drops the existing back stack, so the user cannot navigate back to screens of
                // the removed account.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(i);

            } else if (result != 1) {
                ToastUtils.showToast(context, context.getResources().getString(R.string.settings_remove_account_error), Toast.LENGTH_SHORT);
            }
        }
    }
}
