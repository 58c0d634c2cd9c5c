/*
 * Gives fixed answers from the non-void hooks when a subclass leaves them alone: timer_schedule,
 * timer_cancel, on_set_micro_source and on_validate_audio_clock_rate return 0, and
 * on_call_redirected returns PJSIP_REDIRECT_STOP, so the redirect is not followed.
 */
package org.pjsip.pjsua;

/**
 * Stand-in for the native pjsua binding (see pjsua.java): the callbacks through which the stack
 * reports to the application. Each does nothing until a subclass overrides it.
 */
public class Callback {

    public void on_incoming_call(int acc_id, int call_id, SWIGTYPE_p_pjsip_rx_data rdata) {
    }

    public void on_call_state(int call_id, pjsip_event e) {
    }

    public void on_reg_state(int acc_id) {
    }

    public void on_buddy_state(int buddy_id) {
    }

    public void on_home_abonent_state(int acc_id, int home_abonent_flag) {
    }

    public void on_balance_updated(int acc_id, double balance) {
    }

    public void on_pager_torronor(int call_id, pj_str_t from, pj_str_t to, pj_str_t contact, pj_str_t text_body,
                                  pj_str_t submit_time, pj_str_t file_server, int file_type, int file_hash,
                                  long group_id, long sm_id, int sync, int lastMessage, int status) {
    }

    public void on_message_sent_torronor(int acc_id, long msg_id, long sm_id, pjsip_status_code status,
                                         pj_str_t reason, pj_str_t file_server, pj_str_t submit_time) {
    }

    public void on_pager_status_torronor(int acc_id, long smid, int event) {
    }

    public void on_subscribe_to_user(long accId) {
    }

    public void on_typing_torronor(pj_str_t from, pj_str_t to, pj_str_t contact, int is_typing, long group) {
    }

    public void on_register_redirect(pj_str_t url) {
    }

    public void on_status_user(int acc_id, pj_str_t contact, int status, pj_str_t date) {
    }

    public void on_delete_message(long smid) {
    }

    public void on_delete_chat(pj_str_t partner) {
    }

    public void on_delete_abonent(pj_str_t partner, long group_id, long action) {
    }

    public void on_add_to_blacklist(pj_str_t number, long result) {
    }

    public void on_remove_from_blacklist(pj_str_t number, long result) {
    }

    public void on_get_blacklist(pj_str_t info, long result) {
    }

    public void on_report_spam_message(long smid, long result) {
    }

    public void on_get_route(long sip) {
    }

    public void on_set_route(long val) {
    }

    public void on_call_media_state(int call_id) {
    }

    public void on_mwi_info(int acc_id, pj_str_t mime_type, pj_str_t body) {
    }

    public void on_call_transfer_status(int call_id, int status_code, pj_str_t status_text, int final_,
                                        SWIGTYPE_p_int p_cont) {
    }

    public pjsip_redirect_op on_call_redirected(int call_id, pj_str_t target) {
        return pjsip_redirect_op.PJSIP_REDIRECT_STOP;
    }

    public int on_set_micro_source() {
        return 0;
    }

    public int timer_schedule(int nbr, int entryId, int timeout) {
        return 0;
    }

    public int timer_cancel(int nbr, int entryId) {
        return 0;
    }

    public void on_dtmf_digit(int call_id, int digit) {
    }

    public void on_setup_audio(int before) {
    }

    public void on_teardown_audio() {
    }

    public void on_call_tsx_state(int call_id, SWIGTYPE_p_pjsip_transaction tsx, pjsip_event e) {
    }

    public void on_nat_detect(pj_stun_nat_detect_result res) {
    }

    public int on_validate_audio_clock_rate(int clock_rate) {
        return 0;
    }

    public void on_group_chat_create(long group_id) {
    }

    public void on_im_send_read_notify_response(long sm_id, pjsip_status_code status) {
    }

    public void on_group_get_chat_info(long group_id, pj_str_t info) {
    }

    public void on_group_modify_chat(long val) {
    }

    public void on_logout(long val) {
    }

    public void on_syncdone() {
    }
}
