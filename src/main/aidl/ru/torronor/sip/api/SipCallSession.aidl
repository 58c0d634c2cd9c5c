package ru.torronor.sip.api;

parcelable SipCallSession;
