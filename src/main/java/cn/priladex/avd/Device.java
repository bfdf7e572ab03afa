/*
 * Holds the states a device can be in, closed or published.
 */
package cn.priladex.avd;

/**
 * A media device of a user.
 */
public class Device {
    /**
     * MAudio.isOpenMicrophone counts published and every status after it as open.
     */
    public enum DeviceStatus {
        closed, published
    }
}
