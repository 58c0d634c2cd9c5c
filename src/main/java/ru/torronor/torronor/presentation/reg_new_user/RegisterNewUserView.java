/*
 * Sets out what the registration presenter needs from its screen: the entered form fields and
 * photo files, progress and button toggles, toast messages, and opening the congratulations
 * screen.
 */
package ru.torronor.torronor.presentation.reg_new_user;

import java.io.File;

public interface RegisterNewUserView {

    String getFam();
    String getName();
    String getPatronymic();
    String getEmail();
    String getPhone();
    String getPassportId();
    int getPassportType();
    File getCacheDir();
    String getDateOfBirth();
    File getFileToSend();
    File getFileToSendPropiska();

    void showProgress();
    void hideProgress();
    void setBtnRegDisable();
    void setBtnRegEnable();
    void showToast(String text);

    void startCongratulationsActivity(String newNumber);
}
