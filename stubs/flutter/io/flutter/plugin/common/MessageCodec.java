// Stand-in for the Flutter embedding's MessageCodec: messages are passed as objects, not encoded.
package io.flutter.plugin.common;

public interface MessageCodec<T> {
}
