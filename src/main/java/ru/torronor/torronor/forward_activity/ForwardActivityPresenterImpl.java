package ru.torronor.torronor.forward_activity;

/* SCAFFOLD: compile-only placeholder, replaced by its issue before landing. */
public class ForwardActivityPresenterImpl {

    public static int getSharedType() {
        return 0;
    }
}
