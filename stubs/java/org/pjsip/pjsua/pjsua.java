package org.pjsip.pjsua;

/**
 * Stand-in for the native pjsua binding of the product's own pjsip build (a SWIG library that
 * cannot load on the JVM). It offers the calls that PjSipService and UAStateReceiver make and
 * passes them to SipServer, which plays the operator's SIP server in process and answers through
 * the registered Callback from its own thread. Values are plain Java; status 0 is success.
 */
public class pjsua {

    public static final int PJ_SUCCESS = 0;
    private static final int PJ_EINVAL = 70004;

    /** The microphone's level on the conference bridge (slot 0): 0 while muted. */
    private static float sMicLevel = 1;
    private static int sNextAccId;

    public static synchronized void setCallbackObject(Callback callback) {
        SipServer.sCallback = callback;
    }

    public static pj_str_t pj_str_copy(String value) {
        return new pj_str_t(value);
    }

    /**
     * Adds an account and starts its registration; the result comes with on_reg_state.
     */
    public static int acc_add(pj_str_t username, pj_str_t password) {
        synchronized (SipServer.class) {
            final SipServer.Account account = new SipServer.Account(++sNextAccId, username.getPtr(),
                    password.getPtr());
            SipServer.sAccounts.put(account.id, account);
            SipServer.post(new Runnable() {
                public void run() {
                    if (SipServer.sAccounts.get(account.id) == account) {
                        SipServer.register(account);
                    }
                }
            });
            return account.id;
        }
    }

    public static int acc_del(int accId) {
        synchronized (SipServer.class) {
            return SipServer.sAccounts.remove(accId) != null ? PJ_SUCCESS : PJ_EINVAL;
        }
    }

    /**
     * The last registration status of an account: 200 registered, 401 waiting for the code sent
     * by SMS.
     */
    public static pjsip_status_code acc_get_status(int accId) {
        synchronized (SipServer.class) {
            SipServer.Account account = SipServer.sAccounts.get(accId);
            return account == null ? pjsip_status_code.PJSIP_SC_NOT_FOUND : account.status;
        }
    }

    public static int acc_set_registration_codec(final int accId, final pj_str_t code, pj_str_t deviceId) {
        return withAccount(accId, new AccountTask() {
            public void run(SipServer.Account account) {
                SipServer.confirm(account, code.getPtr());
            }
        });
    }

    public static int acc_ask_balance(int accId) {
        return withAccount(accId, new AccountTask() {
            public void run(SipServer.Account account) {
                SipServer.balance(account);
            }
        });
    }

    /**
     * Logs the account out; with removeAccount the server forgets the number's password too.
     */
    public static int acc_logout(int accId, final int removeAccount) {
        return withAccount(accId, new AccountTask() {
            public void run(SipServer.Account account) {
                SipServer.logout(account, removeAccount == 1);
            }
        });
    }

    /**
     * Sends a message (gsm 1: as an SMS too) under the phone's own id msgId; the server answers
     * with on_message_sent_torronor, naming the file server when the message carries a file.
     */
    public static int send_message(int accId, final pj_str_t to, final pj_str_t body, final long msgId,
                                   final int gsm, final int fileType, final int fileHash) {
        return withAccount(accId, new AccountTask() {
            public void run(SipServer.Account account) {
                SipServer.send(account, to.getPtr(), 0, body.getPtr(), msgId, fileType, fileHash);
            }
        });
    }

    public static int send_group_message(int accId, final long groupId, final pj_str_t body, final long msgId,
                                         final int fileType, final int fileHash) {
        return withAccount(accId, new AccountTask() {
            public void run(SipServer.Account account) {
                SipServer.send(account, null, groupId, body.getPtr(), msgId, fileType, fileHash);
            }
        });
    }

    public static int send_typing(int accId, final pj_str_t to, final int isTyping) {
        return withAccount(accId, new AccountTask() {
            public void run(SipServer.Account account) {
                SipServer.typing(account, to.getPtr(), isTyping == 1);
            }
        });
    }

