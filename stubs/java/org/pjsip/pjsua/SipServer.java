package org.pjsip.pjsua;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the operator's SIP server that stands behind the native pjsua stack (see
 * pjsua.java), in process. It keeps numbers and their confirmed passwords, the confirmation codes
 * it "sends by SMS", messages with their server ids, black lists, groups, presence, balances and
 * calls, and answers through the registered Callback from a thread of its own, as the stack does.
 * The public static methods below are the remote side's actions (another phone sending, reading,
 * typing, calling) and the SMS a user would read; tests and runs drive the stand-in with them.
 */
public class SipServer {

    static final String DOMAIN = "sip.torronor.ru";
    static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss zzz";

    private static final ExecutorService sWorker = Executors.newSingleThreadExecutor();
    private static final Random sRandom = new Random();

    static Callback sCallback;

    /** Confirmed numbers and the password each one registered with. */
    private static final Map<String, String> sPasswords = new HashMap<>();
    /** Numbers the operator's registration server has given out. */
    private static final Set<String> sIssued = new LinkedHashSet<>();
    /** Confirmation codes sent to numbers that still have to confirm. */
    private static final Map<String, String> sCodes = new HashMap<>();
    static final Map<Integer, Account> sAccounts = new HashMap<>();
    private static final Map<Long, Message> sMessages = new LinkedHashMap<>();
    private static final Map<String, Set<String>> sBlackLists = new HashMap<>();
    static final Map<Long, Group> sGroups = new LinkedHashMap<>();
    private static final Map<String, Double> sBalances = new HashMap<>();
    private static final Map<String, Presence> sPresence = new HashMap<>();
    private static final Map<String, Boolean> sTypingTo = new HashMap<>();
    private static final Set<String> sSubscriptions = new LinkedHashSet<>();
    private static final Set<Long> sSpam = new LinkedHashSet<>();
    static final Map<Integer, Call> sCalls = new HashMap<>();
    private static String sFileServer = "";
    private static String sRegisterRedirect;
    private static int sNextAccId;
    private static long sNextSmId = 1000;
    private static long sNextGroupId = 500;
    /** Call ids are slots 0 to MAX_CALLS - 1, handed out in turn, as pjsua numbers its calls. */
    private static final int MAX_CALLS = 4;
    private static int sNextCallId;
    private static int sLastCallId = -1;

    static class Account {
        final int id;
        final String number;
        final String password;
        pjsip_status_code status = pjsip_status_code.PJSIP_SC_TRYING;

        Account(int id, String number, String password) {
            this.id = id;
            this.number = number;
            this.password = password;
        }
    }

    static class Message {
        final long smId;
        final String from;
        final String to;
        final long groupId;
        final String body;
        boolean read;
        boolean delivered;
        final int fileType;
        final int fileHash;

        Message(long smId, String from, String to, long groupId, String body, int fileType, int fileHash) {
            this.smId = smId;
            this.from = from;
            this.to = to;
            this.groupId = groupId;
            this.body = body;
            this.fileType = fileType;
            this.fileHash = fileHash;
        }
    }

    static class Group {
        String name;
        String photo;
        final List<String> members = new ArrayList<>();
    }

    static class Presence {
        boolean online;
        long lastSeen;
    }

    static class Call {
        final int id;
        final int accId;
        final String remote;
        final boolean incoming;
        int state;
        int mediaStatus;
        int lastStatus;
        String lastStatusText = "";
        long connectStart;
        final StringBuilder dtmf = new StringBuilder();

        Call(int id, int accId, String remote, boolean incoming) {
            this.id = id;
            this.accId = accId;
            this.remote = remote;
            this.incoming = incoming;
        }
    }

    // Invite states and media states as the stack numbers them.
    static final int INV_CALLING = 1;
    static final int INV_INCOMING = 2;
    static final int INV_EARLY = 3;
    static final int INV_CONFIRMED = 5;
    static final int INV_DISCONNECTED = 6;
    static final int MEDIA_NONE = 0;
    static final int MEDIA_ACTIVE = 1;
    static final int MEDIA_LOCAL_HOLD = 2;

    /**
     * Runs a task on the server's thread, under the lock that the stack's direct calls take too.
     */
    static void post(final Runnable task) {
        sWorker.execute(new Runnable() {
            public void run() {
                synchronized (SipServer.class) {
                    task.run();
                }
            }
        });
    }

