/*
 * Opaque holder for a long value; getCPtr returns it, or 0 for null, and the no-argument
 * constructor also starts at 0.
 */
package org.pjsip.pjsua;

@SuppressWarnings("serial")
public class SWIGTYPE_p_f_pj_str_t__void  {
  private long swigCPtr;

  protected SWIGTYPE_p_f_pj_str_t__void(long cPtr, @SuppressWarnings("unused") boolean futureUse) {
    swigCPtr = cPtr;
  }

  protected SWIGTYPE_p_f_pj_str_t__void() {
    swigCPtr = 0;
  }

  protected static long getCPtr(SWIGTYPE_p_f_pj_str_t__void obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
