package ru.torronor.sip.service;

import ru.torronor.sip.api.SipCallSession;
import ru.torronor.sip.api.MediaState;
import android.os.Bundle;

/**
 * What the screens ask of the SIP service. accId is the id of the accounts row.
 */
interface ISipService {
    void setRegistrationCodec(String code, String devId, int accId);
    void askBalance(int accId);
    void logOutAll(int logout);

    void sendMessage(String text, String number, int accId, boolean viaGsm);
    void sendGroupMessage(String text, long groupId, int accId);
    void sendMessageWithFile(String text, String number, long accId, int fileType, String path, boolean viaGsm);
    void sendGroupMessageWithFile(String text, long groupId, int accId, int fileType, String path);
    void notifyMessageRead(int accId, long buddyId, long groupId);
    void typing(String number, long groupId, int isTyping);
    void subscribeToUser(int onOff, String number);
    void deleteMessage(long smid, int type, int fileFlag, long groupId);
    void deleteChat(long smid, long groupId, String number);
    void spamReport(long smid, String body, String number);

    void addUserToBlackList(String number);
    void removeUserFromBlackList(String number);
    void getBlackList();
    void getGroupChatInfo(long groupId);
    void setGroupChatName(long groupId, String name);
    void setGroupChatPhoto(long groupId, String url);
    void modifyAbonentsGroupChat(long groupId, String number, int add);

    void makeCall(String number, int accId, boolean isGsm);
    SipCallSession[] getCalls();
    MediaState getCurrentMediaState();
    void answer(int callId, int status);
    void hangup(int callId, int status);
    void hold(int callId);
    void reinvite(int callId, boolean unhold);
    void sendDtmf(int callId, int keyCode);
    void adjustVolume(in SipCallSession callInfo, int direction, int flags);
    void setMicrophoneMute(boolean on);
    void setSpeakerphoneOn(boolean on);
    void setBluetoothOn(boolean on);
    void startRecording(int callId, int way);
    void stopRecording(int callId);
    void updateCallOptions(int callId, in Bundle options);
    void zrtpSASVerified(int callId);
    void zrtpSASRevoke(int callId);
    String showCallInfosDialog(int callId);
    String getLocalNatType();
}
