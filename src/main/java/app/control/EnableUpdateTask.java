/*
 * Runnable that, when run, marks the given FollowController ready by setting its ready flag.
 */
package app.control;

public class EnableUpdateTask implements Runnable {

    public final FollowController owner;

    public EnableUpdateTask(FollowController owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.ready = true;
    }
}
