package ru.torronor.stubs.server;

import org.pjsip.pjsua.SipServer;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the operator's registration server (the app's RegisterNewUserInterface), as a
 * part of OperatorServer. POST /registerNewUser keeps a new user's form and photos under the
 * contact phone (461 when that phone already has one). The operator then processes it: process()
 * assigns a new number. GET /getNewNumber?phone= answers 463 for a phone without a registration,
 * 464 while it is not processed, and the new number after.
 */
public class RegistrationServer implements OperatorServer.Route {

    public static final String[] FIELDS = {"email", "phone", "passport_type", "fio", "birth_date", "passport_id"};
    public static final String[] PHOTOS = {"photo", "photo_propiska"};

    public static class Registration {
        public final Map<String, String> fields = new HashMap<>();
        public final Map<String, byte[]> photos = new HashMap<>();
        public volatile String newNumber;
    }

    private final Map<String, Registration> mRegistrations = new ConcurrentHashMap<>();
    private long mLastNumber = 992900000000L;

    public Registration getRegistration(String phone) {
        return mRegistrations.get(phone);
    }

    /** The operator has checked the registration of the phone: it gets a new number. */
    public synchronized String process(String phone) {
        Registration registration = mRegistrations.get(phone);
        if (registration == null) {
            throw new IllegalStateException("No registration for " + phone);
        }
        registration.newNumber = String.valueOf(++mLastNumber);
        SipServer.issueNumber(registration.newNumber);
        return registration.newNumber;
    }

    @Override
    public OperatorServer.Response handle(OperatorServer.Request request) {
        if (request.is("POST", "/registerNewUser")) {
            String phone = request.field("phone");
            if (mRegistrations.containsKey(phone)) {
                return OperatorServer.Response.status(461);
            }
            Registration registration = new Registration();
            for (String field : FIELDS) {
                registration.fields.put(field, request.field(field));
            }
            for (String photo : PHOTOS) {
                if (request.file(photo) != null) {
                    registration.photos.put(photo, request.file(photo));
                }
            }
            mRegistrations.put(phone, registration);
            return OperatorServer.Response.json(OperatorServer.map());
        }
        if (request.is("GET", "/getNewNumber")) {
            Registration registration = mRegistrations.get(request.query("phone"));
            if (registration == null) {
                return OperatorServer.Response.status(463);
            }
            if (registration.newNumber == null) {
                return OperatorServer.Response.status(464);
            }
            return OperatorServer.Response.json(OperatorServer.map("new_number", registration.newNumber));
        }
        return null;
    }
}
