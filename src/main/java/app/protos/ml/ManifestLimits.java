package app.protos.ml;

// The message type of ModelManifest.limits; nothing reads the field, so it has no members.
public final class ManifestLimits {
}
