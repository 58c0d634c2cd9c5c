/*
 * Holds one long handle fixed at construction; getCPtr returns it, or 0 when given null, which
 * equals the default-constructed value.
 */
package org.pjsip.pjsua;

@SuppressWarnings("serial")
public class SWIGTYPE_p_f_int_unsigned_long_int__void  {
  private long swigCPtr;

  protected SWIGTYPE_p_f_int_unsigned_long_int__void(long cPtr, @SuppressWarnings("unused") boolean futureUse) {
    swigCPtr = cPtr;
  }

  protected SWIGTYPE_p_f_int_unsigned_long_int__void() {
    swigCPtr = 0;
  }

  protected static long getCPtr(SWIGTYPE_p_f_int_unsigned_long_int__void obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
