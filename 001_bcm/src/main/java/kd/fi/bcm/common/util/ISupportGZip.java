package kd.fi.bcm.common.util;

/**
 * 标记：对象序列化（{@link ObjectSerialUtil#toByteSerialized}）后以 GZip 压缩，适合内容大的对象
 */
public interface ISupportGZip {
}