    static String uri(String number) {
        return "sip:" + number + "@" + DOMAIN;
    }

    static String now() {
        return new SimpleDateFormat(DATE_PATTERN, Locale.getDefault()).format(new Date());
    }

    static Account registeredAccount() {
        for (Account account : sAccounts.values()) {
            if (account.status == pjsip_status_code.PJSIP_SC_OK) {
                return account;
            }
        }
        return null;
    }

    // ---- what the stack asks of the server (called on the worker) ----

    /**
     * A confirmed number with its password registers; a number the operator serves gets a code by
     * SMS; with a registration server set, any other number is sent there to get a number.
     */
    static void register(Account account) {
        String confirmed = sPasswords.get(account.number);
        boolean served = confirmed != null || sIssued.contains(account.number) || sRegisterRedirect == null;
        if (confirmed != null && confirmed.equals(account.password)) {
            account.status = pjsip_status_code.PJSIP_SC_OK;
        } else if (served) {
            account.status = pjsip_status_code.PJSIP_SC_UNAUTHORIZED;
            sCodes.put(account.number, String.format(Locale.US, "%04d", sRandom.nextInt(10000)));
        } else {
            account.status = pjsip_status_code.PJSIP_SC_FORBIDDEN;
        }
        sCallback.on_reg_state(account.id);
        if (!served) {
            sCallback.on_register_redirect(new pj_str_t(sRegisterRedirect));
        }
    }

    static void confirm(Account account, String code) {
        String expected = sCodes.get(account.number);
        if (expected != null && expected.equals(code)) {
            sCodes.remove(account.number);
            sPasswords.put(account.number, account.password);
            account.status = pjsip_status_code.PJSIP_SC_OK;
        }
        sCallback.on_reg_state(account.id);
    }

    static void logout(Account account, boolean removeAccount) {
        boolean known = account.status == pjsip_status_code.PJSIP_SC_OK;
        if (known) {
            if (removeAccount) {
                sPasswords.remove(account.number);
            }
            sAccounts.remove(account.id);
        }
        sCallback.on_logout(known ? 1 : 0);
    }

    static void balance(Account account) {
        Double balance = sBalances.get(account.number);
        sCallback.on_balance_updated(account.id, balance == null ? 0 : balance);
    }

    static void send(Account account, String to, long groupId, String body, long msgId, int fileType,
                     int fileHash) {
        long smId = ++sNextSmId;
        Message message = new Message(smId, account.number, to, groupId, body, fileType, fileHash);
        sMessages.put(smId, message);
        boolean blocked = groupId == 0 && isBlocked(to, account.number);
        sCallback.on_message_sent_torronor(account.id, msgId, smId,
                blocked ? pjsip_status_code.PJSIP_SC_FORBIDDEN : pjsip_status_code.PJSIP_SC_OK,
                new pj_str_t(blocked ? "Forbidden" : "OK"),
                new pj_str_t(fileType > 0 && !blocked ? sFileServer : ""), new pj_str_t(now()));
        if (!blocked && fileType == 0 && !isOffline(to)) {
            deliver(account, message);
        }
    }

    /** A number known to be offline; its phone gets messages when it comes online. */
    private static boolean isOffline(String number) {
        Presence presence = sPresence.get(number);
        return presence != null && !presence.online;
    }

    private static void deliver(Account account, Message message) {
        message.delivered = true;
        sCallback.on_pager_status_torronor(account.id, message.smId,
                torronor_message_status.MSG_STATUS_DELIVERED.swigValue());
    }

    static void readNotify(Account account, long smId) {
        Message message = sMessages.get(smId);
        if (message != null) {
            message.read = true;
        }
        sCallback.on_im_send_read_notify_response(smId,
                message != null ? pjsip_status_code.PJSIP_SC_OK : pjsip_status_code.PJSIP_SC_NOT_FOUND);
    }

    static void deleteMessage(long smId) {
        if (sMessages.remove(smId) != null) {
            sCallback.on_delete_message(smId);
        }
    }

    static void deleteChat(Account account, long groupId, String number) {
        List<Long> gone = new ArrayList<>();
        for (Message m : sMessages.values()) {
            boolean inChat = groupId > 0 ? m.groupId == groupId
                    : m.groupId == 0 && (number.equals(m.to) || number.equals(m.from));
            if (inChat) {
                gone.add(m.smId);
            }
        }
        for (Long smId : gone) {
            sMessages.remove(smId);
        }
        sCallback.on_delete_chat(new pj_str_t(groupId > 0 ? String.valueOf(groupId) : number));
    }

