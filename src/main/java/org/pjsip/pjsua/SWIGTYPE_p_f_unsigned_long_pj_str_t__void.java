/*
 * Keeps a single long handle from its constructor.
 */
package org.pjsip.pjsua;

@SuppressWarnings("serial")
public class SWIGTYPE_p_f_unsigned_long_pj_str_t__void  {
  private long swigCPtr;

  protected SWIGTYPE_p_f_unsigned_long_pj_str_t__void(long cPtr, @SuppressWarnings("unused") boolean futureUse) {
    swigCPtr = cPtr;
  }

  protected SWIGTYPE_p_f_unsigned_long_pj_str_t__void() {
    swigCPtr = 0;
  }

  /**
   * Reads the handle, giving 0 for a null wrapper instead of throwing.
   */
  protected static long getCPtr(SWIGTYPE_p_f_unsigned_long_pj_str_t__void obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
