/*
 * Runnable for the takeoff confirm dialog that sends the takeoff command through its owner's drone
 * link.
 */
package app.control;

import app.drone.command.link.Command;

public class TakeoffTask implements Runnable {
    public final InputHandler owner;

    public TakeoffTask(InputHandler newOwner) {
        owner = newOwner;
    }

    @Override
    public void run() {
        owner.drone.commands.sendCommand(Command.TAKEOFF, null);
    }
}