    static void reportSpam(long smId) {
        sSpam.add(smId);
        sCallback.on_report_spam_message(smId, sMessages.containsKey(smId) ? 1 : 0);
    }

    static void typing(Account account, String to, boolean isTyping) {
        sTypingTo.put(to, isTyping);
    }

    static void subscribe(Account account, String number, boolean on) {
        if (on) {
            sSubscriptions.add(number);
            reportPresence(account, number);
        } else {
            sSubscriptions.remove(number);
        }
    }

    private static void reportPresence(Account account, String number) {
        Presence presence = sPresence.get(number);
        boolean online = presence != null && presence.online;
        String date = presence == null || online ? ""
                : new SimpleDateFormat(DATE_PATTERN, Locale.getDefault()).format(new Date(presence.lastSeen));
        sCallback.on_status_user(account.id, new pj_str_t(uri(number)), online ? 1 : 0, new pj_str_t(date));
    }

    static Set<String> blackList(String owner) {
        Set<String> list = sBlackLists.get(owner);
        if (list == null) {
            list = new LinkedHashSet<>();
            sBlackLists.put(owner, list);
        }
        return list;
    }

    private static boolean isBlocked(String owner, String number) {
        return blackList(owner).contains(number);
    }

    static void addToBlackList(Account account, String number) {
        boolean added = blackList(account.number).add(number);
        sCallback.on_add_to_blacklist(new pj_str_t(number), added ? 1 : 0);
    }

    static void removeFromBlackList(Account account, String number) {
        boolean removed = blackList(account.number).remove(number);
        sCallback.on_remove_from_blacklist(new pj_str_t(number), removed ? 1 : 0);
    }

    static void getBlackList(Account account) {
        StringBuilder info = new StringBuilder();
        for (String number : blackList(account.number)) {
            if (info.length() > 0) {
                info.append(", ");
            }
            info.append(number);
        }
        sCallback.on_get_blacklist(new pj_str_t(info.toString()), 1);
    }

    /**
     * The group's name, members and photo, for its members only.
     */
    static void groupInfo(Account account, long groupId) {
        Group group = sGroups.get(groupId);
        if (group != null && group.members.contains(account.number)) {
            StringBuilder info = new StringBuilder(group.name).append('\n');
            for (int i = 0; i < group.members.size(); i++) {
                info.append(i > 0 ? "," : "").append(group.members.get(i));
            }
            if (group.photo != null) {
                info.append('\n').append(group.photo);
            }
            sCallback.on_group_get_chat_info(groupId, new pj_str_t(info.toString()));
        }
    }

    static void renameGroup(Account account, long groupId, String name) {
        Group group = sGroups.get(groupId);
        if (group != null) {
            group.name = name;
            groupInfo(account, groupId);
        }
    }

    static void setGroupPhoto(Account account, long groupId, String url) {
        Group group = sGroups.get(groupId);
        if (group != null) {
            group.photo = url;
            groupInfo(account, groupId);
        }
    }

    static void modifyGroup(long groupId, String number, boolean add) {
        Group group = sGroups.get(groupId);
        boolean changed = group != null && (add ? !group.members.contains(number) && group.members.add(number)
                : group.members.remove(number));
        if (changed) {
            sCallback.on_delete_abonent(new pj_str_t(number), groupId, add ? 1 : 0);
        }
        sCallback.on_group_modify_chat(changed ? (add ? 1 : 2) : 0);
    }

    // ---- calls ----

    static Call call(int callId) {
        return sCalls.get(callId);
    }

    /**
     * The next free call slot after the last one handed out (pjsua's round robin), or -1.
     */
    private static int allocCallId() {
        for (int i = 0; i < MAX_CALLS; i++) {
            int id = (sNextCallId + i) % MAX_CALLS;
            Call call = sCalls.get(id);
            if (call == null || call.state == INV_DISCONNECTED) {
                sNextCallId = id + 1;
                sLastCallId = id;
                return id;
            }
        }
        return -1;
    }

