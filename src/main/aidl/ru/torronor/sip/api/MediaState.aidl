package ru.torronor.sip.api;

parcelable MediaState;
