package cn.priladex.avd;

/**
 * A video device of a user.
 */
public class VideoDevice extends Device {
}