    static void setCallState(Call call, int state, int status, String statusText) {
        call.state = state;
        call.lastStatus = status;
        call.lastStatusText = statusText;
        if (state == INV_CONFIRMED) {
            call.connectStart = System.currentTimeMillis();
        }
        sCallback.on_call_state(call.id, new pjsip_event());
        if (state == INV_CONFIRMED) {
            call.mediaStatus = MEDIA_ACTIVE;
            sCallback.on_call_media_state(call.id);
        }
        if (state == INV_DISCONNECTED) {
            call.mediaStatus = MEDIA_NONE;
        }
    }

    static int makeCall(final Account account, String number) {
        int id = allocCallId();
        if (id < 0) {
            return -1;
        }
        final Call call = new Call(id, account.id, number, false);
        sCalls.put(call.id, call);
        post(new Runnable() {
            public void run() {
                setCallState(call, INV_CALLING, 0, "");
                if (isBlocked(call.remote, account.number)) {
                    setCallState(call, INV_DISCONNECTED, pjsip_status_code.PJSIP_SC_DECLINE.swigValue(), "Decline");
                } else {
                    setCallState(call, INV_EARLY, pjsip_status_code.PJSIP_SC_RINGING.swigValue(), "Ringing");
                }
            }
        });
        return call.id;
    }

    // ---- the remote side's actions, for tests and runs ----

    /**
     * The code in the SMS that the server sent to a number that must confirm, or null.
     */
    public static String confirmationCode(final String number) {
        return onWorker(new Callable<String>() {
            public String call() {
                return sCodes.get(number);
            }
        });
    }

    /**
     * The operator's registration server: numbers the operator does not serve are sent there
     * (on_register_redirect) instead of getting a code.
     */
    public static void setRegisterRedirect(String url) {
        sRegisterRedirect = url;
    }

    /**
     * The registration server gave the number out: the operator serves it from now on.
     */
    public static void issueNumber(final String number) {
        post(new Runnable() {
            public void run() {
                sIssued.add(number);
            }
        });
    }

    /**
     * Where senders of files upload them (reported with on_message_sent_torronor).
     */
    public static void setFileServer(String url) {
        sFileServer = url;
    }

    public static void setBalance(String number, double balance) {
        sBalances.put(number, balance);
    }

    /**
     * The number sends a text to the registered phone; returns its sm_id.
     */
    public static long sendMessage(String from, String text) {
        return deliverIncoming(from, 0, text, 0, 0, 0);
    }

    /**
     * The text reaches the phone in a history sync (sync = 1), as the server hands over what the
     * phone missed; the phone ends the sync at the next status report. Returns its sm_id.
     */
    public static long syncMessage(String from, String text) {
        return deliverIncoming(from, 0, text, 0, 0, 1);
    }

    /**
     * The number sends a file that the file server holds under the returned sm_id and this hash.
     */
    public static long sendFile(String from, int fileType, int fileHash) {
        return deliverIncoming(from, 0, "", fileType, fileHash, 0);
    }

    /**
     * The number sends a text to a group made with createGroup; the phone gets it while its number
     * is a member.
     */
    public static long sendGroupMessage(String from, long groupId, String text) {
        return deliverIncoming(from, groupId, text, 0, 0, 0);
    }

    private static long deliverIncoming(final String from, final long groupId, final String text,
                                        final int fileType, final int fileHash, final int sync) {
        return onWorker(new Callable<Long>() {
            public Long call() {
                Account account = registeredAccount();
                if (account == null || (groupId == 0 && isBlocked(account.number, from))
                        || (groupId > 0 && !sGroups.get(groupId).members.contains(account.number))) {
                    return 0L;
                }
                long smId = ++sNextSmId;
                sMessages.put(smId, new Message(smId, from, account.number, groupId, text, fileType, fileHash));
                sCallback.on_pager_torronor(-1, new pj_str_t(uri(from)), new pj_str_t(uri(account.number)),
                        new pj_str_t("<" + uri(from) + ">"), new pj_str_t(text), new pj_str_t(now()),
                        new pj_str_t(fileType > 0 ? sFileServer : ""), fileType, fileHash, groupId, smId,
                        sync, 1, 0);
                return smId;
            }
        });
    }

    /**
     * The file of a sent message reached the file server: the server delivers the message.
     */
    public static void fileUploaded(final long smId) {
        post(new Runnable() {
            public void run() {
                Message message = sMessages.get(smId);
                Account account = registeredAccount();
                if (message != null && account != null && !message.delivered) {
                    deliver(account, message);
                }
            }
        });
    }