    public static int subscribe_to_user(int accId, final pj_str_t number, final int onOff) {
        return withAccount(accId, new AccountTask() {
            public void run(SipServer.Account account) {
                SipServer.subscribe(account, number.getPtr(), onOff == 1);
            }
        });
    }

    public static int send_read_notify(int accId, final long smId) {
        return withAccount(accId, new AccountTask() {
            public void run(SipServer.Account account) {
                SipServer.readNotify(account, smId);
            }
        });
    }

    public static int delete_message(int accId, final long smId) {
        return withAccount(accId, new AccountTask() {
            public void run(SipServer.Account account) {
                SipServer.deleteMessage(smId);
            }
        });
    }

    public static int delete_chat(int accId, final long groupId, final pj_str_t number) {
        return withAccount(accId, new AccountTask() {
            public void run(SipServer.Account account) {
                SipServer.deleteChat(account, groupId, number.getPtr());
            }
        });
    }

    public static int report_spam(int accId, final long smId) {
        return withAccount(accId, new AccountTask() {
            public void run(SipServer.Account account) {
                SipServer.reportSpam(smId);
            }
        });
    }

    public static int add_to_blacklist(int accId, final pj_str_t number) {
        return withAccount(accId, new AccountTask() {
            public void run(SipServer.Account account) {
                SipServer.addToBlackList(account, number.getPtr());
            }
        });
    }

    public static int remove_from_blacklist(int accId, final pj_str_t number) {
        return withAccount(accId, new AccountTask() {
            public void run(SipServer.Account account) {
                SipServer.removeFromBlackList(account, number.getPtr());
            }
        });
    }

    public static int get_blacklist(int accId) {
        return withAccount(accId, new AccountTask() {
            public void run(SipServer.Account account) {
                SipServer.getBlackList(account);
            }
        });
    }

    public static int group_get_chat_info(int accId, final long groupId) {
        return withAccount(accId, new AccountTask() {
            public void run(SipServer.Account account) {
                SipServer.groupInfo(account, groupId);
            }
        });
    }

    public static int group_set_name(int accId, final long groupId, final pj_str_t name) {
        return withAccount(accId, new AccountTask() {
            public void run(SipServer.Account account) {
                SipServer.renameGroup(account, groupId, name.getPtr());
            }
        });
    }

    /**
     * Makes the picture at url the group's photo, which the group's info then carries.
     */
    public static int group_set_photo(int accId, final long groupId, final pj_str_t url) {
        return withAccount(accId, new AccountTask() {
            public void run(SipServer.Account account) {
                SipServer.setGroupPhoto(account, groupId, url.getPtr());
            }
        });
    }

    /**
     * Adds (add 1) or removes (add 0) a number in a group.
     */
    public static int group_modify_abonents(int accId, final long groupId, final pj_str_t number, final int add) {
        return withAccount(accId, new AccountTask() {
            public void run(SipServer.Account account) {
                SipServer.modifyGroup(groupId, number.getPtr(), add == 1);
            }
        });
    }

    private interface AccountTask {
        void run(SipServer.Account account);
    }

    private static int withAccount(final int accId, final AccountTask task) {
        synchronized (SipServer.class) {
            if (!SipServer.sAccounts.containsKey(accId)) {
                return PJ_EINVAL;
            }
            SipServer.post(new Runnable() {
                public void run() {
                    SipServer.Account account = SipServer.sAccounts.get(accId);
                    if (account != null) {
                        task.run(account);
                    }
                }
            });
            return PJ_SUCCESS;
        }
    }

    // ---- calls ----

    /**
     * Calls a number; returns the call id, or -1 when the account is unknown.
     */
    public static int call_make_call(int accId, pj_str_t number) {
        synchronized (SipServer.class) {
            SipServer.Account account = SipServer.sAccounts.get(accId);
            return account == null ? -1 : SipServer.makeCall(account, number.getPtr());
        }
    }

    public static int call_get_info(int callId, pjsua_call_info info) {
        synchronized (SipServer.class) {
            SipServer.Call call = SipServer.call(callId);
            if (call == null) {
                return PJ_EINVAL;
            }
            info.fill(call);
            return PJ_SUCCESS;
        }
    }

