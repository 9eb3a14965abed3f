/*
 * Runnable for the throw-takeoff confirm dialog that sends the throw-takeoff command through its
 * owner's drone link.
 */
package app.control;

import app.drone.command.link.Command;

public class ThrowTakeoffTask implements Runnable {
    public final InputHandler owner;

    public ThrowTakeoffTask(InputHandler newOwner) {
        owner = newOwner;
    }

    @Override
    public void run() {
        owner.drone.commands.sendCommand(Command.THROW_TAKEOFF, null);
    }
}
