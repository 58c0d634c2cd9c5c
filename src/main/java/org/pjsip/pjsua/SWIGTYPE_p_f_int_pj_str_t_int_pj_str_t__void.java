/*
 * Carries one opaque long value that only its constructors set.
 */
package org.pjsip.pjsua;

@SuppressWarnings("serial")
public class SWIGTYPE_p_f_int_pj_str_t_int_pj_str_t__void  {
  private long swigCPtr;

  protected SWIGTYPE_p_f_int_pj_str_t_int_pj_str_t__void(long cPtr, @SuppressWarnings("unused") boolean futureUse) {
    swigCPtr = cPtr;
  }

  protected SWIGTYPE_p_f_int_pj_str_t_int_pj_str_t__void() {
    swigCPtr = 0;
  }

  /**
   * Returns 0 for a null argument, the same value the no-argument constructor stores.
   */
  protected static long getCPtr(SWIGTYPE_p_f_int_pj_str_t_int_pj_str_t__void obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
