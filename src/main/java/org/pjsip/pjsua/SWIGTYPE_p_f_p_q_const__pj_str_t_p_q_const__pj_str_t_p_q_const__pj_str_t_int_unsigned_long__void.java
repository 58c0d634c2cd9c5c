/*
 * Keeps one long handle and exposes it only through the protected static getCPtr.
 */
package org.pjsip.pjsua;

@SuppressWarnings("serial")
public class SWIGTYPE_p_f_p_q_const__pj_str_t_p_q_const__pj_str_t_p_q_const__pj_str_t_int_unsigned_long__void  {
  private long swigCPtr;

  /**
   * Stores cPtr as given; the second argument is never read.
   */
  protected SWIGTYPE_p_f_p_q_const__pj_str_t_p_q_const__pj_str_t_p_q_const__pj_str_t_int_unsigned_long__void(long cPtr, @SuppressWarnings("unused") boolean futureUse) {
    swigCPtr = cPtr;
  }

  protected SWIGTYPE_p_f_p_q_const__pj_str_t_p_q_const__pj_str_t_p_q_const__pj_str_t_int_unsigned_long__void() {
    swigCPtr = 0;
  }

  /**
   * Gives 0 for a null wrapper, so callers need no null check.
   */
  protected static long getCPtr(SWIGTYPE_p_f_p_q_const__pj_str_t_p_q_const__pj_str_t_p_q_const__pj_str_t_int_unsigned_long__void obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