    /**
     * Answers an incoming call: 180 rings, 200 connects, 300 and above rejects.
     */
    public static int call_answer(final int callId, final int code) {
        return withCall(callId, new CallTask() {
            public void run(SipServer.Call call) {
                if (call.state == SipServer.INV_DISCONNECTED || call.state == SipServer.INV_CONFIRMED) {
                    return;
                }
                if (code >= 300) {
                    SipServer.setCallState(call, SipServer.INV_DISCONNECTED, code, "Rejected");
                } else if (code >= 200) {
                    SipServer.setCallState(call, SipServer.INV_CONFIRMED, code, "OK");
                } else if (call.state != SipServer.INV_EARLY) {
                    SipServer.setCallState(call, SipServer.INV_EARLY, code, "Ringing");
                }
            }
        });
    }

    public static int call_hangup(int callId, long code, pj_str_t reason, pjsua_msg_data msgData) {
        final int status = code == 0 ? pjsip_status_code.PJSIP_SC_OK.swigValue() : (int) code;
        return withCall(callId, new CallTask() {
            public void run(SipServer.Call call) {
                if (call.state != SipServer.INV_DISCONNECTED) {
                    SipServer.setCallState(call, SipServer.INV_DISCONNECTED, status, "Hangup");
                }
            }
        });
    }

    public static int call_set_hold(int callId) {
        return setMedia(callId, SipServer.MEDIA_LOCAL_HOLD);
    }

    public static int call_reinvite(int callId, int unhold) {
        return setMedia(callId, SipServer.MEDIA_ACTIVE);
    }

    private static int setMedia(int callId, final int mediaStatus) {
        return withCall(callId, new CallTask() {
            public void run(SipServer.Call call) {
                if (call.state == SipServer.INV_CONFIRMED) {
                    call.mediaStatus = mediaStatus;
                    SipServer.sCallback.on_call_media_state(call.id);
                }
            }
        });
    }

    public static int call_dial_dtmf(int callId, final pj_str_t digits) {
        return withCall(callId, new CallTask() {
            public void run(SipServer.Call call) {
                if (call.state == SipServer.INV_CONFIRMED) {
                    call.dtmf.append(digits.getPtr());
                }
            }
        });
    }

    private interface CallTask {
        void run(SipServer.Call call);
    }

    private static int withCall(final int callId, final CallTask task) {
        synchronized (SipServer.class) {
            if (SipServer.call(callId) == null) {
                return PJ_EINVAL;
            }
            SipServer.post(new Runnable() {
                public void run() {
                    task.run(SipServer.call(callId));
                }
            });
            return PJ_SUCCESS;
        }
    }

    public static synchronized int conf_adjust_rx_level(int slot, float level) {
        if (slot == 0) {
            sMicLevel = level;
        }
        return PJ_SUCCESS;
    }

    /**
     * Whether the microphone is muted on the bridge, as the far side hears it.
     */
    public static synchronized boolean isMicrophoneMuted() {
        return sMicLevel == 0;
    }

    /**
     * A timer that the stack asked the application to run has expired; the server's stand-in
     * schedules no timers of its own, so nothing waits on it.
     */
    public static void pj_timer_fire(int entryId) {
    }

    public static int conf_connect(int source, int sink) {
        return PJ_SUCCESS;
    }

    public static int conf_disconnect(int source, int sink) {
        return PJ_SUCCESS;
    }

    public static void css_on_call_state(int callId, pjsip_event e) {
    }

    public static void css_on_call_media_state(int callId) {
    }

    /**
     * Headers of a received request; the server's requests carry none beyond the standard ones.
     */
    public static pj_str_t get_rx_data_header(pj_str_t name, SWIGTYPE_p_pjsip_rx_data rdata) {
        return new pj_str_t("");
    }

    /**
     * Presence of a buddy; the server reports presence with on_status_user, so none is kept here.
     */
    public static int buddy_get_info(int buddyId, pjsua_buddy_info info) {
        return PJ_EINVAL;
    }
}
