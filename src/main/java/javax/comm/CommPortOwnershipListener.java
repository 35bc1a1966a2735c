package javax.comm;

import java.util.EventListener;

/**
 * Told when a port's ownership changes, and asked to release the port when another wants it.
 */
public interface CommPortOwnershipListener extends EventListener
{
	public static final int PORT_OWNED = 1;
	public static final int PORT_UNOWNED = 2;
	/**
	 * Sent to the owner when another open() waits; closing the port then lets that open go on.
	 */
	public static final int PORT_OWNERSHIP_REQUESTED = 3;

	public void ownershipChange(int type);
}
