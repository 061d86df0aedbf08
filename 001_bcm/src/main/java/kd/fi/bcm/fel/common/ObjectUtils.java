package kd.fi.bcm.fel.common;

/**
 * The engine's object helpers ({@code equals}, {@code notEqual}, {@code toString}) under the
 * project's name.
 */
public class ObjectUtils extends FelObjectUtils {
}
