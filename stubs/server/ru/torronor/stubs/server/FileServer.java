package ru.torronor.stubs.server;

import org.pjsip.pjsua.SipServer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;

/**
 * Stands in for the operator's file server (the URL that on_message_sent_torronor and
 * on_pager_torronor name), as a part of OperatorServer. POST /upload (multipart: sm_id, hash,
 * file_name, from, to, file) keeps a sent file under its message's sm_id and hash and tells the SIP
 * server, which then delivers the message. GET /file/{sm_id}/{hash} and /thumb/{sm_id}/{hash} (the
 * paths of MessageFile.getUrl and getThumbUrl; the thumbnail is the file itself) serve it back, GET
 * /info/{sm_id}/{hash} answers its file_name and file_size. Files that another number sends are
 * put up beforehand by hash (put), as the sm_id of their message is not known yet.
 */
public class FileServer implements OperatorServer.Route {

    public static class StoredFile {
        public final String name;
        public final byte[] data;
        public final String from;
        public final String to;

        StoredFile(String name, byte[] data, String from, String to) {
            this.name = name;
            this.data = data;
            this.from = from;
            this.to = to;
        }
    }

    private final Map<String, StoredFile> mFiles = new ConcurrentHashMap<>();

    /** The file a number is about to send; returns the hash (CRC-32) to send it with. */
    public int put(String name, byte[] data) {
        int hash = hash(data);
        mFiles.put(Integer.toHexString(hash), new StoredFile(name, data, null, null));
        return hash;
    }

    /** The file uploaded for the message, or null. */
    public StoredFile get(long smId, int hash) {
        StoredFile file = mFiles.get(smId + "/" + Integer.toHexString(hash));
        return file != null ? file : mFiles.get(Integer.toHexString(hash));
    }

    public static int hash(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        return (int) crc.getValue();
    }

    @Override
    public OperatorServer.Response handle(OperatorServer.Request request) {
        if (request.is("POST", "/upload")) {
            long smId = Long.parseLong(request.field("sm_id"));
            byte[] data = request.file("file");
            if (data == null || !Integer.toHexString(hash(data)).equals(request.field("hash"))) {
                return OperatorServer.Response.status(400);
            }
            mFiles.put(smId + "/" + request.field("hash"),
                    new StoredFile(request.field("file_name"), data, request.field("from"), request.field("to")));
            SipServer.fileUploaded(smId);
            return OperatorServer.Response.json(OperatorServer.map());
        }
        String[] parts = request.path.split("/");
        if (!request.method.equals("GET") || parts.length != 4) {
            return null;
        }
        StoredFile file = get(Long.parseLong(parts[2]), (int) Long.parseLong(parts[3], 16));
        if (file == null) {
            return null;
        }
        if (parts[1].equals("info")) {
            return OperatorServer.Response.json(OperatorServer.map("file_name", file.name, "file_size", file.data.length));
        }
        boolean served = parts[1].equals("file") || parts[1].equals("thumb");
        return served ? OperatorServer.Response.bytes("application/octet-stream", file.data) : null;
    }
}
