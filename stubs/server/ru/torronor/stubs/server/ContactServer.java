package ru.torronor.stubs.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the operator's contact server (the app's ContactServerInterface), as a part of
 * OperatorServer: it keeps the users that registered (POST /register: phone_number, nickname,
 * photo) and answers GET /buddy/{number} with the user's name and photo URL; the photo itself is
 * served at /GetMobile/{number} and /GetThumbnailMobile/{number}, the names the app's contact
 * list rewrites between.
 */
public class ContactServer implements OperatorServer.Route {

    public static class User {
        public final String number;
        public final String nickname;
        public final byte[] photo;

        User(String number, String nickname, byte[] photo) {
            this.number = number;
            this.nickname = nickname;
            this.photo = photo;
        }
    }

    private final OperatorServer mServer;
    private final Map<String, User> mUsers = new ConcurrentHashMap<>();

    ContactServer(OperatorServer server) {
        mServer = server;
    }

    public User getUser(String number) {
        return mUsers.get(number);
    }

    @Override
    public OperatorServer.Response handle(OperatorServer.Request request) {
        if (request.is("POST", "/register")) {
            String number = request.field("phone_number");
            if (number == null || number.isEmpty()) {
                return OperatorServer.Response.json(OperatorServer.map("error",
                        OperatorServer.map("code", 1, "message", "phone_number is required")));
            }
            mUsers.put(number, new User(number, request.field("nickname"), request.file("photo")));
            return OperatorServer.Response.json(OperatorServer.map());
        }
        if (!request.method.equals("GET")) {
            return null;
        }
        if (request.path.startsWith("/buddy/")) {
            User user = mUsers.get(request.path.substring("/buddy/".length()));
            if (user == null) {
                return OperatorServer.Response.json(OperatorServer.map());
            }
            String photoUrl = user.photo == null ? null : mServer.getContactServerUrl() + "/GetMobile/" + user.number;
            return OperatorServer.Response.json(OperatorServer.map("buddy", OperatorServer.map(
                    "phone_number", user.number, "nickname", user.nickname, "photo_url", photoUrl)));
        }
        for (String photoPath : new String[]{"/GetMobile/", "/GetThumbnailMobile/"}) {
            if (request.path.startsWith(photoPath)) {
                User user = mUsers.get(request.path.substring(photoPath.length()));
                return user == null || user.photo == null ? null : OperatorServer.Response.bytes("image/jpeg", user.photo);
            }
        }
        return null;
    }
}
