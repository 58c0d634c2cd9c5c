package ru.torronor.torronor.presentation.reg_new_user;

public interface RegisterNewUserPresenter {

    /**
     * Sends the form of the view to the registration server, then waits for the new number.
     */
    void onRegClick();
}