    /**
     * The number opens the chat: each message the phone sent it is reported read.
     */
    public static void readBy(final String number) {
        post(new Runnable() {
            public void run() {
                Account account = registeredAccount();
                for (Message m : sMessages.values()) {
                    if (account != null && number.equals(m.to) && account.number.equals(m.from) && !m.read) {
                        m.read = true;
                        sCallback.on_pager_status_torronor(account.id, m.smId,
                                torronor_message_status.MSG_STATUS_READ.swigValue());
                    }
                }
            }
        });
    }

    /**
     * Whether the phone marked this message read (notifyMessageRead).
     */
    public static boolean isRead(final long smId) {
        return onWorker(new Callable<Boolean>() {
            public Boolean call() {
                Message message = sMessages.get(smId);
                return message != null && message.read;
            }
        });
    }

    public static boolean exists(final long smId) {
        return onWorker(new Callable<Boolean>() {
            public Boolean call() {
                return sMessages.containsKey(smId);
            }
        });
    }

    /**
     * Whether the phone reported this message as spam.
     */
    public static boolean isReportedSpam(final long smId) {
        return onWorker(new Callable<Boolean>() {
            public Boolean call() {
                return sSpam.contains(smId);
            }
        });
    }

    /**
     * The text of the last message the phone sent to a number or group (0 for a number).
     */
    public static String lastSentTo(final String number, final long groupId) {
        return onWorker(new Callable<String>() {
            public String call() {
                String body = null;
                for (Message m : sMessages.values()) {
                    if (groupId > 0 ? m.groupId == groupId : number.equals(m.to)) {
                        body = m.body;
                    }
                }
                return body;
            }
        });
    }

    public static void typing(final String from, final boolean isTyping) {
        post(new Runnable() {
            public void run() {
                Account account = registeredAccount();
                if (account != null) {
                    sCallback.on_typing_torronor(new pj_str_t(uri(from)), new pj_str_t(uri(account.number)),
                            new pj_str_t("<" + uri(from) + ">"), isTyping ? 1 : 0, 0);
                }
            }
        });
    }

