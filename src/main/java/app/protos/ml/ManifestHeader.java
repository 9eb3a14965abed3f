package app.protos.ml;

// The message type of ModelManifest.header; nothing reads the field, so it has no members.
public final class ManifestHeader {
}
