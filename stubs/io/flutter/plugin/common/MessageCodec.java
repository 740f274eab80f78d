/*
 * Stand-in for Flutter's MessageCodec. The in-process messenger carries values unencoded, so a codec
 * only names itself.
 */
package io.flutter.plugin.common;

public interface MessageCodec<T> {
}
