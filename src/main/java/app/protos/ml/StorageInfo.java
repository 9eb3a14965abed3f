package app.protos.ml;

// The message type of DeviceInfo.storage; nothing reads the field, so it has no members.
public final class StorageInfo {
}
