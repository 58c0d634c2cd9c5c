/*
 * Holds one opaque long handle and no other state.
 */
package org.pjsip.pjsua;

@SuppressWarnings("serial")
public class SWIGTYPE_p_f_unsigned_long_enum_pjsip_status_code__void  {
  private long swigCPtr;

  /**
   * The unused boolean does not affect the stored value.
   */
  protected SWIGTYPE_p_f_unsigned_long_enum_pjsip_status_code__void(long cPtr, @SuppressWarnings("unused") boolean futureUse) {
    swigCPtr = cPtr;
  }

  protected SWIGTYPE_p_f_unsigned_long_enum_pjsip_status_code__void() {
    swigCPtr = 0;
  }

  /**
   * Null gives 0, the same as a default-constructed wrapper.
   */
  protected static long getCPtr(SWIGTYPE_p_f_unsigned_long_enum_pjsip_status_code__void obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