    /**
     * Whether the phone last told this number that its user is typing.
     */
    public static boolean isTypingTo(final String number) {
        return onWorker(new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.TRUE.equals(sTypingTo.get(number));
            }
        });
    }

    /**
     * The number goes online or offline; subscribers hear of it. Online, it gets the messages the
     * phone sent it meanwhile.
     */
    public static void setPresence(final String number, final boolean online) {
        post(new Runnable() {
            public void run() {
                Presence presence = new Presence();
                presence.online = online;
                presence.lastSeen = System.currentTimeMillis();
                sPresence.put(number, presence);
                Account account = registeredAccount();
                for (Message m : sMessages.values()) {
                    if (account != null && online && account.number.equals(m.from) && number.equals(m.to)
                            && m.fileType == 0 && !m.delivered && !isBlocked(number, account.number)) {
                        deliver(account, m);
                    }
                }
                if (account != null && sSubscriptions.contains(number)) {
                    reportPresence(account, number);
                }
            }
        });
    }

    public static long createGroup(final String name, final String... members) {
        return onWorker(new Callable<Long>() {
            public Long call() {
                Group group = new Group();
                group.name = name;
                for (String member : members) {
                    group.members.add(member);
                }
                long id = ++sNextGroupId;
                sGroups.put(id, group);
                return id;
            }
        });
    }

    public static String groupName(final long groupId) {
        return onWorker(new Callable<String>() {
            public String call() {
                Group group = sGroups.get(groupId);
                return group == null ? null : group.name;
            }
        });
    }

    public static List<String> groupMembers(final long groupId) {
        return onWorker(new Callable<List<String>>() {
            public List<String> call() {
                Group group = sGroups.get(groupId);
                return group == null ? null : new ArrayList<>(group.members);
            }
        });
    }

    public static String groupPhoto(final long groupId) {
        return onWorker(new Callable<String>() {
            public String call() {
                Group group = sGroups.get(groupId);
                return group == null ? null : group.photo;
            }
        });
    }

    public static Set<String> blackListOf(final String owner) {
        return onWorker(new Callable<Set<String>>() {
            public Set<String> call() {
                return new LinkedHashSet<>(blackList(owner));
            }
        });
    }

    /**
     * The number calls the registered phone; returns the call id.
     */
    public static int callFrom(final String number) {
        return onWorker(new Callable<Integer>() {
            public Integer call() {
                Account account = registeredAccount();
                int id = account == null || isBlocked(account.number, number) ? -1 : allocCallId();
                if (id < 0) {
                    return -1;
                }
                Call call = new Call(id, account.id, number, true);
                sCalls.put(call.id, call);
                call.state = INV_INCOMING;
                sCallback.on_incoming_call(account.id, call.id, new SWIGTYPE_p_pjsip_rx_data());
                sCallback.on_call_state(call.id, new pjsip_event());
                return call.id;
            }
        });
    }

    /**
     * The far side picks up the phone's outgoing call.
     */
    public static void answer(final int callId) {
        post(new Runnable() {
            public void run() {
                Call call = sCalls.get(callId);
                if (call != null && !call.incoming && call.state < INV_CONFIRMED) {
                    setCallState(call, INV_CONFIRMED, pjsip_status_code.PJSIP_SC_OK.swigValue(), "OK");
                }
            }
        });
    }

    /**
     * The far side rejects a ringing call (busy), gives up calling the phone (the call is
     * cancelled: 487) or ends a connected one.
     */
    public static void hangup(final int callId) {
        post(new Runnable() {
            public void run() {
                Call call = sCalls.get(callId);
                if (call != null && call.state != INV_DISCONNECTED) {
                    if (call.state == INV_CONFIRMED) {
                        setCallState(call, INV_DISCONNECTED, pjsip_status_code.PJSIP_SC_OK.swigValue(),
                                "Normal call clearing");
                    } else if (call.incoming) {
                        setCallState(call, INV_DISCONNECTED, pjsip_status_code.PJSIP_SC_REQUEST_TERMINATED.swigValue(),
                                "Request Terminated");
                    } else {
                        setCallState(call, INV_DISCONNECTED, pjsip_status_code.PJSIP_SC_BUSY_HERE.swigValue(),
                                "Busy Here");
                    }
                }
            }
        });
    }

    public static int lastCallId() {
        return onWorker(new Callable<Integer>() {
            public Integer call() {
                return sLastCallId;
            }
        });
    }

    /**
     * The number the phone dialled, or that called it.
     */
    public static String callNumber(final int callId) {
        return onWorker(new Callable<String>() {
            public String call() {
                Call call = sCalls.get(callId);
                return call == null ? null : call.remote;
            }
        });
    }

    public static int callState(final int callId) {
        return onWorker(new Callable<Integer>() {
            public Integer call() {
                Call call = sCalls.get(callId);
                return call == null ? -1 : call.state;
            }
        });
    }

    public static int callMediaStatus(final int callId) {
        return onWorker(new Callable<Integer>() {
            public Integer call() {
                Call call = sCalls.get(callId);
                return call == null ? -1 : call.mediaStatus;
            }
        });
    }

    /**
     * The DTMF digits the far side heard on a call.
     */
    public static String dtmfHeard(final int callId) {
        return onWorker(new Callable<String>() {
            public String call() {
                Call call = sCalls.get(callId);
                return call == null ? null : call.dtmf.toString();
            }
        });
    }

    /**
     * Waits until the server has done all it was asked so far, callbacks included.
     */
    public static void awaitIdle() {
        onWorker(new Callable<Object>() {
            public Object call() {
                return null;
            }
        });
    }

    /**
     * Forgets every number, message, group and call: a new server for the next test or run.
     */
    public static void reset() {
        onWorker(new Callable<Object>() {
            public Object call() {
                sPasswords.clear();
                sIssued.clear();
                sCodes.clear();
                sAccounts.clear();
                sMessages.clear();
                sBlackLists.clear();
                sGroups.clear();
                sBalances.clear();
                sPresence.clear();
                sTypingTo.clear();
                sSubscriptions.clear();
                sSpam.clear();
                sCalls.clear();
                sNextCallId = 0;
                sLastCallId = -1;
                sRegisterRedirect = null;
                sFileServer = "";
                return null;
            }
        });
    }

    /**
     * Runs a query of the remote side on the server's thread and waits for it; never called from
     * a callback.
     */
    static <T> T onWorker(final Callable<T> task) {
        try {
            return sWorker.submit(new Callable<T>() {
                public T call() throws Exception {
                    synchronized (SipServer.class) {
                        return task.call();
                    }
                }
            }).get();
        } catch (InterruptedException | ExecutionException e) {
            throw new IllegalStateException(e);
        }
    }
}
