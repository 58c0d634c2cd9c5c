/*
 * Carries one opaque long value and offers no operations on it.
 */
package org.pjsip.pjsua;

@SuppressWarnings("serial")
public class SWIGTYPE_p_f_int_unsigned_int_unsigned_long_enum_pjsip_status_code_pj_str_t_pj_str_t_pj_str_t__void  {
  private long swigCPtr;

  /**
   * The boolean argument is ignored; only cPtr is kept.
   */
  protected SWIGTYPE_p_f_int_unsigned_int_unsigned_long_enum_pjsip_status_code_pj_str_t_pj_str_t_pj_str_t__void(long cPtr, @SuppressWarnings("unused") boolean futureUse) {
    swigCPtr = cPtr;
  }

  protected SWIGTYPE_p_f_int_unsigned_int_unsigned_long_enum_pjsip_status_code_pj_str_t_pj_str_t_pj_str_t__void() {
    swigCPtr = 0;
  }

  /**
   * A null argument yields 0, matching what the no-argument constructor stores.
   */
  protected static long getCPtr(SWIGTYPE_p_f_int_unsigned_int_unsigned_long_enum_pjsip_status_code_pj_str_t_pj_str_t_pj_str_t__void obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
