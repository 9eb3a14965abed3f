/*
 * Lists the selectable tracker variants, each pairing a display label with the Tracker.SelectMode
 * a tracker starts in and a tracking flag. Five entries set the flag false and eight set it true.
 * The constructor takes the mode before the flag, while the fields declare the flag first, so new
 * entries must follow the argument order rather than the field order.
 */
package app.tracking.tester;

public enum TrackerKind {
    MlFaceProminent("Most prominent face", Tracker.SelectMode.PROMINENT, false),
    MlFaceId("Selected face", Tracker.SelectMode.ID, false),
    TfPersonProminent("Most prominent person", Tracker.SelectMode.PROMINENT, false),
    TfPersonId("Selected person", Tracker.SelectMode.ID, false),
    TfPersonGroup("Group of persons", Tracker.SelectMode.GROUP, false),
    TfObject1("Object", Tracker.SelectMode.ID, true),
    TfObject2("Object 2", Tracker.SelectMode.ID, true),
    MlObject("Object ML", Tracker.SelectMode.ID, true),
    TfPose("TF Pose", Tracker.SelectMode.PROMINENT, true),
    MlFaceGroup("Face - Group", Tracker.SelectMode.GROUP, true),
    TfFaceProminent("TF Face Prominent", Tracker.SelectMode.PROMINENT, true),
    TfFaceGroup("TF Face Group", Tracker.SelectMode.GROUP, true),
    TfFaceId("TF Face ID", Tracker.SelectMode.ID, true);
    public final String label;

    public final boolean tracking;
    public final Tracker.SelectMode selectMode;

    TrackerKind(String label, Tracker.SelectMode mode, boolean tracking) {
        this.label = label;
        this.tracking = tracking;
        this.selectMode = mode;
    }
}
