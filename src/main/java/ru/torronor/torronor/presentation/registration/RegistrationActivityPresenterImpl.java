/*
 * Implements the empty presenter interface and holds no state or behavior.
 */
package ru.torronor.torronor.presentation.registration;

public class RegistrationActivityPresenterImpl implements RegistrationActivityPresenter {
}
