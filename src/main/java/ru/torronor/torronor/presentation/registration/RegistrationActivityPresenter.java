/*
 * Declares an empty presenter interface with no methods for registration.
 */
package ru.torronor.torronor.presentation.registration;

public interface RegistrationActivityPresenter {
}
