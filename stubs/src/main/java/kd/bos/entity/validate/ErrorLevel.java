// Stand-in for the platform's level of an operation error message.
package kd.bos.entity.validate;

/**
 * The level of a message in an operation result.
 */
public enum ErrorLevel {
    Error,
    Warning
}
